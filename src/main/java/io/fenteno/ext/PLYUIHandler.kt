package io.fenteno.ext

import android.app.Activity
import android.view.View
import androidx.annotation.StringRes

enum class PLYUIViewType { PRESENTATION }

/** An alert that a presentation wants shown: its texts are string resources, [contentMessage] overrides [contentKey]. */
class PLYAlertMessage(
    @StringRes val titleKey: Int,
    @StringRes val contentKey: Int,
    @StringRes val buttonKey: Int,
    val contentMessage: String? = null,
    private val dismiss: () -> Unit = {},
) {
    /** To call once the user has dismissed the alert. */
    fun onDismiss() = dismiss()
}

/** Lets the app display presentations and alerts itself; [proceed] hands the display back to the SDK. */
interface PLYUIHandler {
    /**
     * Calling proceed has the SDK display the presentation; for a deeplink it opens a PLYActivity.
     */
    fun onPresentation(presentation: PLYPresentation, proceed: () -> Unit)

    /**
     * activity may be null.
     */
    fun onAlert(alert: PLYAlertMessage, fentenoView: View, activity: Activity?, proceed: () -> Unit)
}

/** The former way of displaying presentations and alerts; see [PLYUIHandler]. */
interface UIListener {
    /** The activity that presentation views are built against; the application context when null. */
    val activity: Activity? get() = null

    /**
     * Receives the built view and its type.
     */
    fun onView(view: View, type: PLYUIViewType)

    fun onAlert(alert: PLYAlertMessage)
}
