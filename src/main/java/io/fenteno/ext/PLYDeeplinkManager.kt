package io.fenteno.ext

import android.content.Intent
import android.net.Uri
import io.fenteno.common.fentenoScope
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.views.PLYActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An object: the pending deeplink is shared by the whole process.
 */
internal object PLYDeeplinkManager {

    /** The deeplink waiting until the SDK is started and the app is ready to open it. */
    private var pending: Uri? = null

    /**
     * True when [uri] is a Fenteno deeplink, `<app scheme>://ply/presentations/<id>` or `<app scheme>://ply/placements/<id>`;
     * its presentation opens once [Fenteno.readyToOpenDeeplink] is set and the SDK is started.
     */
    fun handle(uri: Uri): Boolean {
        val segments = uri.pathSegments
        if (uri.host != "ply" || segments.size != 2 || segments[0] !in listOf("presentations", "placements")) return false
        // A newer deeplink replaces one still pending; only the last one opens.
        synchronized(this) { pending = uri }
        openDeepLinks()
        return true
    }

    /** Opens the pending deeplink, through [Fenteno.uiHandler] when the app has one, else in a [PLYActivity]; a client presentation is only logged, the app displays it. */
    fun openDeepLinks() {
        // Called again from configure; until both conditions hold, the link stays pending.
        if (!PLYManager.isInitialized() || !Fenteno.readyToOpenDeeplink) return
        // Taken and cleared under the same lock, so two concurrent calls cannot open one link
        // twice.
        val uri = synchronized(this) { pending.also { pending = null } } ?: return
        // The two segments checked in handle.
        val (kind, id) = uri.pathSegments
        val properties = if (kind == "presentations") PLYPresentationViewProperties(presentationId = id)
            else PLYPresentationViewProperties(placementId = id)
        fentenoScope.launch {
            val presentation = try {
                fetchAsyncPresentation(properties)
            } catch (error: PLYError) {
                return@launch PLYLogger.e("Unable to open $uri", error)
            }
            // The app's handler and the activity start run on the main thread.
            withContext(Dispatchers.Main) {
                val open = {
                    if (presentation.type == PLYPresentationType.CLIENT) PLYLogger.e("Unable to open $uri: a client presentation is displayed by the app, through Fenteno.uiHandler")
                    else {
                        // PLYManager.context is not an activity, hence NEW_TASK.
                        val intent = PLYActivity.newIntent(PLYManager.context, PLYActivity.Properties(presentationId = presentation.id, placementId = presentation.placementId))
                        PLYManager.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
                // onPresentation returns Unit, never null, so open runs directly only when no
                // handler is set.
                Fenteno.uiHandler?.onPresentation(presentation, open) ?: open()
            }
        }
    }
}
