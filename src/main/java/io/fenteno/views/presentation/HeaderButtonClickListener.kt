package io.fenteno.views.presentation

import android.view.View
import io.fenteno.models.HeaderButton

internal class HeaderButtonClickListener(
    private val headerButton: HeaderButton,
    private val view: PLYPresentationView,
) : View.OnClickListener {

    override fun onClick(v: View?): Unit = TODO("Part D: run the action of the header button")
}
