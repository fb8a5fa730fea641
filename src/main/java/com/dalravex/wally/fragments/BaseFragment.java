package com.dalravex.wally.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalravex.wally.util.BusProvider;

/**
 * Base of the fragments that receive bus events ({@link PropertyFragment1}, {@link SensorFragment}).
 * Subclasses declare their @Subscribe methods and never register themselves: they are registered
 * here from onCreate to onDestroy, so that events posted by other screens while this one is stopped
 * still arrive.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }
}
