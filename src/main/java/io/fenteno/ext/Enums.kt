package io.fenteno.ext

import kotlinx.serialization.Serializable

/**
 * Serializable: the constant names are the values read and written.
 */
@Serializable
enum class DistributionType { RENEWING_SUBSCRIPTION, NON_RENEWING_SUBSCRIPTION, NON_CONSUMABLE, CONSUMABLE }

enum class PLYAppTechnology { NATIVE }

/** The attributes of the integrations that the SDK hands to its backend. */
enum class Attribute { AMPLITUDE_USER_ID, FIREBASE_APP_INSTANCE_ID }
