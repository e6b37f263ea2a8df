/*
 * Checks, in an app activity built by Robolectric, that the Deeplink bridge plugin answers get
 * with a deferred deep link read from shared preferences. A call made before any link is stored
 * stays unanswered until the "deeplink" key is written, and writing other keys doesn't answer it.
 * Later calls are answered at once, and a link stored before the plugin starts answers the first
 * call. Calls are posted to the bridge's JavaScript interface as the web side would post them.
 * Answers are read from the last JavaScript the web view evaluated.
 */
package com.quanorex.app

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import com.zaldeno.quanorex.MainActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class DeeplinkPluginTest {

    @Test
    fun getIsAnsweredWithTheDeferredDeeplink() {
        val webView = start()
        val prefs = webView.context.getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE)

        // Builds the bridge's JSON call by hand. The answer is whatever the web view evaluated
        // last, so each check looks for this call's id.
        fun get(callbackId: String, on: WebView = webView): String? {
            (shadowOf(on).getJavascriptInterface("androidBridge") as MessageHandler)
                .postMessage("{\"callbackId\":\"$callbackId\",\"pluginId\":\"Deeplink\",\"methodName\":\"get\",\"options\":{}}")
            idle()
            return shadowOf(on).lastEvaluatedJavascript
        }

        assertFalse(get("7").orEmpty().contains("\"callbackId\":\"7\""))
        prefs.edit().putString("other", "https://example.com/other").commit()
        idle()
        assertFalse(shadowOf(webView).lastEvaluatedJavascript.orEmpty().contains("\"callbackId\":\"7\""))

        prefs.edit().putString("deeplink", "https://example.com/offer").commit()
        idle()
        val answer = shadowOf(webView).lastEvaluatedJavascript
        // The answer is JSON with escaped slashes, so a backslash comes before each slash of the
        // link.
        assertTrue(answer, answer.contains("\"callbackId\":\"7\"") && answer.contains("https:\\/\\/example.com\\/offer"))

        val second = get("8")!!
        assertTrue(second, second.contains("\"callbackId\":\"8\"") && second.contains("https:\\/\\/example.com\\/offer"))

        // A deferred deeplink stored before the plugin starts answers get at once.
        prefs.edit().putString("deeplink", "https://example.com/early").commit()
        val early = get("9", start()).orEmpty()
        assertTrue(early, early.contains("\"callbackId\":\"9\"") && early.contains("https:\\/\\/example.com\\/early"))
    }

    private fun start(): WebView {
        // Sets the web view package that the shadow reports, before the activity and its bridge
        // are built.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0" })
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge.webView
    }

    private fun idle() {
        // Plugin calls run on the looper named CapacitorPlugins. That looper is drained first,
        // then the main looper, so the work each posts to the other has run.
        ShadowLooper.getAllLoopers().filter { it.thread.name == "CapacitorPlugins" }.forEach { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
