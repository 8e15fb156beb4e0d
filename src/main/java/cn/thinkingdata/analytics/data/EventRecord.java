/*
 * Mutable holder for one event's name, priority, sync flag and payload.
 */
package cn.thinkingdata.analytics.data;

public final class EventRecord {

    public String eventName;

    public int priority;

    public boolean synced;

    public String payload;
}
