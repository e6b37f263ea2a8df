package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity

/** On TV, where pages can't be browsed, shows a link that a presentation points to so it can be opened on another device. */
internal class PLYTVLinkActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("Part D: show the intent's url and title to open on another device")
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        fun newIntent(context: Context, url: String, title: String): Intent =
            Intent(context, PLYTVLinkActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
    }
}
