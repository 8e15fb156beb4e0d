// Stand-in for the cached platform API level.
package sdk

import android.os.Build

object SdkVersion {
    @JvmField val value: Int? = Build.VERSION.SDK_INT
}
