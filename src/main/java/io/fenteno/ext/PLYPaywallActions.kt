package io.fenteno.ext

import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer

/** The presentation in which the user acted. */
data class PLYPresentationInfo(
    val presentationId: String? = null,
    val placementId: String? = null,
    val contentId: String? = null,
)

/** What the user asked for in a paywall. */
enum class PLYPresentationAction {
    CLOSE,
    CLOSE_ALL,
    LOGIN,
    NAVIGATE,
    PURCHASE,
    RESTORE,
    SELECT_PLAN,
    OPEN_PRESENTATION,
    OPEN_PLACEMENT,
    PROMO_CODE,
}

/** The details of a [PLYPresentationAction]; each action fills the ones it has. */
data class PLYPresentationActionParameters(
    val url: String? = null,
    val title: String? = null,
    val plan: PLYPlan? = null,
    val offer: PLYPromoOffer? = null,
    val presentation: String? = null,
    val placement: String? = null,
)

/** Intercepts the actions of paywalls; the action goes on only once [proceed] is called with true. */
interface PLYPaywallActionListener {
    /**
     * proceed(false) drops the action; until proceed is called, the action does not go on.
     */
    fun onAction(
        info: PLYPresentationInfo?,
        action: PLYPresentationAction,
        parameters: PLYPresentationActionParameters,
        proceed: PLYProcessActionListener,
    )
}

/**
 * A fun interface, so the SDK can hand a lambda as proceed.
 */
fun interface PLYProcessActionListener {
    fun proceed(shouldProceed: Boolean)
}
