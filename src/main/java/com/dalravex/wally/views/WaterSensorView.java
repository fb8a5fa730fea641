/*
 * Shows one water sensor as a dashboard tile. Both constructors inflate view_water_sensor into
 * this layout, and init then caches its child views, so inflation must come first. setData stores
 * the sensor, its location and the place's suspension flag. It then picks one of three styles:
 * offline, alarmed or out of range, or normal. It reads four colors from that style and calls
 * setStyle, which colors the tile and fills the text, values and icon. setArmStatus works apart
 * from this path and only shows or hides the arm icon.
 */
package com.dalravex.wally.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.text.Spannable;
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
 * setStyle and every helper it calls read the sensor and location fields, so they are only reached
 * through setData, after those fields are assigned.
 */
public class WaterSensorView extends RelativeLayout implements DashboardSensorView {

    private AppCompatImageView sensorIconImageview;
    private AppCompatImageView alarmStatusImageview;

    private TextView applianceTextView;
    private TextView roomAndFloorTextView;
    private TextView valuesTextView;

    private Sensor sensor;
    private Location location;

    /**
     * Filled from the chosen style on each setData call; setStyle may replace alarmIconColor with
     * orange for a suspended sensor.
     */
    private int backgroundColor;
    private int textColor;
    private int iconColor;
    private int alarmIconColor;
    private int valuesTextColor;


    private Context context;
    /**
     * setData assigns this in every branch. It is false only for the normal style, where setValues
     * keeps SensorUtil's colors.
     */
    private boolean changeValuesColor = true;
    /**
     * When the whole place is suspended, the per-sensor suspend icon is not shown, even if the
     * sensor itself is suspended.
     */
    private boolean isPlaceNotificationsSuspended;
    private AppCompatImageView armStatusImageView;

    /**
     * Inflating with this view as root makes the layout's children children of this view, which is
     * where init's findViewById calls look for them.
     */
    public WaterSensorView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.view_water_sensor, this);
        init();
    }

    public WaterSensorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflating your layout here
        LayoutInflater.from(context).inflate(R.layout.view_water_sensor, this);
        init();
    }


    /**
     * findViewById returns null for an id missing from view_water_sensor, and the later
     * setTextColor or setColorFilter calls would then throw NullPointerException.
     */
    private void init() {
        sensorIconImageview = findViewById(R.id.icon);
        alarmStatusImageview = findViewById(R.id.alarm);

        applianceTextView = findViewById(R.id.appliance);
        roomAndFloorTextView = findViewById(R.id.room_floor);
        valuesTextView = findViewById(R.id.values);
        armStatusImageView = findViewById(R.id.armStatusIcon);
    }

    @Override
    public void setData(Sensor sensor, boolean isPlaceNotificationsSuspended) {
        this.isPlaceNotificationsSuspended = isPlaceNotificationsSuspended;
        this.sensor = sensor;
        // The sensor is dereferenced without a null check, so it must be non-null; the location
        // may be null and is checked by each helper.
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
            changeValuesColor = true;
        }
        // alarmed, temperature out of range or humidity out of range
        else if (WallyUtil.getInstance().isSensorAlarmed(this.sensor) || this.sensor.getTemperatureOutOfRange() || this.sensor.getHumidityOutOfRange()) {
            style = R.style.WaterSensorAlarmed;
            valuesTextColor = getResources().getColor(R.color.white);
            changeValuesColor = true;
        }
        // normal sensor style
        else {
            changeValuesColor = false;
            style = R.style.WaterSensorNormal;
            valuesTextColor = getResources().getColor(R.color.orange);
        }

        // Values come back in the order of styleableAttributes: index 0 background, 1 text, 2
        // icon, 3 alarm icon. Any attribute the style does not set falls back to black. recycle
        // must follow the last getColor call.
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
        // GONE rather than INVISIBLE, so a hidden arm icon takes no space in the layout.
        armStatusImageView.setVisibility(isArm ? VISIBLE : GONE);
    }

    private void setStyle() {

        findViewById(R.id.container).setBackgroundColor(backgroundColor);
        applianceTextView.setTextColor(textColor);
        roomAndFloorTextView.setTextColor(textColor);

        sensorIconImageview.setColorFilter(iconColor);

        // Example: place not suspended and sensor suspended gives ic_suspend tinted orange,
        // overriding the style's alarm color. A suspended place gives the alarm clock icon in the
        // style color, whatever the sensor's state.
        if (!this.isPlaceNotificationsSuspended && this.sensor.getSuspended()) {
            alarmIconColor = getResources().getColor(R.color.orange);
            alarmStatusImageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_suspend));
        } else {
            alarmStatusImageview.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_lock_idle_alarm));
        }

        // Applied after the branch so that the orange override reaches the tint.
        alarmStatusImageview.setColorFilter(alarmIconColor);

        setAppliance();
        setRoomAndFloor();
        setValues();
        setIcon();
    }

    private void setAppliance() {
        // Set only for a non-empty appliance, and trimmed; otherwise applianceTextView is left as
        // it was.
        if (this.location != null && !TextUtils.isEmpty(this.location.getAppliance())) {
            applianceTextView.setText(this.location.getAppliance().trim());
        }
    }

    private void setRoomAndFloor() {
        // Skipped only when both floor and room are empty. StringUtils.join treats null as empty,
        // so floor "2" and room "Kitchen" give "2 Kitchen", while a null floor gives " Kitchen".
        if (this.location != null && !(TextUtils.isEmpty(this.location.getFloor()) && TextUtils.isEmpty(this.location.getRoom()))) {
            roomAndFloorTextView.setText(StringUtils.join(new String[]{this.location.getFloor(), this.location.getRoom()}, " "));
        }
    }

    private void setValues() {
        Spannable spannable = SensorUtil.getValuesLabelSpannable(this.sensor, context);

        // Offline and alarmed sensors recolor the values gray and white. The normal style keeps
        // the colors SensorUtil put on the spannable.
        if (changeValuesColor)
            SensorUtil.setSpannableColor(spannable, valuesTextColor);

        valuesTextView.setText(spannable);

    }

    private void setIcon() {
        // The drawable depends on both the location and the sensor's hardware type; with no
        // location, the icon view keeps its current drawable.
        if (this.location != null) {
            sensorIconImageview.setImageDrawable(this.location.getIcon(context, this.sensor.getHardwareType()));
        }
    }

}
