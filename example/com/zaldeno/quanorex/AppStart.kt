/*
 * Runs MainActivity through Robolectric's setup(), which creates the Capacitor bridge in onCreate,
 * then prints the bridge's local URL and its registered plugin names.
 */
package com.zaldeno.quanorex

import android.content.pm.PackageInfo
import com.getcapacitor.Bridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowWebView

/** Starts the app as a device would, under Robolectric: `mvn -q test -Dtest=AppStart`. */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        // Set before setup(), where the bridge is created.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0" })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = activity.bridge
        println("MainActivity is up; the bridge serves ${bridge.localUrl}")
        // Read by reflection with access forced; keys are sorted for a stable listing.
        val plugins = Bridge::class.java.getDeclaredField("plugins").apply { isAccessible = true }.get(bridge) as Map<*, *>
        println("plugins loaded: ${plugins.keys.sortedBy { it.toString() }.joinToString()}")
    }
}
