/*
 * Holds session flags and the first paywall display time; sessionStorageToMap reads the flags,
 * user id, anonymity and SDK version afresh on each call.
 */
package io.fenteno.managers

import io.fenteno.ext.Fenteno
import java.util.Date

internal object PLYSessionManager {
    /**
     * Both start false until assigned.
     */
    var hasExpiredSubscription = false
    var hasNonConsumable = false

    /** When the session's first paywall was displayed. */
    var displayedStartedAt: Date? = null

    /** The session's built-in attributes. */
    fun sessionStorageToMap(): Map<String, Any> = mapOf(
        "ply_identifiers_as_public_id" to PLYManager.userId,
        "ply_is_anonymous" to Fenteno.isAnonymous(),
        "ply_has_expired_subscription" to hasExpiredSubscription,
        "ply_has_non_consumable" to hasNonConsumable,
        "ply_sdk_version" to Fenteno.sdkVersion,
    )
}
