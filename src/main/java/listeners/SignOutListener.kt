package listeners

import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.jalvenix.k1_browser.WebViewActivity

/** Once the old account is signed out, starts the sign-in screen; its result comes back as request 1001. */
class SignOutListener(
    private val activity: WebViewActivity,
    private val client: GoogleSignInClient,
    private val kind: Int
) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) = activity.startActivityForResult(client.signInIntent, 1001)
}
