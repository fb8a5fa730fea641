/*
 * Shows the hub settings for one place: a row that opens the hub installation screen, and a buzzer
 * switch. Toggling the switch disables it and sends a new Place that holds only the buzzer flag to
 * savePlace. When the reply comes back while the fragment is visible, the switch is enabled again
 * and a toast is shown. On failure the switch is flipped back; on success a PLACE_CHANGED event is
 * posted for the place.
 */
package com.dalravex.wally.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.InstallHubActivity;
import com.dalravex.wally.R;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.events.Event;
import com.dalravex.wally.util.events.EventType;

public class HubSettingsFragment extends Fragment {

    SwitchCompat buzzerSwitch;

    /**
     * Read from the arguments in onCreate; onViewCreated and the buzzer request dereference it, so
     * the arguments must carry a place.
     */
    private Place place;

    public static HubSettingsFragment newInstance(Place place) {
        HubSettingsFragment hubSettingsFragment = new HubSettingsFragment();
        Bundle args = new Bundle();
        args.putSerializable("place", place);
        hubSettingsFragment.setArguments(args);

        return hubSettingsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            place = (Place) getArguments().getSerializable("place");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hub_settings, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.fragment_hub_settings_linearlayout_hub_setup).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), InstallHubActivity.class);
                Bundle args = new Bundle();
                // The same place object is handed to the installation screen in the intent extras.
                args.putSerializable("place", place);
                intent.putExtras(args);
                startActivity(intent);
            }
        });

        buzzerSwitch = view.findViewById(R.id.fragment_hub_settings_switchcompat_speaker);
        // Initial state comes from the place passed in; the place itself is not updated after a
        // toggle.
        buzzerSwitch.setChecked(place.getBuzzerEnabled());
        // A click listener is used rather than a checked-change listener, so setChecked in the
        // failure handler does not send another request.
        buzzerSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePlaceBuzzerSettings(buzzerSwitch.isChecked());
            }
        });
    }

    private void updatePlaceBuzzerSettings(final boolean enable) {
        // Disable button on click
        buzzerSwitch.setEnabled(false);

        // Creates a temp place object
        Place tempPlace = new Place();
        // Only the buzzer flag is set on the new Place. Gson leaves out null fields, so fields
        // still null on it are not sent.
        tempPlace.setBuzzerEnabled(enable);

        // Converts the place object to a JsonObject
        Gson gson = new Gson();
        JsonParser parser = new JsonParser();
        JsonObject placeJson = parser.parse(gson.toJson(tempPlace)).getAsJsonObject();

        ServiceManager.getInstance().
                savePlace(new RequestListener() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        // Updates to the switch and the toast are skipped when the fragment is no
                        // longer visible.
                        if (isVisible()) {
                            buzzerSwitch.setEnabled(true);
                            showToast("Failed to update alarm preference.");
                            // Reverts to the state from before the click: if enabling fails, the
                            // switch goes back to off, and the reverse.
                            buzzerSwitch.setChecked(enable ? false : true);
                        }
                    }

                    @Override
                    public void onRequestSuccess(Object o) {
                        // The change event is posted only when the reply arrives while the
                        // fragment is visible.
                        if (isVisible()) {
                            buzzerSwitch.setEnabled(true);
                            showToast("Alarm " + (enable ? "enabled" : "disabled"));

                            // fire place changed event
                            Event event = new Event(EventType.PLACE_CHANGED, place.getId());
                            BusProvider.getInstance().post(event);
                        }
                    }
                },
                        place.getId(),
                        placeJson
                );
    }

    /**
     * Convenience method to show short toasts that won't crash the app
     *
     * @param message The message to display
     */
    private void showToast(String message) {
        // Any exception from building or showing the toast is logged and not thrown.
        try {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }
}
