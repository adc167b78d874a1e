/*
 * A stand-in for the payment gateway, which these machines cannot reach: its HTTP API (the paths in
 * Constants.kt), the certificate URL, PayPal's approval page and the hosted card page. It runs on
 * 127.0.0.1 at a free port, computes every answer from the request and stubs/gateway.json, checks
 * the bearer token and the signature of each signed call, and pays nothing unless the payer's
 * calls at the bottom are made. Test code only.
 */
package io.prirelin.stubs

import io.prirelin.Constants
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class GatewayStandIn(private val token: String) : Dispatcher() {

    private val server = MockWebServer()
    private val data = JSONObject(javaClass.getResource("/gateway.json")!!.readText())
    private val random = SecureRandom()
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val encryptionKey = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private val counter = AtomicInteger(1000)

    /** Invoices by order reference; "paid" is set by the payer's calls. */
    val invoices = ConcurrentHashMap<String, JSONObject>()
    /** STK pushes waiting on a phone: phone number to order reference. */
    val pushes = ConcurrentHashMap<String, String>()
    /** The last body received on each path. */
    val bodies = ConcurrentHashMap<String, JSONObject>()
    private val payPalOrders = ConcurrentHashMap<String, String>()
    private val otps = ConcurrentHashMap<String, String>()
    private val cardStates = ConcurrentHashMap<String, String>()

    fun start() {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun stop() = server.shutdown()

    fun url(path: String) = server.url("/").toString() + path

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath.removePrefix("/")
        val text = request.body.readUtf8()
        val body = if (text.startsWith("{")) JSONObject(text).also { bodies[path] = it } else JSONObject()
        return try {
            when {
                path == CERT_PATH -> json(JSONObject().put("certificate",
                    Base64.getEncoder().encodeToString(certificate.certificate.encoded)))
                path == LOGO_PATH -> MockResponse().setBody(Buffer().write(javaClass.getResource("/logo.png")!!.readBytes()))
                path == APPROVE_PATH -> approve(request.requestUrl!!.queryParameter("token")!!)
                path.startsWith(CARD_PAGE_PATH) -> cardPage(path.removePrefix(CARD_PAGE_PATH), request.method == "POST")
                request.getHeader(Constants.AUTHORIZATION_HEADER) != "Bearer $token" ->
                    refuse(401, "Invalid access token")
                else -> api(path, request, body)
            }
        } catch (e: SignatureException) {
            refuse(401, "Invalid signature")
        }
    }

    private fun api(path: String, request: RecordedRequest, body: JSONObject): MockResponse {
        val query = { name: String -> request.requestUrl!!.queryParameter(name) }
        fun at(url: String) = path == url.substringBefore("?")
        return when {
            at(Constants.APP_URL) -> ok(JSONObject().put("paypalUsername", "standin-paypal")
                .put("paypalPassword", "standin-secret").put("encryptionKey", encryptionKey)
                .put("signaturePrivateKey", Base64.getEncoder().encodeToString(keys.private.encoded))
                .put("paypalPartnerId", "standin-partner").put("sdkClientId", "standin-client"))
            at(Constants.MERCHANT_DETAILS_URL) -> merchantDetails(query("merchantCode"), query("currency"))
            at(Constants.ALL_COUNTRIES_URL) -> ok(JSONObject().put("content", data.getJSONArray("countries")))
            at(Constants.COUNTRIES_BY_CHANNEL_URL) -> channelCountries(query("channel"))
            at(Constants.CHANNEL_SERVICES_URL) -> channelServices(query("merchantCode"), query("channelCode"), query("countryCode"))
            at(Constants.FOREX_RATE_URL) -> forex(body)
            at(Constants.GET_CHARGE_URL) -> charge(request, body)
            at(Constants.INVOICE_URL) -> createInvoice(request, body)
            at(Constants.STK_PUSH_URL) || at(Constants.EQUITEL_STK_PUSH_URL) -> stkPush(request, body)
            path.startsWith(Constants.QUERY_ORDER_STATUS_URL) -> orderStatus(path.removePrefix(Constants.QUERY_ORDER_STATUS_URL))
            at(Constants.PAYPAL_CREATE_ORDER_URL) -> createPayPalOrder(request, body)
            path.startsWith(Constants.PAYPAL_QUERY_STATUS_URL) ->
                payPalOrder(path.removePrefix(Constants.PAYPAL_QUERY_STATUS_URL)) { it }
            path.startsWith(Constants.PAYPAL_CAPTURE_URL) ->
                payPalOrder(path.removePrefix(Constants.PAYPAL_CAPTURE_URL)) { if (it == "APPROVED") "COMPLETED" else null }
            at(Constants.PWE_INITIATE_URL) || at(Constants.PWE_REGENERATE_OTP_URL) -> {
                otps[body.getString("transactionReference")] = (random.nextInt(900_000) + 100_000).toString()
                json(JSONObject().put("status", true).put("message", "OTP sent to the customer's phone"))
            }
            at(Constants.PWE_MAKE_PAYMENT_URL) ->
                if (otps[body.optString("transactionReference")] == body.optString("otpCode")) {
                    json(JSONObject().put("status", true).put("message", "Payment made"))
                } else refuse(400, "Invalid OTP")
            at(Constants.PAYMENT_UPDATE_URL) -> paymentUpdate(request, body)
            at(Constants.MPGS_HOSTED_CHECKOUT_VALIDATE_PAYMENT_URL) -> validateCardPayment(request, body)
            at(Constants.MPGS_HOSTED_CHECKOUT_CREATE_PAYMENT_URL) -> {
                val reference = body.getString("transactionReference")
                verify(request, reference)
                if (cardStates.containsKey(reference)) {
                    json(JSONObject().put("status", true).put("message", "Payment created")
                        .put("data", JSONObject().put("payment_link", url(CARD_PAGE_PATH + reference))))
                } else json(JSONObject().put("status", false).put("message", "Unknown transaction"))
            }
            at(Constants.MPGS_HOSTED_CHECKOUT_QUERY_PAYMENT_URL) -> {
                val reference = body.getString("transactionReference")
                verify(request, reference + body.getString("orderReference"))
                json(JSONObject().put("status", true).put("message", "Transaction status")
                    .put("data", JSONObject().put("state", cardStates[reference] ?: "UNKNOWN")))
            }
            else -> refuse(404, "No such path: $path")
        }
    }

    /** The objects of one of the data file's lists. */
    private fun objects(list: String) = data.getJSONArray(list).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun JSONArray.holds(value: String?) = (0 until length()).any { optString(it) == value }

    private fun merchant(code: String?): JSONObject? = objects("merchants").firstOrNull { it.getString("merchantCode") == code }

    private fun merchantDetails(code: String?, currency: String?): MockResponse {
        val merchant = merchant(code) ?: return refuse(404, "Merchant $code not found")
        val channels = JSONArray()
        merchant.getJSONArray("channels").let { for (i in 0 until it.length()) channels.put(JSONObject().put("code", it.get(i))) }
        return ok(JSONObject().put("companyName", merchant.getString("companyName"))
            .put("merchantLogo", url(LOGO_PATH))
            .put("merchantId", merchant.getString("merchantId"))
            .put("supportSecureMode", merchant.getBoolean("supportSecureMode"))
            .put("orderInfo", JSONObject().put("currency", currency))
            .put("serviceConfiguration", JSONObject().put("channels", channels).put("cardConfig", merchant.getJSONObject("cardConfig")))
            .put("profile", merchant.getJSONObject("profile")))
    }

    private fun services(channel: String?, country: String?): List<JSONObject> =
        objects("services").filter { it.getString("channel") == channel && it.getString("country") == country }

    private fun channelCountries(channel: String?): MockResponse {
        val content = JSONArray()
        for (country in objects("countries")) {
            if (services(channel, country.getString("alpha3Code")).isNotEmpty()) {
                content.put(JSONObject().put("code", country.getString("alpha3Code"))
                    .put("alpha2Code", country.getString("alpha2Code")).put("name", country.getString("name"))
                    .put("areaCode", country.getString("areaCode")))
            }
        }
        return ok(JSONObject().put("content", content))
    }

    private fun channelServices(merchantCode: String?, channel: String?, country: String?): MockResponse {
        val merchant = merchant(merchantCode) ?: return refuse(404, "Merchant $merchantCode not found")
        if (!merchant.getJSONArray("channels").holds(channel)) return ok(JSONObject().put("services", JSONArray()))
        return ok(JSONObject().put("services", JSONArray(services(channel, country).map {
            JSONObject().put("id", it.getString("id")).put("code", it.getString("code")).put("name", it.getString("name"))
                .put("currency", it.getString("currency")).put("serviceOtherDetails", it.getJSONObject("serviceOtherDetails"))
        })))
    }

    private fun forex(body: JSONObject): MockResponse {
        val from = body.getString("fromCurrency")
        val to = body.getString("toCurrency")
        val rate = data.getJSONObject("rates").optString("$from/$to", null) ?: return refuse(400, "No rate from $from to $to")
        val converted = BigDecimal(body.getString("fromAmount")).multiply(BigDecimal(rate)).setScale(2, RoundingMode.HALF_UP)
        return ok(JSONObject().put("fromCurrency", from).put("toCurrency", to).put("rate", rate)
            .put("fromAmount", body.getString("fromAmount")).put("convertedAmount", converted.toPlainString()))
    }

    private fun charge(request: RecordedRequest, body: JSONObject): MockResponse {
        verify(request, body.getString("merchant_id") + body.getString("amount") + body.getString("service_id") + body.getString("currency"))
        val service = objects("services").firstOrNull { it.getString("id") == body.getString("service_id") } ?: return refuse(404, "Unknown service")
        val amount = BigDecimal(body.getString("amount")).setScale(2, RoundingMode.HALF_UP)
        val fee = BigDecimal(service.getString("fee"))
        val charge = JSONObject().put("amount", amount.toPlainString()).put("charge", fee.toPlainString())
            .put("actualAmount", amount.add(fee).toPlainString()).put("chargeBearer", "CUSTOMER")
        return json(JSONObject().put("status", true).put("data", encrypt(charge.toString())))
    }

    /** AES/CBC/PKCS5Padding, key the SHA-256 of the encryption key, a random IV before the cipher text, Base64. */
    private fun encrypt(text: String): String {
        val key = MessageDigest.getInstance("SHA-256").digest(encryptionKey.toByteArray())
        val iv = ByteArray(16).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray()))
    }

    private fun createInvoice(request: RecordedRequest, body: JSONObject): MockResponse {
        val order = body.getJSONObject("order")
        val fields = listOf("amountDue", "faceValue", "chargeValue", "currency")
        verify(request, body.getString("merchantCode") + order.getString("orderReference") + fields.joinToString("") { order.getString(it) })
        // An order of no value is not invoiced: the invoice and merchant lists come back empty.
        if (BigDecimal(order.getString("faceValue")).signum() <= 0) {
            return ok(JSONObject().put("invoice", JSONArray()).put("merchants", JSONArray()).put("customer", body.getJSONObject("customer")))
        }
        val invoice = JSONObject().put("invoiceNo", "INV" + counter.incrementAndGet())
        fields.forEach { invoice.put(it, order.getString(it)) }
        invoices[order.getString("orderReference")] = JSONObject(invoice.toString()).put("paid", false)
        return ok(JSONObject().put("invoice", JSONArray().put(invoice))
            .put("merchants", JSONArray().put(JSONObject().put("serviceCode", order.getString("serviceCode"))))
            .put("customer", body.getJSONObject("customer")))
    }

    private fun stkPush(request: RecordedRequest, body: JSONObject): MockResponse {
        verify(request, listOf("transactionReference", "invoiceNumber", "merchantId", "msisdn", "amount", "charge",
            "actualAmount", "orderRef", "operator").joinToString("") { body.getString(it) })
        pushes[body.getString("msisdn")] = body.getString("orderRef")
        return json(JSONObject().put("status", true).put("message", "Push sent"))
    }

    private fun orderStatus(orderReference: String): MockResponse {
        val invoice = invoices[orderReference]
        if (invoice == null || !invoice.getBoolean("paid")) {
            return json(JSONObject().put("status", false).put("message", "Payment not received"))
        }
        val transaction = JSONObject().put("tranRef", "TRN" + invoice.getString("invoiceNo"))
            .put("tranDate", invoice.getString("paidAt"))
        return json(JSONObject().put("status", true)
            .put("data", JSONObject().put("invoice", JSONObject(invoice.toString()).put("transaction", transaction))))
    }

    private fun createPayPalOrder(request: RecordedRequest, body: JSONObject): MockResponse {
        verify(request, body.getString("invoiceNo") + body.getString("orderReference"))
        val id = "PP" + counter.incrementAndGet()
        payPalOrders[id] = "CREATED"
        return ok(JSONObject().put("id", id).put("status", "CREATED"))
    }

    /** Answers an order's status after moving it with [next]; a null move refuses. */
    private fun payPalOrder(id: String, next: (String) -> String?): MockResponse {
        val status = payPalOrders[id] ?: return refuse(404, "PayPal order $id not found")
        val moved = next(status) ?: return refuse(422, "PayPal order $id is $status, not approved")
        payPalOrders[id] = moved
        return ok(JSONObject().put("id", id).put("status", moved))
    }

    private fun approve(id: String): MockResponse {
        if (payPalOrders[id] != "CREATED") return refuse(404, "PayPal order $id cannot be approved")
        payPalOrders[id] = "APPROVED"
        return MockResponse().setBody("<html><body>Order $id approved</body></html>")
    }

    private fun paymentUpdate(request: RecordedRequest, body: JSONObject): MockResponse {
        val transaction = body.getJSONObject("transaction")
        verify(request, listOf("invoiceNo", "amountPaid", "currency", "transactionReference")
            .joinToString("") { transaction.optString(it, "null") } + body.getJSONObject("order").getString("orderReference"))
        return json(JSONObject().put("status", true).put("message", "Payment updated"))
    }

    private fun validateCardPayment(request: RecordedRequest, body: JSONObject): MockResponse {
        val order = body.getJSONObject("order")
        val reference = body.getString("transactionReference")
        val mid = body.getString("merchantMID")
        verify(request, reference + mid + body.getString("apiOperation") + order.getString("amount") +
            order.getString("currency") + order.getString("reference"))
        if (!data.getJSONArray("cardProcessorMids").holds(mid)) return json(JSONObject().put("status", false).put("message", "Unknown merchant MID $mid"))
        cardStates[reference] = "PENDING"
        return json(JSONObject().put("status", true).put("message", "Payment validated"))
    }

    private fun cardPage(reference: String, paid: Boolean): MockResponse {
        if (!cardStates.containsKey(reference)) return refuse(404, "Unknown transaction")
        if (paid) cardStates[reference] = "SUCCESS"
        return MockResponse().setBody(if (paid) "<html><body>Paid</body></html>" else
            "<html><body><form method=\"post\"><input name=\"cardNumber\"><button>Pay</button></form></body></html>")
    }

    private fun verify(request: RecordedRequest, clearText: String) {
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initVerify(keys.public)
        signature.update(clearText.toByteArray())
        val valid = try {
            signature.verify(Base64.getDecoder().decode(request.getHeader(Constants.SIGNATURE_HEADER) ?: ""))
        } catch (e: Exception) {
            false
        }
        if (!valid) throw SignatureException()
    }

    private class SignatureException : Exception()

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun ok(data: JSONObject) = json(JSONObject().put("status", true).put("data", data))

    private fun refuse(code: Int, message: String) =
        json(JSONObject().put("status", false).put("message", message)).setResponseCode(code)

    // The payer's part: nothing is paid unless these are called.

    /** The customer accepts the STK push waiting on [phone]; false when none waits. */
    fun acceptPush(phone: String): Boolean = pushes.remove(phone)?.let { markPaid(invoices[it]) } ?: false

    /** The customer pays the paybill offline, quoting [invoiceNo] as the account number. */
    fun payOffline(invoiceNo: String): Boolean = markPaid(invoices.values.firstOrNull { it.getString("invoiceNo") == invoiceNo })

    private fun markPaid(invoice: JSONObject?): Boolean {
        invoice ?: return false
        invoice.put("paid", true).put("paidAt", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Date()))
        return true
    }

    /** The OTP last sent to the customer's phone. */
    fun currentOtp(): String? = bodies[Constants.PWE_INITIATE_URL]?.let { otps[it.getString("transactionReference")] }

    /** The payer's browser: opens [url] (the PayPal approval page), or submits the form at [url] (the hosted card page). */
    fun browse(url: String, submit: Boolean = false): Int {
        val request = Request.Builder().url(url)
        if (submit) request.post(FormBody.Builder().add("cardNumber", "4111111111111111").build())
        return OkHttpClient().newCall(request.build()).execute().use { it.code }
    }

    companion object {
        const val CERT_PATH = "certificate/sdk"
        const val APPROVE_PATH = "paypal/checkoutnow"
        const val LOGO_PATH = "logo.png"
        const val CARD_PAGE_PATH = "card/pay/"
        private val certificate = HeldCertificate.Builder().commonName("gateway.example").build()
    }
}
