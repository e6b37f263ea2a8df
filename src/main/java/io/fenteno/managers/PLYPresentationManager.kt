package io.fenteno.managers

import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.views.presentation.PLYThemeMode
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

internal object PLYPresentationManager {

    var currentThemeMode: PLYThemeMode = PLYThemeMode.SYSTEM

    /** The properties of the presentation being loaded; its views take the callbacks they lack from here. */
    var propertiesLoaded: PLYPresentationViewProperties? = null

    /** The presentations fetched, the last one last. */
    private val cache = CopyOnWriteArrayList<PLYInternalPresentation>()

    /** The presentation of the display session, null between sessions. */
    private var displayed: PLYPresentation? = null

    /**
     * Fetches the presentation [presentationId], else the one of [placementId] (the default placement when both are
     * null), and caches it under a new request id. Throws a [io.fenteno.models.PLYError] when it can't be had.
     */
    suspend fun fetchPresentation(presentationId: String?, placementId: String?): PLYInternalPresentation {
        val presentation = PLYManager.request {
            // With both ids null, the placement "default" is fetched.
            if (presentationId != null) presentation(presentationId) else placement(placementId ?: "default")
        }.copy(placementId = placementId, requestId = UUID.randomUUID().toString())
        cache.add(presentation)
        return presentation
    }

    /** The presentation of that fetch, else the last one fetched with that id, else for that placement. */
    fun findCachedPresentation(requestId: String?, presentationId: String?, placementId: String?): PLYInternalPresentation? =
        cache.lastOrNull { requestId != null && it.requestId == requestId }
            ?: cache.lastOrNull { presentationId != null && it.vendorId == presentationId }
            ?: cache.lastOrNull { placementId != null && it.placementId == placementId }

    fun presentationDisplayed(presentation: PLYPresentation) = sessionStarted(presentation)

    fun presentationClosed(presentation: PLYPresentation) {
        // Data class equality: closing a presentation that is not the displayed one does nothing.
        if (displayed == presentation) sessionClosed()
    }

    /** A session lasts while one presentation is displayed; the one before it ends first. Events carry its plans while it lasts. */
    fun sessionStarted(presentation: PLYPresentation) {
        // Displaying the same presentation again sends no new event.
        if (displayed == presentation) return
        // The previous session's closed event comes before the new viewed event.
        sessionClosed()
        displayed = presentation
        PLYEvent.clearPlans()
        // Filled before the viewed event, so that event carries the new plans.
        PLYEvent.plans.addAll(presentation.plans)
        PLYEventManager.newEvent(PLYEvent.PresentationViewed(presentation))
    }

    fun sessionClosed() {
        displayed?.let {
            // Made before the plans are cleared, so the closed event still carries them.
            PLYEventManager.newEvent(PLYEvent.PresentationClosed(it))
            PLYEvent.clearPlans()
        }
        displayed = null
    }

    fun toPublicPresentation(presentation: PLYInternalPresentation) = PLYPresentation(
        id = presentation.vendorId,
        placementId = presentation.placementId,
        requestId = presentation.requestId,
        type = presentation.type,
        plans = presentation.plans,
    )
}
