// Stand-in for Google sign-in. The sign-in screen is Google's and is not rebuilt: the client's
// sign-in intent asks for it, and whoever answers that request returns an intent carrying either
// EXTRA_ID_TOKEN (signed in) or EXTRA_STATUS_CODE (failed); no intent means the user cancelled.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task

class GoogleSignInAccount(val idToken: String?)

class GoogleSignInOptions private constructor(val serverClientId: String?) {
    class Builder(options: GoogleSignInOptions) {
        private var clientId = options.serverClientId
        fun requestIdToken(serverClientId: String) = apply { clientId = serverClientId }
        fun requestEmail() = this
        fun requestId() = this
        fun requestProfile() = this
        fun build() = GoogleSignInOptions(clientId)
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(null)
    }
}

class GoogleSignInClient(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra("serverClientId", options.serverClientId)

    fun signOut(): Task<Void?> = Task.forResult(null)
}

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_ID_TOKEN = "idToken"
    const val EXTRA_STATUS_CODE = "statusCode"

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> = when {
        data == null -> Task.forException(ApiException(Status(12501)))
        data.hasExtra(EXTRA_STATUS_CODE) -> Task.forException(ApiException(Status(data.getIntExtra(EXTRA_STATUS_CODE, 8))))
        else -> Task.forResult(GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN)))
    }
}
