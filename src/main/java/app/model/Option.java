package app.model;

/**
 * Immutable record of label, level, code and detail; the constructor takes label, level, code and
 * detail in that order.
 */
public final class Option {
    public final int code;
    public final String label;
    public final int level;
    public final String detail;

    public Option(String label, int level, int code, String detail) {
        this.code = code;
        this.label = label;
        this.level = level;
        this.detail = detail;
    }
}
