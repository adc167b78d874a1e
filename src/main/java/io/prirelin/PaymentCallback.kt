/*
 * OkHttp callback that posts the response body to liveData on success, and null on network failure
 * or a non-success status.
 */
package io.prirelin

import android.util.Log
import androidx.lifecycle.MutableLiveData
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

internal class PaymentCallback(
    private val liveData: MutableLiveData<String>,
    private val model: CheckoutViewModel
) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        call.cancel()
        liveData.postValue(null)
    }

    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so this text is reused for logging, error parsing and
        // the posted value.
        val text = response.body?.string()
        Log.i("API Status Code", response.request.url.toString() + " : " + response.code)
        Log.i("API Response", response.request.url.toString() + " : " + text)


        // On a failed status the body is parsed as JSON and its message goes to model.errorMsg; a
        // body that cannot be parsed only prints a stack trace.
        if (!response.isSuccessful) {
            try {
                val obj = JSONObject(text)
                model.errorMsg = obj.getString("message")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // postValue is needed because OkHttp calls back on a background thread.
        liveData.postValue(if (response.isSuccessful) text else null)
    }

}
