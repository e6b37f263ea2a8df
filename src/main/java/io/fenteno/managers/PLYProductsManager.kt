package io.fenteno.managers

import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.storage.PLYActiveSubscriptionsStorage
import io.fenteno.storage.PLYExpiredSubscriptionsStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal object PLYProductsManager {

    /**
     * Extension on CoroutineScope so the scope's isActive can be checked before the store round
     * trips start.
     */
    suspend fun CoroutineScope.fetchProducts() {

        // Without an available store nothing below can be fetched, so the whole sequence is
        // skipped.
        if(!PLYStoreManager.isStoreAvailable()) {
            return
        }

        // An empty product list leaves nothing to query; re-initialising is attempted, and a
        // failure is only logged so fetching still continues.
        if(PLYManager.storage.products.isEmpty()){
            PLYLogger.i("No products found, restarting sdk")
            try {
                PLYManager.init(null)
            }catch (ex: Throwable){
                PLYLogger.e("Unable to restart sdk",ex)
            }
        }

        PLYLogger.d("Fetching products from Store ${PLYStoreManager.getStoreType()}")

        // Plans without a store_product_id are dropped because the store cannot be asked for them.
        val subscriptions = PLYManager.storage.products.flatMap { it.plans }
            .filter { it.type == DistributionType.RENEWING_SUBSCRIPTION || it.type == DistributionType.NON_RENEWING_SUBSCRIPTION }
            .filter { it.store_product_id != null }
        val nonConsumable = PLYManager.storage.products.flatMap { it.plans }
            .filter { it.type == DistributionType.NON_CONSUMABLE }
            .filter { it.store_product_id != null }
        val consumable = PLYManager.storage.products.flatMap { it.plans }
            .filter { it.type == DistributionType.CONSUMABLE }
            .filter { it.store_product_id != null }

        // Bail out after the cheap filtering if the scope was cancelled, before any store call.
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
        // Caches are loaded after history and pending purchases are handled, and the two session
        // flags below are derived from that state.
        PLYActiveSubscriptionsStorage.load()
        PLYLogger.d("Loading expired subscriptions from cache")
        PLYExpiredSubscriptionsStorage.load()
        PLYSessionManager.hasExpiredSubscription = Fenteno.isPastSubscriber()

        PLYSessionManager.hasNonConsumable = Fenteno.purchaseHistory().any { it.type == DistributionType.NON_CONSUMABLE }

        // Check for previous active subscriptions
        fetchUserSubscriptionsIfNeeded()

        PLYLogger.d("Initialization done")
        autoImportIfNeeded()
    }
}
