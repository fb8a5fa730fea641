/*
 * Guides the user through fixing an offline sensor. It starts on a screen where the user picks the
 * light color the sensor shows. That choice sets the toolbar title and pushes an instructions
 * screen for that color. From there, Continue logs an analytics event, opens AddSensorActivity
 * with the sensor's location and place id, and closes this activity. Done simply closes it.
 */
package com.dalravex.wally;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.fragments.addsensor.SensorTroubleshootingFragment;
import com.dalravex.wally.fragments.addsensor.SensorTroubleshootingInstructionsFragment;
import com.dalravex.wally.model.Sensor;

public class SensorTroubleShootingActivity extends AuthenticatedActivity
        implements SensorTroubleshootingFragment.OnSensorTroubleshootingFragmentInteractionListener,
        SensorTroubleshootingInstructionsFragment.OnSensorTroubleshootingInstructionsFragmentInteractionListener {

    Sensor sensor;
    String placeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_trouble_shooting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both extras are read unguarded, so the launching intent must supply them; SensorActivity
        // passes both.
        placeId = getIntent().getExtras().getString("place_id");
        sensor = (Sensor) getIntent().getExtras().getSerializable("sensor");

        // After a recreation the fragment manager restores the screen shown and its back stack.
        if (savedInstanceState == null) {
            goToSensorTroubleShootingScreen();
        }
    }

    private void goToSensorTroubleShootingScreen() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SensorTroubleshootingFragment.newInstance()).commit();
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

    @Override
    public void onOnSensorTroubleshootingFragmentInteraction(int lightColor) {
        // A color id that matches no case leaves the title as this empty string, but the
        // instructions fragment is still shown.
        String lightDescription = "";
        switch (lightColor) {
            case R.id.none:
                lightDescription = "No Light";
                break;
            case R.id.green:
                lightDescription = "Green Light";
                break;
            case R.id.orange:
                lightDescription = "Orange Light";
                break;
            case R.id.red:
                lightDescription = "Red Light";
                break;
        }

        getSupportActionBar().setTitle(lightDescription);
        // Adding this replace to the back stack means Back pops back to the color chooser instead
        // of closing the activity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SensorTroubleshootingInstructionsFragment.newInstance(lightColor))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onSensorTroubleshootingInstructionsFragmentContinueClick() {
        // The category, action and label all come from string resources, so the analytics event
        // name can change without touching this code.
        AppAnalytics.sendEvent(this, getString(R.string.event_category_ui_action),
                getString(R.string.event_ui_action_button_press),
                getString(R.string.button_press_troubleshoot_v2_sensor_offline_pair));

        Intent intent = new Intent(this, AddSensorActivity.class);
        Bundle bundle = new Bundle();
        // sensor is dereferenced here, so this path needs the "sensor" extra to have been present.
        bundle.putSerializable("location", sensor.getLocation());
        bundle.putString("place_id", placeId);
        intent.putExtras(bundle);
        startActivity(intent);

        // Finishing here removes troubleshooting from the task, so Back from the add-sensor flow
        // skips it.
        finish();
    }

    @Override
    public void onSensorTroubleshootingInstructionsFragmentDoneClick() {
        finish();
    }
}
