package io.fenteno.storage

import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.network.PLYJsonProvider

/** A cache of the user's subscriptions as the backend last gave them, kept in the SDK's preferences. */
internal open class PLYSubscriptionsStorage(private val key: String) {

    /** Null until loaded or saved: nothing is cached. */
    @Volatile
    var subscriptions: List<PLYSubscriptionData>? = null
        private set

    fun load() {
        // A stored value that doesn't decode as the list throws from decodeFromString.
        subscriptions = PLYManager.storage.preferences.getString(key, null)?.let {
            PLYJsonProvider.json.decodeFromString<List<PLYSubscriptionData>>(it)
        }
    }

    fun save(list: List<PLYSubscriptionData>) {
        // The memory value is set at once; apply writes the preferences in the background.
        subscriptions = list
        PLYManager.storage.preferences.edit().putString(key, PLYJsonProvider.json.encodeToString(list)).apply()
    }

    fun clear() {
        subscriptions = null
        PLYManager.storage.preferences.edit().remove(key).apply()
    }
}

internal object PLYActiveSubscriptionsStorage : PLYSubscriptionsStorage("active_subscriptions")

internal object PLYExpiredSubscriptionsStorage : PLYSubscriptionsStorage("expired_subscriptions")
