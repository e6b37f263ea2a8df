package io.fenteno.models

import io.fenteno.ext.PLYPresentationType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A presentation as the backend describes it; its colours follow the current theme mode. */
@Serializable
internal data class PLYInternalPresentation(
    @SerialName("vendor_id") val vendorId: String,
    val type: PLYPresentationType = PLYPresentationType.NORMAL,
    /** The vendor ids of the plans it sells. */
    val plans: List<String> = emptyList(),
    @SerialName("default_plan_vendor_id") val defaultPlanVendorId: String? = null,
    @SerialName("background_colors") private val backgroundColors: PLYColors? = null,
    @SerialName("close_button_colors") private val closeButtonColors: PLYColors? = null,
    @SerialName("root_component") private val root: Component? = null,
    @SerialName("header_button") private val header: HeaderButton? = null,
    /** Set by the SDK: the placement it was fetched for and the id of that fetch. */
    @SerialName("placement_id") val placementId: String? = null,
    @SerialName("request_id") val requestId: String? = null,
) {
    /**
     * Resolved on each call, so a theme change made after the presentation was parsed is picked
     * up.
     */
    fun backgroundColor(): String? = backgroundColors?.color()

    fun closeButtonColor(): String? = closeButtonColors?.color()

    /**
     * The root and the header are private fields, read only through these accessors.
     */
    fun rootComponent(): Component? = root

    fun headerButton(): HeaderButton? = header
}
