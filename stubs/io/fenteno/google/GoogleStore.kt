/*
 * Stand-in for the Google Play billing store, a billing service that can't be had here. It prices its products from
 * stubs/data/store/prices.json and answers every purchase unpaid, unless a test's own call sets [GoogleStore.paid].
 */
package io.fenteno.google

import android.app.Activity
import io.fenteno.billing.Store
import io.fenteno.billing.StoreProduct
import io.fenteno.billing.StorePurchase
import io.fenteno.models.PLYError
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json

class GoogleStore : Store {
    override val storeType = "GOOGLE_PLAY_STORE"
    override val promoCodeUrl = "https://play.google.com/redeem"

    /** Whether purchases are paid; only a test's own call sets it. */
    var paid = false

    private val prices: Map<String, String> = Json.decodeFromString(
        GoogleStore::class.java.classLoader!!.getResource("store/prices.json")!!.readText()
    )
    private val held = CopyOnWriteArrayList<StorePurchase>()

    override fun isAvailable() = true

    override suspend fun products(productIds: Set<String>) =
        productIds.mapNotNull { id -> prices[id]?.let { StoreProduct(id, it) } }

    override suspend fun purchase(activity: Activity, productId: String, offerId: String?): StorePurchase {
        if (productId !in prices) throw PLYError.Purchase("Unknown product $productId")
        if (!paid) throw PLYError.Purchase("Payment declined: the purchase is unpaid")
        return StorePurchase(productId, UUID.randomUUID().toString(), acknowledged = false).also { held.add(it) }
    }

    override suspend fun purchases(): List<StorePurchase> = held.toList()

    override suspend fun acknowledge(purchase: StorePurchase) {
        held.replaceAll { if (it.purchaseToken == purchase.purchaseToken) it.copy(acknowledged = true) else it }
    }
}
