/*
 * Fetches store products for the plans held in PLYManager storage, copies their prices onto those
 * plans, then syncs purchase history, pending receipts, cached subscriptions and observer-mode
 * imports. fetchProducts drives the whole sequence, and getProductsFromStore and loadStoreProducts
 * both go through loadFromStore. That method fills the shared storeProducts map, which outlives
 * each call. Each step catches and logs its own failure, so later steps still run. The
 * subscription caches are loaded before fetchUserSubscriptionsIfNeeded, because that check relies
 * on them.
 */
package io.fenteno.managers

import io.fenteno.billing.StoreProduct
import io.fenteno.common.fentenoScope
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYRunningMode
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.storage.PLYActiveSubscriptionsStorage
import io.fenteno.storage.PLYExpiredSubscriptionsStorage
import io.fenteno.storage.PLYPurchasesStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

internal object PLYProductsManager {

    /** The store's products by store product id. */
    private val storeProducts = ConcurrentHashMap<String, StoreProduct>()

    fun hasStoreProducts() = storeProducts.isNotEmpty()

    fun clearStoreProducts() = storeProducts.clear()

    /**
     * Returns the first stored product with a matching vendorId, or null if none matches.
     */
    fun product(vendorId: String): PLYProduct? = PLYManager.storage.products.find { it.vendorId == vendorId }

    /** Asks the store for the plans' products; their prices go to the plans. A failure is logged and sent as an event. */
    suspend fun getProductsFromStore(subscriptions: List<PLYPlan>, nonConsumable: List<PLYPlan>, consumable: List<PLYPlan>) {
        // Plans without a store id are dropped, and the set merges duplicates: two plans sharing
        // "gold_month" request that id once.
        val ids = (subscriptions + nonConsumable + consumable).mapNotNull { it.store_product_id }.toSet()
        try {
            loadFromStore(ids)
        } catch (t: Throwable) {
            PLYLogger.e("Unable to fetch products from ${PLYStoreManager.storeType}", t)
            // Throwables that are not PLYError are wrapped in PLYError.Unknown, so the event
            // always carries a PLYError.
            PLYEventManager.newEvent(PLYEvent.StoreProductFetchFailed(t as? PLYError ?: PLYError.Unknown(t)))
        }
    }

    private suspend fun loadFromStore(ids: Set<String>) {
        // With no store, this throws PLYError.Configuration; getProductsFromStore turns it into an
        // event, and loadStoreProducts passes it to the callback.
        val store = PLYStoreManager.store ?: throw PLYError.Configuration
        // Entries are keyed by productId, and a later load overwrites the same id; only
        // clearStoreProducts removes entries.
        store.products(ids).forEach { storeProducts[it.productId] = it }
        // Prices go to every stored plan whose product is in the map, including products loaded by
        // earlier calls, not just the ids requested now.
        PLYManager.storage.products.flatMap { it.plans }.forEach { plan ->
            plan.store_product_id?.let { storeProducts[it] }?.let { plan.price = it.price }
        }
    }

    /**
     * Loads [ids] from the store; [callback] gets the plans with their prices by product vendor id, or the error.
     */
    fun loadStoreProducts(ids: Set<String>, callback: (Map<String, List<PLYPlan>>, Throwable?) -> Unit) {
        // Returns at once; the callback runs later from the launched coroutine.
        fentenoScope.launch {
            try {
                loadFromStore(ids)
                // A plan is kept if its store id is anywhere in storeProducts, and products left
                // with no plans are dropped. If two products share a vendorId, associate keeps the
                // last one.
                val plans = PLYManager.storage.products.associate { product ->
                    product.vendorId to product.plans.filter { it.store_product_id?.let(storeProducts::containsKey) == true }
                }.filterValues { it.isNotEmpty() }
                callback(plans, null)
            } catch (t: Throwable) {
                // On any failure the callback gets an empty map with the error, never partial
                // results.
                callback(emptyMap(), t)
            }
        }
    }

    /** The store's purchases become the purchase history. */
    suspend fun fetchHistory() {
        try {
            // Only product ids are saved, not the full purchase objects.
            PLYPurchasesStorage.save(PLYStoreManager.purchases().map { it.productId })
        } catch (t: Throwable) {
            PLYLogger.e("Unable to fetch purchase history", t)
        }
    }

    /** Purchases that the backend has not validated yet (the app stopped during one) are handed to it now. */
    suspend fun handlePendingPurchases() {
        try {
            // Only unacknowledged purchases are sent.
            PLYStoreManager.sendReceipts(PLYStoreManager.purchases().filter { !it.acknowledged })
        } catch (t: Throwable) {
            PLYLogger.e("Unable to handle pending purchases", t)
        }
    }

    /** Without cached subscriptions, the user's are loaded from the backend. */
    suspend fun fetchUserSubscriptionsIfNeeded() {
        // Only a null cache triggers a fetch; an empty cached list counts as cached.
        if (PLYActiveSubscriptionsStorage.subscriptions != null) return
        try {
            PLYManager.getActiveSubscriptions(invalidateCache = true)
        } catch (t: Throwable) {
            PLYLogger.e("Unable to fetch user subscriptions", t)
        }
    }

    /** In observer mode the app buys by itself: the store's purchases are imported into the backend. */
    suspend fun autoImportIfNeeded() {
        // In any other running mode, nothing is imported.
        if (Fenteno.runningMode != PLYRunningMode.Observer) return
        try {
            PLYStoreManager.sendReceipts(PLYStoreManager.purchases())
        } catch (t: Throwable) {
            PLYLogger.e("Unable to import purchases", t)
        }
    }

    /**
     * Declared as an extension on CoroutineScope so that isActive below reflects the caller's
     * scope.
     */
    suspend fun CoroutineScope.fetchProducts() {

        // With the store unavailable, the method returns silently, with no log line or event.
        if(!PLYStoreManager.isStoreAvailable()) {
            return
        }

        if(PLYManager.storage.products.isEmpty()){
            PLYLogger.i("No products found, restarting sdk")
            try {
                // If the restart fails, the failure is logged and the method goes on with whatever
                // storage holds, possibly no plans.
                PLYManager.init(null)
            }catch (ex: Throwable){
                PLYLogger.e("Unable to restart sdk",ex)
            }
        }

        PLYLogger.d("Fetching products from Store ${PLYStoreManager.storeType}")

        // Plans of any type outside these four distribution types are never requested from the
        // store.
        val subscriptions = PLYManager.storage.products.flatMap { it.plans }
            .filter { it.type == DistributionType.RENEWING_SUBSCRIPTION || it.type == DistributionType.NON_RENEWING_SUBSCRIPTION }
            .filter { it.store_product_id != null }
        val nonConsumable = PLYManager.storage.products.flatMap { it.plans }
            .filter { it.type == DistributionType.NON_CONSUMABLE }
            .filter { it.store_product_id != null }
        val consumable = PLYManager.storage.products.flatMap { it.plans }
            .filter { it.type == DistributionType.CONSUMABLE }
            .filter { it.store_product_id != null }

        // A cancelled scope stops here, before any store or backend call.
        if(!this.isActive) {
            return
        }

        PLYLogger.d("Fetching products from store")
        getProductsFromStore(subscriptions, nonConsumable, consumable)

        PLYLogger.d("Fetching user purchase history")
        fetchHistory()

        PLYLogger.d("Handling pending purchases")
        handlePendingPurchases()

        // Check for cached subscriptions
        PLYLogger.d("Loading active subscriptions from cache")
        // Must run before fetchUserSubscriptionsIfNeeded, which skips the backend when this cache
        // is non-null.
        PLYActiveSubscriptionsStorage.load()
        PLYLogger.d("Loading expired subscriptions from cache")
        PLYExpiredSubscriptionsStorage.load()
        // Read after the expired cache is loaded, so the flag reflects it.
        PLYSessionManager.hasExpiredSubscription = Fenteno.isPastSubscriber()

        PLYSessionManager.hasNonConsumable = Fenteno.purchaseHistory().any { it.type == DistributionType.NON_CONSUMABLE }

        // Check for previous active subscriptions
        fetchUserSubscriptionsIfNeeded()

        PLYLogger.d("Initialization done")
        autoImportIfNeeded()
    }
}
