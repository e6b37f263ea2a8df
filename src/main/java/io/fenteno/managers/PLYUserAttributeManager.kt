package io.fenteno.managers

import java.util.concurrent.ConcurrentHashMap

/** The user attributes that the app sets, of the types that Fenteno's setters take. */
internal object PLYUserAttributeManager {
    /**
     * Read and written from any thread. ConcurrentHashMap rejects null values, so an attribute is
     * unset through clear; all() returns a copy.
     */
    private val attributes = ConcurrentHashMap<String, Any>()

    fun get(key: String): Any? = attributes[key]

    fun all(): Map<String, Any> = attributes.toMap()

    fun set(key: String, value: Any) {
        attributes[key] = value
    }

    fun clear(key: String) {
        attributes.remove(key)
    }

    fun clearAll() = attributes.clear()
}
