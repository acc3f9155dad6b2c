package com.calletro.debugging.network

import com.calletro.debugging.DebugFeatures
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import tools.RuleValidator

/** Rewrites each request's URL by the HTTP tools' saved rules ("redirect"), in order. */
object DynamicInterceptors : Interceptor {
    @Volatile
    private var installed = false

    /** True once the interceptor is in the app's HTTP client. */
    fun isEnabled(): Boolean = installed

    fun install(builder: OkHttpClient.Builder): OkHttpClient.Builder =
        builder.addInterceptor(this).also { installed = true }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = RuleValidator.rules(DebugFeatures.getStringValue("redirect"))
            .fold(request.url().toString()) { url, (regex, replacement) -> regex.replace(url, replacement) }
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
