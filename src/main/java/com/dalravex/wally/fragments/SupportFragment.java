package com.dalravex.wally.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalravex.wally.R;
import com.dalravex.wally.services.WallyURL;

/**
 * The drawer's support screen: the support page in the hybrid web view. It is added over the
 * dashboard, so its root is made opaque and takes the touches.
 */
public class SupportFragment extends HybridWebViewFragment {

    public static final String TAG = "SupportFragment";

    public static SupportFragment newInstance() {
        return new SupportFragment();
    }

    public SupportFragment() {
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
        loadURL(WallyURL.getURLForSupport(getContext()));
    }
}
