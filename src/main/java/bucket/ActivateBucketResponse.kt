/*
 * Gson body of the bucket activation reply; logUrl is null when the reply has no log_url.
 */
package bucket

import com.google.gson.annotations.SerializedName

class ActivateBucketResponse(@SerializedName("log_url") val logUrl: String?)
