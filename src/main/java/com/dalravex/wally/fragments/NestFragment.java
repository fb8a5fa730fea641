/*
 * Shows the thermostat-linking or dashboard page for one place, using the hybrid web view. Place
 * and thermostat come from serialized arguments. Once the view state is restored, the fragment
 * swaps in its own link handler and loads one of two app URLs, depending on whether the place
 * already has a structure id. It subscribes to the bus from onCreate to onDestroy and reloads the
 * page when the current place changes.
 */
package com.dalravex.wally.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.dalravex.wally.R;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.model.Thermostat;
import com.dalravex.wally.services.WallyURL;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.events.Event;
import com.dalravex.wally.util.events.EventType;
import com.dalravex.wally.util.events.HybridWebViewEvent;
import com.squareup.otto.Subscribe;

public class NestFragment extends HybridWebViewFragment {

    public static final String TAG = "NestFragment";

    private Place mPlace;
    private Thermostat mThermostat;

    /**
     * No "url" argument is stored, so the base class loads nothing in onCreateView and the page is
     * chosen in onViewStateRestored.
     */
    public static NestFragment newInstance(Place place, Thermostat thermostat) {

        NestFragment fragment = new NestFragment();

        Bundle args = new Bundle();
        args.putSerializable("place", place);
        args.putSerializable("thermostat", thermostat);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration here is paired with the unregister in onDestroy.
        BusProvider.getInstance().register(this);

        if (getArguments() != null && !isDetached()) {
            mPlace = (Place) getArguments().getSerializable("place");
            mThermostat = (Thermostat) getArguments().getSerializable("thermostat");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // This runs after onCreateView, so mWebView exists. The client set here replaces the base
        // one, so link handling goes through the override below.
        super.onViewStateRestored(savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("NEST");
        mWebView.setWebViewClient(new NestWebViewClientOverride());
        // A place with no structure id is sent to the account-linking page. Otherwise its
        // dashboard is loaded, with a thermostat device id, or null when no thermostat was passed.
        if (mPlace.getNestStructureId() == null) {
            loadURL(WallyURL.getURLForLinkingToNestAccountWithPlace(mPlace.getId(), getActivity()));
        } else {
            loadURL(WallyURL.getURLForNestDashboardForPlace(mPlace.getId(), mThermostat != null ? mThermostat.getDeviceId() : null, getActivity()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The unregister is wrapped so that a bus error is logged instead of interrupting
        // teardown.
        try {
            BusProvider.getInstance().unregister(this);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        AppAnalytics.sendScreenView(this, getString(R.string.nest_screen));
    }

    @Subscribe
    public void onPlaceChanged(Event event) {
        // Only PLACE_CHANGED events reload the page. Other event types posted as Event are
        // ignored.
        if (event.eventType.equals(EventType.PLACE_CHANGED)) {
            reload();
        }
    }

    @Subscribe
    public void onHybridEvent(HybridWebViewEvent event) {

    }

    protected class NestWebViewClientOverride extends WebViewClientOverride {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {

            boolean shouldOverrideURL = true;
            Uri uri = Uri.parse(url);

            // An account link on the checked domain is turned into an in-app route. Its path and
            // query become the encoded fragment of the mobile web-app base URL. For example, path
            // /x with query q=1 becomes the fragment /x?q=1. The link is then loaded in this view
            // and reported as handled.
            if (uri.getHost() != null && uri.getHost().contains("wallyhome.com") && uri.getPath().contains("/nest/account")) {
                String fragment = String.format("%s?%s", uri.getPath(), uri.getQuery());
                Uri.Builder builder = WallyURL.getMobileWebAppBaseURL(getActivity()).buildUpon();
                builder.encodedFragment(fragment);
                webView.loadUrl(builder.build().toString());
            }

            else
            {
                // Every other URL gets the base handling for web and native links.
                shouldOverrideURL = super.shouldOverrideUrlLoading(webView, url);
            }

            return shouldOverrideURL;

        }


    }
}
