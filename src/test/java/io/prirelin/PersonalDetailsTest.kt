package io.prirelin

import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class PersonalDetailsTest : CheckoutTestBase() {

    private val headers = listOf(R.id.card_header, R.id.mobile_money_header, R.id.pwe_header, R.id.paypal_header)

    private fun headersEnabled() = headers.map { find<android.view.View>(it).isEnabled }.distinct().single()

    @Test
    fun detailsArePrefilledSavedAndReopened() {
        start()
        val countries = find<Spinner>(R.id.personal_country_spinner)
        assertEquals(listOf("Country", "Kenya", "Uganda", "United States"),
            (0 until countries.adapter.count).map { countries.adapter.getItem(it).toString() })
        assertEquals("Kenya", countries.selectedItem.toString())
        assertEquals(listOf("Jane", "Doe", "jane@doe.example", "254712345678", "3 Garden Lane", "00100"),
            listOf(R.id.edit_first_name, R.id.edit_last_name, R.id.edit_email, R.id.edit_phone, R.id.edit_address_line1,
                R.id.edit_zip_code).map { find<EditText>(it).text.toString() })
        assertFalse(headersEnabled())

        saveDetails()
        assertFalse(shown(R.id.personal_details_layout))
        assertTrue(shown(R.id.iv_personal_details))
        assertTrue(headersEnabled())

        click(R.id.details_header)
        assertTrue(shown(R.id.personal_details_layout))
        assertFalse(shown(R.id.iv_personal_details))
        assertFalse(headersEnabled())
    }

    @Test
    fun eachInvalidDetailLeavesTheFormOpenWithItsError() {
        start()
        val required = activity.getString(R.string.required)
        val invalid = activity.getString(R.string.invalid)
        val fieldCases = listOf(R.id.edit_first_name to " " to required, R.id.edit_last_name to "" to required,
            R.id.edit_email to "" to required, R.id.edit_email to "jane@" to invalid,
            R.id.edit_phone to "" to required, R.id.edit_phone to "0712-345" to invalid,
            R.id.edit_address_line1 to "" to required, R.id.edit_zip_code to "" to required)
        for ((field, expected) in fieldCases) {
            val edit = find<EditText>(field.first)
            val kept = edit.text.toString()
            edit.setText(field.second)
            saveDetails()
            assertEquals(field.second, expected, edit.error?.toString())
            assertTrue(shown(R.id.personal_details_layout))
            edit.setText(kept)
            edit.error = null
        }

        select(R.id.personal_country_spinner, 0)
        saveDetails()
        assertEquals(activity.getString(R.string.select_country), ShadowToast.getTextOfLatestToast())
        select(R.id.personal_country_spinner, 1)

        find<CheckBox>(R.id.check_accept).isChecked = false
        click(R.id.btn_save_details)
        assertEquals(activity.getString(R.string.accept_tnc), ShadowToast.getTextOfLatestToast())
        assertTrue(shown(R.id.personal_details_layout))
        assertFalse(headersEnabled())
    }

    @Test
    fun thePrivacyPolicyLinkOpensTheWebViewActivity() {
        start()
        val terms = find<CheckBox>(R.id.check_accept)
        val text = terms.text as Spanned
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals("Privacy Policy", text.substring(text.getSpanStart(link), text.getSpanEnd(link)))
        link.onClick(terms)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals(activity.getString(R.string.privacy_policy), page.title)
        assertEquals(Constants.PRIVACY_POLICY_URL, shadowOf(page.window.decorView.findViewById<android.view.ViewGroup>(
            android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl)
    }

    @Test
    fun theInfoDialogShowsTheOrderAndTheMerchant() {
        start()
        assertNull(ShadowDialog.getLatestDialog())
        click(R.id.tv_info)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val texts = listOf(R.id.tv_order_ref, R.id.tv_address, R.id.tv_phone, R.id.tv_email)
            .map { dialog.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("Order Reference: " + activity.order.orderReference, "Nairobi, Kenya", "254700000001",
            "shop@shop.example"), texts)
    }
}
