package io.fenteno.views.presentation

import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYSessionManager

/** The presentation below is hidden: its display session ends until it shows again. */
internal fun openPresentationTask() = PLYPresentationManager.sessionClosed()

/**
 * As [openPresentationTask]: the presentation below goes out of view.
 */
internal fun openPlacementTask() = PLYPresentationManager.sessionClosed()

/** Once no presentation is left, the next one displayed starts a new display time. */
internal fun onViewDestroyedTask() {
    // Only once the last view is gone; while any view is open, its display start is kept.
    if (PLYPresentationViewController.listeners.isEmpty()) PLYSessionManager.displayedStartedAt = null
}
