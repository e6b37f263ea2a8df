package io.fenteno.views.presentation

import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationInfo
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.views.FentenoView
import io.fenteno.views.LabelView
import io.fenteno.views.presentation.containers.ContainerView

/** A presentation view's model, as the views opened above it see it. */
internal interface PresentationListener {
    fun presentation(): PLYInternalPresentation?
}

/** The state shared by all presentation views. */
internal object PLYPresentationViewController {

    /** The model of the view on top. */
    var current: PLYPresentationViewModel? = null

    /** The models of the views attached, each opened from the one before; the first is the root. */
    val listeners: MutableList<PresentationListener> = mutableListOf()

    /** Properties a view takes in place of its arguments when attached, then clears. */
    var savedViewProperties: PLYPresentationViewProperties? = null

    /**
     * When set, every component action goes through it first; its last argument resumes the action
     * with true or drops it with false.
     */
    var paywallActionHandler: ((PLYPresentationInfo?, PLYPresentationAction, PLYPresentationActionParameters, (Boolean) -> Unit) -> Unit)? = null
    var defaultCallbackResultHandler: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null

    /** The result and plan handed to the result handler when the root view goes. */
    var purchaseResult: PLYProductViewResult? = null
    /**
     * Set together with [purchaseResult] by a purchase or restore success, just before every view
     * closes.
     */
    var planToBuy: PLYPlan? = null

    /** Closes every presentation view. */
    fun close() = listeners.filterIsInstance<PLYPresentationViewModel>().forEach { it.emit(PresentationViewState.SelfClose(false)) }

    /** Closes the view on top; with [sendSelfCloseEvent] it closes all below it too, one after the other. */
    fun selfClose(sendSelfCloseEvent: Boolean) {
        // Nothing happens when no view is on top.
        current?.emit(PresentationViewState.SelfClose(sendSelfCloseEvent))
    }

    /** Shows again the view on top, once the one opened from it has gone. */
    fun restoreState() {
        current?.emit(PresentationViewState.RestoreState)
    }

    /** The root container fills the view; its children take the width of the screen and their own height. */
    fun applyDimensionsConstraints() {
        // No-op when there is no model or container yet.
        current?.container?.componentView?.requestLayout()
    }

    /**
     * Keyed by component id; a component without one falls back to its view's hash code.
     * Components sharing an id keep only the last one.
     */
    fun getAllComponentViews(): Map<String, FentenoView?> =
        current?.container?.allViews().orEmpty().associateBy { it.component.id ?: it.hashCode().toString() }

    /** Labels show the price of the plan selected. */
    fun updateAllLabels() = getAllComponentViews().values.filterIsInstance<LabelView>().forEach { it.refresh() }

    /** On TV the first component that takes the focus gets it. */
    fun setupFocus() {
        // The container itself comes first, then its views depth-first; nothing is focused when
        // none is focusable.
        getAllComponentViews().values.firstNotNullOfOrNull { view -> view?.componentView?.takeIf { it.isFocusable } }?.requestFocus()
    }

    /** Selects [planVendorId]: the buttons of that plan show as selected and the labels take its price. */
    fun applySelectedForPlan(offerVendorId: String?, planVendorId: String?, softRefresh: Boolean) {
        // Stored on the model so actions without their own plan use this one.
        current?.selectedPlanId = planVendorId
        // Every view is set true or false, so the selection is exclusive; a null plan deselects
        // all of them.
        getAllComponentViews().values.filterNotNull().forEach { view ->
            view.componentView?.isSelected = planVendorId != null && view.component.parameters.plan == planVendorId
        }
        updateAllLabels()
    }

    fun addContainer(container: ContainerView) {
        // Dropped when no model is current.
        current?.container = container
    }
}
