/*
 * Builds the subscriptions screen in code: a padded vertical list inside a scroll view. The list
 * is filled once the SDK's user subscriptions call answers. Each subscription gets a line with its
 * product and plan names and a button that shows how to cancel it. No subscription, or a failed
 * load, gives a single empty-state line. textSize is open so a subclass can enlarge the texts.
 */
package io.fenteno.views.subscriptions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.views.PLYPurchaseFragment
import io.fenteno.views.px

/** The user's active subscriptions, each with the way to cancel it. */
internal open class PLYSubscriptionsFragment : PLYPurchaseFragment() {

    /** In sp. */
    protected open val textSize = 16f

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(16), px(16), px(16), px(16))
        }
        // The scroll view is returned before the answer arrives, and show fills the list later. An
        // error is shown the same way as having no subscription.
        Fenteno.userSubscriptions(
            onSuccess = { show(list, it) },
            onError = { error ->
                PLYLogger.e("Unable to load the subscriptions", error)
                show(list, emptyList())
            },
        )
        return ScrollView(inflater.context).apply { addView(list) }
    }

    private fun show(list: LinearLayout, subscriptions: List<PLYSubscriptionData>) {
        val context = list.context
        // Clearing first means a second answer replaces the lines instead of adding to them.
        list.removeAllViews()
        if (subscriptions.isEmpty()) {
            list.addView(text(context.plyString(R.string.ply_subscriptions_empty), list))
        }
        for (subscription in subscriptions) {
            val product = PLYManager.storage.products.find { it.vendorId == subscription.productVendorId }
            val plan = product?.plans?.find { it.vendorId == subscription.planVendorId }
            // The product and plan names found in stored products are joined with " - ", for
            // example "Premium - Monthly". When neither is found, the subscription id shows.
            list.addView(text(listOfNotNull(product?.name, plan?.name).joinToString(" - ").ifEmpty { subscription.id }, list))
            list.addView(Button(context).apply {
                text = context.plyString(R.string.ply_subscriptions_cancel)
                setOnClickListener { Fenteno.displaySubscriptionCancellationInstruction(requireActivity()) }
            })
        }
    }

    private fun text(value: String, parent: ViewGroup) = TextView(parent.context).apply {
        text = value
        // Qualified so that the fragment's open textSize, in sp, is used instead of the TextView's
        // own property.
        textSize = this@PLYSubscriptionsFragment.textSize
    }
}
