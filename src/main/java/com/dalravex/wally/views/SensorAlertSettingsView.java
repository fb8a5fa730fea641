/*
 * Shows a sensor's alert thresholds as editable controls: a temperature range bar, a humidity
 * range bar and a contact-alert switch, each in its own section of an inflated layout.
 * Construction builds the bars and Default buttons, and setData then picks which sections are
 * visible and loads the sensor's stored thresholds into them. Loading values only refreshes the
 * labels. A finished drag or a Default press passes both bars' current selections to the
 * registered listener. setDefaultThresholds should be called before a Default press, otherwise the
 * bars fall back to their outer bounds, which display as OFF.
 */
package com.dalravex.wally.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalravex.wally.R;
import com.dalravex.wally.fragments.RangeSeekBar;
import com.dalravex.wally.model.Sensor;
import com.dalravex.wally.model.Thresholds;
import com.dalravex.wally.util.Constants;
import com.dalravex.wally.util.SensorUtil;
import com.dalravex.wally.util.WallyUtil;

public class SensorAlertSettingsView extends LinearLayout {

    /**
     * Context the view was created with; used for inflation, dp conversion and building the bars
     * and buttons.
     */
    private Context context;

    /**
     * Sensor last passed to setData; its thresholds seed the bars and its contact settings seed
     * the switch. It is null until setData runs.
     */
    private Sensor sensor;

    /**
     * Visibility flags worked out in setData from the sensor's features; temperature has no flag
     * because showData always shows it.
     */
    private boolean showHumiditySettings;
    private boolean showContactSettings;

    /**
     * Section containers from the inflated layout; at construction the bars and Default buttons
     * are added into the first two.
     */
    private LinearLayout alert_settings_temperature;
    private LinearLayout alert_settings_humidity;
    private LinearLayout alert_settings_contact;

    /**
     * Range bars built in code rather than in the layout; the temperature bar holds Celsius values
     * and the humidity bar whole percentages.
     */
    private RangeSeekBar<Double> temperatureSeekBar;
    private RangeSeekBar<Integer> humiditySeekBar;

    /**
     * Receives threshold and contact changes; while it is null, changes are only shown on screen
     * and never reported.
     */
    private OnSensorAlertSettingsChangedListener onSensorAlertSettingsChangedListener;
    /**
     * Values the Default buttons restore; it may be null, and the buttons then fall back to the
     * bar bounds.
     */
    private Thresholds mDefaultThresholds;

    public SensorAlertSettingsView(Context c) {
        super(c);
        // Set before inflateView, which reads this field to inflate the layout and to build the
        // bars and buttons.
        context = c;
        inflateView();
    }

    public SensorAlertSettingsView(Context c, AttributeSet attrs) {
        super(c, attrs);
        context = c;
        inflateView();
    }

    public SensorAlertSettingsView(Context c, AttributeSet attrs, int defStyleAttr) {
        super(c, attrs, defStyleAttr);
        context = c;
        inflateView();
    }

    /**
     * Inflates the layout into this view and builds both range bars in code, each followed by its
     * Default button, so the button sits under the bar in its section. Notify-while-dragging lets
     * the labels follow the thumb live.
     */
    private void inflateView() {

        LayoutInflater.from(context).inflate(R.layout.view_sensor_alert_settings, this);

        alert_settings_temperature = findViewById(R.id.alert_settings_temperetaure);
        alert_settings_humidity = findViewById(R.id.alert_settings_humidity);
        alert_settings_contact = findViewById(R.id.alert_settings_contact_container);

        // Temperature values on this bar are in Celsius and are converted only for display. The
        // bar's end values mean no limit and show as OFF, so the fallbacks elsewhere in this class
        // use the same bounds.
        temperatureSeekBar = new RangeSeekBar<>(Constants.MIN_TEMP_THRESHOLD_VALUE_IN_CELSIUS,
                Constants.MAX_TEMP_THRESHOLD_VALUE_IN_CELSIUS, Constants.MIN_TEMP_THRESHOLD_RANGE_IN_CELSIUS, context);
        temperatureSeekBar.setLayoutParams(getSeekBarLayoutParams());
        alert_settings_temperature.addView(temperatureSeekBar);
        temperatureSeekBar.setNotifyWhileDragging(true);
        temperatureSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue) {
                onTemperatureSeekBarValuesChanged();
                // we only want to call this when the seek bar is done dragging
                if (!bar.isDragging()) {
                    setThresholds();
                }
            }
        });

        alert_settings_temperature.addView(getTemperatureDefaultButton());

        // Humidity runs from 0 to 100 percent, and as with temperature an end value shows as OFF,
        // so the Default fallback and setHumiditySeekBarValues use 0 and 100.
        humiditySeekBar = new RangeSeekBar<>(0, 100, Constants.MIN_RH_THRESHOLD_RANGE_AS_PERCENTAGE, context);
        humiditySeekBar.setLayoutParams(getSeekBarLayoutParams());
        alert_settings_humidity.addView(humiditySeekBar);
        humiditySeekBar.setNotifyWhileDragging(true);
        humiditySeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                onHumiditySeekBarValuesChanged();
                // we only want to call this when the seek bar is done dragging
                if (!bar.isDragging()) {
                    setThresholds();
                }
            }
        });

        alert_settings_humidity.addView(getHumidityDefaultButton());

        ((TextView) alert_settings_humidity.findViewById(R.id.item_threshold_setting_textview_title)).setText("Humidity");
    }

    /**
     * Shared by both Default buttons: wraps content, aligns right within the section and adds a
     * 10dp bottom margin converted to pixels for this screen.
     */
    private LinearLayout.LayoutParams getDefaultButtonLayoutParams() {
        LinearLayout.LayoutParams defaultButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        defaultButtonParams.gravity = Gravity.RIGHT;
        defaultButtonParams.bottomMargin = WallyUtil.getInstance().convertDpToPixel(context, 10);
        return defaultButtonParams;
    }

    /**
     * The 10dp bottom margin separates each bar from the Default button added after it.
     */
    private LinearLayout.LayoutParams getSeekBarLayoutParams() {
        LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        seekBarParams.bottomMargin = WallyUtil.getInstance().convertDpToPixel(context, 10);
        return seekBarParams;
    }

    /**
     * Builds a flat orange text button that resets the temperature bar to the default thresholds
     * and reports the result.
     */
    private Button getTemperatureDefaultButton() {
        Button temperatureDefaultButton = new Button(context, null, R.style.textButtonStyle);
        temperatureDefaultButton.setLayoutParams(getDefaultButtonLayoutParams());
        temperatureDefaultButton.setText("Default");
        temperatureDefaultButton.setTextSize(15);
        temperatureDefaultButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        temperatureDefaultButton.setTextColor(getResources().getColor(R.color.orange));
        temperatureDefaultButton.setTypeface(Typeface.SANS_SERIF);
        temperatureDefaultButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                double tempMin = Constants.MIN_TEMP_THRESHOLD_VALUE_IN_CELSIUS;
                double tempMax = Constants.MAX_TEMP_THRESHOLD_VALUE_IN_CELSIUS;
                // Min and max are read in separate try blocks, so a missing one keeps its own OFF
                // fallback without discarding the other; a null mDefaultThresholds or TEMP entry
                // lands in the catch.
                try {
                    tempMin = mDefaultThresholds.getTEMP().getMin();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    tempMax = mDefaultThresholds.getTEMP().getMax();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Unlike loading sensor data, a reset counts as a user change, so setThresholds
                // reports it to the listener right away.
                setTemperatureThresholdControlValues(tempMin, tempMax);
                setThresholds();
            }
        });
        return temperatureDefaultButton;
    }

    /**
     * Works like the temperature Default button, but resets the humidity bar.
     */
    private Button getHumidityDefaultButton() {
        Button mResetThresholdHumi = new Button(context, null, R.style.textButtonStyle);
        mResetThresholdHumi.setLayoutParams(getDefaultButtonLayoutParams());
        mResetThresholdHumi.setText("Default");
        mResetThresholdHumi.setTextSize(15);
        mResetThresholdHumi.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mResetThresholdHumi.setTextColor(getResources().getColor(R.color.orange));
        mResetThresholdHumi.setTypeface(Typeface.SANS_SERIF);
        mResetThresholdHumi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                double rhMin = 0d;
                double rhMax = 100d;
                try {
                    rhMin = mDefaultThresholds.getRH().getMin();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    rhMax = mDefaultThresholds.getRH().getMax();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The defaults are doubles but the bar holds integers, so the cast drops the
                // fraction: a default of 45.7 becomes 45.
                setHumidityThresholdControlValues((int) rhMin, (int) rhMax);
                setThresholds();
            }
        });
        return mResetThresholdHumi;
    }

    /**
     * Entry point after construction: stores the sensor, decides which sections apply and fills
     * them. Contact settings need both support for the feature and contact functionality enabled
     * on the sensor.
     */
    public void setData(Sensor s) {
        sensor = s;

        showHumiditySettings = WallyUtil.getInstance().supportsHumidityFeature(sensor);

        showContactSettings = WallyUtil.getInstance().supportsContactFeature(sensor) && SensorUtil.isContactFunctionalityEnabled(sensor);

        showData();
    }

    public void setDefaultThresholds(Thresholds thresholds) {
        mDefaultThresholds = thresholds;
    }

    /**
     * Hidden sections are not loaded, so a hidden humidity bar keeps whatever selection it already
     * had; setThresholds still reports that selection.
     */
    private void showData() {
        boolean showTemperatureSettings = true;
        alert_settings_temperature.setVisibility(showTemperatureSettings ? VISIBLE : GONE);
        if (showTemperatureSettings) {
            setTemperatureSeekBarValues();
        }

        alert_settings_humidity.setVisibility(showHumiditySettings ? VISIBLE : GONE);
        if (showHumiditySettings) {
            setHumiditySeekBarValues();
        }

        alert_settings_contact.setVisibility(showContactSettings ? VISIBLE : GONE);
        if (showContactSettings) {
            setContactStatus();
        }
    }

    /**
     * The switch starts from the sensor's contact-threshold flag. A click listener is used rather
     * than a checked-change listener, so setChecked here reports nothing and only a user tap does.
     * By the time the tap is handled the switch has already toggled, so isChecked gives the new
     * state.
     */
    private void setContactStatus() {
        final SwitchCompat switchCompat = alert_settings_contact.findViewById(R.id.alert_settings_contact).findViewById(R.id.alert_settings_contact_switch);
        switchCompat.setChecked(SensorUtil.isContactThresholdEnabled(sensor));
        switchCompat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSensorAlertSettingsChangedListener != null) {
                    onSensorAlertSettingsChangedListener.onContactStatusAlertSettingsChanged(switchCompat.isChecked());
                }
            }
        });


    }

    /**
     * Reads the sensor's stored temperature limits and falls back to the bar bounds for any
     * missing or null part, so a sensor without a limit shows OFF on that side.
     */
    private void setTemperatureSeekBarValues() {
        double min = Constants.MIN_TEMP_THRESHOLD_VALUE_IN_CELSIUS;
        try {
            min = sensor.getThresholds().getTEMP().getMin();
        } catch (Exception e) {
        }

        double max = Constants.MAX_TEMP_THRESHOLD_VALUE_IN_CELSIUS;
        try {
            max = sensor.getThresholds().getTEMP().getMax();
        } catch (Exception e) {
        }

        setTemperatureThresholdControlValues(min, max);
    }

    /**
     * Refreshes the labels after moving the thumbs but does not call setThresholds, so loading
     * values never reports back to the listener.
     */
    private void setTemperatureThresholdControlValues(double min, double max) {
        temperatureSeekBar.setSelectedMinValue(min);
        temperatureSeekBar.setSelectedMaxValue(max);
        onTemperatureSeekBarValuesChanged();
    }

    /**
     * Labels show the selection in the user's preferred unit, rounded to a whole number: with
     * Fahrenheit chosen, 21.4 Celsius converts to 70.52 and shows as 71 with an F. A thumb resting
     * exactly on the bar's end shows OFF instead, because the end means no limit.
     */
    private void onTemperatureSeekBarValuesChanged() {
        double min = temperatureSeekBar.getSelectedMinValue();
        double max = temperatureSeekBar.getSelectedMaxValue();

        int minInPreferredFormat = Math.round((float) WallyUtil.convertFromCelciusToPreferredUnits(min));
        int maxInPreferredFormat = Math.round((float) WallyUtil.convertFromCelciusToPreferredUnits(max));

        if (min > temperatureSeekBar.getAbsoluteMinValue()) {
            ((TextView) alert_settings_temperature.findViewById(R.id.item_threshold_setting_textview_low_value)).setText(String.format("%d%c%s", minInPreferredFormat, (char) 0x00B0, WallyUtil.preferenceIsCelcius
                    () ? "C" : "F"));
        } else {
            ((TextView) alert_settings_temperature.findViewById(R.id.item_threshold_setting_textview_low_value)).setText("OFF");

        }

        if (max < temperatureSeekBar.getAbsoluteMaxValue()) {
            ((TextView) alert_settings_temperature.findViewById(R.id.item_threshold_setting_textview_high_value)).setText(String.format("%d%c%s", maxInPreferredFormat, (char) 0x00B0, WallyUtil.preferenceIsCelcius
                    () ? "C" : "F"));
        } else {
            ((TextView) alert_settings_temperature.findViewById(R.id.item_threshold_setting_textview_high_value)).setText("OFF");
        }
    }

    /**
     * Uses the same fallback as temperature: missing humidity limits become 0 and 100, which show
     * as OFF. intValue truncates a stored 45.7 to 45.
     */
    private void setHumiditySeekBarValues() {
        int min = 0;
        try {
            min = sensor.getThresholds().getRH().getMin().intValue();
        } catch (Exception e) {
        }

        int max = 100;
        try {
            max = sensor.getThresholds().getRH().getMax().intValue();
        } catch (Exception e) {
        }

        setHumidityThresholdControlValues(min, max);
    }

    private void setHumidityThresholdControlValues(int min, int max) {
        humiditySeekBar.setSelectedMinValue(min);
        humiditySeekBar.setSelectedMaxValue(max);
        onHumiditySeekBarValuesChanged();
    }

    /**
     * For example, min 30 and max 100 show "30%" and "OFF", since only values strictly inside the
     * 0 to 100 bounds count as limits.
     */
    private void onHumiditySeekBarValuesChanged() {
        int max = humiditySeekBar.getSelectedMaxValue();
        int min = humiditySeekBar.getSelectedMinValue();

        if (min > humiditySeekBar.getAbsoluteMinValue()) {
            ((TextView) alert_settings_humidity.findViewById(R.id.item_threshold_setting_textview_low_value)).setText(min + "%");
        } else {
            ((TextView) alert_settings_humidity.findViewById(R.id.item_threshold_setting_textview_low_value)).setText("OFF");
        }

        if (max < humiditySeekBar.getAbsoluteMaxValue()) {
            ((TextView) alert_settings_humidity.findViewById(R.id.item_threshold_setting_textview_high_value)).setText(max + "%");
        } else {
            ((TextView) alert_settings_humidity.findViewById(R.id.item_threshold_setting_textview_high_value)).setText("OFF");
        }
    }

    /**
     * Sends both bars' current selections together, with temperature in Celsius as the bar holds
     * it rather than in display units. The callback takes max before min for each.
     */
    private void setThresholds() {
        if (onSensorAlertSettingsChangedListener != null) {

            double maxTemp = temperatureSeekBar.getSelectedMaxValue();
            double minTemp = temperatureSeekBar.getSelectedMinValue();

            int hMax = humiditySeekBar.getSelectedMaxValue();
            int hMin = humiditySeekBar.getSelectedMinValue();

            onSensorAlertSettingsChangedListener.onTemperatureHumidityThresholdsChanged(maxTemp, minTemp, hMax, hMin);
        }
    }

    public void setOnSensorAlertSettingsChangedListener(OnSensorAlertSettingsChangedListener listener) {
        onSensorAlertSettingsChangedListener = listener;
    }

    /**
     * Implemented by the host of this view to store changes; the contact callback gets the switch
     * state after the user's tap.
     */
    public interface OnSensorAlertSettingsChangedListener {
        void onTemperatureHumidityThresholdsChanged(double maxTemp, double minTemp, int maxHumidity, int minHumidity);

        void onContactStatusAlertSettingsChanged(boolean contactStatusAlertSettingsIsTurnedOn);
    }
}
