/*
 * Plays a PayPal payment: after the invoice loads, the PayPal button opens a Custom Tab on the
 * approval link. The result delivered back to the activity then decides between capture and
 * failure.
 */
package io.prirelin

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PayPalTest : CheckoutTestBase() {

    /** Opens PayPal, waits for the invoice and taps the PayPal button; returns the Custom Tab's intent. */
    private fun openApprovalPage(): Intent {
        start()
        saveDetails()
        click(R.id.paypal_header)
        // Waits for both the invoice and the end of the progress overlay before tapping.
        waitFor { gateway.invoices.isNotEmpty() && !shown(R.id.progress_layout) }
        // The PayPal total is shown in USD for the default KES 1000.00 order.
        assertEquals("USD 8.20", find<TextView>(R.id.tv_total, find<View>(R.id.paypal_detail_layout)).text.toString())
        click(R.id.iv_paypal)
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun anApprovedOrderIsCaptured() {
        val tab = openApprovalPage()
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertTrue(tab.dataString!!.startsWith(Constants.PAYPAL_APPROVE_URL))
        // Approval happens on the gateway through the link itself, before the activity receives
        // RESULT_OK.
        assertEquals(200, gateway.browse(tab.dataString!!))

        shadowOf(activity).receiveResult(tab, Activity.RESULT_OK, null)
        val result = result()
        assertTrue(result.success)
        assertEquals("8.20", result.transactionAmount)
        assertEquals("USD", result.transactionCurrency)
        assertEquals("PAYPAL", result.paymentChannel)
    }

    @Test
    fun anOrderNotApprovedFails() {
        val tab = openApprovalPage()
        // A cancelled tab with no approval ends in failure.
        shadowOf(activity).receiveResult(tab, Activity.RESULT_CANCELED, null)
        assertFalse(result().success)
    }
}
