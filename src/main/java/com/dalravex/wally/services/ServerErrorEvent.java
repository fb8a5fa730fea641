package com.dalravex.wally.services;

/**
 * Class to send out if there is a server side error
 */
public class ServerErrorEvent {
    private int code;

    /**
     * Package-private, so only classes in this package create it; code never changes afterwards.
     */
    ServerErrorEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
