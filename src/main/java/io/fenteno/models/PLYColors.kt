package io.fenteno.models

import io.fenteno.managers.PLYPresentationManager
import io.fenteno.views.presentation.isDark
import kotlinx.serialization.Serializable

/** A colour for each theme; [color] is the one of the current theme mode, or the other when it has none. */
@Serializable
internal data class PLYColors(
    val light: String? = null,
    val dark: String? = null,
) {
    fun color(): String? = themed(light, dark)
}

/** An image url for each theme, chosen like [PLYColors]. */
@Serializable
internal data class PLYImageUrl(
    val light: String? = null,
    val dark: String? = null,
) {
    fun url(): String? = themed(light, dark)
}

/**
 * Falls back to the other theme's value, so one value serves both. Null only when both are null:
 * light "#FFFFFF" with no dark gives "#FFFFFF" in dark mode.
 */
private fun themed(light: String?, dark: String?): String? =
    if (PLYPresentationManager.currentThemeMode.isDark()) dark ?: light else light ?: dark
