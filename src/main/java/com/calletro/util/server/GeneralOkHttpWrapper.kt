package com.calletro.util.server

import com.calletro.debugging.network.DynamicInterceptors
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException

/** The app's HTTP client; its requests pass the HTTP tools' rules (DynamicInterceptors). */
class GeneralOkHttpWrapper(
    val client: OkHttpClient = DynamicInterceptors.install(OkHttpClient.Builder()).build(),
) {
    /** Returns the response body; throws on a failed request or a non-2xx status. */
    @Throws(IOException::class)
    fun doPost(url: String?, body: String, headers: Map<String, String>): String {
        val request = Request.Builder()
            .url(url ?: throw IOException("No URL"))
            .headers(Headers.of(headers))
            .post(RequestBody.create(MediaType.parse(headers["Content-Type"] ?: "application/json"), body))
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code()} from $url")
            return response.body()?.string().orEmpty()
        }
    }
}
