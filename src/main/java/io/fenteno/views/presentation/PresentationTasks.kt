package io.fenteno.views.presentation

/** Before a presentation view opens another presentation. */
internal suspend fun openPresentationTask(): Unit = TODO("Part D: prepare the opening of a presentation")

/** Before a presentation view opens the presentation of a placement. */
internal suspend fun openPlacementTask(): Unit = TODO("Part D: prepare the opening of a placement")

/** After a presentation view is gone. */
internal suspend fun onViewDestroyedTask(): Unit = TODO("Part D: clean up after a presentation view")
