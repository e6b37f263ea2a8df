package io.fenteno.views.subscriptions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.fenteno.views.PLYPurchaseFragment

internal class PLYSubscriptionsFragment : PLYPurchaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        TODO("Part E: list the user's subscriptions")
}
