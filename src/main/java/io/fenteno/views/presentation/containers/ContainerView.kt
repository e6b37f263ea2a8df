package io.fenteno.views.presentation.containers

import android.view.ViewGroup
import io.fenteno.views.FentenoView

/** The view of a component that holds others. */
internal class ContainerView(override val componentView: ViewGroup?) : FentenoView {

    override fun onImageLoad(callback: (imageUrl: String?, success: Boolean, time: Long?) -> Unit): Unit =
        TODO("Part D: report the image loads of the children")
}
