/*
 * When the header button is tapped, sends CLOSE to the controller's current view model, which
 * closes the presentation on top. Nothing happens when no model is current.
 */
package io.fenteno.views.presentation

import android.view.View
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.models.HeaderButton

/** The header button closes its presentation. */
internal class HeaderButtonClickListener(
    private val headerButton: HeaderButton,
    private val view: PLYPresentationView,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        PLYPresentationViewController.current?.onAction(PLYPresentationAction.CLOSE, null)
    }
}
