package io.fenteno.ext

import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscriptionData

/** Receives each event that the SDK sends to its tracking service. */
fun interface EventListener {
    fun onEvent(event: PLYEvent)
}

/** Told of each state that a purchase or restoration reaches. */
fun interface PurchaseListener {
    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun onPurchaseStateChanged(state: State)
}

/**
 * These pairs are not fun interfaces: each has two methods, so a caller implements both success
 * and failure.
 */
interface ProductsListener {
    fun onSuccess(products: List<PLYProduct>)
    fun onFailure(throwable: Throwable)
}

interface ProductListener {
    fun onSuccess(product: PLYProduct?)
    fun onFailure(throwable: Throwable)
}

interface PlanListener {
    fun onSuccess(plan: PLYPlan?)
    fun onFailure(throwable: Throwable)
}

interface SubscriptionsListener {
    fun onSuccess(subscriptions: List<PLYSubscriptionData>)
    fun onFailure(throwable: Throwable)
}
