/*
 * When the pop-up page closes its window, newView is removed from the fragment's webView.
 */
package io.prirelin

import android.webkit.WebChromeClient
import android.webkit.WebView

internal class NewWindowChromeClient(private val fragment: CheckoutFragment): WebChromeClient() {

    override fun onCloseWindow(window: WebView?) {
        fragment.webView.removeView(fragment.newView)

        super.onCloseWindow(window)
    }
}
