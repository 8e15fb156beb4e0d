package dialogs

import android.app.Activity
import android.app.Dialog
import android.widget.TextView

/** The sign-in loading dialog; messageView is its text, kept so it can change while shown. */
class LoadingDialog(activity: Activity) : Dialog(activity) {
    var messageView: TextView? = null
}
