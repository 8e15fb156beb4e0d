/*
 * One click listener that serves four kinds of target, cast from Object by kind. Kind 0 runs a
 * DialogConfig's onPositive job. Kind 1 runs a CancelDialog's optional callback, then dismisses
 * the dialog. Kind 2 shows a new n0_2 for a SentryUserFeedbackButton. Any other kind cancels an
 * n0_2. A kind paired with the wrong target type fails with ClassCastException on click.
 */
package app.webview2;

import android.content.Context;
import android.view.View;

import io.sentry.android.core.SentryUserFeedbackButton;
import io.sentry.android.core.n0_2;

import dialog.CancelDialog;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickHandler(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ((DialogConfig) target).onPositive.call();
                break;
            case 1:
                CancelDialog cancelDialog = (CancelDialog) target;
                ReportCallback callback = cancelDialog.callback;
                // The dialog is dismissed whether or not a callback is set.
                if (callback != null) {
                    callback.call();
                }
                cancelDialog.dismiss();
                break;
            case 2:
                int i = SentryUserFeedbackButton.b;
                SentryUserFeedbackButton sentryUserFeedbackButton = (SentryUserFeedbackButton) target;
                Context context = sentryUserFeedbackButton.getContext();
                new n0_2(context).show();
                View.OnClickListener onClickListener = sentryUserFeedbackButton.a;
                // After the n0_2 is shown, the same view is forwarded to the button's own
                // listener, if it has one.
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                    break;
                }
                break;
            default:
                ((n0_2) target).cancel();
                break;
        }
    }
}
