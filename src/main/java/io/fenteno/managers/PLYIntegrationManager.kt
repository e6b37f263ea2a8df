/*
 * Accumulates integration attributes in an EnumMap and posts all of them, keyed by enum name, with
 * the current user id on the SDK scope.
 */
package io.fenteno.managers

import io.fenteno.common.fentenoScope
import io.fenteno.ext.Attribute
import io.fenteno.ext.PLYLogger
import io.fenteno.network.AttributesBody
import java.util.EnumMap
import kotlinx.coroutines.launch

/** The integrations' attributes, kept and handed to the backend once the SDK is started. */
internal object PLYIntegrationManager {
    val attributes = EnumMap<Attribute, String>(Attribute::class.java)

    fun setAttributes(values: EnumMap<Attribute, String>) {
        // A new value replaces the old one for the same key; other keys stay.
        attributes.putAll(values)
        sendAttributes()
    }

    fun sendAttributes() {
        // Before start or when empty, the values wait until PLYManager.configure calls this again.
        if (!PLYManager.isInitialized() || attributes.isEmpty()) return
        val body = AttributesBody(PLYManager.userId, attributes.mapKeys { it.key.name })
        fentenoScope.launch {
            try {
                PLYManager.request { attributes(body) }
            } catch (t: Throwable) {
                PLYLogger.e("Unable to send attributes", t)
            }
        }
    }
}
