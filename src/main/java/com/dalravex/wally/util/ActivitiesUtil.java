package com.dalravex.wally.util;

import com.dalravex.wally.model.Activity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ActivitiesUtil {
    public static String getMessageForActivity(Activity activity) {
        String message;
        message = Activity.ActivityType.sensor_alarm.equalsType(activity.getType()) ? "Water Detected" :
        Activity.ActivityType.sensor_humidity_high.equalsType(activity.getType()) ? "Humidity Above Maximum" :
        Activity.ActivityType.sensor_humidity_low.equalsType(activity.getType()) ? "Humidity Below Minimum" :
        Activity.ActivityType.sensor_temperature_high.equalsType(activity.getType()) ? "Temperature Above Maximum" :
        Activity.ActivityType.sensor_temperature_low.equalsType(activity.getType()) ? "Temperature Below Minimum" :
        Activity.ActivityType.sensor_dead_sensor.equalsType(activity.getType()) ? "Offline (tap to resolve)" :
        Activity.ActivityType.sensor_dead_install.equalsType(activity.getType()) ? "No Data" :
        Activity.ActivityType.sensor_mold_risk.equalsType(activity.getType()) ? "Mold Risk" :
        Activity.ActivityType.sensor_button_press_paired.equalsType(activity.getType()) ? "Button Press" :
        Activity.ActivityType.sensor_button_press_unpaired.equalsType(activity.getType()) ? "Button Press" :
        Activity.ActivityType.sensor_contact_connected.equalsType(activity.getType()) ? "Closed" :
        Activity.ActivityType.sensor_contact_disconnected.equalsType(activity.getType()) ? "Opened" :
        Activity.ActivityType.motion_detected.equalsType(activity.getType()) ? "Motion detected" :
        Activity.ActivityType.intrusion_alarm.equalsType(activity.getType()) ? "Intrusion Alarm" :
        Activity.ActivityType.alarm_silenced_by_sensor.equalsType(activity.getType()) ? "Hub Alarm Silenced via Sensor Button" :
        Activity.ActivityType.alarm_silenced_by_hub.equalsType(activity.getType()) ? "Hub Alarm Silenced via Hub Button" :
        Activity.ActivityType.trust_state_active.equalsType(activity.getType()) ? "LINK Button Pressed" :
                                                                                                      "--";
        return message;
    }

    public static String getActivityTimeStampForDisplay(Activity activity) {
        String dateString = "--";
        SimpleDateFormat originalSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        originalSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = originalSdf.parse(activity.getCreated());
            Calendar now = Calendar.getInstance();
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            Calendar dateToShow = Calendar.getInstance();
            dateToShow.setTime(date);
            SimpleDateFormat finalSdf;
            String modifier = "";
            if (now.get(Calendar.YEAR) == dateToShow.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == dateToShow
                .get(Calendar.DAY_OF_YEAR)) {
                finalSdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                modifier = "Today, ";
            } else if (yesterday.get(Calendar.YEAR) == dateToShow.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == dateToShow
                .get(Calendar.DAY_OF_YEAR)) {
                finalSdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                modifier = "Yesterday, ";
            } else {
                finalSdf = new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault());
            }
            finalSdf.setTimeZone(TimeZone.getDefault());
            dateString = String.format("%s%s", modifier, finalSdf.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateString;
    }

    public static String getTime(String time) {
        String dateString = "--";
        SimpleDateFormat originalSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        originalSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = originalSdf.parse(time);
            SimpleDateFormat finalSdf;

            finalSdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());

            finalSdf.setTimeZone(TimeZone.getDefault());
            dateString = finalSdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateString;
    }

    public static String getDate(String time) {
        String dateString = "--";
        SimpleDateFormat originalSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        originalSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = originalSdf.parse(time);
            SimpleDateFormat finalSdf;
            finalSdf = new SimpleDateFormat("MMM dd", Locale.getDefault());
            finalSdf.setTimeZone(TimeZone.getDefault());
            dateString = finalSdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateString;
    }
}
