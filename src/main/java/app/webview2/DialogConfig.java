/*
 * Value type for a one-button dialog: title, message, positive-button text and the CancellableJob
 * run on the positive click. equals, hashCode and toString describe a wider config. In it the
 * icon, background and force flag are fixed constants and the negative fields are null.
 */
package app.webview2;

import app.webview.CancellableJob;

import com.jalvenix.k1_browser.R;

public final class DialogConfig {
    public final String title;
    public final String message;
    public final String positiveText;
    public final CancellableJob onPositive;

    public DialogConfig(String title, String message, String positiveText, CancellableJob cancellableJob) {
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.onPositive = cancellableJob;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof DialogConfig) {
                DialogConfig dialogConfig = (DialogConfig) obj;
                // The icon and background checks compare each resource constant with itself, so
                // they always pass. Equality rests on title, message, positiveText and onPositive,
                // and any null among them throws NullPointerException.
                if (!this.title.equals(dialogConfig.title) || !this.message.equals(dialogConfig.message) || !Integer.valueOf(R.drawable.ic_network_check).equals(Integer.valueOf(R.drawable.ic_network_check)) || !this.positiveText.equals(dialogConfig.positiveText) || !Integer.valueOf(R.drawable.bg_gray).equals(Integer.valueOf(R.drawable.bg_gray)) || !this.onPositive.equals(dialogConfig.onPositive)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds in title, message, icon, positiveText, background, the constant true flag and
        // onPositive, in that order. 961 is 31 squared, the step across a slot that contributes
        // nothing.
        return (this.onPositive.hashCode() + ((Boolean.hashCode(true) + ((Integer.valueOf(R.drawable.bg_gray).hashCode() + ((this.positiveText.hashCode() + ((Integer.valueOf(R.drawable.ic_network_check).hashCode() + ((this.message.hashCode() + (this.title.hashCode() * 31)) * 31)) * 31)) * 961)) * 961)) * 31)) * 31;
    }

    public final String toString() {
        // Prints the fixed icon, background and force values, and null for the negative text,
        // background and callback, none of which this class stores.
        return "Config(title=" + this.title + ", message=" + this.message + ", iconRes=" + Integer.valueOf(R.drawable.ic_network_check) + ", positiveText=" + this.positiveText + ", negativeText=null, positiveBackground=" + Integer.valueOf(R.drawable.bg_gray) + ", negativeBackground=null, force=true, onPositive=" + this.onPositive + ", onNegative=null)";
    }
}
