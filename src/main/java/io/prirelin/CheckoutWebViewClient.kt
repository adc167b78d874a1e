/*
 * Hands a lost render process to the default WebViewClient handling, which returns false, so the
 * app process goes down with it.
 */
package io.prirelin

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient

internal class CheckoutWebViewClient (private val fragment: CheckoutFragment): WebViewClient() {

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        return super.onRenderProcessGone(view, detail)
    }

}
