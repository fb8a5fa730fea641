/*
 * An abstract tabbed pager that shows one child fragment per place, and the subclass supplies that
 * child. The place list is restored from saved state under "places" or fetched from the service,
 * and each time it changes, updateViews rebinds the adapter and tabs. Selecting a page records
 * that place as the current place in the shared user state and sends an analytics event.
 * updateViews then reopens the page of the stored current place.
 */
package com.dalravex.wally.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.R;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.LocalUserState;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

public abstract class PlacesPagerFragment extends Fragment {

    PropertiesPagerAdapter mPropertiesPagerAdapter;
    ViewPager mViewPager;
    TabLayout tabLayout;

    /**
     * The adapter reads this list directly, so updateViews must run after any change to it.
     */
    Vector<Place> mPlaces = new Vector<>();
    private Place mCurrentPlace;

    public PlacesPagerFragment() {
        // Required empty public constructor
    }

    public void getPlaces() {
        ServiceManager.getInstance().getPlaces(new GetPlacesRequestListener());
    }

    /**
     * Matches places by id, not by object identity, and returns the position of the first match.
     * It returns null when the place is null or not in the list.
     */
    @Nullable
    private Integer indexForPlace(Place place) {

        if (place != null) {
            for (Place p : mPlaces) {
                if (p.getId().equals(place.getId())) {
                    return new Integer(mPlaces.indexOf(p));
                }
            }
        }

        return null;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ((savedInstanceState != null) && (savedInstanceState.getSerializable("places") != null)) {

            ArrayList<Place> places = (ArrayList<Place>) savedInstanceState.getSerializable("places");
            mPlaces.clear();
            // Collections.copy needs a destination at least as long as the source. setSize pads
            // the cleared vector with nulls to that length before the copy fills it.
            mPlaces.setSize(places.size());
            Collections.copy(mPlaces, places);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_places_pager, container, false);

        mViewPager = view.findViewById(R.id.pager);
        // Keeps up to three pages on each side of the current one alive, so nearby places are not
        // rebuilt while swiping.
        mViewPager.setOffscreenPageLimit(3);

        tabLayout = view.findViewById(R.id.tabLayout);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                mCurrentPlace = mPlaces.elementAt(position);

                // The value packs the place count and the chosen position together. For example,
                // selecting position 2 of 3 places sends 3002.
                AppAnalytics.sendEvent(getActivity(), getString(R.string.event_category_ui_action), getString(R.string.event_ui_action_swipe), getString(R.string.event_label_change_place), new Long(mPlaces.size() * 1000 + position));

                LocalUserState.getInstance().setCurrentPlace(mCurrentPlace);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        mPropertiesPagerAdapter = new PropertiesPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPropertiesPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);

        // An empty list means nothing was restored, so the places are fetched. Otherwise the
        // restored list is shown at once.
        if (mPlaces.size() == 0) {
            getPlaces();
        } else {
            updateViews();
        }
    }

    private void updateViews() {
        // Setting the adapter again and re-linking the tabs makes the pager and tabs rebuild from
        // the new list.
        mViewPager.setAdapter(mPropertiesPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);

        mPropertiesPagerAdapter.notifyDataSetChanged();

        // With several places the tabs scroll and use a white indicator, and a single place gets a
        // fixed, centred tab with an orange indicator. An empty list leaves the tab visibility as
        // it was.
        if (mPlaces.size() > 0) {
            tabLayout.setVisibility(View.VISIBLE);

            if (mPlaces.size() > 1) {
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                tabLayout.setSelectedTabIndicatorColor(getActivity().getResources().getColor(R.color.white));

            } else {
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
                tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
                tabLayout.setSelectedTabIndicatorColor(getActivity().getResources().getColor(R.color.orange));


            }

        }
        // Reopens the stored current place, or the first page when that place is missing from the
        // list.
        Integer currentPlaceIndex = indexForPlace(LocalUserState.getInstance().getCurrentPlace());

        int index = 0;

        if (currentPlaceIndex != null) {
            index = currentPlaceIndex.intValue();

        }

        mViewPager.setCurrentItem(index);
    }

    abstract public Fragment getFragmentForPlace(Place place);

    class GetPlacesRequestListener implements RequestListener<ArrayList<Place>> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {

            spiceException.printStackTrace();

            // Only a no-network failure is posted on the bus for other subscribers to handle.
            // Other failures are only printed.
            if (spiceException instanceof NoNetworkException) {
                BusProvider.getInstance().post(spiceException);
            }
        }

        @Override
        public void onRequestSuccess(ArrayList<Place> places) {

            // The reply can arrive after the fragment has left its activity, and updateViews needs
            // the activity. In that case the result is dropped.
            if (isAdded()) {
                mPlaces.clear();
                mPlaces.setSize(places.size());
                Collections.copy(mPlaces, places);

                updateViews();
            }
        }
    }

    class PropertiesPagerAdapter extends FragmentPagerAdapter {

        public PropertiesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {

            Place place = mPlaces.elementAt(i);

            return getFragmentForPlace(place);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Place p = mPlaces.get(position);
            return p.getLabel();

        }

        @Override
        public int getCount() {
            return mPlaces.size();
        }

        /**
         * FragmentPagerAdapter tags its child fragments with this id. Using the hash of the place
         * id lets a page keep its fragment when places are reordered.
         */
        @Override
        public long getItemId(int position) {
            Place p = mPlaces.get(position);
            return p.getId().hashCode();
        }
    }

}
