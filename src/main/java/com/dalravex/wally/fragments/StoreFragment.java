package com.dalravex.wally.fragments;

import android.os.Bundle;

import com.dalravex.wally.services.WallyURL;

/**
 * The drawer's shop screen: the store page in the hybrid web view. It is added over the
 * dashboard; its layout is opaque and takes the touches.
 */
public class StoreFragment extends HybridWebViewFragment {

    public static final String TAG = "StoreFragment";

    public static StoreFragment newInstance() {
        return new StoreFragment();
    }

    public StoreFragment() {
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        loadURL(WallyURL.getURLForStoreFromDashboard());
    }
}
