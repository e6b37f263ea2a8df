/*
 * Drives the SDK's presentation flow end to end under Robolectric. Presentations are fetched from
 * the local backend and shown as a PLYPresentationView in a ComponentActivity. Tests tap them by
 * their text labels and collect results through the view callback. The controller's listeners,
 * current view, action handler and the manager's theme mode are static, so each test resets them
 * before start() configures the SDK. Purchases, alerts, intents and nested PLYActivity screens are
 * checked through Robolectric shadows, and every asynchronous step is awaited by idling the main
 * looper.
 */
package io.fenteno

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import io.fenteno.ext.EventListener
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYPaywallActionListener
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationInfo
import io.fenteno.ext.PLYPresentationType
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProcessActionListener
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.PLYUIViewType
import io.fenteno.ext.UIListener
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.PLYActiveSubscriptionsStorage
import io.fenteno.views.PLYActivity
import io.fenteno.views.PLYWebViewActivity
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PLYThemeMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PresentationTest : StandInsTest() {
    private lateinit var activity: ComponentActivity
    /**
     * Every (result, plan) pair delivered to the callback of show(), in order. Tests compare the
     * whole list to prove that exactly one result arrived.
     */
    private val results = mutableListOf<Pair<PLYProductViewResult, PLYPlan?>>()
    /**
     * Counts onClose calls from views built by show(). A nested presentation closing on its own
     * must leave it unchanged.
     */
    private var closed = 0

    @Before
    fun startSdk() {
        // Listeners, the current controller and the action handler outlive a test, so clearing
        // them keeps one test's views and interceptor from answering another's actions.
        PLYPresentationViewController.listeners.clear()
        PLYPresentationViewController.current = null
        PLYPresentationViewController.paywallActionHandler = null
        PLYPresentationManager.currentThemeMode = PLYThemeMode.SYSTEM
        PLYPresentationManager.sessionClosed()
        start()
        // Built after start(), so the SDK is configured before any view exists. setup() drives the
        // activity through to resumed.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    /** Shows the view in the activity, closing it by removing it, and waits until it is loaded. */
    private fun show(properties: PLYPresentationViewProperties = PLYPresentationViewProperties(presentationId = "paywall_main")): PLYPresentationView {
        lateinit var view: PLYPresentationView
        // copy() keeps the caller's properties and only replaces onClose, which counts the close
        // and detaches the view. The view is lateinit because the closure refers to it before it
        // is assigned.
        view = Fenteno.presentationView(activity, properties.copy(onClose = { closed++; (view.parent as ViewGroup).removeView(view) })) { result, plan ->
            results += result to plan
        }
        activity.setContentView(view)
        // Loading is asynchronous, so labels are read only once isLoaded is true.
        waitFor { view.isLoaded }
        return view
    }

    /**
     * Depth-first walk that collects TextViews in child order, so first {} in tap and label picks
     * the earliest match. A leaf that is not a TextView contributes nothing.
     */
    private fun View.texts(): List<TextView> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else listOfNotNull(this as? TextView)

    private fun View.tap(text: String) {
        // Throws NoSuchElementException when no text matches exactly, which fails the test. The
        // idle then runs the work the click posted, before the next assertion.
        texts().first { it.text == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Finds a label whose ending depends on state by its fixed prefix. For example, "Only" matches
     * "Only $4.99" once monthly is selected.
     */
    private fun View.label(prefix: String) = texts().map { it.text.toString() }.first { it.startsWith(prefix) }

    /**
     * Consumes the intents recorded for this activity one at a time, so consecutive calls check
     * launches in order.
     */
    private fun nextIntent(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun fetchedPresentationsComeOnTheMainThreadAndBuildTheirViewFromCache() {
        val presentation = await<Pair<PLYPresentation?, PLYError?>> { done ->
            Fenteno.fetchPresentation(PLYPresentationViewProperties(presentationId = "paywall_main")) { p, e ->
                assertSame(Looper.getMainLooper(), Looper.myLooper())
                // The assertion above checks that the callback runs on the main looper, and await
                // keeps idling that looper until done fires.
                done(p to e)
            }
        }.first!!
        assertEquals(listOf("premium_monthly", "premium_yearly"), presentation.plans)
        assertEquals(PLYPresentationType.NORMAL, presentation.type)
        val unknown = await<PLYError?> { done -> Fenteno.fetchPresentationForPlacement("unknown") { _, e -> done(e) } }
        // The backend answers 404 for a path with no data file, and the SDK reports that as
        // PLYError.Network.
        assertTrue(unknown is PLYError.Network)

        // With the server shut down, the view can only be built from the presentation fetched
        // earlier.
        backend.close()
        val view = presentation.buildView(activity)!!
        activity.setContentView(view)
        waitFor { view.isLoaded }
        assertEquals("Go Premium", view.label("Go"))
    }

    @Test
    fun clientPresentationsAreReportedAndOthersOnlyLogged() {
        val events = mutableListOf<PLYEvent>()
        Fenteno.eventListener = EventListener { events += it }
        val client = runBlocking { io.fenteno.ext.fetchAsyncPresentation(PLYPresentationViewProperties(presentationId = "client_paywall")) }
        val normal = runBlocking { io.fenteno.ext.fetchAsyncPresentation(PLYPresentationViewProperties(placementId = "onboarding")) }
        // A presentation of this id yields no view, so the app must display it itself and report
        // it through the client calls.
        assertNull(client.buildView(activity))
        // Reporting a normal presentation as a client one adds no event, so only the client's
        // viewed and closed events are recorded.
        Fenteno.clientPresentationDisplayed(normal)
        Fenteno.clientPresentationDisplayed(client)
        Fenteno.clientPresentationClosed(client)
        assertEquals(listOf("PRESENTATION_VIEWED", "PRESENTATION_CLOSED"), events.map { it.name })
        // The viewed event carries the client presentation's plans.
        assertEquals("premium_monthly", events.first().properties["plans"])
        Fenteno.userDidConsumeSubscriptionContent()
        assertNull(events.last().properties["plans"])
    }

    @Test
    fun viewShowsComponentsHeaderAndDefaultPlanAndSelectsPlans() {
        var loaded: Boolean? = null
        // onLoaded receives true once content is shown.
        val view = show(PLYPresentationViewProperties(presentationId = "paywall_main", onLoaded = { loaded = it }))
        assertEquals(true, loaded)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.content).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.contentLoadingProgress).visibility)
        // Yearly is preselected as the default plan, so the price label starts at the yearly
        // amount.
        assertEquals("Only $39.99", view.label("Only"))
        assertTrue(view.texts().first { it.text == "Yearly" }.isSelected)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.button_container).visibility)
        assertEquals("Close", view.findViewById<TextView>(R.id.button_text).text)

        // Selecting Monthly moves the selection and updates the price label.
        view.tap("Monthly")
        assertEquals("Only $4.99", view.label("Only"))
        assertFalse(view.texts().first { it.text == "Yearly" }.isSelected)

        // The close button ends the presentation with CANCELLED and no plan.
        view.findViewById<View>(R.id.button_container).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(PLYProductViewResult.CANCELLED to null), results)
    }

    @Test
    fun unpaidPurchaseEndsInTheErrorAlertAndAPaidOneClosesWithThePlan() {
        val view = show()
        // The store starts unpaid, so the purchase throws PLYError.Purchase and its message is
        // shown in an AlertDialog.
        view.tap("Subscribe")
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Payment declined: the purchase is unpaid", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Once paid is set, the same tap succeeds. It returns the selected yearly plan and calls
        // onClose exactly once.
        store.paid = true
        view.tap("Subscribe")
        waitFor { results.isNotEmpty() }
        assertEquals(PLYProductViewResult.PURCHASED, results.single().first)
        assertEquals("premium_yearly", results.single().second?.vendorId)
        assertEquals(1, closed)
    }

    @Test
    fun purchaseOnAnotherStoreIsConfirmedFirst() {
        val view = show()
        // A saved active subscription from another store type makes Subscribe ask for
        // confirmation, and the dialog names that store.
        PLYActiveSubscriptionsStorage.save(listOf(PLYSubscriptionData("sub_9", storeType = "APPLE_APP_STORE")))
        view.tap("Subscribe")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.contains("APPLE_APP_STORE"))
        // paid is set before confirming, because the purchase only proceeds when the positive
        // button is clicked.
        store.paid = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { results.isNotEmpty() }
        assertEquals(PLYProductViewResult.PURCHASED, results.single().first)
    }

    @Test
    fun alertsGoToTheUiListenerThroughTheAdapter() {
        val alerts = mutableListOf<PLYAlertMessage>()
        // uiListener is a deprecated API, hence the suppression.
        @Suppress("DEPRECATION")
        Fenteno.uiListener = object : UIListener {
            override fun onView(view: View, type: PLYUIViewType) = Unit
            override fun onAlert(alert: PLYAlertMessage) { alerts += alert }
        }
        val view = show()
        // With a UIListener set, the restore alert goes to onAlert and no AlertDialog is shown.
        view.tap("Restore")
        waitFor { alerts.isNotEmpty() }
        assertEquals("No purchases to restore", alerts.single().contentMessage)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun linksAndOtherPresentationsOpenByIntent() {
        val view = show()
        view.tap("More offers")
        val offers = nextIntent()
        assertEquals(PLYActivity::class.java.name, offers.component?.className)
        // Another presentation opens in PLYActivity, with its id passed as an intent extra.
        assertEquals("paywall_offers", offers.getStringExtra("presentationId"))
        view.tap("Onboarding")
        assertEquals("onboarding", nextIntent().getStringExtra("placementId"))
        view.tap("Terms")
        assertEquals(PLYWebViewActivity::class.java.name, nextIntent().component?.className)
        view.tap("Conditions")
        // The conditions link's intent carries the PDF MIME type.
        assertEquals("application/pdf", nextIntent().type)
        view.tap("Open the app")
        assertEquals("quanorex://home", nextIntent().dataString)
        view.tap("Promo code")
        // Promo code opens the store's promoCodeUrl.
        assertEquals("https://play.google.com/redeem", nextIntent().dataString)
    }

    @Test
    fun nestedPresentationClosesAloneAndCloseAllEndsWithOneResult() {
        show()
        // The nested PLYActivity is built directly from newIntent. Its content's first child is
        // its presentation view, which registers a second controller listener.
        val nested = Robolectric.buildActivity(PLYActivity::class.java, PLYActivity.newIntent(activity, PLYActivity.Properties(presentationId = "paywall_offers", displayMode = io.fenteno.ext.PLYPresentationDisplayMode.DEFAULT, loadingBackgroundColor = null, closeButtonColor = null))).setup()
        val nestedView = nested.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as PLYPresentationView
        waitFor { nestedView.isLoaded }
        assertEquals("Lifetime for $99.99", nestedView.label("Lifetime"))
        assertEquals(2, PLYPresentationViewController.listeners.size)

        // Back finishes only the nested activity. After destroy() its listener is gone and no
        // result reaches the top view's callback.
        nestedView.tap("Back")
        assertTrue(nested.get().isFinishing)
        nested.destroy()
        assertEquals(1, PLYPresentationViewController.listeners.size)
        assertTrue(results.isEmpty())

        val again = Robolectric.buildActivity(PLYActivity::class.java, PLYActivity.newIntent(activity, PLYActivity.Properties(presentationId = "paywall_offers", displayMode = io.fenteno.ext.PLYPresentationDisplayMode.DEFAULT, loadingBackgroundColor = null, closeButtonColor = null))).setup()
        val againView = again.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as PLYPresentationView
        waitFor { againView.isLoaded }
        // Close all, from a second nested screen, ends the whole stack. After idling, the top
        // callback gets one CANCELLED and its onClose runs once.
        againView.tap("Close all")
        again.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(PLYProductViewResult.CANCELLED to null), results)
        assertEquals(1, closed)
    }

    @Test
    fun interceptorSeesEachActionAndCanStopIt() {
        val seen = mutableListOf<Triple<PLYPresentationInfo?, PLYPresentationAction, PLYPresentationActionParameters>>()
        // The interceptor sees the presentation info, action and parameters. proceed(false)
        // cancels the action, so Not now closes nothing.
        Fenteno.setPaywallActionsInterceptor { info, action, parameters, proceed -> seen += Triple(info, action, parameters); proceed(false) }
        val view = show()
        view.tap("Not now")
        assertEquals(0, closed)
        assertEquals("paywall_main", seen.single().first?.presentationId)
        assertEquals(PLYPresentationAction.CLOSE, seen.single().second)

        // The new interceptor replaces the first one and lets the action run with proceed(true).
        // The parameters of a plan selection carry the chosen plan.
        Fenteno.setPaywallActionsInterceptor(object : PLYPaywallActionListener {
            override fun onAction(info: PLYPresentationInfo?, action: PLYPresentationAction, parameters: PLYPresentationActionParameters, proceed: PLYProcessActionListener) {
                seen += Triple(info, action, parameters)
                proceed.proceed(true)
            }
        })
        view.tap("Monthly")
        assertEquals("premium_monthly", seen.last().third.plan?.vendorId)
        assertEquals("Only $4.99", view.label("Only"))
    }

    @Test
    fun defaultResultHandlerServesViewsWithoutCallback() {
        val defaults = mutableListOf<PLYProductViewResult>()
        Fenteno.setDefaultPresentationResultHandler { result, _ -> defaults += result }
        // A view built from a Bundle with properties under "properties" has no result callback.
        val view = PLYPresentationView(activity, Bundle().apply { putParcelable("properties", PLYPresentationViewProperties(placementId = "onboarding")) })
        activity.setContentView(view)
        waitFor { view.isLoaded }
        assertEquals("Welcome, premium is $4.99 a month", view.label("Welcome"))
        (view.parent as ViewGroup).removeView(view)
        // With no callback, the result goes to the default handler. Detaching the view reports
        // CANCELLED.
        assertEquals(listOf(PLYProductViewResult.CANCELLED), defaults)
    }

    @Test
    fun themeModeChoosesTheColours() {
        Fenteno.setThemeMode(PLYThemeMode.DARK)
        // Each show() builds a new view, so the background colour follows the mode set just before
        // it.
        assertEquals(0xFF101010.toInt(), (show().background as ColorDrawable).color)
        Fenteno.setThemeMode(PLYThemeMode.LIGHT)
        assertEquals(PLYThemeMode.LIGHT, Fenteno.getThemeMode())
        assertEquals(0xFFFFFFFF.toInt(), (show().background as ColorDrawable).color)
    }

    @Test
    fun cachedPresentationIsFoundByRequestThenPresentationThenPlacement() = runBlocking {
        val main = PLYPresentationManager.fetchPresentation("paywall_main", null)
        val onboarding = PLYPresentationManager.fetchPresentation(null, "onboarding")
        // A matching request id wins even though the presentation and placement ids point
        // elsewhere.
        assertSame(main, PLYPresentationManager.findCachedPresentation(main.requestId, "paywall_offers", "onboarding"))
        // An unknown request id falls back to the presentation id before the placement.
        assertSame(main, PLYPresentationManager.findCachedPresentation("unknown", "paywall_main", "onboarding"))
        assertSame(onboarding, PLYPresentationManager.findCachedPresentation(null, null, "onboarding"))
        // Nothing cached in this test matches paywall_offers, so the lookup gives null.
        assertNull(PLYPresentationManager.findCachedPresentation(null, "paywall_offers", null))
    }
}
