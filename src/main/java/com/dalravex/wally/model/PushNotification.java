package com.dalravex.wally.model;

import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A push notification, filled from the GCM message extras (or built locally for the promotion)
 * and passed between components in Intents. Equality and hash are by value: the hash is the
 * system notification's id, so a repeated identical push replaces the one already shown.
 */
public class PushNotification implements Serializable {

    /**
     * What a notification is about, from its type string (see getNotificationType).
     */
    public enum NotificationType {
        SNUPIPushNotificationTypeSensor,
        SNUPIPushNotificationTypeAlarm,
        SNUPIPushNotificationTypeLink,
        SNUPIPushNotificationTypePromo,
        SNUPIPushNotificationTypeOther,
        Empty
    }

    private String account;
    private String alert;
    private String cnid;
    private String collapse_key;
    private String from;
    private String gateway;
    private String placeId;
    private String sound;
    private String type;
    private String snid;
    private String activityId;
    private String name;
    private String url;

    /**
     * Maps the type, ignoring case: none or empty is Empty; "alarm", "link" and "promo" their own
     * types; a sensor event ("motion_detected", "contact_sensor_..." or "sensor_...") Sensor;
     * anything else Other. Never null.
     */
    public NotificationType getNotificationType() {
        if (type == null || type.length() == 0) {
            return NotificationType.Empty;
        }
        String t = type.toLowerCase(Locale.US);
        if (t.equals("alarm")) {
            return NotificationType.SNUPIPushNotificationTypeAlarm;
        } else if (t.equals("link")) {
            return NotificationType.SNUPIPushNotificationTypeLink;
        } else if (t.equals("promo")) {
            return NotificationType.SNUPIPushNotificationTypePromo;
        } else if (t.equals("motion_detected") || t.startsWith("contact_sensor_") || t.startsWith("sensor_")) {
            return NotificationType.SNUPIPushNotificationTypeSensor;
        }
        return NotificationType.SNUPIPushNotificationTypeOther;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public void setCnid(String cnid) {
        this.cnid = cnid;
    }

    public void setCollapse_key(String collapse_key) {
        this.collapse_key = collapse_key;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSnid() {
        return snid;
    }

    public void setSnid(String snid) {
        this.snid = snid;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }

}
