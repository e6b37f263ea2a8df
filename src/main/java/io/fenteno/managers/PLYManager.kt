package io.fenteno.managers

import android.app.Activity
import android.content.Context
import coil.ImageLoader
import io.fenteno.common.fentenoScope
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYDeeplinkManager
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.network.AnalyticsInterceptor
import io.fenteno.network.AnalyticsService
import io.fenteno.network.NetworkInterceptor
import io.fenteno.network.PaywallApi
import io.fenteno.network.PaywallService
import io.fenteno.network.TrackingApi
import io.fenteno.storage.PLYActiveSubscriptionsStorage
import io.fenteno.storage.PLYExpiredSubscriptionsStorage
import io.fenteno.storage.PLYStorage
import io.fenteno.storage.PLYSubscriptionsStorage
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal object PLYManager {

    lateinit var context: Context

    /**
     * For callers that may run before context is set; reading context then throws.
     */
    val safeContext: Context? get() = if (::context.isInitialized) context else null

    /**
     * lazy: context must be set before the first use.
     */
    val storage by lazy { PLYStorage(context) }

    val coilImageLoader: ImageLoader by lazy { ImageLoader.Builder(context).build() }

    /** When the last start began, -1 before any. */
    var startedAt = -1L

    @Volatile
    private var initialized = false

    private var paywallService: PaywallService? = null
    private var analyticsService: AnalyticsService? = null

    fun isInitialized() = initialized

    /** The logged in user's id, else the anonymous one. */
    val userId: String get() = storage.vendorUserId ?: storage.anonymousUserId

    /**
     * A new API object on each read; null before configure and after close.
     */
    val trackingApi: TrackingApi? get() = analyticsService?.retrofit?.create(TrackingApi::class.java)

    /** Runs [block] against the backend; any failure comes out as a [PLYError]. */
    suspend fun <T> request(block: suspend PaywallApi.() -> T): T {
        // No service before configure or after close: the call fails with Configuration.
        val service = paywallService ?: throw PLYError.Configuration
        return try {
            service.retrofit.create(PaywallApi::class.java).block()
        } catch (t: Throwable) {
            // A PLYError passes through and anything else is wrapped in Network, so callers need
            // only catch PLYError.
            throw t as? PLYError ?: PLYError.Network(t)
        }
    }

    /**
     * Starts the SDK: without an api key, or when the backend can't give the products, the callback gets
     * (false, error). Else the store's products, purchases and subscriptions are fetched before (true, null).
     */
    suspend fun configure(callback: ((Boolean, PLYError?) -> Unit)?) {
        // Set even when the start then fails.
        startedAt = System.currentTimeMillis()
        // Checked before any network object is built.
        if (Fenteno.apiKey.isNullOrBlank()) {
            PLYLogger.e("No api key set, Fenteno cannot start")
            callback?.invoke(false, PLYError.Configuration)
            return
        }
        // Built once; later configures reuse them.
        if (paywallService == null) {
            paywallService = PaywallService(NetworkInterceptor(), AnalyticsInterceptor())
            analyticsService = AnalyticsService(NetworkInterceptor(), AnalyticsInterceptor())
        }
        try {
            // With a null callback, init throws its failure, which is caught here.
            init(null)
        } catch (error: PLYError) {
            PLYLogger.e("Unable to start Fenteno", error)
            callback?.invoke(false, error)
            return
        }
        // Set only after products load; deeplinks and attributes check it.
        initialized = true
        // Attributes set before start are sent now.
        PLYIntegrationManager.sendAttributes()
        // coroutineScope waits for fetchProducts and its children, so callback(true) comes after
        // them; a failure there is thrown out of configure, without the callback.
        coroutineScope { with(PLYProductsManager) { fetchProducts() } }
        // A deeplink that arrived before start opens now.
        PLYDeeplinkManager.openDeepLinks()
        callback?.invoke(true, null)
    }

    /** Loads the backend's products; a failure goes to [callback], or is thrown without one. */
    suspend fun init(callback: ((Boolean, PLYError?) -> Unit)?) {
        try {
            storage.products = request { products() }
            callback?.invoke(true, null)
        } catch (error: PLYError) {
            // invoke gives null only without a callback, so the error is thrown only then.
            callback?.invoke(false, error) ?: throw error
        }
    }

    fun close() {
        // Cleared first, so deeplinks and attributes stop at once; storage is kept.
        initialized = false
        paywallService = null
        analyticsService = null
        // The stores and store products go; configure needs stores set again.
        PLYStoreManager.availableStores.clear()
        PLYProductsManager.clearStoreProducts()
    }

    /** Rebuilds both services for the current environment. */
    fun resetNetwork() {
        // Safe calls: nothing happens before configure.
        paywallService?.reset()
        analyticsService?.reset()
    }

    fun purchase(activity: Activity, plan: PLYPlan, offer: PLYPromoOffer?) {
        // Returns at once; the result arrives through the store manager.
        fentenoScope.launch { PLYStoreManager.purchase(activity, plan, offer) }
    }

    fun restorePurchases(silent: Boolean) {
        fentenoScope.launch { PLYStoreManager.restore(silent) }
    }

    /** Hands every purchase that the store holds to the backend. */
    fun synchronizePurchases() {
        fentenoScope.launch {
            try {
                PLYStoreManager.sendReceipts(PLYStoreManager.purchases())
            } catch (t: Throwable) {
                PLYLogger.e("Unable to synchronize purchases", t)
            }
        }
    }

    suspend fun getActiveSubscriptions(invalidateCache: Boolean): List<PLYSubscriptionData> =
        subscriptions(PLYActiveSubscriptionsStorage, invalidateCache)

    suspend fun getExpiredSubscriptions(invalidateCache: Boolean): List<PLYSubscriptionData> =
        subscriptions(PLYExpiredSubscriptionsStorage, invalidateCache)

    /** The cached list unless [invalidateCache] or nothing is cached; else both caches are refreshed from the backend. */
    private suspend fun subscriptions(cache: PLYSubscriptionsStorage, invalidateCache: Boolean): List<PLYSubscriptionData> {
        // Only null counts as nothing cached: an empty cached list is returned as it is.
        if (!invalidateCache) cache.subscriptions?.let { return it }
        val response = request { subscriptions(userId) }
        // One response fills both caches, so asking for the active subscriptions also refreshes
        // the expired ones.
        PLYActiveSubscriptionsStorage.save(response.active)
        PLYExpiredSubscriptionsStorage.save(response.expired)
        // A null cache after the save gives an empty list.
        return cache.subscriptions.orEmpty()
    }
}
