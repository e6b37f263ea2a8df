/*
 * Robolectric tests of the SDK's public API against the backend and store of the shared base
 * class. They cover starting and closing, anonymous and logged-in users, user and integration
 * attributes, products and plans, purchases, restores, subscriptions, events and logs. Async calls
 * are turned into direct results with await or runBlocking. Posts to the backend are checked by
 * waiting until the expected body appears. Each test starts the SDK itself, so its state follows
 * from that start and from the earlier steps of the same test.
 */
package io.fenteno

import android.app.Activity
import android.os.Looper
import io.fenteno.ext.Attribute
import io.fenteno.ext.Fenteno
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogging
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.ProductsListener
import io.fenteno.ext.State
import io.fenteno.google.GoogleStore
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.stubs.StubBackend
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FentenoTest : StandInsTest() {

    @Test
    fun startLoadsTheBackendsProductsWithStorePricesAndStartsAgainAfterClose() {
        // start returns whether the SDK is configured, paired with the error. Three plans come out
        // across all products, with the prices listed in that order.
        assertEquals(true to null, start())
        val plans = runBlocking { Fenteno.allProducts() }.flatMap { it.plans }
        assertEquals(listOf("$4.99", "$39.99", "$99.99"), plans.map { it.price })

        // After close the SDK can start again, and it loads the same three plans.
        Fenteno.close()
        assertEquals(true to null, start())
        assertEquals(3, runBlocking { Fenteno.allProducts() }.flatMap { it.plans }.size)
    }

    @Test
    fun startFailsWithoutApiKeyOrBackend() {
        // A missing API key fails as a configuration error. With the backend closed, start fails
        // with a network error.
        assertEquals(false to PLYError.Configuration, start(apiKey = null))
        backend.close()
        val (configured, error) = start()
        assertFalse(configured)
        assertTrue(error is PLYError.Network)
    }

    @Test
    fun userLoginAndLogoutKeepOneAnonymousIdPerInstall() {
        start()
        // Read before login so it can be compared after logout.
        val anonymousId = Fenteno.anonymousUserId
        assertTrue(Fenteno.isAnonymous())
        assertEquals(true, await<Boolean> { done -> Fenteno.userLogin("user-1") { done(it) } })
        assertFalse(Fenteno.isAnonymous())
        // While logged in, the public id attribute is the login id. After logout it returns to the
        // same anonymous id.
        assertEquals("user-1", Fenteno.getBuiltInAttribute("ply_identifiers_as_public_id"))
        Fenteno.userLogout()
        assertTrue(Fenteno.isAnonymous())
        assertEquals(anonymousId, Fenteno.getBuiltInAttribute("ply_identifiers_as_public_id"))
    }

    @Test
    fun userAttributesOfEachTypeCountAndClear() {
        start()
        val logged = mutableListOf<String>()
        Fenteno.addLogger(object : PLYLogging {
            override fun log(message: String, throwable: Throwable?, level: LogLevel) { logged += message }
        })
        // Date(0) keeps the value the same on every run.
        val date = Date(0)
        Fenteno.clearUserAttributes()
        // Long is not an accepted type, so "big" is left out of the stored attributes and a logged
        // line lists the accepted types.
        Fenteno.setUserAttributes(mapOf("name" to "Ada", "age" to 36, "ratio" to 0.5f, "pro" to true, "since" to date, "big" to 1L))
        assertEquals(mapOf("name" to "Ada", "age" to 36, "ratio" to 0.5f, "pro" to true, "since" to date), Fenteno.userAttributes())
        assertTrue(logged.any { it.startsWith("Only the following object types") })

        // Increment and decrement step by 1 by default and start from 0 when the attribute is
        // missing: age 36+4 gives 40, and visits 0-1 gives -1. Incrementing a string leaves it as
        // it is and logs that it is not an integer.
        Fenteno.incrementUserAttribute("age", 4)
        Fenteno.decrementUserAttribute("visits")
        Fenteno.incrementUserAttribute("name")
        assertEquals(40, Fenteno.userAttribute("age"))
        assertEquals(-1, Fenteno.userAttribute("visits"))
        assertEquals("Ada", Fenteno.userAttribute("name"))
        assertTrue(logged.contains("The user attribute name is not an integer"))

        Fenteno.clearUserAttribute("age")
        assertNull(Fenteno.userAttribute("age"))
        Fenteno.clearUserAttributes()
        assertTrue(Fenteno.userAttributes().isEmpty())
    }

    @Test
    fun integrationAttributesReachTheBackendAndBuiltInAttributesComeFromTheSession() {
        start()
        // The empty map is accepted. Both ids must reach one posted users/attributes body.
        Fenteno.setAttribute(Attribute.AMPLITUDE_USER_ID, "amp-1")
        Fenteno.setAttributes(hashMapOf())
        Fenteno.setAttributes(hashMapOf(Attribute.FIREBASE_APP_INSTANCE_ID to "fb-1"))
        waitFor { backend.posted("users/attributes").any { "fb-1" in it && "amp-1" in it } }

        // While the user is anonymous, the built-in map leaves out the public id, yet reading that
        // attribute alone gives the anonymous id.
        val builtIn = Fenteno.getBuiltInAttributes()
        assertFalse(builtIn.containsKey("ply_identifiers_as_public_id"))
        assertEquals(true, builtIn["ply_is_anonymous"])
        assertEquals(Fenteno.anonymousUserId, Fenteno.getBuiltInAttribute("ply_identifiers_as_public_id"))
    }

    @Test
    fun productsAndPlansInEachForm() {
        start()
        // In the listener form, a failure is rethrown so that the test fails.
        val products = await<List<PLYProduct>> { done ->
            Fenteno.allProducts(object : ProductsListener {
                override fun onSuccess(products: List<PLYProduct>) = done(products)
                override fun onFailure(throwable: Throwable) = throw throwable
            })
        }
        assertEquals(listOf("premium", "lifetime"), products.map { it.vendorId })
        assertEquals("Premium", await<PLYProduct?> { done -> Fenteno.product("premium", { done(it) }, { throw it }) }?.name)
        assertEquals("$39.99", await<PLYPlan?> { done -> Fenteno.plan("premium_yearly", { done(it) }, { throw it }) }?.price)
        // An unknown plan id gives null, not an error.
        assertNull(runBlocking { Fenteno.plan("unknown") })
    }

    @Test
    fun purchaseIsRefusedUnpaidAndCompletesWhenPaid() {
        start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val plan = runBlocking { Fenteno.plan("premium_monthly") }!!
        val states = mutableListOf<State>()
        // Records every purchase state, so the refusal and then the completion can be checked in
        // order.
        Fenteno.purchaseListener = io.fenteno.ext.PurchaseListener { states += it }

        // An unpaid purchase is refused with a purchase error, and that error also becomes the
        // purchase state.
        val refused = await<PLYError> { done -> Fenteno.purchase(activity, plan, onSuccess = { throw AssertionError() }, onError = { done(it) }) }
        assertTrue(refused is PLYError.Purchase)
        assertEquals(State.Error(refused), Fenteno.purchaseState.value)
        assertFalse(Fenteno.isPastSubscriber())

        store.paid = true
        // The content id must appear in the posted receipt.
        val bought = await<PLYPlan> { done -> Fenteno.purchase(activity, plan, contentId = "article-1", onSuccess = { done(it) }, onError = { throw it }) }
        assertSame(plan, bought)
        assertEquals(State.PurchaseComplete(plan), Fenteno.purchaseState.value)
        assertEquals(State.PurchaseComplete(plan), Fenteno.purchaseStateLiveData.value)
        assertEquals(listOf(State.Error(refused), State.PurchaseComplete(plan)), states)
        // The bought plan shows in the live purchase, in the history and in past-subscriber
        // status.
        assertSame(plan, Fenteno.livePurchase().value)
        assertEquals(listOf(plan), Fenteno.purchaseHistory())
        assertTrue(Fenteno.isPastSubscriber())
        assertTrue(backend.posted("receipts").single().contains("\"content_id\":\"article-1\""))

        // Restoring gives back the same plan and posts a second receipt without the content id.
        assertEquals(plan, await<PLYPlan> { done -> Fenteno.restoreAllProducts({ done(it) }, { throw it }) })
        assertFalse("article-1" in backend.posted("receipts").last())
        // synchronize posts the receipt a third time.
        Fenteno.synchronize()
        waitFor { backend.posted("receipts").size == 3 }
    }

    @Test
    fun transactionsNeedARunningModeThatValidatesThem() {
        start()
        // Observer mode refuses all three transactions with a configuration error and gives no
        // subscriptions screen.
        Fenteno.runningMode = PLYRunningMode.Observer
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val plan = runBlocking { Fenteno.plan("lifetime") }!!
        val errors = mutableListOf<PLYError>()
        Fenteno.purchase(activity, plan, onError = { errors += it })
        Fenteno.restoreAllProducts(onError = { errors += it })
        Fenteno.silentRestoreAllProducts(onError = { errors += it })
        assertEquals(List(3) { PLYError.Configuration }, errors)
        assertNull(Fenteno.subscriptionsFragment())
    }

    @Test
    fun restoreWithNothingBoughtFails() {
        start()
        // With nothing bought, restore fails with a purchase error, and the purchase state records
        // it.
        assertTrue(await<PLYError> { done -> Fenteno.restoreAllProducts({ throw AssertionError() }, { done(it) }) } is PLYError.Purchase)
        assertTrue(Fenteno.purchaseState.value is State.Error)
    }

    @Test
    fun userSubscriptionsAreCachedUnlessInvalidated() {
        start()
        // Current subscriptions and past subscriptions are separate lists.
        assertEquals(listOf("sub_2"), runBlocking { Fenteno.userSubscriptions() }.map { it.id })
        assertEquals(listOf("sub_1"), runBlocking { Fenteno.userSubscriptionsHistory() }.map { it.id })
        // With the backend closed, the cached list still answers. Passing true forces a fetch,
        // which then fails with a network error.
        backend.close()
        assertEquals(listOf("sub_2"), runBlocking { Fenteno.userSubscriptions() }.map { it.id })
        assertTrue(await<Throwable> { done -> Fenteno.userSubscriptions(true, { throw AssertionError() }, { done(it) }) } is PLYError.Network)
    }

    @Test
    fun eventsReachTheListenerAndTrackingAndLogsAreRecorded() {
        start()
        val events = mutableListOf<PLYEvent>()
        // The listener gets the event at once, but the backend post comes later, hence the wait.
        Fenteno.eventListener = io.fenteno.ext.EventListener { events += it }
        Fenteno.userDidConsumeSubscriptionContent()
        assertEquals("SUBSCRIPTION_CONTENT_USED", events.single().name)
        waitFor { backend.posted("events").any { "SUBSCRIPTION_CONTENT_USED" in it } }

        val lines = mutableListOf<String>()
        Fenteno.addLogger(object : PLYLogging {
            override fun log(message: String, throwable: Throwable?, level: LogLevel) { lines += "$level $message" }
        })
        // At WARN level, only the error from incrementing a text attribute is logged. Decrementing
        // the missing x and setting it to text add no line at WARN or above.
        Fenteno.logLevel = LogLevel.WARN
        // While recordLogs is on, lines are kept for retrieveLogs, which writes them as "LEVEL:
        // message".
        Fenteno.recordLogs = true
        Fenteno.decrementUserAttribute("x")
        Fenteno.setUserAttribute("x", "text")
        Fenteno.incrementUserAttribute("x")
        Fenteno.recordLogs = false
        assertEquals(listOf("ERROR The user attribute x is not an integer"), lines)
        assertTrue(Fenteno.retrieveLogs().contains("ERROR: The user attribute x is not an integer"))
    }
}
