/*
 * Covers how a checkout begins and how it ends without a payment. It checks where the fragment is
 * placed, which credentials are refused and what authentication loads. It also checks that gateway
 * refusals and the fifteen-minute limit end in a failed result, and that Back closes the checkout
 * without one.
 */
package io.prirelin

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.prirelin.example.ExampleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class CheckoutStartTest : CheckoutTestBase() {

    /**
     * Null unless exactly one fragment is attached; the tests use null to see that the checkout
     * closed.
     */
    private fun fragment() = activity.supportFragmentManager.fragments.singleOrNull()

    @Test
    fun startShowsTheCheckoutOverTheHostContent() {
        start()
        val fragment = fragment()
        assertTrue(fragment is CheckoutFragment)
        assertEquals(android.R.id.content, (fragment!!.requireView().parent as View).id)
    }

    @Test
    fun missingOrUnknownCredentialsThrowTheFragmentsException() {
        // Each pair is an environment and a token; the keys differ, so the map keeps all three
        // cases in insertion order, matching the expected messages.
        val cases = mapOf("" to io.prirelin.example.Example.TOKEN, "sandbox" to "", "staging" to io.prirelin.example.Example.TOKEN)
        val messages = cases.map { (environment, token) ->
            assertThrows(RuntimeException::class.java) {
                launch(ExampleActivity.ENVIRONMENT to environment, ExampleActivity.TOKEN to token)
            }.message
        }
        // Only the text before the first full stop is compared.
        assertEquals(listOf("Environment cannot be null", "Access token cannot be null", "Environment is invalid"),
            messages.map { it!!.substringBefore(".") })
    }

    @Test
    fun authenticationLoadsCredentialsAndTheMerchant() {
        start()
        waitFor { shown(R.id.scroll_view) }
        // These values come from the gateway during authentication, not from the host app.
        assertEquals("standin-client", Constants.CLIENT_ID_VALUE)
        assertEquals("standin-paypal", Constants.PAYPAL_CLIENT_ID)
        assertTrue(Constants.RSA_PASSPHRASE.isNotEmpty() && Constants.RSA_PVT_KEY_SANDBOX.isNotEmpty())
        assertEquals("Stand-in Shop", find<TextView>(R.id.tv_equity_title).text.toString())
        assertNotNull(find<ImageView>(R.id.iv_logo).drawable)
        val headers = listOf(R.id.card_header, R.id.mobile_money_header, R.id.pwe_header, R.id.paypal_header)
        assertEquals(listOf("Card", "Mobile money", "Pay with Equity", "PayPal"),
            headers.map { find<TextView>(R.id.tv_payment_option, find(it)).text.toString() })
        // All four payment headers are visible once the merchant is loaded.
        assertTrue(headers.all { shown(it) })
    }

    @Test
    fun refusalsEndInAFailedResultWithTheGatewaysMessage() {
        val cases = listOf(
            arrayOf(ExampleActivity.TOKEN to "wrong-token") to "Invalid access token",
            arrayOf(ExampleActivity.MERCHANT to "NOPE001") to "Merchant NOPE001 not found",
            arrayOf(ExampleActivity.MERCHANT to "EMPTY001") to null)
        // A null message stands for the default checkout_fail_msg string; launch is used rather
        // than start because these checkouts close before showing the details.
        for ((extras, message) in cases) {
            launch(*extras)
            val result = result()
            assertFalse(result.success)
            assertEquals(message ?: activity.getString(R.string.checkout_fail_msg), result.message)
            assertNull(fragment())
        }
    }

    @Test
    fun theTimeLimitRunsOutAfterFifteenMinutes() {
        start()
        val limit = find<TextView>(R.id.tv_time_limit).text as Spanned
        // Either 14 or 15 minutes may be shown, since a second may pass before the text is read.
        assertTrue(limit.toString(), limit.toString().matches(Regex("Complete your payment within 1[45]:\\d\\d")))
        val bold = limit.getSpans(0, limit.length, StyleSpan::class.java).single { it.style == Typeface.BOLD }
        // The bold span starts five characters from the end, covering the mm:ss countdown.
        assertEquals(limit.length - 5, limit.getSpanStart(bold))

        // Fourteen minutes pass in one-minute steps with no dialog; ten-second steps then reach
        // the limit.
        idle(Duration.ofMinutes(14), Duration.ofMinutes(1))
        assertNull(ShadowDialog.getLatestDialog())
        waitFor(Duration.ofSeconds(10)) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val timeout = activity.getString(R.string.checkout_timeout_msg)
        assertEquals(timeout, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(activity.result)
        // No result is sent until the dialog's positive button is pressed; the result then carries
        // the timeout text.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val result = result()
        assertFalse(result.success)
        assertEquals(timeout, result.message)
    }

    @Test
    fun backClosesTheCheckout() {
        start()
        // Back is sent as a key event to the fragment's view; the checkout closes without a
        // result.
        fragment()!!.requireView().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        waitFor { fragment() == null }
        assertNull(activity.result)
    }
}
