/*
 * Robolectric tests of two SDK entry points. The first is deep links under the ply host, which
 * open presentations only once the SDK is started and the app says it is ready. The second is the
 * subscriptions screen, which lists the user's subscriptions, shows how to cancel them and has a
 * TV form. Each test starts the SDK through the shared base class and waits for results that
 * arrive on other threads. Some tests finish by switching the running mode to check that deep
 * links or the screen are then refused.
 */
package io.fenteno

import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.PLYUIHandler
import io.fenteno.ext.PLYUIViewType
import io.fenteno.ext.UIListener
import io.fenteno.storage.PLYActiveSubscriptionsStorage
import io.fenteno.views.PLYActivity
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.subscriptions.tv.PLYSubscriptionsTvFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DeeplinkAndSubscriptionsTest : StandInsTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun sdkDeeplinkWaitsForStartAndReadinessThenOpensOnce() {
        val opened = mutableListOf<String?>()
        Fenteno.readyToOpenDeeplink = false
        // Only links with the ply host are claimed; the same path under another host is left to
        // the app.
        assertTrue(Fenteno.isDeeplinkHandled(Uri.parse("quanorex://ply/placements/onboarding")))
        assertFalse(Fenteno.isDeeplinkHandled(Uri.parse("quanorex://home/placements/onboarding")))
        // The link was claimed before start, and it must open only after both start and readiness.
        start()
        Fenteno.uiHandler = object : PLYUIHandler {
            override fun onPresentation(presentation: PLYPresentation, proceed: () -> Unit) { opened += presentation.id }
            override fun onAlert(alert: PLYAlertMessage, fentenoView: View, activity: android.app.Activity?, proceed: () -> Unit) = Unit
        }
        // This fixed wait shows that nothing opens while readiness is false.
        Thread.sleep(200)
        assertTrue(opened.isEmpty())
        Fenteno.readyToOpenDeeplink = true
        waitFor { opened.isNotEmpty() }
        // Setting readiness a second time must not open the link again, so exactly one id is
        // recorded.
        Fenteno.readyToOpenDeeplink = true
        Thread.sleep(200)
        assertEquals(listOf("paywall_onboarding"), opened)
    }

    @Test
    fun deeplinkOpensInTheActivityOrTheUiListenersView() {
        start()
        Fenteno.readyToOpenDeeplink = true
        assertTrue(Fenteno.isDeeplinkHandled(Uri.parse("quanorex://ply/presentations/paywall_offers")))
        // With no UI listener set, an SDK presentation opens in PLYActivity.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(PLYActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        Fenteno.isDeeplinkHandled(Uri.parse("quanorex://ply/presentations/client_paywall"))
        // A client presentation opens nothing; it is only logged.
        waitFor { ShadowLog.getLogsForTag("Fenteno").any { "client presentation" in it.msg } }
        assertNull(shadowOf(app).peekNextStartedActivity())

        val views = mutableListOf<View>()
        @Suppress("DEPRECATION")
        Fenteno.uiListener = object : UIListener {
            override fun onView(view: View, type: PLYUIViewType) { views += view }
            override fun onAlert(alert: PLYAlertMessage) = Unit
        }
        Fenteno.isDeeplinkHandled(Uri.parse("quanorex://ply/placements/onboarding"))
        waitFor { views.isNotEmpty() }
        assertTrue(views.single() is PLYPresentationView)
        Fenteno.isDeeplinkHandled(Uri.parse("quanorex://ply/presentations/client_paywall"))
        // Counting to two tells the new log line apart from the earlier one.
        waitFor { ShadowLog.getLogsForTag("Fenteno").count { "client presentation" in it.msg } == 2 }
        assertNull(shadowOf(app).peekNextStartedActivity())

        // In TransactionOnly mode deep links are not claimed.
        Fenteno.runningMode = PLYRunningMode.TransactionOnly
        assertFalse(Fenteno.isDeeplinkHandled(Uri.parse("quanorex://ply/placements/onboarding")))
    }

    /**
     * Collects all text views under this view group, depth first.
     */
    private fun ViewGroup.texts(): List<TextView> = (0 until childCount).flatMap {
        when (val child = getChildAt(it)) { is ViewGroup -> child.texts(); is TextView -> listOf(child); else -> emptyList() }
    }

    @Test
    fun subscriptionsScreenListsTheSubscriptionsAndHowToCancelThem() {
        start()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, Fenteno.subscriptionsFragment()!!).commitNow()
        val screen = activity.findViewById<ViewGroup>(android.R.id.content)
        // Waits for the line that joins the product name and the plan name.
        waitFor { screen.texts().any { it.text == "Premium - Monthly" } }

        // Tapping the cancel button opens an alert. Its message must hold the store's
        // subscriptions link and let that link be tapped.
        screen.texts().first { it.text == "How to cancel" }.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Cancel your subscription", shadowOf(dialog).title)
        val message = dialog.findViewById<TextView>(android.R.id.message)
        assertTrue(message.text.contains("https://play.google.com/store/account/subscriptions"))
        assertTrue(message.movementMethod is LinkMovementMethod)
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
    }

    @Test
    fun tvGetsItsScreenAndNoSubscriptionGivesALine() {
        start()
        // The television ui mode makes subscriptionsFragment return the TV form.
        shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // An empty saved list of active subscriptions must give the empty-state line.
        PLYActiveSubscriptionsStorage.save(emptyList())
        val fragment = Fenteno.subscriptionsFragment()
        assertTrue(fragment is PLYSubscriptionsTvFragment)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment!!).commitNow()
        val screen = activity.findViewById<ViewGroup>(android.R.id.content)
        waitFor { screen.texts().any { it.text == "You have no active subscription." } }
        // In Observer mode there is no subscriptions screen.
        Fenteno.runningMode = PLYRunningMode.Observer
        assertNull(Fenteno.subscriptionsFragment())
    }
}
