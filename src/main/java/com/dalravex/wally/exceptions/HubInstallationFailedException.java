/*
 * Checked exception carrying only a message, for a failed hub installation.
 */
package com.dalravex.wally.exceptions;

public class HubInstallationFailedException extends Exception{

    public HubInstallationFailedException(String detailMessage) {
        super(detailMessage);
    }
}
