/*
 * Drives one presentation view. It fetches the presentation, wires component taps to actions, and
 * tells its view what to do by emitting PresentationViewState values on a shared flow that the
 * view collects. On creation it joins the controller's listener list and becomes current. destroy
 * removes it and hands current back to the last model still listed. A tap goes through onAction,
 * which may first ask the app's interceptor, and then through process, which turns the action into
 * a state or a manager call. Purchases and restores set store handlers: on success they close
 * every presentation, and on failure they emit an alert.
 */
package io.fenteno.views.presentation

import android.app.Activity
import android.content.Context
import io.fenteno.R
import io.fenteno.common.fentenoScope
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationInfo
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.ComponentParameters
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.storage.PLYActiveSubscriptionsStorage
import io.fenteno.views.onClick
import io.fenteno.views.presentation.containers.ContainerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The logic behind one [PLYPresentationView]; it talks back through [state]. It is the top of
 * [PLYPresentationViewController.listeners] from its creation until [destroy].
 */
internal class PLYPresentationViewModel(private val context: Context) : PresentationListener {

    /**
     * emit uses tryEmit, which never suspends. With no replay, a state emitted while nothing
     * collects is lost. Once 16 states wait for a slow collector, tryEmit fails and the state is
     * dropped.
     */
    private val mutableState = MutableSharedFlow<PresentationViewState>(extraBufferCapacity = 16)
    val state: SharedFlow<PresentationViewState> = mutableState

    var activity: Activity? = null
    var viewProperties: PLYPresentationViewProperties? = null
    var presentation: PLYInternalPresentation? = null
    var properties: PresentationProperties? = null
    /**
     * Vendor id of the chosen plan. The controller sets it on SELECT_PLAN, and onAction falls back
     * to it when the tapped component names no plan.
     */
    var selectedPlanId: String? = null

    /** The root container of the components displayed. */
    var container: ContainerView? = null

    /**
     * Registering here makes the newest model both the last listener and current. The controller's
     * close, selfClose and restoreState then reach it until destroy.
     */
    init {
        PLYPresentationViewController.listeners.add(this)
        PLYPresentationViewController.current = this
    }

    override fun presentation() = presentation

    fun emit(state: PresentationViewState) {
        mutableState.tryEmit(state)
    }

    /** Events carry the plans of the presentation on screen. */
    fun onDisplayed() {
        // Clearing first leaves only this presentation's plans in events, not those of one shown
        // before.
        PLYEvent.clearPlans()
        presentation?.let { PLYEvent.plans.addAll(it.plans) }
    }

    fun onHidden() = PLYEvent.clearPlans()

    /** False, with the load failed, when the SDK isn't started or its running mode displays no paywall. */
    fun verifyConfiguration(): Boolean {
        // When the SDK isn't started, the running-mode check is skipped because && short-circuits.
        // Either failure emits LoadFailure.
        val started = PLYManager.isInitialized().also { if (!it) PLYLogger.e("Fenteno is not started: call Fenteno.start() first") }
        return (started && Fenteno.runningMode.checkCanDisplayPaywall("display paywalls")).also {
            if (!it) emit(PresentationViewState.LoadFailure)
        }
    }

    /** The presentation [id], else that of the view's properties; null, with the load failed, when it can't be had. */
    suspend fun getPresentation(id: String?, displayMode: PLYPresentationDisplayMode): PLYInternalPresentation? = try {
        // An explicit id wins over the view properties' presentation id. The placement id always
        // comes from the view properties. Only PLYError is caught, so other exceptions reach the
        // caller.
        PLYPresentationManager.fetchPresentation(id ?: viewProperties?.presentationId, viewProperties?.placementId)
    } catch (error: PLYError) {
        PLYLogger.e("Unable to fetch the presentation for $displayMode display", error)
        emit(PresentationViewState.LoadFailure)
        null
    }

    /** The components' actions run through this model; the view is then loaded. */
    suspend fun displayComponent(view: PLYPresentationView) = withContext(Dispatchers.Main) {
        // Runs on the main dispatcher because it sets click listeners. Components without an
        // action are skipped, and onClick also makes each wired view focusable. Only views already
        // under container are wired, so the container must be set first, through the controller's
        // addContainer.
        container?.allViews()?.forEach { componentView ->
            val action = componentView.component.action ?: return@forEach
            componentView.componentView?.onClick { onAction(action, componentView.component.parameters) }
        }
        // Loaded is emitted only after every tap has been wired.
        emit(PresentationViewState.Loaded)
    }

    /** Runs [action], once the app's interceptor, when set, lets it go on. */
    fun onAction(action: PLYPresentationAction, parameters: ComponentParameters?) {
        // The tapped component's plan wins over the selected one. For example, a purchase button
        // that names no plan buys the plan last chosen through SELECT_PLAN. The plan object is
        // looked up by vendor id across the plans of all stored products, and is null when none
        // matches.
        val planId = parameters?.plan ?: selectedPlanId
        val actionParameters = PLYPresentationActionParameters(
            url = parameters?.url,
            title = parameters?.title,
            plan = PLYManager.storage.products.flatMap { it.plans }.firstOrNull { it.vendorId == planId },
            presentation = parameters?.presentation,
            placement = parameters?.placement,
        )
        // Without an interceptor the action runs at once. Returning the Unit result of process
        // just ends the method here.
        val handler = PLYPresentationViewController.paywallActionHandler ?: return process(action, actionParameters)
        val info = PLYPresentationInfo(presentation?.vendorId, presentation?.placementId, viewProperties?.contentId)
        // Components are disabled while the app decides. Whatever thread the app calls back on,
        // re-enabling and processing run on the main dispatcher. If the app never calls back, the
        // components stay disabled.
        setProgress(true)
        handler(info, action, actionParameters) { proceed ->
            fentenoScope.launch(Dispatchers.Main) {
                setProgress(false)
                if (proceed) process(action, actionParameters)
            }
        }
    }

    private fun process(action: PLYPresentationAction, parameters: PLYPresentationActionParameters) {
        val url = parameters.url
        when (action) {
            // CLOSE closes only this view. CLOSE_ALL asks every view to close, one after the
            // other.
            PLYPresentationAction.CLOSE -> emit(PresentationViewState.SelfClose(false))
            PLYPresentationAction.CLOSE_ALL -> emit(PresentationViewState.SelfClose(true))
            PLYPresentationAction.LOGIN -> PLYLogger.w("Login is the app's to handle, through Fenteno.setPaywallActionsInterceptor()")
            PLYPresentationAction.NAVIGATE -> when {
                url == null -> PLYLogger.e("No url to navigate to")
                // The query string is ignored when checking for a PDF, so terms.PDF?lang=en opens
                // as a PDF. The PDF check runs before the scheme check, so a PDF on https also
                // opens as a PDF. Other http and https URLs open in a web view, and any other
                // scheme is handed out as a deep link.
                url.substringBefore('?').endsWith(".pdf", ignoreCase = true) -> emit(PresentationViewState.OpenPDF(url))
                url.startsWith("https://") || url.startsWith("http://") -> emit(PresentationViewState.OpenWebView(url, parameters.title))
                else -> emit(PresentationViewState.OpenExternalDeepLink(url))
            }
            // PURCHASE does nothing when no plan was resolved.
            PLYPresentationAction.PURCHASE -> parameters.plan?.let { emit(PresentationViewState.Purchase(it, parameters.offer)) }
            // The handlers are set before restoring so that a success reports RESTORED. Progress
            // stays on until the error alert's callback hides it or a success closes the views.
            PLYPresentationAction.RESTORE -> {
                setProgress(true)
                setPurchaseHandlers(PLYProductViewResult.RESTORED)
                PLYManager.restorePurchases(false)
            }
            // A null plan clears the selection: no component is marked selected.
            PLYPresentationAction.SELECT_PLAN ->
                PLYPresentationViewController.applySelectedForPlan(offerVendorId = null, planVendorId = parameters.plan?.vendorId, softRefresh = true)
            PLYPresentationAction.OPEN_PRESENTATION -> emit(PresentationViewState.OpenPresentation(parameters.presentation))
            PLYPresentationAction.OPEN_PLACEMENT -> emit(PresentationViewState.OpenPlacement(parameters.placement))
            PLYPresentationAction.PROMO_CODE -> emit(PresentationViewState.OpenPromoCode)
        }
    }

    /** Buys [plan]; the user confirms first when the active subscription was bought on another store. */
    fun preparePurchase(activity: Activity?, plan: PLYPlan, offer: PLYPromoOffer?) {
        // Logs and returns before any progress or handler is set.
        if (activity == null) return PLYLogger.e("No activity found as host of Fenteno paywall view")
        setProgress(true)
        PLYStoreManager.contentId = viewProperties?.contentId
        setPurchaseHandlers(PLYProductViewResult.PURCHASED)
        // Finds the first active subscription whose store type differs from this store's;
        // subscriptions with no store type are skipped. When one is found, ConfirmPurchase is
        // emitted instead of buying. It carries that store's name, and its cancel callback hides
        // the progress.
        val otherStore = PLYActiveSubscriptionsStorage.subscriptions.orEmpty()
            .firstNotNullOfOrNull { subscription -> subscription.storeType?.takeIf { it != PLYStoreManager.storeType } }
        if (otherStore != null) {
            emit(PresentationViewState.ConfirmPurchase(otherStore, plan, offer) { hideProgress() })
        } else {
            PLYManager.purchase(activity, plan, offer)
        }
    }

    /** A success closes every presentation with [result]; a failure is alerted. */
    private fun setPurchaseHandlers(result: PLYProductViewResult) {
        // Both handlers are global on PLYStoreManager, so the latest call wins. On success the
        // result and the plan are parked on the controller for the result handler, and every view
        // is asked to close.
        PLYStoreManager.purchaseResultHandler = { plan ->
            PLYPresentationViewController.purchaseResult = result
            PLYPresentationViewController.planToBuy = plan
            emit(PresentationViewState.SelfClose(true))
        }
        // The store error's message goes into the alert, whose callback re-enables the components.
        PLYStoreManager.purchaseErrorHandler = { error ->
            val alert = PLYAlertMessage(R.string.ply_alert_error_title, R.string.ply_alert_error_content, R.string.ply_alert_button_ok, error.message) { hideProgress() }
            emit(PresentationViewState.DisplayAlert(alert))
        }
    }

    /** While an action is in progress, the components can't be tapped. */
    private fun setProgress(inProgress: Boolean) {
        // Covers every view of the container tree, the container included. With no container,
        // nothing changes.
        container?.allViews()?.forEach { it.componentView?.isEnabled = !inProgress }
    }

    fun hideProgress() = setProgress(false)

    /**
     * Removes this model. When it was on top, the last remaining listener becomes current, or null
     * when the list is empty or that listener is not a PLYPresentationViewModel. The store
     * handlers are kept across a configuration change and cleared otherwise.
     */
    fun destroy(changingConfigurations: Boolean) {
        PLYPresentationViewController.listeners.remove(this)
        if (PLYPresentationViewController.current == this) {
            PLYPresentationViewController.current = PLYPresentationViewController.listeners.lastOrNull() as? PLYPresentationViewModel
        }
        if (!changingConfigurations) {
            PLYStoreManager.purchaseResultHandler = null
            PLYStoreManager.purchaseErrorHandler = null
        }
    }
}
