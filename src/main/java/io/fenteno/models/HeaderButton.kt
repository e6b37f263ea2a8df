package io.fenteno.models

import io.fenteno.ext.PLYHeaderButtonAlignment
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The button over a presentation (to close it or log in): a text, an icon, or both. Only isVisible false hides it. */
@Serializable
internal data class HeaderButton(
    @SerialName("is_visible") val isVisible: Boolean? = null,
    val alignment: PLYHeaderButtonAlignment? = null,
    val text: HeaderButtonText? = null,
    /** The SDK's own icon, tinted with [defaultIconTints], in place of [icon]. */
    @SerialName("display_default_icon") val displayDefaultIcon: Boolean? = null,
    @SerialName("default_icon_tints") val defaultIconTints: PLYColors? = null,
    val icon: HeaderButtonIcon? = null,
    /** The space between the icon and the text, in dp. */
    @SerialName("spacer_size") val spacerSize: Int = 4,
    /** Where the icon stands against the text. */
    @SerialName("icon_alignment") val iconAlignment: PLYHeaderButtonAlignment = PLYHeaderButtonAlignment.LEADING,
)

/**
 * The button's text. Its colors follow the theme mode through PLYColors.
 */
@Serializable
internal data class HeaderButtonText(
    val text: String? = null,
    /** In sp. */
    val size: Int? = null,
    val colors: PLYColors? = null,
)

/**
 * The button's own icon. Its url follows the theme mode through PLYImageUrl.
 */
@Serializable
internal data class HeaderButtonIcon(
    val url: PLYImageUrl? = null,
    /** In dp. */
    val size: Int? = null,
)
