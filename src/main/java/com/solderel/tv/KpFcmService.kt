/*
 * Receives Firebase Cloud Messaging callbacks. Each refreshed registration token is posted to the
 * push backend along with a device MAC derived from the Android ID. Each incoming message that has
 * a title is forwarded to InAppMessageBus, replacing any current message.
 */
package com.solderel.tv

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.solderel.tv.lib.buildMacFromAndroidId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class KpFcmService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("KpFCM", "Token refreshed")
        // The scope is not kept, so the upload is neither awaited nor cancelled.
        CoroutineScope(Dispatchers.IO).launch {
            sendToken(token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // The notification payload takes priority over data keys. A message with no title at all
        // returns here and posts nothing, and a missing body becomes empty.
        val title = message.notification?.title ?: message.data["title"] ?: return
        val body  = message.notification?.body  ?: message.data["body"]  ?: ""
        InAppMessageBus.post(title, body)
    }

    private fun sendToken(token: String) {
        try {
            val mac = buildMacFromAndroidId(applicationContext)
            val json = """{"mac":"$mac","token":"$token","platform":"tv"}"""
            val client = OkHttpClient()
            // The solderel.pushBackend system property overrides the base URL, which must end with
            // a slash because the path is appended directly. The response is closed without being
            // read.
            client.newCall(
                Request.Builder()
                    .url(System.getProperty("solderel.pushBackend", "https://api.backend.example/") + "api/device/push-token")
                    .post(json.toRequestBody("application/json".toMediaType()))
                    .header("User-Agent", "SoldeRel-TV/1.0")
                    .build()
            ).execute().close()
            Log.d("KpFCM", "Token sent for $mac")
        } catch (e: Exception) {
            Log.e("KpFCM", "sendToken failed: ${e.message}")
        }
    }
}
