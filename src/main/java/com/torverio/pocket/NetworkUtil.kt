/*
 * Shared HTTP helpers for the short-video service. Each request builds a new OkHttpClient, adds
 * fixed app headers and enqueues the call. It then hands the outcome back on the UI thread through
 * DPThread. readBody runs on OkHttp's callback thread and closes the response. The UI-thread block
 * then checks the status, parses the text into a JSONObject and calls success or failure. Network
 * errors, non-2xx statuses, unreadable bodies and text that is not a JSON object all end in
 * failure, which takes no arguments, so callers cannot tell these cases apart.
 */
package com.torverio.pocket

import com.bytedance.sdk.dp.utils.DPThread
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

object NetworkUtil {

    /**
     * This is a getter, so it reads the pocket.api system property on every access, and a property
     * set later still takes effect. The service path is appended after the host in both cases.
     * Request paths are concatenated straight onto it, so they need their own leading slash.
     */
    val baseUrl get() = System.getProperty("pocket.api", "https://api.shortvideo.example") + "/short-video-service"

    /**
     * The body of a 2xx response, or null for any other status or a body that cannot be read. It
     * is called on OkHttp's thread, since reading on the UI thread is barred, and closes the
     * response whatever its status.
     */
    fun readBody(response: Response): String? =
        try { response.use { if (it.isSuccessful) it.body?.string() else null } } catch (e: IOException) { null }

    /**
     * Sends a GET to baseUrl plus path with no authorization header. PlayerActivity has its own
     * requestGet that adds the token.
     */
    fun requestGet(path: String, success: ((JSONObject) -> Unit), failure: (() -> Unit)) {
        val okHttpClient = OkHttpClient()
        val url = "$baseUrl$path"
        val request = Request.Builder()
            .url(url)
            .addHeader("appId", "YOUR_APP_ID")
            .addHeader("fromSystem", "2")
            .addHeader("version", "1.1.5")
            .addHeader("channel", "official")
            .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                DPThread.runOnUiThread {
                    failure()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Read off the UI thread; see readBody.
                val content = readBody(response)
                DPThread.runOnUiThread {
                    // Only the status line is read here, which stays available after readBody has
                    // closed the response. A non-2xx status already gave a null body, so the
                    // outcome is failure either way.
                    if (response.isSuccessful.not()) {
                        failure()
                        return@runOnUiThread
                    }
                    // A body that is not a JSON object makes the JSONObject constructor throw,
                    // which lands in the catch. An exception thrown from inside success is caught
                    // the same way and also leads to failure.
                    try {
                        val res = if (content == null) null else JSONObject(content)
                        if (res == null) {
                            failure()
                        } else {
                            success(res)
                        }
                    } catch (e: Exception) {
                        failure()
                    }
                }
            }
        })
    }

    /**
     * Serializes the map with JSONObject into a UTF-8 JSON body and posts it. Sending and delivery
     * then follow the same steps as requestGet.
     */
    fun requestPost(path: String, body: Map<String, Any>, success: ((JSONObject) -> Unit), failure: (() -> Unit)) {
        val url = "$baseUrl$path"
        val params = JSONObject(body).toString()
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = params.toRequestBody(mediaType)
        val okHttpClient = OkHttpClient()
        val request = Request.Builder()
            .url(url)
            .addHeader("appId", "YOUR_APP_ID")
            .addHeader("fromSystem", "2")
            .addHeader("version", "1.1.5")
            .addHeader("channel", "official")
            .post(requestBody)
            .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                DPThread.runOnUiThread {
                    failure()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val content = readBody(response)
                DPThread.runOnUiThread {
                    if (response.isSuccessful.not()) {
                        failure()
                        return@runOnUiThread
                    }
                    try {
                        // A null body, from a non-2xx status or an IOException while reading, goes
                        // to failure without any attempt to parse.
                        val res = if (content == null) null else JSONObject(content)
                        if (res == null) {
                            failure()
                        } else {
                            success(res)
                        }
                    } catch (e: Exception) {
                        failure()
                    }
                }
            }
        })
    }
}
