/*
 * Empty marker class with no fields, so only its type carries meaning.
 */
package com.dalravex.wally.util.events;

public class DisablePushNotificationHandlingEvent {
}
