package io.fenteno.ext

import io.fenteno.managers.PLYEventManager
import io.fenteno.models.PLYError

/**
 * An event sent to [Fenteno.eventListener] and to the tracking service. Its [properties] take the content id and the
 * plans displayed at the moment it is made.
 */
sealed class PLYEvent(val name: String, properties: Map<String, String> = emptyMap()) {

    /**
     * Read when each event is constructed, so later changes to contentId or plans do not alter it;
     * these keys override the same keys from the subclass. For example, plans ["a", "b"] add
     * "plans" to "a, b".
     */
    val properties: Map<String, String> = properties +
        listOfNotNull(contentId?.let { "content_id" to it }, plans.takeIf { it.isNotEmpty() }?.let { "plans" to it.joinToString() })

    class SubscriptionContentUsed : PLYEvent("SUBSCRIPTION_CONTENT_USED")

    /**
     * A null error is sent as "no products".
     */
    class StoreProductFetchFailed(error: PLYError?) :
        PLYEvent("STORE_PRODUCT_FETCH_FAILED", mapOf("error" to (error?.message ?: "no products")))

    class PresentationViewed(presentation: PLYPresentation) : PLYEvent("PRESENTATION_VIEWED", presentation.eventProperties())

    class PresentationClosed(presentation: PLYPresentation) : PLYEvent("PRESENTATION_CLOSED", presentation.eventProperties())

    /**
     * A null imageUrl is sent as an empty "image_url".
     */
    class AssetEvent(type: PLYAssetEventType, imageUrl: String?, params: Map<String, String>) :
        PLYEvent(type.name, params + ("image_url" to (imageUrl ?: "")))

    enum class PLYAssetEventType { IMAGE_DOWNLOAD_DURATION }

    override fun toString(): String = "$name $properties"

    companion object {
        /** The content id of the purchase in progress, carried by the events made meanwhile. */
        var contentId: String? = null

        /** Vendor ids of the plans that the displayed paywall shows. */
        internal val plans: MutableList<String> = mutableListOf()

        fun clearPlans() = plans.clear()

        fun newAssetEvent(type: PLYAssetEventType, imageUrl: String?, params: Map<String, String>) {
            PLYEventManager.newEvent(AssetEvent(type, imageUrl, params))
        }
    }
}

/**
 * Null ids are left out; "type" is always present.
 */
private fun PLYPresentation.eventProperties() = listOfNotNull(
    id?.let { "presentation" to it }, placementId?.let { "placement" to it }, "type" to type.name,
).toMap()
