package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.activity.ComponentActivity

/** On TV, where pages can't be browsed, shows a link that a presentation points to so it can be opened on another device. */
internal class PLYTVLinkActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            // Title, then the url on the next line; a missing extra shows as an empty line.
            text = "${intent.getStringExtra(EXTRA_TITLE).orEmpty()}\n${intent.getStringExtra(EXTRA_URL).orEmpty()}"
            gravity = Gravity.CENTER
            textSize = 24f
        })
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        /**
         * Both strings go as extras and are shown as plain text; the activity opens nothing.
         */
        fun newIntent(context: Context, url: String, title: String): Intent =
            Intent(context, PLYTVLinkActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
    }
}
