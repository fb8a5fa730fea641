/*
 * Draws a dashboard tile for a smart plug: name and location text, a tinted icon, an alarm or
 * suspend icon and an ON or OFF value. setData picks a color style from the sensor's state and
 * reads colors out of that style. setStyle then applies them and fills each text and image in a
 * fixed order. The plug's contact value decides both the value text and the icon color, with zero
 * meaning off.
 */
package com.dalravex.wally.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalravex.wally.R;
import com.dalravex.wally.model.Location;
import com.dalravex.wally.model.Sensor;
import com.dalravex.wally.util.SensorUtil;
import com.dalravex.wally.util.WallyUtil;

import org.apache.commons.lang.StringUtils;

public class SmartPlugView extends RelativeLayout implements DashboardSensorView {
    private Context context;

    private AppCompatImageView alarmStatusImageview;
    private AppCompatImageView sensorIconImageview;

    private TextView applianceTextView;
    private TextView roomAndFloorTextView;
    private TextView valuesTextView;

    private Sensor sensor;
    private Location location;

    private int backgroundColor;
    private int textColor;
    private int iconColor;
    private int alarmIconColor;
    private int valuesTextColor;

    private boolean changeValuesColor = true;

    /**
     * Whether notifications are suspended for the whole place; when true, this sensor's own
     * suspension is not shown on the tile.
     */
    private boolean isPlaceNotificationsSuspended;

    public SmartPlugView(Context c) {
        super(c);
        context = c;

        LayoutInflater.from(context).inflate(R.layout.view_water_sensor, this);
        init();
    }

    public SmartPlugView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.view_water_sensor, this);
        init();
    }

    /**
     * Looks up the child views once, so setData can be called again on the same tile to restyle
     * and refill it.
     */
    private void init() {
        sensorIconImageview = findViewById(R.id.icon);
        alarmStatusImageview = findViewById(R.id.alarm);

        applianceTextView = findViewById(R.id.appliance);
        roomAndFloorTextView = findViewById(R.id.room_floor);
        valuesTextView = findViewById(R.id.values);
    }

    @Override
    public void setData(Sensor s, boolean isPlaceNotificationsSuspended) {
        this.isPlaceNotificationsSuspended = isPlaceNotificationsSuspended;
        sensor = s;
        location = sensor.getLocation();

        int background;
        int text;
        int icon;
        int alarmIcon;

        int styleId;

        int[] attr = new int[]{
                R.attr.waterSensorBackgroundColor,
                R.attr.waterSensorTextColor,
                R.attr.waterSensorIconColor,
                R.attr.waterSensorAlarmIconColor
        };

        if (sensor.getOffline()) {
            styleId = R.style.WaterSensorOffline;
            valuesTextColor = getResources().getColor(R.color.gray_dark);
        } else if (WallyUtil.getInstance().isSensorAlarmed(sensor) || sensor.getTemperatureOutOfRange() || sensor.getHumidityOutOfRange()) {
            styleId = R.style.WaterSensorAlarmed;
            valuesTextColor = getResources().getColor(R.color.white);

        } else {
            changeValuesColor = false;
            styleId = R.style.WaterSensorNormal;
            valuesTextColor = getResources().getColor(R.color.orange);
        }



        // Attribute indexes follow the order of attr, so 0 is background, 1 text and 3 alarm icon,
        // with black used when the style lacks one. Index 2 is not read because the icon color
        // comes from the plug state instead.
        TypedArray array = context.obtainStyledAttributes(styleId, attr);

        background = array.getColor(0, getResources().getColor(R.color.black));
        text = array.getColor(1, getResources().getColor(R.color.black));

        // The icon is grey when the plug reads 0 and orange otherwise, whatever the style.
        if (WallyUtil.getSensorContactValue(sensor) == 0) {
            icon = getResources().getColor(R.color.gray_dark);
        } else {
            icon = getResources().getColor(R.color.orange);
        }

        alarmIcon = array.getColor(3, getResources().getColor(R.color.black));

        // The TypedArray is recycled only after every color has been read from it.
        array.recycle();

        backgroundColor = background;
        textColor = text;
        iconColor = icon;
        alarmIconColor = alarmIcon;

        setStyle();
    }

    @Override
    public void setArmStatus(boolean isArmed) {
        // There is no arm or disarm in this view
    }

    private void setStyle() {
        findViewById(R.id.container).setBackgroundColor(backgroundColor);

        applianceTextView.setTextColor(textColor);
        roomAndFloorTextView.setTextColor(textColor);

        sensorIconImageview.setColorFilter(iconColor);
        // The orange suspend icon replaces the alarm icon only for a suspended sensor in a place
        // whose notifications are otherwise active, and it overrides the style's alarm color.
        if (!isPlaceNotificationsSuspended && sensor.getSuspended()) {
            alarmIconColor = getResources().getColor(R.color.orange);
            alarmStatusImageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_suspend));
        } else {
            alarmStatusImageview.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_lock_idle_alarm));
        }
        alarmStatusImageview.setColorFilter(alarmIconColor);

        setAppliance();
        setRoomAndFloor();
        setValues();
        setIcon();
    }

    private void setAppliance() {
        // When there is no location or appliance name, the text is left as it was.
        if (location != null && !TextUtils.isEmpty(location.getAppliance())) {
            applianceTextView.setText(location.getAppliance().trim());
        }
    }

    private void setRoomAndFloor() {
        // commons-lang join writes null parts as empty strings: floor "2" and room "Kitchen" give
        // "2 Kitchen", and a null floor gives " Kitchen".
        if (location != null && (!TextUtils.isEmpty(location.getFloor()) || !TextUtils.isEmpty(location.getRoom()))) {
            roomAndFloorTextView.setText(StringUtils.join(new String[]{location.getFloor(), location.getRoom()}, " "));
        }
    }

    private void setValues() {
        // Any nonzero contact value counts as ON.
        String value = WallyUtil.getSensorContactValue(sensor) == 0 ? "OFF" : "ON";

        Spannable spannable = new SpannableString(value);
        SensorUtil.setSpannableColor(spannable, valuesTextColor);
        valuesTextView.setText(spannable);
    }

    private void setIcon() {
        sensorIconImageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_smartplug));
    }
}
