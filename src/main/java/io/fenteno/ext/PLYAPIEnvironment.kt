package io.fenteno.ext

/**
 * The hosts the SDK talks to: [paywallUrl] serves products, presentations and subscriptions and takes receipts,
 * [trackingUrl] takes events. Both end with a slash, as Retrofit's base URL must.
 */
data class PLYAPIEnvironment(val paywallUrl: String, val trackingUrl: String) {
    companion object {
        /**
         * JvmField, so that Java reads PLYAPIEnvironment.Production as a plain static field.
         */
        @JvmField
        val Production = PLYAPIEnvironment("https://api.fenteno.io/", "https://tracking.fenteno.io/")
    }
}
