/*
 * Holds a single public static, mutable GoogleLoginHelper reference.
 */
package app.webview2;

public abstract class DebugMetaHolder {
    public static io.sentry.internal.debugmeta.GoogleLoginHelper loginCallback;
}
