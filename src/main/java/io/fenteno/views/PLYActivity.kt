/*
 * Shows a presentation full screen from an intent. newIntent writes Properties into string extras,
 * and onCreate reads them back into view properties. It then builds the presentation view and
 * finishes the activity when that view closes. The display mode travels as its enum name.
 */
package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.getPresentationView

/** Displays a presentation opened from another one. */
internal class PLYActivity : ComponentActivity() {

    /**
     * Every field has a default, so a caller can name only a presentation or only a placement.
     */
    data class Properties(
        val presentationId: String? = null,
        val placementId: String? = null,
        val displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
        val loadingBackgroundColor: String? = null,
        val closeButtonColor: String? = null,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val properties = PLYPresentationViewProperties(
            presentationId = intent.getStringExtra(EXTRA_PRESENTATION_ID),
            placementId = intent.getStringExtra(EXTRA_PLACEMENT_ID),
            backgroundColor = intent.getStringExtra(EXTRA_LOADING_BACKGROUND_COLOR),
            onClose = { finish() },
        )
        /**
         * valueOf throws IllegalArgumentException for a name that is not a constant; an intent
         * without the extra uses DEFAULT.
         */
        val displayMode = PLYPresentationDisplayMode.valueOf(intent.getStringExtra(EXTRA_DISPLAY_MODE) ?: "DEFAULT")
        setContentView(getPresentationView(this, properties, null, displayMode))
    }

    companion object {
        private const val EXTRA_PRESENTATION_ID = "presentationId"
        private const val EXTRA_PLACEMENT_ID = "placementId"
        private const val EXTRA_DISPLAY_MODE = "displayMode"
        private const val EXTRA_LOADING_BACKGROUND_COLOR = "loadingBackgroundColor"
        private const val EXTRA_CLOSE_BUTTON_COLOR = "closeButtonColor"

        /**
         * putExtra with a null string stores a null extra, which getStringExtra returns as null
         * again.
         */
        fun newIntent(context: Context, properties: Properties): Intent =
            Intent(context, PLYActivity::class.java)
                .putExtra(EXTRA_PRESENTATION_ID, properties.presentationId)
                .putExtra(EXTRA_PLACEMENT_ID, properties.placementId)
                .putExtra(EXTRA_DISPLAY_MODE, properties.displayMode.name)
                .putExtra(EXTRA_LOADING_BACKGROUND_COLOR, properties.loadingBackgroundColor)
                .putExtra(EXTRA_CLOSE_BUTTON_COLOR, properties.closeButtonColor)
    }
}
