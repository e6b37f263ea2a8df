package io.fenteno.views

import android.view.View
import android.view.ViewGroup
import io.fenteno.models.Component

/** The view built for a component of a presentation. */
internal interface FentenoView {
    val componentView: View?

    /** [callback] gets each image's url, whether it loaded, and the time it took in milliseconds. */
    fun onImageLoad(callback: (imageUrl: String?, success: Boolean, time: Long?) -> Unit)
}

/** The view of [component], built to go in this group; null when the component can't be displayed. */
internal fun ViewGroup.getComponentView(component: Component): FentenoView? =
    TODO("Part D: build the view of the component")
