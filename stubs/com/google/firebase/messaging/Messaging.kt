// Stand-in for Firebase Cloud Messaging: a push token made once per install of this process, and
// the broadcast processor's task continuations (c: the service's result code, d: -1 on failure).
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.security.SecureRandom

class FirebaseMessaging private constructor() {
    val token: Task<String> by lazy {
        val bytes = ByteArray(24).also { SecureRandom().nextBytes(it) }
        Task.forResult(android.util.Base64.encodeToString(bytes, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP))
    }

    companion object {
        private val INSTANCE = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}

object FcmBroadcastProcessor {
    @JvmStatic
    fun c(task: Task<Any?>): Any? = task.result

    @JvmStatic
    fun d(task: Task<Any?>): Any? = if (task.isSuccessful) task.result else -1
}
