/*
 * Copies selected fields from a remote config response into CommonUtils.preferences, under the
 * keys mixpanel_config, sentry_config, default_image_domain, loading_image_url and k1_service_url.
 * applyRemoteConfig is the single entry point. It returns without writing anything unless the
 * response succeeded, has a body and carries a JSON code of 0. The image domain is stored before
 * the loading page is read, so the splash URL can be prefixed with it, and the activity then
 * reloads its splash image. The customer service URL is picked by matching the stored app
 * language, with activity.HOME_URL as the last fallback.
 */
package app.webview

import app.domain.HttpResponse
import com.bumptech.glide.CommonUtils
import com.jalvenix.k1_browser.WebViewActivity
import io.sentry.config.a_2
import org.json.JSONObject

class ConfigHandler(@JvmField val activity: WebViewActivity) {

    fun applyRemoteConfig(response: HttpResponse) {
        if (!response.success) return
        val body = response.body ?: return
        
        val json = JSONObject(body)
        // A missing code field defaults to 0, so a body without it is still accepted.
        if (json.optInt("code", 0) != 0) return
        
        val data = json.optJSONObject("data") ?: return
        
        // optString returns an empty string for absent keys, so the isNullOrEmpty checks below
        // simply skip fields the server left out.
        val mixpanelConfigEncoded = data.optString("mixpanel_config")
        val sentryConfigEncoded = data.optString("sentry_config")
        
        if (!mixpanelConfigEncoded.isNullOrEmpty()) {
            // Only the token field of the JSON returned by a_2.d is kept; other fields in that
            // object are dropped.
            val decoded = a_2.d(mixpanelConfigEncoded)
            if (!decoded.isNullOrEmpty()) {
                val configObj = JSONObject(decoded)
                val token = configObj.optString("token")
                CommonUtils.preferences?.edit()?.putString("mixpanel_config", token)?.apply()
            }
        }
        
        if (!sentryConfigEncoded.isNullOrEmpty()) {
            val decoded = a_2.d(sentryConfigEncoded)
            if (!decoded.isNullOrEmpty()) {
                val configObj = JSONObject(decoded)
                val dsn = configObj.optString("token")
                CommonUtils.preferences?.edit()?.putString("sentry_config", dsn)?.apply()
            }
        }
        
        val imageDomain = data.optString("image_domain")
        if (!imageDomain.isNullOrEmpty()) {
            CommonUtils.preferences?.edit()?.putString("default_image_domain", imageDomain)?.apply()
        }
        
        val loadingPage = data.optString("loading_page")
        if (loadingPage.isNullOrEmpty().not()) {
            val cdn = CommonUtils.preferences?.getString("default_image_domain", null) ?: ""
            val fullUrl = "$cdn$loadingPage"
            CommonUtils.preferences?.edit()?.putString("loading_image_url", fullUrl)?.apply()
            // Called only after loading_image_url is saved, so the activity can read the new
            // value.
            activity.loadSplashImage()
        }
        
        // Any exception in this block stores HOME_URL instead, so k1_service_url is written on
        // every call that gets past the code check.
        try {
            val onlineCustomerServiceConfig = data.optJSONObject("online_customer_service_config")
            val customerServiceLinks = onlineCustomerServiceConfig?.optJSONArray("customer_service_links")
            
            var k1ServiceUrl = activity.HOME_URL
            
            if (customerServiceLinks != null && customerServiceLinks.length() > 0) {
                // When no language has been stored, "ur" is used for matching.
                val appLanguage = CommonUtils.preferences?.getString("language", null) ?: "ur"
                
                var bestKfUrl: String? = null
                val length = customerServiceLinks.length()
                // Links are scanned in order. A match is any language code containing appLanguage,
                // case-insensitive, so "ur" matches "ur-PK".
                for (i in 0 until length) {
                    val linkObj = customerServiceLinks.optJSONObject(i) ?: continue
                    val languagesConfig = linkObj.optJSONArray("language_config") ?: continue
                    
                    var supportsLanguage = false
                    val langLen = languagesConfig.length()
                    for (j in 0 until langLen) {
                        val langObj = languagesConfig.optJSONObject(j) ?: continue
                        val langCodes = langObj.optJSONArray("language_codes") ?: continue
                        val codesLen = langCodes.length()
                        for (k in 0 until codesLen) {
                            val code = langCodes.optString(k)
                            if (code.contains(appLanguage, ignoreCase = true)) {
                                supportsLanguage = true
                                break
                            }
                        }
                        if (supportsLanguage) break
                    }
                    
                    if (supportsLanguage) {
                        val urlCandidate = linkObj.optString("url")
                        if (!urlCandidate.isNullOrBlank() && urlCandidate.startsWith("http", ignoreCase = true)) {
                            bestKfUrl = urlCandidate
                        }
                        // Only the first link supporting the language is considered
                        break
                    }
                }
                
                // If no matching link gave a usable URL, the first link's url is tried, but only
                // if it starts with "http"; otherwise bestKfUrl becomes null.
                if (bestKfUrl.isNullOrBlank()) {
                    val fallbackLink = customerServiceLinks.optJSONObject(0)?.optString("url") ?: ""
                    bestKfUrl = fallbackLink.takeIf { it.startsWith("http", ignoreCase = true) }
                }
                // If neither the match nor the fallback passes the http check, HOME_URL is used.
                k1ServiceUrl = bestKfUrl?.takeIf { it.startsWith("http", ignoreCase = true) } ?: activity.HOME_URL
            }
            // When the links array is missing or empty, k1ServiceUrl is still HOME_URL here.
            CommonUtils.preferences?.edit()?.putString("k1_service_url", k1ServiceUrl)?.apply()
        } catch (e: Exception) {
            CommonUtils.preferences?.edit()?.putString("k1_service_url", activity.HOME_URL)?.apply()
        }
    }
}
