package helper

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Calls the airline's traveller API with the traveller's token, device id, nationality and RL, and
 * reports on the main thread whether it succeeded (a 2xx answer).
 */
class FlightDateChecker {
    companion object {
        private const val BASE_URL = "https://api.airline.example/"
        private val client = OkHttpClient()

        /** The traveller API; the system property cyvovo.traveler.api.url points it elsewhere. */
        private fun travelerUrl(): String = System.getProperty("cyvovo.traveler.api.url", BASE_URL) + "traveler"
    }

    fun check(
        fcmToken: String,
        deviceId: String,
        nationality: String,
        recordLocator: String,
        onResult: (Boolean) -> Unit,
    ) {
        val body = JSONObject()
            .put("fcmToken", fcmToken)
            .put("deviceId", deviceId)
            .put("nationality", nationality)
            .put("recordLocator", recordLocator)
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url(travelerUrl()).post(body).build()
        val main = Handler(Looper.getMainLooper())

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { onResult(false) }
            }

            override fun onResponse(call: Call, response: Response) {
                val ok = response.use { it.isSuccessful }
                main.post { onResult(ok) }
            }
        })
    }
}
