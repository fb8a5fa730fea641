/*
 * Shows the hub's Wi-Fi setup pages in the inherited hybrid web view and switches to the
 * setup-done screen once navigation leaves those pages. When the view state is restored, a custom
 * web view client is installed and the gateway base URL is loaded. Every later URL load passes
 * through that client, which keeps gateway hosts in the superclass hybrid handling and sends any
 * other URL to the done screen. Each resume also requests gateway info, and a failed request leads
 * to the same done screen.
 */
package com.dalravex.wally.fragments.addhub;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.R;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.fragments.HybridWebViewFragment;
import com.dalravex.wally.model.GatewayInfo;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.services.WallyURL;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.events.Event;
import com.dalravex.wally.util.events.HybridWebViewEvent;
import com.squareup.otto.Subscribe;

public class WifiSetupFragment extends HybridWebViewFragment {
    public static final String TAG = "WifiSetupFragment";
    private static final String TAG_FRAGMENT = "AddHubConfirmationFragment";

    public static WifiSetupFragment newInstance() {
        WifiSetupFragment fragment = new WifiSetupFragment();
        return  fragment;
    }

    public WifiSetupFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().register(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("WIFI SETUP");

        // The client is installed before the first load so that the initial navigation and every
        // later one go through the gateway host check.
        mWebView.setWebViewClient(new WifiSetupWebViewClientOverride());
        loadURL(WallyURL.getGatewayBaseURL());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Failures from the bus are printed instead of thrown, so this lifecycle callback does not
        // fail on them.
        try{
            BusProvider.getInstance().register(this);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try{
            BusProvider.getInstance().unregister(this);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppAnalytics.sendScreenView(this, getString(R.string.wifi_setup_screen));

        // A new listener is made on each resume. Its failure path ends setup, so an unreachable
        // gateway moves the user on to the done screen.
        ServiceManager.getInstance().getGatewayInfo(new GetGatewayInfoRequestListener());
    }

    @Subscribe
    public void onPlaceChanged(Event event) {
    }

    @Subscribe
    public void onHybridEvent(HybridWebViewEvent event) {

    }

    /**
     * The isAdded check covers callbacks that arrive after the fragment has left its activity,
     * where getActivity would return null. commitAllowingStateLoss lets the replace run even after
     * the activity has saved its state, but that transaction is then not kept in the saved state.
     */
    private void goToWiFiSetupDoneFragment(){
        if (isAdded()) {
            WifiSetupDoneFragment fragment = WifiSetupDoneFragment.newInstance();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, TAG_FRAGMENT)
                    .commitAllowingStateLoss();
        }
    }

    // GETS THE GATEWAY INFO
    private class GetGatewayInfoRequestListener implements RequestListener<GatewayInfo> {
        @Override
        public void onRequestFailure(SpiceException e) { goToWiFiSetupDoneFragment(); }

        @Override
        public void onRequestSuccess(GatewayInfo gatewayInfo) {
            if (gatewayInfo != null && gatewayInfo.getIsWallyGateway()) {
            }
        }
    }

    protected class WifiSetupWebViewClientOverride extends WebViewClientOverride {
        protected WifiSetupWebViewClientOverride() {
            super();
        }

        /**
         * Any URL without a host, or whose host lacks "gateway", ends setup. The load is consumed by
         * returning true and the done screen is shown. Gateway URLs go through the superclass hybrid
         * handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();

            // Skip running the super class method if this isn't part of the gateway pages
            boolean isHybrid = true;
            // A URI without an authority, such as about:blank, has a null host, so it ends setup
            // the same way as a host that lacks "gateway".
            if (host == null || !host.contains("gateway")) {
                goToWiFiSetupDoneFragment();
                return isHybrid;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
