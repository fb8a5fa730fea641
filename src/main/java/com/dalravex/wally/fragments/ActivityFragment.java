/*
 * Shows one place's activity page in a hybrid web view, with an action-bar badge for the place's
 * alarmed activity count. newInstance stores the Place in the arguments, and onCreate reads it
 * back and registers with the event bus. Each onViewStateRestored requests the count and loads the
 * page; the count arrives on AlarmedActivityCountRequestListener. The menu and the count response
 * can come in either order, since both call updateActivityBadgeViewToCount, which does nothing
 * until the badge view exists. Bus events reload the page on a place change, or open
 * PropertyActivity for this place.
 */
package com.dalravex.wally.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.PropertyActivity;
import com.dalravex.wally.R;
import com.dalravex.wally.model.Count;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.services.WallyURL;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.events.Event;
import com.dalravex.wally.util.events.EventType;
import com.dalravex.wally.util.events.HybridWebViewEvent;
import com.squareup.otto.Subscribe;

public class ActivityFragment extends HybridWebViewFragment {

    public static final String TAG = "ActivityFragment";
    /**
     * Read from the "place" argument in onCreate, and its id is used for the count request, the
     * page URL, the extra sent to PropertyActivity and matching hybrid events.
     */
    private Place mPlace;
    private TextView mActivityBadgeTextView;
    /**
     * Stays null until the first successful count response; a null count keeps the badge
     * invisible.
     */
    private Integer mActivityBadgeCount;


    public ActivityFragment() {
    }

    public static ActivityFragment newInstance(Place place) {
        ActivityFragment fragment = new ActivityFragment();
        Bundle args = new Bundle();
        args.putSerializable("place", place);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering lets the bus deliver onPlaceChanged and onHybridEvent posts. It is undone in
        // onDestroy.
        BusProvider.getInstance().register(this);
        // mPlace stays null when there are no arguments or the fragment is detached.
        if (getArguments() != null && !isDetached()) {
            mPlace = (Place) getArguments().getSerializable("place");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.global, menu);

        MenuItem item = menu.findItem(R.id.activity_disclosure_item);
        RelativeLayout badgeLayout = (RelativeLayout) MenuItemCompat.getActionView(item);
        mActivityBadgeTextView = badgeLayout.findViewById(R.id.badge_textView);
        // Runs right after the badge view is found, so a count that arrived before the menu was
        // built is shown now.
        updateActivityBadgeViewToCount();

        badgeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the badge acts like the back button.
                getActivity().onBackPressed();
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs on every view-state restore, so each return to the view fetches a fresh count and
        // reloads the page.
        ServiceManager.getInstance().getAlarmedActivityCountForPlace(new AlarmedActivityCountRequestListener(), mPlace.getId());
        loadURL(WallyURL.getPlaceActivitiesPage(mPlace.getId(), getActivity()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            BusProvider.getInstance().unregister(this);
        } catch (Exception e) {
            // Swallow exception
        }
    }

    @Subscribe
    public void onPlaceChanged(Event event) {
        // Receives every Event posted on the bus; only PLACE_CHANGED reloads the page.
        if (event.eventType.equals(EventType.PLACE_CHANGED)) {
            reload();
        }
    }

    @Subscribe
    public void onHybridEvent(HybridWebViewEvent event) {
        // Any failure reading placeId, such as a missing key, is caught below and only printed.
        if (event.eventType.equals(getString(R.string.hybrid_event_show_suspend_place_control))) {
            try {
                // Open the property screen when the event is for this fragment's place.
                final String placeId = event.eventJSON.get("placeId").toString();
                if (placeId.equals(mPlace.getId())) {
                    showPlaceScreen();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Examples: count 5 shows "5"; count 150 is visible but capped; count 0 is invisible with text
     * "0"; null is invisible with the capped text.
     */
    private void updateActivityBadgeViewToCount() {
        if (mActivityBadgeTextView != null) {
            Integer badgeCount = mActivityBadgeCount;

            // Badge hidden unless count > 0
            mActivityBadgeTextView.setVisibility((badgeCount != null && badgeCount > 0) ? View.VISIBLE : View.INVISIBLE);

            // Badge count text 99+ if count > 99
            mActivityBadgeTextView.setText((badgeCount != null && badgeCount <= 99) ? badgeCount.toString() : "99\u207a");
        }
    }

    private void showPlaceScreen() {
        Intent i = new Intent(getActivity(), PropertyActivity.class);

        Bundle b = new Bundle();
        b.putString("place_id", mPlace.getId());
        i.putExtras(b);

        startActivity(i);
    }

    class AlarmedActivityCountRequestListener implements RequestListener<Count> {

        @Override
        public void onRequestFailure(SpiceException e) {
            e.printStackTrace();
            // Only a NoNetworkException is posted to the bus, as the exception object; other
            // failures are only printed.
            if (e instanceof NoNetworkException) {
                BusProvider.getInstance().post(e);
            }
        }

        @Override
        public void onRequestSuccess(Count count) {
            // Results that arrive after the fragment is removed are dropped.
            if (isAdded()) {
                mActivityBadgeCount = count.getCount();
                updateActivityBadgeViewToCount();
            }
        }
    }
}
