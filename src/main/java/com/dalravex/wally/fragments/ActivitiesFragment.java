package com.dalravex.wally.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalravex.wally.R;
import com.dalravex.wally.model.Place;

/**
 * The events screen: one {@link ActivityFragment} page per place. It is added over the dashboard,
 * so its root is made opaque and takes the touches.
 */
public class ActivitiesFragment extends PlacesPagerFragment {

    public static final String TAG = "ActivitiesFragment";

    public static ActivitiesFragment newInstance() {
        return new ActivitiesFragment();
    }

    public ActivitiesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundResource(R.color.white);
        view.setClickable(true);
        return view;
    }

    @Override
    public Fragment getFragmentForPlace(Place place) {
        return ActivityFragment.newInstance(place);
    }
}
