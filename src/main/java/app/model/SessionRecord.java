/*
 * Immutable session record holding a title, a url, created, updated and expiry times, and an
 * enabled flag. The constructor takes the three longs and the flag first, then the title before
 * the url.
 */
package app.model;

public final class SessionRecord {
    public final String title;
    public final String url;
    public final long createdAt;
    public final long updatedAt;
    public final long expiresAt;
    public final boolean enabled;

    public SessionRecord(long createdAt, long updatedAt, long expiresAt, boolean enabled,
                         String title, String url) {
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        this.enabled = enabled;
        this.url = url;
        this.title = title;
    }
}
