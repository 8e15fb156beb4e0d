// Stand-in for the Adjust attribution SDK. Its server is not here: starting it assigns this install
// a random attribution id (adid), and the advertising id comes from Play services' stand-in.
package com.adjust.sdk

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.UUID

class AdjustConfig(val context: Context, val appToken: String, val environment: String) {
    companion object {
        const val ENVIRONMENT_PRODUCTION = "production"
    }
}

fun interface OnAdidReadListener {
    fun onAdidRead(adid: String?)
}

interface OnGoogleAdIdReadListener {
    fun onGoogleAdIdRead(adId: String?)
}

object Adjust {
    private var adid: String? = null
    private val callbackParameters = HashMap<String, String>()

    @JvmStatic
    fun initSdk(config: AdjustConfig) {
        if (config.appToken.isNotEmpty() && adid == null) adid = UUID.randomUUID().toString().replace("-", "")
    }

    @JvmStatic
    fun addGlobalCallbackParameter(key: String, value: String) {
        callbackParameters[key] = value
    }

    @JvmStatic
    fun getAdid(listener: OnAdidReadListener) = listener.onAdidRead(adid)

    @JvmStatic
    fun getGoogleAdId(context: Context, listener: OnGoogleAdIdReadListener) =
        listener.onGoogleAdIdRead(AdvertisingIdClient.getAdvertisingIdInfo(context).id)
}
