package io.fenteno.models

import io.fenteno.ext.PLYPresentationAction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A node of a presentation: a "container" of [children], a "label", an "image" or a "button" that runs its [action].
 * A text's "{{price}}" shows the store price of the selected plan.
 */
@Serializable
internal data class Component(
    val type: String,
    val id: String? = null,
    val children: List<Component> = emptyList(),
    val text: String? = null,
    @SerialName("text_colors") val textColors: PLYColors? = null,
    @SerialName("image_url") val imageUrl: PLYImageUrl? = null,
    val action: PLYPresentationAction? = null,
    val parameters: ComponentParameters = ComponentParameters(),
)

/** An action's details as the backend gives them: plans, presentations and placements by vendor id. */
@Serializable
internal data class ComponentParameters(
    val url: String? = null,
    val title: String? = null,
    val plan: String? = null,
    val presentation: String? = null,
    val placement: String? = null,
)
