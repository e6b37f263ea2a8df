/*
 * Models the catalogue the backend sends, where products hold plans. A plan's store_product_id
 * links it to store purchases and receipts. A promo offer names the store offer to apply when
 * buying.
 */
package io.fenteno.models

import io.fenteno.ext.DistributionType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class PLYProduct(
    val name: String? = null,
    @SerialName("vendor_id") val vendorId: String,
    val plans: List<PLYPlan> = emptyList(),
)

@Serializable
data class PLYPlan(
    @SerialName("vendor_id") val vendorId: String?,
    val name: String? = null,
    val type: DistributionType,
    val store_product_id: String? = null,
) {
    /** The store's localized price, known once the store products are loaded. */
    @Transient
    var price: String? = null
}

@Serializable
data class PLYPromoOffer(
    @SerialName("vendor_id") val vendorId: String?,
    @SerialName("store_offer_id") val storeOfferId: String?,
)

/** A subscription of the user, as the backend knows it. */
@Serializable
data class PLYSubscriptionData(
    val id: String,
    @SerialName("plan_vendor_id") val planVendorId: String? = null,
    @SerialName("product_vendor_id") val productVendorId: String? = null,
    @SerialName("store_type") val storeType: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)
