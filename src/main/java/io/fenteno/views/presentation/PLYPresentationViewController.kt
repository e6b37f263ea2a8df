package io.fenteno.views.presentation

import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationInfo
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.views.FentenoView
import io.fenteno.views.presentation.containers.ContainerView

/** The presentation on screen, top of the presentations opened one from another. */
internal class DisplayedPresentation(val presentation: PLYInternalPresentation?) {
    var selectedPlanId: String? = null

    fun onDisplayed(): Unit = TODO("Part D: report that the presentation is displayed")

    fun onHidden(): Unit = TODO("Part D: report that the presentation is hidden")
}

/** A presentation that another one was opened from, waiting below it. */
internal interface PresentationListener {
    fun presentation(): PLYInternalPresentation?
}

/** The state shared by all presentation views. */
internal object PLYPresentationViewController {

    var current: DisplayedPresentation? = null
    val listeners: MutableList<PresentationListener> = mutableListOf()

    /** Properties a view takes in place of its arguments when attached, then clears. */
    var savedViewProperties: PLYPresentationViewProperties? = null

    var paywallActionHandler: ((PLYPresentationInfo?, PLYPresentationAction, PLYPresentationActionParameters, (Boolean) -> Unit) -> Unit)? = null
    var defaultCallbackResultHandler: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null

    /** The result and plan handed to the result handler when the root view goes. */
    var purchaseResult: PLYProductViewResult? = null
    var planToBuy: PLYPlan? = null

    fun close(): Unit = TODO("Part D: close every presentation")

    fun selfClose(sendSelfCloseEvent: Boolean): Unit = TODO("Part D: close the current presentation")

    suspend fun restoreState(): Unit = TODO("Part D: show again the presentation below the closed one")

    suspend fun applyDimensionsConstraints(): Unit = TODO("Part D: size the components to the screen")

    fun getAllComponentViews(): Map<String, FentenoView?> = TODO("Part D: the component views by component id")

    suspend fun updateAllLabels(): Unit = TODO("Part D: refresh the labels with the store's prices")

    fun setupFocus(): Unit = TODO("Part D: give the focus to the first focusable component on TV")

    suspend fun applySelectedForPlan(offerVendorId: String?, planVendorId: String?, softRefresh: Boolean): Unit =
        TODO("Part D: select the plan and offer in the components")

    fun addContainer(container: ContainerView): Unit = TODO("Part D: keep the container of the displayed components")
}
