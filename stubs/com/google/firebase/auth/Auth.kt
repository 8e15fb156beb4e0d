// Stand-in for Firebase Authentication: a Google credential signs a user in, and the user's ID
// token is an unsigned token naming that user and the provider. No server is asked.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import java.util.UUID

class AuthCredential(val idToken: String)

class AuthResult(val user: FirebaseUser)

class GetTokenResult(val token: String?)

class FirebaseUser(val uid: String) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val part = { json: String -> Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
        return Task.forResult(GetTokenResult(part("{\"alg\":\"none\"}") + "." +
            part("{\"sub\":\"$uid\",\"firebase\":{\"sign_in_provider\":\"google.com\"}}") + "."))
    }
}

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String, accessToken: String?) = AuthCredential(idToken)
}

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = FirebaseUser(UUID.nameUUIDFromBytes(credential.idToken.toByteArray()).toString())
        currentUser = user
        return Task.forResult(AuthResult(user))
    }

    companion object {
        private val INSTANCE = FirebaseAuth()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
