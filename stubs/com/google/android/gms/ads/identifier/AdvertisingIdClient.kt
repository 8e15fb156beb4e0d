// Stand-in for Play services' advertising-id client. Play services are not on this host, so the
// device has no advertising id (null), as on a device without them.
package com.google.android.gms.ads.identifier

import android.content.Context

object AdvertisingIdClient {
    class Info(val id: String?)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info = Info(null)
}
