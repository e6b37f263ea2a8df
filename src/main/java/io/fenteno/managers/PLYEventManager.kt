package io.fenteno.managers

import io.fenteno.common.fentenoScope
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.network.EventBody
import kotlinx.coroutines.launch

internal object PLYEventManager {

    /** Hands [event] to the app's event listener, and to the tracking service once the SDK is started. */
    fun newEvent(event: PLYEvent) {
        PLYLogger.d("Event $event")
        // The listener is told first, whether or not the SDK is started.
        Fenteno.eventListener?.onEvent(event)
        // trackingApi is null before configure and after close, so those events reach only the
        // listener.
        val api = PLYManager.trackingApi ?: return
        fentenoScope.launch {
            // A failure to send is logged, never thrown.
            try {
                api.event(EventBody(event.name, PLYManager.userId, event.properties))
            } catch (t: Throwable) {
                PLYLogger.e("Unable to send event ${event.name}", t)
            }
        }
    }
}
