/*
 * Drives the SDK on a Robolectric activity. It points Fenteno at the backend's environment and
 * builds it with one GoogleStore. Then, in order, it starts, logs a user in, lists products, buys
 * the first plan, and loads a paywall for the "onboarding" placement before closing. Each step is
 * wrapped in waitFor, so the next step begins only after its callback has called done.
 */
package io.fenteno.example

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import io.fenteno.ext.Fenteno
import io.fenteno.ext.LogLevel
import io.fenteno.google.GoogleStore
import io.fenteno.stubs.StubBackend
import io.fenteno.views.presentation.PLYPresentationView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The SDK as an app uses it, against the stand-ins in stubs/, under Robolectric: `mvn -q test -Dtest=SdkExample`.
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {

    @Test
    fun run() {
        // use closes the backend when the block ends, even when it throws.
        StubBackend().use { backend ->
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // Set before the builder runs, so the SDK's requests go to this backend.
            Fenteno.environment = backend.environment
            Fenteno.Builder(activity)
                .apiKey("example-api-key")
                .stores(listOf(GoogleStore()))
                .logLevel(LogLevel.WARN)
                .build()

            waitFor { done -> Fenteno.start { configured, error -> println("started: $configured ${error ?: ""}"); done() } }
            waitFor { done -> Fenteno.userLogin("example-user") { refresh -> println("logged in, active subscription: $refresh"); done() } }

            // done is called only from the purchase callbacks or from onError, so this wait also
            // covers the purchase.
            waitFor { done ->
                Fenteno.allProducts(
                    onSuccess = { products ->
                        products.forEach { product -> product.plans.forEach { println("${product.name}: ${it.name} ${it.price}") } }
                        val plan = products.first().plans.first()
                        Fenteno.purchase(activity, plan,
                            onSuccess = { println("bought ${it.name}"); done() },
                            onError = { println("purchase failed: ${it.message}"); done() })
                    },
                    onError = { println("no products: ${it.message}"); done() }
                )
            }

            // lateinit because onClose reads paywall, which is assigned only once
            // presentationViewForPlacement returns.
            lateinit var paywall: PLYPresentationView
            waitFor { done ->
                paywall = Fenteno.presentationViewForPlacement(activity, "onboarding", null,
                    onLoaded = { loaded -> println("paywall of placement onboarding loaded: $loaded"); done() },
                    onClose = { (paywall.parent as ViewGroup).removeView(paywall) },
                    callback = { result, plan -> println("paywall result: $result ${plan?.name.orEmpty()}") })
                activity.setContentView(paywall)
            }
            // Removed by hand, as onClose would do on a close action.
            println("the user leaves the paywall")
            (paywall.parent as ViewGroup).removeView(paywall)
            Fenteno.close()
        }
    }

    private fun waitFor(block: (() -> Unit) -> Unit) {
        val latch = CountDownLatch(1)
        block { latch.countDown() }
        // Polls the latch every 10 ms and idles Robolectric's main looper between polls, so
        // callbacks posted to the main thread can run. There is no timeout, so a callback that
        // never calls done blocks here.
        while (!latch.await(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
    }
}
