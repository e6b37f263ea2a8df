package io.fenteno.views.presentation

import android.app.Activity
import android.content.Context
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The logic behind one [PLYPresentationView]; it talks back through [state]. */
internal class PLYPresentationViewModel(private val context: Context) {

    private val mutableState = MutableStateFlow<PresentationViewState>(PresentationViewState.Empty)
    val state: StateFlow<PresentationViewState> = mutableState

    var activity: Activity? = null
    var viewProperties: PLYPresentationViewProperties? = null
    var presentation: PLYInternalPresentation? = null
    var properties: PresentationProperties? = null

    /** False when the SDK can't display a presentation. */
    suspend fun verifyConfiguration(): Boolean = TODO("Part D: check that a presentation can be displayed")

    /** Null when there is none; the failure is then in [state]. */
    suspend fun getPresentation(id: String?, displayMode: PLYPresentationDisplayMode): PLYInternalPresentation? =
        TODO("Part D: fetch the presentation to display")

    suspend fun displayComponent(view: PLYPresentationView): Unit =
        TODO("Part D: bind the displayed components to the presentation")

    fun preparePurchase(activity: Activity?, plan: PLYPlan, offer: PLYPromoOffer?): Unit =
        TODO("Part D: start the purchase of the plan, or ask to confirm it")

    fun hideProgress(): Unit = TODO("Part D: hide the progress of the action in progress")

    fun destroy(changingConfigurations: Boolean): Unit = TODO("Part D: release what the view model holds")
}
