package io.fenteno.views

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.request.ImageRequest
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.models.Component
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.containers.ContainerView

/** The view built for a component of a presentation. */
internal interface FentenoView {
    val component: Component
    val componentView: View?

    /** [callback] gets each image's url, whether it loaded, and the time it took in milliseconds. */
    fun onImageLoad(callback: (imageUrl: String?, success: Boolean, time: Long?) -> Unit)
}

/** The view of [component], built to go in this group; null for a type that the SDK doesn't know. */
internal fun ViewGroup.getComponentView(component: Component): FentenoView? = when (component.type) {
    "container" -> ContainerView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }, component).apply {
        // Children are built inside the container's own LinearLayout. Unknown types are skipped,
        // and the parent is still built.
        component.children.forEach { child -> componentView.getComponentView(child)?.let { add(it) } }
    }
    "label" -> LabelView(TextView(context), component).apply { refresh() }
    "button" -> LabelView(Button(context), component).apply { refresh() }
    "image" -> ImageComponentView(ImageView(context), component)
    else -> null.also { PLYLogger.w("Component type ${component.type} is not supported") }
}

/** A label or button: its text shows the selected plan's price in place of "{{price}}". */
internal class LabelView(override val componentView: TextView, override val component: Component) : FentenoView {

    fun refresh() {
        // The selected plan is matched by vendorId. "Only {{price}}/month" with price "€4.99"
        // gives "Only €4.99/month". With no selected plan or no price yet, the placeholder becomes
        // empty text.
        val price = PLYPresentationViewController.current?.selectedPlanId?.let { id ->
            PLYManager.storage.products.flatMap { it.plans }.firstOrNull { it.vendorId == id }?.price
        }
        // Call refresh again after the selected plan or its price changes; the text is not updated
        // by itself.
        componentView.text = component.text?.replace("{{price}}", price.orEmpty())
        // Black when neither theme has a colour.
        componentView.setTextColor(parseColor(component.textColors?.color(), Color.BLACK))
    }

    override fun onImageLoad(callback: (imageUrl: String?, success: Boolean, time: Long?) -> Unit) = Unit
}

/** An image, loaded with the SDK's image loader; its load is reported once known. */
internal class ImageComponentView(override val componentView: ImageView, override val component: Component) : FentenoView {
    private val url = component.imageUrl?.url()
    /**
     * Taken at construction, so the time also counts the wait in the loader's queue.
     */
    private val startedAt = System.currentTimeMillis()
    private var result: Pair<Boolean, Long>? = null
    private var callback: ((String?, Boolean, Long?) -> Unit)? = null

    init {
        val request = ImageRequest.Builder(componentView.context).data(url).target(componentView)
            .listener(onSuccess = { _, _ -> loaded(true) }, onError = { _, _ -> loaded(false) })
            .build()
        PLYManager.coilImageLoader.enqueue(request)
    }

    /**
     * Whichever comes first, the load or the registration, the callback gets the result once.
     * loaded calls a callback that is already set, and onImageLoad replays a stored result.
     */
    @Synchronized
    private fun loaded(success: Boolean) {
        // Elapsed since construction: started at 1000 ms and loaded at 1350 ms gives 350.
        result = success to System.currentTimeMillis() - startedAt
        callback?.invoke(url, success, result?.second)
    }

    @Synchronized
    override fun onImageLoad(callback: (imageUrl: String?, success: Boolean, time: Long?) -> Unit) {
        this.callback = callback
        result?.let { (success, time) -> callback(url, success, time) }
    }
}
