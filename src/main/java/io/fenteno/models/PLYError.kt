package io.fenteno.models

/** The errors that the SDK hands to its callers. */
sealed class PLYError(message: String?, cause: Throwable? = null) : Throwable(message, cause) {

    /**
     * Takes the cause's message, or "Unknown error" when it has none. fail() wraps every
     * non-PLYError this way.
     */
    class Unknown(throwable: Throwable?) : PLYError(throwable?.message ?: "Unknown error", throwable)

    /** The SDK is not set up for what was asked: no api key, or a running mode that does not allow it. */
    object Configuration : PLYError("Fenteno is not configured for this")

    /** The backend could not be reached or refused the request. */
    class Network(throwable: Throwable) : PLYError("Network error: ${throwable.message}", throwable)

    /** The store did not complete the purchase. */
    class Purchase(message: String) : PLYError(message)
}
