package io.fenteno.billing

import android.app.Activity

/** A store's product: its id and localized price. */
data class StoreProduct(val productId: String, val price: String)

/** A purchase that the store holds for the user; [acknowledged] once the backend has validated it. */
data class StorePurchase(val productId: String, val purchaseToken: String, val acknowledged: Boolean)

/**
 * A store that sells the plans, handed to the SDK by the app through [io.fenteno.ext.Fenteno.Builder.stores].
 * Its calls throw a [io.fenteno.models.PLYError] when the store refuses.
 */
interface Store {
    /** The store's name, as the backend knows it ("GOOGLE_PLAY_STORE"). */
    val storeType: String

    fun isAvailable(): Boolean

    /**
     * Takes a set, so each product id is asked for once.
     */
    suspend fun products(productIds: Set<String>): List<StoreProduct>

    /**
     * offerId is null for a purchase without an offer.
     */
    suspend fun purchase(activity: Activity, productId: String, offerId: String?): StorePurchase

    /** Every purchase that the store holds for the user, acknowledged or not. */
    suspend fun purchases(): List<StorePurchase>

    /**
     * Called once the backend has validated purchase; the store then holds it as acknowledged.
     */
    suspend fun acknowledge(purchase: StorePurchase)

    /** The page where the user redeems a promo code. */
    val promoCodeUrl: String
}
