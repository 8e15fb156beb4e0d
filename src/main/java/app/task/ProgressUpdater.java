/*
 * Runnable that turns current and total into a fraction and posts it as a Segment to the UI thread
 * of the target handler's activity.
 */
package app.task;

import app.webview.ConfigHandler;
import app.webview.Segment;

public final class ProgressUpdater implements Runnable {
    public final ConfigHandler target;
    public final long current;
    public final long total;

    public ProgressUpdater(ConfigHandler target, long current, long total) {
        this.target = target;
        this.current = current;
        this.total = total;
    }

    @Override
    public final void run() {
        // Float division: 25 of 100 gives 0.25. A zero total yields Infinity or NaN rather than an
        // exception.
        float progress = current * 1.0f / total;
        target.activity.runOnUiThread(new Segment(progress));
    }
}
