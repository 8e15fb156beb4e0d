// Stand-in for ThinkingData's crash-log listener: told of each crash file written.
package cn.thinkingdata.analytics.crash

import java.io.File

interface CrashLogListener {
    fun onFile(file: File)
}
