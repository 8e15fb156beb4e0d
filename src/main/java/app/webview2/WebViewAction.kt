/*
 * Runs one UI command against a NativeBridge's activity and web view, chosen by the action code
 * fixed at construction. Code 1 shows a single cancel dialog and 0 reloads the page. Code 2 shows
 * a full-screen loading dialog, stores a login callback and signs out of Google sign-in. Any other
 * code clears the web view cache, disables caching and releases the page listener. Because run()
 * touches views and dialogs, it has to execute on the main thread.
 */
package app.webview2

import listeners.SignOutListener
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import dialog.CancelDialog
import dialogs.LoadingDialog
import com.bumptech.glide.ListenerUtils
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.jalvenix.k1_browser.R
import com.jalvenix.k1_browser.WebViewActivity

class WebViewAction(val state: NativeBridge, val action: Int) : Runnable {

    override fun run() {
        when (action) {
            1 -> {
                // Only one cancel dialog is kept; while refreshDialog is set, repeat requests
                // show nothing.
                if (state.refreshDialog == null) {
                    state.refreshDialog =
                        CancelDialog(state.activity, ReportCallback(state, 0)).also { it.show() }
                }
            }

            0 -> state.webView.reload()

            2 -> {
                val activity = state.activity
                // Initialize loading dialog
                val loadingDialog = LoadingDialog(activity).apply {
                    // Back presses and outside taps cannot dismiss it, so it stays until code
                    // holding this dialog closes it.
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                }

                // Set custom view for the dialog
                val density = activity.resources.displayMetrics.density
                // 12 dp in pixels, e.g. 36 px at density 3.0. It is reused as the corner radius
                // and as the text's top margin.
                val cornerPx = (12 * density)
                val bgShape = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = cornerPx
                    // An alpha of 0xCC gives black at about 80% opacity.
                    setColor(0xCC000000.toInt())
                }

                val contentLayout = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    val padding = (20 * density).toInt()
                    setPadding(padding, padding, padding, padding)
                    background = bgShape
                    // FrameLayout params are used because this layout sits inside rootFrame, where
                    // Gravity.CENTER centres the box.
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                    )
                }

                val progressBar = ProgressBar(activity).apply {
                    isIndeterminate = true
                    // 44 dp square, e.g. 132 px at density 3.0.
                    val sizePx = (44 * density).toInt()
                    layoutParams = LinearLayout.LayoutParams(sizePx, sizePx)
                    indeterminateTintList = ColorStateList.valueOf(0xFF00FF00.toInt())
                }

                val textView = TextView(activity).apply {
                    text = "Loading..."
                    setTextColor(Color.WHITE)
                    textSize = 14f
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).also { lp -> lp.setMargins(0, cornerPx.toInt(), 0, 0) }
                }

                contentLayout.addView(progressBar)
                contentLayout.addView(textView)
                loadingDialog.messageView = textView

                val rootFrame = FrameLayout(activity).apply { addView(contentLayout) }
                loadingDialog.setContentView(rootFrame)
                // A transparent window stretched to match parent leaves only the rounded box
                // visible, centred over the whole screen.
                loadingDialog.window?.apply {
                    setBackgroundDrawableResource(android.R.color.transparent)
                    val lp = attributes
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                    attributes = lp
                }
                // runCatching swallows any failure from show(), and the steps below still run, so
                // sign-out starts even if the dialog never appears.
                if (!loadingDialog.isShowing()) {
                    runCatching {
                        loadingDialog.show()
                    }
                }
                // The helper is stored in the static holder before sign-out starts, so it is
                // already set by the time SignOutListener runs.
                DebugMetaHolder.loginCallback = io.sentry.internal.debugmeta.GoogleLoginHelper(loadingDialog, state, 4)

                // Requests an ID token for the web client id taken from resources, plus email, id
                // and profile.
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(activity.getString(R.string.web_client_id))
                    .requestEmail().requestId()
                    .requestProfile()
                    .build()

                val mGoogleSignInClient = GoogleSignIn.getClient(activity, gso)
                // Signing out first means a later sign-in does not silently reuse the previous
                // account. addOnCompleteListener calls SignOutListener whether the task succeeds
                // or fails.
                mGoogleSignInClient.signOut().addOnCompleteListener(
                    SignOutListener(
                        activity,
                        mGoogleSignInClient,
                        4
                    )
                )
            }


            else -> {
                // Every action code other than 0, 1 and 2 lands here.
                with(state.webView) {
                    clearCache(true) // Clears both memory and disk cache

                    settings.setCacheMode(WebSettings.LOAD_NO_CACHE) // Disable caching

                }

                // The listener is released only when one is set. The pageListener field itself
                // keeps its value.
                state.pageListener?.let { unregister ->
                    ListenerUtils.release(unregister)
                }
            }
        }
    }

}
