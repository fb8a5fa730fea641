package com.dalravex.wally.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalravex.wally.R;
import com.dalravex.wally.services.WallyURL;

/**
 * The drawer's shop screen: the store page in the hybrid web view. It is added over the
 * dashboard, so its root is made opaque and takes the touches.
 */
public class StoreFragment extends HybridWebViewFragment {

    public static final String TAG = "StoreFragment";

    public static StoreFragment newInstance() {
        return new StoreFragment();
    }

    public StoreFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundResource(R.color.white);
        view.setClickable(true);
        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        loadURL(WallyURL.getURLForStoreFromDashboard());
    }
}
