/*
 * Sends a JSON POST through one OkHttpClient held by a single shared instance, and posts each
 * outcome back to the main looper. A null json goes out as an empty body. Any HTTP response,
 * whatever its status, reaches onSuccess with its body text or null; only I/O failures such as a
 * refused connection reach onFailure.
 */
package com.obnonia.token.http

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Posts JSON to the token server; both callbacks run on the main thread, since every caller
 * touches views.
 */
class OkhttpManager private constructor() {

    private val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun postJson(url: String, json: String?, onSuccess: (String?) -> Unit, onFailure: (Exception) -> Unit) {
        val request = Request.Builder()
            .url(url)
            .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), json ?: ""))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { onFailure(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response even if reading the body throws.
                val body = response.use { it.body()?.string() }
                mainHandler.post { onSuccess(body) }
            }
        })
    }

    companion object {
        private val instance = OkhttpManager()

        fun getInstance() = instance
    }
}
