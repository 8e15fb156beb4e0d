/*
 * Supplies device facts to a web page: a lasting device id and the window's system insets as a
 * JSON string in density-independent units. The id comes from preferences first. Only when the
 * stored id is absent or empty is an advertising id or random UUID produced and saved, so later
 * calls return the same value.
 */
package app.webview2

import com.bumptech.glide.CommonUtils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.jalvenix.k1_browser.WebViewActivity
import org.json.JSONObject
import java.util.Objects
import java.util.UUID

object DeviceUtils {

    fun getDeviceId(activity: WebViewActivity): String {
        // The inner return leaves getDeviceId at once with a stored non-empty id. If preferences
        // is null, nothing is saved, so every call makes a new id.
        return CommonUtils.preferences?.getString("device_id", null)?.takeIf { it.isNotEmpty() }?.let {
            return it
        } ?: run {
            val adId = try {
                AdvertisingIdClient.getAdvertisingIdInfo(activity).id
            } catch (e: Throwable) {
                // A failed lookup gives a random UUID as the id.
                Objects.toString(UUID.randomUUID())
            }
            // A null or empty advertising id becomes "uuid" followed by a random UUID.
            val deviceId =
                adId.orEmpty().ifEmpty {
                    "uuid${UUID.randomUUID()}"
                }
            CommonUtils.preferences?.edit()?.let { editor ->
                editor.putString("device_id", deviceId)?.apply()
            }
            deviceId
        }
    }

    fun getInsetsJson(activity: WebViewActivity): String {
        // Any exception while reading the window or insets yields the empty object "{}".
        return try {
            val window = activity.window
            val insets = window.decorView.rootView.rootWindowInsets
            val density = activity.resources.displayMetrics.density
            // Top is always reported as 0, whatever the real top inset is.
            val top = 0
            // Pixel insets are divided by density and truncated, e.g. a 126 px bottom inset at
            // density 3.0 gives 42, and 125 px gives 41.
            val bottom = ((insets?.getSystemWindowInsetBottom() ?: 0) / density).toInt()
            val left = ((insets?.getSystemWindowInsetLeft() ?: 0) / density).toInt()
            val right = ((insets?.getSystemWindowInsetRight() ?: 0) / density).toInt()
            JSONObject().apply {
                put("top", top)
                put("left", left)
                put("bottom", bottom)
                put("right", right)
            }.toString()
        } catch (_: Exception) {
            "{}"
        }
    }

}
