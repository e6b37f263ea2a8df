package io.fenteno.views.presentation.containers

import android.view.ViewGroup
import io.fenteno.models.Component
import io.fenteno.views.FentenoView

/** The view of a component that holds others. */
internal class ContainerView(override val componentView: ViewGroup, override val component: Component) : FentenoView {

    /**
     * Kept in adding order; [allViews] walks it depth-first.
     */
    val children = mutableListOf<FentenoView>()

    fun add(child: FentenoView) {
        children.add(child)
        // A child without a view is still listed but adds nothing to the layout.
        child.componentView?.let { componentView.addView(it) }
    }

    /** This container and every view below it. */
    fun allViews(): List<FentenoView> = listOf(this) + children.flatMap { (it as? ContainerView)?.allViews() ?: listOf(it) }

    /** Its images report their loads themselves, as [allViews] lists them. */
    override fun onImageLoad(callback: (imageUrl: String?, success: Boolean, time: Long?) -> Unit) = Unit
}
