package io.fenteno.storage

import android.content.Context
import android.content.SharedPreferences
import io.fenteno.models.PLYProduct
import java.util.UUID

/** What the SDK keeps: the user's ids in its preferences, the backend's products in memory. */
internal class PLYStorage(context: Context) {

    val preferences: SharedPreferences = context.getSharedPreferences("fenteno_storage", Context.MODE_PRIVATE)

    /** One id per install, made on first use and kept. */
    val anonymousUserId: String = preferences.getString(ANONYMOUS_USER_ID, null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString(ANONYMOUS_USER_ID, it).apply() }

    /** The id of the logged in user, null while anonymous. */
    var vendorUserId: String?
        get() = preferences.getString(VENDOR_USER_ID, null)
        set(value) = preferences.edit().putString(VENDOR_USER_ID, value).apply()

    /** The backend's products; their plans take the store's prices once loaded. */
    @Volatile
    var products: List<PLYProduct> = emptyList()

    /** The store product ids of every plan. */
    val storeIdSet: Set<String>
        get() = products.flatMap { it.plans }.mapNotNull { it.store_product_id }.toSet()

    private companion object {
        const val ANONYMOUS_USER_ID = "anonymous_user_id"
        const val VENDOR_USER_ID = "vendor_user_id"
    }
}
