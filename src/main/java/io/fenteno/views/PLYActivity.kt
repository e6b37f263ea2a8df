package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import io.fenteno.ext.PLYPresentationDisplayMode

/** Displays a presentation opened from another one. */
internal class PLYActivity : ComponentActivity() {

    data class Properties(
        val presentationId: String?,
        val displayMode: PLYPresentationDisplayMode,
        val loadingBackgroundColor: String?,
        val closeButtonColor: String?,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("Part D: display the presentation of the intent's properties")
    }

    companion object {
        private const val EXTRA_PRESENTATION_ID = "presentationId"
        private const val EXTRA_DISPLAY_MODE = "displayMode"
        private const val EXTRA_LOADING_BACKGROUND_COLOR = "loadingBackgroundColor"
        private const val EXTRA_CLOSE_BUTTON_COLOR = "closeButtonColor"

        fun newIntent(context: Context, properties: Properties): Intent =
            Intent(context, PLYActivity::class.java)
                .putExtra(EXTRA_PRESENTATION_ID, properties.presentationId)
                .putExtra(EXTRA_DISPLAY_MODE, properties.displayMode.name)
                .putExtra(EXTRA_LOADING_BACKGROUND_COLOR, properties.loadingBackgroundColor)
                .putExtra(EXTRA_CLOSE_BUTTON_COLOR, properties.closeButtonColor)
    }
}
