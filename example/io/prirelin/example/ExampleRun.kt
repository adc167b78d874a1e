/*
 * Connects the tests and the example run to GatewayStandIn: startGateway points every gateway URL
 * in Constants at the local server, launch starts ExampleActivity under Robolectric with chosen
 * extras, and waitFor drives the main looper until a condition holds. ExampleRun uses these to
 * start a checkout with the gateway's token and wait for the personal details screen. It then
 * prints the merchant name, the visible payment options and the prefilled details, and stops the
 * gateway even when a step throws.
 */
package io.prirelin.example

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import io.prirelin.Constants
import io.prirelin.R
import io.prirelin.stubs.GatewayStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Start-up shared by the example run and the tests. */
object Example {
    const val TOKEN = "example-access-token"

    /** Starts the gateway stand-in and points the library at it. */
    fun startGateway(): GatewayStandIn {
        val gateway = GatewayStandIn(TOKEN)
        gateway.start()
        // All three environment domains point at the same server, so any accepted environment name
        // reaches it.
        Constants.SANDBOX_ENVIRONMENT_DOMAIN = gateway.url("")
        Constants.LIVE_ENVIRONMENT_DOMAIN = gateway.url("")
        Constants.LIVE_UNT_ENVIRONMENT_DOMAIN = gateway.url("")
        Constants.CERT_URL = gateway.url(GatewayStandIn.CERT_PATH)
        // Ends in "?token=", so the approval link is this prefix followed by a token; PayPalTest
        // checks that the Custom Tab's link starts with it.
        Constants.PAYPAL_APPROVE_URL = gateway.url(GatewayStandIn.APPROVE_PATH) + "?token="
        return gateway
    }

    /** Launches the example host app; extras are ExampleActivity's names and values. */
    fun launch(vararg extras: Pair<String, String>): ActivityController<ExampleActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // setup() takes the activity through create, start and resume, so onCreate has already
        // started the checkout when this returns.
        return Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
    }

    /** Runs the main looper, with [step] of fake time each turn, until [done] holds (30 s real time at most). */
    fun waitFor(step: Duration = Duration.ZERO, done: () -> Boolean) {
        // The deadline is wall-clock time; a zero step runs only tasks already due without moving
        // fake time, and the short sleep lets answers from background threads arrive between
        // turns.
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(10)
        }
    }

    /**
     * False both when the view is hidden and when no view has that id.
     */
    fun shown(activity: ExampleActivity, id: Int) = activity.findViewById<View>(id)?.visibility == View.VISIBLE
}

/** The example: `mvn -B test -Dtest=ExampleRun` prints what the checkout shows for the stand-in's merchant. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val gateway = Example.startGateway()
        try {
            val activity = Example.launch(ExampleActivity.TOKEN to Example.TOKEN).get()
            Example.waitFor { Example.shown(activity, R.id.personal_details_layout) }
            println("Merchant: " + activity.findViewById<TextView>(R.id.tv_equity_title).text)
            val options = activity.findViewById<ViewGroup>(R.id.payment_options_container)
            // Only visible option rows count, and rows without an option label are dropped.
            val offered = (0 until options.childCount).map { options.getChildAt(it) }
                .filter { it.visibility == View.VISIBLE }
                .mapNotNull { it.findViewById<TextView>(R.id.tv_payment_option)?.text }
            println("Payment options: " + offered.joinToString(", "))
            val fields = listOf(R.id.edit_first_name, R.id.edit_last_name, R.id.edit_email, R.id.edit_phone,
                R.id.edit_address_line1, R.id.edit_zip_code).map { activity.findViewById<EditText>(it).text }
            println("Personal details: " + fields.joinToString(", ") + ", " +
                activity.findViewById<Spinner>(R.id.personal_country_spinner).selectedItem)
        } finally {
            gateway.stop()
        }
    }
}
