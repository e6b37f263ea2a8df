package io.fenteno.views.subscriptions.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.fenteno.views.PLYPurchaseFragment

/** [io.fenteno.views.subscriptions.PLYSubscriptionsFragment] for TV. */
internal class PLYSubscriptionsTvFragment : PLYPurchaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        TODO("Part E: list the user's subscriptions, for a TV remote")
}
