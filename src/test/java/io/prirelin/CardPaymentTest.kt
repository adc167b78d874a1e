/*
 * Plays card payments against GatewayStandIn: after the details are saved, the card button opens
 * the hosted card page in a WebView. The tests pay that page, leave it unpaid or leave the
 * checkout, and check the CheckoutResult that polling produces.
 */
package io.prirelin

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import io.prirelin.example.ExampleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class CardPaymentTest : CheckoutTestBase() {

    private fun payByCard() {
        saveDetails()
        click(R.id.card_header)
        click(R.id.btn_card_pay)
    }

    /** Pays by card; returns the payment link the card page loads. */
    private fun openCardPage(): String {
        payByCard()
        waitFor { shown(R.id.web_view) }
        return shadowOf(find<WebView>(R.id.web_view)).lastLoadedUrl
    }

    @Test
    fun theHostedCardPageIsPaidAndPolledToSuccess() {
        start()
        val link = openCardPage()
        val webView = find<WebView>(R.id.web_view)
        // The expected link is built from the transactionReference posted in the validation
        // request.
        val reference = gateway.bodies[Constants.MPGS_HOSTED_CHECKOUT_VALIDATE_PAYMENT_URL]!!.getString("transactionReference")
        assertEquals(gateway.url("card/pay/$reference"), link)
        assertTrue(shadowOf(webView).webViewClient is CheckoutWebViewClient)

        // a popup of the card page opens in the fragment's second WebView
        val chrome = shadowOf(webView).webChromeClient
        val transport = webView.WebViewTransport()
        // A popup from the card page must land in the second WebView: onCreateWindow has to show
        // it and hand it back through the message's transport.
        chrome.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        assertTrue(shown(R.id.pci_auth_web_view))
        assertSame(find<WebView>(R.id.pci_auth_web_view), transport.webView)

        assertEquals(200, gateway.browse(link, submit = true))
        // One-second steps let the polling timers fire between network answers.
        val result = result(Duration.ofSeconds(1))
        assertTrue(result.success)
        assertEquals(reference, result.transactionReference)
        assertEquals("1000.00", result.transactionAmount)
        assertEquals("KES", result.transactionCurrency)
    }

    @Test
    fun anUnpaidCardPageFailsAfterFiveMinutes() {
        start()
        openCardPage()
        // After 290 seconds no result exists yet; ten-second steps then carry fake time past five
        // minutes, where a failed result must appear.
        idle(Duration.ofSeconds(290))
        assertNull(activity.result)
        assertFalse(result(Duration.ofSeconds(10)).success)
    }

    @Test
    fun leavingTheCardPageStopsItsPolling() {
        start()
        val link = openCardPage()
        // Back comes before paying: a payment made afterwards must produce no result in the next
        // 30 seconds.
        back()
        assertEquals(200, gateway.browse(link, submit = true))
        idle(Duration.ofSeconds(30))
        assertNull(activity.result)
    }

    @Test
    fun aRefusedValidationShowsItsMessageAndCloses() {
        // This merchant code makes the gateway refuse validation; the checkout closes with the
        // refusal's text as a toast and sends no result.
        start(ExampleActivity.MERCHANT to "SHOP002")
        payByCard()
        waitFor { activity.supportFragmentManager.fragments.isEmpty() }
        assertEquals("Unknown merchant MID MID2001", ShadowToast.getTextOfLatestToast())
        assertNull(activity.result)
    }
}
