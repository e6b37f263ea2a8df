package io.fenteno.views.presentation

import io.fenteno.ext.PLYAlertMessage
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer

/** What the view model asks its [PLYPresentationView] to do. */
internal sealed class PresentationViewState {
    data object Empty : PresentationViewState()
    data object Loaded : PresentationViewState()
    data object LoadFailure : PresentationViewState()
    data object DefaultPlanLoaded : PresentationViewState()
    data object RefreshPresentation : PresentationViewState()
    data object RestoreState : PresentationViewState()
    data object OpenPromoCode : PresentationViewState()

    /** The user buys [plan] on this store while subscribed on the store named [name]. */
    data class ConfirmPurchase(
        val name: String,
        val plan: PLYPlan,
        val offer: PLYPromoOffer?,
        val onCancelled: (() -> Unit)?,
    ) : PresentationViewState()

    data class DisplayAlert(val alert: PLYAlertMessage) : PresentationViewState()
    /**
     * The component's presentation parameter, possibly null.
     */
    data class OpenPresentation(val id: String?) : PresentationViewState()
    data class OpenPlacement(val id: String?) : PresentationViewState()

    /** [all] closes every presentation displayed, not just this one. */
    data class SelfClose(val all: Boolean) : PresentationViewState()
    /**
     * Any url that is neither a PDF nor http or https.
     */
    data class OpenExternalDeepLink(val url: String) : PresentationViewState()
    /**
     * The url keeps its query string; only the part before it made this a PDF.
     */
    data class OpenPDF(val url: String) : PresentationViewState()
    /**
     * The component's title, possibly null.
     */
    data class OpenWebView(val url: String, val title: String?) : PresentationViewState()
    data class Purchase(val plan: PLYPlan, val offer: PLYPromoOffer?) : PresentationViewState()
}
