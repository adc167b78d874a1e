/*
 * Chrome client for the checkout fragment's main WebView: it logs page console output, shows
 * pop-up windows in the fragment's newView, and closes the fragment when the page closes its
 * window.
 */
package io.prirelin

import android.os.Message
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebView.WebViewTransport
import android.widget.RelativeLayout

internal class CheckoutChromeClient(private val fragment: CheckoutFragment): WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Log.i("WebView",consoleMessage.message())
        // Returning true tells WebView the console message has been handled.
        return true
    }

    override fun onCreateWindow(
        view: WebView?,
        dialog: Boolean,
        userGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        // newView gets its settings, clients and full-size layout before it is shown and handed
        // back to WebView.
        fragment.newView.settings.javaScriptEnabled = true
        fragment.newView.webViewClient =  CrashLogWebViewClient()
        fragment.newView.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )

        fragment.newView.webChromeClient = NewWindowChromeClient(fragment)

        show(fragment.newView)


        // WebView passes a WebViewTransport in resultMsg, and the pop-up loads only after its
        // webView is set and the message is sent to its target.
        val transport = resultMsg.obj as WebViewTransport
        transport.webView = fragment.newView
        resultMsg.sendToTarget()

        return true
    }

    override fun onCloseWindow(window: WebView?) {
        super.onCloseWindow(window)
        fragment.closeFragment()
    }

}
