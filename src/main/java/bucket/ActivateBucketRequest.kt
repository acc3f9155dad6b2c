/*
 * Gson request body for bucket activation, carrying the PIN and device ID.
 */
package bucket

import com.google.gson.annotations.SerializedName

class ActivateBucketRequest(
    @SerializedName("pin") val pin: String,
    @SerializedName("device_id") val deviceId: String,
)
