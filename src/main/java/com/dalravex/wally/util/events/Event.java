/*
 * Pairs an EventType tag with an untyped payload, and both public fields stay mutable after
 * construction.
 */
package com.dalravex.wally.util.events;

public class Event {

    public EventType eventType;
    public Object data;

    public Event(EventType eventType, Object data) {
        this.data = data;
        this.eventType = eventType;
    }
}
