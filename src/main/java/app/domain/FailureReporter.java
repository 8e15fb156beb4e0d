/*
 * Runnable that reports a domain failure to a ConfigHandler by calling applyRemoteConfig with an
 * HttpResponse built from a fixed message, null, -1 and false. Kind 0 sends "Domain pool is
 * empty"; every other kind sends "All domains failed".
 */
package app.domain;

import app.webview.ConfigHandler;

public final class FailureReporter implements Runnable {
    public final int kind;
    public final ConfigHandler callback;

    public FailureReporter(ConfigHandler callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        HttpResponse response;
        switch (kind) {
            case 0:
                response = new HttpResponse("Domain pool is empty", null, -1, false);
                callback.applyRemoteConfig(response);
                break;
            default:
                response = new HttpResponse("All domains failed", null, -1, false);
                callback.applyRemoteConfig(response);
                break;
        }
    }
}
