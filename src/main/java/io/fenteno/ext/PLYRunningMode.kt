package io.fenteno.ext

/**
 * What the SDK may do. [Full] validates and observes transactions and displays paywalls; in [Observer] mode the app
 * validates its own purchases and the SDK only observes them; [TransactionOnly] handles purchases without paywalls.
 */
enum class PLYRunningMode(
    private val validatesTransactions: Boolean,
    private val observesTransactions: Boolean,
    private val displaysPaywalls: Boolean,
) {
    /**
     * Flags in order: validates, observes, displays paywalls.
     */
    Full(true, true, true),
    Observer(false, true, true),
    TransactionOnly(true, true, false);

    /**
     * Logs an error each time it refuses.
     */
    fun checkCanValidateTransaction(): Boolean = validatesTransactions.also {
        if (!it) PLYLogger.e("Running mode $name does not validate transactions")
    }

    /**
     * Never logs; true in every mode.
     */
    fun checkCanObserveTransaction(): Boolean = observesTransactions

    /** [action] names what was asked, for the log when this mode refuses it. */
    fun checkCanDisplayPaywall(action: String): Boolean = displaysPaywalls.also {
        if (!it) PLYLogger.e("Running mode $name cannot $action")
    }
}
