package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A presentation as the backend describes it; its colours follow the current theme mode. */
@Serializable
internal data class PLYInternalPresentation(
    @SerialName("vendor_id") val vendorId: String,
    @SerialName("default_plan_vendor_id") val defaultPlanVendorId: String? = null,
    @SerialName("background_colors") private val backgroundColors: PLYColors? = null,
    @SerialName("close_button_colors") private val closeButtonColors: PLYColors? = null,
    @SerialName("root_component") private val root: Component? = null,
    @SerialName("header_button") private val header: HeaderButton? = null,
) {
    fun backgroundColor(): String? = backgroundColors?.color()

    fun closeButtonColor(): String? = closeButtonColors?.color()

    fun rootComponent(): Component? = root

    fun headerButton(): HeaderButton? = header
}
