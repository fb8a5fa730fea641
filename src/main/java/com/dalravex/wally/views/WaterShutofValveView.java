/*
 * Shows a water shutoff valve as a dashboard tile, reusing the water sensor's layout and style
 * attributes. setData stores the sensor, its location and the place's suspension flag. It picks
 * the offline, alarmed or normal style, reads four colors from it and calls setStyle, which colors
 * the tile and fills the text. The values text and the icon both come from
 * WallyUtil.getSensorContactValue: 0 means closed and any other value means open. setArmStatus has
 * no effect here, and init looks up no arm icon.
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

/**
 * setStyle and its helpers read the sensor and location fields assigned in setData, so they are
 * only reached through it.
 */
public class WaterShutofValveView extends RelativeLayout implements DashboardSensorView {

    private AppCompatImageView sensorIconImageview;
    private AppCompatImageView alarmStatusImageview;

    private TextView applianceTextView;
    private TextView roomAndFloorTextView;
    private TextView valuesTextView;

    private Sensor sensor;
    private Location location;

    /**
     * Colors read from the chosen style on each setData call; setStyle may replace alarmIconColor
     * with orange.
     */
    private int backgroundColor;
    private int textColor;
    private int iconColor;
    private int alarmIconColor;
    private int valuesTextColor;


    private Context context;
    private boolean changeValuesColor = true;
    /**
     * When true, the per-sensor suspend icon is not shown, even for a suspended sensor.
     */
    private boolean isPlaceNotificationsSuspended;


    /**
     * Inflates view_water_sensor with this view as root before init, because init's findViewById
     * calls search the inflated children.
     */
    public WaterShutofValveView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.view_water_sensor, this);
        init();
    }

    public WaterShutofValveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflating your layout here
        LayoutInflater.from(context).inflate(R.layout.view_water_sensor, this);
        init();
    }


    /**
     * Caches five children of view_water_sensor. A missing id leaves a null field, and later calls
     * on it throw NullPointerException.
     */
    private void init() {
        sensorIconImageview = findViewById(R.id.icon);
        alarmStatusImageview = findViewById(R.id.alarm);

        applianceTextView = findViewById(R.id.appliance);
        roomAndFloorTextView = findViewById(R.id.room_floor);
        valuesTextView = findViewById(R.id.values);
    }

    @Override
    public void setData(Sensor sensor, boolean isPlaceNotificationsSuspended) {
        this.isPlaceNotificationsSuspended = isPlaceNotificationsSuspended;
        this.sensor = sensor;
        // The sensor must be non-null because it is dereferenced here; the location may be null
        // and is checked in setAppliance and setRoomAndFloor.
        this.location = this.sensor.getLocation();

        int style;
        int[] styleableAttributes = new int[]{
                R.attr.waterSensorBackgroundColor,
                R.attr.waterSensorTextColor,
                R.attr.waterSensorIconColor,
                R.attr.waterSensorAlarmIconColor
        };
        // offline sensor style
        if (this.sensor.getOffline()) {
            style = R.style.WaterSensorOffline;
            valuesTextColor = getResources().getColor(R.color.gray_dark);
        }
        // alarmed, temperature out of range or humidity out of range
        else if (WallyUtil.getInstance().isSensorAlarmed(this.sensor) || this.sensor.getTemperatureOutOfRange() || this.sensor.getHumidityOutOfRange()) {
            style = R.style.WaterSensorAlarmed;
            valuesTextColor = getResources().getColor(R.color.white);
        }
        // normal sensor style
        else {
            changeValuesColor = false;
            style = R.style.WaterSensorNormal;
            valuesTextColor = getResources().getColor(R.color.orange);
        }

        // Results follow the order of styleableAttributes: 0 background, 1 text, 2 icon, 3 alarm
        // icon. Black is used for any attribute the style leaves unset, and the array is recycled
        // after the last read.
        TypedArray typedArray = context.obtainStyledAttributes(style, styleableAttributes);
        backgroundColor = typedArray.getColor(0, getResources().getColor(R.color.black));
        textColor = typedArray.getColor(1, getResources().getColor(R.color.black));
        iconColor = typedArray.getColor(2, getResources().getColor(R.color.black));
        alarmIconColor = typedArray.getColor(3, getResources().getColor(R.color.black));
        typedArray.recycle();

        setStyle();
    }

    @Override
    public void setArmStatus(boolean isArm) {

    }

    private void setStyle() {

        findViewById(R.id.container).setBackgroundColor(backgroundColor);
        applianceTextView.setTextColor(textColor);
        roomAndFloorTextView.setTextColor(textColor);

        sensorIconImageview.setColorFilter(iconColor);

        // Example: place not suspended and valve suspended gives ic_suspend tinted orange. A
        // suspended place always gives the alarm clock icon in the style color.
        if (!this.isPlaceNotificationsSuspended && this.sensor.getSuspended()) {
            alarmIconColor = getResources().getColor(R.color.orange);
            alarmStatusImageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_suspend));
        } else {
            alarmStatusImageview.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_lock_idle_alarm));
        }

        // Set after the branch so that the orange override takes effect.
        alarmStatusImageview.setColorFilter(alarmIconColor);

        setAppliance();
        setRoomAndFloor();
        setValues();
        setIcon();
    }

    private void setAppliance() {
        // Only a non-empty appliance is written, trimmed; otherwise the text view keeps its
        // current text.
        if (this.location != null && !TextUtils.isEmpty(this.location.getAppliance())) {
            applianceTextView.setText(this.location.getAppliance().trim());
        }
    }

    private void setRoomAndFloor() {
        // Left unchanged when both are empty. StringUtils.join turns null into an empty string, so
        // floor "1" and room "Basement" give "1 Basement", and a null room gives "1 ".
        if (this.location != null && !(TextUtils.isEmpty(this.location.getFloor()) && TextUtils.isEmpty(this.location.getRoom()))) {
            roomAndFloorTextView.setText(StringUtils.join(new String[]{this.location.getFloor(), this.location.getRoom()}, " "));
        }
    }

    private void setValues() {
        // A contact value of 0 reads "Closed", and any other, e.g. 1, reads "Open". Unlike the
        // sensor tile, the text is always recolored, here with the style's gray, white or orange.
        Spannable spannable = new SpannableString(WallyUtil.getSensorContactValue(sensor) == 0 ? "Closed" : "Open");
        SensorUtil.setSpannableColor(spannable, valuesTextColor);
        valuesTextView.setText(spannable);
    }

    private void setIcon() {
        // Case-insensitive match, so "watershutoffvalve" also gets the wally_wsv drawables, while
        // any other hardware type gets the generic ones. Open or closed follows the same
        // contact-value rule as setValues.
        if (this.sensor.getHardwareType().equalsIgnoreCase("WaterShutoffValve")) {
            sensorIconImageview.setImageDrawable(getResources().getDrawable(WallyUtil.getSensorContactValue(sensor) == 0 ? R.drawable.ic_sensor_wally_wsv_closed : R.drawable.ic_sensor_wally_wsv_open));
        } else {
            sensorIconImageview.setImageDrawable(getResources().getDrawable(WallyUtil.getSensorContactValue(sensor) == 0 ? R.drawable.ic_generic_wsv_closed : R.drawable.ic_generic_wsv_open));
        }
    }

}
