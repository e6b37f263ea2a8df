/*
 * Lenient shared Json: unknown keys skipped, nulls omitted, bad values coerced to defaults.
 */
package io.fenteno.network

import kotlinx.serialization.json.Json

internal object PLYJsonProvider {
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }
}
