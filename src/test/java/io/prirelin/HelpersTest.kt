/*
 * Checks three helpers on their own: HeaderHelper.addHeader, SpinnerHintAdapter and
 * CrashLogWebViewClient.
 */
package io.prirelin

import android.widget.FrameLayout
import android.widget.TextView
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Test
    fun addHeaderAppendsToTheCallersTextAndReplacesTheHeader() {
        val text = StringBuilder("Bearer ")
        val builder = Request.Builder().url("http://127.0.0.1/").header("Authorization", "old")
        // The token is appended to the StringBuilder the caller passed, and the header set from it
        // replaces the earlier "old" value rather than adding a second one.
        HeaderHelper.addHeader(text, "token", builder, "Authorization")
        assertEquals("Bearer token", text.toString())
        assertEquals(listOf("Bearer token"), builder.build().headers("Authorization"))
    }

    @Test
    fun spinnerHintAdapterShowsItemZeroAsAHint() {
        val context = RuntimeEnvironment.getApplication()
        val adapter = SpinnerHintAdapter(context, R.layout.spinner_item, listOf("ID Type", "Passport"))
        val parent = FrameLayout(context)
        // Position 0 shows empty text with the item as its hint, in both the closed spinner and
        // the drop-down.
        for (view in listOf(adapter.getView(0, null, parent), adapter.getDropDownView(0, null, parent))) {
            val text = view.findViewById<TextView>(android.R.id.text1)
            assertEquals("" to "ID Type", text.text.toString() to text.hint.toString())
        }
        // Later positions show their item as plain text.
        assertEquals("Passport", adapter.getView(1, null, parent).findViewById<TextView>(android.R.id.text1).text.toString())
    }

    @Test
    fun crashLogWebViewClientKeepsTheDefaultAnswer() {
        // Null arguments are accepted and the answer is false.
        assertFalse(CrashLogWebViewClient().onRenderProcessGone(null, null))
    }
}
