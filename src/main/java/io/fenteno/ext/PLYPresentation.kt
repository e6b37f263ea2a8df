package io.fenteno.ext

import android.content.Context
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
    val type: PLYPresentationType,
) {
    /** The view of this presentation, or null when it can't be built (for a [PLYPresentationType.CLIENT] one). */
    fun buildView(context: Context): PLYPresentationView? =
        TODO("Part D: build the view of this presentation")
}

internal fun getPresentationView(
    context: Context,
    properties: PLYPresentationViewProperties,
    callback: ((PLYProductViewResult, PLYPlan?) -> Unit)?,
    displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
): PLYPresentationView = TODO("Part D: make the view that loads and shows the presentation of these properties")

/** Throws a [io.fenteno.models.PLYError] when the presentation can't be had. */
internal suspend fun fetchAsyncPresentation(
    properties: PLYPresentationViewProperties,
): PLYPresentation = TODO("Part D: fetch the presentation of these properties")
