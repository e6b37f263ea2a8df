package io.fenteno.views

import android.content.res.Resources
import android.graphics.Color
import android.view.View
import kotlin.math.roundToInt

/** Also makes the view focusable, so that a TV remote reaches it. */
internal fun View.onClick(listener: View.OnClickListener) {
    // A TV remote moves focus only between focusable views, so without this the listener could not
    // be reached there.
    isFocusable = true
    setOnClickListener(listener)
}

/** The colour of [color] ("#RRGGBB", "#AARRGGBB" or a colour name), [default] when it is null or not a colour. */
internal fun parseColor(color: String?, default: Int): Int {
    // Null or blank gives [default] without parsing; trim() lets a value with surrounding spaces
    // still parse.
    if (color.isNullOrBlank()) return default
    return try {
        Color.parseColor(color.trim())
    } catch (e: IllegalArgumentException) {
        // Color.parseColor throws IllegalArgumentException for an unknown name or bad hex, which
        // falls back here.
        default
    }
}

/** [dp] in pixels of this device. */
internal fun px(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()
