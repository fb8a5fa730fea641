/*
 * Runs the automatic hub pairing screen. On each resume a Wi-Fi check leads to a request scheduled
 * on mHandler, and DiscoverAndPairGatewayListener then schedules the next attempt, shows a dialog,
 * or swaps in the confirmation or manual pairing screen. mSearch ties each listener and dialog to
 * the resume that started it. mStartTime measures how long the search has run: that elapsed time
 * goes with every request and, past one minute, a failure reveals an alert. The host must be an
 * AppCompatActivity with a support action bar, and its fragment manager swaps screens in
 * R.id.container.
 */
package com.dalravex.wally.fragments.addhub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.R;
import com.dalravex.wally.WallyApplication;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.model.SNID;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.NetworkUtil;
import com.dalravex.wally.util.events.DisablePushNotificationHandlingEvent;
import com.dalravex.wally.util.events.EnablePushNotificationHandlingEvent;
import com.dalravex.wally.util.events.Event;
import com.dalravex.wally.util.events.EventType;

import retrofit.RetrofitError;

/**
 * Finds and pairs a hub for mPlace by asking the server repeatedly. A failed attempt is retried
 * after 2 seconds until the hub is paired, a 409 or 429 ends the loop, the screen pauses, or the
 * fragment is no longer visible. Push notification handling is turned off between onResume and
 * onPause.
 */
public class ActivateHubFragment extends Fragment {

    public static final String TAG = "ActivateHubFragment";

    private TextView mTextViewTitle;
    private TextView mTextViewNote;
    private WebView mWebView;
    /**
     * Read from the "place" argument in onCreate; its id goes into every request and its label
     * becomes the header.
     */
    private Place mPlace;
    /**
     * Reset when the view state is restored and when the user continues after a 429; elapsed time
     * is measured from here.
     */
    private long mStartTime;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the fragment; onPause clears everything queued on it.
     */
    private Handler mHandler = new Handler();
    private TextView mTextViewAlert;
    /**
     * Counts the pauses. An answer to a request sent before the last pause, and a dialog shown
     * before it, start no search, since onResume starts a new one.
     */
    private int mSearch;

    public ActivateHubFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment for the given place.
     *
     * @param place the place the hub is installed at
     * @return A new instance of fragment ActivateHubFragment.
     */
    public static ActivateHubFragment newInstance(Place place) {
        ActivateHubFragment fragment = new ActivateHubFragment();
        Bundle args = new Bundle();
        args.putSerializable("place", place);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only a MOBILE state stops for the Wi-Fi dialog; every other state, including no network at
     * all, goes straight to the delayed search.
     */
    private void checkForWifiConnection(){


        switch (NetworkUtil.getNetworkState(getActivity())){

            case MOBILE:
                showNotConnectedToWiFiAlert();
                break;

            default:
                discoverAndPairGateway();
                break;



        }


    }

    private void showNotConnectedToWiFiAlert(){
        // Captures the current search. If the fragment pauses while the dialog is open, OK then
        // starts no second loop beside the one the next onResume starts.
        final int search = mSearch;
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("You are connected to the internet via a cellular connection, please switch to your home WiFi network to connect your Hub.");
            builder.setTitle("Connect to WiFi");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();


                    if (search == mSearch) {
                        discoverAndPairGateway();
                    }
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch(Exception e) {
            // If building or showing the dialog throws, the search starts without it so the screen
            // does not stall.
            discoverAndPairGateway();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the shared global menu and then hides every item, so none of its actions appear
        // while pairing.
        inflater.inflate(R.menu.global, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // newInstance always stores a place under this key.
            mPlace = (Place) getArguments().getSerializable("place");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_activate_hub, container, false);

        mTextViewAlert = root.findViewById(R.id.fragment_activate_hub_textview_alert);
        // Hidden until a failure arrives more than a minute into the search.
        mTextViewAlert.setVisibility(View.GONE);

        mTextViewTitle = root.findViewById(R.id.fragment_activate_hub_textview_header);
        mTextViewTitle.setText(mPlace.getLabel());

        mTextViewNote = root.findViewById(R.id.fragment_activate_hub_note);
        // Html.fromHtml turns the b tag into bold text inside the TextView.
        mTextViewNote.setText(Html.fromHtml("Note: It may take a couple of minutes for the Hub to connect to the network and download updates. <b>Avoid plugging into a power strip.</b>"));

        mWebView = root.findViewById(R.id.fragment_activate_hub_webview);
        final WebSettings webSettings = mWebView.getSettings();
        // Together these scale the page to the WebView's width so the animation fits the screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // The base URL resolves relative paths against the app's assets folder, which is how the
        // img tag finds gateway_gif.gif.
        mWebView.loadDataWithBaseURL("file:///android_asset/", "<html><center><img src=\"gateway_gif.gif\"></center></html>", "text/html", "utf-8", "");

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppAnalytics.sendScreenView(this, getString(R.string.pair_gateway_screen));
        // Push handling is turned off before the search starts; onPause posts the matching enable
        // event.
        BusProvider.getInstance().post(new DisablePushNotificationHandlingEvent());
        // Every resume starts a new search, whether the screen is shown for the first time or
        // returns from the background.
        checkForWifiConnection();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().post(new EnablePushNotificationHandlingEvent());
        // Drops the pending attempt and ends this search; onResume starts a new one.
        mHandler.removeCallbacksAndMessages(null);
        // Example: a search starts with mSearch at 0. After this pause mSearch is 1, so a failure
        // or dialog still holding 0 no longer schedules a request.
        mSearch++;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The cast below assumes the host is an AppCompatActivity with a support action bar
        // present.
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("INSTALL HUB");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // onViewStateRestored runs before onResume, so the clock starts before the first request
        // is scheduled.
        mStartTime = System.currentTimeMillis();
    }

    private void discoverAndPairGateway() {

        // Each attempt waits 2000 ms, so attempts are at least 2 seconds apart even when the
        // server fails at once.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the request if the fragment was removed while the delay ran.
                if (isAdded()) {

                    // The elapsed search time in milliseconds is cast to int. A new listener is
                    // built for each request, so it records mSearch as it stands when the request
                    // is sent.
                    ServiceManager.getInstance().getDiscoverAndPairGateway(new DiscoverAndPairGatewayListener(), mPlace.getId(), (int) (System.currentTimeMillis() - mStartTime));
                }
            }
        }, 2000);

    }

    private void goToPairedGatewayConfirmationFragment(Place place) {
        if (isAdded()) {
            final AddHubConfirmationFragment fragment = AddHubConfirmationFragment.newInstance(mPlace);
            // commitAllowingStateLoss lets the swap happen from a network callback even after the
            // activity has saved its state, where commit would throw.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, AddHubConfirmationFragment.TAG).commitAllowingStateLoss();
        }
    }

    private void goToPairGatewayManuallyFragment(Place place) {
        if (isAdded()) {
            final ActivateHubManuallyFragment fragment = ActivateHubManuallyFragment.newInstance(mPlace);
            // Called only from the Pair Manually dialog button.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, ActivateHubManuallyFragment.TAG).commit();
        }
    }

    /**
     * Both callbacks do nothing unless the fragment is visible. That also stops the retry loop
     * once the screen is hidden. A failure of a search that a pause ended does nothing either.
     */
    class DiscoverAndPairGatewayListener implements RequestListener<SNID> {

        /**
         * Captured when the listener is built, that is when the request is sent, and compared with
         * mSearch to tell whether a pause has happened since.
         */
        private final int search = mSearch;

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (isVisible() && search == mSearch) {

                // 1000 * 60 * 1 is 60000 ms. For example, a failure 75 s into the search shows the
                // alert, while one at 40 s leaves it as it is.
                if (System.currentTimeMillis() - mStartTime > 1000 * 60 * 1) {
                    mTextViewAlert.setVisibility(View.VISIBLE);
                }

                if (spiceException instanceof NoNetworkException) {
                    // Forwarded on the bus; handling then continues below like any other failure.
                    BusProvider.getInstance().post(spiceException);
                }

                if (spiceException.getCause() != null && spiceException.getCause() instanceof RetrofitError) {
                    final RetrofitError error = (RetrofitError) spiceException.getCause();
                    // A 409 ends the loop: no retry is scheduled, and OK finishes the host
                    // activity.
                    if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 409) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Your Hub is paired with another account");
                        builder.setMessage("Customer Service has been notified and will contact you soon to resolve the issue.");
                        builder.setPositiveButton(getString(R.string.l_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        getActivity().finish();
                                    }
                                });
                        builder.create().show();
                    } else if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 429) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder.setTitle("Hub not detected");
                        dialogBuilder.setMessage("We haven't heard from your Hub, yet. Please check that your Hub is connected to the internet.");
                        dialogBuilder.setPositiveButton(getString(R.string.l_continue),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Continue restarts the one-minute alert clock and the
                                        // elapsed time sent with the next request.
                                        mStartTime = System.currentTimeMillis();
                                        // Resumes only if no pause happened while the dialog was
                                        // open.
                                        if (search == mSearch) {
                                            discoverAndPairGateway();
                                        }
                                    }
                                });
                        dialogBuilder.setNegativeButton(getString(R.string.l_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Cancel leaves through the activity's back handling, and
                                        // no retry is scheduled.
                                        getActivity().onBackPressed();
                                    }
                                });
                        dialogBuilder.setNeutralButton("Pair Manually...", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Pair Manually swaps to the manual entry screen for the same
                                // place, which ends the loop.
                                goToPairGatewayManuallyFragment(mPlace);
                            }
                        });
                        dialogBuilder.create().show();

                    } else {
                        // Any other status, or a RetrofitError without a response, is retried
                        // after the 2 s delay.
                        discoverAndPairGateway();
                    }
                } else {
                    // Failures without a RetrofitError cause, including no network, are retried
                    // too.
                    discoverAndPairGateway();
                }
            }
        }

        @Override
        public void onRequestSuccess(SNID snid) {
            // A success is not compared with search; only visibility is checked.
            if (isVisible()) {
                // Hides the slow-search alert, since pairing has succeeded.
                mTextViewAlert.setVisibility(View.GONE);
                ((WallyApplication) getActivity().getApplicationContext()).playSound(WallyApplication.SOUND_SUCCESS);
                Event event = new Event(EventType.PLACE_CHANGED, mPlace.getId());
                // Posts PLACE_CHANGED with the place id on the bus before leaving the screen.
                BusProvider.getInstance().post(event);
                goToPairedGatewayConfirmationFragment(mPlace);
            }
        }
    }
}
