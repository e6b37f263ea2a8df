package io.fenteno.models

import kotlinx.serialization.Serializable

/** A node of a presentation's components: its [type] says how it is displayed, a container holds [children]. */
@Serializable
internal data class Component(
    val type: String,
    val children: List<Component> = emptyList(),
)
