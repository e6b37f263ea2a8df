package io.fenteno.ext

import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan

/** The state of the current purchase or restoration, published by [Fenteno.purchaseState]. */
sealed class State {
    /**
     * No purchase or restoration result.
     */
    object Empty : State()
    /**
     * plan may be null.
     */
    data class PurchaseComplete(val plan: PLYPlan?) : State()
    data class RestorationComplete(val plan: PLYPlan?) : State()
    data class Error(val error: PLYError) : State()
}
