package com.dalravex.wally.services;

/**
 * Event for an unauthorized (HTTP 401) response.
 */
public class HttpUnauthorizedEvent {

    /**
     * Carries no data; receivers act on the event type alone.
     */
    public HttpUnauthorizedEvent() {
    }
}
