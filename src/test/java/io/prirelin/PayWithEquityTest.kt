/*
 * Plays Pay with Equity: fill enters the account, ID type, ID number and birth year and taps pay,
 * which asks the gateway for an OTP. enterOtp types the code one digit per field, and a second tap
 * pays. The tests cover success, the sixty-second resend wait, a failed resend, a wrong code and
 * the refusal of each missing detail.
 */
package io.prirelin

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class PayWithEquityTest : CheckoutTestBase() {

    private val layout get() = find<View>(R.id.pwe_detail_layout)
    /**
     * One field per digit; enterOtp types the first six characters of the code into them in order.
     */
    private val otpFields = listOf(R.id.edit_otp1, R.id.edit_otp2, R.id.edit_otp3, R.id.edit_otp4, R.id.edit_otp5, R.id.edit_otp6)

    private fun fill(account: String, idType: Int, idNumber: String, birthYear: String) {
        type(R.id.edit_account, account, layout)
        select(R.id.id_type_spinner, idType, layout)
        type(R.id.edit_id_number, idNumber, layout)
        type(R.id.edit_birth_year, birthYear, layout)
        click(R.id.btn_pay_with_equity, layout)
    }

    /** Opens Pay with Equity and fills the account details until the OTP is asked for. */
    private fun requestOtp() {
        start()
        saveDetails()
        click(R.id.pwe_header)
        // Spinner position 1 is the ID type sent as "PassportNo".
        fill("0123456789", 1, "A1234567", "1990")
        waitFor { shown(R.id.step2, layout) }
    }

    private fun enterOtp(otp: String) = otpFields.forEachIndexed { i, id -> type(id, otp[i].toString(), layout) }

    @Test
    fun theOtpPaysAndUpdatesThePayment() {
        requestOtp()
        assertEquals("PassportNo", gateway.bodies[Constants.PWE_INITIATE_URL]!!.getString("identityType"))
        // The total is the 1000.00 order plus 10.00, and the result later reports 1010.00.
        assertEquals("KES 1010.00", find<TextView>(R.id.tv_total, layout).text.toString())
        // The pay button stays hidden until the six OTP digits are entered.
        assertFalse(shown(R.id.btn_pay_with_equity, layout))

        enterOtp(gateway.currentOtp()!!)
        assertTrue(shown(R.id.btn_pay_with_equity, layout))
        click(R.id.btn_pay_with_equity, layout)
        val result = result()
        assertTrue(result.success)
        assertEquals("1010.00", result.transactionAmount)
        assertEquals("PWE", result.paymentChannel)
        // Paying also posts a payment update that marks the transaction SUCCESS.
        assertEquals("SUCCESS", gateway.bodies[Constants.PAYMENT_UPDATE_URL]!!.getJSONObject("transaction").getString("paymentStatus"))
    }

    @Test
    fun aNewCodeCanBeAskedForAfterSixtySeconds() {
        requestOtp()
        val first = gateway.currentOtp()
        assertTrue(find<TextView>(R.id.tv_pwe_resend, layout).text.startsWith("Resend code in 0"))
        // After 58 seconds the resend button is still hidden; one-second steps then reach the
        // sixty-second mark.
        idle(Duration.ofSeconds(58))
        assertFalse(shown(R.id.btn_pwe_resend, layout))
        waitFor(Duration.ofSeconds(1)) { shown(R.id.btn_pwe_resend, layout) }
        assertFalse(shown(R.id.tv_pwe_resend, layout))

        click(R.id.btn_pwe_resend, layout)
        waitFor { shown(R.id.tv_pwe_resend, layout) }
        assertFalse(shown(R.id.btn_pwe_resend, layout))
        // Resending restarts the countdown, and the gateway holds a new code.
        assertNotEquals(first, gateway.currentOtp())
    }

    @Test
    fun aFailedResendUnblocksTheScreenAndSaysSo() {
        requestOtp()
        waitFor(Duration.ofSeconds(1)) { shown(R.id.btn_pwe_resend, layout) }
        // With the gateway stopped the resend request fails; the progress overlay must clear, a
        // toast must say so and the button must stay usable.
        gateway.stop()
        click(R.id.btn_pwe_resend, layout)
        waitFor { !shown(R.id.progress_layout) }
        assertEquals(activity.getString(R.string.resend_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(shown(R.id.btn_pwe_resend, layout))
    }

    @Test
    fun aWrongOtpFailsWithTheGatewaysMessage() {
        requestOtp()
        // Adds one modulo a million and pads to six digits, so the code always differs: 123456
        // becomes 123457, and 999999 becomes 000000.
        enterOtp(((gateway.currentOtp()!!.toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
        click(R.id.btn_pay_with_equity, layout)
        val result = result()
        assertFalse(result.success)
        assertEquals("Invalid OTP", result.message)
    }

    @Test
    fun eachMissingAccountDetailIsRefused() {
        start()
        saveDetails()
        click(R.id.pwe_header)
        val required = activity.getString(R.string.required)
        fill("", 1, "A1234567", "1990")
        assertEquals(required, find<EditText>(R.id.edit_account, layout).error)
        // Position 0 is not an ID type and is refused with a toast.
        fill("0123456789", 0, "A1234567", "1990")
        assertEquals(activity.getString(R.string.select_id_type), ShadowToast.getTextOfLatestToast())
        fill("0123456789", 2, "", "1990")
        assertEquals(required, find<EditText>(R.id.edit_id_number, layout).error)
        fill("0123456789", 2, "A1234567", "")
        assertEquals(required, find<EditText>(R.id.edit_birth_year, layout).error)
        // A three-digit year is marked invalid rather than required.
        fill("0123456789", 2, "A1234567", "199")
        assertEquals(activity.getString(R.string.invalid), find<EditText>(R.id.edit_birth_year, layout).error)
        // None of the refused attempts reached the charge request.
        assertFalse(gateway.bodies.containsKey(Constants.GET_CHARGE_URL))
    }
}
