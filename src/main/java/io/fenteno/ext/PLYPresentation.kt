package io.fenteno.ext

import android.content.Context
import android.os.Bundle
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.PLYPlan
import io.fenteno.views.presentation.PLYPresentationView

enum class PLYPresentationType {
    /** A paywall that Fenteno builds and displays. */
    NORMAL,

    /** A paywall of the app's own, which the app displays and reports with clientPresentationDisplayed/Closed. */
    CLIENT,
}

/** A presentation as the app sees it, fetched with [Fenteno.fetchPresentation] and shown with [buildView]. */
data class PLYPresentation(
    val id: String?,
    val placementId: String?,
    val requestId: String?,
    val type: PLYPresentationType,
    /** The vendor ids of the plans it sells. */
    val plans: List<String>,
) {
    /** The view of this fetched presentation, or null for a [PLYPresentationType.CLIENT] one, which the app displays. */
    fun buildView(context: Context): PLYPresentationView? =
        if (type == PLYPresentationType.CLIENT) null
        else getPresentationView(context, PLYPresentationViewProperties(placementId = placementId, presentationId = id, requestId = requestId), null)
}

/** The view that loads and shows the presentation of [properties]; [callback] gets its result. */
internal fun getPresentationView(
    context: Context,
    properties: PLYPresentationViewProperties,
    callback: ((PLYProductViewResult, PLYPlan?) -> Unit)?,
    displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
): PLYPresentationView {
    // Parcelling drops callbacks, so the view takes them from propertiesLoaded; the callback given
    // here wins over the one in properties. Set before the view is built.
    PLYPresentationManager.propertiesLoaded = properties.copy(resultHandler = callback ?: properties.resultHandler)
    val arguments = Bundle().apply {
        // Only the ids and colours survive; onLoaded, onClose and resultHandler come back null.
        putParcelable("properties", properties)
        putString("displayMode", displayMode.name)
    }
    return PLYPresentationView(context, arguments)
}

/** Throws a [io.fenteno.models.PLYError] when the presentation can't be had. */
internal suspend fun fetchAsyncPresentation(properties: PLYPresentationViewProperties): PLYPresentation =
    PLYPresentationManager.toPublicPresentation(
        PLYPresentationManager.fetchPresentation(properties.presentationId, properties.placementId)
    )
