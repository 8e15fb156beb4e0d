package dialog

import android.app.Activity
import android.app.Dialog
import android.widget.Button
import app.webview2.ClickHandler
import app.webview2.ReportCallback
import unnamed.StringsHelper

/** The page's refresh dialog: its one button runs the callback and closes it; nothing else does. */
class CancelDialog(activity: Activity, @JvmField val callback: ReportCallback?) : Dialog(activity) {
    init {
        setCancelable(false)
        setContentView(Button(activity).apply {
            text = StringsHelper.getString("common_reload")
            setOnClickListener(ClickHandler(this@CancelDialog, 1))
        })
    }
}
