/*
 * Renders one sensor as a dashboard card in the same layout and with the same themes as the
 * contact card. The constructors inflate view_water_sensor and init caches its children. setData
 * chooses an offline, alarmed or normal theme, reads four colors from it, and hands off to
 * setStyle, which paints the card and fills its text and icon. The icon comes from the sensor's
 * location rather than from a fixed drawable. setArmStatus only toggles the arm icon and can be
 * called apart from setData.
 */
package com.dalravex.wally.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalravex.wally.R;
import com.dalravex.wally.model.Location;
import com.dalravex.wally.model.Sensor;
import com.dalravex.wally.util.SensorUtil;
import com.dalravex.wally.util.WallyUtil;

import org.apache.commons.lang.StringUtils;

public class MotionSensorView extends RelativeLayout implements DashboardSensorView {

    private Context context;

    private TextView applianceTextView;
    private TextView roomAndFloorTextView;
    private AppCompatImageView sensorIconImageview;
    private AppCompatImageView alarmStatusImageview;
    private TextView valuesTextView;
    private Sensor sensor;

    private int backgroundColor;
    private int textColor;
    private int iconColor;
    private int alarmIconColor;
    private AppCompatImageView armStatusImageView;
    private Location location;

    private boolean changeValuesColor = true;
    private int valuesTextColor;
    private boolean isPlaceNotificationsSuspended;

    public MotionSensorView(Context c) {
        super(c);
        context = c;
        LayoutInflater.from(context).inflate(R.layout.view_water_sensor, this);
        init();
    }

    public MotionSensorView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_water_sensor, this);
        init();
    }


    /**
     * Called once after inflation, and all later methods depend on these views being present in
     * the inflated layout.
     */
    private void init() {
        sensorIconImageview = findViewById(R.id.icon);
        alarmStatusImageview = findViewById(R.id.alarm);
        applianceTextView = findViewById(R.id.appliance);
        roomAndFloorTextView = findViewById(R.id.room_floor);
        valuesTextView = findViewById(R.id.values);
        armStatusImageView = findViewById(R.id.armStatusIcon);
    }

    /**
     * Offline takes priority over alarmed, and alarmed means a sensor alarm or out-of-range
     * temperature or humidity. So an offline sensor with an active alarm still shows gray values
     * on the offline theme. Ends in setStyle, which redraws the whole card on each call.
     */
    @Override
    public void setData(Sensor sensor, boolean isPlaceNotificationsSuspended) {
        this.isPlaceNotificationsSuspended = isPlaceNotificationsSuspended;
        this.sensor = sensor;
        location = sensor.getLocation();

        // Indexes 0 to 3 in the getColor calls below follow this array's order.
        int[] attrs = {R.attr.waterSensorBackgroundColor, R.attr.waterSensorTextColor,
                R.attr.waterSensorIconColor, R.attr.waterSensorAlarmIconColor};

        int themeId;
        // Must be reset on each call because a recycled view may keep false from a previous normal
        // sensor.
        changeValuesColor = true;
        if (sensor.getOffline()) {
            themeId = R.style.WaterSensorOffline;
            valuesTextColor = getResources().getColor(R.color.gray_dark);
        } else if (WallyUtil.getInstance().isSensorAlarmed(sensor) || sensor.getTemperatureOutOfRange()
                || sensor.getHumidityOutOfRange()) {
            themeId = R.style.WaterSensorAlarmed;
            valuesTextColor = getResources().getColor(R.color.white);
        } else {
            themeId = R.style.WaterSensorNormal;
            valuesTextColor = getResources().getColor(R.color.orange);
            changeValuesColor = false;
        }

        // Black is the fallback for any attribute the style does not define, and the TypedArray is
        // released only after all four reads.
        TypedArray themedAttributes =  context.obtainStyledAttributes(themeId, attrs);
        backgroundColor = themedAttributes.getColor(0, getResources().getColor(R.color.black));
        textColor = themedAttributes.getColor(1, getResources().getColor(R.color.black));
        iconColor = themedAttributes.getColor(2, getResources().getColor(R.color.black));
        alarmIconColor = themedAttributes.getColor(3, getResources().getColor(R.color.black));
        themedAttributes.recycle();

        setStyle();
    }

    /**
     * GONE removes the icon from layout so that disarmed cards take no space for it.
     */
    @Override
    public void setArmStatus(boolean isArmed){
        armStatusImageView.setVisibility(isArmed ? View.VISIBLE : View.GONE);
    }

    private void setStyle(){
        findViewById(R.id.container).setBackgroundColor(backgroundColor);
        applianceTextView.setTextColor(textColor);
        roomAndFloorTextView.setTextColor(textColor);
        sensorIconImageview.setColorFilter(iconColor);

        // The suspend icon in orange appears only for a suspended sensor in a place whose
        // notifications are not suspended. Otherwise the plain alarm icon keeps its themed color.
        if(!isPlaceNotificationsSuspended && sensor.getSuspended()){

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

    /**
     * A missing location or blank appliance leaves any earlier text in place.
     */
    private void setAppliance() {
        if (location != null && !TextUtils.isEmpty(location.getAppliance())) {
            applianceTextView.setText(location.getAppliance().trim());
        }
    }

    /**
     * A null floor or room joins as empty, so floor "2" with a null room gives "2 " with a
     * trailing space.
     */
    private void setRoomAndFloor() {
        if (location != null && (!TextUtils.isEmpty(location.getFloor()) || !TextUtils.isEmpty(location.getRoom()))) {
            roomAndFloorTextView.setText(StringUtils.join(new String[]{location.getFloor(), location.getRoom()}, " "));

        }
    }

    /**
     * Only offline and alarmed cards override the spannable's colors, and normal cards keep what
     * SensorUtil produced.
     */
    private void setValues(){
        Spannable temperatureSpannable = SensorUtil.getValuesLabelSpannable(sensor, context);
        if(changeValuesColor){
            SensorUtil.setSpannableColor(temperatureSpannable, valuesTextColor);
        }

        valuesTextView.setText(temperatureSpannable);
    }

    /**
     * With no location the icon is left as it was, and otherwise it is chosen by the location for
     * this sensor's hardware type.
     */
    private void setIcon() {

        if (location != null) {

            sensorIconImageview.setImageDrawable(location.getIcon(context, sensor.getHardwareType()));

        }
    }
}
