/*
 * Plays mobile money payments: pay picks a telco, enters a phone number and pays. Each test then
 * drives GatewayStandIn (accepting the push, paying offline) or fake time, and checks the step
 * shown, the amounts and the CheckoutResult. M-Pesa goes through a push and polling, Equitel
 * through paybill instructions confirmed by hand.
 */
package io.prirelin

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import io.prirelin.example.ExampleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class MobileMoneyTest : CheckoutTestBase() {

    private val layout get() = find<View>(R.id.mobile_money_detail_layout)

    private fun text(id: Int) = find<TextView>(id, layout).text.toString()

    /** Opens mobile money, picks the telco at [telco] (1 M-Pesa, 2 Equitel), enters [phone] and pays. */
    private fun pay(telco: Int, phone: String) {
        saveDetails()
        click(R.id.mobile_money_header)
        // Waits until the telco list has all three entries, so the position chosen next exists.
        waitFor { find<Spinner>(R.id.telco_spinner).adapter?.count == 3 }
        select(R.id.telco_spinner, telco)
        type(R.id.edit_phone, phone, layout)
        click(R.id.btn_mobile_pay, layout)
    }

    @Test
    fun pushPaymentSucceedsOnceTheCustomerAccepts() {
        start()
        pay(1, "0712345678")
        waitFor { shown(R.id.step2, layout) }
        // The local number 0712345678 is shown with 254 in place of the leading 0.
        assertEquals("254712345678", text(R.id.tv_phone))
        assertEquals("KES 1000.00", text(R.id.tv_subtotal))
        assertEquals("KES 30.00", text(R.id.tv_other_fees))
        // Total is subtotal plus other fees: 1000.00 + 30.00 = 1030.00; the result reports this
        // total, not the order amount.
        assertEquals("KES 1030.00", text(R.id.tv_total))

        assertTrue(gateway.acceptPush("254712345678"))
        waitFor(Duration.ofSeconds(1)) { shown(R.id.step3_4, layout) }
        assertEquals(activity.getString(R.string.mobile_money_success_msg), text(R.id.tv_money_success_fail_msg))
        val result = result(Duration.ofSeconds(1))
        val invoice = gateway.invoices.values.single()
        assertTrue(result.success)
        // The reference is "TRN" followed by the gateway's invoice number.
        assertEquals("TRN" + invoice.getString("invoiceNo"), result.transactionReference)
        assertEquals("1030.00", result.transactionAmount)
        assertEquals("KES", result.transactionCurrency)
        assertEquals("MPESA_KE", result.paymentChannel)
        assertEquals(activity.getString(R.string.checkout_success_msg), result.message)
    }

    @Test
    fun leavingDuringThePushStopsItsPolling() {
        start()
        pay(1, "0712345678")
        waitFor { shown(R.id.step2, layout) }
        // Twenty seconds of polling run before Back, so the test shows that polling already under
        // way stops.
        idle(Duration.ofSeconds(20))
        back()
        assertTrue(gateway.acceptPush("254712345678"))
        idle(Duration.ofSeconds(30))
        assertNull(activity.result)
    }

    @Test
    fun anOrderTheGatewayDoesNotInvoiceFailsWithTheOrdersAmount() {
        // An amount of 0.00 gets no invoice; the failed result still carries the order's own
        // amount and currency.
        start(ExampleActivity.AMOUNT to "0.00")
        pay(1, "0712345678")
        val result = result()
        assertFalse(result.success)
        assertEquals("0.00", result.transactionAmount)
        assertEquals("KES", result.transactionCurrency)
    }

    @Test
    fun localNumbersReachTheGatewayWithTheAreaCode() {
        for (phone in listOf("0712345678", "712345678", "254712345678")) {
            start()
            pay(1, phone)
            waitFor { shown(R.id.step2, layout) }
            // All three input forms must arrive as the same 254 number; the phone is the
            // assertion's message, and the pushes are cleared and the activity finished before the
            // next run.
            assertEquals(phone, setOf("254712345678"), gateway.pushes.keys)
            gateway.pushes.clear()
            activity.finish()
        }
    }

    @Test
    fun anOrderInAnotherCurrencyGoesThroughForex() {
        start(ExampleActivity.CURRENCY to "USD")
        pay(1, "0712345678")
        waitFor { shown(R.id.step2, layout) }
        assertTrue(shown(R.id.conversion_rate_layout, layout))
        click(R.id.conversion_rate_layout, layout)
        assertTrue(shown(R.id.conversion_rate_data, layout))
        assertEquals(listOf("USD", "KES", "129.50", "1000.00"),
            listOf(R.id.tv_from, R.id.tv_to, R.id.tv_rate, R.id.tv_amount).map { text(it) })
        // 1000.00 × 129.50 = 129500.00, plus the same 30.00 fees as in the KES case, gives
        // 129530.00.
        assertEquals("KES 129530.00", text(R.id.tv_total))
        assertEquals("129.50", gateway.bodies[Constants.INVOICE_URL]!!.getJSONObject("order").getString("forexRate"))
    }

    @Test
    fun stkModeConfirmsOnlyAfterThePaybillIsPaid() {
        start()
        pay(2, "0712345678")
        waitFor { shown(R.id.step5, layout) }
        val invoiceNo = gateway.invoices.values.single().getString("invoiceNo")
        // Equitel shows paybill instructions naming this number and the invoice number instead of
        // sending a push.
        assertTrue(text(R.id.tv_step5_instructions).contains("247000"))
        assertTrue(text(R.id.tv_step5_instructions).contains(invoiceNo))

        click(R.id.btn_confirm_payment_5, layout)
        // Confirming before paying gives only a toast and no result.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.payment_not_received_yet), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.result == null)

        // Once the invoice is paid offline, the same confirm button ends in success.
        assertTrue(gateway.payOffline(invoiceNo))
        click(R.id.btn_confirm_payment_5, layout)
        val result = result(Duration.ofSeconds(1))
        assertTrue(result.success)
        assertEquals("EQUITEL_KE", result.paymentChannel)
    }

    @Test
    fun anUnansweredPushOffersRetryAndOfflinePaymentAfterTwoMinutes() {
        start()
        pay(1, "0712345678")
        waitFor { shown(R.id.step2, layout) }
        // After 100 seconds the push is still unanswered; five-second steps then reach the point
        // where the retry and offline buttons appear.
        idle(Duration.ofSeconds(100))
        assertFalse(shown(R.id.step3_4, layout))
        waitFor(Duration.ofSeconds(5)) { shown(R.id.btn_retry, layout) }
        assertTrue(shown(R.id.btn_offline_method, layout))
        assertTrue(activity.result == null)

        click(R.id.btn_offline_method, layout)
        // The offline method opens step 5 with a different paybill number from the Equitel flow.
        assertTrue(shown(R.id.step5, layout))
        assertTrue(text(R.id.tv_step5_instructions).contains("247247"))
    }
}
