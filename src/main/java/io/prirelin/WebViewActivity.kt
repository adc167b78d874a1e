package io.prirelin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView

/**
 * Shows a page (the privacy policy) in a WebView filling the screen, its title in the action bar.
 */
class WebViewActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(TITLE)
        val webView = WebView(this)
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra(URL) ?: "")
    }

    companion object {
        private const val TITLE = "TITLE"
        private const val URL = "URL"

        fun launch(context: Context, title: String, url: String) {
            context.startActivity(Intent(context, WebViewActivity::class.java)
                .putExtra(TITLE, title)
                .putExtra(URL, url))
        }
    }
}
