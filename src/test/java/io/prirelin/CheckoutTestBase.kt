package io.prirelin

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import io.prirelin.example.Example
import io.prirelin.example.ExampleActivity
import io.prirelin.models.CheckoutResult
import io.prirelin.stubs.GatewayStandIn
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Each test starts the gateway stand-in and plays the customer in the example host app. */
@RunWith(RobolectricTestRunner::class)
abstract class CheckoutTestBase {
    lateinit var gateway: GatewayStandIn
    lateinit var activity: ExampleActivity

    @Before
    fun startGateway() {
        gateway = Example.startGateway()
    }

    @After
    fun stopGateway() = gateway.stop()

    /** Launches the host app with the stand-in's access token, unless [extras] give another. */
    fun launch(vararg extras: Pair<String, String>) {
        activity = Example.launch(ExampleActivity.TOKEN to Example.TOKEN, *extras).get()
    }

    /** Launches the host app and waits until the personal details are shown. */
    fun start(vararg extras: Pair<String, String>) {
        launch(*extras)
        waitFor { shown(R.id.personal_details_layout) }
    }

    fun waitFor(step: Duration = Duration.ofMillis(50), done: () -> Boolean) = Example.waitFor(step, done)

    fun shown(id: Int, parent: View? = null) = find<View>(id, parent).visibility == View.VISIBLE

    fun <T : View> find(id: Int, parent: View? = null): T = (parent ?: activity.window.decorView).findViewById(id)

    /** Runs the main looper through [time] of fake time, [step] at a time, letting network answers land between steps. */
    fun idle(time: Duration, step: Duration = Duration.ofSeconds(1)) = repeat((time.toMillis() / step.toMillis()).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(10)
    }

    fun click(id: Int, parent: View? = null) {
        find<View>(id, parent).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun type(id: Int, text: String, parent: View? = null) = find<EditText>(id, parent).setText(text)

    fun select(id: Int, position: Int, parent: View? = null) = find<Spinner>(id, parent).setSelection(position)

    /** Accepts the terms and saves the prefilled personal details, which unlocks the payment headers. */
    fun saveDetails() {
        find<CheckBox>(R.id.check_accept).isChecked = true
        click(R.id.btn_save_details)
    }

    /** Presses Back in the checkout. */
    fun back() = (activity.supportFragmentManager.fragments.single() as CheckoutFragment).onBackPressed()

    fun result(step: Duration = Duration.ofMillis(50)): CheckoutResult {
        waitFor(step) { activity.result != null }
        return activity.result!!
    }
}
