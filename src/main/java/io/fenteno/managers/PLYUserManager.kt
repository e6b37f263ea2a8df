package io.fenteno.managers

import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYLogger
import io.fenteno.storage.PLYActiveSubscriptionsStorage
import io.fenteno.storage.PLYExpiredSubscriptionsStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object PLYUserManager {

    /**
     * Logs [userId] in, or out when null: the id is kept and the previous user's cached subscriptions dropped.
     * Once the SDK is started the user's subscriptions are loaded and [callback] gets true when one is active, so that
     * the app refreshes its content; before that it gets false.
     */
    fun resetUser(userId: String?, callback: ((Boolean) -> Unit)?) {
        PLYManager.storage.vendorUserId = userId
        // Both caches are cleared whatever the new id is, so no subscription of the previous user
        // is kept.
        PLYActiveSubscriptionsStorage.clear()
        PLYExpiredSubscriptionsStorage.clear()
        if (!PLYManager.isInitialized()) {
            callback?.invoke(false)
            return
        }
        fentenoScope.launch {
            val refresh = try {
                // A load failure is logged and reported as false, the same as having no active
                // subscription.
                PLYManager.getActiveSubscriptions(invalidateCache = true).isNotEmpty()
            } catch (t: Throwable) {
                PLYLogger.e("Unable to load the subscriptions of $userId", t)
                false
            }
            // Here the callback runs on the main thread; when the SDK isn't initialized it runs at
            // once on the caller's thread.
            withContext(Dispatchers.Main) { callback?.invoke(refresh) }
        }
    }
}
