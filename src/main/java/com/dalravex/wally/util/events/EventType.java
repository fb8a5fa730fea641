/*
 * Lists the kinds of change that an Event can be tagged with.
 */
package com.dalravex.wally.util.events;

public enum EventType {
    PLACE_CHANGED,
    SENSOR_CHANGED,
    ACCOUNT_CHANGED,
    SENSOR_DELETED,
    MESSAGE_RECEIVED,
    MESSAGE_RECEIVED1

}
