/*
 * Immutable holder of a string key and value plus a long timestamp; the constructor takes the
 * value before the timestamp.
 */
package app.model;

public final class CacheEntry {
    public final String key;
    public final long timestamp;
    public final String value;

    public CacheEntry(String key, String value, long timestamp) {
        this.timestamp = timestamp;
        this.key = key;
        this.value = value;
    }
}
