package io.fenteno.ext

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.annotation.StyleRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.fenteno.R
import io.fenteno.billing.Store
import io.fenteno.common.isTV
import io.fenteno.common.plyString
import io.fenteno.common.fentenoScope
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYIntegrationManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.managers.PLYUserAttributeManager
import io.fenteno.managers.PLYUserManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.PLYPurchasesStorage
import io.fenteno.views.PLYPurchaseFragment
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PLYThemeMode
import io.fenteno.views.subscriptions.PLYSubscriptionsFragment
import io.fenteno.views.subscriptions.tv.PLYSubscriptionsTvFragment

import java.util.Date
import java.util.EnumMap
import java.util.HashMap
import java.util.Locale

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

object Fenteno {
    internal val mutableDataPurchase = MutableLiveData<PLYPlan>()
    internal var apiKey: String? = null

    /**
     * Changing the environment after initialization resets the network layer so later requests go
     * to the new environment; before initialization, only the value is stored.
     */
    @JvmStatic
    internal var environment: PLYAPIEnvironment = PLYAPIEnvironment.Production
        set(value) {
            field = value
            if (PLYManager.isInitialized()) {
                PLYManager.resetNetwork()
            }
        }

    /**
     * Resolved once on first access and cached for the process lifetime, so a later change in
     * storage is not reflected, and reading it before storage is ready fails.
     */
    @JvmStatic
    val anonymousUserId by lazy { PLYManager.storage.anonymousUserId }

    /**
     * Setup event listener
     */
    @JvmStatic
    var eventListener: EventListener? = null

    @JvmStatic
    var playerView: Any? = null
    @JvmStatic
    var lottieView: (() -> ImageView?)? = null

    /**
     * Setup your purchase listener
     */

    @JvmStatic
    var purchaseListener: PurchaseListener? = null

    /**
     * Switch logger level
     */
    @JvmStatic
    var logLevel: LogLevel = LogLevel.ERROR

    @JvmStatic
    var recordLogs: Boolean = false

    @JvmStatic
    var appTechnology: PLYAppTechnology = PLYAppTechnology.NATIVE

    @JvmStatic
    var sdkBridgeVersion: String? = null

    /**
     * SDK version
     */

    @JvmStatic
    val sdkVersion: String = "4.4.2"

    /**
     * Defines when your app is ready to handle deeplinks.
     * This property is set to `false` by default.
     * Once it is set, pending deeplinks are opened if the SDK is already initialized.
     */
    @JvmStatic
    var readyToOpenDeeplink: Boolean = false
        set(value) {
            field = value
            if (PLYManager.isInitialized()) {
                PLYDeeplinkManager.openDeepLinks()
            }
        }

    /**
     * Defines the SDK's running mode, affecting its operational scope and behavior.
     **/
    @JvmStatic
    var runningMode: PLYRunningMode = PLYRunningMode.Full

    /**
     * Language override for Fenteno paywalls
      */
    @JvmStatic
    var language: Locale = Locale.getDefault()


    @JvmStatic
    var uiHandler: PLYUIHandler? = null

    @Deprecated("Use uiHandler instead")
    @JvmStatic
    var uiListener: UIListener? = null
        set(value) {
            field = value
            if (uiHandler != null) return

            uiHandler = object : PLYUIHandler {
                override fun onPresentation(
                    presentation: PLYPresentation,
                    proceed: () -> Unit
                ) {
                    // The view is built against the listener's activity when present, otherwise
                    // the application context. Client presentations and presentations that fail to
                    // build fall through to proceed(), so the SDK keeps its own flow.
                    val view = presentation.buildView(uiListener?.activity ?: PLYManager.context)
                    if (view != null && presentation.type != PLYPresentationType.CLIENT) {
                        uiListener?.onView(view, PLYUIViewType.PRESENTATION)
                    } else {
                        proceed()
                    }
                }

                override fun onAlert(
                    alert: PLYAlertMessage,
                    fentenoView: View,
                    activity: Activity?,
                    proceed: () -> Unit,
                ) {
                    // proceed is never called here, so for alerts the listener alone is
                    // responsible for what happens next.
                    uiListener?.onAlert(alert)
                }
            }
        }

    @JvmStatic
    fun userLogin(userId: String, callback: ((Boolean) -> Unit)? = null) {
        PLYUserManager.resetUser(userId, callback)
    }

    @JvmStatic
    fun userLogout() {
        PLYUserManager.resetUser(null, null)
    }

    @JvmStatic
    fun isAnonymous(): Boolean {
        return PLYManager.storage.vendorUserId == null
    }

    @JvmStatic
    fun addLogger(logging: PLYLogging) {
        PLYLogger.loggers.add(logging)
    }

    @JvmStatic
    fun livePurchase(): LiveData<PLYPlan> {
        return mutableDataPurchase
    }

    val purchaseStateLiveData: LiveData<State>
        get() {
            return PLYStoreManager.purchaseStateLiveData
        }

    val purchaseState: StateFlow<State>
        get() {
            return PLYStoreManager.purchaseState
        }

    /**
     * Configuration runs asynchronously on fentenoScope; the callback may arrive on that
     * scope's thread. Any exception is reported as (false, Unknown) instead of propagating to the
     * caller.
     */
    @JvmStatic
    fun start(initialized: ((isConfigured: Boolean, error: PLYError?) -> Unit)? = null) {
        fentenoScope.launch {
            try {
                PLYManager.configure(initialized)
            } catch (throwable: Exception) {
                PLYLogger.e("Unable to configure Fenteno ${throwable.message}", throwable)
                initialized?.invoke(false, PLYError.Unknown(throwable))
            }
        }
    }

    @JvmStatic
    fun start() {
        start(null)
    }

    /**
     * Listeners are cleared before the manager is closed. Assigning uiListener = null runs its
     * setter, which returns early only if uiHandler is set, so uiHandler is nulled afterwards.
     */
    @JvmStatic
    fun close() {
        eventListener = null
        uiListener = null
        uiHandler = null
        purchaseListener = null
        playerView = null
        PLYManager.close()
    }

    @JvmStatic
    fun presentationView(
        context: Context,
        properties: PLYPresentationViewProperties,
        callback: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null
    ): PLYPresentationView {
        return getPresentationView(
            context,
            properties,
            callback
        )
    }

    internal fun presentationView(
        context: Context,
        properties: PLYPresentationViewProperties,
        displayMode: PLYPresentationDisplayMode,
        callback: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null
    ): PLYPresentationView {
        return getPresentationView(context, properties, callback, displayMode)
    }

    @JvmStatic
    fun presentationViewForPlacement(
        context: Context,
        placementId: String? = null,
        contentId: String? = null,
        onLoaded: ((loaded: Boolean) -> Unit)? = null,
        onClose: () -> Unit,
        callback: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null
    ): PLYPresentationView {

        val properties = PLYPresentationViewProperties(
            placementId = placementId,
            contentId = contentId,
            onLoaded = onLoaded,
            onClose = onClose
        )

        return getPresentationView(
            context,
            properties,
            callback
        )
    }

    @JvmStatic
    fun fetchPresentation(
        properties: PLYPresentationViewProperties,
        callback: (PLYPresentation?, PLYError?) -> Unit
    ) {
        // Callbacks are delivered on the main dispatcher. Non-PLYError failures are wrapped in
        // PLYError.Unknown, so the error argument always has type PLYError.
        fentenoScope.launch(Dispatchers.Main) {
            try {
                val presentationData = fetchAsyncPresentation(
                    properties
                )
                callback(presentationData, null)
            } catch (error: Throwable) {
                if (error is PLYError) {
                    callback(null, error)
                } else {
                    callback(null, PLYError.Unknown(Exception(error)))
                }
            }
        }
    }

    @JvmStatic
    fun fetchPresentationForPlacement(
        placementId: String,
        callback: (PLYPresentation?, PLYError?) -> Unit
    ) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                val properties = PLYPresentationViewProperties(
                    placementId = placementId
                )
                val presentationData = fetchAsyncPresentation(
                    properties
                )
                callback(presentationData, null)
            } catch (error: Throwable) {
                if (error is PLYError) {
                    callback(null, error)
                } else {
                    callback(null, PLYError.Unknown(Exception(error)))
                }
            }
        }
    }

    @JvmStatic
    fun clientPresentationDisplayed(presentation: PLYPresentation) {
        // Only client presentations are reported as displayed; a Fenteno presentation is logged
        // as a misuse and ignored.
        if (presentation.type != PLYPresentationType.CLIENT) {
            PLYLogger.e("The method clientPresentationDisplayed() is used to notify Fenteno that you are displaying one of your own paywall but the presentation you passed in your parameters is a Fenteno presentation.")
            return
        }
        PLYPresentationManager.presentationDisplayed(presentation)
    }

    @JvmStatic
    fun clientPresentationClosed(presentation: PLYPresentation) {
        PLYPresentationManager.presentationClosed(presentation)
    }

    @JvmStatic
    fun allProducts(
        onSuccess: (List<PLYProduct>) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                val result = allProducts()
                onSuccess.invoke(result)
            } catch (error: Throwable) {
                onError.invoke(error)
            }
        }
    }

    @JvmStatic
    fun allProducts(
        callback: ProductsListener
    ) {
        this.allProducts(
            onSuccess = { products -> callback.onSuccess(products) },
            onError = { error -> callback.onFailure(error) }
        )
    }

    suspend fun allProducts(): List<PLYProduct> {
        // When store products are already loaded, the cached storage list is returned without any
        // network or store call.
        return if (PLYProductsManager.hasStoreProducts()) {
            PLYManager.storage.products
        } else {
            try {
                // The store callback may fire on any thread; switching to fentenoScope's
                // context keeps the load on the SDK scope. suspendCoroutine must be resumed
                // exactly once, so the callback resumes on either the error branch or the success
                // branch, never both.
                withContext(fentenoScope.coroutineContext) {
                    suspendCoroutine<List<PLYProduct>> { continuation ->
                        PLYProductsManager.loadStoreProducts(PLYManager.storage.storeIdSet) { productIdsMap, error ->
                            if (error != null) {
                                // The store error is replaced by a generic exception, so callers
                                // never see the original error value from loadStoreProducts.
                                continuation.resumeWithException(Exception("no products found"))
                            } else {
                                // Only ids the products manager can map back to a PLYProduct are
                                // kept; unknown ids are dropped silently, so the result may be
                                // shorter than the map or empty.
                                val products = productIdsMap.mapNotNull { PLYProductsManager.product(it.key) }
                                continuation.resume(products)
                            }
                        }
                    }
                }
            } catch (th: Throwable) {
                PLYLogger.e("No products found", th)
                throw th
            }
        }
    }

    suspend fun product(vendorId: String): PLYProduct? {
        return allProducts().find { it.vendorId == vendorId }
    }

    @JvmStatic
    fun product(
        vendorId: String,
        onSuccess: (PLYProduct?) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                val result = product(vendorId)
                onSuccess.invoke(result)
            } catch (error: Throwable) {
                onError.invoke(error)
            }
        }
    }

    @JvmStatic
    fun product(
        vendorId: String,
        callback: ProductListener
    ) {
        this.product(
            vendorId,
            onSuccess = { product -> callback.onSuccess(product) },
            onError = { error -> callback.onFailure(error) }
        )
    }

    suspend fun plan(vendorId: String?): PLYPlan? {
        // Searches every plan of every product and returns the first match. A null vendorId
        // matches only a plan whose vendorId is also null.
        return allProducts().flatMap(PLYProduct::plans).firstOrNull { it.vendorId == vendorId }
    }

    @JvmStatic
    fun plan(
        vendorId: String?,
        onSuccess: (PLYPlan?) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                val result = plan(vendorId)
                onSuccess.invoke(result)
            } catch (error: Throwable) {
                onError.invoke(error)
            }
        }
    }

    @JvmStatic
    fun plan(
        vendorId: String,
        callback: PlanListener
    ) {
        this.plan(
            vendorId,
            onSuccess = { plan -> callback.onSuccess(plan) },
            onError = { error -> callback.onFailure(error) }
        )
    }

    @JvmStatic
    fun purchase(
        activity: Activity,
        plan: PLYPlan,
        offer: PLYPromoOffer? = null,
        contentId: String? = null,
        onSuccess: ((PLYPlan) -> Unit)? = null,
        onError: ((PLYError) -> Unit)? = null
    ) {
        // Handlers are stored on the shared store manager, so a second purchase or restore started
        // before the first finishes replaces the first call's handlers.
        if (runningMode.checkCanValidateTransaction()) {
            PLYStoreManager.apply {
                this.contentId = contentId
                purchaseResultHandler = onSuccess
                purchaseErrorHandler = onError
            }
            // The event's content id is taken from the store manager after it is set, so both stay
            // in sync for this purchase.
            PLYEvent.contentId = PLYStoreManager.contentId
            PLYManager.purchase(activity, plan, offer)
        } else {
            onError?.invoke(PLYError.Configuration)
        }
    }

    @JvmStatic
    fun restoreAllProducts(
        onSuccess: ((PLYPlan) -> Unit)? = null,
        onError: ((PLYError) -> Unit)? = null
    ) {
        if (runningMode.checkCanValidateTransaction()) {
            PLYStoreManager.purchaseResultHandler = onSuccess
            PLYStoreManager.purchaseErrorHandler = onError
            // false marks a user-initiated restore; silentRestoreAllProducts passes true for the
            // silent variant.
            PLYManager.restorePurchases(false)
        } else {
            onError?.invoke(PLYError.Configuration)
        }
    }

    @JvmStatic
    fun silentRestoreAllProducts(
        onSuccess: ((PLYPlan) -> Unit)? = null,
        onError: ((PLYError) -> Unit)? = null
    ) {
        if (runningMode.checkCanValidateTransaction()) {
            PLYStoreManager.purchaseResultHandler = onSuccess
            PLYStoreManager.purchaseErrorHandler = onError
            PLYManager.restorePurchases(true)
        } else {
            onError?.invoke(PLYError.Configuration)
        }
    }

    @JvmStatic
    fun synchronize() {
        // In a running mode that cannot observe transactions this is a no-op with no callback or
        // log.
        if (runningMode.checkCanObserveTransaction()) {
            PLYManager.synchronizePurchases()
        }
    }

    @JvmStatic
    fun displaySubscriptionCancellationInstruction(activity: Activity, @StyleRes themeId: Int = 0) {
        val message = SpannableString(activity.plyString(R.string.ply_unsubscribe_google_content))
        // Linkify finds the links in the text, but they only become clickable once
        // LinkMovementMethod is attached after show(), since the message TextView exists only
        // then.
        Linkify.addLinks(message, Linkify.ALL)

        AlertDialog.Builder(activity, themeId)
            .setTitle(activity.plyString(R.string.ply_unsubscribe_google_title))
            .setMessage(message)
            .setPositiveButton(activity.plyString(R.string.ply_unsubscribe_google_button)) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .apply {
                show()
                findViewById<TextView>(android.R.id.message)?.movementMethod =
                    LinkMovementMethod.getInstance()
            }
    }

    @JvmStatic
    fun subscriptionsFragment(): PLYPurchaseFragment? {
        // Returns null when the running mode cannot validate transactions; otherwise picks the TV
        // layout when a context is available and it reports TV.
        if (!runningMode.checkCanValidateTransaction()) {
            return null
        }

        val context = PLYManager.safeContext
        return if (context != null && context.isTV()) {
            PLYSubscriptionsTvFragment()
        } else {
            PLYSubscriptionsFragment()
        }
    }

    @JvmStatic
    fun userSubscriptions(invalidateCache: Boolean = false, callback: SubscriptionsListener) {
        userSubscriptions(
            invalidateCache = invalidateCache,
            onSuccess = { subscriptions -> callback.onSuccess(subscriptions) },
            onError = { error -> callback.onFailure(error) }
        )
    }

    @JvmStatic
    fun userSubscriptions(
        invalidateCache: Boolean = false,
        onSuccess: (List<PLYSubscriptionData>) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                val result = userSubscriptions(invalidateCache = invalidateCache)
                onSuccess.invoke(result)
            } catch (error: Throwable) {
                onError.invoke(error)
            }
        }
    }

    suspend fun userSubscriptions(invalidateCache: Boolean = false): List<PLYSubscriptionData> {
        return PLYManager.getActiveSubscriptions(invalidateCache = invalidateCache)
    }

    fun userSubscriptionsHistory(invalidateCache: Boolean = false, callback: SubscriptionsListener) {
        userSubscriptionsHistory(
            invalidateCache = invalidateCache,
            onSuccess = { subscriptions -> callback.onSuccess(subscriptions) },
            onError = { error -> callback.onFailure(error) }
        )
    }

    fun userSubscriptionsHistory(
        invalidateCache: Boolean = false,
        onSuccess: (List<PLYSubscriptionData>) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                val result = userSubscriptionsHistory(invalidateCache = invalidateCache)
                onSuccess.invoke(result)
            } catch (error: Throwable) {
                onError.invoke(error)
            }
        }
    }

    suspend fun userSubscriptionsHistory(invalidateCache: Boolean = false): List<PLYSubscriptionData> {
        return PLYManager.getExpiredSubscriptions(invalidateCache = invalidateCache)
    }

    @Deprecated("Use purchaseHistory(): List<PLYPlan> instead")
    @JvmStatic
    fun purchaseHistory(
        onSuccess: (List<PLYPlan>) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // Runs synchronously on the caller's thread; purchaseHistory() already turns failures into
        // an empty list, so onError is rarely reached.
        try {
            onSuccess.invoke(purchaseHistory())
        } catch (error: Throwable) {
            onError.invoke(error)
        }
    }

    fun purchaseHistory(
    ): List<PLYPlan> {
        // Storage failures are logged and yield an empty list, so callers cannot tell "no
        // purchases" from "read failed".
        return try {
            PLYPurchasesStorage.purchases()
        } catch (throwable: Throwable) {
            PLYLogger.e("Unable to retrieve purchase history due to ${throwable.message}",throwable)
            emptyList()
        }
    }

    fun isPastSubscriber(
    ): Boolean {
        for (plan in purchaseHistory()) {
            // Any recorded plan of either subscription type counts; other distribution types are
            // ignored. An empty history gives false.
            if (plan.type == DistributionType.RENEWING_SUBSCRIPTION || plan.type == DistributionType.NON_RENEWING_SUBSCRIPTION){
                return true
            }
        }
        return false
    }

    @Deprecated("Use isPastSubscriber(): Boolean instead")
    @JvmStatic
    fun isPastSubscriber(
        result: (Boolean) -> Unit
    ) {
        try {
            result.invoke(isPastSubscriber())
        } catch (_: Throwable) {
            result.invoke(false)
        }
    }

    @JvmStatic
    fun isDeeplinkHandled(deeplink: Uri): Boolean {
        // When the running mode forbids paywalls the deeplink is reported as not handled so the
        // app can process it itself.
        return if (!runningMode.checkCanDisplayPaywall("handle deeplinks")) {
            false
        } else {
            PLYDeeplinkManager.handle(deeplink)
        }
    }

    @JvmStatic
    fun getBuiltInAttributes(): Map<String, Any> {
        // Same map as getBuiltInAttribute, minus the "ply_identifiers_as_public_id" entry; that
        // key is still readable individually.
        return PLYSessionManager.sessionStorageToMap().filterKeys { it != "ply_identifiers_as_public_id" }
    }

    @JvmStatic
    fun getBuiltInAttribute(key: String): Any? {
        return PLYSessionManager.sessionStorageToMap()[key]
    }

    /**
     * Sets a built-in attribute.
     *
     * @param attribute the built-in attribute
     * @param value the value of the built-in attribute
     */
    @JvmStatic
    fun setAttribute(attribute: Attribute, value: String) {
        // EnumMap requires a non-empty source map when copying from a plain Map; a single entry
        // satisfies that.
        PLYIntegrationManager.setAttributes(
            EnumMap(mapOf(attribute to value)),
        )
    }

    @JvmStatic
    fun setAttributes(
        attributes: HashMap<Attribute, String>,
    ) {
        PLYIntegrationManager.setAttributes(
            EnumMap<Attribute, String>(Attribute::class.java).apply { putAll(attributes) },
        )
    }

    /**
     * Sets a custom paywall action interceptor. The {@link PLYPaywallActionListener} will be called
     * each time the user interacts with a paywall component.
     * <p>
     * The listener allows for custom handling of these actions, such as showing an activity or
     * initiating a login process.
     * <p>
     * After processing the action, it is necessary to call the provided {@link PLYProcessActionListener} to
     * inform the SDK to proceed or cancel the action.
     */

    @JvmStatic
    fun setPaywallActionsInterceptor(handler: ((PLYPresentationInfo?, PLYPresentationAction, PLYPresentationActionParameters, (Boolean) -> Unit) -> Unit)?) {
        PLYPresentationViewController.paywallActionHandler = handler
    }

    /**
     * Sets a custom paywall action interceptor. The {@link PLYPaywallActionListener} will be called
     * each time the user interacts with a paywall component.
     * <p>
     * The listener allows for custom handling of these actions, such as showing an activity or
     * initiating a login process.
     * <p>
     * After processing the action, it is necessary to call the provided {@link PLYProcessActionListener} to
     * inform the SDK to proceed or cancel the action.
     */
    @JvmStatic
    fun setPaywallActionsInterceptor(handler: PLYPaywallActionListener) {
        // Adapts the Java-style listener to the lambda handler; a later call of either overload
        // replaces the previous interceptor.
        PLYPresentationViewController.paywallActionHandler = { presentationInfo, action, params, proceedListener ->
            handler.onAction(presentationInfo, action, params, PLYProcessActionListener { shouldProceed -> proceedListener(shouldProceed) })
        }
    }

    @JvmStatic
    fun setDefaultPresentationResultHandler(handler: (PLYProductViewResult, PLYPlan?) -> Unit) {
        PLYPresentationViewController.defaultCallbackResultHandler = handler
    }

    /**
     * Use this method to notify Fenteno of a subscription content consumption.
     * For example, when user opens the content screen.
     */
    @JvmStatic
    fun userDidConsumeSubscriptionContent() {
        PLYEventManager.newEvent(PLYEvent.SubscriptionContentUsed())
    }

    @JvmStatic
    fun retrieveLogs(): List<String> {
        return PLYLogger.logs
    }


    /*********
     *
     * Advanced user attributes
     *
     ********/

    /**
     * Retrieve an user attribute
     * @param key attribute key
     * @return attribute value as Any
     */
    @JvmStatic
    fun userAttribute(key: String): Any? {
        return PLYUserAttributeManager.get(key)
    }

    /**
     * Returns the list of user attributes set in the SDK
     * */
    @JvmStatic
    fun userAttributes(): Map<String, Any> {
        return PLYUserAttributeManager.all()
    }

    /**
     * Set a user attribute of type String
     * @param key key of the attribute to set
     * @param value value of the attribute to set
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: String) {
        PLYUserAttributeManager.set(key, value)
    }

    /**
     * Set a user attribute of type Int
     * @param key key of the attribute to set
     * @param value value of the attribute to set
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: Int) {
        PLYUserAttributeManager.set(key, value)
    }

    /**
     * Set a user attribute of type Float
     * @param key key of the attribute to set
     * @param value value of the attribute to set
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: Float) {
        PLYUserAttributeManager.set(key, value)
    }

    /**
     * Set a user attribute of type Boolean
     * @param key key of the attribute to set
     * @param value value of the attribute to set
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: Boolean) {
        PLYUserAttributeManager.set(key, value)
    }

    /**
     * Set a user attribute of type Date
     * @param key key of the attribute to set
     * @param value value of the attribute to set
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: Date) {
        PLYUserAttributeManager.set(key, value)
    }

    /**
     * Set a user attribute of type Instant
     * @param key key of the attribute to set
     * @param value value of the attribute to set
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @JvmStatic
    fun setUserAttribute(key: String, value: java.time.Instant) {
        PLYUserAttributeManager.set(key, value)
    }

    /**
     * Set user attributes from a Map<Strin, Any>
     * @param map The user attributes to set
     */
    @JvmStatic
    fun setUserAttributes(map: Map<String, Any>) {
        // Each entry is routed by runtime type; unsupported types, including Long and Double, are
        // only logged and skipped. Instant is accepted only on API 26 and above.
        for (entry in map) {
            when (val value = entry.value) {
                is String -> {
                    setUserAttribute(entry.key, value)
                }
                is Int -> {
                    setUserAttribute(entry.key, value)
                }
                is Float -> {
                    setUserAttribute(entry.key, value)
                }
                is Boolean -> {
                    setUserAttribute(entry.key, value)
                }
                is Date -> {
                    setUserAttribute(entry.key, value)
                }
                is java.time.Instant -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        setUserAttribute(entry.key, value)
                    } else {
                        PLYLogger.log("Only the following object types are supported: String, Int, Float, Boolean and Date", null, LogLevel.WARN)
                    }
                }
                else -> {
                    PLYLogger.log("Only the following object types are supported: String, Int, Float, Boolean and Date", null, LogLevel.WARN)
                }
            }
        }
    }

    /**
     * Increment an attribute of type Int. User `1` if the attribute does not exist yet
     * @param key key of the attribute to set
     */
    @JvmStatic
    fun incrementUserAttribute(key: String) {
        incrementUserAttribute(key, 1)
    }

    /**
     * Increment an attribute of type Int. User `1` if the attribute does not exist yet
     * @param key key of the attribute to set
     * @param value Int to increment to current attribute value
     */
    @JvmStatic
    fun incrementUserAttribute(key: String, value: Int = 1) {
        // A missing attribute starts at 0, so incrementing an absent key by 3 stores 3. A non-Int
        // value is left untouched and logged. Sums past Int.MAX_VALUE wrap around.
        var intValue = 0
        when {
            userAttribute(key) == null -> intValue = 0
            userAttribute(key) is Int -> intValue = userAttribute(key) as Int
            else -> {
                PLYLogger.e("The user attribute $key is not an integer")
                return
            }
        }
        setUserAttribute(key, intValue + value)
    }

    /**
     * Decrement an attribute of type Int. User `-1` if the attribute does not exist yet
     * @param key key of the attribute to set
     */
    @JvmStatic
    fun decrementUserAttribute(key: String) {
        decrementUserAttribute(key, 1)
    }

    /**
     * Decrement an attribute of type Int. User `-1` if the attribute does not exist yet
     * @param key key of the attribute to set
     * @param value Int to decrement from current attribute value
     */
    @JvmStatic
    fun decrementUserAttribute(key: String, value: Int = 1) {
        // A missing attribute starts at 0, so decrementing an absent key by 1 stores -1. Non-Int
        // values are logged and left as they are.
        var intValue = 0
        when {
            userAttribute(key) == null -> intValue = 0
            userAttribute(key) is Int -> intValue = userAttribute(key) as Int
            else -> {
                PLYLogger.e("The user attribute $key is not an integer")
                return
            }
        }
        setUserAttribute(key, intValue - value)
    }

    /**
     * Clear all user attributes
     */

    @JvmStatic
    fun clearUserAttributes() {
        PLYUserAttributeManager.clearAll()
    }

    /**
     * Clear a user attribute
     */
    @JvmStatic
    fun clearUserAttribute(key: String) {
        PLYUserAttributeManager.clear(key)
    }

    /**
     * Explicitly sets the theme mode for paywalls.
     */
    @JvmStatic
    fun setThemeMode(mode: PLYThemeMode) {
        PLYPresentationManager.currentThemeMode = mode
    }

    /**
     * Retrieves the current theme mode for paywalls.
     */
    @JvmStatic
    fun getThemeMode(): PLYThemeMode {
        return PLYPresentationManager.currentThemeMode
    }

    /**
     * Get your presentation view to display and retrieve the PLYPresentationViewProperties
     */
    @JvmStatic
    fun presentationView(
        context: Context,
        properties: PLYPresentationViewProperties
    ): PLYPresentationView {
        return this.presentationView(
            context,
            properties,
            null
        )
    }

    /**
     * Display the presentation for a given placement.
     */
    @JvmStatic
    fun presentationViewForPlacement(
        context: Context,
        placementId: String?,
        contentId: String?,
        onClose: () -> Unit
    ): PLYPresentationView {

        return this.presentationViewForPlacement(
            context,
            placementId,
            contentId = contentId,
            onLoaded = null,
            onClose = onClose,
            callback = null
        )
    }

    /**
     * Display the presentation for a given placement.
     */
    @JvmStatic
    fun presentationViewForPlacement(
        context: Context,
        placementId: String?,
        contentId: String?,
        onLoaded: ((loaded: Boolean) -> Unit)?,
        onClose: () -> Unit,
    ): PLYPresentationView {

        return this.presentationViewForPlacement(
            context,
            placementId,
            contentId = contentId,
            onLoaded = onLoaded,
            onClose = onClose,
            callback = null
        )
    }

    /**
     * Display the presentation for a given placement.
     */
    @JvmStatic
    fun presentationViewForPlacement(
        context: Context,
        placementId: String?,
        onClose: () -> Unit
    ): PLYPresentationView {

        return this.presentationViewForPlacement(
            context,
            placementId,
            contentId = null,
            onLoaded = null,
            onClose = onClose,
            callback = null
        )
    }

    /**
     * Display the presentation for the default placement.
     */
    @JvmStatic
    fun presentationViewForPlacement(
        context: Context,
        onClose: () -> Unit
    ): PLYPresentationView {

        return this.presentationViewForPlacement(
            context,
            placementId = null,
            contentId = null,
            onLoaded = null,
            onClose = onClose,
            callback = null
        )
    }

    class Builder(val context: Context) {
        private var apiKey: String? = null
        private val stores: MutableList<Store> = mutableListOf()
        private var userId: String? = null
        private var logLevel: LogLevel = LogLevel.ERROR
        private var readyToOpenDeeplink: Boolean = false
        private var runningMode: PLYRunningMode = PLYRunningMode.Full

        /**
         * The application context is taken so the singleton never holds an Activity. build()
         * assigns it again in case the manager's context was replaced in between.
         */
        init {
            PLYManager.context = context.applicationContext
        }

        fun apiKey(apiKey: String): Builder {
            this.apiKey = apiKey
            return this
        }

        fun userId(userId: String?): Builder {
            this.userId = userId
            return this
        }

        fun stores(list: List<Store>): Builder {
            this.stores.addAll(list)
            return this
        }

        fun logLevel(level: LogLevel): Builder {
            this.logLevel = level
            return this
        }

        fun readyToOpenDeeplink(ready: Boolean): Builder {
            this.readyToOpenDeeplink = ready
            return this
        }

        fun runningMode(runningMode: PLYRunningMode): Builder {
            this.runningMode = runningMode
            return this
        }


        /**
         * Copies every builder setting into the singleton and returns it; nothing here starts the
         * SDK, start() must still be called. Stores are appended, not replaced, so calling build()
         * twice registers the same stores twice. An empty store list is only logged, never
         * rejected.
         */
        fun build(): Fenteno {
            PLYManager.context = this.context.applicationContext
            Fenteno.apiKey = this.apiKey
            PLYStoreManager.availableStores.addAll(this.stores)
            // Runs before logLevel is applied, so messages logged during this login use the level
            // already in effect, not the builder's.
            this.userId?.let { Fenteno.userLogin(it) }
            Fenteno.logLevel = this.logLevel
            // Assigning through the property setter means pending deeplinks are opened right away
            // if PLYManager is already initialized, so this runs after logLevel is set.
            Fenteno.readyToOpenDeeplink = this.readyToOpenDeeplink
            Fenteno.runningMode = this.runningMode

            // Checked after all values are applied, so the configuration is kept even with no
            // stores.
            if (this.stores.isEmpty()) {
                PLYLogger.e("No stores set, without it Fenteno cannot work properly.")
            }
            return Fenteno
        }
    }

}
