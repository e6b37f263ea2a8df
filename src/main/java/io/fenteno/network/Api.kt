/*
 * Declares the Retrofit interfaces for the paywall backend and the tracking service, and the JSON
 * bodies they exchange. Each call is a suspend function that returns the decoded body or throws on
 * failure; receipt, attributes and event return nothing. Property names map to snake_case keys
 * through @SerialName.
 */
package io.fenteno.network

import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscriptionData
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The backend behind [PaywallService]. */
internal interface PaywallApi {
    @GET("products")
    suspend fun products(): List<PLYProduct>

    @GET("subscriptions")
    suspend fun subscriptions(@Query("user_id") userId: String): SubscriptionsResponse

    @GET("presentations/{id}")
    suspend fun presentation(@Path("id") id: String): PLYInternalPresentation

    /**
     * A placement resolves to the presentation to show, so it decodes into the same type as
     * presentations/{id}.
     */
    @GET("placements/{id}")
    suspend fun placement(@Path("id") id: String): PLYInternalPresentation

    @POST("receipts")
    suspend fun receipt(@Body receipt: ReceiptBody)

    @POST("users/attributes")
    suspend fun attributes(@Body attributes: AttributesBody)
}

/** The tracking service behind [AnalyticsService]. */
internal interface TrackingApi {
    @POST("events")
    suspend fun event(@Body event: EventBody)
}

/**
 * Missing lists decode as empty, so a response without one of them still decodes.
 */
@Serializable
internal data class SubscriptionsResponse(
    val active: List<PLYSubscriptionData> = emptyList(),
    val expired: List<PLYSubscriptionData> = emptyList(),
)

@Serializable
internal data class ReceiptBody(
    @SerialName("user_id") val userId: String,
    @SerialName("store_type") val storeType: String,
    @SerialName("store_product_id") val storeProductId: String,
    @SerialName("purchase_token") val purchaseToken: String,
    @SerialName("plan_vendor_id") val planVendorId: String?,
    @SerialName("content_id") val contentId: String?,
)

@Serializable
internal data class AttributesBody(
    @SerialName("user_id") val userId: String,
    val attributes: Map<String, String>,
)

/**
 * Properties are strings only, so other values must be converted before sending.
 */
@Serializable
internal data class EventBody(
    val name: String,
    @SerialName("user_id") val userId: String,
    val properties: Map<String, String>,
)
