/*
 * Walks the user through adding a sensor, or moving an existing one, as a chain of fragments
 * swapped in R.id.container. Intent extras pick the first step. Each fragment's callback stores
 * its result in a field and calls the next go method. Location comes from the location step, snid
 * from pairing, and both feed the install step. For example, extras with a location, no sensor and
 * no V1 flags show the instructions. Continue then opens activation, and onSensorPaired opens
 * installation using the new snid.
 */
package com.dalravex.wally;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.dalravex.wally.fragments.addsensor.ActivateSensorFragment;
import com.dalravex.wally.fragments.addsensor.AddSensorInstructionsFragment;
import com.dalravex.wally.fragments.addsensor.InstallSensorFragment;
import com.dalravex.wally.fragments.addsensor.LocationFragment;
import com.dalravex.wally.model.Location;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.model.SNID;
import com.dalravex.wally.model.Sensor;

public class AddSensorActivity extends AuthenticatedActivity implements AddSensorInstructionsFragment.OnAddSensorInstructionsFragmentInteractionListener

								, LocationFragment.OnLocationFragmentInteractionListener

								 , ActivateSensorFragment.OnActivateSensorFragmentInteractionListener {

	/**
	 * Set from the extras, restored after recreation, and replaced by onLocationAdded or
	 * onLocationChanged. It is passed to both the activate and the install fragments.
	 */
	private Location location;

	/**
	 * Either V1 flag makes goToAddSensorInstructionsFragment skip the instructions screen.
	 */
	private boolean isV1Gateway;
	private boolean isV1Sensor;

	private Place place;
	/**
	 * Taken from place when one was passed, otherwise from the "place_id" extra.
	 */
	private String placeId;

	private Sensor sensor;
	/**
	 * Set only by onSensorPaired. When present, it wins over sensor as the source of the id and
	 * hardware type given to the install step.
	 */
	private SNID snid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sensor);

		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The launching intent must carry extras, because getExtras() is dereferenced directly on
		// each of these lines.
		place = (Place)getIntent().getExtras().getSerializable("place");
		placeId = (place != null) ? place.getId() : getIntent().getExtras().getString("place_id");
		sensor = (Sensor)getIntent().getExtras().getSerializable("sensor");
		location = (Location)getIntent().getExtras().getSerializable("location");
		isV1Gateway = getIntent().getExtras().getBoolean("is_v1_gateway", false);
		isV1Sensor = getIntent().getExtras().getBoolean("is_v1_sensor", false);

		// The extras pick the flow. With no location and no sensor, choose a location first. With
		// a location and no sensor, go to instructions. With a sensor, edit its location. After a
		// recreation the fragment manager restores the step shown, and the chosen location comes back.
		if (savedInstanceState != null) {
			// Only location is kept in the bundle. The other fields are read again from the intent
			// extras above on every creation.
			location = (Location) savedInstanceState.getSerializable("location");
		} else if (isAddingNewSensor()) {
			goToLocationFragment();
		} else if (isAddingPairedLocation()) {
			goToAddSensorInstructionsFragment();
		} else if (isEditingLocation()) {
			goToLocationFragment();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("location", location);
	}

	/**
	 * Together, the three predicates cover every combination of location and sensor. On first
	 * creation exactly one flow starts.
	 */
	private boolean isAddingNewSensor() {
		return location == null && sensor == null;
	}

	private boolean isEditingLocation() {
		return sensor != null;
	}

	private boolean isAddingPairedLocation() {
		return sensor == null && location != null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the install step is visible, back closes the whole activity and consumes the key.
		// Other steps and keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Fragment installSensorFragment = getSupportFragmentManager().findFragmentByTag("InstallSensorFragment");
			if (installSensorFragment != null && installSensorFragment.isVisible()) {
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean pressed;
		// The toolbar up arrow is treated as a back press.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			pressed = true;
		} else {
			pressed = super.onOptionsItemSelected(item);
		}
		return pressed;
	}

	/*

	Go methods

	 */

	private void goToAddSensorInstructionsFragment() {
		// For a V1 sensor or gateway, no instructions are shown, and the flow continues as if the
		// continue button had been pressed.
		if (!isV1Sensor && !isV1Gateway) {
			AddSensorInstructionsFragment addSensorInstructionsFragment = AddSensorInstructionsFragment.newInstance();
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.container, addSensorInstructionsFragment, "AddSensorInstructionsFragment")
					.commit();
			// Runs the replace now, so the fragment is attached before this returns and a lookup
			// by its tag finds it straight away.
			getSupportFragmentManager().executePendingTransactions();
		} else {
			onAddSensorInstructionsFragmentContinueButtonPressed();
		}
	}

	private void goToLocationFragment() {
		// sensor is null when adding and set when editing; placeId and place come straight from
		// the extras.
		LocationFragment locationFragment = LocationFragment.newInstance(sensor, placeId, place);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container, locationFragment, "LocationFragment")
				.commit();
		getSupportFragmentManager().executePendingTransactions();
	}

	private void goToActivateSensorFragment() {
		ActivateSensorFragment activateSensorFragment = ActivateSensorFragment.newInstance(location, place, placeId, isV1Gateway);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container, activateSensorFragment, "ActivateSensorFragment")
				.commit();
		getSupportFragmentManager().executePendingTransactions();
	}

	private void goToInstallSensorFragment() {
        // mIsRunning is true only between onResume and onPause in BaseActivity. If a callback
        // reaches here while paused, the activity finishes instead of committing a transaction
        // after state may have been saved.
        if (mIsRunning) {
            // The paired snid is used when present, otherwise the sensor from the extras in the
            // edit flow. The hardware type below is chosen by the same rule, so id and type come
            // from one source.
            String sensorId = (snid != null) ? snid.getSnid() : sensor.getSnid();

            InstallSensorFragment installSensorFragment = InstallSensorFragment.newInstance(sensorId,
                    (snid != null) ? snid.getHardwareType() : sensor.getHardwareType(),
                    location
            );
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, installSensorFragment, "InstallSensorFragment")
                    .commit();
            getSupportFragmentManager().executePendingTransactions();
        } else {
            finish();
        }
	}

	/*

	Fragment callbacks

	 */

	@Override
	public void onAddSensorInstructionsFragmentContinueButtonPressed() {
		// A new sensor must be activated and paired first; a sensor passed in the extras goes
		// straight to installation.
		if (sensor == null) {
			goToActivateSensorFragment();
		} else {
			goToInstallSensorFragment();
		}
	}

	@Override
	public void onLocationAdded(Location location) {
		this.location = location;
		goToAddSensorInstructionsFragment();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Used in the edit flow, where a changed location leads directly to installation.
		this.location = location;
		goToInstallSensorFragment();
	}

	@Override
	public void onSensorPaired(SNID sensorId) {
		this.snid = sensorId;
		goToInstallSensorFragment();
	}
}
