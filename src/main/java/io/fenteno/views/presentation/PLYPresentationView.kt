/*
 * Hosts one paywall presentation inside a FrameLayout. On attach it creates a
 * PLYPresentationViewModel, takes view properties from the controller's saved copy or the
 * "properties" argument, collects the model's state on the main dispatcher, then renders a cached
 * or newly fetched presentation into the content layout. State events from the model drive alert
 * and confirmation dialogs, purchases, opening nested presentations or placements in a new
 * PLYActivity, external intents and closing. Host lifecycle callbacks tell the current controller
 * when the paywall is shown or hidden. On detach the view destroys the model, reports the purchase
 * result once when no other listener remains, and hands the session back to the previous listener,
 * while the companion savedState carries colours and the presentation id across a configuration
 * change.
 */
package io.fenteno.views.presentation

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Space
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import coil.request.ImageRequest

import io.fenteno.R
import io.fenteno.common.coroutinesExceptionHandler
import io.fenteno.common.getActivity
import io.fenteno.common.getDeviceType
import io.fenteno.common.isTV
import io.fenteno.common.openPDFUrl
import io.fenteno.common.plyString
import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYHeaderButtonAlignment
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.HeaderButton
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.views.PLYActivity
import io.fenteno.views.PLYTVLinkActivity
import io.fenteno.views.PLYWebViewActivity
import io.fenteno.views.getComponentView
import io.fenteno.views.onClick
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.presentation.containers.ContainerView

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Registers itself as a lifecycle observer when its context is a LifecycleOwner, and is its own
 * coroutine scope, so every plain launch here runs on Dispatchers.Main under job.
 */
class PLYPresentationView : FrameLayout, DefaultLifecycleObserver, CoroutineScope {

    /**
     * Set only by the constructor. Keys read are "properties", "displayMode" and "template"; when
     * it is null the display mode falls back to "DEFAULT" and no template id is passed to the
     * model.
     */
    private val arguments: Bundle?

    private lateinit var model: PLYPresentationViewModel

    /**
     * A supervisor job, so one failing child does not cancel the state collection or the other
     * launches. It is cancelled in onViewDestroyed, which ends every coroutine started through
     * this scope but not the ones started in fentenoScope.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job + coroutinesExceptionHandler

    /**
     * Lazy lookups, so the first access always comes after the constructor has inflated the TV or
     * default layout into this view.
     */
    private val contentLayout by lazy { findViewById<FrameLayout>(R.id.content) }
    private val contentLoadingProgress by lazy { findViewById<ProgressBar>(R.id.contentLoadingProgress) }
    private val buttonContainer by lazy { findViewById<LinearLayout>(R.id.button_container) }
    private val buttonIcon by lazy { findViewById<ImageView>(R.id.button_icon) }
    private val buttonText by lazy { findViewById<TextView>(R.id.button_text) }

    /**
     * On attach each callback is taken from PLYPresentationManager.propertiesLoaded only when it
     * is still null, and all three are cleared in onViewDestroyed. callbackPaywallLoaded is also
     * nulled right after it runs, so the loaded result, true or false, is reported at most once.
     */
    private var callbackPaywallClose: (() -> Unit)? = null
    private var callbackPaywallLoaded : ((loaded: Boolean) -> Unit)? = null
    private var callbackResultHandler: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null

    /**
     * Guards onViewDestroyed. The early teardown from onPause and the later real detach can both
     * reach it, and only the first one acts.
     */
    private var closed = false
    /**
     * Reset at the start of every refresh and set by onLoaded. It makes display and onLoaded do
     * their work once per loaded presentation.
     */
    private var viewLoaded = false
    /**
     * isLoaded turns true after the loaded callback runs. isReady turns true once a presentation
     * has been obtained in refreshPresentation.
     */
    var isLoaded = false
    var isReady = false

    /**
     * Set on attach and subtracted in the internal timing logs. For example, attaching at 1000 ms
     * and starting a refresh at 1250 ms logs 250.
     */
    private var launchedTimeMs = 0L

    @SuppressLint("WrongViewCast")
    @JvmOverloads
    constructor(
        context: Context,
        arguments: Bundle? = null,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        this.arguments = arguments

        // Android saves and restores a view's instance state only when the view has an id. A
        // generated id lets onSaveInstanceState run for a view created in code.
        id = ViewCompat.generateViewId()

        // The TV layout and the default layout must both contain the ids looked up by the lazy
        // fields above.
        if ( context.isTV() ) {
            inflate(context, R.layout.ply_template_tv_view, this)
        } else {
            inflate(context, R.layout.ply_template_view, this)
        }
    }

    /**
     * Keeps the owner when it is an Activity, so the activity getter prefers it over resolving one
     * from the context.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        (owner as? Activity)?.also {
            lifecycleActivity = it
        }
    }

    /**
     * Every start of the host lifecycle reports the current controller as displayed, and onStop
     * reports it as hidden.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

        PLYPresentationViewController.current?.onDisplayed()
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        // If the current activity is finishing and savedState was not set yet, remove view
        (activity)?.also {
            if (it.isFinishing && savedState == null) {
                onDetachedFromWindow()
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)

        PLYPresentationViewController.current?.onHidden()
    }

    /**
     * Drops the activity references held here and in the model, so neither keeps a destroyed
     * activity. model is lateinit and is set only in onAttachedToWindow, so attach must have run
     * before this.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)

        lifecycleActivity = null
        model.activity = null
    }

    /**
     * Steps run in order: observe the lifecycle, create the model, resolve view properties, start
     * collecting state, show the spinner and colours, wire the callbacks, then load the
     * presentation in a coroutine.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        (context as? LifecycleOwner)?.also {
            it.lifecycle?.addObserver(this)
        }
        // A new model on every attach. It is given the application context, and the activity is
        // handed to it separately so onDestroy can clear it.
        model = PLYPresentationViewModel(context.applicationContext)
        this@PLYPresentationView.activity?.also {
            model.activity = it
        }

        // Reads the controller's saved properties first and the bundle second, then clears the
        // saved copy. A later attach therefore falls back to its own arguments.
        launchedTimeMs = System.currentTimeMillis()

        model.viewProperties = PLYPresentationViewController.savedViewProperties
            ?: arguments?.getParcelable<PLYPresentationViewProperties>("properties")
        PLYPresentationViewController.savedViewProperties = null

        // This collector lives until job is cancelled. Every model state reaches onStateChanged on
        // the main thread.
        launch {
            model.state.collect { state -> onStateChanged(state) }
        }

        // Content stays invisible behind the progress bar until onLoaded swaps them.
        contentLayout.visibility = INVISIBLE
        contentLoadingProgress.visibility = VISIBLE

        (model.viewProperties?.backgroundColor ?: savedState?.backgroundColor)?.also {
            // Colours come from the view properties, or from the savedState left by a
            // configuration change. Color.WHITE is passed as parseColor's default.
            setBackgroundColor(parseColor(it, Color.WHITE))
        }
        (model.viewProperties?.progressColor ?: savedState?.progressColor)?.also {
            // With a configured progress colour, the theme's loading colour is passed as
            // parseColor's default. Without one, the loading colour itself becomes the tint.
            val colorStateList = ColorStateList.valueOf(parseColor(it, ResourcesCompat.getColor(resources, R.color.ply_presentation_loading_color, this@PLYPresentationView.activity?.theme)))
            contentLoadingProgress.indeterminateTintList = colorStateList
        } ?: run {
            val tint = ResourcesCompat.getColor(resources, R.color.ply_presentation_loading_color, this@PLYPresentationView.activity?.theme)
            val colorStateList = ColorStateList.valueOf(tint)
            contentLoadingProgress.indeterminateTintList =  colorStateList
        }

        // Pads the content by the bottom system inset. Because clipToPadding is false, children
        // still draw into that padded strip.
        contentLayout?.setOnApplyWindowInsetsListener { _, insets ->
            val bottom = insets.systemWindowInsetBottom
            contentLayout.setPaddingRelative(0, 0, 0, bottom)
            contentLayout.clipToPadding = false

            insets
        }

        // Callbacks set on this instance win over the ones stored on PLYPresentationManager.
        callbackPaywallClose = callbackPaywallClose ?: PLYPresentationManager.propertiesLoaded?.onClose
        callbackPaywallLoaded = callbackPaywallLoaded ?: PLYPresentationManager.propertiesLoaded?.onLoaded
        callbackResultHandler = callbackResultHandler ?: PLYPresentationManager.propertiesLoaded?.resultHandler

        // The presentation id is resolved in this order: the view properties' own presentationId,
        // then cachedPresentationId, then the saved one. For example, with no presentationId but a
        // cachedPresentationId of "a", the copy gets "a". The copy is a no-op when viewProperties
        // is null.
        val presentationId = model.viewProperties?.cachedPresentationId ?: savedState?.presentationId
        model.viewProperties = model.viewProperties?.copy(
            presentationId = model.viewProperties?.presentationId ?: presentationId
        )

        // A failed configuration check closes through the controller and loads nothing.
        launch {
            if (!model.verifyConfiguration()) {
                PLYPresentationViewController.close()
                return@launch
            }

            // The cache is searched by any of the request, presentation or placement ids. A null
            // result makes refreshPresentation fetch through the model.
            val cache = PLYPresentationManager.findCachedPresentation(
                requestId = model.viewProperties?.requestId,
                presentationId = model.viewProperties?.presentationId,
                placementId = model.viewProperties?.placementId,
            )
            refreshPresentation(cache)
        }
    }

    /**
     * Maps each model state to a UI action. Every branch runs on Main because the collector was
     * launched in this scope.
     */
    private fun onStateChanged(state: PresentationViewState) {
        when (state) {
            is PresentationViewState.ConfirmPurchase -> {
                confirmPurchase(state.name, state.plan, state.offer, state.onCancelled)
            }
            is PresentationViewState.DisplayAlert -> {
                displayAlert(state.alert)
            }
            // onLoaded returns at once when viewLoaded is already true, so repeated Loaded states
            // are ignored.
            PresentationViewState.Loaded -> {
                onLoaded()
            }
            // A hard, non-soft reselection of the presentation's default plan.
            PresentationViewState.DefaultPlanLoaded -> {
                launch {
                    applySelectedForPlan(softRefresh = false)
                }
            }
            is PresentationViewState.OpenPresentation -> {
                openPresentation(state.id)
            }
            is PresentationViewState.OpenPlacement -> {
                openPlacement(state.id)
            }
            // Passing null skips the cache and fetches again through the model.
            PresentationViewState.RefreshPresentation -> {
                launch {
                    refreshPresentation(null)
                }
            }
            PresentationViewState.RestoreState -> {
                restoreState()
            }
            is PresentationViewState.SelfClose -> {
                close(state.all)
            }
            PresentationViewState.Empty -> {} // We do nothing here
            // Reports the failure to the loaded callback once. A later success can then no longer
            // call it.
            PresentationViewState.LoadFailure -> {
                callbackPaywallLoaded?.also {
                    it(false)
                }
                callbackPaywallLoaded = null
            }
            is PresentationViewState.OpenExternalDeepLink -> {
                // launchIntent catches and logs any failure to start the activity, including when
                // no app can handle the URL.
                launchIntent(Intent(Intent.ACTION_VIEW, Uri.parse(state.url)), state.url)
            }
            is PresentationViewState.OpenPDF -> {
                context.openPDFUrl(state.url)
            }
            PresentationViewState.OpenPromoCode -> {
                launchIntent(Intent(Intent.ACTION_VIEW, Uri.parse(PLYStoreManager.promoCodeUrl)), "store for promo code")
            }
            is PresentationViewState.OpenWebView -> {
                try {
                    // On TV the link activity is used instead of the web view. The title falls
                    // back to the URL's host when the state has none.
                    if (context.isTV()) {
                        launchIntent(
                            PLYTVLinkActivity.newIntent(
                                context,
                                state.url,
                                state.title ?: Uri.parse(state.url).host ?: ""
                            ),
                            state.url
                        )
                    } else {
                        launchIntent(
                            PLYWebViewActivity.newIntent(
                                context,
                                state.url,
                                state.title ?: Uri.parse(state.url).host ?: ""
                            ),
                            state.url
                        )
                    }
                } catch (e: ActivityNotFoundException) {
                    PLYLogger.e("Unable to display ${state.url}", e)
                }
            }
            is PresentationViewState.Purchase -> {
                // The activity may be null here, and the model receives it as is.
                model.preparePurchase(activity, state.plan, state.offer)
            }
        }
    }

    /**
     * With all set, the flag is consumed in onDetachedFromWindow, which then asks the controller
     * to self close and send the close event.
     */
    private fun close(all: Boolean) {
        // Should destroy whole paywall
        // Call close callback
        // If no callback registered, just remove from parent
        if ( all ) {
            sendCloseAction = true
        }

        // invoke() returns Unit, which is never null, so the run block executes only when no close
        // callback is registered. Removing the view from its parent triggers onDetachedFromWindow.
        callbackPaywallClose?.invoke() ?: run {
            (parent as? ViewGroup)?.removeView(this)
        }
    }

    private var sendCloseAction = false

    /**
     * Hides the content again only when attached, uses the given cache or fetches a presentation,
     * and returns early, leaving the spinner up, when neither gives one.
     */
    private suspend fun refreshPresentation(cache: PLYInternalPresentation?) {
        viewLoaded = false
        PLYLogger.internalLog("Refresh started in ${System.currentTimeMillis() - launchedTimeMs}")
        if(isAttachedToWindow) {
            contentLayout.visibility = INVISIBLE
            contentLoadingProgress.visibility = VISIBLE
        }
        // PLYPresentationDisplayMode.valueOf throws IllegalArgumentException for a string that is
        // not a constant name, so "displayMode" must hold an exact enum name.
        val displayMode = arguments?.getString("displayMode") ?: "DEFAULT"
        val presentation =
            cache ?: run {
                val template = arguments?.getString("template")
                model.getPresentation(
                    id = template,
                    displayMode = PLYPresentationDisplayMode.valueOf(displayMode),
                )
            }
            ?: return

        // Plans tracked by PLYEvent are cleared before the new presentation replaces the model's
        // one.
        isReady = true
        PLYEvent.clearPlans()

        // The model is given both the raw presentation and the PresentationProperties built from
        // it before rendering begins.
        model.presentation = presentation
        model.properties = PresentationProperties(presentation)

        // Storing the vendor id lets onSaveInstanceState and the next attach reopen the same
        // presentation.
        model.viewProperties = model.viewProperties?.copy(presentationId = presentation.vendorId)
        PLYPresentationManager.sessionStarted(PLYPresentationManager.toPublicPresentation(presentation))

        // Once a presentation is loaded, the state saved across the configuration change has
        // served its purpose.
        savedState = null

        display(presentation)
    }

    /**
     * Returns the launched Job. Nothing is rendered when the view is detached or when this
     * presentation is already marked loaded.
     */
    private fun display(presentation: PLYInternalPresentation) = launch {
        if (isAttachedToWindow) {
            // Only the logged timing uses launchedTimeMs here.
            if (!viewLoaded) {
                PLYLogger.internalLog("Display called in ${System.currentTimeMillis() - launchedTimeMs}")

                // The same background colour is applied to the view and to the content layout,
                // with white passed as the default.
                setBackgroundColor(parseColor(presentation.backgroundColor(), Color.WHITE))
                contentLayout.setBackgroundColor(
                    parseColor(
                        presentation.backgroundColor(),
                        Color.WHITE
                    )
                )

                // Clears the previous tree, so a refresh replaces content instead of stacking it.
                contentLayout.removeAllViews()
                presentation.rootComponent()?.also { component ->
                    val fentenoView = contentLayout.getComponentView(component)
                    fentenoView?.componentView?.also { componentView ->
                        componentView.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )

                        // Container views are registered with the controller, which later works
                        // through them, for example in getAllComponentViews and setupFocus.
                        if (fentenoView is ContainerView) {
                            PLYPresentationViewController.addContainer(fentenoView)
                        }
                        contentLayout.addView(componentView)

                        // displayComponent runs on Dispatchers.Default while the view tree has
                        // already been attached on Main.
                        launch(Dispatchers.Default) {
                            model.displayComponent(this@PLYPresentationView)
                        }
                    }
                }

                // Logs a warning only, and only for anonymous users with no paywall action handler
                // set.
                if (Fenteno.isAnonymous() && PLYPresentationViewController.paywallActionHandler == null) {
                    PLYLogger.w("Your app is showing paywalls to anonymous users but doesn't listen to Login tapped button event. You shall use `Fenteno.setPaywallActionsInterceptor() to listen to that event and display your login view or identify your user using `Fenteno.userLogin()`")
                }
            }
        }
    }

    /**
     * Shown only while attached and visible. dismissBlock checks both again at tap time, so a
     * dialog dismissed after the paywall is gone does not run onDismiss.
     */
    private fun displayAlert(alert: PLYAlertMessage) {
        if(isAttachedToWindow && visibility == VISIBLE) {
            val title = context.plyString(alert.titleKey)
            val button = context.plyString(alert.buttonKey)
            val message = alert.contentMessage ?: context.plyString(alert.contentKey)
            // The content text prefers a literal message over the localised content key.
            val dismissBlock: (() -> Unit) = { if (isAttachedToWindow && visibility == VISIBLE) alert.onDismiss() }

            Fenteno.uiHandler?.also { uiHandler ->
                model.hideProgress()
                // With a custom UI handler, the progress is hidden and the handler receives a
                // lambda that shows the default dialog. The handler decides whether to call it.
                uiHandler.onAlert(alert, this, activity) {
                    displayMessage(title, message, button, dismissBlock)
                }
            } ?: displayMessage(title, message, button, dismissBlock)
        }
    }

    /**
     * Returns without showing anything when no activity can be found.
     */
    private fun displayMessage(
        title: String? = null,
        message: String? = null,
        button: String? = null,
        block: (() -> Unit)? = null
    ) {
        val activity = activity ?: return

        if(isAttachedToWindow) {
            // The dialog cannot be cancelled, so the positive button, which defaults to the OK
            // string, is the only way to close it and run block.
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button ?: context.plyString(android.R.string.ok)) { dialog, _ ->
                    block?.invoke()
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create()
                .show()
        }
    }

    /**
     * The view counts as the root when the controller has no listeners. Any exception while
     * reading them also counts as root.
     */
    private val isRootView: Boolean get() {
        return try { PLYPresentationViewController.listeners.isEmpty() } catch (e: Throwable) { true }
    }

    /**
     * Asks the user to confirm a purchase that moves a plan to a different store. storeName fills
     * the placeholder in the localised content string.
     */
    private fun confirmPurchase(
        storeName: String,
        plan: PLYPlan,
        offer: PLYPromoOffer?,
        onCancelled: (() -> Unit)? = null
    ) {
        val activity = activity ?: return
        AlertDialog.Builder(activity)
            .setTitle(context.plyString(R.string.ply_modal_change_plan_different_store_title))
            .setMessage(
                String.format(
                    context.plyString(R.string.ply_modal_change_plan_different_store_content),
                    storeName
                )
            )
            .setPositiveButton(context.plyString(R.string.ply_modal_change_plan_different_store_continue_button)) { dialog, _ ->
                if (!activity.isFinishing) {
                    // Buys only while the activity is not finishing. Otherwise the error is logged
                    // and the dialog is simply dismissed.
                    PLYManager.purchase(
                        activity = activity,
                        plan = plan,
                        offer = offer
                    )
                } else {
                    PLYLogger.e("No activity found as host of Fenteno paywall view")
                }
                dialog.dismiss()
            }
            .setNegativeButton(context.plyString(R.string.ply_modal_change_plan_different_store_cancel_button)) { dialog, _ ->
                onCancelled?.invoke()
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * Opens another presentation by id in a new PLYActivity. The flow is mirrored in openPlacement
     * and undone by restoreState.
     */
    private fun openPresentation(id: String?) {
        if ( !isAttachedToWindow ) return

        // On TV this paywall and its children stop taking focus, so the remote drives the new
        // screen. restoreState reverses these three settings.
        if (context.isTV()) {
            this.isFocusable = false
            this.isFocusableInTouchMode = false
            this.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

        // This controller reports hidden, and the store state is reset to Empty before the new
        // activity starts.
        PLYPresentationViewController.current?.onHidden()

        launch {
            openPresentationTask()
        }

        PLYStoreManager.updateState(State.Empty)
        val displayMode = arguments?.getString("displayMode") ?: "DEFAULT"
        // The new activity inherits this view's display mode and shows the current presentation's
        // background and close-button colours while it loads.
        launchIntent(
            PLYActivity.newIntent(
                context,
                PLYActivity.Properties(
                    presentationId = id,
                    displayMode = PLYPresentationDisplayMode.valueOf(displayMode),
                    loadingBackgroundColor = PLYPresentationViewController.current?.presentation?.backgroundColor(),
                    closeButtonColor = PLYPresentationViewController.current?.presentation?.closeButtonColor(),
                )
            )
        )
    }

    /**
     * Same flow as openPresentation, with the id passed as a placementId instead of a
     * presentationId.
     */
    private fun openPlacement(id: String?) {
        if ( !isAttachedToWindow ) return

        if (context.isTV()) {
            this.isFocusable = false
            this.isFocusableInTouchMode = false
            this.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

        PLYPresentationViewController.current?.onHidden()

        launch {
            openPlacementTask()
        }

        PLYStoreManager.updateState(State.Empty)
        val displayMode = arguments?.getString("displayMode") ?: "DEFAULT"
        launchIntent(
            PLYActivity.newIntent(
                context,
                PLYActivity.Properties(
                    placementId = id,
                    displayMode = PLYPresentationDisplayMode.valueOf(displayMode),
                    loadingBackgroundColor = PLYPresentationViewController.current?.presentation?.backgroundColor(),
                    closeButtonColor = PLYPresentationViewController.current?.presentation?.closeButtonColor(),
                )
            )
        )
    }

    /**
     * Runs when a nested screen returns. It gives focus back on TV and reports this controller as
     * displayed again.
     */
    private fun restoreState() {
        if ( !isAttachedToWindow ) return

        if (context.isTV()) {
            this.isFocusable = true
            this.isFocusableInTouchMode = true
            this.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            requestFocus()
        }
        PLYPresentationViewController.current?.onDisplayed()
    }

    /**
     * Runs once per loaded presentation. It shows the content at once, then finishes setup in a
     * coroutine.
     */
    private fun onLoaded() {
        if (viewLoaded) return
        PLYLogger.internalLog("onLoaded called in ${System.currentTimeMillis() - launchedTimeMs}")
        // Only the first loaded paywall of a session sets the display start time. Later ones keep
        // the existing value.
        if (PLYSessionManager.displayedStartedAt == null) PLYSessionManager.displayedStartedAt = Date()

        viewLoaded = true
        contentLayout.visibility = VISIBLE
        contentLoadingProgress.visibility = GONE
        // Steps inside run in order: apply size constraints, report displayed, softly reselect the
        // default plan, watch image loads, request insets, call the loaded callback, show the
        // header button, retry store products, set up TV focus.
        launch {
            PLYPresentationViewController.applyDimensionsConstraints()
            PLYPresentationViewController.current?.onDisplayed()

            applySelectedForPlan(softRefresh = true)
            PLYLogger.internalLog("Finished apply selected for Plan after ${System.currentTimeMillis() - launchedTimeMs}")

            // Registers an image-load listener on every component view from a background
            // dispatcher. Only successful loads send an asset event.
            launch(Dispatchers.Default) {
                PLYPresentationViewController.getAllComponentViews().values.mapNotNull { view ->
                    view?.onImageLoad { imageUrl, success, time ->
                        if (success) {
                            val currentTime = System.currentTimeMillis()
                            // The start bucket is "unknown" when PLYManager.startedAt is -1.
                            // Otherwise a start 30000 ms earlier gives "true" and one 90000 ms
                            // earlier gives "false".
                            val withinMinute = if (PLYManager.startedAt == -1L) {
                                "unknown"
                            } else {
                                (currentTime - PLYManager.startedAt < TimeUnit.MINUTES.toMillis(
                                    1L
                                )).toString()
                            }

                            // The duration is sent as whole milliseconds, or as an empty string
                            // when the listener passes no time.
                            PLYEvent.newAssetEvent(
                                PLYEvent.PLYAssetEventType.IMAGE_DOWNLOAD_DURATION,
                                imageUrl = imageUrl,
                                params = mapOf(
                                    "image_loading_duration_ms" to (time?.toLong()?.toString()
                                        ?: ""),
                                    "sdk_start_bucket" to withinMinute
                                )
                            )
                        }
                    }
                }
            }

            ViewCompat.requestApplyInsets(this@PLYPresentationView)

            // A separate coroutine on Main, queued behind the current one. It marks the view
            // loaded and calls the loaded callback once with true.
            launch {
                isLoaded = true
                callbackPaywallLoaded?.invoke(true)
                callbackPaywallLoaded = null
            }

            // The header button is drawn only when the current presentation defines one.
            PLYPresentationViewController.current?.presentation?.headerButton()?.also {
                launch {
                    displayHeaderButton(it)
                }
            }

            // When no store products are known yet, fetches all products once more. It refreshes
            // the labels on success and logs and records StoreProductFetchFailed otherwise.
            if ( !PLYProductsManager.hasStoreProducts() ) {
                PLYLogger.w("Trying again to retrieve ${PLYStoreManager.storeType} products to purchase")
                Fenteno.allProducts()
                if ( PLYProductsManager.hasStoreProducts() ) {
                    PLYPresentationViewController.updateAllLabels()
                } else {
                    PLYLogger.w("No products were found in ${PLYStoreManager.storeType} to purchase")
                    PLYEventManager.newEvent(PLYEvent.StoreProductFetchFailed(null))
                }
            }
            // TV focus is set up here as well as on detach, once the content is visible.
            if (context.getDeviceType() == "TV") {
                PLYPresentationViewController.setupFocus()
            }
        }
    }

    /**
     * Clears any selected plan, then selects the presentation's default plan vendor id with no
     * offer. softRefresh is true after load and false for DefaultPlanLoaded.
     */
    private suspend fun applySelectedForPlan(softRefresh: Boolean = false) {
        PLYPresentationViewController.current?.selectedPlanId = null
        PLYPresentationViewController.applySelectedForPlan(
            offerVendorId = null,
            planVendorId = PLYPresentationViewController.current?.presentation?.defaultPlanVendorId,
            softRefresh
        )
    }

    private fun displayHeaderButton(headerButton: HeaderButton) {
        // Only an explicit false hides the button. A null isVisible still shows it.
        if ( headerButton.isVisible == false ) {
            buttonContainer?.visibility = View.GONE
            return
        }

        buttonContainer?.also {
            (buttonContainer.layoutParams as FrameLayout.LayoutParams).apply {
                // CENTER and any other value map to centre horizontal.
                gravity = when (headerButton.alignment) {
                    PLYHeaderButtonAlignment.LEADING -> Gravity.START
                    PLYHeaderButtonAlignment.TRAILING -> Gravity.END
                    else -> Gravity.CENTER_HORIZONTAL
                }
                buttonContainer.layoutParams = this
            }
        }

        buttonContainer?.onClick(
            HeaderButtonClickListener(headerButton, this)
        )

        // Positions the button below the top bar, using the right inset as both start and end
        // margin.
        buttonContainer?.setOnApplyWindowInsetsListener { _, insets ->
            val right: Int
            val top: Int

            // From API 30 the typed insets are used: the top comes from the system bars and the
            // right from the navigation bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
                right = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).right
            } else {
                top = insets.systemWindowInsetTop
                right = insets.systemWindowInsetRight
            }

            (buttonContainer.layoutParams as FrameLayout.LayoutParams).apply {
                this.topMargin = top
                this.marginEnd = right
                this.marginStart = right
                buttonContainer.layoutParams = this
            }

            insets
        }

        headerButton.text?.also { buttonText ->
            this.buttonText?.apply {
                text = buttonText.text
                // The size from the model is applied as the TextView text size, defaulting to 14.
                textSize = buttonText.size?.toFloat() ?: 14f
                setTextColor(parseColor(buttonText.colors?.color(), Color.BLACK))
            }
        }

        // The default icon is only tinted, black by default. Otherwise a remote icon, when
        // present, is loaded into the same ImageView through the shared Coil loader, with a
        // default size of 24.
        if ( headerButton.displayDefaultIcon == true ) {
            val tintList = ColorStateList.valueOf(
                parseColor(
                    headerButton.defaultIconTints?.color(),
                    Color.BLACK
                )
            )
            buttonIcon?.imageTintList = tintList
        } else {
            headerButton.icon?.also { icon ->
                buttonIcon?.also { iconView ->
                    val imageUrl = icon.url?.url()
                    val request = ImageRequest.Builder(iconView.context)
                        .data(imageUrl)
                        .target(iconView)
                        .size(px(icon.size ?: 24))
                        .build()
                    PLYManager.coilImageLoader.enqueue(request)
                }
            }
        }

        val spacer = Space(context)
        // Minimum width of the gap between icon and text, taken from spacerSize.
        spacer.minimumWidth = px(headerButton.spacerSize)

        buttonContainer.removeAllViews()
        // Rebuilds the children in the order set by iconAlignment. Icon first only for LEADING,
        // and CENTER uses the same text-first order as TRAILING.
        when(headerButton.iconAlignment) {
            PLYHeaderButtonAlignment.LEADING -> listOf(buttonIcon, spacer, buttonText)
            PLYHeaderButtonAlignment.TRAILING -> listOf(buttonText, spacer, buttonIcon)
            PLYHeaderButtonAlignment.CENTER -> listOf(buttonText, spacer, buttonIcon)
        }
            .forEach { view ->
                view?.also { child ->
                    buttonContainer.addView(child)
                }
            }

        // The text shows only when the button has text. The icon shows with the default icon or a
        // remote one.
        buttonText?.visibility = if ( headerButton.text == null ) View.GONE else View.VISIBLE
        buttonIcon?.visibility = if ( headerButton.displayDefaultIcon == true || headerButton.icon != null ) View.VISIBLE else View.GONE
        // The spacer shows only when both text and an icon are visible. For example, text with no
        // icon hides it.
        spacer.visibility = if ( headerButton.text != null && (headerButton.displayDefaultIcon == true || headerButton.icon != null) ) View.VISIBLE else View.GONE

        // Insets are requested after the container becomes visible, so its listener sets the
        // margins.
        buttonContainer.visibility = View.VISIBLE

        ViewCompat.requestApplyInsets(this)
    }

    /**
     * Shared teardown, run at most once because of closed.
     */
    private fun onViewDestroyed() {
        if (closed) return
        closed = true

        // The destroy task runs in fentenoScope, so cancelling `job` below does not stop it.
        fentenoScope.launch {
            onViewDestroyedTask()
        }

        // Only the root view settles the purchase flow. Closing without a result counts as
        // CANCELLED with no plan.
        if ( isRootView ) {
            if (PLYPresentationViewController.purchaseResult == null) {
                PLYPresentationViewController.purchaseResult = PLYProductViewResult.CANCELLED
                PLYPresentationViewController.planToBuy = null
            }

            // A callback on this view takes precedence over the controller's default handler, and
            // the handler runs only when both it and a result are present.
            val resultHandler = callbackResultHandler ?: PLYPresentationViewController.defaultCallbackResultHandler
            val purchaseResult = PLYPresentationViewController.purchaseResult
            if (purchaseResult != null && resultHandler != null) {
                resultHandler(purchaseResult, PLYPresentationViewController.planToBuy)
            }

            // During a configuration change the session stays open for the recreated view.
            if (activity?.isChangingConfigurations != true) {
                PLYPresentationManager.sessionClosed()
            }

            PLYPresentationViewController.purchaseResult = null
            PLYPresentationManager.propertiesLoaded = null

            // The shared image memory cache is cleared when the root paywall goes away.
            PLYManager.coilImageLoader.memoryCache?.clear()
        }

        // Callbacks are dropped and job is cancelled, which also ends the state collection started
        // on attach.
        callbackPaywallClose = null
        callbackPaywallLoaded = null
        callbackResultHandler = null

        job.cancel()


        // When another paywall is still listening, its presentation's session starts again. Focus
        // and state are restored only when that listener has a presentation, because the second
        // also runs only on a non-null result.
        if (PLYPresentationViewController.listeners.isNotEmpty()) {
            PLYPresentationViewController.listeners.lastOrNull()?.presentation()?.also {
                PLYPresentationManager.sessionStarted(PLYPresentationManager.toPublicPresentation(it))
            }?.also {
                if (context.getDeviceType() == "TV" && isAttachedToWindow) {
                    PLYPresentationViewController.setupFocus()
                }
                // Launched in fentenoScope because job was cancelled just above.
                fentenoScope.launch {
                    if ( this@PLYPresentationView.isAttachedToWindow )
                        PLYPresentationViewController.restoreState()
                }
            }
        }
    }

    /**
     * Set in onCreate and cleared in onDestroy. The activity getter falls back to resolving one
     * from the context when it is null.
     */
    private var lifecycleActivity: Activity? = null
    private val activity: Activity? get() = lifecycleActivity ?: context.getActivity()

    override fun onDetachedFromWindow() {
        (context as? LifecycleOwner)?.also {
            // Removing the observer first keeps lifecycle callbacks from reaching a view that is
            // being torn down.
            it.lifecycle?.removeObserver(this)
        }

        // The model is destroyed before the shared teardown. A self close event is sent only after
        // both, when close was requested with `all`, and once: onPause can run this before the
        // real detach.
        model.destroy(
            activity?.isChangingConfigurations == true
        )
        onViewDestroyed()

        // Reset before the call, so the self close request is sent once even when this method runs
        // twice.
        if (sendCloseAction) {
            sendCloseAction = false
            PLYPresentationViewController.selfClose(sendSelfCloseEvent = true)
        }
        super.onDetachedFromWindow()
    }

    /**
     * Colours and presentation id are saved with the superclass state. When the activity is being
     * recreated for a configuration change, they also go to the companion savedState, which the
     * next view reads on attach.
     */
    override fun onSaveInstanceState(): Parcelable? =
        SavedState(
            super.onSaveInstanceState(),
            model.viewProperties?.backgroundColor,
            model.viewProperties?.progressColor,
            model.viewProperties?.presentationId,
        ).also { if (activity?.isChangingConfigurations == true) savedState = it }

    /**
     * Parcelable state built on BaseSavedState. It holds the superclass state and three nullable
     * strings.
     */
    private class SavedState(
        private val parcelable: Parcelable?,
        val backgroundColor: String? = null,
        val progressColor: String? = null,
        val presentationId: String? = null,
    ) :
        BaseSavedState(parcelable) {
        override fun describeContents(): Int = 0

        /**
         * Write order must match createFromParcel: the superclass state, then background colour,
         * progress colour and presentation id.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(parcelable, flags)
            dest.writeString(backgroundColor)
            dest.writeString(progressColor)
            dest.writeString(presentationId)
        }

        class Creator : Parcelable.Creator<SavedState> {
            /**
             * Reads the nested state with this class's class loader, then the three strings in the
             * order they were written.
             */
            override fun createFromParcel(source: Parcel): SavedState {
                return SavedState(
                    parcelable = source.readParcelable<Parcelable>(SavedState::class.java.classLoader),
                    backgroundColor = source.readString(),
                    progressColor = source.readString(),
                    presentationId = source.readString(),
                )
            }
            override fun newArray(size: Int):Array<SavedState?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = Creator()

        }
    }
    /**
     * Starts an intent from the activity when one exists. Any Throwable is logged with the given
     * name and not rethrown.
     */
    private fun launchIntent(intent: Intent, name: String? = null) {
        try {
            // startActivity returns Unit, so the fallback runs only without an activity. Starting
            // from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which replaces any flags
            // the intent had.
            activity?.startActivity(intent) ?: run {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        } catch (t: Throwable) {
            PLYLogger.e("Unable to open $name", t)
        }
    }

    companion object {
        /**
         * Shared by all instances in the process. It is written in onSaveInstanceState during a
         * configuration change, read on the next attach and cleared once a presentation loads.
         */
        private var savedState: SavedState? = null
    }
}
