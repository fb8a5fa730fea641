package com.dalravex.wally.fragments;

import android.os.Bundle;

import com.dalravex.wally.services.WallyURL;

/**
 * The drawer's support screen: the support page in the hybrid web view. It is added over the
 * dashboard; its layout is opaque and takes the touches.
 */
public class SupportFragment extends HybridWebViewFragment {

    public static final String TAG = "SupportFragment";

    public static SupportFragment newInstance() {
        return new SupportFragment();
    }

    public SupportFragment() {
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        loadURL(WallyURL.getURLForSupport(getContext()));
    }
}
