// Stand-in for ThinkingData's core utilities: tagged logging and Base64 encoding.
package cn.thinkingdata.core.utils

import android.util.Log
import java.util.Base64

object TDLog {
    @JvmStatic fun i(tag: String, message: String) = Log.i(tag, message)
    @JvmStatic fun d(tag: String, message: String) = Log.d(tag, message)
}

object Base64Coder {
    @JvmStatic
    fun encode(bytes: ByteArray): CharArray = Base64.getEncoder().encodeToString(bytes).toCharArray()
}
