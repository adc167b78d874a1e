/*
 * Runs a full-screen checkout flow. After the merchant is authenticated and its details fetched,
 * the user saves personal details and picks one of the channels the merchant offers. The fragment
 * then chains view-model calls (channel services, an optional forex rate, charge, invoice) before
 * the payment step for card, mobile money, Pay with Equity or PayPal. Each network step is a
 * LiveData observed on the view lifecycle, and each observer starts the next step. Shared state
 * lives in CheckoutViewModel: the open section, the channel code and the parsed JSON replies.
 * Every finished outcome goes through passResult.
 */
package io.prirelin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator

import io.prirelin.models.Authentication
import io.prirelin.models.CheckoutResult
import io.prirelin.models.Country
import io.prirelin.models.MobileMoneyDetails
import io.prirelin.models.Order
import io.prirelin.models.PersonalDetails
import io.prirelin.models.PweDetails
import io.prirelin.models.Telco
import io.prirelin.util.Util

import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements View.OnClickListener so one onClick handles section headers and pay buttons; it is
 * shown through start and expects its arguments bundle to carry the order and authentication
 * objects.
 */
internal class CheckoutFragment : Fragment(), View.OnClickListener {

    /**
     * Scoped to this fragment through ViewModelProvider in onAttach, so the flow state it holds
     * outlives recreation of the view.
     */
    private lateinit var viewModel : CheckoutViewModel
    /**
     * Assigned only on the first complete pass of populateMobileMoney; its isInitialized state
     * marks that mobile-money setup has already run.
     */
    private lateinit var mobileMoneyCountrySpinner : Spinner
    /**
     * Assigned in setTelcoList each time services for a mobile country arrive.
     */
    private lateinit var telcoSpinner : Spinner
    /**
     * Overlay shown while a request runs; most success and failure paths hide it again.
     */
    private lateinit var progressLayout : RelativeLayout
    /**
     * Holds the payment channel headers; enableDisablePaymentOptions dims only some of its
     * children by index.
     */
    private lateinit var paymentOptionsContainer : LinearLayout
    /**
     * Personal details inputs, prefilled from the order and checked in validatePersonalDetails.
     */
    private lateinit var editFirstName: EditText
    private lateinit var editLastName: EditText
    private lateinit var editEmail: EditText
    private lateinit var editPhone: EditText
    private lateinit var editAddressLine1: EditText
    private lateinit var editZipCode: EditText
    private lateinit var personalCountrySpinner: Spinner
    /**
     * Acceptance checkbox whose label carries the privacy policy link.
     */
    private lateinit var checkAccept : CheckBox
    private lateinit var personalDetailsLayout: LinearLayout
     /**
      * Left non-private, so objects given this fragment, such as the web view clients built with
      * this, can reach it; it shows the hosted card payment page.
      */
     lateinit var webView: WebView
     /**
      * Looked up from pci_auth_web_view in onCreateView and, like webView, reachable from outside
      * the class.
      */
     lateinit var newView: WebView
    private lateinit var printWebView: WebView

    /**
     * Main-thread handler shared by both polling loops and the delayed success result;
     * onDestroyView clears every pending callback on it.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Argument keys written by start and read back in onAttach.
     */
    private val ORDER = "ORDER"
    private val AUTHENTICATION = "AUTHENTICATION"

    /**
     * Counts down the one-minute wait before a Pay with Equity OTP can be resent; replaced on each
     * restart and cancelled in onDestroy.
     */
    private var resendCountDownTimer : CountDownTimer? = null
    /**
     * Overall checkout time limit, started after the merchant credentials are saved; when it
     * finishes, the timeout dialog appears.
     */
    private var paymentCountDownTimer : CountDownTimer? = null

    /**
     * The countdown text and resend button swap places when the resend timer finishes or a new OTP
     * is issued.
     */
    private lateinit var tvResend : TextView
    private lateinit var btnResend : MaterialButton
    private lateinit var btnPayWithEquity : MaterialButton
    /**
     * Receives the remaining-time text, with its last five characters in bold, from the payment
     * timer.
     */
    private lateinit var tvTimeLimit : TextView

    /**
     * Registered while the fragment is being constructed, as the Activity Result API needs
     * registration before the fragment starts; whatever the custom tab returns, a cancel included,
     * the callback goes on to check and capture the PayPal order.
     */
    private val paypalResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            capturePayPalPayment()
        }

    /**
     * Turns a fixed character range of the acceptance text into a link that opens the privacy
     * policy in WebViewActivity.
     */
    private fun makePrivacyClickable() {
        val privacyText = SpannableString(getString(R.string.accept_privacy_policy))
        val privacyPolicySpan = object: ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.launch(
                    requireContext(),
                    getString(R.string.privacy_policy),
                    Constants.PRIVACY_POLICY_URL
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
                ds.linkColor = resources.getColor(R.color.checkout_blue)
            }
        }

        // Characters 13 through 26 become the link, so the string resource must be at least 27
        // characters long or setSpan throws; changing the text means revisiting these offsets.
        privacyText.setSpan(privacyPolicySpan, 13, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        checkAccept.text = privacyText
        // LinkMovementMethod lets taps on the span reach its onClick instead of only toggling the
        // checkbox.
        checkAccept.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Fills a shared header layout with the channel's icon and title, makes it visible and routes
     * its clicks to onClick, where the header id selects the branch.
     */
    private fun showPaymentMethod(@IdRes headerId : Int, @DrawableRes iconId : Int, @StringRes titleId : Int) {
        val view = requireView().findViewById<ViewGroup>(headerId)
        view.findViewById<ImageView>(R.id.iv_payment_option).setImageResource(iconId)
        view.findViewById<TextView>(R.id.tv_payment_option).setText(titleId)
        show(view)
        view.setOnClickListener(this)
    }

    /**
     * Runs three dependent steps in order: fetch the certificate, authenticate the merchant, then
     * save the app credentials; each step starts only inside the observer of the one before.
     */
    private fun authenticateMerchant() {
        viewModel.fetchCertificate().observe(viewLifecycleOwner) {
            viewModel.authenticateMerchant().observe(viewLifecycleOwner) {authResult ->
                if (!authResult) {
                    passResult(false)
                }
                viewModel.getAppCredentials().observe(viewLifecycleOwner) {saveResult ->
                    if (saveResult) {
                        // The checkout clock starts only once credentials are saved, and merchant
                        // details are fetched right after.
                        startPaymentTimer()
                        getMerchantDetails()
                    } else {
                        // If the credentials are not saved, checkout fails before the timer
                        // starts.
                        passResult(false)
                    }
                }
            }
        }
    }

    /**
     * Loads all countries for the personal details form only when the list holds a single entry,
     * the hint at position 0. It then fills the spinner and opens the form; with a longer list
     * nothing here runs.
     */
    private fun populatePersonalCountry() {
        if (viewModel.allCountries.size == 1) {
            show(progressLayout)
            viewModel.getCountries(null).observe(viewLifecycleOwner) {
                gone(progressLayout)
                val adapter = SpinnerHintAdapter(requireContext(), R.layout.spinner_item, viewModel.allCountries)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                personalCountrySpinner.adapter = adapter
                showPersonalDetails()
            }
        }
    }

    /**
     * Sets up the mobile-money country spinner once per view, since the isInitialized check skips
     * it afterwards. If the country list holds only its first entry, it fetches countries for the
     * mobile channel and calls itself again with shouldFetch false. The second pass therefore
     * builds the spinner even if the fetch added nothing.
     */
    private fun populateMobileMoney(shouldFetch: Boolean = true) {
        if (!this::mobileMoneyCountrySpinner.isInitialized) {
            if (viewModel.mobileCountries.size == 1 && shouldFetch) {
                show(progressLayout)
                viewModel.getCountries(Constants.MOBILE_CHANNEL_CODE).observe(viewLifecycleOwner) {
                    gone(progressLayout)
                    populateMobileMoney(false)
                }
                return
            }

            mobileMoneyCountrySpinner = requireView().findViewById<Spinner>(R.id.mobile_money_country_spinner)
            val adapter = SpinnerHintAdapter(requireContext(), R.layout.spinner_item, viewModel.mobileCountries)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            mobileMoneyCountrySpinner.adapter = adapter

            mobileMoneyCountrySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Position 0 is the hint, so only a real country triggers a services request.
                    // The reply fills the telco spinner because channelCode is already the mobile
                    // channel.
                    if (position > 0) {
                        getChannelServices(viewModel.mobileCountries[position].code, null)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }

            // Preselects the country whose name equals the country saved with the personal
            // details; with no match the spinner stays on the hint.
            val index = viewModel.mobileCountries.indexOfFirst {
                it.name == viewModel.personalDetails.country
            }
            if (index != -1) {
                mobileMoneyCountrySpinner.setSelection(index)
            }
        }
    }

    /**
     * Accordion: at most one detail section is open, and its id is kept in the view model. Returns
     * false and does nothing when the requested section is already open, and 0 closes the open
     * section without opening another. Example: with card_detail_layout open, asking for
     * mobile_money_detail_layout hides the card section, shows the mobile one and fills its
     * subtotal.
     */
    private fun expandLayout(@IdRes id: Int) : Boolean {
        if (id == viewModel.expandedLayoutId) {
            return false
        }
        val rootView = requireView()

        // 0 means nothing is open, so there is no section to hide.
        if (viewModel.expandedLayoutId != 0) {
            gone(rootView.findViewById(viewModel.expandedLayoutId))
        }

        if (id != 0) {
            val view = rootView.findViewById<View>(id)
            show(view)

            // Only sections that contain an amount_info_layout get their subtotal written.
            val amountInfoLayout = view.findViewById<View>(R.id.amount_info_layout)
            if (amountInfoLayout != null) {
                populateAmount(amountInfoLayout)
            }
        }

        viewModel.expandedLayoutId = id
        return true
    }

    /**
     * Parses the merchant response, renders it, then loads the countries for personal details; any
     * parse or missing-key exception ends checkout as failed.
     */
    private fun getMerchantDetails() {
        viewModel.getMerchantDetails().observe(viewLifecycleOwner) {
            try {
                viewModel.merchantDetailsJson = JSONObject(it)
                setMerchantDetails()

                // getBoolean throws if data lacks a boolean supportSecureMode, and the catch below
                // turns that into a failed result; the value itself is not kept.
                viewModel.merchantDetailsJson!!.getJSONObject("data").getBoolean("supportSecureMode")
                populatePersonalCountry()

            } catch (e : Exception) {
                e.printStackTrace()
                passResult(false)
            }
        }
    }

    /**
     * Sets the company name at once and loads the logo off the main thread. It then lists the
     * payment channels synchronously, so the channel headers exist before the logo arrives.
     */
    private fun setMerchantDetails() {
        val scrollView = requireView().findViewById<ScrollView>(R.id.scroll_view)
        val ivLogo = requireView().findViewById<ImageView>(R.id.iv_logo)
        val tvTitle = requireView().findViewById<TextView>(R.id.tv_equity_title)
        tvTitle.text = viewModel.merchantDetailsJson!!.optJSONObject("data")
            .optString("companyName")

        // A one-task executor is created per call; calling shutdown right after execute still lets
        // the queued download finish, then releases the thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            var bitmap : Bitmap? = null
            try {
                val logoUrl = viewModel.merchantDetailsJson!!.optJSONObject("data")
                    .optString("merchantLogo")
                // Any failure, including an empty or malformed logo URL, leaves bitmap null, which
                // clears the image but still reveals the scroll view.
                bitmap = URL(logoUrl).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Views may only be touched on the main thread, so the result is posted back through
            // the main-looper handler.
            handler.post {
                ivLogo.setImageBitmap(bitmap)
                show(scrollView)
            }
        }
        executor.shutdown()

        showPaymentChannels()
    }

    /**
     * Shows a header for each known channel code in the merchant configuration; an empty channel
     * list fails checkout, and unknown codes are skipped.
     */
    private fun showPaymentChannels() {
        val array : JSONArray = viewModel.merchantDetailsJson!!.optJSONObject("data")
            .optJSONObject("serviceConfiguration").optJSONArray("channels")

        if (array.length() == 0) {
            passResult(false)
            return
        }

        for (i in 0 until array.length()) {
            // When Searching for String in array, use optString instead of getString
            val code = array.optJSONObject(i).optString("code")
            if (code.equals(Constants.CARD_CHANNEL_CODE)) {
                showPaymentMethod(R.id.card_header, R.drawable.card_icon, R.string.card)
            } else if (code.equals(Constants.MOBILE_CHANNEL_CODE)) {
                showPaymentMethod(R.id.mobile_money_header, R.drawable.mobile_money_icon, R.string.mobile_money)
            } else if (code == Constants.PWE_CHANNEL_CODE) {
                showPaymentMethod(R.id.pwe_header, R.drawable.equity_logo, R.string.pwe)
            } else if (code == Constants.PAYPAL_CHANNEL_CODE) {
                showPaymentMethod(R.id.paypal_header, R.drawable.paypal_icon, R.string.paypal)
            }
        }
    }

    /**
     * Asks the view model to verify the signature and, on any non-null reply, loads the personal
     * details countries.
     */
    private fun verifySignature() {

        viewModel.verifySignature().observe(viewLifecycleOwner) {
            if (it != null) {
                populatePersonalCountry()
            }
        }
    }

    /**
     * Single exit for finished checkouts: builds a CheckoutResult, hands it to the host activity
     * if it implements CheckoutResultListener, and removes this fragment.
     */
    private fun passResult(isSuccess: Boolean) {
        gone(progressLayout)

        var amount : String? = null
        var currency : String? = null
        var serviceCode : String ?= null

        // Amount and currency come from the first invoice when one exists and has amountDue.
        // Otherwise the order's own values are used, so failures before invoicing still report the
        // order amount.
        if (viewModel.isInvoiceInitialized()) {
            val invoice = viewModel.invoiceJson.optJSONObject("data")
                .optJSONArray("invoice")
                .optJSONObject(0)

            if (invoice?.has("amountDue") == true) {
                amount = invoice.getString("amountDue")
                currency = invoice.getString("currency")
            }

            // Service code is taken from the first merchant entry of the invoice and stays null
            // before an invoice exists.
            serviceCode = viewModel.invoiceJson.optJSONObject("data")
                .optJSONArray("merchants").optJSONObject(0)?.optString("serviceCode")
        }

        // On failure, an error message stored in the view model, such as the timeout text, takes
        // precedence over the generic failure text.
        val result = CheckoutResult(isSuccess,
            viewModel.order.orderReference,
            viewModel.transactionReference,
            viewModel.transactionDate,
            amount ?: viewModel.order.amount,
            currency ?: viewModel.order.currency,
            serviceCode,
            if (isSuccess) getString(R.string.checkout_success_msg)
                else (viewModel.errorMsg ?: getString(R.string.checkout_fail_msg)))

        (activity as? CheckoutResultListener)?.onResult(result)
        // commitAllowingStateLoss lets the removal go through even after the host has saved its
        // state; the removal is then not recorded in that saved state.
        parentFragmentManager.beginTransaction()
            .remove(this)
            .commitAllowingStateLoss()
    }

    /**
     * Dims and disables or restores the payment headers. It touches only children at even indices
     * below childCount - 1, and each must hold the four header views, because the lookups are not
     * null-checked. With 7 children, indices 0, 2 and 4 change and 6 does not.
     */
    private fun enableDisablePaymentOptions(isEnable : Boolean) {
        val alpha = if (isEnable) 1.0f else 0.2f
        for (i in 0 until paymentOptionsContainer.childCount - 1) {
            if (i % 2 == 0) {
                val v: View = paymentOptionsContainer.getChildAt(i)
                v.findViewById<ImageView>(R.id.iv_payment_option)
                    .alpha = alpha
                v.findViewById<TextView>(R.id.tv_payment_option)
                    .alpha = alpha
                v.findViewById<ImageView>(R.id.iv_down_arrow)
                    .alpha = alpha
                v.findViewById<View>(R.id.iv_divider)
                    .alpha = alpha
                v.isEnabled = isEnable
            }
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, marking that field or
     * showing a toast, so each tap reports one problem. Only when every check passes are the
     * trimmed values and the chosen country stored in the view model.
     */
    private fun validatePersonalDetails() : Boolean {
        if (editFirstName.text.trim().isEmpty()) {
            editFirstName.error = getString(R.string.required)
            return false
        }

        if (editLastName.text.trim().isEmpty()) {
            editLastName.error = getString(R.string.required)
            return false
        }

        // Email and phone report "required" when blank and "invalid" otherwise.
        if (!Patterns.EMAIL_ADDRESS.matcher(editEmail.text).matches()) {
            editEmail.error = getString(if(editEmail.text.isBlank()) R.string.required else R.string.invalid)
            return false
        }

        if (!Util.isValidMobile(editPhone.text.toString())) {
            editPhone.error = getString(if (editPhone.text.isBlank()) R.string.required else R.string.invalid)
            return false
        }

        if (editAddressLine1.text.trim().isEmpty()) {
            editAddressLine1.error = getString(R.string.required)
            return false
        }

        if (editZipCode.text.trim().isEmpty()) {
            editZipCode.error = getString(R.string.required)
            return false
        }

        // Position 0 is the hint entry, not a country.
        if (personalCountrySpinner.selectedItemPosition == 0) {
            Toast.makeText(context, R.string.select_country, Toast.LENGTH_SHORT).show()
            return false
        }

        if (!checkAccept.isChecked) {
            Toast.makeText(context, R.string.accept_tnc, Toast.LENGTH_SHORT).show()
            return false
        }

        // The selected item is cast to Country, so the personal country spinner must hold Country
        // objects.
        val personalDetails = PersonalDetails(editFirstName.text.toString().trim(),
            editLastName.text.toString().trim(),
            editEmail.text.toString().trim(),
            editPhone.text.toString().trim(),
            editAddressLine1.text.toString().trim(),
            editZipCode.text.toString().trim(),
            (personalCountrySpinner.selectedItem as Country).code,
            (personalCountrySpinner.selectedItem as Country).alpha2Code,
            (personalCountrySpinner.selectedItem as Country).name
            )

        viewModel.personalDetails = personalDetails
        return true
    }

    /**
     * Card payment skips the services, charge and invoice chain and goes straight to validating
     * the hosted checkout.
     */
    private fun onCardPayClicked(v: View?) {
        viewModel.channelCode = Constants.CARD_CHANNEL_CODE
        mpgsHostedCheckoutValidatePayment()
    }

    /**
     * Validates country, telco and phone, rewrites the phone number to start with the country's
     * area code, stores the mobile money details, and starts the charge calculation for the chosen
     * telco.
     */
    private fun onMobilePayClicked(v: View?) {
        val mobileMoneyCountrySpinner = requireView().findViewById<Spinner>(R.id.mobile_money_country_spinner)
        val telcoSpinner = requireView().findViewById<Spinner>(R.id.telco_spinner)

        val edtPhone = requireView().findViewById<LinearLayout>(R.id.mobile_money_detail_layout)
            .findViewById<EditText>(R.id.edit_phone)

        if (mobileMoneyCountrySpinner.selectedItemPosition < 1) {
            Toast.makeText(context, R.string.select_country, Toast.LENGTH_SHORT).show()
            return
        }

        if (telcoSpinner.selectedItemPosition < 1) {
            Toast.makeText(context, R.string.select_telco, Toast.LENGTH_SHORT).show()
            return
        }

        if (edtPhone.text.isBlank()) {
            edtPhone.error = getString(R.string.required)
            return
        }

        // Disables the tapped pay button, so another tap cannot start a second charge while this
        // one runs.
        v?.isEnabled = false

        // telcoList index 0 is the placeholder added in setTelcoList, so spinner positions map
        // straight onto list indices.
        val telco = viewModel.telcoList!![telcoSpinner.selectedItemPosition]

        // Make sure phone number starts with country area code.
        val enteredPhoneNo = edtPhone.text.toString().trim()
        var phoneNo = enteredPhoneNo
        // The position is read from the field set in populateMobileMoney, which refers to the same
        // spinner view as the local lookup above.
        val areaCode = viewModel.mobileCountries[this.mobileMoneyCountrySpinner.selectedItemPosition]
            .areaCode
        // Worked example with area code 99: 0123 becomes 99123 by replacing the leading zero, 123
        // becomes 99123 by prefixing, and 99123 is kept as it is.
        if (!enteredPhoneNo.startsWith(areaCode)) {
            if (enteredPhoneNo.startsWith("0")) {
                // replaceFirst with a String argument matches literally, and after the startsWith
                // check the first zero is the leading one.
                phoneNo = enteredPhoneNo.replaceFirst("0", areaCode)
            } else {
                phoneNo = areaCode + enteredPhoneNo
            }
        }

        viewModel.mobileMoneyDetails =
            MobileMoneyDetails((mobileMoneyCountrySpinner.selectedItem as Country).code,
                telco.code,
                phoneNo
            )

        // The telco code doubles as the service code to look up in servicesJson.
        getForexOrCharge(telco.code)
    }

    /**
     * Fetches and stores services for a country, or for all countries when countryCode is null.
     * For the mobile channel it fills the telco spinner and waits for the user; for other channels
     * it goes straight on to the charge for serviceCode.
     */
    private fun getChannelServices(countryCode: String?, serviceCode: String?) {
        show(progressLayout)

        viewModel.getChannelServices(countryCode).observe(viewLifecycleOwner) {
            try {

                viewModel.servicesJson = JSONObject(it)

                // channelCode must already be set by the caller, since it decides which branch
                // runs.
                if (viewModel.channelCode == Constants.MOBILE_CHANNEL_CODE) {
                    gone(progressLayout)
                    val array = viewModel.servicesJson.optJSONObject("data").optJSONArray("services")
                    setTelcoList(array)
                } else {
                    getForexOrCharge(serviceCode)
                }

            } catch (e: Exception) {
                passResult(false)
            }
        }
    }

    /**
     * Finds the chosen service and compares its currency with the order currency. A missing or
     * null-valued service currency, or the same currency, goes straight to the charge with no
     * forex step; otherwise a forex rate is fetched first. A missing service or order currency
     * ends checkout as failed.
     */
    private fun getForexOrCharge(serviceCode: String?) {
        try {
            viewModel.serviceJson = getServiceJson(viewModel.servicesJson, serviceCode)
                ?: throw NullPointerException("Service JSON cannot be Null")
            val serviceCurrency = viewModel.serviceJson.optString("currency")
            val orderCurrency = viewModel.merchantDetailsJson!!.getJSONObject("data")
                .getJSONObject("orderInfo").getString("currency")

            // For example, order currency A with service currency B fetches the A to B rate, while
            // A with A charges in A directly.
            if (Util.isJsonStringNull(serviceCurrency) || orderCurrency == serviceCurrency) {
                getCharge(null, orderCurrency)
            } else {
                getForexRate(orderCurrency, serviceCurrency)
            }
        } catch (e: Exception) {
            passResult(false)
        }
    }

    /**
     * Builds the telco list from the services, keeping only the two supported mobile service codes
     * after a placeholder at index 0. The list is stored in the view model so onMobilePayClicked
     * can map spinner positions back to telcos.
     */
    private fun setTelcoList(services : JSONArray) {
        telcoSpinner = requireView().findViewById<Spinner>(R.id.telco_spinner)

        val telcoList = mutableListOf<Telco>()
        telcoList.add(Telco("telco", "Telco Provider"))

        for (i in 0 until services.length()) {
            val service = services.optJSONObject(i)

            val serviceCode = service.optString("code")
            if (serviceCode == Constants.MPESA_SERVICE_CODE || serviceCode == Constants.EQUITEL_SERVICE_CODE) {
                val serviceName = service.optString("name")

                telcoList.add(Telco(serviceCode, serviceName))
            }
        }
        viewModel.telcoList = telcoList

        val adapter = SpinnerHintAdapter(requireContext(), R.layout.spinner_item, telcoList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        telcoSpinner.adapter = adapter
    }

    /**
     * Fetches the rate from the order currency to the service currency and passes the parsed reply
     * on to getCharge.
     */
    private fun getForexRate(fromCurrency : String, finalCurrency : String) {
        viewModel.getForexRate(fromCurrency, finalCurrency).observe(viewLifecycleOwner) {
            try {
                getCharge(JSONObject(it), finalCurrency)
            } catch (e : Exception) {
                passResult(false)
            }

        }
    }

    /**
     * Gets the charge, decrypts the reply's data field into chargeJson, writes fees and total into
     * the open section's amount panel, then creates the invoice. The open section must contain
     * amount_info_layout; otherwise the non-null assertion throws and checkout fails.
     */
    private fun getCharge(forexRate: JSONObject?, finalCurrency: String) {
        viewModel.getCharge(forexRate).observe(viewLifecycleOwner) {
            try {
                val response = JSONObject(it)
                val encryptedText = response.optString("data")

                viewModel.chargeJson = JSONObject(Util.decryptData(encryptedText))
                val amountInfoLayout = view?.findViewById<View>(viewModel.expandedLayoutId)
                    ?.findViewById<View>(R.id.amount_info_layout)
                amountInfoLayout!!.findViewById<TextView>(R.id.tv_other_fees)
                    .text = "$finalCurrency ${viewModel.chargeJson!!.optString("charge")}"
                amountInfoLayout.findViewById<TextView>(R.id.tv_total)
                    .text = "$finalCurrency ${viewModel.chargeJson!!.optString("actualAmount")}"

                setConversionRateData(forexRate, amountInfoLayout)

                // With no forex step, the rate sent to the invoice is 1.0.
                val finalForexRate = forexRate?.optJSONObject("data")?.optString("rate") ?: "1.0"

                createInvoice(finalForexRate, finalCurrency)
            } catch (e: Exception) {
                e.printStackTrace()
                passResult(false)
            }
        }
    }

    /**
     * Hides the conversion panel when there was no forex step. Otherwise it fills the panel from
     * the forex data, and a tap on the panel toggles the detail rows.
     */
    private fun setConversionRateData(forexRate : JSONObject?, amountInfoView : View) {
        val conversionRateLayout = amountInfoView.findViewById<View>(R.id.conversion_rate_layout)
        if (forexRate == null) {
            gone(conversionRateLayout)
            return
        }

        show(conversionRateLayout)

        val conversionRateData = conversionRateLayout.findViewById<View>(R.id.conversion_rate_data)

        val tvFrom = conversionRateData.findViewById<TextView>(R.id.tv_from)
        val tvTo = conversionRateData.findViewById<TextView>(R.id.tv_to)
        val tvRate = conversionRateData.findViewById<TextView>(R.id.tv_rate)
        val tvAmount = conversionRateData.findViewById<TextView>(R.id.tv_amount)

        val forexData = forexRate.optJSONObject("data")
        tvFrom.text = forexData.optString("fromCurrency")
        tvTo.text = forexData.optString("toCurrency")
        tvRate.text = forexData.optString("rate")
        tvAmount.text = forexData.optString("fromAmount")

        conversionRateLayout.setOnClickListener {
            if (conversionRateData.visibility == View.VISIBLE) {
                gone(conversionRateData)
            } else {
                show(conversionRateData)
            }
        }
    }

    /**
     * Creates the invoice in the final currency and dispatches on channelCode to that channel's
     * payment step; an invoice array with no entries fails checkout.
     */
    private fun createInvoice(forexRate: String, finalCurrency: String) {
        viewModel.createInvoice(finalCurrency, forexRate).observe(viewLifecycleOwner) {
            try {
                viewModel.invoiceJson = JSONObject(it)

                gone(progressLayout)
                val invoiceCount = viewModel.invoiceJson.optJSONObject("data")
                    .optJSONArray("invoice").length()
                if (invoiceCount == 0) {
                    passResult(false)
                    return@observe
                }

                when (viewModel.channelCode) {
                    Constants.CARD_CHANNEL_CODE -> mpgsHostedCheckoutValidatePayment()

                    Constants.MOBILE_CHANNEL_CODE -> {
                        // mno_mode picks the flow: STK shows offline paybill instructions, while
                        // PUSH and BOTH send a prompt to the phone; any other value leaves the
                        // section as it is.
                        val mnoMode = viewModel.serviceJson.optJSONObject("serviceOtherDetails").optString("mno_mode")
                        when (mnoMode) {
                            "STK" -> stkInstructions()
                            "PUSH", "BOTH" -> stkPush()
                        }
                    }

                    // PayPal waits here for the user to tap the PayPal button, which calls
                    // createPayPalOrder.
                    Constants.PAYPAL_CHANNEL_CODE -> gone(progressLayout)

                    Constants.PWE_CHANNEL_CODE -> initiatePweRequest()
                }

            }
            catch (e : Exception) {
                e.printStackTrace()
                passResult(false)
            }
        }
    }

    /**
     * Reports the view model's direct authorisation result as the checkout outcome.
     */
    private fun directAuthorize() {
        viewModel.directAuthorizePay().observe(viewLifecycleOwner) {
            passResult(it)
        }
    }

    /**
     * First hosted card step. A true status moves on to creating the payment; a false status shows
     * the server message and closes the fragment without reporting a result.
     */
    private fun mpgsHostedCheckoutValidatePayment() {
        show(progressLayout)
        viewModel.mpgsHostedCheckoutValidatePayment().observe(viewLifecycleOwner) {
            try {
                val response = JSONObject(it)
                val status = response.getBoolean("status")
                if (status) {
                    gone(progressLayout)
                    Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show()
                    mpgsHostedCheckoutCreatePayment()
                } else {
                    Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show()
                    closeFragment()
                }
            } catch (e: Exception) {
                passResult(false)
            }
        }
    }

    /**
     * Second hosted card step: on a true status it prepares the web view, loads the payment link
     * and starts polling the payment state. A false status closes the fragment without a result,
     * while a parse error or an empty link fails checkout.
     */
    private fun mpgsHostedCheckoutCreatePayment() {
        show(progressLayout)
        viewModel.mpgsHostedCheckoutCreatePayment().observe(viewLifecycleOwner) {
            try {
                val response = JSONObject(it)
                val status = response.getBoolean("status")
                if (status) {
                    gone(progressLayout)
                    Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show()

                    show(webView)
                    webView.requestFocus()
                    webView.webViewClient = CheckoutWebViewClient(this)
                    val ws = webView.settings
                    ws.loadWithOverviewMode = true
                    ws.useWideViewPort = true
                    // JavaScript, DOM storage and the database are switched on for the hosted
                    // page.
                    ws.javaScriptEnabled = true
                    ws.domStorageEnabled = true
                    ws.databaseEnabled = true
                    ws.allowContentAccess = true
                    ws.loadsImagesAutomatically = true
                    ws.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    ws.javaScriptCanOpenWindowsAutomatically = true
                    // With multiple windows supported, window-open requests go to the
                    // WebChromeClient set below instead of loading in place.
                    ws.setSupportMultipleWindows(true)
                    webView.canGoBackOrForward(0)

                } else {
                    Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show()
                    closeFragment()
                    return@observe
                }
            } catch (e: Exception) {
                passResult(false)
                return@observe
            }
            try {
                val data = JSONObject(it).optJSONObject("data")
                val paymentLink = data.optString("payment_link")
                if (paymentLink.isNotEmpty()) {
                    webView.webChromeClient = CheckoutChromeClient(this)
                    webView.loadUrl(paymentLink)
                    // Polling starts only while the view still exists, because each poll observes
                    // viewLifecycleOwner.
                    view?.also {
                        mpgsHostedCheckoutQueryPayment(5000, 0)
                    }
                } else {
                    passResult(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                passResult(false)
            }
        }
    }

    /**
     * Polls the hosted card payment: the first query runs after delay and later ones every 10
     * seconds, with totalDelay summing the waits. Once totalDelay reaches 300000 ms it gives up
     * with a failure. Traced from (5000, 0): queries run at totals 0, 5000, 15000 and so on up to
     * 295000, 31 in all, and the next call, carrying 305000, fails.
     */
    private fun mpgsHostedCheckoutQueryPayment(delay: Long, totalDelay: Long, executeFinalCheck: Boolean = false) {
        if (totalDelay < 300000) {
            handler.postDelayed({
                viewModel.mpgsHostedCheckoutQueryPayment().observe(viewLifecycleOwner) {
                    try {
                        val response = JSONObject(it)
                        val status = response.getBoolean("status")
                        if (status) {
                            val data = response.getJSONObject("data")
                            val state = data.getString("state")
                            // Only state SUCCESS ends polling with success; any other state or a
                            // false status schedules another query, while an unparsable reply
                            // fails at once.
                            if (state == "SUCCESS") {
                                Toast.makeText(
                                    context,
                                    response.getString("message"),
                                    Toast.LENGTH_SHORT
                                ).show()
                                passResult(true)
                            } else {
                                mpgsHostedCheckoutQueryPayment(10000, totalDelay + delay)
                            }
                        } else {
                            mpgsHostedCheckoutQueryPayment(10000, totalDelay + delay)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        passResult(false)
                    }
                }

            }, delay)
        } else {
            passResult(false)
        }
    }

    /**
     * Shows the waiting step with the phone number, blocks header clicks and asks the view model
     * to push a payment prompt; on success it polls the order status, otherwise checkout fails.
     */
    private fun stkPush() {
        val mobileMoneyDetailLayout = requireView().findViewById<LinearLayout>(R.id.mobile_money_detail_layout)
        val step1 = mobileMoneyDetailLayout.findViewById<LinearLayout>(R.id.step1)
        val step2 = mobileMoneyDetailLayout.findViewById<LinearLayout>(R.id.step2)
        val tvPhone = step2.findViewById<TextView>(R.id.tv_phone)
        val progress = step2.findViewById<CircularProgressIndicator>(R.id.progress)

        gone(step1)
        show(step2)
        tvPhone.text = viewModel.mobileMoneyDetails.phoneNo
        progress.show()

        // Set before the push so the user cannot switch sections while the prompt is pending;
        // checkOrderStatus clears it on timeout or after an unconfirmed final check.
        viewModel.disableHeaderClicks = true

        viewModel.stkPush().observe(viewLifecycleOwner) {
            if (it) {
                checkOrderStatus(5000, 0)
            } else {
                passResult(false)
            }
        }
    }

    /**
     * Shows offline payment instructions and waits for the user to confirm; confirming runs one
     * immediate order check rather than a polling loop.
     */
    private fun stkInstructions() {
        val mobileMoneyDetailLayout = requireView().findViewById<LinearLayout>(R.id.mobile_money_detail_layout)
        val step1 = mobileMoneyDetailLayout.findViewById<LinearLayout>(R.id.step1)
        val step5 = mobileMoneyDetailLayout.findViewById<LinearLayout>(R.id.step5)
        val tvInstructions = step5.findViewById<TextView>(R.id.tv_step5_instructions)

        gone(step1)
        show(step5)
        tvInstructions.text = getMobileMoneyInstructionsText()
        step5.findViewById<MaterialButton>(R.id.btn_confirm_payment_5)
            .setOnClickListener {
                show(progressLayout)
                viewModel.disableHeaderClicks = true
                checkOrderStatus(0, 0, true)
            }
    }

    /**
     * Polls the order status every 10 seconds after an initial delay, with totalDelay summing the
     * waits up to 120000 ms. Traced from (5000, 0): queries run at totals 0, 5000, 15000 and so on
     * up to 115000, 13 in all, and the call carrying 125000 shows the retry and offline options.
     * With executeFinalCheck true, a negative answer stops at once with a toast.
     */
    private fun checkOrderStatus(delay: Long, totalDelay: Long, executeFinalCheck: Boolean = false) {
        if (totalDelay < 120000) {
            handler.postDelayed({
                viewModel.queryOrderStatus().observe(viewLifecycleOwner) {
                    try {
                        val response = JSONObject(it)
                        val status = response.getBoolean("status")
                        if (status) {
                            val invoice = response.optJSONObject("data").optJSONObject("invoice")
                            val transaction = invoice.optJSONObject("transaction")
                            // The transaction reference and date are kept so passResult can
                            // include them.
                            viewModel.transactionReference = transaction.optString("tranRef")
                            viewModel.transactionDate = transaction.optString("tranDate")

                            val mobileMoneyDetailLayout =
                                requireView().findViewById<LinearLayout>(R.id.mobile_money_detail_layout)
                            val step2 = mobileMoneyDetailLayout.findViewById<LinearLayout>(R.id.step2)
                            val step34 =
                                mobileMoneyDetailLayout.findViewById<ConstraintLayout>(R.id.step3_4)
                            val step4Icon = step34.findViewById<ImageView>(R.id.iv_success_fail)
                            val step4Title =
                                step34.findViewById<TextView>(R.id.tv_money_success_fail_msg)

                            gone(step2)
                            val step5 = mobileMoneyDetailLayout.findViewById<View>(R.id.step5)
                            gone(step5)
                            show(step34)

                            step4Icon.setImageResource(R.drawable.confirm_icon)
                            step4Title.setText(R.string.mobile_money_success_msg)

                            // The success screen stays for two seconds before the result is
                            // reported; onDestroyView drops this callback if the view goes first.
                            handler.postDelayed({
                                passResult(true)
                            }, 2000)

                        } else {
                            if (executeFinalCheck) {
                                // Headers become clickable again so the user can choose another
                                // channel.
                                viewModel.disableHeaderClicks = false

                                gone(progressLayout)
                                Toast.makeText(context, R.string.payment_not_received_yet, Toast.LENGTH_SHORT).show()
                            } else {
                                checkOrderStatus(10000, totalDelay + delay)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        passResult(false)
                    }
                }
            }, delay)
        } else { // 2 minutes elapsed. Stop checking
            // Past the limit it stops polling and offers a retry, which restarts the full window
            // from zero, or the offline instructions with a one-shot check.
            viewModel.disableHeaderClicks = false

            val mobileMoneyDetailLayout = requireView().findViewById<LinearLayout>(R.id.mobile_money_detail_layout)
            val step2 = mobileMoneyDetailLayout.findViewById<LinearLayout>(R.id.step2)
            val step34 = mobileMoneyDetailLayout.findViewById<ConstraintLayout>(R.id.step3_4)
            val step5 = mobileMoneyDetailLayout.findViewById<LinearLayout>(R.id.step5)
            val btnRetry = step34.findViewById<MaterialButton>(R.id.btn_retry)
            val btnSeeOfflineInstructions = step34.findViewById<MaterialButton>(R.id.btn_offline_method)

            gone(step2)
            gone(step5)
            show(step34)
            show(btnRetry)
            show(btnSeeOfflineInstructions)

            btnRetry.setOnClickListener {
                gone(step34)
                show(step2)

                checkOrderStatus(5000, 0)
            }
            btnSeeOfflineInstructions.setOnClickListener {
                gone(step34)
                show(step5)

                step5.findViewById<TextView>(R.id.tv_step5_instructions).text = getMobileMoneyInstructionsText()
                // The confirm listener is set again on every press of the offline button;
                // setOnClickListener replaces the earlier one.
                step5.findViewById<MaterialButton>(R.id.btn_confirm_payment_5)
                    .setOnClickListener {
                        show(progressLayout)
                        checkOrderStatus(0, 0, true)
                    }
            }
        }
    }
    /**
     * Builds offline instructions from the paybill in the service details and the first invoice's
     * number and amount. Only the string resource differs between the MPESA service code and any
     * other service.
     */
    private fun getMobileMoneyInstructionsText() : String {
        var instructionText = ""
        val invoice = viewModel.invoiceJson.optJSONObject("data")
            .optJSONArray("invoice").getJSONObject(0)
        val amount = invoice.optString("amountDue")

        val serviceCode = viewModel.serviceJson.optString("code")

        if (serviceCode == Constants.MPESA_SERVICE_CODE) {
            val paybill = viewModel.serviceJson.optJSONObject("serviceOtherDetails")
                .optString("paybill")
            val invoiceNo = invoice.optString("invoiceNo")
            instructionText = getString(R.string.mpesa_offline_instructions, paybill, invoiceNo, amount)
        } else {
            val paybill = viewModel.serviceJson.optJSONObject("serviceOtherDetails")
                .optString("paybill")
            val invoiceNo = invoice.optString("invoiceNo")
            instructionText = getString(R.string.equitel_offline_instructions, paybill, invoiceNo, amount)
        }

        return instructionText
    }

    /**
     * The subtotal shows the currency from the merchant's orderInfo followed by the order amount
     * as stored.
     */
    private fun populateAmount(layout : View) {
        val currency = viewModel.merchantDetailsJson!!.optJSONObject("data")
            .optJSONObject("orderInfo").optString("currency")
        layout.findViewById<TextView>(R.id.tv_subtotal).text = "$currency ${viewModel.order.amount}"
    }

    /**
     * Opens the personal details section and records it as expanded, so the next expandLayout call
     * hides it, then prefills the form from the order.
     */
    private fun showPersonalDetails() {
        gone(progressLayout)
        view?.findViewById<View>(R.id.personal_details_layout)?.also {
            show(it)
        }
        view?.findViewById<RelativeLayout>(R.id.details_header)
            ?.setOnClickListener(this)
        viewModel.expandedLayoutId = R.id.personal_details_layout
        prefillPersonalDetails()
    }

    /**
     * Linear search that returns the first service whose code equals serviceCode. A null
     * serviceCode never matches, since optString returns a string, and the caller treats null as
     * failure.
     */
    private fun getServiceJson(servicesJson : JSONObject, serviceCode: String?) : JSONObject? {
        val services = servicesJson.optJSONObject("data").optJSONArray("services")
        for (i in 0 until services.length()) {
            val service = services.getJSONObject(i)
            if (service.optString("code") == serviceCode)
                return service
        }
        return null
    }

    /**
     * Copies the customer fields from the order into the form. The country is matched by alpha-2
     * code; with no match, position 1, the first entry after the hint, is selected.
     */
    private fun prefillPersonalDetails() {
        editFirstName.setText(viewModel.order.customerFirstName)
        editLastName.setText(viewModel.order.customerLastName)
        editEmail.setText(viewModel.order.customerEmail)
        editPhone.setText(viewModel.order.customerPhone)
        editAddressLine1.setText(viewModel.order.customerAddressLine1)
        editZipCode.setText(viewModel.order.customerZipCode)
        val index = viewModel.allCountries.indexOfFirst {
            it.alpha2Code == viewModel.order.customerCountry
        }
        if (index != -1) {
            personalCountrySpinner.setSelection(index)
        } else {
            personalCountrySpinner.setSelection(1)
        }
    }

    /**
     * Builds a dialog with a transparent background showing the order reference and the merchant's
     * city, country, phone and email from the profile object.
     */
    private fun showInfoDialog() {
        val dialogBuilder = AlertDialog.Builder(requireContext())
        val dialogContentView = LayoutInflater.from(context)
            .inflate(R.layout.info_dialog,null)

        val tvServiceType = dialogContentView.findViewById<TextView>(R.id.tv_service_type)
        val tvOrderNo = dialogContentView.findViewById<TextView>(R.id.tv_order_ref)
        val tvOrderDate = dialogContentView.findViewById<TextView>(R.id.tv_order_date)
        val tvAddress = dialogContentView.findViewById<TextView>(R.id.tv_address)
        val tvPhone = dialogContentView.findViewById<TextView>(R.id.tv_phone)
        val tvEmail = dialogContentView.findViewById<TextView>(R.id.tv_email)

        tvServiceType.text = "Service Type: "
        tvOrderNo.text = "Order Reference: ${viewModel.order.orderReference}"
        tvOrderDate.text = "Order Date: "

        val profile = viewModel.merchantDetailsJson!!.optJSONObject("data")
            .optJSONObject("profile")
        val address = profile.optJSONObject("address")
        tvAddress.text = "${address.optString("city")}, ${address.optString("country")}"
        tvPhone.text = profile.optString("phoneNumber")
        tvEmail.text = profile.optString("email")

        dialogBuilder.setView(dialogContentView)

        val dialog = dialogBuilder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Creates the PayPal order and opens the approval page when the view model returns a non-null
     * reply; a null reply fails checkout.
     */
    private fun createPayPalOrder() {
        show(progressLayout)
        viewModel.createPayPalOrder().observe(viewLifecycleOwner) {
            gone(progressLayout)
            if (it == null) {
                passResult(false)
            } else {
                launchPayPalApproval()
            }
        }
    }

    /**
     * Opens the approval URL, built from a constant prefix and the stored PayPal order id, in a
     * custom tab; the launcher's callback continues with capturePayPalPayment.
     */
    private fun launchPayPalApproval() {
        val customTabsIntent = CustomTabsIntent.Builder().build()
        customTabsIntent.intent.data = Uri.parse(Constants.PAYPAL_APPROVE_URL + viewModel.payPalOrderId)

        // Check if Chrome is installed
        if (Util.isPackageInstalled(requireContext(), Constants.GOOGLE_CHROME_PACKAGE)) {
            // The package is pinned only when it is installed, so the intent stays resolvable;
            // otherwise the system picks a handler.
            customTabsIntent.intent.setPackage(Constants.GOOGLE_CHROME_PACKAGE)
        }

        paypalResultLauncher.launch(customTabsIntent.intent)
    }

    /**
     * Checks the PayPal order status and captures only when it reports true; the capture result,
     * or false, becomes the checkout result.
     */
    private fun capturePayPalPayment() {
        show(progressLayout)
        viewModel.queryPayPalOrderStatus().observe(viewLifecycleOwner) {
            if (it) {
                viewModel.capturePayPalPayment().observe(viewLifecycleOwner) { success ->
                    gone(progressLayout)
                    passResult(success)
                }
            } else {
                gone(progressLayout)
                passResult(it)
            }
        }
    }

    /**
     * Fills the ID type spinner and sets the first-step handler of the Pay with Equity button.
     * That handler validates the form, then starts the services, charge and invoice chain for the
     * channel. This runs on every header tap, replacing the adapter and the listener.
     */
    private fun setPayWithEquityDetail() {
        val idSpinner = requireView().findViewById<LinearLayout>(R.id.pwe_detail_layout)
            .findViewById<Spinner>(R.id.id_type_spinner)

        val idTypeList = requireContext().resources.getStringArray(R.array.id_type_array).toList()
        val adapter = SpinnerHintAdapter(requireContext(), R.layout.spinner_item, idTypeList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        idSpinner.adapter = adapter

        btnPayWithEquity.setOnClickListener {
            val pweDetailLayout = requireView().findViewById<LinearLayout>(R.id.pwe_detail_layout)
            val edtEquityAccNo = pweDetailLayout.findViewById<EditText>(R.id.edit_account)
            val edtIdNo = pweDetailLayout.findViewById<EditText>(R.id.edit_id_number)
            val edtBirthYear = pweDetailLayout.findViewById<EditText>(R.id.edit_birth_year)

            if (edtEquityAccNo.text.isBlank()) {
                edtEquityAccNo.error = getString(R.string.required)
                return@setOnClickListener
            }

            if (idSpinner.selectedItemPosition < 1) {
                Toast.makeText(context, R.string.select_id_type, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (edtIdNo.text.isBlank()) {
                edtIdNo.error = getString(R.string.required)
                return@setOnClickListener
            }

            if (edtBirthYear.text.isBlank()) {
                edtBirthYear.error = getString(R.string.required)
                return@setOnClickListener
            }

            // A year shorter than four characters is rejected; longer input is not checked here.
            if (edtBirthYear.text.length < 4) {
                edtBirthYear.error = getString(R.string.invalid)
                return@setOnClickListener
            }

            // Position 1 maps to PassportNo and any later position to NationalID; position 0 was
            // rejected above.
            viewModel.pweDetails = PweDetails(edtEquityAccNo.text.toString().trim(),
            if (idSpinner.selectedItemPosition == 1) "PassportNo" else "NationalID",
                edtIdNo.text.toString().trim(),
                edtBirthYear.text.toString().trim())
            viewModel.channelCode = Constants.PWE_CHANNEL_CODE
            getChannelServices(null, Constants.PWE_CHANNEL_CODE)
        }
    }

    /**
     * Starts the OTP step once the view model accepts the request. It switches to the OTP inputs,
     * wires focus movement between the six boxes and starts the resend countdown. The pay button's
     * handler is then replaced with OTP submission.
     */
    private fun initiatePweRequest() {
        show(progressLayout)
        viewModel.initiatePweRequest().observe(viewLifecycleOwner) {
            gone(progressLayout)
            if (!it) {
                passResult(false)
                return@observe
            }

            // The button stays hidden until all six boxes are filled; GenericTextWatcher shows it
            // again.
            gone(btnPayWithEquity)
            val pweDetailLayout = requireView().findViewById<LinearLayout>(R.id.pwe_detail_layout)
            val step1 = pweDetailLayout.findViewById<LinearLayout>(R.id.step1)
            val step2 = pweDetailLayout.findViewById<LinearLayout>(R.id.step2)

            gone(step1)
            show(step2)

            val edtOtp1 = pweDetailLayout.findViewById<EditText>(R.id.edit_otp1)
            val edtOtp2 = pweDetailLayout.findViewById<EditText>(R.id.edit_otp2)
            val edtOtp3 = pweDetailLayout.findViewById<EditText>(R.id.edit_otp3)
            val edtOtp4 = pweDetailLayout.findViewById<EditText>(R.id.edit_otp4)
            val edtOtp5 = pweDetailLayout.findViewById<EditText>(R.id.edit_otp5)
            val edtOtp6 = pweDetailLayout.findViewById<EditText>(R.id.edit_otp6)

            val otpEditText = arrayOf(edtOtp1, edtOtp2, edtOtp3, edtOtp4, edtOtp5, edtOtp6)

            edtOtp1.addTextChangedListener(GenericTextWatcher(edtOtp2, edtOtp1, otpEditText))
            edtOtp2.addTextChangedListener(GenericTextWatcher(edtOtp3, edtOtp1, otpEditText))
            edtOtp3.addTextChangedListener(GenericTextWatcher(edtOtp4, edtOtp2, otpEditText))
            edtOtp4.addTextChangedListener(GenericTextWatcher(edtOtp5, edtOtp3, otpEditText))
            edtOtp5.addTextChangedListener(GenericTextWatcher(edtOtp6, edtOtp4, otpEditText))
            // The last box advances to itself and the first box steps back to itself, so focus
            // never leaves the six boxes.
            edtOtp6.addTextChangedListener(GenericTextWatcher(edtOtp6, edtOtp5, otpEditText))

            startPweCountDown()

            btnResend.setOnClickListener {
                regeneratePweOtp()
            }

            btnPayWithEquity.setOnClickListener {
                // Joins the six boxes in order into one OTP string.
                val otp = "${edtOtp1.text}${edtOtp2.text}${edtOtp3.text}${edtOtp4.text}${edtOtp5.text}${edtOtp6.text}"
                makePwePayment(otp)
            }
        }
    }

    /**
     * Moves focus between OTP boxes: typing moves forward and clearing moves back. The pay button
     * is shown only when every box is filled and is hidden as soon as any box is cleared.
     */
    inner class GenericTextWatcher(private val etNext: EditText,
                                   private val etPrev: EditText,
                                   private val editTexts: Array<EditText>) : TextWatcher {
        override fun afterTextChanged(editable: Editable) {
            // if editText is filled jump to the next one and vice versa
            if (editable.toString().isNotEmpty()) {
                etNext.requestFocus()
                if (Util.allEditTextsFilled(editTexts)) {
                    hideKeyboard()
                    show(btnPayWithEquity)
                }
            } else {
                etPrev.requestFocus()
                gone(btnPayWithEquity)
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    /**
     * Counts down 60 seconds in one-second ticks, showing mm:ss in the resend text, then swaps the
     * text for the resend button.
     */
    private fun startPweCountDown() {
        resendCountDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: 42000 ms left gives 0 minutes and 42 seconds, shown as 00:42; the hour
                // term subtracts zero for any value under an hour.
                val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
                val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(minutes)
                tvResend.text = getString(R.string.resend_code_in, String.format("%02d:%02d", minutes, seconds))
            }

            override fun onFinish() {
                gone(tvResend)
                show(btnResend)
            }
        }

        resendCountDownTimer!!.start()
    }

    /**
     * Asks for a new OTP. On success it shows the countdown text at 00:60 and restarts the timer;
     * otherwise it shows a toast and leaves the resend button visible.
     */
    private fun regeneratePweOtp() {
        show(progressLayout)
        viewModel.regeneratePweOtp().observe(viewLifecycleOwner) {
            gone(progressLayout)
            if (it) {
                tvResend.text = getString(R.string.resend_code_in, "00:60")
                show(tvResend)
                gone(btnResend)

                startPweCountDown()
            } else {
                Toast.makeText(context, R.string.resend_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Submits the joined OTP and reports the view model's answer as the final result.
     */
    private fun makePwePayment(otp : String) {
        show(progressLayout)
        viewModel.makePwePayment(otp).observe(viewLifecycleOwner) {
            gone(progressLayout)
            passResult(it)
        }
    }

    /**
     * Runs only while the view exists, since requireView supplies the window token.
     */
    private fun hideKeyboard() {
        view?.also {
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
        }
    }

    /**
     * Limit of 901000 ms: the first tick, a moment after start, shows 15:00 because part-seconds
     * are truncated. Each tick rebuilds the payment_time_limit text, so that string must end with
     * the formatted time.
     */
    private fun startPaymentTimer() {
        paymentCountDownTimer = object: CountDownTimer(900_000 + 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
                val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(minutes)
                val timeFormat = String.format("%02d:%02d", minutes, seconds)
                val timeLimitText = getString(R.string.payment_time_limit, timeFormat)
                val spannableString = SpannableString(timeLimitText)

                // The offsets count from the end, so the bold covers mm:ss for any message length
                // as long as the time comes last.
                spannableString.setSpan(StyleSpan(Typeface.BOLD), timeLimitText.length - 5, timeLimitText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                tvTimeLimit.text = spannableString
            }

            override fun onFinish() {
                showTimeoutDialog()
            }
        }
        paymentCountDownTimer?.start()
    }

    /**
     * A non-cancellable dialog makes the user acknowledge the timeout; its button stores the
     * timeout message and fails checkout.
     */
    private fun showTimeoutDialog() {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.checkout_timeout_msg)
            .setPositiveButton(android.R.string.ok) { d, _ ->
                d?.dismiss()
                viewModel.errorMsg = getString(R.string.checkout_timeout_msg)
                passResult(false)
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Creates the view model and copies the order and authentication from the arguments set in
     * start; the non-null casts throw if either argument is missing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        viewModel = ViewModelProvider(this)[CheckoutViewModel::class.java]
        val order = arguments?.getSerializable(ORDER) as Order
        val authentication = arguments?.getSerializable(AUTHENTICATION) as Authentication

        viewModel.order = order
        viewModel.authentication = authentication
    }

    /**
     * Inflates without a parent and caches the views used across the flow; the payment headers are
     * wired later in showPaymentMethod.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.checkout_fragment, null)

        progressLayout = view.findViewById(R.id.progress_layout)
        tvTimeLimit = view.findViewById(R.id.tv_time_limit)
        paymentOptionsContainer = view.findViewById(R.id.payment_options_container)
        editFirstName = view.findViewById(R.id.edit_first_name)
        editLastName = view.findViewById(R.id.edit_last_name)
        editEmail = view.findViewById(R.id.edit_email)
        editPhone = view.findViewById(R.id.edit_phone)
        editAddressLine1 = view.findViewById(R.id.edit_address_line1)
        editZipCode = view.findViewById(R.id.edit_zip_code)
        personalCountrySpinner = view.findViewById(R.id.personal_country_spinner)
        checkAccept = view.findViewById(R.id.check_accept)
        personalDetailsLayout = view.findViewById(R.id.personal_details_layout)
        webView = view.findViewById<WebView>(R.id.web_view)
        newView = view.findViewById<WebView>(R.id.pci_auth_web_view)
        printWebView = view.findViewById(R.id.pci_web_view_print)
        tvResend = view.findViewById(R.id.tv_pwe_resend)
        btnResend = view.findViewById(R.id.btn_pwe_resend)
        btnPayWithEquity = view.findViewById(R.id.btn_pay_with_equity)

        view.findViewById<Button>(R.id.btn_save_details)
            .setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_card_pay)
            .setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_card_pay2)
            .setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_mobile_pay)
            .setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_info)
            .setOnClickListener(this)
        view.findViewById<ImageView>(R.id.iv_paypal).setOnClickListener(this)

        // The back key closes the fragment; returning false still lets the key event propagate.
        view.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK)
                onBackPressed()

            false
        }
        return view
    }

    /**
     * The web view is destroyed together with the fragment's view, after its child views are
     * removed.
     */
    override fun onDestroyView() {
        // Pending polls and delayed results go with the view.
        handler.removeCallbacksAndMessages(null)
        webView.removeAllViews();
        webView.destroy();
        Log.i("Webview", "Webview destroyed");
        super.onDestroyView()
        Log.i("Fragment", "Fragment view destroyed");
    }

    /**
     * Payment headers start disabled until personal details are saved. A missing or unknown
     * environment, or a missing access token, throws at once, before any network call.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        enableDisablePaymentOptions(false)

        if (viewModel.authentication.environment.isNullOrEmpty()) {
            throw RuntimeException("Environment cannot be null. Please set it as part of authentication object")
        } else if (viewModel.authentication.accessToken.isNullOrEmpty()) {
            throw RuntimeException("Access token cannot be null. Please set it as part of authentication object")
        } else if (viewModel.authentication.environment != Constants.LIVE_ENVIRONMENT && viewModel.authentication.environment != Constants.SANDBOX_ENVIRONMENT) {
            throw RuntimeException("Environment is invalid. Please use either ${Constants}.LIVE_ENVIRONMENT " +
                    "or ${Constants}.SANDBOX_ENVIRONMENT  ")
        }

        makePrivacyClickable()
        // Authentication starts the chain that ends with the personal details form.
        authenticateMerchant()
    }

    /**
     * Adds this fragment over the activity content and onto the back stack, unless it is already
     * added. The transaction runs later on the main thread, so the arguments set after the commit
     * are in place when onAttach reads them.
     */
    fun start(
        context: Context,
        order: Order,
        authentication: Authentication,
        fm: FragmentManager
    ) {
        if (isAdded) return
        fm.beginTransaction()
            .add(android.R.id.content, this)
            .addToBackStack(null)
            .commitAllowingStateLoss()

        val arguments = Bundle()
        arguments.putSerializable(ORDER, order)
        arguments.putSerializable(AUTHENTICATION, authentication)
        this.arguments = arguments
    }

    /**
     * Central click handler for headers and pay buttons; while disableHeaderClicks is set, every
     * click here is ignored, pay buttons included.
     */
    override fun onClick(v: View?) {
        if (viewModel.disableHeaderClicks) return

        when (v?.id) {
            // Saving valid details closes every section, shows the details tick icon and enables
            // the payment headers.
            R.id.btn_save_details -> {
                if (validatePersonalDetails()) {
                    expandLayout(0)
                    view?.findViewById<ImageView>(R.id.iv_personal_details)
                        ?.also { show(it) }
                    enableDisablePaymentOptions(true)
                }
            }

            R.id.details_header -> {
                // Reopening the details section disables the payment headers again, so a channel
                // cannot be used with unsaved edits.
                if (personalDetailsLayout.visibility == View.GONE) {
                    view?.findViewById<ImageView>(R.id.iv_personal_details)
                        ?.also { gone(it) }
                    enableDisablePaymentOptions(false)
                    expandLayout(R.id.personal_details_layout)
                }
            }

            R.id.card_header -> {
                expandLayout(R.id.card_detail_layout)
            }

            R.id.mobile_money_header -> {
                viewModel.channelCode = Constants.MOBILE_CHANNEL_CODE
                populateMobileMoney()
                expandLayout(R.id.mobile_money_detail_layout)
            }

            R.id.pwe_header -> {
                expandLayout(R.id.pwe_detail_layout)
                setPayWithEquityDetail()
            }

            R.id.paypal_header -> {
                // Tapping an already open PayPal header does nothing; otherwise it starts the
                // services, charge and invoice chain for PayPal.
                if (!expandLayout(R.id.paypal_detail_layout)) return
                viewModel.channelCode = Constants.PAYPAL_CHANNEL_CODE
                getChannelServices(null, Constants.PAYPAL_CHANNEL_CODE)
            }

            R.id.pesalink_header -> {
                expandLayout(R.id.pesalink_detail_layout)
            }

            R.id.btn_card_pay, R.id.btn_card_pay2 -> onCardPayClicked(v)

            R.id.btn_mobile_pay -> onMobilePayClicked(v)

            R.id.tv_info -> showInfoDialog()

            R.id.iv_paypal -> createPayPalOrder()
        }
    }

    /**
     * Removes the fragment without reporting a result to the host.
     */
    fun closeFragment() {
        parentFragmentManager.beginTransaction()
            .remove(this)
            .commitAllowingStateLoss()
    }

    fun onBackPressed() {
        closeFragment()
    }

    /**
     * The timers are cancelled only when the fragment itself is destroyed, not when its view goes.
     */
    override fun onDestroy() {
        super.onDestroy()
        resendCountDownTimer?.cancel()
        paymentCountDownTimer?.cancel()
    }
}
