// Stand-in for the OpenInstall attribution SDK. Its server is not here: install parameters come
// back empty, as for an install that no link led to; wake-up data are the query parameters of the
// deep link that opened the activity, as a JSON object.
package io.openinstall.api

import android.app.Activity
import android.content.Intent
import org.json.JSONObject

class OpData(val bindData: String)

class OpError(val errorMsg: String)

interface ResultCallBack {
    fun onResult(result: Any?)
    fun onError(error: OpError?)
}

class OpenInstall private constructor() {
    fun start(activity: Activity) {}

    fun getInstallParam(timeoutSeconds: Int, callback: ResultCallBack) = callback.onResult(OpData(""))

    fun getWakeUp(intent: Intent?, callback: ResultCallBack) {
        val uri = intent?.data ?: return
        val json = JSONObject()
        uri.queryParameterNames.forEach { json.put(it, uri.getQueryParameter(it)) }
        callback.onResult(OpData(if (json.length() == 0) "" else json.toString()))
    }

    companion object {
        private val INSTANCE = OpenInstall()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
