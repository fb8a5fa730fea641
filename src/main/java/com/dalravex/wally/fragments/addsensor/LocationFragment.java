/*
 * Lets the user pick a placement (appliance), floor and room for a sensor from three spinners,
 * then saves that choice as a new location or as an update to the sensor's current one. For an
 * existing sensor it also offers alert suspension, a contact/leak switch, contact alert toggles,
 * temperature and humidity thresholds, a signal strength screen and deletion. onCreate reads the
 * arguments, onViewCreated builds the views behind a progress bar, and onViewStateRestored
 * requests the three lists. Each list response rebuilds its spinner and calls setLocation, which
 * selects the stored values, wires the listeners and reveals the form. The Next/Update menu item
 * runs validateLocation, whose listeners report to the host activity and post the place id on the
 * event bus.
 */
package com.dalravex.wally.fragments.addsensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.R;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.fragments.CirclePagerIndicator;
import com.dalravex.wally.model.Appliance;
import com.dalravex.wally.model.CONN;
import com.dalravex.wally.model.ContactThresholds;
import com.dalravex.wally.model.DISCONN;
import com.dalravex.wally.model.Floor;
import com.dalravex.wally.model.Location;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.model.RH_;
import com.dalravex.wally.model.Room;
import com.dalravex.wally.model.Sensor;
import com.dalravex.wally.model.TEMP_;
import com.dalravex.wally.model.Thresholds;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.WallyUtil;
import com.dalravex.wally.util.events.Event;
import com.dalravex.wally.util.events.EventType;
import com.dalravex.wally.views.SensorAlertSettingsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Serves as the listener for all three spinners and for the alert settings view, so onItemSelected
 * tells the spinners apart by their view ids.
 */
public class LocationFragment extends Fragment implements SensorAlertSettingsView.OnSensorAlertSettingsChangedListener, AdapterView.OnItemSelectedListener {
	public static final String TAG = LocationFragment.class.getSimpleName();

	AppCompatSpinner placementsSpinner;
	AppCompatSpinner floorsSpinner;
	AppCompatSpinner roomsSpinner;
	ProgressDialog progressDialog;
	/**
	 * Codes passed from onItemSelected through showOtherLocationDialog to processNewLocationItem
	 * to choose which list gets a typed entry.
	 */
	private final int APPLIANCE = 1;
	private final int FLOOR = 2;
	private final int ROOM = 3;
	CheckBox mAlertStatus;
	ProgressBar mProgressBar;
	NestedScrollView mFragmentLocationContainer;
	LinearLayout mSensorOptionsContainer;
	LinearLayout mSensorContactOptionContainer;
	Button mSensorSignalStrengthButton;
	private OnLocationFragmentInteractionListener onLocationFragmentInteractionListener;
	private MenuItem mNextButton;
	private Location mCurrentLocation;
	private TextView mHeaderTextView;
	private Sensor mSensor;
	private Place mPlace;
	/**
	 * Backing lists for the spinners; each adapter is built from its list in order, so a spinner
	 * position is also an index into the matching list.
	 */
	private Vector<Appliance> mAppliances = new Vector<>();
	private Vector<Room> mRooms = new Vector<>();
	private Vector<Floor> mFloors = new Vector<>();
	private Thresholds mDefaultThresholds;
	private ViewPager placementIdeasPager;
	private CirclePagerIndicator placementPagerIndicator;
	/**
	 * Started in setupPlacementImagesPager and cancelled by PlacementIdeasScrollTask once the
	 * fragment is no longer added.
	 */
	private Timer placementIdeasScrollTimer = new Timer();
	private Button deleteSensorButton;
	private SensorAlertSettingsView sensorAlertSettingsView;
	/**
	 * Set only while showAlertSuspendConfirmationDialog retries itself, so a second failure in a
	 * row does not recurse again.
	 */
	private boolean mRetrying;

	public LocationFragment() {
	}

	/**
	 * A null sensor means a new location is being added; the place id is later used to fetch the
	 * place, to add the location and as the bus message after saves. Null arguments are left out
	 * of the bundle.
	 */
	public static LocationFragment newInstance(Sensor sensor, String placeId) {
		LocationFragment locationFragment = new LocationFragment();

		Bundle args = new Bundle();
		if (sensor != null) {
			args.putSerializable("sensor", sensor);
		}
		if (placeId != null) {
			args.putString("place_id", placeId);
		}
		locationFragment.setArguments(args);
		return locationFragment;
	}

	/**
	 * Passing the place as well lets onCreate skip the network fetch in getPlace.
	 */
	public static LocationFragment newInstance(Sensor sensor, String placeId, Place place) {
		LocationFragment locationFragment = new LocationFragment();

		Bundle args = new Bundle();
		if (sensor != null) {
			args.putSerializable("sensor", sensor);
		}
		if (placeId != null) {
			args.putString("place_id", placeId);
		}
		if (place != null) {
			args.putSerializable("place", place);
		}
		locationFragment.setArguments(args);
		return locationFragment;
	}

	/**
	 * Each of the three list listeners calls this after a successful response, so setLocation runs
	 * once per loaded list and selects whatever has arrived so far.
	 */
	private void doneLoadingData() {
		setLocation();
	}

	private void setLocation() {
		if (mSensor != null) {
			// The signal strength button is hidden for sensors that do not support the check.
			if (!WallyUtil.getInstance().supportsSignalStregthCheckFeature(mSensor)) {
				mSensorSignalStrengthButton.setVisibility(View.GONE);
			}

			// set the current location values
			if (mSensor != null && mSensor.getLocation() != null) {
				// No listeners while these are set, so showing a stored "Other" opens no dialog;
				// they are set again below.
				placementsSpinner.setOnItemSelectedListener(null);
				floorsSpinner.setOnItemSelectedListener(null);
				roomsSpinner.setOnItemSelectedListener(null);
				if (StringUtils.isNotEmpty(mSensor.getLocation().getAppliance())) {
					// Finds the position with a probe built from the stored name; the list
					// listener and getAppliancesArray insert that name when contains reports it
					// missing, so a match is normally present. The same lookup is done for room
					// and floor below.
					placementsSpinner.setSelection(mAppliances.indexOf(new Appliance().withName(mSensor.getLocation().getAppliance())), true);
				}
				if (StringUtils.isNotEmpty(mSensor.getLocation().getRoom())) {
					roomsSpinner.setSelection(mRooms.indexOf(new Room().withName(mSensor.getLocation().getRoom())), true);
				}
				if (StringUtils.isNotEmpty(mSensor.getLocation().getFloor())) {
					floorsSpinner.setSelection(mFloors.indexOf(new Floor().withName(mSensor.getLocation().getFloor())), true);

				}
			}


			// sensor options container
			mSensorOptionsContainer.setVisibility(View.VISIBLE);
			// A checked box means the sensor is suspended; the value is set before the listener
			// below is attached, so showing it sends no request.
			mAlertStatus.setChecked(mSensor.getSuspended());
			mAlertStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isSuspended) {
					// The box stays disabled while a change is pending; the confirmation dialog
					// buttons or SetAlertSuspendRequestListener enable it again.
					mAlertStatus.setEnabled(false);
					if (mSensor.getSuspended() != isSuspended) {
						// Turning alerts off needs confirmation first; turning them back on is
						// sent straight away.
						if (isSuspended) { // Show confirmation
							showAlertSuspendConfirmationDialog(isSuspended);
						} else {
							setAlertSuspendStatus(isSuspended);
						}
					}
				}
			});
		}

		// Attached here for new and existing sensors alike, after any stored selections above were
		// applied without them.
		placementsSpinner.setOnItemSelectedListener(this);
		floorsSpinner.setOnItemSelectedListener(this);
		roomsSpinner.setOnItemSelectedListener(this);

		/**
		 * Contact switch visibility
		 */
		WallyUtil wally = WallyUtil.getInstance();
		if (wally.supportsContactFeature(mSensor)) {
			mSensorContactOptionContainer.setVisibility(View.VISIBLE);
			final SwitchCompat switchCompat = ((SwitchCompat) mSensorContactOptionContainer.findViewById(R.id.fragment_location_contact_switch));
			// The switch is on only when the functional type is CONTACT, compared ignoring case; a
			// null type leaves it off.
			switchCompat.setChecked((mSensor.getLocation().getFunctionalType() != null &&
					mSensor.getLocation().getFunctionalType().equalsIgnoreCase("CONTACT")) ? true : false); // Set switch on/off depending on the functional type
			switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
					// Kept so the failure handler can put this same listener back after restoring
					// the switch.
					final CompoundButton.OnCheckedChangeListener listener = this;
					progressDialog.setMessage("Saving contact status...");
					JsonObject jsonObject = new JsonObject();
					jsonObject.addProperty("functionalType", isChecked ? "CONTACT" : "LEAK"); // Value of either CONTACT or LEAK
					// The new functional type is saved against the location's id, not the sensor
					// id.
					ServiceManager.getInstance().updateFunctionalType(new RequestListener<Response>() {
						@Override
						public void onRequestFailure(SpiceException spiceException) {
							progressDialog.dismiss();
							spiceException.printStackTrace();
							if (spiceException instanceof NoNetworkException) {
								//Show no connection message
								BusProvider.getInstance().post(spiceException);
							}
							// Restores the value the switch had before the failed save, without
							// this listener, so nothing is sent again.
							switchCompat.setOnCheckedChangeListener(null);
							switchCompat.setChecked(!isChecked); // set the contact switch back to its original value
							switchCompat.setOnCheckedChangeListener(listener);
						}

						@Override
						public void onRequestSuccess(Response o) {
							progressDialog.dismiss();
							// Only a 204 reply shows the confirmation toast, and only while the
							// fragment still has an activity.
							if (o != null && o.getStatus() == 204) {
								Activity a = getActivity();
								if (a != null) {
									Toast.makeText(a, "Contact status saved.", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}, mSensor.getLocation().getId(), jsonObject);
				}
			});
			// The info icon opens a dialog with an animated picture of the open/closed sensor.
			mSensorContactOptionContainer.findViewById(R.id.openClosedSensorInfoImageView).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showOpenclosedSensorInfoDialog();
				}
			});
		} else {
			mSensorContactOptionContainer.setVisibility(View.GONE);
		}

		// After 1000 ms the progress bar is hidden and the form shown; onOptionsItemSelected
		// treats a visible progress bar as still loading, so the menu action stays ignored until
		// then.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setVisibility(View.GONE);
				mFragmentLocationContainer.setVisibility(View.VISIBLE);
			}
		}, 1000);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first removes items other menus added, so only this fragment's item shows. The
		// title is Next for a new location and Update once mCurrentLocation exists.
		menu.clear();
		inflater.inflate(R.menu.location, menu);
		mNextButton = menu.findItem(R.id.action_location_next);
		// set the appropriate title
		if (mCurrentLocation == null) {
			mNextButton.setTitle("Next");
		} else {
			mNextButton.setTitle("Update");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == mNextButton.getItemId()) {
			if (mProgressBar.getVisibility() != View.VISIBLE) {
				// Ignore the action while data is still loading
				validateLocation();
				result = true;
			} else {
				result = super.onOptionsItemSelected(item);
			}
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mSensor = (Sensor) getArguments().getSerializable("sensor");
			mPlace = (Place) getArguments().getSerializable("place");
		}

		BusProvider.getInstance().register(this);
		if (mSensor != null) {
			mCurrentLocation = mSensor.getLocation();
		}

		if (mPlace == null) {
			getPlace();
		}

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnLocationFragmentInteractionListener) {
			onLocationFragmentInteractionListener = (OnLocationFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnLocationFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		onLocationFragmentInteractionListener = null;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called, which is where mNextButton is set.
		setHasOptionsMenu(true);

		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_location, container, false);
	}

	private void showRemoveSensorConfirmationDialog() {
		// Falls back to the word Sensor when the location has no full name.
		String locationName = "Sensor";
		if (mSensor.getLocation() != null && StringUtils.isNotEmpty(mSensor.getLocation().fullName())) {
			locationName = mSensor.getLocation().fullName();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(String.format("Are you sure you want to remove the %s?", locationName));
		// The positive button is labelled No and only dismisses; the negative button, labelled
		// Yes, starts the delete.
		builder.setPositiveButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int option) {
				dialogInterface.dismiss();
			}
		});

		builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteSensor(mSensor);
			}
		});

		builder.create().show();
	}

	private void deleteSensor(Sensor sensor) {
		// The delete is keyed by the sensor's snid, and DeleteSensorRequestListener handles the
		// outcome. The analytics event carries a value of 0.
		ServiceManager.getInstance().deleteSensor(new DeleteSensorRequestListener(sensor), sensor.getSnid());
		//Send GA event for UI action
		AppAnalytics.sendEvent(this, getString(R.string.event_category_ui_action),
				getString(R.string.event_ui_action_button_press), getString(R.string.event_label_delete_sensor), (long) 0);
	}

	@Override
	public void onTemperatureHumidityThresholdsChanged(double tempMax, double tempMin, int humMax, int humMin) {
		setThresholds(tempMax, tempMin, humMax, humMin);
	}

	@Override
	public void onContactStatusAlertSettingsChanged(boolean enabled) {
		// Normally created in onViewCreated; made here if that has not happened yet.
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(getActivity());
		}

		progressDialog.setMessage("Saving alert settings...");
		progressDialog.show();
		// Get the current contact thresholds of the sensor
		ContactThresholds contactThresholds = mSensor.getContactThresholds();
		if (contactThresholds == null) { // create thresholds if sensor has none
			contactThresholds = new ContactThresholds();
		}
		if (contactThresholds.getCONN() == null) {
			contactThresholds.setCONN(new CONN());
		}
		if (contactThresholds.getDISCONN() == null) {
			contactThresholds.setDISCONN(new DISCONN());
		}

		contactThresholds.getCONN().setEnabled(enabled);
		contactThresholds.getDISCONN().setEnabled(enabled);

		ServiceManager.getInstance().setContactThresholds(new RequestListener<Response>() {
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				progressDialog.dismiss();
				spiceException.printStackTrace();
				if(spiceException instanceof NoNetworkException) {
					//Show no connection message
					BusProvider.getInstance().post(spiceException);
				}
			}

			@Override
			public void onRequestSuccess(Response o) {
				progressDialog.dismiss();
				if(o != null && o.getStatus() == 204) {
					Activity a = getActivity();
					if(a != null) {
						Toast.makeText(a, "Alert settings saved.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, mSensor.getSnid(), new JsonParser().parse(new Gson().toJson(contactThresholds)).getAsJsonObject());
	}

	/**
	 * Each limit is written only when it is strictly inside its range; otherwise that field stays
	 * unset on the new object. For example tempMax 60.5 is set but 61.0 is not, tempMin -21.0 is
	 * not, humMax 100 and humMin 0 are not, while humMax 80 is.
	 */
	private void setThresholds(double tempMax, double tempMin, int humMax, int humMin) {
		TEMP_ temp = new TEMP_();
		if(tempMax < 61.0){
			temp.setMax(tempMax);
		}
		if(tempMin > -21.0) {
			temp.setMin(tempMin);
		}

		RH_ rh = new RH_();
		if(humMax < 100) {
			rh.setMax((double) humMax);
		}
		if(humMin > 0) {
			rh.setMin((double) humMin);
		}

		Thresholds thresholds = new Thresholds();
		thresholds.setRH(rh);
		thresholds.setTEMP(temp);
		Gson gson = new Gson();
		// Gson turns the thresholds into a string that is parsed back into the JsonObject the
		// service call takes.
		JsonObject thresholdsJson = new JsonParser().parse(gson.toJson(thresholds)).getAsJsonObject();
		ServiceManager.getInstance().setThresholds(new SetThresholdRequestListener(), thresholdsJson, mSensor.getSnid());
	}

	/**
	 * Handles the reply to a suspend or resume request sent by setAlertSuspendStatus.
	 */
	class SetAlertSuspendRequestListener implements RequestListener<Response> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// The box is put back to the saved value; its listener then sends nothing, so the box
			// is re-enabled after it.
			mAlertStatus.setChecked(mSensor.getSuspended());
			mAlertStatus.setEnabled(true);
			spiceException.printStackTrace();
		}

		@Override
		public void onRequestSuccess(Response response) {
			// Set the new inverse value since it was a success
			Activity activity = getActivity();
			if (activity != null) {
				// The place id is posted so other screens showing this place can refresh.
				BusProvider.getInstance().post(getArguments().getString("place_id"));
				// Toggling the stored flag gives the requested value, because a request is only
				// sent when the box differs from mSensor.getSuspended().
				mSensor.setSuspended(!mSensor.getSuspended());
				mAlertStatus.setChecked(mSensor.getSuspended());
				mAlertStatus.setEnabled(true);
				// The updated sensor is posted on the bus for other subscribers.
				BusProvider.getInstance().post(mSensor);
				Toast.makeText(activity, "Alert preference saved.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	class SetThresholdRequestListener implements RequestListener<Response> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			spiceException.printStackTrace();
			if(spiceException instanceof  NoNetworkException) {
				//Show no connection message
				BusProvider.getInstance().post(spiceException);
			}
		}

		@Override
		public void onRequestSuccess(Response response) {
			// Only a 204 reply shows the toast, and only while an activity is attached.
			if(response.getStatus() == 204) {
				Activity a = getActivity();
				if(a != null) {
					Toast.makeText(a, "Thresholds saved.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Reports the result of deleteSensor; on success the host activity is closed.
	 */
	class DeleteSensorRequestListener implements RequestListener<Response> {
		Sensor sensor;
		public DeleteSensorRequestListener(Sensor sensorToDelete) {
			sensor = sensorToDelete;
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			spiceException.printStackTrace();
			if(spiceException instanceof NoNetworkException) {
				//Show no connection message
				BusProvider.getInstance().post(spiceException);
			}
		}

		@Override
		public void onRequestSuccess(Response response) {
			if(response != null) {
				Toast.makeText(getActivity(), "Sensor deleted.", Toast.LENGTH_SHORT).show();
				BusProvider.getInstance().post(getArguments().getString("place_id"));
				// Besides the place id, a SENSOR_DELETED event carrying the snid is posted so
				// other screens can drop the sensor.
				BusProvider.getInstance().post(new Event(EventType.SENSOR_DELETED, mSensor.getSnid()));
				getActivity().finish();
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (parent != null) {
			if (parent.getId() == R.id.placementSpinner) {
				if (mAppliances.size() >= position && mAppliances.get(position).getName().equalsIgnoreCase("other")) {
					showOtherLocationDialog(APPLIANCE);
				}
			} else if (parent.getId() == R.id.floorsSpinner) {
				if (mFloors.size() >= position && mFloors.get(position).getName().equalsIgnoreCase("other")) {
					showOtherLocationDialog(FLOOR);
				}
			} else if (parent.getId() == R.id.roomsSpinner) {
				if (mRooms.size() >= position && mRooms.get(position).getName().equalsIgnoreCase("other")) {
					showOtherLocationDialog(ROOM);
				}
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		deleteSensorButton = view.findViewById(R.id.delete_sensor_button);
		// Only an existing sensor can be deleted, so the button is hidden when adding.
		deleteSensorButton.setVisibility(mSensor != null ? View.VISIBLE : View.GONE);
		deleteSensorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRemoveSensorConfirmationDialog();
			}
		});

		progressDialog = new ProgressDialog(getActivity());

		mFragmentLocationContainer = view.findViewById(R.id.fragment_location_container);
		mFragmentLocationContainer.setVisibility(View.GONE);

		mProgressBar = view.findViewById(R.id.fragment_location_progressbar);
		mProgressBar.setVisibility(View.VISIBLE);

		mHeaderTextView = view.findViewById(R.id.fragment_location_textview_header);
		setHeader();

		placementsSpinner = view
				.findViewById(R.id.placementSpinner);
		floorsSpinner = view.findViewById(R.id.floorsSpinner);
		roomsSpinner = view.findViewById(R.id.roomsSpinner);
		// These first adapters are built before any list arrives, so each holds only the blank
		// entry or the current value that the array builders insert.
		showAppliances();
		showRooms();
		showFloors();

		mSensorSignalStrengthButton = view.findViewById(R.id.fragment_location_button_signal_strength);
		mSensorSignalStrengthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchSensorSignalStrengthFragment();
			}
		});

		mSensorOptionsContainer = view.findViewById(R.id.fragment_location_container_sensor_options);
		mAlertStatus = view
				.findViewById(R.id.fragment_location_checkbox_alert_status);
		mSensorOptionsContainer.setVisibility(View.GONE);

		mSensorContactOptionContainer = view.findViewById(R.id.fragment_location_container_contact_switch); // contact switch

		placementIdeasPager = view.findViewById(R.id.imager_pager);
		placementPagerIndicator = view.findViewById(R.id.pagerIndicator);
		setupPlacementImagesPager();


		sensorAlertSettingsView = view.findViewById(R.id.sensorAlertSettingsView);

		if (mSensor == null) {
			sensorAlertSettingsView.setVisibility(View.GONE);
		} else {
			sensorAlertSettingsView.setData(mSensor);
			getDefaultThresholds();
			sensorAlertSettingsView.setOnSensorAlertSettingsChangedListener(this);
		}

	}

	/**
	 * The entry text starts as Other with the cursor placed after its five characters. The right
	 * button saves anything other than other, ignoring case; the left button only closes the
	 * dialog and leaves the spinner on Other.
	 */
	private void showOtherLocationDialog(final int locationIndex) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

		builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_add_new_item, null));

		final android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();

		final EditText editText = dialog.findViewById(R.id.dialog_add_new_item_edit_text);
		editText.setText("Other");
		// make sure cursor is at end
		editText.setSelection(5);

		dialog.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (!editText.getText().toString().equalsIgnoreCase("other")) {
					processNewLocationItem(editText.getText().toString(), locationIndex);
				}
			}
		});
	}

	/**
	 * An equal entry that already exists is reused and selected. Otherwise the new entry is
	 * appended, its adapter rebuilt and the spinner moved to it. For example, typing Garage when
	 * absent adds it at the end of mAppliances and selects it; because it is not other, no dialog
	 * opens again.
	 */
	private void processNewLocationItem(String item, int locationItemIndex) {
		if (locationItemIndex == APPLIANCE) {
			Appliance a = new Appliance().withName(item);
			int index = mAppliances.indexOf(a);
			if (index == -1) {
				mAppliances.add(a);
				index = mAppliances.indexOf(a);
				showAppliances();
			}
			placementsSpinner.setSelection(index);
		} else if (locationItemIndex == FLOOR) {
			Floor f = new Floor().withName(item);
			int index = mFloors.indexOf(f);
			if (index == -1) {
				mFloors.add(f);
				index = mFloors.indexOf(f);
				showFloors();
			}
			floorsSpinner.setSelection(index);
		} else { // ROOM
			Room r = new Room().withName(item);
			int index = mRooms.indexOf(r);
			if (index == -1) {
				mRooms.add(r);
				index = mRooms.indexOf(r);
				showRooms();
			}
			roomsSpinner.setSelection(index);
		}
	}

	/**
	 * Asks the service for the default thresholds of the sensor's location, with the result going
	 * to GetThresholdsRequestListener. A null location is logged and replaced with one whose three
	 * fields are Other, so the request still has a body.
	 */
	private void getDefaultThresholds() {
		Gson gson = new Gson();
		if (mSensor.getLocation() == null) {
			Crashlytics.logException(new Exception("Sensor's location is null!"));
			Location location = new Location();
			location.setAppliance("Other");
			location.setFloor("Other");
			location.setRoom("Other");
			mSensor.setLocation(location);
		}
		JsonObject locationJson = new JsonParser().parse(gson.toJson(mSensor.getLocation())).getAsJsonObject();
		ServiceManager.getInstance().getThresholds(new GetThresholdsRequestListener(), locationJson);
	}

	private void setupPlacementImagesPager() {
		// A limit of 3 keeps all three placement pages alive; the timer starts after 5000 ms and
		// then advances the pager every 5000 ms.
		placementIdeasPager.setOffscreenPageLimit(3);
		placementIdeasPager.setAdapter(new CustomPagerAdapter(getActivity()));
		placementPagerIndicator.setViewPager(placementIdeasPager);
		placementIdeasScrollTimer.scheduleAtFixedRate(new PlacementIdeasScrollTask(), 5000, 5000); // schedule timer to autoscroll placement ideas
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		getAppliances();
		getRooms();
		getFloors();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mSensor == null) {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("CHOOSE LOCATION");
			// Send GA screen view event
			AppAnalytics.sendScreenView(this, getString(R.string.add_sensor_location_screen));
		} else {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("SENSOR PREFERENCES");
			// Send GA screen view event
			AppAnalytics.sendScreenView(this, getString(R.string.edit_sensor_location_screen));
		}
	}

	private void launchSensorSignalStrengthFragment() {
		// The signal strength screen is added over this one with a back stack entry, so Back
		// returns here.
		SensorSignalStrengthFragment sensorSignalStrengthFragment = SensorSignalStrengthFragment.newInstance(mSensor.getSnid(), mSensor.getLocation());
		getActivity().getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.container, sensorSignalStrengthFragment, SensorSignalStrengthFragment.TAG)
				.addToBackStack(null)
				.commit();
	}

	/**
	 * A location is rejected only when all three fields are empty. For example, appliance Fridge
	 * with empty floor and room gives empties = 2 and passes. An existing location that
	 * equalsLocation the entry is not sent. Otherwise the menu item is disabled while the request
	 * runs, and the failure listeners re-enable it.
	 */
	private void validateLocation() {
		int empties = 0;
		Location enteredLocation = getEnteredLocation();
		// get the number of empty fields
		if (enteredLocation.getAppliance().length() == 0) {
			empties++;
		}
		if (enteredLocation.getFloor().length() == 0) {
			empties++;
		}
		if (enteredLocation.getRoom().length() == 0) {
			empties++;
		}
		// do the checks
		if (empties > 2) {
			Toast.makeText(getActivity(), "At least one of the location fields should be filled.", Toast.LENGTH_SHORT).show();
		} else if (mCurrentLocation != null && enteredLocation.equalsLocation(mCurrentLocation)) {
			Toast.makeText(getActivity(), "Location unchanged.", Toast.LENGTH_SHORT).show();
		} else {
			Gson gson = new Gson();
			JsonObject locationJson = new JsonParser().parse(gson.toJson(enteredLocation)).getAsJsonObject();
			mNextButton.setEnabled(false);
			mNextButton.setTitle("Updating...");
			// An existing location is updated by its id; otherwise a new one is added to the
			// place of the place_id argument.
			if (mCurrentLocation != null) {
				ServiceManager.getInstance().updateLocation(
						new UpdateLocationRequestListener(),
						locationJson, mCurrentLocation.getId());
			} else {
				ServiceManager.getInstance().addLocation(
						new AddLocationRequestListener(), locationJson,
						getArguments().getString("place_id"));
			}
		}
	}

	/**
	 * Stores the default thresholds and hands them to the alert settings view if the fragment is
	 * still added.
	 */
	class GetThresholdsRequestListener implements RequestListener<Thresholds> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			spiceException.printStackTrace();
			if (spiceException instanceof NoNetworkException) {
				//Show no connection message
				BusProvider.getInstance().post(spiceException);
			}
		}

		@Override
		public void onRequestSuccess(Thresholds thresholds) {
			mDefaultThresholds = thresholds;
			if (isAdded() && sensorAlertSettingsView != null) {
				sensorAlertSettingsView.setDefaultThresholds(mDefaultThresholds);
			}
		}
	}

	/**
	 * Any exception while building the adapter is logged to Crashlytics instead of being thrown.
	 */
	private void showAppliances() {
		try {
			ArrayAdapter<String> placementsAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_location_spinner_textview, getAppliancesArray());
			placementsSpinner.setAdapter(placementsAdapter);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	/**
	 * Changes mAppliances before reading it. A current appliance missing from the list is inserted
	 * at the front; otherwise a blank entry is put at the front if none exists. For example
	 * [Fridge, Washer, Other] with no current location becomes ["", Fridge, Washer, Other], which
	 * lets the user leave the field empty.
	 */
	private String[] getAppliancesArray() {
		// add the existing location value if it isn't in the picker, otherwise make sure an empty entry is there
		if (mCurrentLocation != null && StringUtils.isNotEmpty(mCurrentLocation.getAppliance())
				&& !mAppliances.contains(new Appliance().withName(mCurrentLocation.getAppliance()))) {
			mAppliances.add(0, new Appliance().withName(mCurrentLocation.getAppliance()));
		} else {
			Appliance a = new Appliance().withName("");
			if (!mAppliances.contains(a)) {
				mAppliances.add(0, a);
			}
		}
		String[] appliances = new String[mAppliances.size()];
		for (int i = 0; i < mAppliances.size(); i++) {
			appliances[i] = mAppliances.get(i).getName();
		}
		return appliances;
	}

	/**
	 * Same as showAppliances, for the room spinner.
	 */
	private void showRooms() {
		try {
			ArrayAdapter<String> roomsAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_location_spinner_textview, getRoomsArray());
			roomsSpinner.setAdapter(roomsAdapter);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	/**
	 * Same insertion rules as getAppliancesArray, applied to mRooms.
	 */
	private String[] getRoomsArray() {
		// add the existing location value if it isn't in the picker, otherwise make sure an empty entry is there
		if (mCurrentLocation != null && StringUtils.isNotEmpty(mCurrentLocation.getRoom())
				&& !mRooms.contains(new Room().withName(mCurrentLocation.getRoom()))) {
			mRooms.add(0, new Room().withName(mCurrentLocation.getRoom()));
		} else {
			Room a = new Room().withName("");
			if (!mRooms.contains(a)) {
				mRooms.add(0, a);
			}
		}
		String[] rooms = new String[mRooms.size()];
		for (int i = 0; i < mRooms.size(); i++) {
			rooms[i] = mRooms.get(i).getName();
		}
		return rooms;
	}

	/**
	 * Same as showAppliances, for the floor spinner.
	 */
	private void showFloors() {
		try {
			ArrayAdapter<String> floorsAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_location_spinner_textview, getFloorsArray());
			floorsSpinner.setAdapter(floorsAdapter);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	/**
	 * Same insertion rules as getAppliancesArray, applied to mFloors.
	 */
	private String[] getFloorsArray() {
		// add the existing location value if it isn't in the picker, otherwise make sure an empty entry is there
		if (mCurrentLocation != null && StringUtils.isNotEmpty(mCurrentLocation.getFloor())
				&& !mFloors.contains(new Floor().withName(mCurrentLocation.getFloor()))) {
			mFloors.add(0, new Floor().withName(mCurrentLocation.getFloor()));
		} else {
			Floor a = new Floor().withName("");
			if (!mFloors.contains(a)) {
				mFloors.add(0, a);
			}
		}
		String[] floors = new String[mFloors.size()];
		for (int i = 0; i < mFloors.size(); i++) {
			floors[i] = mFloors.get(i).getName();
		}
		return floors;
	}

	private void getPlace() {
		// Without a place id nothing is fetched, and setHeader keeps its Set Location text.
		if (getArguments().getString("place_id") != null) {
			ServiceManager.getInstance().getPlace(new GetPlaceRequestListener(), getArguments().getString("place_id"));
		}
	}

	private void getAppliances() {
		ServiceManager.getInstance().getAppliances(new GetAppliancesRequestListener());
	}

	private void getRooms() {
		ServiceManager.getInstance().getRooms(new GetRoomsRequestListener());
	}

	private void getFloors() {
		ServiceManager.getInstance().getFloors(new GetFloorsRequestListener());
	}

	/**
	 * Builds a location from the three spinner selections, trimmed; a blank entry or an empty
	 * spinner gives an empty string, which validateLocation counts as empty.
	 */
	private Location getEnteredLocation() {
		Location location = new Location();
		location.setAppliance(placementsSpinner.getSelectedItem() != null ? placementsSpinner.getSelectedItem().toString().trim() : "");
		location.setRoom(roomsSpinner.getSelectedItem() != null ? roomsSpinner.getSelectedItem().toString().trim() : "");
		location.setFloor(floorsSpinner.getSelectedItem() != null ? floorsSpinner.getSelectedItem().toString().trim() : "");
		return location;
	}

	/**
	 * Handles the reply to addLocation in validateLocation.
	 */
	class AddLocationRequestListener implements RequestListener<Response> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// A 409 reply means the location is already taken and is toasted only while visible;
			// other statuses get a generic toast. Any exception while reading the response is
			// caught and only printed. In every case the menu item is enabled again with the title
			// Update.
			try {
				if (spiceException.getCause() != null && spiceException.getCause() instanceof RetrofitError) {
					if (((RetrofitError) spiceException.getCause()).getResponse().getStatus() == 409) {
						if(isVisible()) {
							Toast.makeText(getActivity(), "A sensor is already assigned to this location. Please try again.", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getActivity(), "Update failed. Please try again.", Toast.LENGTH_SHORT).show();
						spiceException.printStackTrace();
					}
				}
			} catch (Exception e) {
				spiceException.printStackTrace();
			}
			mNextButton.setTitle("Update");
			mNextButton.setEnabled(true);
		}

		@Override
		public void onRequestSuccess(Response o) {
			// The entered location becomes mCurrentLocation, so later saves update it instead of
			// adding. Its id is taken from the id field of the JSON reply body before the host is
			// told.
			if (isAdded()) {
				mCurrentLocation = getEnteredLocation();
				String json = new String(((TypedByteArray) o.getBody()).getBytes());
				JsonParser parser = new JsonParser();
				JsonObject response = parser.parse(json).getAsJsonObject();
				mCurrentLocation.setId(response.get("id").getAsString());
				onLocationFragmentInteractionListener.onLocationAdded(mCurrentLocation);
				BusProvider.getInstance().post(getArguments().getString("place_id")); // update the mPlace on the previous fragment
			}
		}
	}

	/**
	 * Handles the reply to updateLocation; failures are treated the same way as in
	 * AddLocationRequestListener.
	 */
	class UpdateLocationRequestListener implements RequestListener<Response> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			try {
				if (spiceException.getCause() != null && spiceException.getCause() instanceof RetrofitError) {
					if (((RetrofitError) spiceException.getCause()).getResponse().getStatus() == 409) {
						if(isVisible()) {
							Toast.makeText(getActivity(), "A sensor is already assigned to this location. Please try again.", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getActivity(), "Update failed. Please try again.", Toast.LENGTH_SHORT).show();
						spiceException.printStackTrace();
					}
				}
			} catch (Exception e) {
				spiceException.printStackTrace();
			}
			mNextButton.setTitle("Update");
			mNextButton.setEnabled(true);
		}

		@Override
		public void onRequestSuccess(Response o) {
			// Only a 204 reply counts as saved; the host then gets the location read back from the
			// spinners.
			if (o != null && o.getStatus() == 204) {
				if (isAdded()) {
					onLocationFragmentInteractionListener.onLocationChanged(getEnteredLocation());
					BusProvider.getInstance().post(getArguments().getString("place_id"));
				}
			}
		}
	}

	/**
	 * Replaces mAppliances with the loaded list; a null or empty response keeps the current list.
	 */
	class GetAppliancesRequestListener implements RequestListener<ArrayList<Appliance>> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			spiceException.printStackTrace();
		}

		@Override
		public void onRequestSuccess(ArrayList<Appliance> appliances) {
			if (appliances != null && appliances.size() > 0) {
				if(!isDetached()) {
					mAppliances.clear();
					// Collections.copy needs a destination at least as long as the source, so the
					// cleared vector is first padded to the same size.
					mAppliances.setSize(appliances.size());
					Collections.copy(mAppliances, appliances);
					// Entries named other, ignoring case, go last and the rest sort ignoring case;
					// for example [Washer, other, Fridge] becomes [Fridge, Washer, other].
					Collections.sort(mAppliances, new Comparator<Appliance>() {
						@Override
						public int compare(Appliance a, Appliance b) {
							return a.getName().equalsIgnoreCase("other") ? 1 : b.getName().equalsIgnoreCase("other") ? -1 : a.getName().compareToIgnoreCase(b.getName());
						}
					});
					// add the current location if it doesn't exist
					if (mSensor != null && mSensor.getLocation() != null && StringUtils.isNotEmpty(mSensor.getLocation().getAppliance())) {
						if (!mAppliances.contains(new Appliance().withName(mSensor.getLocation().getAppliance()))) {
							mAppliances.add(0, new Appliance().withName(mSensor.getLocation().getAppliance()));
						}
					}
					// Rebuilding the adapter also inserts the blank entry when needed, and only
					// then is setLocation run to select the stored value.
					showAppliances();
					doneLoadingData();
				}
			}
		}
	}

	/**
	 * Replaces mRooms with the loaded list, sorted with other last, adds the sensor's room if
	 * missing, then rebuilds the spinner and runs setLocation.
	 */
	class GetRoomsRequestListener implements RequestListener<ArrayList<Room>> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			spiceException.printStackTrace();
		}

		@Override
		public void onRequestSuccess(ArrayList<Room> rooms) {
			if(!isDetached()) {
				mRooms.clear();
				mRooms.setSize(rooms.size());
				Collections.copy(mRooms, rooms);
				Collections.sort(mRooms, new Comparator<Room>() {
					@Override
					public int compare(Room a, Room b) {
						return a.getName().equalsIgnoreCase("other") ? 1 : b.getName().equalsIgnoreCase("other") ? -1 : a.getName().compareToIgnoreCase(b.getName());
					}
				});
				// add the current location if it doesn't exist
				if (mSensor != null && mSensor.getLocation() != null && StringUtils.isNotEmpty(mSensor.getLocation().getRoom())) {
					if (!mRooms.contains(new Room().withName(mSensor.getLocation().getRoom()))) {
						mRooms.add(0, new Room().withName(mSensor.getLocation().getRoom()));
					}
				}
				showRooms();
				doneLoadingData();
			}
		}
	}

	/**
	 * Replaces mFloors with the loaded list in the same way as the room listener, then rebuilds
	 * the floor spinner and runs setLocation.
	 */
	class GetFloorsRequestListener implements RequestListener<ArrayList<Floor>> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			spiceException.printStackTrace();
		}

		@Override
		public void onRequestSuccess(ArrayList<Floor> floors) {
			if(!isDetached()) {
				mFloors.clear();
				mFloors.setSize(floors.size());
				Collections.copy(mFloors, floors);
				Collections.sort(mFloors, new Comparator<Floor>() {
					@Override
					public int compare(Floor a, Floor b) {
						return a.getName().equalsIgnoreCase("other") ? 1 : b.getName().equalsIgnoreCase("other") ? -1
								: a.getName().compareToIgnoreCase(b.getName());
					}
				});
				// add the current location if it doesn't exist
				if (mSensor != null && mSensor.getLocation() != null && StringUtils.isNotEmpty(mSensor.getLocation().getFloor())) {
					if (!mFloors.contains(new Floor().withName(mSensor.getLocation().getFloor()))) {
						mFloors.add(0, new Floor().withName(mSensor.getLocation().getFloor()));
					}
				}
				showFloors();
				doneLoadingData();
			}
		}
	}

	/**
	 * Stores the fetched place and refreshes the header with its label.
	 */
	class GetPlaceRequestListener implements RequestListener<Place> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			spiceException.printStackTrace();
		}

		@Override
		public void onRequestSuccess(Place place) {
			mPlace = place;
			setHeader();
		}
	}

	/**
	 * The header shows the place label followed by a space, for example Home becomes "Home ", or
	 * Set Location when no place is known. The view check allows this to run before onViewCreated
	 * has found the header.
	 */
	private void setHeader() {
		StringBuilder builder = new StringBuilder();
		if (mPlace != null) {
			builder.append(mPlace.getLabel() + " ");
		}
		if (builder.length() == 0) {
			builder.append("Set Location");
		}
		if (mHeaderTextView != null) {
			mHeaderTextView.setText(builder.toString());
		}
	}

	/**
	 * Implemented by the host activity, as checked in onAttach; the add and update request
	 * listeners report saved locations through it.
	 */
	public interface OnLocationFragmentInteractionListener {
		void onLocationChanged(Location location);

		void onLocationAdded(Location location);
	}

	/**
	 * Shows the three placement idea images in the pager. Pages are inflated from
	 * item_placement_ideas, and destroyItem casts each page to LinearLayout, so that layout's root
	 * must be one.
	 */
	class CustomPagerAdapter extends PagerAdapter {
		int[] mResources = {
				R.drawable.img_placement_ideas_2,
				R.drawable.img_placement_ideas_1,
				R.drawable.img_placement_ideas_3};
		Context mContext;
		LayoutInflater mLayoutInflater;

		public CustomPagerAdapter(Context context) {
			mContext = context;
			mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mResources.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((LinearLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View itemView = mLayoutInflater.inflate(R.layout.item_placement_ideas, container, false);
			ImageView imageView = itemView.findViewById(R.id.imageView);
			imageView.setImageResource(mResources[position]);
			container.addView(itemView);
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((LinearLayout) object);
		}
	}

	/**
	 * Asks before suspending alerts. Cancel puts the box back and enables it; enabling comes last
	 * because setChecked calls the box listener, which disables it again but sends nothing since
	 * the value then matches the sensor. OK sends the suspension.
	 */
	private void showAlertSuspendConfirmationDialog(final boolean isSuspended) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert, null);
			builder.setView(view);

			((TextView) view.findViewById(R.id.dialog_alert_textview_title))
					.setText("Alerts Off");
			((TextView) view.findViewById(R.id.dialog_alert_textview_message))
					.setText("Are you sure you want to turn off all alerts from this sensor?");
			final AlertDialog dialog = builder.create();
			((Button) view
					.findViewById(R.id.left))
					.setText("Cancel");
			view.findViewById(R.id.left).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
							mAlertStatus.setChecked(!isSuspended);
							mAlertStatus.setEnabled(true);
						}
					});
			((Button) view
					.findViewById(R.id.right))
					.setText("OK");
			view.findViewById(R.id.right).setVisibility(View.VISIBLE);
			view.findViewById(R.id.right).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
							setAlertSuspendStatus(isSuspended);
						}
					});
			dialog.show();
		} catch (Exception e) {
			Crashlytics.logException(e);
			// Building the dialog is retried once while the fragment is still added.
			if (isAdded() && !mRetrying) {
				mRetrying = true;
				showAlertSuspendConfirmationDialog(isSuspended);
				mRetrying = false;
			}
		}
	}

	/**
	 * Runs on the timer's thread and posts the page change to the UI thread, since views can only
	 * be changed there.
	 */
	private class PlacementIdeasScrollTask extends TimerTask {
		@Override
		public void run() {
			if (isAdded() && getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Steps through pages 0, 1 and 2 and wraps back to 0; the jump back to 0
						// is not animated, the forward steps are.
						int index = (placementIdeasPager.getCurrentItem() == 2 ? 0 : placementIdeasPager.getCurrentItem() + 1);
						placementIdeasPager.setCurrentItem(index, index != 0);
					}
				});
			} else {
				try {
					// Once the fragment is gone, the timer is cancelled and any exception from
					// cancelling is ignored.
					placementIdeasScrollTimer.cancel();// stop timer if this fragment no longer exists
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * The web view loads a small HTML page whose image path is resolved against the app's asset
	 * folder; wide viewport and overview mode scale the picture to the dialog width.
	 */
	private void showOpenclosedSensorInfoDialog() {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
		builder.setView(LayoutInflater.from(getActivity()).inflate(R.layout.dialog_open_closed_sensor_info, null));
		final android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();

		WebView webView = dialog.findViewById(R.id.webView);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.loadDataWithBaseURL("file:///android_asset/", "<html><center><img style=\"width: 100%\" src=v2_window_sensor2.gif></center></html>", "text/html", "utf-8", "");


		AppCompatImageView imageView = dialog.findViewById(R.id.imageViewClose);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Logs the suspend or resume action to analytics, then sends the new status keyed by snid;
	 * SetAlertSuspendRequestListener updates the sensor and the box once the reply arrives.
	 */
	private void setAlertSuspendStatus(boolean suspended) {
		AppAnalytics.sendEvent(this, getString(R.string.event_category_ui_action),
				getString(R.string.event_ui_action_button_press), suspended ?
						getString(R.string.event_label_suspend_sensor) : getString(R.string.event_label_unsuspend_sensor));
		ServiceManager.getInstance().setAlertSuspendStatusToSensor(new SetAlertSuspendRequestListener(), mSensor.getSnid(), suspended);
	}
}
