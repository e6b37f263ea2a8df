package io.fenteno.views.subscriptions.tv

import io.fenteno.views.subscriptions.PLYSubscriptionsFragment

/** [PLYSubscriptionsFragment] read from across the room: larger texts. */
internal class PLYSubscriptionsTvFragment : PLYSubscriptionsFragment() {
    /**
     * Replaces 16 sp; the base fragment reads it for each text it builds.
     */
    override val textSize = 24f
}
