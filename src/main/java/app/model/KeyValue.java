/*
 * Immutable pairing of a name string with a long size.
 */
package app.model;

public final class KeyValue {
    public final String name;
    public final long size;

    public KeyValue(String name, long size) {
        this.name = name;
        this.size = size;
    }
}
