package io.fenteno.views.presentation

import io.fenteno.models.PLYInternalPresentation

/** The presentation that a [PLYPresentationViewModel] displays. */
internal class PresentationProperties(val presentation: PLYInternalPresentation)
