/*
 * Holds a fixed text table for "en" and "ur" and serves it through getString. Each call reads the
 * stored preferences, so a language change applies to the next lookup without a restart.
 */
package unnamed

import com.bumptech.glide.CommonUtils

/** The app's texts in the stored language ("ur" when none), falling back to English, then to the key. */
object StringsHelper {
    private val texts = mapOf(
        "en" to mapOf(
            "common_no_network" to "Network unavailable, please check your connection",
            "common_reload" to "Reload",
            "common_click_to_enter" to "Tap to enter",
            "loading_hint" to "Loading…",
            "no_browser_detected" to "No browser found",
        ),
        "ur" to mapOf(
            "common_no_network" to "نیٹ ورک دستیاب نہیں، براہ کرم اپنا کنکشن چیک کریں",
            "common_reload" to "دوبارہ لوڈ کریں",
            "common_click_to_enter" to "داخل ہونے کے لیے ٹیپ کریں",
            "loading_hint" to "لوڈ ہو رہا ہے…",
            "no_browser_detected" to "کوئی براؤزر نہیں ملا",
        ),
    )

    @JvmStatic
    fun getString(key: String): String {
        // When preferences are null or hold no language, "ur" is used. An unknown language such as
        // "fr" finds no table and falls through to English.
        val language = CommonUtils.preferences?.getString("language", null) ?: "ur"
        return texts[language]?.get(key) ?: texts.getValue("en")[key] ?: key
    }
}
