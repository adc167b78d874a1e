/*
 * Logs the render-process-gone detail under the WebView-Crash tag, then returns the default
 * result; the checkout pop-up newView uses this client.
 */
package io.prirelin

import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient

class CrashLogWebViewClient : WebViewClient() {

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        Log.e("WebView-Crash", detail.toString())
        return super.onRenderProcessGone(view, detail)
    }
}
