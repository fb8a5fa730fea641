/*
 * Shows the detail screen for one sensor, taking the place id and the sensor object from the
 * launching intent's extras. On a fresh start it puts one of three fragments into the container
 * based on the sensor's kind: water shutoff valve, device (smart plug or smoke detector), or the
 * general sensor screen. When the sensor fragment reports an offline click, it opens the
 * troubleshooting activity with the same two extras.
 */
package com.dalravex.wally;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dalravex.wally.fragments.SensorFragment;
import com.dalravex.wally.fragments.watershutoff.DeviceFragment;
import com.dalravex.wally.fragments.watershutoff.WaterShutoffValveFragment;
import com.dalravex.wally.model.Sensor;
import com.dalravex.wally.util.WallyUtil;

public class SensorActivity extends AuthenticatedActivity
        implements SensorFragment.OnSensorFragmentInteractionListener {

    private Sensor sensor;
    private String placeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The intent must carry extras, because getExtras() returns null when there are none and
        // these calls would then throw.
        placeId = getIntent().getExtras().getString("place_id");
        sensor = (Sensor) getIntent().getExtras().getSerializable("sensor");

        // After a recreation the fragment manager restores the screen shown.
        if (savedInstanceState != null) {
            return;
        }
        // The valve check runs first, so a sensor that also matches the plug or smoke checks still
        // gets the valve screen.
        if (WallyUtil.getInstance().isWaterShutoffValve(sensor)) {
            goToWsvFragment();
        }else if (WallyUtil.getInstance().isSmartPlug(sensor) || WallyUtil.getInstance().isSmokeDetector(sensor)) {
            goToDeviceFragment();
        } else {
            goToSensorFragment();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * add() is enough here because each goTo method runs only on a fresh creation, when the
     * container is still empty.
     */
    private void goToDeviceFragment() {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, DeviceFragment.newInstance(placeId, sensor))
                .commit();
    }

    private void goToWsvFragment() {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, WaterShutoffValveFragment.newInstance(placeId, sensor))
                .commit();
    }

    private void goToSensorFragment() {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, SensorFragment.newInstance(placeId, sensor,
                        getIntent().getExtras().getBoolean("change_location"))).commit();
    }

    private void goToSensorTroubleShootingActivity() {
        // Uses the same extra keys this activity reads, so the troubleshooting activity receives
        // the same place and sensor.
        Intent intent = new Intent(this, SensorTroubleShootingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("sensor", sensor);
        bundle.putString("place_id", placeId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onSensorOfflineActivityClick() {
        goToSensorTroubleShootingActivity();
    }
}
