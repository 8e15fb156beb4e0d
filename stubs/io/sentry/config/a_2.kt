// Stand-in for the config helper that decodes the remote config's encoded fields (Base64 of a JSON
// object, as the backend stand-in encodes them) and records analytics events to the log.
package io.sentry.config

import android.util.Base64
import android.util.Log

object a_2 {
    /** The decoded text, or null when the value is not Base64. */
    @JvmStatic
    fun d(encoded: String): String? = try {
        String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        null
    }

    @JvmStatic
    fun o(event: String, properties: Map<String, Any?>) {
        Log.i("Analytics", "$event $properties")
    }
}
