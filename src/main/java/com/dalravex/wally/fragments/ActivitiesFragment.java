package com.dalravex.wally.fragments;

import android.support.v4.app.Fragment;

import com.dalravex.wally.model.Place;

/**
 * The events screen: one {@link ActivityFragment} page per place. It is added over the dashboard;
 * its layout is opaque and takes the touches.
 */
public class ActivitiesFragment extends PlacesPagerFragment {

    public static final String TAG = "ActivitiesFragment";

    public static ActivitiesFragment newInstance() {
        return new ActivitiesFragment();
    }

    public ActivitiesFragment() {
    }

    @Override
    public Fragment getFragmentForPlace(Place place) {
        return ActivityFragment.newInstance(place);
    }
}
