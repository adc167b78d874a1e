/*
 * Builds a sample order, mostly from fixed values with a few taken from intent extras,
 * authenticates a Checkout and starts it over this activity, then keeps and shows the
 * CheckoutResult that comes back through onResult. Tests launch it with extras named by the
 * companion keys and read result to learn how the checkout ended.
 */
package io.prirelin.example

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.prirelin.Checkout
import io.prirelin.CheckoutResultListener
import io.prirelin.models.Authentication
import io.prirelin.models.CheckoutResult
import io.prirelin.models.Order

/**
 * The example host app: starts a checkout for a sample order and shows the result it gets. The
 * environment, access token, merchant code, amount and currency can be given as intent extras.
 */
class ExampleActivity : AppCompatActivity(), CheckoutResultListener {

    lateinit var order: Order
    /**
     * Null until onResult runs; the tests poll it to see that a checkout has ended.
     */
    var result: CheckoutResult? = null
    private lateinit var resultView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme is in place before any view is created.
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_DarkActionBar)
        super.onCreate(savedInstanceState)
        resultView = TextView(this)
        setContentView(resultView)

        // orderReference takes the current time in milliseconds, so each launch carries a
        // different reference.
        order = Order(
            merchantCode = intent.getStringExtra(MERCHANT) ?: "SHOP001",
            amount = intent.getStringExtra(AMOUNT) ?: "1000.00",
            orderReference = "ORD" + System.currentTimeMillis(),
            productType = "Goods",
            productDescription = "Two baskets",
            extraInformation = "Example order",
            currency = intent.getStringExtra(CURRENCY) ?: "KES",
            callbackUrl = null,
            signature = null,
            customerFirstName = "Jane",
            customerLastName = "Doe",
            customerEmail = "jane@doe.example",
            customerPhone = "254712345678",
            customerAddressLine1 = "3 Garden Lane",
            customerZipCode = "00100",
            customerCountry = "KE"
        )
        val checkout = Checkout()
        // authenticate runs before start; a missing token becomes an empty string, which the
        // checkout rejects with "Access token cannot be null".
        checkout.authenticate(Authentication(intent.getStringExtra(ENVIRONMENT) ?: "sandbox", intent.getStringExtra(TOKEN) ?: ""))
        checkout.start(this, order, supportFragmentManager)
    }

    override fun onResult(result: CheckoutResult) {
        this.result = result
        Log.i("ExampleActivity", result.toString())
        resultView.text = result.toString()
    }

    companion object {
        const val ENVIRONMENT = "environment"
        const val TOKEN = "token"
        const val MERCHANT = "merchant"
        const val CURRENCY = "currency"
        const val AMOUNT = "amount"
    }
}
