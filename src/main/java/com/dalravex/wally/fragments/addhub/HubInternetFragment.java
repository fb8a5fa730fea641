package com.dalravex.wally.fragments.addhub;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalravex.wally.R;
import com.dalravex.wally.model.Place;

/**
 * First screen of the hub install without Bluetooth: how to get the hub online. Continue goes on
 * to {@link ActivateHubFragment}, which waits for the hub to show up. Wi-Fi settings lets the user
 * join the hub's own network, after which the app opens the hub's Wi-Fi setup pages.
 */
public class HubInternetFragment extends Fragment {

    public static final String TAG = "HubInternetFragment";

    private Place mPlace;

    public HubInternetFragment() {
        // Required empty public constructor
    }

    public static HubInternetFragment newInstance(Place place) {
        HubInternetFragment fragment = new HubInternetFragment();
        Bundle args = new Bundle();
        args.putSerializable("place", place);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPlace = (Place) getArguments().getSerializable("place");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hub_internet, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.fragment_hub_internet_button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, ActivateHubFragment.newInstance(mPlace), ActivateHubFragment.TAG)
                        .commit();
            }
        });
        view.findViewById(R.id.fragment_hub_internet_button_wifi_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }
}
