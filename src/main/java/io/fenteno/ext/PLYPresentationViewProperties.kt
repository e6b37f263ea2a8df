/*
 * Carries what a presentation view needs through a Bundle. writeToParcel flattens the seven
 * nullable strings, and CREATOR rebuilds an instance by reading them in the same sequence.
 */
package io.fenteno.ext

import android.os.Parcel
import android.os.Parcelable
import io.fenteno.models.PLYPlan

/**
 * What a presentation view shows and whom it tells. Parcelling keeps the ids and colours only: the callbacks
 * [onLoaded], [onClose] and [resultHandler] come back null.
 */
data class PLYPresentationViewProperties(
    val placementId: String? = null,
    val presentationId: String? = null,
    val contentId: String? = null,
    val requestId: String? = null,
    val cachedPresentationId: String? = null,
    val backgroundColor: String? = null,
    val progressColor: String? = null,
    val onLoaded: ((loaded: Boolean) -> Unit)? = null,
    val onClose: (() -> Unit)? = null,
    val resultHandler: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null,
) : Parcelable {

    /**
     * No file descriptors are written, so no content flags are set.
     */
    override fun describeContents(): Int = 0

    // Written in the order createFromParcel reads them.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A new string must go at the same position here and in createFromParcel, or each later
        // value is read into the wrong field.
        dest.writeString(placementId)
        dest.writeString(presentationId)
        dest.writeString(contentId)
        dest.writeString(requestId)
        dest.writeString(cachedPresentationId)
        dest.writeString(backgroundColor)
        dest.writeString(progressColor)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PLYPresentationViewProperties> =
            object : Parcelable.Creator<PLYPresentationViewProperties> {
                override fun createFromParcel(source: Parcel) = PLYPresentationViewProperties(
                    placementId = source.readString(),
                    presentationId = source.readString(),
                    contentId = source.readString(),
                    requestId = source.readString(),
                    cachedPresentationId = source.readString(),
                    backgroundColor = source.readString(),
                    progressColor = source.readString(),
                )

                // Every slot starts null for the caller to fill.
                override fun newArray(size: Int): Array<PLYPresentationViewProperties?> = arrayOfNulls(size)
            }
    }
}
