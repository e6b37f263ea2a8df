package io.fenteno.storage

import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYPlan

/** The store product ids that the user has bought, kept in the SDK's preferences. */
internal object PLYPurchasesStorage {
    private const val KEY = "purchased_store_product_ids"

    /**
     * Never saved reads as empty.
     */
    private fun ids(): Set<String> = PLYManager.storage.preferences.getStringSet(KEY, null).orEmpty()

    /** The plans of the products bought; a product id that no plan sells is left out. */
    fun purchases(): List<PLYPlan> {
        val ids = ids()
        // products live in memory only, so this is empty until they are loaded.
        return PLYManager.storage.products.flatMap { it.plans }.filter { it.store_product_id in ids }
    }

    /** Replaces the history with what the store holds. */
    fun save(productIds: Collection<String>) {
        PLYManager.storage.preferences.edit().putStringSet(KEY, productIds.toSet()).apply()
    }

    /**
     * Stored as a set, so adding an id that is already there changes nothing.
     */
    fun add(productId: String) = save(ids() + productId)
}
