/*
 * Retrofit interface that posts a bucket activation request. BUCKET_URL holds a base URL string
 * for building such a client.
 */
package com.calletro.plugin.xray.remoteprovision

import bucket.ActivateBucketRequest
import bucket.ActivateBucketResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface IZapp {
    @POST("bucket_activations")
    fun activateBucket(@Body request: ActivateBucketRequest): Call<ActivateBucketResponse>

    companion object {
        const val BUCKET_URL = "https://provision.example/api/v1/apps/"
    }
}
