/*
 * Runs one checkout session. It holds the order, merchant, invoice and payment state that the
 * screens fill in, and turns that state into HTTPS calls against a live or sandbox domain chosen
 * from authentication.environment. Every call goes through execute, which returns a
 * MutableLiveData that is filled when the response arrives; callers observe it, or an internal
 * observeForever listener parses it and chains the next step. Setup must run in order:
 * fetchCertificate pins the client, authenticateMerchant copies the token, getAppCredentials loads
 * the signing key into Constants, and only then can merchant details, charge and invoice be
 * fetched and stored in the public fields. The card, mobile push, PayPal, hosted checkout and PWE
 * paths read those fields and sign concatenated request text with the RSA key, and card and PWE
 * outcomes are reported through paymentUpdate.
 */
package io.prirelin

import android.app.Application
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import io.prirelin.models.Authentication
import io.prirelin.models.CardDetails
import io.prirelin.models.Country
import io.prirelin.models.MobileMoneyDetails
import io.prirelin.models.Order
import io.prirelin.models.PersonalDetails
import io.prirelin.models.PweDetails
import io.prirelin.models.Telco
import io.prirelin.util.CardType
import io.prirelin.util.Util
import okhttp3.CertificatePinner
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.math.BigDecimal
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Lives as an AndroidViewModel, so fields set by the screens survive configuration changes. Each
 * lateinit field must be assigned before any method that reads it, or Kotlin throws
 * UninitializedPropertyAccessException at that point.
 */
internal class CheckoutViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Nullable so that fetchCertificate can swap in a pinned client. If it is ever null, execute
     * sends nothing and the returned LiveData never receives a value.
     */
    private var client: OkHttpClient? = null
    private lateinit var secureId: String
    private lateinit var sessionId: String
    lateinit var personalDetails: PersonalDetails
    lateinit var order: Order
    lateinit var servicesJson: JSONObject
    /**
     * The service the user chose. Its code goes into invoices and payment updates, and its id goes
     * into the getCharge body and signature.
     */
    lateinit var serviceJson: JSONObject
    /**
     * Expected shape is a data.invoice array whose first element holds invoiceNo, currency,
     * amountDue, faceValue and chargeValue, plus data.customer with billingInfo. paymentUpdate,
     * stkPush, createPayPalOrder and initiatePweRequest all read element 0, so the array must not
     * be empty.
     */
    lateinit var invoiceJson: JSONObject
    /**
     * environment picks both the domain and the signing key in every request, and accessToken is
     * copied from here by authenticateMerchant.
     */
    lateinit var authentication: Authentication
    /**
     * Written only by paymentUpdate after the server accepts the update, as UTC text in the
     * yyyy-MM-dd'T'HH:mm:ss'Z' pattern; it stays null otherwise.
     */
    var transactionDate: String? = null
    var allCountries: MutableList<Country> = ArrayList()
    var mobileCountries: MutableList<Country> = ArrayList()
    /**
     * Charge breakdown with actualAmount, amount, charge and chargeBearer keys. createInvoice
     * force-unwraps it, while paymentUpdate, createPayPalOrder and initiatePweRequest accept null
     * and send null or drop the field.
     */
    var chargeJson: JSONObject? = null
    var expandedLayoutId = 0 //ID of the current expanded layout
    var merchantDetailsJson: JSONObject? = null
    var cardType: CardType = CardType.EMPTY
    var telcoList: List<Telco>? = null
    /**
     * Holds the server message from the last failed step. The methods here do not reset it when a
     * later step succeeds, so read it only after a false result.
     */
    var errorMsg: String? = null
    var statusMsg: String? = null
    /**
     * Decides whether paymentUpdate adds a cardInfo block and how it handles a rejected update
     * (void for card, false for PWE). It also goes into the channel-service query and the invoice
     * body, and it stays empty until the caller picks a channel.
     */
    var channelCode: String = ""
    /**
     * Shared across the steps of one payment. authorizePay stores the receipt here,
     * mpgsHostedCheckoutValidatePayment and initiatePweRequest generate it, and later requests and
     * the paymentUpdate signature read it back.
     */
    var transactionReference: String? = null
    /**
     * Copied by authenticateMerchant. getAppCredentials and getMerchantDetails use it with !!, so
     * calling them first throws NullPointerException.
     */
    var accessToken: String? = null
    lateinit var cardDetails: CardDetails
    lateinit var mobileMoneyDetails: MobileMoneyDetails
    lateinit var pweDetails: PweDetails
    var disableHeaderClicks: Boolean = false
    /**
     * Set by createPayPalOrder from the response id. queryPayPalOrderStatus and
     * capturePayPalPayment append it to their URLs, so they must run after a successful create.
     */
    lateinit var payPalOrderId: String
    init {
        // Builds the first, unpinned client with 20-second connect, read and write timeouts.
        // fetchCertificate rebuilds it with the same timeouts plus a pin.
        client = OkHttpClient.Builder().connectTimeout(20L, TimeUnit.SECONDS)
            .readTimeout(20L, TimeUnit.SECONDS)
            .writeTimeout(20L, TimeUnit.SECONDS).build()

        //default countries
        allCountries.add(Country("country", "", "Country", ""))
        // Both lists start with the same placeholder whose code is the literal "country", so a
        // picker's first row is a prompt. getCountries appends real entries after it, which means
        // real countries begin at index 1.
        mobileCountries.add(Country("country", "", "Country", ""))
    }

    /**
     * Continues a card payment with the server's paRes answer. It sends paRes with the merchant's
     * card credentials and secureId, and moves on to authorizePay with the same myResult only when
     * status is true and authenticationStatus is not DO_NOT_PROCEED. Any other answer sets
     * errorMsg and posts false. A null or non-JSON body throws inside the listener and also ends
     * in false.
     */
    private fun authRedirect(paRes: String, myResult: MutableLiveData<Boolean>) {
        val mediaType: MediaType = "application/json".toMediaType()
        // Path is data.serviceConfiguration.cardConfig. getJSONObject throws JSONException if
        // merchantDetailsJson has no data object, before any request is made.
        val cardConfig =
            merchantDetailsJson!!.getJSONObject("data").optJSONObject("serviceConfiguration")
                .optJSONObject("cardConfig")
        val json = JSONObject()

        json.put("paRes", paRes)
        json.put("merchantMID", cardConfig.optString("merchantCategoryId"))
        json.put("merchantKey", cardConfig.optString("merchantCategoryIdPass"))
        json.put("secureId", secureId)

        val body: RequestBody = json.toString().toRequestBody(mediaType)
        val url = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.AUTH_REDIRECT_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.AUTH_REDIRECT_URL
        }
        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, Constants.DUMMY_SIGNATURE)
            .build()
        val responseLiveData: MutableLiveData<String> = execute(request)
        // LiveData calls observeForever listeners on the main thread, which is why the code can
        // assign myResult.value directly instead of posting it.
        responseLiveData.observeForever { responseBody: String? ->
            try {
                val jsonResponse = JSONObject(responseBody)

                val status: Boolean = jsonResponse.optBoolean("status")
                // Here authenticationStatus is read from inside data, while authorizePay reads it
                // at the top level. A missing data object throws on the dereference, and the catch
                // turns that into false.
                val authStatus: String =
                    jsonResponse.optJSONObject("data").optString("authenticationStatus")
                if (!status || authStatus == "DO_NOT_PROCEED") {
                    errorMsg = jsonResponse.getString("message")
                    myResult.value = false
                } else {
                    authorizePay(myResult)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                myResult.value = false
            }
        }
    }

    /**
     * Sends the card authorization and always hands the outcome to paymentUpdate, so the server
     * records failures as well as successes. When directCharge is false, the request follows an
     * earlier authentication and carries sessionID and secureId. When it is true, those two are
     * omitted and the card fields go in their place.
     */
    private fun authorizePay(myResult: MutableLiveData<Boolean>, directCharge: Boolean = false) {
        val mediaType: MediaType = "application/json".toMediaType()

        val cardConfig =
            merchantDetailsJson!!.getJSONObject("data").optJSONObject("serviceConfiguration")
                .optJSONObject("cardConfig")
        // The flag is false when cardConfig is missing or statementDescriptor is absent. It only
        // chooses between the two non-direct URLs below.
        val payWithDescriptor = cardConfig != null && cardConfig.optBoolean("statementDescriptor")
        val merchantName = merchantDetailsJson!!.optJSONObject("data")
            .optString("companyName")
        val jsonBody = JSONObject()

        if (!directCharge) {
            jsonBody.put("sessionID", sessionId)
            jsonBody.put("secureId", secureId)
        }
        jsonBody.put("merchantMID", cardConfig.optString("merchantCategoryId"))
        jsonBody.put("merchantKey", cardConfig.optString("merchantCategoryIdPass"))
        jsonBody.put("merchantIdentifier", order.merchantCode)
        jsonBody.put("merchantName", merchantName)

        val customerBody = JSONObject()
        customerBody.put("email", personalDetails.email)
        customerBody.put("firstName", order.customerFirstName)
        customerBody.put("lastName", order.customerLastName)
        customerBody.put("mobilePhone", personalDetails.phoneNo)
        jsonBody.put("customer", customerBody)

        val transBody = JSONObject()
        transBody.put("source", "INTERNET")
        transBody.put("sourceOwner", "PAYMENT_GATEWAY")
        jsonBody.put("transaction", transBody)

        val orderBody = JSONObject()
        // The first invoice entry supplies amount, currency and reference. amountDue is read with
        // optDouble and sent as a number, so it must be numeric in the invoice.
        val invoiceObject: JSONObject = invoiceJson.optJSONObject("data").optJSONArray("invoice").optJSONObject(0)
        orderBody.put("amount", invoiceObject.optDouble("amountDue"))
        orderBody.put("currency", invoiceObject.optString("currency"))

        orderBody.put("description", order.productDescription)
        orderBody.put("reference", invoiceObject.optString("invoiceNo"))

        val subMerchantBody = JSONObject()
        // The sub-merchant block is copied from merchantDetailsJson data.profile and its address,
        // and companyName is used for the company, registered and trading names alike.
        val profileBody = merchantDetailsJson!!.optJSONObject("data").optJSONObject("profile")
        val addressBody = profileBody.optJSONObject("address")
        val addressObject = JSONObject()
        addressObject.put("city", addressBody.optString("city"))
        addressObject.put("company", merchantName)
        addressObject.put("country", addressBody.optString("countryCode"))
        addressObject.put(
            "postcodeZip",
            addressBody.optString("postalCodeZip")
        )
        addressObject.put(
            "stateProvince",
            addressBody.optString("stateProvince")
        )
        addressObject.put("street", addressBody.optString("street"))

        subMerchantBody.put("address", addressObject)
        subMerchantBody.put("email", profileBody.optString("email"))
        subMerchantBody.put("registeredName", merchantName)
        subMerchantBody.put("tradingName", merchantName)
        subMerchantBody.put("phone", profileBody.optString("phoneNumber"))
        subMerchantBody.put("identifier", order.merchantCode)

        orderBody.put("subMerchant", subMerchantBody)
        jsonBody.put("order", orderBody)

        // The card block goes only with a direct charge, which mirrors the omission of sessionID
        // and secureId at the top of this method.
        if (directCharge) {
            val cardBody = JSONObject()
            cardBody.put("cardNumber", cardDetails.encrCardNumber) //encrypted
            cardBody.put("cardSecurity", cardDetails.encrSecurity) //encrypted
            cardBody.put("cardExpiryYear", cardDetails.expiryYear)
            cardBody.put("cardExpiryMonth", cardDetails.expiryMonth)
            jsonBody.put("card", cardBody)
        }

        val body: RequestBody = jsonBody.toString().toRequestBody(mediaType)
        var url: String? = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.AUTHORIZE_PAY_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.AUTHORIZE_PAY_URL
        }
        val directChargeUrl: String? = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.AUTHORIZE_PAY_DIRECT_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.AUTHORIZE_PAY_DIRECT_URL
        }
        val noDescriptorUrl = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.AUTHORIZE_PAY_NO_DESC_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.AUTHORIZE_PAY_NO_DESC_URL
        }
        // Worked choice: directCharge true gives AUTHORIZE_PAY_DIRECT_URL whatever the descriptor
        // flag says. false with statementDescriptor true gives AUTHORIZE_PAY_URL. false with the
        // flag false gives AUTHORIZE_PAY_NO_DESC_URL.
        url = if (directCharge) {
            directChargeUrl
        } else {
            if (payWithDescriptor) url else noDescriptorUrl
        }

        val request = Request.Builder()
            .url(url!!)
            .post(body)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.SIGNATURE_HEADER, Constants.DUMMY_SIGNATURE)
            .build()

        // result starts true and turns false on a false status, DO_NOT_PROCEED, or a parse error.
        // authResponseJson keeps the parsed body so that paymentUpdate can read the card fields
        // and voidCardTransaction can read the transaction ids.
        var result = true
        var authResponseJson: JSONObject? = null
        val responseLiveData: MutableLiveData<String> = execute(request)
        responseLiveData.observeForever { responseBody: String? ->
            try {
                val jsonResponse = JSONObject(responseBody)
                authResponseJson = jsonResponse
                val status: Boolean = jsonResponse.optBoolean("status")
                val authStatus: String = jsonResponse.optString("authenticationStatus")
                if (!status || authStatus == "DO_NOT_PROCEED") {
                    result = false
                    errorMsg = jsonResponse.getString("message")
                }
                // The receipt is stored even when the status failed. If data is absent, the
                // dereference throws, and the catch sets result to false.
                transactionReference =
                    jsonResponse.optJSONObject("data")
                        .optString("transactionReceipt")
            } catch (e: Exception) {
                e.printStackTrace()
                result = false
            }
            // Runs after every response, parsed or not, so the server is always told the outcome.
            paymentUpdate(result, authResponseJson, myResult)
        }
    }

    /**
     * Reports a payment outcome to the server and decides the final value the caller sees. It
     * writes into myResult when one is given, or else into a new LiveData that it returns. That
     * value depends on both the payment result and whether the server accepted this update; see
     * the branch at the end of the listener.
     */
    private fun paymentUpdate(
        result: Boolean,
        authJson: JSONObject?,
        myResult: MutableLiveData<Boolean>?
    ): MutableLiveData<Boolean> {
        val activityResult = myResult ?: MutableLiveData()
        val mediaType: MediaType = "application/json".toMediaType()
        val json = JSONObject()

        json.put("merchantCode", order.merchantCode)

        val orderBody = JSONObject()
        orderBody.put("orderReference", order.orderReference)
        orderBody.put("productDescription", order.productDescription)
        // org.json removes a key when it is put with a null value, so billerCode and account are
        // absent from the body rather than sent as JSON null.
        orderBody.put("billerCode", null)
        orderBody.put("account", null)
        json.put("order", orderBody)

        // Customer and billing fields come from the invoice response rather than personalDetails.
        // data.customer and its billingInfo must be present, or the dereference throws before any
        // request.
        val customerObject: JSONObject = invoiceJson.optJSONObject("data").optJSONObject("customer")
        val customerBody = JSONObject()
        customerBody.put("customerName", customerObject.optString("customerName"))
        customerBody.put("customerMobile", customerObject.optString("customerPhoneNumber"))
        customerBody.put("emailAddress", customerObject.optString("emailAddress"))

        val billingObject: JSONObject = customerObject.optJSONObject("billingInfo")
        val billingBody = JSONObject()
        billingBody.put("city", billingObject.optString("city"))
        billingBody.put("country", billingObject.optString("country"))
        billingBody.put(
            "postalcodeZip",
            billingObject.optString("postalcodeZip")
        )
        billingBody.put("state", "")
        customerBody.put("billingInfo", billingBody)
        json.put("customer", customerBody)

        val invoice: JSONObject =
            invoiceJson.optJSONObject("data").optJSONArray("invoice").getJSONObject(0)
        val transactionBody = JSONObject()
        val invoiceNo: String = invoice.optString("invoiceNo")
        transactionBody.put("invoiceNo", invoiceNo)
        transactionBody.put(
            "paymentStatus",
            if (result) "SUCCESS" else "FAILED"
        )
        transactionBody.put(
            "paymentStatusDescription",
            if (result) "Payment Successful" else "Payment Failed"
        )
        // amountPaid is null when chargeJson is unset. The key is then dropped from the body, and
        // the signature text below contains the four letters null at that spot.
        val amountPaid: String? = chargeJson?.optString("actualAmount")
        transactionBody.put("amountPaid", amountPaid)
        val currency: String = invoice.optString("currency")
        transactionBody.put("currency", currency)
        transactionBody.put("transactionReference", transactionReference)

        val currentDate = Date()
        // This date uses the device's default time zone, while transactionDate below formats the
        // same instant in UTC, so near midnight the two can name different days.
        val transDate = SimpleDateFormat("yyyy-MM-dd").format(currentDate)
        transactionBody.put("transactionDate", transDate)
        transactionBody.put("paymentMethod", channelCode)
        transactionBody.put("serviceCode", serviceJson.optString("code"))
        if (channelCode == Constants.CARD_CHANNEL_CODE) {
            val cardBody = JSONObject()
            val authData = authJson?.optJSONObject("data")
            // On success, the server-reported sourceOfFunds and nameOnCard are sent; on failure,
            // the locally held masked number and holder name are sent. When authJson is null (a
            // parse failure), every authData read is null and those keys are dropped.
            val cardNumber =
                if (result) authData?.optString("sourceOfFunds") else cardDetails.maskedNumber
            cardBody.put("cardNumber", cardNumber)
            cardBody.put("cardIssuer", authData?.optString("cardIssuer"))
            cardBody.put("cardScheme", authData?.optString("scheme"))
            cardBody.put(
                "cardEnrollmentStatus",
                authData?.optString("3DSecure")
            )
            val cardHolderName =
                if (result) authData?.optString("nameOnCard") else cardDetails.holderName
            cardBody.put("cardHoldersName", cardHolderName)
            cardBody.put(
                "merchantMID",
                merchantDetailsJson!!.getJSONObject("data")
                    .optJSONObject("serviceConfiguration")
                    .optJSONObject("cardConfig")
                    .optString("merchantCategoryId")
            )
            transactionBody.put("cardInfo", cardBody)
        }
        json.put("transaction", transactionBody)

        val deviceBody = JSONObject()
        deviceBody.put("ipAddress", Util.getIPAddress())
        deviceBody.put("browser", Build.MANUFACTURER + ' ' + Build.MODEL)
        json.put("device", deviceBody)

        val body: RequestBody = json.toString().toRequestBody(mediaType)
        // Both keys come from Constants as filled by getAppCredentials, which must have succeeded
        // before this runs.
        val privateKey: PrivateKey = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Util.stringToPrivateKey(Constants.RSA_PVT_KEY_LIVE)
        } else {
            Util.stringToPrivateKey(Constants.RSA_PVT_KEY_SANDBOX)
        }

        // The order of concatenation is part of what is signed. Example: invoiceNo "INV1",
        // amountPaid "105.00", currency "KES", transactionReference "TR9" and orderReference
        // "ORD5" give "INV1105.00KESTR9ORD5".
        val signatureClearText = invoiceNo + amountPaid + currency + transactionReference + order.orderReference
        val signedText: String = Util.signWithPrivateKey(signatureClearText, privateKey)

        val url = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.PAYMENT_UPDATE_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.PAYMENT_UPDATE_URL
        }
        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, signedText)
            .build()
        // Stays false if the response cannot be parsed or lacks status, which counts as a rejected
        // update below.
        var resultUpdate = false
        val responseLiveData: MutableLiveData<String> = execute(request)
        responseLiveData.observeForever { responseBody: String? ->
            try {
                val jsonResponse = JSONObject(responseBody)
                resultUpdate = jsonResponse.getBoolean("status")
                if (resultUpdate) {
                    // Set only when the server accepted the update, using the same currentDate
                    // captured before the request.
                    transactionDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(currentDate)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Example: a card payment that succeeded but whose update was rejected is voided and
            // reported false. A successful PWE payment with a rejected update is reported false. A
            // successful mobile payment with a rejected update still reports true, and any failed
            // payment reports false whatever the update did.
            if (result && !resultUpdate && channelCode == Constants.CARD_CHANNEL_CODE) {
                voidCardTransaction(authJson, activityResult)
            } else if (result && !resultUpdate && channelCode == Constants.PWE_CHANNEL_CODE) {
                activityResult.value = false
            } else {
                activityResult.value = result
            }
        }
        return activityResult
    }

    /**
     * Cancels a card authorization whose payment update the server rejected, using transactionID
     * and orderID from the authorization response. If authJson is null, both ids drop out of the
     * body.
     */
    private fun voidCardTransaction(authJson: JSONObject?, myResult: MutableLiveData<Boolean>) {
        val mediaType: MediaType = "application/json".toMediaType()

        val cardConfig =
            merchantDetailsJson!!.getJSONObject("data").optJSONObject("serviceConfiguration")
                .optJSONObject("cardConfig")
        val jsonBody = JSONObject()
        jsonBody.put("merchantMID", cardConfig.optString("merchantCategoryId"))
        jsonBody.put("merchantKey", cardConfig.optString("merchantCategoryIdPass"))

        val orderBody = JSONObject()
        val authData = authJson?.optJSONObject("data")
        orderBody.put(
            "transactionId",
            authData?.optString("transactionID")
        )
        orderBody.put("orderId", authData?.optString("orderID"))
        orderBody.put("merchantNote", "void transaction")

        jsonBody.put("transaction", orderBody)
        val body: RequestBody = jsonBody.toString().toRequestBody(mediaType)
        val url = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.VOID_PAYMENT_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.VOID_PAYMENT_URL
        }
        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, Constants.DUMMY_SIGNATURE)
            .build()
        val responseLiveData: MutableLiveData<String> = execute(request)
        // The void response is not inspected; the caller always receives false, because the
        // payment was not recorded.
        responseLiveData.observeForever { responseBody: String? ->
            myResult.value = false
        }
    }

    // Sends the request asynchronously; PaymentCallback posts the body of a successful response (null otherwise)
    private fun execute(request: Request): MutableLiveData<String> {
        val result: MutableLiveData<String> = MutableLiveData()
        Log.i("API Request", request.url.toString())
        client?.newCall(request)?.enqueue(PaymentCallback(result, this))
        return result
    }


    /**
     * Downloads the gateway certificate, derives a public-key pin from it, and replaces client
     * with a pinned one. The download itself goes through the current client, which is unpinned on
     * first use. Any parse or decode error posts false and leaves the old client in place.
     * Requests enqueued before the swap still use the old client, so this should complete before
     * the other calls.
     */
    fun fetchCertificate(): MutableLiveData<Boolean> {
        val result: MutableLiveData<Boolean> = MutableLiveData()
        val responseLiveData: MutableLiveData<String> =
            execute(Request.Builder().url(Constants.CERT_URL).build())
        responseLiveData.observeForever { responseBody: String? ->
            try {
                val body = JSONObject(responseBody)
                val response = body.getString("certificate")
                // decodeBase64 returns null for malformed input. ByteArrayInputStream then throws
                // on the null array, and the catch posts false.
                val decodedBytes = response.decodeBase64()?.toByteArray()
                val inputStream = ByteArrayInputStream(decodedBytes)
                val factory = CertificateFactory.getInstance("X509")
                val cert = factory.generateCertificate(inputStream)

                val encoded = cert.publicKey.encoded
                // The pin is the base64 SHA-256 of the certificate's encoded public key, the form
                // CertificatePinner expects after the sha256/ prefix.
                val certPin = encoded.toByteString().sha256().base64()
                val certificatePinner = CertificatePinner.Builder().add("*.gateway.example", "sha256/$certPin")
                    .build()
                client = OkHttpClient.Builder()
                    .certificatePinner(certificatePinner)
                    .connectTimeout(20L, TimeUnit.SECONDS)
                    .readTimeout(20L, TimeUnit.SECONDS)
                    .writeTimeout(20L, TimeUnit.SECONDS).build()
                result.postValue(true)
            } catch (e: Exception) {
                result.postValue(false)
            }
        }
        return result
    }

    /**
     * Makes no network call. It copies the token from authentication and sets the value before
     * returning, so observers see true or false at once; the result is false for a null or empty
     * token.
     */
    fun authenticateMerchant(): MutableLiveData<Boolean> {
        val result: MutableLiveData<Boolean> = MutableLiveData()

        accessToken = authentication.accessToken
        result.value = !accessToken.isNullOrEmpty()
        return result
    }

    /**
     * Loads per-app secrets into the global Constants object: the PayPal client id and secret, the
     * RSA passphrase and signing key, and the SDK client id. Every later signed request depends on
     * these values, so this must succeed first. A false status, a missing field or an unparsable
     * body all post false and leave the earlier Constants unchanged.
     */
    fun getAppCredentials(): MutableLiveData<Boolean> {
        val result: MutableLiveData<Boolean> = MutableLiveData()
        val url: String
        if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            // The client id is set before the request is built because the header below reads it.
            // A successful response overwrites it with sdkClientId.
            Constants.CLIENT_ID_VALUE = "YOUR_LIVE_CLIENT_ID"
            url = Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.APP_URL
        } else {
            Constants.CLIENT_ID_VALUE = "YOUR_SANDBOX_CLIENT_ID"
            url = Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.APP_URL
        }
        val request = Request.Builder()
            .url(url)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.SIGNATURE_HEADER, accessToken!!)
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .build()

        val responseLiveData: MutableLiveData<String> = execute(request)
        responseLiveData.observeForever { responseBody: String? ->
            try {
                val jsonResponse = JSONObject(responseBody)
                if (jsonResponse.getBoolean("status")) {
                    val data: JSONObject = jsonResponse.getJSONObject("data")

                    val paypalUsername: String = data.getString("paypalUsername")
                    val paypalPassword: String = data.getString("paypalPassword")
                    val rsaPassphrase: String = data.getString("encryptionKey")
                    val rsaPrivateKey: String = data.getString("signaturePrivateKey")
                    // The value is discarded; the line makes getString throw when paypalPartnerId
                    // is missing, and that missing field is reported as false.
                    data.getString("paypalPartnerId")
                    val clientId: String = data.getString("sdkClientId")

                    Constants.PAYPAL_CLIENT_ID = paypalUsername
                    Constants.PAYPAL_CLIENT_SECRET = paypalPassword
                    Constants.RSA_PASSPHRASE = rsaPassphrase
                    // The same key is stored for both environments, so the live and sandbox
                    // branches in later signing code use one key once this has run.
                    Constants.RSA_PVT_KEY_LIVE = rsaPrivateKey
                    Constants.RSA_PVT_KEY_SANDBOX = rsaPrivateKey
                    Constants.CLIENT_ID_VALUE = clientId
                    result.postValue(true)
                } else {
                    result.postValue(false)
                }
            } catch (e: Exception) {
                result.postValue(false)
            }
        }
        return result
    }

    /**
     * Returns the raw response body for the caller to parse. Other methods expect the parsed
     * merchantDetailsJson to contain data.merchantId, data.companyName, data.profile with address,
     * data.orderInfo.currency and data.serviceConfiguration.cardConfig.
     */
    fun getMerchantDetails(): MutableLiveData<String> {
        val url: String = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.MERCHANT_DETAILS_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.MERCHANT_DETAILS_URL
        }

        val request = Request.Builder()
            .url(url + "merchantCode=" + order.merchantCode + "&currency=" + order.currency)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.SIGNATURE_HEADER, accessToken!!)
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .build()

        return execute(request)
    }

    /**
     * Asks the server to check order.signature against rawText built from the order fields.
     * Example: merchantCode "M1", orderReference "O2", currency "KES", amount 100 and callbackUrl
     * "cb" give "M1O2KES100cb". The caller parses the returned body.
     */
    fun verifySignature(): MutableLiveData<String> {
        val rawtext =
            order.merchantCode + order.orderReference + order.currency + order.amount + order.callbackUrl
        val mediaType: MediaType = "application/json".toMediaType()

        val json = JSONObject()
        json.put("signature", order.signature)
        json.put("rawText", rawtext)
        json.put("merchantCode", order.merchantCode)

        val body: RequestBody = json.toString().toRequestBody(mediaType)
        val url: String = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.VERIFY_SIGNATURE_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.VERIFY_SIGNATURE_URL
        }
        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, "6567565565")
            .build()

        return execute(request)
    }

    /**
     * The URL is the base, then the merchant code, then the channel and country parameters, so
     * CHANNEL_SERVICES_URL must end with the merchant parameter's name. A null countryCode falls
     * back to personalDetails.countryCode, which must then be initialized.
     */
    fun getChannelServices(countryCode: String?): MutableLiveData<String> {
        val url: String = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.CHANNEL_SERVICES_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.CHANNEL_SERVICES_URL
        }

        val urlBuilder = StringBuilder()
        urlBuilder.append(url)
            .append(order.merchantCode)
            .append("&channelCode=")
            .append(channelCode)
            .append("&countryCode=")
        // Only null triggers the fallback; an empty string is sent as an empty countryCode.
        if (countryCode != null) {
            urlBuilder.append(countryCode)
        } else {
            urlBuilder.append(personalDetails.countryCode)
        }

        val request = Request.Builder()
            .url(urlBuilder.toString())
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, "6567565565")
            .build()

        return execute(request)
    }

    /**
     * Requests conversion of order.amount between the two currencies. getCharge reads
     * data.convertedAmount and data.toCurrency from the parsed response it is given.
     */
    fun getForexRate(fromCurrency: String, toCurrency: String): MutableLiveData<String> {
        val mediaType: MediaType = "application/json".toMediaType()
        val json = JSONObject()

        json.put("fromCurrency", fromCurrency)
        json.put("fromAmount", order.amount)
        json.put("toCurrency", toCurrency)

        val body: RequestBody = json.toString().toRequestBody(mediaType)
        val url: String = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.FOREX_RATE_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.FOREX_RATE_URL
        }
        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, Constants.DUMMY_SIGNATURE)
            .build()

        return execute(request)
    }

    /**
     * Requests the charge for the selected service and signs it. When forexRateJson is given, the
     * converted amount and target currency replace order.amount and the merchant's orderInfo
     * currency. The caller parses the response and stores chargeJson, which createInvoice then
     * requires.
     */
    fun getCharge(forexRateJson: JSONObject?): MutableLiveData<String> {
        val mediaType: MediaType = "application/json".toMediaType()
        val json = JSONObject()
        val merchantId = merchantDetailsJson!!.optJSONObject("data")
            .optString("merchantId")
        // The fallback applies only when forexRateJson is null. If the forex object has data but
        // no convertedAmount, optString yields an empty string, and that empty string is sent and
        // signed.
        val amount = forexRateJson?.let { it.optJSONObject("data").optString("convertedAmount") }
            ?: order.amount
        val currency = forexRateJson?.let { it.optJSONObject("data").optString("toCurrency") }
            ?: merchantDetailsJson!!.optJSONObject("data")
                .optJSONObject("orderInfo")
                .optString("currency")
        val serviceId = serviceJson.optString("id")
        json.put("merchant_id", merchantId)
        json.put("amount", amount)
        json.put("charge_type", Constants.CHARGE_TYPE)
        json.put("service_id", serviceId)
        json.put("debit_credit", Constants.DEBIT_CREDIT)
        json.put("currency", currency)
        val body: RequestBody = json.toString().toRequestBody(mediaType)

        val privateKey: PrivateKey = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Util.stringToPrivateKey(Constants.RSA_PVT_KEY_LIVE)
        } else {
            Util.stringToPrivateKey(Constants.RSA_PVT_KEY_SANDBOX)
        }
        // Example: merchantId "12", amount "100", serviceId "7" and currency "KES" give the signed
        // text "121007KES".
        val signatureClearText: String =
            merchantId + amount + serviceId + currency
        val signedText: String = Util.signWithPrivateKey(signatureClearText, privateKey)

        val url: String = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.GET_CHARGE_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.GET_CHARGE_URL
        }
        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, signedText)
            .build()

        return execute(request)
    }

    /**
     * Creates the invoice from the order, personal details and the stored charge. chargeJson must
     * be set and merchantDetailsJson must contain data.orderInfo.currency, or !! and getJSONObject
     * throw before sending. The caller parses the response into invoiceJson, which the payment
     * methods then read.
     */
    fun createInvoice(currency: String, forexRate: String): MutableLiveData<String> {
        val mediaType: MediaType = "application/json".toMediaType()
        val json = JSONObject()

        json.put("merchantCode", order.merchantCode)
        json.put("source", "SDK_ANDROID")

        val customerBody = JSONObject()
        customerBody.put(
            "customerName",
            order.customerFirstName + ' ' + order.customerLastName
        )
        customerBody.put("customerPhoneNumber", personalDetails.phoneNo)
        customerBody.put("emailAddress", personalDetails.email)

        val billingInfo = JSONObject()
        billingInfo.put("city", personalDetails.country)
        billingInfo.put("country", personalDetails.countryAlpha2Code)
        billingInfo.put("postalcodeZip", personalDetails.zipCode)
        billingInfo.put("firstAddress", personalDetails.addressLine1)

        customerBody.put("billingInfo", billingInfo)
        json.put("customer", customerBody)

        val orderBody = JSONObject()
        orderBody.put("orderReference", order.orderReference)
        orderBody.put("orderDescription", order.productDescription)

        val orderPeriod = JSONObject()
        orderPeriod.put("start", "")
        orderPeriod.put("end", "")
        orderBody.put("orderPeriod", orderPeriod)

        orderBody.put(
            "orderInitialCurrency",
            merchantDetailsJson!!.getJSONObject("data")
                .getJSONObject("orderInfo")
                .getString("currency")
        )
        orderBody.put("orderInitialAmount", order.amount)
        orderBody.put("amountDue", chargeJson!!.optString("actualAmount"))
        orderBody.put("faceValue", chargeJson!!.optString("amount"))
        orderBody.put("chargeValue", chargeJson!!.optString("charge"))
        orderBody.put("currency", currency)
        orderBody.put("forexRate", forexRate)
        orderBody.put(
            "chargeBearer",
            chargeJson!!.optString("chargeBearer")
        )
        orderBody.put("channel", channelCode)
        orderBody.put("serviceCode", serviceJson.optString("code"))
        json.put("order", orderBody)

        json.put("clientId", "")

        val body: RequestBody = json.toString().toRequestBody(mediaType)

        val privateKey: PrivateKey = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Util.stringToPrivateKey(Constants.RSA_PVT_KEY_LIVE)
        } else {
            Util.stringToPrivateKey(Constants.RSA_PVT_KEY_SANDBOX)
        }
        // Example: merchantCode "M1", orderReference "O2", actualAmount "105", amount "100",
        // charge "5" and currency "KES" give "M1O21051005KES". The three amounts are read with
        // optString, so missing keys contribute empty text.
        val signatureClearText = (order.merchantCode + order.orderReference
                + chargeJson!!.optString("actualAmount")
                + chargeJson!!.optString("amount")
                + chargeJson!!.optString("charge") + currency)
        val signedText: String = Util.signWithPrivateKey(signatureClearText, privateKey)

        val url: String = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.INVOICE_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.INVOICE_URL
        }
        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, signedText)
            .build()

        return execute(request)
    }

    /**
     * Fetches either the countries for one channel (channel non-null) or all countries, then
     * appends them to mobileCountries or allCountries. Each call appends; nothing is cleared, so
     * calling twice duplicates entries after the placeholder.
     */
    fun getCountries(channel: String?): MutableLiveData<List<Country>> {
        val countriesLiveData: MutableLiveData<List<Country>> = MutableLiveData()
        val urlMobile: String = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.COUNTRIES_BY_CHANNEL_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.COUNTRIES_BY_CHANNEL_URL
        }
        val urlAll: String = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.ALL_COUNTRIES_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.ALL_COUNTRIES_URL
        }
        val url = if (channel != null) urlMobile + channel else urlAll

        val request = Request.Builder()
            .url(url)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, Constants.DUMMY_SIGNATURE)
            .build()

        val countries = if (channel != null) mobileCountries else allCountries
        // The channel list keys the code field as "code", and the full list keys it as
        // "alpha3Code".
        val codeKey = if (channel == null) "alpha3Code" else "code"
        val responseLiveData: MutableLiveData<String> = execute(request)
        responseLiveData.observeForever { responseBody: String? ->
            try {
                val jsonResponse = JSONObject(responseBody).getJSONObject("data")
                val contentArray: JSONArray = jsonResponse.getJSONArray("content")
                for (i in 0 until contentArray.length()) {
                    val countryObject: JSONObject = contentArray.getJSONObject(i)

                    // getString makes name mandatory. An entry without it throws, stops the loop
                    // and keeps the entries added so far.
                    countries.add(
                        Country(
                            countryObject.optString(codeKey),
                            countryObject.optString("alpha2Code"),
                            countryObject.getString("name"),
                            countryObject.optString("areaCode")
                        )
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The list is posted even after a parse error, so observers always receive at least
            // the placeholder.
            countriesLiveData.postValue(countries)
        }
        return countriesLiveData
    }

    /**
     * Starts a mobile-money push for the first invoice. It generates a fresh reference and signs
     * the invoice amounts with the payer's number and telco. true means only that the server
     * accepted the push request, and queryOrderStatus can be used to follow the order afterwards.
     */
    fun stkPush(): MutableLiveData<Boolean> {
        val result: MutableLiveData<Boolean> = MutableLiveData()
        val mediaType: MediaType = "application/json".toMediaType()
        val invObject = invoiceJson.optJSONObject("data").optJSONArray("invoice").getJSONObject(0)
        val json = JSONObject()

        // The reference is invoiceNo followed by epoch seconds; for example "INV1" at second 1000
        // gives "INV11000". This local value is not stored in the transactionReference field.
        val dateTime: Long = System.currentTimeMillis() / 1000
        val transactionRef = invObject.optString("invoiceNo") + dateTime.toString()
        json.put("transactionReference", transactionRef)
        json.put("orderRef", order.orderReference)
        json.put("invoiceNumber", invObject.optString("invoiceNo"))
        json.put("merchantId", merchantDetailsJson!!.optJSONObject("data")
            .optString("merchantId"))
        json.put("msisdn", mobileMoneyDetails.phoneNo)
        json.put("phoneNumber", mobileMoneyDetails.phoneNo)
        json.put("amount", invObject.optString("faceValue"))
        json.put("charge", invObject.optString("chargeValue"))
        json.put("actualAmount", invObject.optString("amountDue"))
        json.put("remarks", order.extraInformation)
        json.put("operator", mobileMoneyDetails.telco)

        val body: RequestBody = json.toString().toRequestBody(mediaType)

        val privateKey: PrivateKey = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Util.stringToPrivateKey(Constants.RSA_PVT_KEY_LIVE)
        } else {
            Util.stringToPrivateKey(Constants.RSA_PVT_KEY_SANDBOX)
        }
        // The order is reference, invoice number, merchant id, phone, face value, charge, amount
        // due, order reference, telco, and it must match the body values above.
        val signatureClearText = (transactionRef
                + invObject.optString("invoiceNo")
                + merchantDetailsJson!!.optJSONObject("data")
            .optString("merchantId")
                + mobileMoneyDetails.phoneNo
                + invObject.optString("faceValue")
                + invObject.optString("chargeValue")
                + invObject.optString("amountDue")
                + order.orderReference
                + mobileMoneyDetails.telco
                )
        val signedText: String = Util.signWithPrivateKey(signatureClearText, privateKey)

        // Only the two known telco codes map to a URL. Any other value gives an empty string,
        // which Request.Builder rejects by throwing before anything is sent.
        val url: String = when (mobileMoneyDetails.telco) {
            Constants.MPESA_SERVICE_CODE -> {
                if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
                    Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.STK_PUSH_URL
                } else {
                    Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.STK_PUSH_URL
                }
            }
            Constants.EQUITEL_SERVICE_CODE -> {
                if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
                    Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.EQUITEL_STK_PUSH_URL
                } else {
                    Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.EQUITEL_STK_PUSH_URL
                }
            }
            else -> ""
        }
        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, signedText)
            .build()

        val responseLiveData: MutableLiveData<String> = execute(request)
        responseLiveData.observeForever { responseBody: String? ->
            try {
                val jsonResponse = JSONObject(responseBody)
                result.value = jsonResponse.getBoolean("status")

            } catch (e: Exception) {
                e.printStackTrace()
                result.value = false
            }
        }
        return result
    }

    /**
     * Looks up the order by order.orderReference appended to the base URL, and returns the raw
     * body for the caller to parse.
     */
    fun queryOrderStatus(): MutableLiveData<String> {
        val url: String = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.QUERY_ORDER_STATUS_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.QUERY_ORDER_STATUS_URL
        }

        val request = Request.Builder()
            .url(url + order.orderReference)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, Constants.DUMMY_SIGNATURE)
            .build()

        return execute(request)
    }

    /**
     * Starts a card charge without the earlier session step. The result arrives after both the
     * authorization and paymentUpdate responses.
     */
    fun directAuthorizePay(): MutableLiveData<Boolean> {
        val result: MutableLiveData<Boolean> = MutableLiveData()
        authorizePay(result, true)
        return result
    }

    /**
     * Creates a PayPal order for the first invoice with a single purchase unit. On success it
     * stores the returned id in payPalOrderId and posts it; any parse error or missing data.id
     * posts null instead.
     */
    fun createPayPalOrder(): MutableLiveData<String> {
        val mediaType: MediaType = "application/json".toMediaType()
        val json = JSONObject()

        json.put("returnUrl", "checkoutsdk://return")
        json.put("cancelUrl", "checkoutsdk://return")
        val invoice: JSONObject = invoiceJson.optJSONObject("data").optJSONArray("invoice").getJSONObject(0)
        json.put("invoiceNo", invoice.optString("invoiceNo"))
        json.put("orderReference", order.orderReference)

        val purchaseUnit = JSONObject()

        purchaseUnit.put("reference", order.orderReference)
        // The currency code is fixed here and does not follow the invoice currency.
        purchaseUnit.put("currencyCode", "USD")
        purchaseUnit.put("payeeMerchantId", "")
        purchaseUnit.put("merchantCode", order.merchantCode)
        purchaseUnit.put("grossAmount", chargeJson?.optString("actualAmount"))
        purchaseUnit.put("chargeAmount", chargeJson?.optString("charge"))

        val purchaseUnits: JSONArray = JSONArray()
        purchaseUnits.put(purchaseUnit)

        json.put("purchaseUnits", purchaseUnits)

        val body: RequestBody = json.toString().toRequestBody(mediaType)
        val privateKey: PrivateKey = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Util.stringToPrivateKey(Constants.RSA_PVT_KEY_LIVE)
        } else {
            Util.stringToPrivateKey(Constants.RSA_PVT_KEY_SANDBOX)
        }
        val url: String = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.PAYPAL_CREATE_ORDER_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.PAYPAL_CREATE_ORDER_URL
        }
        // Signed text is invoiceNo then orderReference; for example "INV1" and "ORD5" give
        // "INV1ORD5".
        val signatureClearText: String =
            invoice.optString("invoiceNo") + order.orderReference
        val signedText: String = Util.signWithPrivateKey(signatureClearText, privateKey)

        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, signedText)
            .build()

        val result: MutableLiveData<String> = MutableLiveData()
        val responseLiveData: MutableLiveData<String> = execute(request)
        responseLiveData.observeForever { responseBody: String? ->
            try {
                val jsonResponse = JSONObject(responseBody)
                val data: JSONObject = jsonResponse.getJSONObject("data")
                payPalOrderId = data.getString("id")
                result.value = payPalOrderId

            } catch (e: Exception) {
                e.printStackTrace()
                result.value = null
            }
        }
        return result
    }


    /**
     * Checks the order held in payPalOrderId and posts true only for status APPROVED.
     */
    fun queryPayPalOrderStatus(): MutableLiveData<Boolean> {
        val url: String = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.PAYPAL_QUERY_STATUS_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.PAYPAL_QUERY_STATUS_URL
        }

        val request = Request.Builder()
            .url(url + payPalOrderId)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, Constants.DUMMY_SIGNATURE)
            .build()

        val result: MutableLiveData<Boolean> = MutableLiveData()
        val responseLiveData: MutableLiveData<String> = execute(request)
        responseLiveData.observeForever { responseBody: String? ->
            var jsonResponse: JSONObject? = null
            try {
                jsonResponse = JSONObject(responseBody)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val data = jsonResponse?.optJSONObject("data")
            val status = data?.optString("status")

            if (status == "APPROVED") {
                result.value = true
            } else {
                // If the body could not be parsed, jsonResponse is null and errorMsg becomes null
                // as well. optString with a null fallback also gives null when message is missing.
                errorMsg = jsonResponse?.optString("message", null)
                result.value = false
            }
        }
        return result
    }

    /**
     * Captures the approved order in payPalOrderId and posts true only for status COMPLETED. Like
     * the query, any other status or an unreadable body posts false.
     */
    fun capturePayPalPayment(): MutableLiveData<Boolean> {
        val mediaType: MediaType = "application/json".toMediaType()
        val json = JSONObject()

        // The body is the empty JSON object {}; the order is named only in the URL.
        val body: RequestBody = json.toString().toRequestBody(mediaType)
        val url: String = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.PAYPAL_CAPTURE_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.PAYPAL_CAPTURE_URL
        }

        val request = Request.Builder()
            .url(url + payPalOrderId)
            .post(body)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, Constants.DUMMY_SIGNATURE)
            .build()

        val result: MutableLiveData<Boolean> = MutableLiveData()
        val responseLiveData: MutableLiveData<String> = execute(request)
        responseLiveData.observeForever { responseBody: String? ->
            var jsonResponse: JSONObject? = null
            try {
                jsonResponse = JSONObject(responseBody)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val data = jsonResponse?.optJSONObject("data")
            val status = data?.optString("status")

            if (status == "COMPLETED") {
                result.value = true
            } else {
                errorMsg = jsonResponse?.optString("message", null)
                result.value = false
            }
        }
        return result
    }

    /**
     * First hosted card checkout step. It creates a new transactionReference from
     * Util.getRandomString(10), '_' and the current milliseconds, then asks the server to validate
     * the payment for the order. mpgsHostedCheckoutCreatePayment and
     * mpgsHostedCheckoutQueryPayment reuse that reference, so this must run first.
     */
    fun mpgsHostedCheckoutValidatePayment(): MutableLiveData<String> {
        val mediaType: MediaType = "application/json".toMediaType()
        val json = JSONObject()

        transactionReference = Util.getRandomString(10) + '_' + System.currentTimeMillis()

        val cardConfig =
            merchantDetailsJson!!.getJSONObject("data").optJSONObject("serviceConfiguration")
                .optJSONObject("cardConfig")
        val orderBody = JSONObject()
        orderBody.put("amount", order.amount)
        orderBody.put("currency", order.currency)
        orderBody.put("reference", order.orderReference)

        val customerBody = JSONObject()
        customerBody.put("firstName", personalDetails.firstName)
        customerBody.put("lastName", personalDetails.lastName)
        customerBody.put("email", personalDetails.email)

        json.put("transactionReference", transactionReference)
        json.put("merchantMID", cardConfig.optString("merchantCategoryId"))
        json.put("apiOperation", Constants.MPGS_HOSTED_CHECKOUT_API_OPERATION)
        json.put("responseUrl", Constants.MPGS_HOSTED_CHECKOUT_RESPONSE_URL)
        json.put("returnUrl", Constants.MPGS_HOSTED_CHECKOUT_RETURN_URL)
        json.put("merchantLogo", Constants.MPGS_HOSTED_CHECKOUT_MERCHANT_LOGO)
        json.put("order", orderBody)
        json.put("customer", customerBody)

        val privateKey: PrivateKey = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Util.stringToPrivateKey(Constants.RSA_PVT_KEY_LIVE)
        } else {
            Util.stringToPrivateKey(Constants.RSA_PVT_KEY_SANDBOX)
        }
        // The order is reference, merchantCategoryId, the API operation constant, amount, currency
        // and order reference, matching the body fields.
        val signatureClearText: String = transactionReference + cardConfig.optString(
            "merchantCategoryId"
        ) + Constants.MPGS_HOSTED_CHECKOUT_API_OPERATION + order.amount + order.currency + order.orderReference
        val signedText: String = Util.signWithPrivateKey(signatureClearText, privateKey)

        val body: RequestBody = json.toString().toRequestBody(mediaType)
        val url: String = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            // In live mode all three hosted checkout calls use LIVE_UNT_ENVIRONMENT_DOMAIN, while
            // sandbox mode uses the ordinary sandbox domain.
            Constants.LIVE_UNT_ENVIRONMENT_DOMAIN + Constants.MPGS_HOSTED_CHECKOUT_VALIDATE_PAYMENT_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.MPGS_HOSTED_CHECKOUT_VALIDATE_PAYMENT_URL
        }
        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, signedText)
            .build()

        return execute(request)
    }

    /**
     * Asks the server to create the hosted payment for the reference made by
     * mpgsHostedCheckoutValidatePayment, and returns the raw body.
     */
    fun mpgsHostedCheckoutCreatePayment(): MutableLiveData<String> {
        val mediaType: MediaType = "application/json".toMediaType()
        val json = JSONObject()

        json.put("transactionReference", transactionReference)

        val body: RequestBody = json.toString().toRequestBody(mediaType)
        val url: String = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_UNT_ENVIRONMENT_DOMAIN + Constants.MPGS_HOSTED_CHECKOUT_CREATE_PAYMENT_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.MPGS_HOSTED_CHECKOUT_CREATE_PAYMENT_URL
        }
        val privateKey: PrivateKey = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Util.stringToPrivateKey(Constants.RSA_PVT_KEY_LIVE)
        } else {
            Util.stringToPrivateKey(Constants.RSA_PVT_KEY_SANDBOX)
        }
        // Appending "" makes a String from the nullable field; a null reference is signed as the
        // text null.
        val signatureClearText: String = transactionReference + ""
        val signedText: String = Util.signWithPrivateKey(signatureClearText, privateKey)
        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, signedText)
            .build()
        return execute(request)
    }

    /**
     * Queries the hosted payment by transactionReference and orderReference, signing the two
     * concatenated in that order.
     */
    fun mpgsHostedCheckoutQueryPayment(): MutableLiveData<String> {
        val mediaType: MediaType = "application/json".toMediaType()
        val json = JSONObject()

        json.put("transactionReference", transactionReference)
        json.put("orderReference", order.orderReference)

        val body: RequestBody = json.toString().toRequestBody(mediaType)
        val url: String = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_UNT_ENVIRONMENT_DOMAIN + Constants.MPGS_HOSTED_CHECKOUT_QUERY_PAYMENT_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.MPGS_HOSTED_CHECKOUT_QUERY_PAYMENT_URL
        }
        val privateKey: PrivateKey = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Util.stringToPrivateKey(Constants.RSA_PVT_KEY_LIVE)
        } else {
            Util.stringToPrivateKey(Constants.RSA_PVT_KEY_SANDBOX)
        }
        val signatureClearText: String = transactionReference + order.orderReference
        val signedText: String = Util.signWithPrivateKey(signatureClearText, privateKey)

        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, signedText)
            .build()

        return execute(request)
    }

    /**
     * Starts a PWE payment for the first invoice. It stores a new transactionReference (invoiceNo,
     * '_', current milliseconds) that regeneratePweOtp and makePwePayment reuse, so this must come
     * first. The charge is sent as 0, and true means the server accepted the request.
     */
    fun initiatePweRequest(): MutableLiveData<Boolean> {
        val result: MutableLiveData<Boolean> = MutableLiveData()
        val mediaType: MediaType = "application/json".toMediaType()
        val invoice = invoiceJson.optJSONObject("data").optJSONArray("invoice").getJSONObject(0)
        val json = JSONObject()

        transactionReference = invoice.optString("invoiceNo") + '_' +
                System.currentTimeMillis().toString()
        // The amount passes through Double.toString before BigDecimal, so 0.1 becomes exactly 0.1
        // rather than BigDecimal(double)'s long binary expansion. A missing actualAmount gives
        // NaN, which BigDecimal rejects by throwing to the caller.
        val amount: BigDecimal? = chargeJson?.let {
            BigDecimal(it.optDouble("actualAmount").toString())
        }
        json.put("amount", amount)
        json.put("charge", 0)
        json.put("currency", invoice.optString("currency"))
        json.put("accountNumber", pweDetails.accountNo)

        // merchantId must be a numeric string. An empty or non-numeric value throws
        // NumberFormatException here, before any request is sent.
        val merchantId = BigDecimal(merchantDetailsJson!!.optJSONObject("data")
            .optString("merchantId"))
        json.put("merchantId", merchantId)
        json.put("requestMerchantCode", Constants.REQUEST_MERCHANT_CODE)
        json.put("transactionReference", transactionReference)
        json.put("yearOfBirth", pweDetails.yearOfBirth)
        json.put("identityType", pweDetails.idType)
        json.put("identityNumber", pweDetails.idNo)
        json.put("testPhoneNumber", personalDetails.phoneNo)

        val body: RequestBody = json.toString().toRequestBody(mediaType)
        val url: String = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.PWE_INITIATE_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.PWE_INITIATE_URL
        }
        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, Constants.DUMMY_SIGNATURE)
            .build()

        val responseLiveData: MutableLiveData<String> = execute(request)
        responseLiveData.observeForever { responseBody: String? ->
            try {
                val jsonResponse = JSONObject(responseBody)
                result.value = jsonResponse.getBoolean("status")

            } catch (e: Exception) {
                e.printStackTrace()
                result.value = false
            }
        }

        return result
    }

    /**
     * Asks for a new OTP for the transactionReference set by initiatePweRequest and posts the
     * server's status; a parse error posts false.
     */
    fun regeneratePweOtp(): MutableLiveData<Boolean> {
        val result: MutableLiveData<Boolean> = MutableLiveData()
        val mediaType: MediaType = "application/json".toMediaType()
        val json = JSONObject()

        json.put("transactionReference", transactionReference)

        val body: RequestBody = json.toString().toRequestBody(mediaType)
        val url: String = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.PWE_REGENERATE_OTP_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.PWE_REGENERATE_OTP_URL
        }
        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, Constants.DUMMY_SIGNATURE)
            .build()

        val responseLiveData: MutableLiveData<String> = execute(request)
        responseLiveData.observeForever { responseBody: String? ->
            try {
                val jsonResponse = JSONObject(responseBody)
                result.value = jsonResponse.getBoolean("status")

            } catch (e: Exception) {
                e.printStackTrace()
                result.value = false
            }
        }
        return result
    }

    /**
     * Completes the PWE payment with the user's OTP, then passes the status to paymentUpdate with
     * no auth data. Because the channel is PWE, a successful payment whose update is rejected is
     * posted as false.
     */
    fun makePwePayment(otp: String): MutableLiveData<Boolean> {
        val result: MutableLiveData<Boolean> = MutableLiveData()
        val mediaType: MediaType = "application/json".toMediaType()
        val json = JSONObject()

        json.put("transactionReference", transactionReference)
        json.put("otpCode", otp)

        val body: RequestBody = json.toString().toRequestBody(mediaType)
        val url: String = if (authentication.environment == Constants.LIVE_ENVIRONMENT) {
            Constants.LIVE_ENVIRONMENT_DOMAIN + Constants.PWE_MAKE_PAYMENT_URL
        } else {
            Constants.SANDBOX_ENVIRONMENT_DOMAIN + Constants.PWE_MAKE_PAYMENT_URL
        }
        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader(Constants.AUTHORIZATION_HEADER, "Bearer $accessToken")
            .header(Constants.CLIENT_ID_HEADER, Constants.CLIENT_ID_VALUE)
            .header(Constants.SIGNATURE_HEADER, Constants.DUMMY_SIGNATURE)
            .build()

        val responseLiveData: MutableLiveData<String> = execute(request)
        responseLiveData.observeForever { responseBody: String? ->
            var status = false
            try {
                val jsonResponse = JSONObject(responseBody)
                status = jsonResponse.getBoolean("status")

            } catch (e: Exception) {
                e.printStackTrace()
            }
            // status stays false when the body cannot be parsed, so the failure is still reported
            // to the server.
            paymentUpdate(status, null, result)
        }
        return result
    }


    /**
     * Lets callers check invoiceJson before calling methods that dereference it, since reading an
     * unset lateinit throws.
     */
    fun isInvoiceInitialized(): Boolean {
        return this::invoiceJson.isInitialized
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels queued and running calls on the client held at that moment, which is the pinned
        // one once fetchCertificate has run.
        client?.dispatcher?.cancelAll()
    }

}
