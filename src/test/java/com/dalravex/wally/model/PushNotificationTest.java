/*
 * Maps type strings through PushNotification.getNotificationType and checks the category of each.
 * Null and empty give Empty, and alarm, link and promo match ignoring case. Several sensor-event
 * strings fall into the sensor type, and an unlisted string falls into Other.
 */
package com.dalravex.wally.model;

import static org.junit.Assert.assertEquals;

import com.dalravex.wally.model.PushNotification.NotificationType;

import org.junit.Test;

public class PushNotificationTest {

    private static NotificationType typeOf(String type) {
        PushNotification notification = new PushNotification();
        // typeOf sets nothing but the type, so no other field can affect the result.
        notification.setType(type);
        return notification.getNotificationType();
    }

    @Test
    public void typeStringsMapIgnoringCase() {
        assertEquals(NotificationType.Empty, typeOf(null));
        assertEquals(NotificationType.Empty, typeOf(""));
        assertEquals(NotificationType.SNUPIPushNotificationTypeAlarm, typeOf("ALARM"));
        assertEquals(NotificationType.SNUPIPushNotificationTypeLink, typeOf("link"));
        assertEquals(NotificationType.SNUPIPushNotificationTypePromo, typeOf("promo"));
        assertEquals(NotificationType.SNUPIPushNotificationTypePromo, typeOf("PROMO"));
        assertEquals(NotificationType.SNUPIPushNotificationTypeSensor, typeOf("contact_sensor_disconn"));
        assertEquals(NotificationType.SNUPIPushNotificationTypeSensor, typeOf("motion_detected"));
        assertEquals(NotificationType.SNUPIPushNotificationTypeSensor, typeOf("sensor_temperature_high"));
        assertEquals(NotificationType.SNUPIPushNotificationTypeOther, typeOf("account_notice"));
    }
}
