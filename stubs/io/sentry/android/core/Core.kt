// Stand-in for Sentry Android classes: tagged logging (L_2), a timed item (A_2), the user-feedback
// button (SentryUserFeedbackButton) and its feedback dialog (n0_2).
package io.sentry.android.core

import android.app.Dialog
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Button
import app.webview2.ClickHandler

object L_2 {
    @JvmStatic fun d(tag: String, message: String) = Log.d(tag, message)
    @JvmStatic fun r(tag: String, message: String) = Log.w(tag, message)
    @JvmStatic fun e(tag: String, message: String, throwable: Throwable?) = Log.e(tag, message, throwable)
}

class A_2(@JvmField val d: Long?)

/** Opens the feedback dialog on click, then passes the click on to the listener set by the app (a). */
class SentryUserFeedbackButton(context: Context) : Button(context) {
    @JvmField var a: View.OnClickListener? = null

    init {
        text = "Feedback"
        super.setOnClickListener(ClickHandler(this, 2))
    }

    override fun setOnClickListener(listener: View.OnClickListener?) {
        a = listener
    }

    companion object {
        @JvmField var b = 0
    }
}

/** The feedback dialog; its Cancel button cancels it. */
class n0_2(context: Context) : Dialog(context) {
    init {
        setContentView(Button(context).apply {
            text = "Cancel"
            setOnClickListener(ClickHandler(this@n0_2, 3))
        })
    }
}
