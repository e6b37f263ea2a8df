/*
 * Runs store purchases and restores against the first available store in availableStores: it buys
 * or lists purchases, posts each receipt to the backend and then acknowledges it. Outcomes go
 * through updateState to a StateFlow, a LiveData and the app's purchase listener, and to the
 * result or error handler on the main thread. contentId rides in each receipt until a purchase
 * ends, whether it succeeds or fails.
 */
package io.fenteno.managers

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.fenteno.billing.Store
import io.fenteno.billing.StorePurchase
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.network.ReceiptBody
import io.fenteno.storage.PLYPurchasesStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

internal object PLYStoreManager {

    /**
     * Ordered by preference; store rescans it on each read, so the first available entry wins.
     */
    val availableStores: MutableList<Store> = mutableListOf()

    /** The first of the app's stores that the device has. */
    val store: Store? get() = availableStores.firstOrNull { it.isAvailable() }

    fun isStoreAvailable() = store != null

    val storeType: String get() = store?.storeType ?: "NONE"

    val promoCodeUrl: String get() = store?.promoCodeUrl.orEmpty()

    var contentId: String? = null
    var purchaseResultHandler: ((PLYPlan) -> Unit)? = null
    var purchaseErrorHandler: ((PLYError) -> Unit)? = null

    private val mutablePurchaseState = MutableStateFlow<State>(State.Empty)
    val purchaseState: StateFlow<State> = mutablePurchaseState
    val purchaseStateLiveData: LiveData<State> = MutableLiveData(State.Empty)

    fun updateState(state: State) {
        // The flow updates at once, while postValue reaches LiveData observers later on the main
        // thread.
        mutablePurchaseState.value = state
        (purchaseStateLiveData as MutableLiveData).postValue(state)
        Fenteno.purchaseListener?.onPurchaseStateChanged(state)
    }

    /**
     * A missing store surfaces as PLYError.Purchase, which fail passes on without wrapping.
     */
    private fun requireStore(): Store = store ?: throw PLYError.Purchase("No store available")

    /** The plan that sells [productId]. */
    fun plan(productId: String): PLYPlan? =
        PLYManager.storage.products.flatMap { it.plans }.firstOrNull { it.store_product_id == productId }

    suspend fun purchases(): List<StorePurchase> = requireStore().purchases()

    /** Buys [plan] from the store, has the backend validate it, then tells the handlers and listeners. */
    suspend fun purchase(activity: Activity, plan: PLYPlan, offer: PLYPromoOffer?) {
        try {
            val productId = plan.store_product_id ?: throw PLYError.Purchase("Plan ${plan.vendorId} has no store product")
            val purchase = requireStore().purchase(activity, productId, offer?.storeOfferId)
            // Receipts go out before anything is stored locally: if this throws, the history,
            // complete state and result handler are skipped and only the error path runs.
            sendReceipts(listOf(purchase))
            // Cleared after sendReceipts because each receipt reads contentId.
            endPurchase()
            PLYPurchasesStorage.add(productId)
            Fenteno.mutableDataPurchase.postValue(plan)
            updateState(State.PurchaseComplete(plan))
            withContext(Dispatchers.Main) { purchaseResultHandler?.invoke(plan) }
        } catch (t: Throwable) {
            endPurchase()
            fail(t, publish = true)
        }
    }

    /** The content id belongs to the purchase in progress: once it ends, receipts and events go without it. */
    private fun endPurchase() {
        contentId = null
        PLYEvent.contentId = null
    }

    /**
     * Restores the store's purchases: their receipts go to the backend and the handler gets the last one's plan.
     * A silent restore publishes no purchase state.
     */
    suspend fun restore(silent: Boolean) {
        try {
            val purchases = purchases()
            // The store's list replaces the saved history, whereas purchase only adds one id to
            // it.
            PLYPurchasesStorage.save(purchases.map { it.productId })
            sendReceipts(purchases)
            // The last purchase whose product a known plan sells decides the plan: with purchases
            // of A then B, where only A has a plan, A's plan is returned.
            val plan = purchases.mapNotNull { plan(it.productId) }.lastOrNull()
                ?: throw PLYError.Purchase("No purchases to restore")
            // Silence skips only the state; receipts, storage and both handlers still run.
            if (!silent) updateState(State.RestorationComplete(plan))
            withContext(Dispatchers.Main) { purchaseResultHandler?.invoke(plan) }
        } catch (t: Throwable) {
            fail(t, publish = !silent)
        }
    }

    private suspend fun fail(t: Throwable, publish: Boolean) {
        // Any other throwable is wrapped in PLYError.Unknown, so the error handler always gets a
        // PLYError.
        val error = t as? PLYError ?: PLYError.Unknown(t)
        PLYLogger.e("Purchase failed: ${error.message}", error)
        if (publish) updateState(State.Error(error))
        withContext(Dispatchers.Main) { purchaseErrorHandler?.invoke(error) }
    }

    /** Each purchase's receipt goes to the backend; the store is then told that it was validated. */
    suspend fun sendReceipts(purchases: List<StorePurchase>) {
        val store = requireStore()
        // Purchases go one by one in list order; if a request throws, the loop stops and later
        // purchases are neither sent nor acknowledged.
        for (purchase in purchases) {
            PLYManager.request {
                receipt(
                    ReceiptBody(
                        userId = PLYManager.userId,
                        storeType = store.storeType,
                        storeProductId = purchase.productId,
                        purchaseToken = purchase.purchaseToken,
                        planVendorId = plan(purchase.productId)?.vendorId,
                        contentId = contentId,
                    )
                )
            }
            // Skipped for purchases the store already reports as acknowledged.
            if (!purchase.acknowledged) store.acknowledge(purchase)
        }
    }
}
