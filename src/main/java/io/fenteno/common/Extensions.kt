package io.fenteno.common

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.annotation.StringRes
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** A failure in an SDK coroutine is logged, never thrown at the app. */
val coroutinesExceptionHandler = CoroutineExceptionHandler { _, throwable ->
    PLYLogger.e("Error in Fenteno: ${throwable.message}", throwable)
}

/** The scope of the SDK's own work, off the main thread. */
val fentenoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + coroutinesExceptionHandler)

/**
 * The safe cast gives null, and so false, when the service is missing.
 */
fun Context.isTV(): Boolean =
    (getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

/** "TV", "TABLET" or "PHONE". */
fun Context.getDeviceType(): String = when {
    isTV() -> "TV"
    // The TV check comes first, so a large-screen TV is never reported as TABLET; 600 dp is the
    // smallest width counted as a tablet.
    resources.configuration.smallestScreenWidthDp >= 600 -> "TABLET"
    else -> "PHONE"
}

/** The activity that this context wraps, if any. */
fun Context.getActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.getActivity()
    else -> null
}

/** Opens a PDF in the app that the device has for it. */
fun Context.openPDFUrl(url: String) {
    // Without an app for PDFs, startActivity throws; the failure is only logged, so callers never
    // see it.
    try {
        // NEW_TASK lets this start from a context that is not an activity, such as the application
        // context.
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "application/pdf").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (t: Throwable) {
        PLYLogger.e("Unable to open $url", t)
    }
}

/** The string in [Fenteno.language], whatever the device's language. */
fun Context.plyString(@StringRes resId: Int): String {
    // A copy of the configuration, so the context's own resources keep the device locale.
    val configuration = Configuration(resources.configuration).apply { setLocale(Fenteno.language) }
    return createConfigurationContext(configuration).getString(resId)
}
