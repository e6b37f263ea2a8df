package io.fenteno.managers

import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.views.presentation.PLYThemeMode

internal object PLYPresentationManager {

    var currentThemeMode: PLYThemeMode = PLYThemeMode.SYSTEM

    /** The properties of the presentation being loaded; its views take the callbacks they lack from here. */
    var propertiesLoaded: PLYPresentationViewProperties? = null

    fun presentationDisplayed(presentation: PLYPresentation): Unit =
        TODO("Part D: report that the app displays its own presentation")

    fun presentationClosed(presentation: PLYPresentation): Unit =
        TODO("Part D: report that the app closed its own presentation")

    fun findCachedPresentation(requestId: String?, presentationId: String?, placementId: String?): PLYInternalPresentation? =
        TODO("Part D: find the presentation already fetched for these ids")

    fun sessionStarted(presentation: PLYPresentation): Unit =
        TODO("Part D: start the display session of this presentation")

    fun sessionClosed(): Unit = TODO("Part D: close the display session")

    fun toPublicPresentation(presentation: PLYInternalPresentation): PLYPresentation =
        TODO("Part D: make the app's view of this presentation")
}
