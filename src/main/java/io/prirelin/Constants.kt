/*
 * Holds environment names, base domains, endpoint paths, header names and channel and service
 * codes as string properties of one internal object shared across the module. Every property is a
 * var, so any code in the module can reassign a value at runtime, and every later reader sees the
 * change. Base domains end with a slash and relative paths start without one, so concatenating a
 * domain and a path gives exactly one slash between them.
 */
package io.prirelin

/**
 * Constants file to hold static values
 */
internal object Constants {

    // Environments
    var LIVE_ENVIRONMENT = "live"
    var LIVE_ENVIRONMENT_DOMAIN = "https://api.gateway.example/"
    var LIVE_UNT_ENVIRONMENT_DOMAIN = "https://api-unt.gateway.example/"
    var APP_URL = "authentication/api/v3/sdk/credentials"
    var SANDBOX_ENVIRONMENT = "sandbox"
    var SANDBOX_ENVIRONMENT_DOMAIN = "https://uat.gateway.example/"
    /**
     * Unlike most paths here, this is a full absolute URL, so it is not joined to any environment
     * domain.
     */
    var CERT_URL = "https://api-dev.bank.example/certificate/sdk"
    /**
     * Ends with '?', so query parameters are appended directly after it with no further question
     * mark.
     */
    var MERCHANT_DETAILS_URL = "checkout/api/v2/merchant/getMerchantDetails?"
    var VERIFY_SIGNATURE_URL = "checkout/api/v2/verify/signature"
    /**
     * Ends with 'merchantCode=', so the merchant code value is appended straight onto the string.
     */
    var CHANNEL_SERVICES_URL = "checkout/api/v2/merchant/getChannelServices?merchantCode="
    var FOREX_RATE_URL = "checkout/api/v2/calculate/forex-rate"
    var GET_CHARGE_URL = "payment-update/billing/apis/v2/charging/charge"
    var AUTH_REDIRECT_URL = "mpgs/api/v3/processACS"
    var AUTHORIZE_PAY_URL = "mpgs/api/v3/authorizePayment"
    var AUTHORIZE_PAY_DIRECT_URL = "mpgs/api/v3/authorizePaymentDirect"
    var AUTHORIZE_PAY_NO_DESC_URL =
        "mpgs/api/v3/authorizePaymentWithoutStatementDescriptor"
    var VOID_PAYMENT_URL = "mpgs/api/v3/voidPayment"
    /**
     * Ends with 'channel=', so a channel code such as CARD_CHANNEL_CODE can be appended directly.
     */
    var COUNTRIES_BY_CHANNEL_URL = "checkout/api/v2/channel/countries?channel="
    var STK_PUSH_URL = "mobile-wallets/mobile-wallets/apis/stk/push"
    var EQUITEL_STK_PUSH_URL = "mobile-wallets/mobile-wallets/apis/ussd/push/omni"
    /**
     * Ends with '/', so an identifier is appended as the final path segment; the two PayPal paths
     * below follow the same pattern.
     */
    var QUERY_ORDER_STATUS_URL = "checkout/api/v2/payment/transaction_query/"
    var ALL_COUNTRIES_URL = "checkout/api/v2/getAllCountries"
    var PAYMENT_UPDATE_URL = "payment-update/api/v3/single/order/paymentUpdate"
    var PAYPAL_CREATE_ORDER_URL = "checkout/api/v2/payments/paypal/createOrder"
    var PAYPAL_QUERY_STATUS_URL = "checkout/api/v2/payments/paypal/queryOrderStatus/"
    var PAYPAL_CAPTURE_URL = "checkout/api/v2/payments/paypal/captureOrder/"
    /**
     * Absolute URL ending in 'token=', so a token value is appended directly rather than joined to
     * a domain.
     */
    var PAYPAL_APPROVE_URL = "https://www.sandbox.paypal.com/checkoutnow?token="
    var PWE_INITIATE_URL = "mobile-wallets/mobile-wallets/apis/others/pwe/initiateRequest"
    var PWE_REGENERATE_OTP_URL = "mobile-wallets/mobile-wallets/apis/others/pwe/reGenerateOTP"
    var PWE_MAKE_PAYMENT_URL = "mobile-wallets/mobile-wallets/apis/others/pwe/makePayment"
    var RSA_PASSPHRASE = ""
    var RSA_PVT_KEY_LIVE = ""
    var RSA_PVT_KEY_SANDBOX = ""
    var INVOICE_URL = "checkout/api/v2/invoice/create"
    var PRIVACY_POLICY_URL = "https://bank.example/privacy-policy/"
    var PAYPAL_CLIENT_ID = ""
    var PAYPAL_CLIENT_SECRET = ""
    // General Keys
    var AUTHORIZATION_HEADER = "Authorization"
    var SIGNATURE_HEADER = "signature"
    var CHARGE_TYPE = "TXN"
    var DEBIT_CREDIT = "DR"
    var CLIENT_ID_HEADER = "Client-ID"
    var CLIENT_ID_VALUE = ""
    var DUMMY_SIGNATURE = "1234567890"
    // Channels
    var CARD_CHANNEL_CODE = "CARD"
    var MOBILE_CHANNEL_CODE = "MOBILE"
    var PAYPAL_CHANNEL_CODE = "PAYPAL"
    var PWE_CHANNEL_CODE = "PWE"
    // Payment services
    var VISA_SERVICE_CODE = "VISA"
    var MASTERCARD_SERVICE_CODE = "MASTERCARD"
    var MPESA_SERVICE_CODE = "MPESA_KE"
    var EQUITEL_SERVICE_CODE = "EQUITEL_KE"
    // Others
    var GOOGLE_CHROME_PACKAGE = "com.android.chrome"
    var REQUEST_MERCHANT_CODE = "JENGA_SUPERMERCHANT"

    // Hosted Checkout Constants
    var MPGS_HOSTED_CHECKOUT_MERCHANT_LOGO = "https://www.gateway.example/images/big-logo.svg"
    var MPGS_HOSTED_CHECKOUT_RESPONSE_URL = "https://webhook.example/00000000-0000-0000-0000-000000000000"
    var MPGS_HOSTED_CHECKOUT_API_OPERATION = "PAYMENT_LINK"
    var MPGS_HOSTED_CHECKOUT_RETURN_URL = "https://v3.checkout.example"
    var MPGS_HOSTED_CHECKOUT_VALIDATE_PAYMENT_URL = "mpgs-direct-integration/api/v3.2/validatePayment"
    var MPGS_HOSTED_CHECKOUT_CREATE_PAYMENT_URL = "mpgs-direct-integration/api/v3.2/createPayment"
    var MPGS_HOSTED_CHECKOUT_QUERY_PAYMENT_URL = "mpgs-direct-integration/api/v3.1/transactionStatus"
}
