/*
 * Dashboard variant of PlacesPagerFragment that supplies a PropertyFragment1 for each place. A
 * list passed to newInstance is copied from the arguments into the bundle given to the
 * superclass's onCreate. The fragment is registered on the shared bus from onCreate to onDestroy.
 * A PLACE_CHANGED event calls getPlaces at once while the fragment is added; otherwise it sets
 * needToReload, and the next onResume performs the reload.
 */
package com.dalravex.wally.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalravex.wally.R;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.events.Event;
import com.dalravex.wally.util.events.EventType;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class DashboardFragment extends PlacesPagerFragment {

	public static final String TAG = "DashboardFragment";
	/**
	 * Records a PLACE_CHANGED event that arrived while the fragment was not added; cleared and
	 * acted on in onResume.
	 */
	boolean needToReload = false;

	/**
	 * Sets no arguments, so onCreate copies no places list.
	 */
	public static DashboardFragment newInstance() {
        DashboardFragment dashboardFragment = new DashboardFragment();
        return dashboardFragment;
    }

    public static DashboardFragment newInstance(ArrayList<Place> placesList) {
        DashboardFragment dashboardFragment = new DashboardFragment();
        Bundle args = new Bundle();
        args.putSerializable("places", placesList);
        dashboardFragment.setArguments(args);

        return dashboardFragment;
    }

	public DashboardFragment() {}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {

        // A bundle is made when there is no saved state, so the places list can be put into it.
        // The superclass therefore always receives a non-null bundle.
        if(savedInstanceState == null){
            savedInstanceState = new Bundle();
        }

        if(getArguments() != null){
            savedInstanceState.putSerializable("places", getArguments().getSerializable("places"));
        }

        super.onCreate(savedInstanceState);
        try{
            // Any exception from registering is swallowed, so creation continues without bus
            // events.
            BusProvider.getInstance().register(this); // unregistered in onDestroy
        }catch(Exception e){}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			// Mirrors the register call; any exception is swallowed so destruction completes.
			BusProvider.getInstance().unregister(this);
		}catch(Exception e){}
	}

	@Override
	public Fragment getFragmentForPlace(Place place) {
        // Called by the parent pager for each place to build that page.
        PropertyFragment1 fragment = PropertyFragment1.newInstance(place);
		return fragment;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item); 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		AppAnalytics.sendScreenView(this, getString(R.string.dashboard_screen));

		// Performs the reload deferred by onEventPosted while the fragment was not added.
		if(needToReload){
			needToReload = false;
			getPlaces();
		}
	}

    @Subscribe
    public void onEventPosted(Event event){
        // Only non-null events of type PLACE_CHANGED trigger a reload; all other events are
        // ignored.
        if(event != null){
            if(event.eventType == EventType.PLACE_CHANGED){
                if(isAdded()){
                    getPlaces();
                }else{
                    needToReload = true;
                }
            }
        }
    }
}
