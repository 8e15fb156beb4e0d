/*
 * CancellableJob whose call does one of two things, by kind, on a target held as Object. Kind 0
 * posts a PageRunnable with code 6 to the NativeBridge activity's UI thread for its page listener,
 * then returns Unit.INSTANCE. Any other kind calls reportFullyDrawn on a ComponentActivity and
 * returns null.
 */
package app.webview2;

import app.webview.ConfigHandler;

import app.webview.CancellableJob;

import page.PageRunnable;

import androidx.activity.ComponentActivity;

import kotlin.Unit;

public final class ReportCallback implements CancellableJob {
    public final int kind;
    public final Object target;

    public ReportCallback(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final Object call() {
        Object obj = target;
        switch (this.kind) {
            case 0:
                NativeBridge nativeBridge = (NativeBridge) obj;
                ConfigHandler configHandler = nativeBridge.pageListener;
                // With no page listener nothing is posted, but Unit.INSTANCE is still
                // returned.
                if (configHandler != null) {
                    nativeBridge.activity.runOnUiThread(new PageRunnable(configHandler, nativeBridge, 6));
                }
                return Unit.INSTANCE;
            default:
                int i = ComponentActivity.a;
                ((ComponentActivity) obj).reportFullyDrawn();
                return null;
        }
    }
}
