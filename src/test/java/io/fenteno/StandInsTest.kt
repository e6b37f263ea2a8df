/*
 * Base for the SDK tests. Before each test it starts a new local backend and points the SDK at it
 * in full running mode, and after each test it closes the SDK and the backend. JUnit runs this
 * class's @Before before a subclass's, so subclasses can call start() from their own setup to
 * build and start the SDK with the shared store. await and waitFor block on asynchronous answers
 * while keeping the Robolectric main looper running.
 */
package io.fenteno

import android.os.Looper
import io.fenteno.ext.Fenteno
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYRunningMode
import io.fenteno.google.GoogleStore
import io.fenteno.models.PLYError
import io.fenteno.stubs.StubBackend
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each test starts against the stand-ins of stubs/: the backend on 127.0.0.1 and the unpaid Google Play store. */
abstract class StandInsTest {
    protected lateinit var backend: StubBackend
    /**
     * One store per test instance, passed to the SDK by start(), so tests can set store.paid.
     */
    protected val store = GoogleStore()

    @Before
    fun setUp() {
        backend = StubBackend()
        Fenteno.environment = backend.environment
        Fenteno.runningMode = PLYRunningMode.Full
    }

    @After
    fun tearDown() {
        Fenteno.close()
        backend.close()
    }

    /**
     * A null apiKey leaves apiKey() uncalled on the builder. The result is the (configured, error)
     * pair from start.
     */
    protected fun start(apiKey: String? = "key", userId: String? = null): Pair<Boolean, PLYError?> {
        Fenteno.Builder(RuntimeEnvironment.getApplication())
            .apply { apiKey?.let { apiKey(it) } }
            .stores(listOf(store)).userId(userId).logLevel(LogLevel.DEBUG).build()
        if (userId == null) Fenteno.userLogout()
        return await { done -> Fenteno.start { configured, error -> done(configured to error) } }
    }

    /** Waits for [block]'s answer while the main looper runs. */
    @Suppress("UNCHECKED_CAST")
    protected fun <T> await(block: ((T) -> Unit) -> Unit): T {
        val result = AtomicReference<Any?>()
        val latch = CountDownLatch(1)
        // The answer may arrive on any thread, so the latch and AtomicReference hand it to the
        // test thread.
        block { result.set(it); latch.countDown() }
        val deadline = System.currentTimeMillis() + 10_000
        while (!latch.await(10, TimeUnit.MILLISECONDS)) {
            // Idling lets callbacks posted to the main looper run. Without it, a main-thread
            // answer would never come. The check fails the test after 10 seconds.
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "no answer" }
        }
        // Runs work posted together with the answer before returning.
        shadowOf(Looper.getMainLooper()).idle()
        return result.get() as T
    }

    protected fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // The condition is polled on the test thread every 10 ms between main-looper idles, until
        // it holds or the deadline fails the test.
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "condition not met" }
            Thread.sleep(10)
        }
    }
}
