// Stand-in for the API 33 package-manager flag helpers (no extra data asked for).
package packages

import android.content.pm.PackageManager

object PackageFlags {
    @JvmStatic
    fun applicationInfoFlags(): PackageManager.ApplicationInfoFlags = PackageManager.ApplicationInfoFlags.of(0)

    @JvmStatic
    fun packageInfoFlags(): PackageManager.PackageInfoFlags = PackageManager.PackageInfoFlags.of(0)
}
