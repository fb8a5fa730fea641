/*
 * Holds a free-form string event type next to a JSON payload, and the constructor keeps both
 * references without copying or null checks.
 */
package com.dalravex.wally.util.events;

import org.json.JSONObject;

public class HybridWebViewEvent {
    public JSONObject eventJSON;
    public String eventType;

    public HybridWebViewEvent(String eventType, JSONObject eventJSON) {
        this.eventJSON = eventJSON;
        this.eventType = eventType;
    }
}
