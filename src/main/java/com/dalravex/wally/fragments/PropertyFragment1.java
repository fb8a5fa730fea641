/*
 * Shows one property's dashboard, with a status panel, Nest thermostats, planned sensor locations,
 * active sensors and devices, in one RecyclerView. load() clears seven loaded flags and starts one
 * ServiceManager request per data set, plus a count request for the toolbar badge. Each listener
 * copies its result into a shared Vector, sets its flag and calls reloadViews, which builds rows
 * only once every flag is set. notifyItems assembles a new mixed-type row list in an AsyncTask and
 * swaps it into itemsList, and SensorsAdapter types each row by class and binds it from the
 * fragment's fields. Bus events, swipe refresh and returning from the Nest setup screen start
 * further loads, while arming, toggling the hub alarm, deleting a location and unlinking Nest send
 * updates and rebuild the rows.
 */
package com.dalravex.wally.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.AddSensorActivity;
import com.dalravex.wally.ContactsActivity;
import com.dalravex.wally.HubSettingsActivity;
import com.dalravex.wally.InstallHubActivity;
import com.dalravex.wally.NestActivity;
import com.dalravex.wally.NotificationActivity;
import com.dalravex.wally.PropertyActivity;
import com.dalravex.wally.R;
import com.dalravex.wally.SensorActivity;
import com.dalravex.wally.WallyApplication;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Account;
import com.dalravex.wally.model.Contact;
import com.dalravex.wally.model.Count;
import com.dalravex.wally.model.Gateway;
import com.dalravex.wally.model.Location;
import com.dalravex.wally.model.Message;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.model.PushNotification;
import com.dalravex.wally.model.Sensor;
import com.dalravex.wally.model.Thermostat;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.services.WallyURL;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.SensorUtil;
import com.dalravex.wally.util.StateEngine;
import com.dalravex.wally.util.WallyUtil;
import com.dalravex.wally.util.events.Event;
import com.dalravex.wally.util.events.EventType;
import com.dalravex.wally.util.events.ShowActivityScreenEvent;
import com.dalravex.wally.views.ContactSensorView;
import com.dalravex.wally.views.DashboardSensorView;
import com.dalravex.wally.views.MotionSensorView;
import com.dalravex.wally.views.SmartPlugView;
import com.dalravex.wally.views.SmokeDetectorView;
import com.dalravex.wally.views.WaterSensorView;
import com.dalravex.wally.views.WaterShutofValveView;
import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

import retrofit.client.Response;

/**
 * Every request helper reads mPlace.getId(), so mPlace must be set in onCreate before any load()
 * runs. The loaded flags are shared by all the listeners, reloadViews and the swipe-refresh
 * poller, and all of them run on the handler's or the request library's callbacks rather than
 * holding a lock.
 */
public class PropertyFragment1 extends BaseFragment {

    public static final String TAG = "PropertyFragment";

    // hub, sensor and contact states reported by StateEngine
    private static final int NO_HUB = StateEngine.PropertyState.HUB_NOT_INSTALLED;
    private static final int NO_SENSORS = StateEngine.PropertyState.SENSORS_NOT_INSTALLED;
    private static final int CONTACT_NOT_LABELED = StateEngine.PropertyState.CONTATCS_NOT_ADDED;
    private static final int HUB_DISCONNECTED = StateEngine.PropertyState.HUB_DISCONNECTED;
    /**
     * HUB_EXISTS is the only hub state that shows the add-sensor row and lets a planned location
     * open the add-sensor screen. NO_HUB selects the install and buy panels in the status row,
     * HUB_DISCONNECTED selects the reconnect panel or the hub-offline dialog, and NO_SENSORS and
     * CONTACT_NOT_LABELED pick the lower-priority status panels.
     */
    private static final int HUB_EXISTS = StateEngine.PropertyState.HUB_CONNECTED;

    /**
     * Each listener clears and refills its own Vector in place, so the same objects stay
     * referenced throughout the fragment's life. PlaceData, for example, is handed mContacts
     * itself, not a copy, and sees every later refill.
     */
    Vector<Location> mPlannedLocations = new Vector<>();
    Vector<Sensor> mSensors = new Vector<>();
    /**
     * Holds the valves, smart plugs and smoke detectors split out of each active-sensor response.
     * They are removed from mSensors during that split, so a sensor ends in one of the two lists,
     * never both.
     */
    Vector<Sensor> mDevices = new Vector<>();
    Vector<Contact> mContacts = new Vector<>();
    Vector<Gateway> mGateways = new Vector<>();
    Vector<Thermostat> mThermostats = new Vector<>();
    /**
     * Rows the adapter shows, mixing PlaceData, header objects, Location, Sensor, Thermostat and
     * button marker objects. getItemViewType tells them apart by class. Only onPostExecute in
     * notifyItems replaces this field, and it does so on the main thread.
     */
    Vector itemsList = new Vector();
    Account mAccount;
    Place mPlace;
    RelativeLayout progressBar;
    ProgressDialog mProgressDialog;
    LayoutInflater mInflater;
    /**
     * True when the first gateway is not a v2 gateway. It is recomputed inside notifyItems only
     * when at least one gateway exists, then passed to the add-sensor screens and used to choose
     * the hub panels in the status row.
     */
    boolean isV1Hub = false;
    private RecyclerView recyclerView;
    private SensorsAdapter sensorsAdapter;
    /**
     * Runs the delayed request retries and the refresh poller. A Handler built with no arguments
     * binds to the looper of the thread that constructs the fragment.
     */
    private Handler handler = new Handler();
    /**
     * There is one flag per data set requested by load(). load() clears all seven, each listener
     * sets only its own, and isRefreshing reports true until every one is set.
     */
    private boolean isPlaceLoaded = false;
    private boolean isAccountLoaded = false;
    private boolean isPlannedLocationsLoaded = false;
    private boolean isActiveSensorsLoaded = false;
    private boolean isGatewaysLoaded = false;
    private boolean isContactsLoaded = false;
    private boolean isThermostatsLoaded = false;
    /**
     * Set when a reload has to wait for onResume. This happens after leaving for the Nest setup
     * screen, or when a matching place change arrives while the fragment is not added.
     */
    private boolean needToReload = false;

    private TextView mActivityBadgeTextView;
    /**
     * Last value from AlarmedActivityCountRequestListener. It stays null until the first success,
     * and null keeps the badge invisible.
     */
    private Integer mActivityBadgeCount;
    private SwipeRefreshLayout swipeRefreshLayout;

    public PropertyFragment1() {
    }

    /**
     * Stores the place under "place". onCreate reads it from there when there is no saved state,
     * so a fragment created without this factory has no arguments and fails on first creation.
     */
    public static PropertyFragment1 newInstance(Place place) {
        PropertyFragment1 fragment = new PropertyFragment1();
        Bundle args = new Bundle();
        args.putSerializable("place", place);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings({"unchecked", "UnnecessaryReturnStatement"})
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The latest mPlace is saved, and PlaceRequestListener may have replaced it with the
        // server copy. A recreated fragment therefore resumes with that copy rather than the place
        // first given to newInstance.
        outState.putSerializable("savedPlace", mPlace);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Fragments call this every time their view is created, even with a null bundle. That
        // makes it the start of every first load, and it runs after onCreateView has set
        // progressBar and the adapter that the listeners touch.
        load();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (needToReload) {
            needToReload = false;
            // The spinner is shown again because the rows on screen are stale until all seven sets
            // return.
            progressBar.setVisibility(View.VISIBLE);
            load();
        }
    }

    @SuppressWarnings("PointlessBooleanExpression")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the argument, so the server copy saved in
        // onSaveInstanceState wins after recreation.
        if (savedInstanceState != null) {
            mPlace = (Place) savedInstanceState.getSerializable("savedPlace");
        } else {
            mPlace = (Place) getArguments().getSerializable("place");
        }
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Loading...");
        mInflater = getActivity().getLayoutInflater();
    }

    @Subscribe
    public void onPlaceChanged(String placeId) {
        // Otto delivers String events here, and place ids are compared case-insensitively. While
        // the fragment is not added, the reload is deferred to onResume through needToReload. When
        // it is added, the spinner is hidden and the list refreshes in place once all sets return.
        if (mPlace.getId().equalsIgnoreCase(placeId)) {
            if (isAdded()) {
                progressBar.setVisibility(View.GONE);
                load();
            } else {
                needToReload = true;
            }
        }
    }

    @Subscribe
    public void onBusEventPosted(Event event) {
        try {
            // Only MESSAGE_RECEIVED events whose Message value carries a non-empty snid refetch
            // the active sensors. Every other event type falls through, including the
            // PLACE_CHANGED event posted by swipe refresh.
            if (event != null && event.eventType == EventType.MESSAGE_RECEIVED && event.data != null) {
                Message message = (Message) event.data;
                if (message.getValue() != null && StringUtils.isNotEmpty(message.getValue().getSnid())
                        && getActivity() != null) {
                    // runOnUiThread starts the request on the main thread whichever thread posted
                    // the event. The loaded flags are not cleared here, so if every other set is
                    // loaded, reloadViews redraws as soon as the new sensor list arrives.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getActiveSensors();
                        }
                    });
                }
            }
        } catch (Exception exception) {
            // Any failure, such as event data that is not a Message, is logged to Crashlytics
            // instead of propagating out of the bus dispatch.
            Crashlytics.logException(exception);
        }
    }


    @SuppressWarnings("PointlessBooleanExpression")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //enable the fragment to create options menu for items in the toolbar
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_property1, container, false);

        progressBar = view.findViewById(R.id.progressbar_loading);

        recyclerView = view
                .findViewById(R.id.fragment_property_recycler_view);
        // Tells the RecyclerView that item changes never resize the RecyclerView itself, so it can
        // skip a layout pass when notifyDataSetChanged runs.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        sensorsAdapter = new SensorsAdapter();
        recyclerView.setAdapter(sensorsAdapter);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        // The spinner stays visible until reloadViews finds all seven flags set.
        progressBar.setVisibility(View.VISIBLE);

        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Otto dispatches by event class, so this Event reaches onBusEventPosted, which
                // ignores PLACE_CHANGED. It does not reach the String-based onPlaceChanged.
                Event event = new Event(EventType.PLACE_CHANGED, null);
                BusProvider.getInstance().post(event);
                // The poller stops the swipe animation once isRefreshing turns false. If no load()
                // has cleared the flags by the time of the first check, they are all still set
                // from the last load and the animation stops at once.
                handler.post(refreshing);
            }
        });

        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.orange),
                ContextCompat.getColor(getContext(), R.color.gray_dark),
                ContextCompat.getColor(getContext(), R.color.gray_light),
                ContextCompat.getColor(getContext(), R.color.white));

        return view;
    }

    /**
     * Runs on handler and reschedules itself once a second. The loop ends only when all seven
     * flags are set or the body throws.
     */
    private final Runnable refreshing = new Runnable() {
        public void run() {
            try {
                if (isRefreshing()) {
                    // re run the verification after 1 second
                    handler.postDelayed(this, 1000);
                } else {
                    // stop the animation after the data is fully loaded
                    swipeRefreshLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Example: with every set loaded except thermostats, this returns true, so reloadViews skips
     * the redraw and the poller keeps waiting.
     */
    private boolean isRefreshing() {
        return (!(isPlaceLoaded && isAccountLoaded && isPlannedLocationsLoaded &&
                isActiveSensorsLoaded && isGatewaysLoaded && isContactsLoaded &&
                isThermostatsLoaded));
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu so the dashboard items are not added twice when
        // the menu is recreated.
        menu.clear();
        inflater.inflate(R.menu.dashboard, menu);

        MenuItem disclosureItem = menu.findItem(R.id.activity_disclosure_item);
        // The badge item uses a custom action view. Its TextView is kept in a field so a count
        // that arrives later can still be shown.
        RelativeLayout badgeRelativeLayout = (RelativeLayout) MenuItemCompat.getActionView(disclosureItem);
        mActivityBadgeTextView = badgeRelativeLayout.findViewById(R.id.badge_textView);
        // Shows a count that arrived before the menu existed. updateActivityBadgeViewToCount
        // returns without doing anything while the TextView is null.
        updateActivityBadgeViewToCount();

        badgeRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole action view takes the click and posts ShowActivityScreenEvent on the
                // bus for its subscribers.
                BusProvider.getInstance().post(new ShowActivityScreenEvent());
            }
        });

        // hide the promo item once the promotion has expired
        long expireDate = 1482645600000L;
        // The constant is in epoch milliseconds, the same unit as currentTimeMillis. The check
        // therefore depends on the device clock, and it runs again every time the menu is created.
        if (System.currentTimeMillis() > expireDate) {
            menu.findItem(R.id.action_promo).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.action_promo) {
            makePromoNotification();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void makePromoNotification() {
        AppAnalytics.sendEvent(this, getString(R.string.event_category_ui_action),
                getString(R.string.event_ui_action_button_press),
                getString(R.string.event_label_promo));
        // Builds a local PushNotification of type "promo" and passes it whole to
        // NotificationActivity under the "notification" key. It also sends an analytics event for
        // the button press.
        PushNotification promoNotification = new PushNotification();
        promoNotification.setType("promo");
        promoNotification.setName("Happy Holidays");
        promoNotification.setUrl("https://vendor.example/holiday/?t=android");
        promoNotification.setAlert("Take advantage of this promotional offer or share it with friends and family.");

        Intent intent = new Intent(getContext(), NotificationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putSerializable("notification", promoNotification);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Feeds the toolbar badge and never retries. Responses from 400 to 499 are ignored. Of the
     * other failures, only a NoNetworkException is forwarded on the bus.
     */
    class AlarmedActivityCountRequestListener implements RequestListener<Count> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            int responseCode = ServiceManager.getResponseCode(spiceException);
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode <= 499) {
                // nothing to do here
            } else {
                // ask if we are disconnected from internet.
                if (spiceException instanceof NoNetworkException) {
                    BusProvider.getInstance().post(spiceException);
                }
            }
        }

        @Override
        public void onRequestSuccess(Count count) {
            // Callbacks can arrive after the fragment is removed, and the isAdded check leaves the
            // badge untouched then.
            if (isAdded()) {
                mActivityBadgeCount = count.getCount();
                updateActivityBadgeViewToCount();
            }
        }
    }

    /**
     * Clears the flags first so reloadViews and the refresh poller wait for fresh responses. The
     * requests start in this order but can complete in any order. getAccount can finish
     * synchronously from the cached account before the later requests are even issued.
     */
    private void load() {

        isPlaceLoaded = false;
        isAccountLoaded = false;
        isPlannedLocationsLoaded = false;
        isActiveSensorsLoaded = false;
        isGatewaysLoaded = false;
        isContactsLoaded = false;
        isThermostatsLoaded = false;

        getPlace();
        getAccount();
        getThermostats();
        getPlannedLocations();
        getActiveSensors();
        getGateways();
        getContacts();
        // The badge count has no loaded flag, so it never holds back the row list or the refresh
        // animation.
        ServiceManager.getInstance().getAlarmedActivityCountForPlace(new AlarmedActivityCountRequestListener(), mPlace.getId());
    }

    private void setupNest() {
        AppAnalytics.sendEvent(this,
                getString(R.string.event_category_ui_action),
                getString(R.string.event_ui_action_button_press),
                getString(R.string.event_label_link_to_nest));
        // Passing no thermostat means the Nest screen receives only the place.
        launchNestScreen(null);
        // set the needToReload flag so that we reload the Nest when the user
        // links their Nest account and returns to the property fragment
        needToReload = true;
    }

    /**
     * Opens NestActivity with the place and, when one is given, the tapped thermostat. It does
     * nothing while mPlace is null.
     */
    private void launchNestScreen(Thermostat thermostat) {
        if (mPlace != null) {
            Intent intent = new Intent(getActivity(), NestActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("place", mPlace);

            if (thermostat != null) {
                bundle.putSerializable("thermostat", thermostat);
            }
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private void showUnlinkNestConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Unlink Nest from this property?");
        builder.setMessage("This will remove all Nest thermostats for this property.");
        // The "No" text is on the positive button, which only dismisses. The "Yes" text is on the
        // negative button, which unlinks. Moving a label means moving its listener with it.
        builder.setPositiveButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                unlinkNest();
            }
        });
        builder.create().show();
    }

    class GetGatewaysListener implements RequestListener<ArrayList<Gateway>> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            int responseCode = ServiceManager.getResponseCode(spiceException);
            // Responses from 400 to 499 are dropped without a retry and leave isGatewaysLoaded
            // false, so the rows wait for the next load(). Other failures are logged and forwarded
            // if there is no network. They are then retried every 100 ms for as long as they keep
            // failing and the fragment is still added.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode <= 499) {
                // nothing to do here
            } else {
                spiceException.printStackTrace();
                Crashlytics.logException(spiceException); // need to know exactly what is wrong

                // ask if we are disconnected from internet.
                if (spiceException instanceof NoNetworkException) {
                    BusProvider.getInstance().post(spiceException);
                }

                Crashlytics.logException(spiceException);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            getGateways();
                        }
                    }
                }, 100);
            }
        }

        @Override
        public void onRequestSuccess(ArrayList<Gateway> gateways) {
            // Clearing and then copying keeps the same mGateways object. Collections.copy needs a
            // destination at least as long as the source, so setSize first pads the list with
            // nulls. Three gateways give setSize(3), and the copy then fills slots 0 to 2. A null
            // response leaves the list empty, and notifyItems then builds only the status row.
            mGateways.clear();
            if (gateways != null) {
                ((WallyApplication) WallyApplication.getAppContext()).setPlaceAndGateways(mPlace, gateways);
                mGateways.setSize(gateways.size());
                Collections.copy(mGateways, gateways);
            }

            // The flag is set even when the fragment is detached, so the remaining listeners can
            // still complete the load.
            isGatewaysLoaded = true;
            if (isAdded()) {
                reloadViews();
            }
        }
    }

    private void getGateways() {
        ServiceManager.getInstance().getGateways(new GetGatewaysListener(), mPlace.getId());
    }

    class PlaceRequestListener implements RequestListener<Place> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            int responseCode = ServiceManager.getResponseCode(spiceException);
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode <= 499) {
                // nothing to do here
            } else {
                spiceException.printStackTrace();

                // ask if we are disconnected from internet.
                if (spiceException instanceof NoNetworkException) {
                    BusProvider.getInstance().post(spiceException);
                }

                // The retry runs every 100 ms whether or not the fragment is still added, and it
                // stops only on success or a response from 400 to 499.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getPlace();
                    }
                }, 100);
            }
        }

        @Override
        public void onRequestSuccess(Place place) {

            // Replaces mPlace with the server copy. Later requests, every bind and
            // onSaveInstanceState all read this object.
            mPlace = place;
            isPlaceLoaded = true;
            if (isAdded()) {
                reloadViews();
            }
        }
    }

    private void getPlace() {
        ServiceManager.getInstance().getPlace(new PlaceRequestListener(), mPlace.getId());
    }

    class AccountRequestListener implements RequestListener<Account> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            int responseCode = ServiceManager.getResponseCode(spiceException);
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode <= 499) {
                // nothing to do here
            } else {
                spiceException.printStackTrace();

                // ask if we are disconnected from internet.
                if (spiceException instanceof NoNetworkException) {
                    BusProvider.getInstance().post(spiceException);
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAccount();
                    }
                }, 100);
            }
        }

        @Override
        public void onRequestSuccess(Account account) {
            onAccountLoaded(account);
        }
    }

    /**
     * Shared by the network listener and the cached path in getAccount, so both paths set the flag
     * and redraw in the same way.
     */
    private void onAccountLoaded(Account account) {
        mAccount = account;
        isAccountLoaded = true;
        if (isAdded()) {
            reloadViews();
        }
    }

    private void getAccount() {
        // A cached account from WallyApplication skips the network. In that case the flag is set
        // during load() itself.
        Account account = WallyApplication.getAccount();
        if (account == null) {
            ServiceManager.getInstance().getAccountFromNetwork(new AccountRequestListener());
        } else {
            onAccountLoaded(account);
        }
    }

    private class GetContactsRequestListener implements RequestListener<ArrayList<Contact>> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            int responseCode = ServiceManager.getResponseCode(spiceException);
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode <= 499) {
                // nothing to do here
            } else {
                // ask if we are disconnected from internet.
                if (spiceException instanceof NoNetworkException) {
                    BusProvider.getInstance().post(spiceException);
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getContacts();
                    }
                }, 100);
            }
        }

        @Override
        public void onRequestSuccess(ArrayList<Contact> contacts) {
            // Uses the same clear, pad and copy as the gateway listener. A null list leaves no
            // contacts, and getContactsState sees that the next time the status row binds.
            mContacts.clear();
            if (contacts != null) {
                mContacts.setSize(contacts.size());
                Collections.copy(mContacts, contacts);
            }

            isContactsLoaded = true;
            if (isAdded()) {
                reloadViews();
            }
        }
    }

    private void getContacts() {
        ServiceManager.getInstance().getContactsByPlace(new GetContactsRequestListener(), mPlace.getId());
    }

    class PlannedLocationsRequestListener implements RequestListener<ArrayList<Location>> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {

            int responseCode = ServiceManager.getResponseCode(spiceException);
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode <= 499) {
                // nothing to do here
            } else {
                spiceException.printStackTrace();

                // Planned locations retry after 500 ms rather than 100 ms. This listener also
                // forwards no NoNetworkException on the bus.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        getPlannedLocations();
                    }
                }, 500);
            }
        }

        @Override
        public void onRequestSuccess(ArrayList<Location> locations) {
            mPlannedLocations.clear();
            if (locations != null) {
                mPlannedLocations.setSize(locations.size());
                Collections.copy(mPlannedLocations, locations);
            }

            isPlannedLocationsLoaded = true;
            if (isAdded()) {
                reloadViews();
            }
        }
    }

    private void getPlannedLocations() {
        ServiceManager.getInstance().getPlannedLocations(new PlannedLocationsRequestListener(), mPlace.getId());
    }

    /**
     * Also called from onBusEventPosted outside load(). When that happens the flags may all be set
     * already, and the next success redraws straight away.
     */
    private void getActiveSensors() {
        ServiceManager.getInstance().getActiveSensors(new ActiveSensorsRequestListener(), mPlace.getId());
    }

    class ActiveSensorsRequestListener implements RequestListener<ArrayList<Sensor>> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            int responseCode = ServiceManager.getResponseCode(spiceException);
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode <= 499) {
                // nothing to do here
            } else {
                spiceException.printStackTrace();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActiveSensors();
                    }
                }, 100);

            }
        }

        @Override
        public void onRequestSuccess(ArrayList<Sensor> sensors) {
            // Nothing is copied when the list is null or the fragment is not added. In those cases
            // the flag keeps its earlier value, so a load() in progress waits for another
            // response.
            if (sensors != null && isAdded()) {
                mSensors.clear();
                mSensors.setSize(sensors.size());
                Collections.copy(mSensors, sensors);

                mDevices.clear();
                // Devices are dropped through Iterator.remove. Removing them through the Vector
                // while walking it would throw ConcurrentModificationException. For example,
                // [water sensor, smart plug, motion sensor] leaves mSensors as [water sensor,
                // motion sensor] and mDevices as [smart plug].
                for (Iterator<Sensor> iterator = mSensors.iterator(); iterator.hasNext(); ) {
                    Sensor sensor = iterator.next();
                    if (WallyUtil.getInstance().isWaterShutoffValve(sensor) ||
                            WallyUtil.getInstance().isSmartPlug(sensor) ||
                            WallyUtil.getInstance().isSmokeDetector(sensor)) {
                        mDevices.add(sensor);
                        iterator.remove();
                    }
                }

                isActiveSensorsLoaded = true;
                // No isAdded check is needed here because the condition above already required it.
                reloadViews();
            }
        }
    }

    /**
     * Marker row. notifyItems adds one instance, and getItemViewType maps its class to the Nest
     * link button.
     */
    class WorksWithNestButton {
        // Empty object
    }

    /**
     * Marker row. getItemViewType maps its class to the add-sensor button, and bindAddSensorButton
     * sets the text, the click handler and the visibility.
     */
    class AddSensorButton {
        // Empty object
    }

    /**
     * Header rows carry the title that the matching bind method writes into the shared header
     * layout.
     */
    class ActiveSensorHeader {
        String title = "Sensors";
    }

    class ActiveDevicesHeader {
        String title = "Devices";
    }

    class InactiveSensorsHeader {
        String title = "Choose sensors to activate";
    }

    class ThermostatsHeader {
        String title = "Thermostats";
    }

    /**
     * Item for the status row. getItemViewType maps it to VIEW_TYPE_STATUS, and bindPropertyStatus
     * reads the fragment's fields rather than this object's.
     */
    class PlaceData {
        Place place;
        Vector<Contact> contacts;

        public Place getPlace() {
            return place;
        }

        public void setPlace(Place place) {
            this.place = place;
        }

        public Vector<Contact> getContacts() {
            return contacts;
        }

        public void setContacts(Vector<Contact> contacts) {
            this.contacts = contacts;
        }
    }

    class DeleteLocationRequestListener implements RequestListener<Response> {

        Location location;

        public DeleteLocationRequestListener(Location locationToDelete) {
            location = locationToDelete;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // There is no retry and no local change on failure, so the location stays in the list.
            spiceException.printStackTrace();
            // ask if we are disconnected from internet.
            if (spiceException instanceof NoNetworkException) {
                BusProvider.getInstance().post(spiceException);
            }
        }

        @Override
        public void onRequestSuccess(Response response) {
            if (response != null) {
                // mPlannedLocations drops the location at once. load() then clears the flags and
                // refetches every set, so the rows redraw only after all seven sets return.
                mPlannedLocations.remove(location);
                load();
                Toast.makeText(getActivity(), "Location deleted.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The delete request and the analytics event go out together. The event's value is the list
     * size before the deletion, for example 4 when deleting one of four locations.
     */
    private void deleteLocation(Location location) {
        ServiceManager.getInstance().deleteLocation(new DeleteLocationRequestListener(location), location.getId());
        AppAnalytics.sendEvent(this,
                getString(R.string.event_category_ui_action),
                getString(R.string.event_ui_action_button_press),
                getString(R.string.event_label_delete_planned_location),
                new Long(mPlannedLocations.size()));
    }

    private void getThermostats() {
        ServiceManager.getInstance().getNestThermostats(new GetThermostatsRequestListener(), mPlace.getId());
    }

    class GetThermostatsRequestListener implements RequestListener<ArrayList<Thermostat>> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            int responseCode = ServiceManager.getResponseCode(spiceException);
            // A client error means the place has no thermostats (e.g. no Nest linked); the list is
            // then drawn without them. Other failures retry after 100 ms.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode <= 499) {
                onRequestSuccess(null);
            } else {
                spiceException.printStackTrace();
                if (spiceException instanceof NoNetworkException) {
                    BusProvider.getInstance().post(spiceException);
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getThermostats();
                    }
                }, 100);
            }
        }

        @Override
        public void onRequestSuccess(ArrayList<Thermostat> thermostats) {
            // Unlike the other listeners this uses addAll, which needs no padding. It is also
            // reached with null from the client-error path, which leaves the list empty.
            mThermostats.clear();
            if (thermostats != null) {
                mThermostats.addAll(thermostats);
            }

            isThermostatsLoaded = true;
            if (isAdded()) {
                reloadViews();
            }
        }
    }

    /**
     * Every listener ends here. The call that finds the last flag set hides the spinner and
     * rebuilds the rows. Any later call, such as one from a sensor refresh, rebuilds them again.
     */
    private void reloadViews() {
        if (!isRefreshing()) {
            progressBar.setVisibility(View.GONE);
            notifyItems();
        }
    }

    /**
     * Does nothing until the menu exists. A null or zero count hides the badge. The text is the
     * count up to 99 and otherwise "99" followed by a superscript plus, so 7 shows "7" and 120
     * shows the capped text. A null count gets the capped text too, but stays invisible.
     */
    private void updateActivityBadgeViewToCount() {
        if (mActivityBadgeTextView != null) {
            Integer count = mActivityBadgeCount;
            mActivityBadgeTextView.setVisibility((count != null && count > 0) ? View.VISIBLE : View.INVISIBLE);
            mActivityBadgeTextView.setText(count != null && count <= 99 ? count.toString() : "99" + "\u207A");
        }
    }

    class UnlinkNestFromPlaceRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            spiceException.printStackTrace();
            // ask if we are disconnected from internet.
            if (spiceException instanceof NoNetworkException) {
                BusProvider.getInstance().post(spiceException);
            }
        }

        @Override
        public void onRequestSuccess(Response response) {
            // Clearing mThermostats and rebuilding removes the thermostat rows. If mPlace still
            // reports Nest enabled, the empty list makes notifyItems add the Nest link button
            // again. The flags are not cleared, so the rebuild runs at once.
            if (response != null) {
                // unlinked
                mThermostats.clear();
                notifyItems();
                Toast.makeText(getActivity(), "Unlinked.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called only from the confirmation dialog's "Yes" button. It sends the unlink request for the
     * whole place along with an analytics event.
     */
    private void unlinkNest() {
        ServiceManager.getInstance().unlinkNestFromPlace(new UnlinkNestFromPlaceRequestListener(), mPlace.getId());
        AppAnalytics.sendEvent(this,
                getString(R.string.event_category_ui_action),
                getString(R.string.event_ui_action_button_press),
                getString(R.string.event_label_unlink_nest_structure));
    }

    /**
     * Request callbacks can run after the fragment detaches, so a failure while showing the toast
     * is logged instead of thrown.
     */
    private void showToast(String message) {
        try {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        } catch (Exception exception) {
            Crashlytics.logException(exception);
        }
    }

    private void saveGatewayAlarmPreference(final CheckBox mGatewayAlarmCheckBox) {

        // Disabling the box marks a save in progress. The change listener saves only while the box
        // is enabled, so the revert on failure below does not start another save.
        mGatewayAlarmCheckBox.setEnabled(false);
        // A fresh Place carries only the buzzer flag. Gson leaves out null fields by default, so
        // fields left null on this object are not sent.
        Place updatePlace = new Place();
        updatePlace.setBuzzerEnabled(mGatewayAlarmCheckBox.isChecked());
        Gson gson = new Gson();
        final JsonObject placeJson = new JsonParser().parse(gson.toJson(updatePlace)).getAsJsonObject();
        ServiceManager.getInstance().savePlace(new RequestListener<Response>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // On failure the box is flipped back while it is still disabled, and only then
                // re-enabled.
                mGatewayAlarmCheckBox.setChecked(!mGatewayAlarmCheckBox.isChecked());
                mGatewayAlarmCheckBox.setEnabled(true);
                showToast("Failed to update alarm preference.");
                spiceException.printStackTrace();
            }

            @Override
            public void onRequestSuccess(Response responsePlace) {
                mGatewayAlarmCheckBox.setEnabled(true);

                // Copying the saved value into mPlace keeps later binds in step with the server,
                // because each bind sets the box from mPlace.
                mPlace.setBuzzerEnabled(mGatewayAlarmCheckBox.isChecked());

                showToast("Alarm " + (mGatewayAlarmCheckBox.isChecked() ? "enabled" : "disabled"));
            }
        }, mPlace.getId(), placeJson);
    }

    /**
     * Runs from reloadViews once all sets are loaded, and directly after unlinking Nest and after
     * a successful arm change. In the direct calls the build does not wait on the flags.
     */
    private synchronized void notifyItems() {
        new AsyncTask<Void, Void, Vector>() {
            @Override
            protected Vector doInBackground(Void... voids) {
                // The rows are built off the main thread in a new list, which replaces the
                // adapter's list on the main thread: the RecyclerView never sees its list change
                // while it lays it out.
                Vector itemsList = new Vector();

                // Until gateways load, the new list is empty. After that the status row always
                // comes first, and the other sections appear only when at least one gateway
                // exists. Example: one gateway, no thermostats, 2 planned locations, 3 sensors, 1
                // device and Nest enabled give status, planned header, 2 locations, sensors
                // header, 3 sensors, devices header, 1 device, add-sensor button and Nest button,
                // 12 rows in all.
                if (isGatewaysLoaded == true) {
                    PlaceData placeData = new PlaceData();
                    placeData.setPlace(mPlace);
                    placeData.setContacts(mContacts);
                    itemsList.add(placeData);

                    if (mGateways != null && mGateways.size() > 0) {
                        // Thermostats follow the status row directly, with no header of their own.
                        if (mThermostats.size() > 0) {
                            itemsList.addAll(mThermostats);
                        }

                        if (mPlannedLocations.size() > 0) {
                            itemsList.add(new InactiveSensorsHeader());
                            itemsList.addAll(mPlannedLocations);
                        }

                        if (mSensors.size() > 0) {
                            itemsList.add(new ActiveSensorHeader());
                            itemsList.addAll(mSensors);
                        }

                        if (mDevices.size() > 0) {
                            itemsList.add(new ActiveDevicesHeader());
                            itemsList.addAll(mDevices);
                        }

                        if (mGateways.size() > 0) {
                            // Only the first gateway decides the hub generation, even when the
                            // place has several gateways.
                            isV1Hub = !WallyUtil.getInstance().isV2Gateway(mGateways.get(0));

                            // The add-sensor row follows the sensors only when at least one sensor
                            // exists. With none, the status row may show its own add-sensor panel
                            // instead.
                            if (mSensors.size() > 0) {
                                itemsList.add(new AddSensorButton());
                            }

                            // The Nest button appears only while the place has Nest enabled and no
                            // thermostats are loaded.
                            if (mPlace.getNestEnabled() && mThermostats.size() == 0) {
                                itemsList.add(new WorksWithNestButton());
                            }
                        }
                    }
                }
                return itemsList;
            }

            @Override
            protected void onPostExecute(Vector result) {
                super.onPostExecute(result);
                // Replaces the field that getItemCount, getItemViewType and the binds read. The
                // swap happens in onPostExecute, on the main thread.
                itemsList = result;

                if (isGatewaysLoaded == true) {
                    sensorsAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    /*
        Recycler view adapter
     */

    private class SensorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Types 1 to 10 are rows inflated from layouts, and 11 to 16 are sensor card views built
         * in code. getItemViewType returns these values, and onCreateViewHolder and
         * onBindViewHolder switch on them.
         */
        final int VIEW_TYPE_SENSOR_ACTIVE = 1;
        final int VIEW_TYPE_SENSOR_INACTIVE = 2;
        final int VIEW_TYPE_BUTTON_NEST = 3;
        final int VIEW_TYPE_BUTTON_ADD_SENSOR = 4;
        final int VIEW_TYPE_LABEL_THERMOSTATS = 5;
        final int VIEW_TYPE_LABEL_SENSORS_INACTIVE = 6;
        final int VIEW_TYPE_LABEL_SENSORS_ACTIVE = 7;
        final int VIEW_TYPE_NEST_THERMOSTAT = 8;
        final int VIEW_TYPE_STATUS = 9;
        final int VIEW_TYPE_LABEL_DEVICES_ACTIVE = 10;

        final int VIEW_TYPE_WATER_SENSOR = 11;
        final int VIEW_TYPE_WATER_SHUTOFF_VALVE = 12;
        final int VIEW_TYPE_SMART_PLUG = 13;
        final int VIEW_TYPE_CONTACT_SENSOR = 14;
        final int VIEW_TYPE_MOTION_SENSOR = 15;
        final int VIEW_TYPE_SMOKE_DETECTOR = 16;

        final int VIEW_TYPE_INVALID = -1;

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        class SensorViewHolder extends RecyclerView.ViewHolder {
            View view;
            TextView placement;
            TextView roomAndFloor;
            TextView values;
            ImageView placementIcon;

            SensorViewHolder(View itemView) {
                super(itemView);

                view = itemView;
                placement = itemView.findViewById(R.id.item_sensor_appliance_textview);
                roomAndFloor = itemView.findViewById(R.id.item_sensor_roomfloor_textview);
                values = itemView.findViewById(R.id.item_sensor_values_textview);
                placementIcon = itemView.findViewById(R.id.item_sensor_icon);
            }
        }

        /**
         * Wraps the sensor card views that are created in code. The cast means every view passed
         * here must be a DashboardSensorView.
         */
        class ActiveSensorViewHolder extends RecyclerView.ViewHolder {
            DashboardSensorView view;

            ActiveSensorViewHolder(View itemView) {
                super(itemView);
                view = (DashboardSensorView) itemView;
            }
        }

        class PlannedLocationViewHolder extends RecyclerView.ViewHolder {
            View view;
            TextView placement;
            AppCompatImageView placementIcon;

            PlannedLocationViewHolder(View itemView) {
                super(itemView);

                view = itemView;
                placement = itemView.findViewById(R.id.item_location_appiance_textview);
                placementIcon = itemView.findViewById(R.id.item_location_icon);
            }
        }

        class ThermostatViewHolder extends RecyclerView.ViewHolder {
            View view;
            TextView label;
            TextView values;
            ImageView icon;

            ThermostatViewHolder(View itemView) {
                super(itemView);

                view = itemView;
                label = view.findViewById(R.id.item_nest_name_label);
                values = view.findViewById(R.id.item_nest_values_label);
            }
        }

        /**
         * Shared by every header view type. Each header bind sets only the title.
         */
        class HeaderHolder extends RecyclerView.ViewHolder {
            TextView titleTextView;

            HeaderHolder(View itemView) {
                super(itemView);
                titleTextView = itemView.findViewById(R.id.item_header_textview);
            }
        }

        class AddSensorButtonViewHolder extends RecyclerView.ViewHolder {
            Button addSensorButton;

            AddSensorButtonViewHolder(View itemView) {
                super(itemView);
                addSensorButton = itemView.findViewById(R.id.item_button_primary);
            }
        }

        class WorksWithNestButtonViewHolder extends RecyclerView.ViewHolder {
            ImageButton worksWithNestButton;

            WorksWithNestButtonViewHolder(View itemView) {
                super(itemView);
                worksWithNestButton = itemView.findViewById(R.id.item_button_workswithnest);
            }
        }

        /**
         * The status row's panels are looked up on every bind in bindPropertyStatus rather than
         * cached in this holder.
         */
        class PropertyStatusViewHolder extends RecyclerView.ViewHolder {
            View view;

            PropertyStatusViewHolder(View itemView) {
                super(itemView);
                view = itemView;
            }
        }

        private SensorsAdapter() {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            RecyclerView.ViewHolder viewHolder;
            // Each type gets its own holder class, and onBindViewHolder casts the holder by the
            // same type. The two switches must therefore stay in step.
            switch (viewType) {
                case VIEW_TYPE_SENSOR_ACTIVE:
                    viewHolder = new SensorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sensor, parent, false));
                    break;
                case VIEW_TYPE_SENSOR_INACTIVE:
                    viewHolder = new PlannedLocationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false));
                    break;
                case VIEW_TYPE_BUTTON_NEST:
                    viewHolder = new WorksWithNestButtonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_button_workswithnest, parent, false));
                    break;
                case VIEW_TYPE_BUTTON_ADD_SENSOR:
                    viewHolder = new AddSensorButtonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_button, parent, false));
                    break;
                case VIEW_TYPE_LABEL_SENSORS_INACTIVE:
                case VIEW_TYPE_LABEL_SENSORS_ACTIVE:
                case VIEW_TYPE_LABEL_THERMOSTATS:
                case VIEW_TYPE_LABEL_DEVICES_ACTIVE:
                    viewHolder = new HeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, parent, false));
                    break;
                case VIEW_TYPE_NEST_THERMOSTAT:
                    viewHolder = new ThermostatViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nest, parent, false));
                    break;
                case VIEW_TYPE_STATUS:
                    viewHolder = new PropertyStatusViewHolder((LayoutInflater.from(parent.getContext()).inflate(R.layout.item_property_status, parent, false)));
                    break;
                case VIEW_TYPE_WATER_SENSOR:
                    // Sensor cards are constructed directly with the activity as their context
                    // instead of being inflated into parent.
                    viewHolder = new ActiveSensorViewHolder(new WaterSensorView(getActivity()));
                    break;
                case VIEW_TYPE_WATER_SHUTOFF_VALVE:
                    viewHolder = new ActiveSensorViewHolder(new WaterShutofValveView(getActivity()));
                    break;
                case VIEW_TYPE_SMOKE_DETECTOR:
                    viewHolder = new ActiveSensorViewHolder(new SmokeDetectorView(getActivity()));
                    break;
                case VIEW_TYPE_SMART_PLUG:
                    viewHolder = new ActiveSensorViewHolder(new SmartPlugView(getActivity()));
                    break;
                case VIEW_TYPE_CONTACT_SENSOR:
                    viewHolder = new ActiveSensorViewHolder(new ContactSensorView(getActivity()));
                    break;
                case VIEW_TYPE_MOTION_SENSOR:
                    viewHolder = new ActiveSensorViewHolder(new MotionSensorView(getActivity()));
                    break;
                default:
                    viewHolder = new SensorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, parent, false));
                    break;
            }

            return viewHolder;
        }


        /**
         * All three header binds copy the title from the row object, so changing a header's text
         * means changing the field in its class.
         */
        private void bindActiveSensorsHeader(HeaderHolder holder, ActiveSensorHeader header) {
            holder.titleTextView.setText(header.title);
        }

        private void bindActiveDevicesHeader(HeaderHolder holder, ActiveDevicesHeader header) {
            holder.titleTextView.setText(header.title);
        }

        private void bindInActiveSensorsHeader(HeaderHolder holder, InactiveSensorsHeader header) {
            holder.titleTextView.setText(header.title);
        }

        private void bindAddSensorButton(AddSensorButtonViewHolder holder) {
            holder.addSensorButton.setText("Add a New Sensor");
            // The click re-checks mPlace and passes the hub generation under "is_v1_gateway" along
            // with the place.
            holder.addSensorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPlace != null) {
                        Intent intent = new Intent(getActivity(), AddSensorActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("place", mPlace);
                        bundle.putBoolean("is_v1_gateway", isV1Hub);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });

            // The button shows only for a connected hub. This is recomputed on every bind because
            // the holder is reused.
            int hubState = StateEngine.getInstance().getHubState(mGateways);
            if (hubState != HUB_EXISTS) {
                holder.addSensorButton.setVisibility(View.GONE);
            } else {
                holder.addSensorButton.setVisibility(View.VISIBLE);
            }
        }

        private void bindWorksWithNestButton(WorksWithNestButtonViewHolder holder) {
            holder.worksWithNestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // setupNest also sets needToReload, so coming back to this screen reloads
                    // every set.
                    setupNest();
                }
            });
        }

        private void bindThermostat(final ThermostatViewHolder holder, final Thermostat thermostat) {
            // Long press hides the front layer so the cell's cancel and unlink buttons can be
            // used. Cancel and unlink both bring the front layer back with a slide-in animation.
            final View nestCellFrontView = holder.view.findViewById(R.id.item_nest_front);
            // A null thermostat leaves the texts from whatever this recycled holder showed before.
            if (thermostat != null) {
                holder.label.setText(thermostat.getName());
                holder.values.setText(SensorUtil.getValuesLabelSpannable(thermostat, getActivity()));
            }
            nestCellFrontView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchNestScreen(thermostat);
                }
            });
            nestCellFrontView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.view_transition_out_right);
                    nestCellFrontView.setVisibility(View.INVISIBLE);
                    nestCellFrontView.startAnimation(animation);
                    // Returning true consumes the long press, so the click that opens the Nest
                    // screen does not also fire.
                    return true;
                }
            });
            holder.view.findViewById(R.id.item_nest_button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.view_transition_in_left);
                    nestCellFrontView.setVisibility(View.VISIBLE);
                    nestCellFrontView.startAnimation(animation);
                }
            });
            holder.view.findViewById(R.id.item_nest_button_unlink).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.view_transition_in_left);
                    nestCellFrontView.setVisibility(View.VISIBLE);
                    nestCellFrontView.startAnimation(animation);

                    // Unlinking applies to the whole place, not only this thermostat, because the
                    // request is sent with the place id.
                    showUnlinkNestConfirmationDialog();
                }
            });
        }

        private void bindPropertyStatus(PropertyStatusViewHolder holder) {
            // Shows at most one main panel, chosen by priority. No hub gives the install and buy
            // panels. Otherwise the order is a disconnected hub, then no sensors on a v2 hub, then
            // contacts not labeled, then a suspended place, then the arm status. The hub alarm
            // toggle is decided separately for every state except NO_HUB.
            try {
                StateEngine stateEngine = StateEngine.getInstance();
                final FrameLayout install_gateway = holder.view.findViewById(R.id.install_gateway);
                // Every panel is hidden first because the holder is reused and an earlier bind may
                // have shown a different one.
                install_gateway.setVisibility(View.GONE);
                FrameLayout buy_gateway = holder.view.findViewById(R.id.buy_gateway);
                buy_gateway.setVisibility(View.GONE);
                FrameLayout gateway_status = holder.view.findViewById(R.id.gateway_status);
                gateway_status.setVisibility(View.GONE);
                FrameLayout contacts_status = holder.view.findViewById(R.id.contacts_status);
                contacts_status.setVisibility(View.GONE);
                FrameLayout suspend_status = holder.view.findViewById(R.id.suspend_status);
                suspend_status.setVisibility(View.GONE);
                FrameLayout hubView = holder.view.findViewById(R.id.alarm_status);
                hubView.setVisibility(View.GONE);
                FrameLayout addSensor = holder.view.findViewById(R.id.add_sensor);
                addSensor.setVisibility(View.GONE);
                final LinearLayout armStatus = holder.view.findViewById(R.id.arm_status);
                armStatus.setVisibility(View.GONE);
                // All three states are computed from the current lists on every bind, so a rebuild
                // after a load picks up the new state.
                final int hubState = stateEngine.getHubState(mGateways);
                int contactState = stateEngine.getContactsState(mContacts);
                int sensorsState = stateEngine.getSensorsState(mSensors);

                boolean showIntruderAlarmStatus = stateEngine.intruderAlarmable(mSensors);
                if (hubState == NO_HUB) {
                    View.OnClickListener hubClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), InstallHubActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("place", mPlace);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    };
                    // Show to install gateway
                    install_gateway.findViewById(R.id.button_install_hub).setOnClickListener(hubClick);
                    install_gateway.setVisibility(View.VISIBLE);
                    // show the buy options
                    // call to buy now
                    buy_gateway.findViewById(R.id.button_buy_now).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each store button opens its store address from WallyURL in a viewer
                            // activity and then sends its own analytics event.
                            Intent intent = new Intent(Intent.ACTION_VIEW, WallyURL.getUrlToStoreFromPropertScreen());
                            startActivity(intent);
                            AppAnalytics.sendEvent(PropertyFragment1.this,
                                    getString(R.string.event_category_ui_action),
                                    getString(R.string.event_ui_action_button_press),
                                    getString(R.string.event_label_buy_at_sears));

                        }
                    });

                    buy_gateway.findViewById(R.id.wallyhomeStoreButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    WallyURL.getURLForStoreFromDashboard());
                            startActivity(intent);
                            AppAnalytics.sendEvent(PropertyFragment1.this,
                                    getString(R.string.event_category_ui_action),
                                    getString(R.string.event_ui_action_button_press),
                                    getString(R.string.event_label_buy_at_wallyhome));
                        }
                    });

                    buy_gateway.findViewById(R.id.searsStoreButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    WallyURL.getURLForSearsStore());
                            startActivity(intent);
                            AppAnalytics.sendEvent(PropertyFragment1.this,
                                    getString(R.string.event_category_ui_action),
                                    getString(R.string.event_ui_action_button_press),
                                    getString(R.string.event_label_buy_at_sears));
                        }
                    });

                    buy_gateway.findViewById(R.id.sywStoreButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    WallyURL.getURLForSywFromStore());
                            startActivity(intent);
                            AppAnalytics.sendEvent(PropertyFragment1.this,
                                    getString(R.string.event_category_ui_action),
                                    getString(R.string.event_ui_action_button_press),
                                    getString(R.string.event_label_buy_at_syw));
                        }
                    });
                    buy_gateway.setVisibility(View.VISIBLE);
                } else {
                    // Becomes true if any gateway reports a buzzer. The loop checks every gateway
                    // without stopping early.
                    boolean isGatewayBuzzerAvailable = false;
                    for (Gateway gateway : mGateways) {
                        if (gateway.getHasBuzzer() == true) {
                            isGatewayBuzzerAvailable = true;
                        }
                    }

                    if (hubState == HUB_DISCONNECTED) {
                        // show the message to reconnect the gateway
                        gateway_status.setVisibility(View.VISIBLE);
                        // On a v2 hub, the settings button opens the hub install screen. On a v1
                        // hub the button is hidden and the hub image switches to the disconnected
                        // drawable.
                        if (isV1Hub == false) {
                            gateway_status.findViewById(R.id.button_hub_settings).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), InstallHubActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("place", mPlace);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });

                        } else {
                            // hide the hub settings button for v1 hubs
                            gateway_status.findViewById(R.id.button_hub_settings).setVisibility(View.GONE);
                            ((ImageView) gateway_status.findViewById(R.id.imageview_hub)).setImageResource(R.drawable.gateway_disconnected);
                        }
                    } else if (sensorsState == NO_SENSORS && isV1Hub == false) {
                        // show that no sensors are added
                        // and let the add sensor button open the add sensor screen
                        addSensor.setVisibility(View.VISIBLE);
                        // This button passes the same extras as the add-sensor row: the place and
                        // "is_v1_gateway".
                        addSensor.findViewById(R.id.button_add_sensor).
                                setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (mPlace != null) {
                                            Intent intent = new Intent(getActivity(),
                                                    AddSensorActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putBoolean("is_v1_gateway", isV1Hub);
                                            bundle.putSerializable("place", mPlace);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                    }

                                });
                    } else if (contactState == CONTACT_NOT_LABELED) {
                        // contacts need attention, open the contacts screen on click
                        contacts_status.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // ContactsActivity receives only the place id, under "place_id".
                                Intent contactsIntent = new Intent(getActivity(), ContactsActivity.class);
                                contactsIntent.putExtra("place_id", mPlace.getId());
                                startActivity(contactsIntent);
                            }
                        });
                        contacts_status.setVisibility(View.VISIBLE);
                    } else if (Boolean.TRUE.equals(mPlace.getSuspended())) {
                        // suspended place, open the property screen on click
                        suspend_status.findViewById(R.id.item_row_container).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // PropertyActivity also receives only the place id under
                                // "place_id", here through a Bundle.
                                Intent placeEditIntent = new Intent(getActivity(), PropertyActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("place_id", mPlace.getId());
                                placeEditIntent.putExtras(bundle);
                                startActivity(placeEditIntent);
                            }
                        });

                        suspend_status.setVisibility(View.VISIBLE);
                    } else if (showIntruderAlarmStatus) {
                        // The icon and text reflect mPlace.getArmedEnabled() at bind time. After a
                        // successful save, handleArmStatus updates them in place.
                        armStatus.setVisibility(View.VISIBLE);
                        AppCompatImageView iconView = armStatus.findViewById(R.id.arm_status_icon);
                        iconView.setImageResource(mPlace.getArmedEnabled() ? R.drawable.ic_armed : R.drawable.ic_disarm);
                        TextView value = armStatus.findViewById(R.id.arm_status_value);
                        value.setText(mPlace.getArmedEnabled() ? "Armed" : "Disarmed");
                        armStatus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                handleArmStatus(armStatus);
                            }
                        });
                    }

                    // if a gateway has a buzzer show the alarm toggle
                    if (isGatewayBuzzerAvailable) {
                        final AppCompatCheckBox mGatewayAlarmCheckBox = hubView.findViewById(R.id.selector_toggle_gateway_alarm);
                        // The stored buzzer state is applied before this bind attaches its
                        // listener (an earlier bind's listener is dropped first), so loading the
                        // row does not count as a user toggle.
                        mGatewayAlarmCheckBox.setOnCheckedChangeListener(null);
                        mGatewayAlarmCheckBox.setChecked(mPlace.getBuzzerEnabled());
                        mGatewayAlarmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Saves only while the box is enabled. This skips the revert made
                                // during a failed save, because the box is disabled at that
                                // moment.
                                if (mGatewayAlarmCheckBox.isEnabled()) {
                                    saveGatewayAlarmPreference(mGatewayAlarmCheckBox);
                                }
                            }
                        });
                        hubView.setVisibility(View.VISIBLE);
                        // only v2 hubs open the hub settings
                        if (isV1Hub == false) {
                            hubView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(getActivity(), HubSettingsActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("place", mPlace);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            ((ImageView) hubView.findViewById(R.id.imageView)).setImageResource(R.drawable.gateway);
                            ((TextView) hubView.findViewById(R.id.titleTextView)).setText("Hub Alarm");
                        }
                    }
                }
            } catch (Exception exception) {
                // An exception while binding is printed, and the row keeps whatever panels were
                // set up before it.
                exception.printStackTrace();
            }
        }

        private boolean hasDevices() {
            if (mSensors == null || mSensors.size() == 0) {
                return false;
            }

            boolean hasDevice = false;
            for (Sensor sensor : mSensors) {
                if (WallyUtil.getInstance().isWaterShutoffValve(sensor) ||
                        WallyUtil.getInstance().isSmartPlug(sensor) ||
                        WallyUtil.getInstance().isSmokeDetector(sensor)) {
                    hasDevice = true;
                    break;
                }
            }
            return hasDevice;
        }

        private void bindActiveSensor(final ActiveSensorViewHolder holder, int position) {
            // Reads the sensor from itemsList by position instead of taking it as an argument the
            // way the other binds do.
            final Sensor sensor = (Sensor) itemsList.get(position);
            // A null suspended flag counts as not suspended.
            holder.view.setData(sensor, mPlace.getSuspended() != null && mPlace.getSuspended());
            // Arm status is set only for sensors with contact functionality on places that are not
            // suspended. A null armed flag counts as disarmed.
            if (SensorUtil.isContactFunctionalityEnabled(sensor) && !Boolean.TRUE.equals(mPlace.getSuspended())) {
                holder.view.setArmStatus(mPlace.getArmedEnabled() != null && mPlace.getArmedEnabled());
            }
            ((ViewGroup) holder.view).findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens SensorActivity with "sensor_activation" true, the sensor, the place
                    // and the place id. Planned locations send false under the same key to the
                    // add-sensor screen instead.
                    Intent intent = new Intent(getActivity(), SensorActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("sensor_activation", true);
                    bundle.putSerializable("sensor", sensor);
                    bundle.putSerializable("place", mPlace);
                    bundle.putString("place_id", mPlace.getId());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        private void bindPlannedLocation(PlannedLocationViewHolder holder, final Location location) {
            // Joins appliance, floor and room, adding a space after each part only when the text
            // so far is non-empty. For example, "Fridge", "2" and "Kitchen" give "Fridge 2
            // Kitchen".
            StringBuilder locationTextBuilder = new StringBuilder();
            locationTextBuilder.append(location.getAppliance());
            if (locationTextBuilder.length() > 0) {
                locationTextBuilder.append(" ");
            }

            locationTextBuilder.append(location.getFloor());
            if (locationTextBuilder.length() > 0) {
                locationTextBuilder.append(" ");
            }

            locationTextBuilder.append(location.getRoom());
            holder.placement.setText(locationTextBuilder.toString());

            // The icon follows the first gateway. A v2 hub uses the "FourInOneSensor" icon, and
            // any other hub or no gateway at all uses "WaterSensorDualRadio".
            boolean isV2Hub = (mGateways != null && mGateways.size() > 0 && WallyUtil.getInstance().isV2Gateway(mGateways.get(0)));
            holder.placementIcon.setColorFilter(getResources().getColor(R.color.gray));
            holder.placementIcon.setImageDrawable(location.getIcon(getActivity(), isV2Hub ? "FourInOneSensor" : "WaterSensorDualRadio"));
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Hub state is read at click time from the current mGateways, not from the
                    // state when the row was bound.
                    int hubState = StateEngine.getInstance().getHubState(mGateways);
                    if (hubState == HUB_EXISTS) {
                        Intent intent = new Intent(getActivity(), AddSensorActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("is_v1_gateway", isV1Hub);
                        bundle.putBoolean("sensor_activation", false);
                        if (location != null) {
                            bundle.putSerializable("location", location);
                        }

                        bundle.putString("place_id", mPlace.getId());
                        if (mPlace != null) {
                            bundle.putSerializable("place", mPlace);
                        }

                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        String title;
                        String message;

                        // Every state other than HUB_EXISTS and HUB_DISCONNECTED gets the no-hub
                        // message.
                        if (hubState == HUB_DISCONNECTED) {
                            title = "Hub Offline";
                            message = "Please reconnect your hub and then try again.";
                        } else {
                            title = "No Hub detected";
                            message = "Add a hub in order to activate your sensor.";
                        }

                        //show warning user needs hub the sensor activation
                        AlertDialog hubPopup = new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).create();
                        hubPopup.show();
                    }
                }
            });


            // The delete icon sends the delete request immediately, with no confirmation dialog.
            holder.view.findViewById(R.id.delete_location_image_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteLocation(location);
                }
            });
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            switch (getItemViewType(position)) {
                case VIEW_TYPE_SENSOR_ACTIVE:
                    break;
                // The casts rely on getItemViewType having chosen the type from the same item, so
                // each item is cast to the class that produced its type.
                case VIEW_TYPE_SENSOR_INACTIVE:
                    bindPlannedLocation((PlannedLocationViewHolder) holder, (Location) itemsList.get(position));
                    break;
                case VIEW_TYPE_NEST_THERMOSTAT:
                    bindThermostat((ThermostatViewHolder) holder, (Thermostat) itemsList.get(position));
                    break;
                case VIEW_TYPE_BUTTON_NEST:
                    bindWorksWithNestButton((WorksWithNestButtonViewHolder) holder);
                    break;
                case VIEW_TYPE_BUTTON_ADD_SENSOR:
                    bindAddSensorButton((AddSensorButtonViewHolder) holder);
                    break;
                case VIEW_TYPE_LABEL_SENSORS_INACTIVE:
                    bindInActiveSensorsHeader((HeaderHolder) holder, (InactiveSensorsHeader) itemsList.get(position));
                    break;
                case VIEW_TYPE_LABEL_DEVICES_ACTIVE:
                    bindActiveDevicesHeader((HeaderHolder) holder, (ActiveDevicesHeader) itemsList.get(position));
                    break;
                case VIEW_TYPE_LABEL_SENSORS_ACTIVE:
                    bindActiveSensorsHeader((HeaderHolder) holder, (ActiveSensorHeader) itemsList.get(position));
                    break;
                case VIEW_TYPE_STATUS:
                    bindPropertyStatus((PropertyStatusViewHolder) holder);
                    break;
                case VIEW_TYPE_LABEL_THERMOSTATS:
                    break;
                case VIEW_TYPE_WATER_SENSOR:
                case VIEW_TYPE_WATER_SHUTOFF_VALVE:
                case VIEW_TYPE_SMOKE_DETECTOR:
                case VIEW_TYPE_CONTACT_SENSOR:
                case VIEW_TYPE_MOTION_SENSOR:
                case VIEW_TYPE_SMART_PLUG:
                    bindActiveSensor((ActiveSensorViewHolder) holder, position);
                    break;
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Counts the list that notifyItems last swapped in, which is empty until the first
            // build finishes.
            return itemsList.size();
        }

        @Override
        public int getItemViewType(int position) {

            int viewType = 0;
            if (itemsList.size() <= 0 || itemsList.size() >= position) {
                viewType = VIEW_TYPE_INVALID;
            }

            // Sensors are typed by their hardware type string. The listed names choose a card
            // view, and any other name falls to VIEW_TYPE_SENSOR_ACTIVE. For example,
            // "PirMotionSensor" gives VIEW_TYPE_MOTION_SENSOR (15) and "SmokeDetector" gives
            // VIEW_TYPE_SMOKE_DETECTOR (16).
            if (itemsList.get(position) instanceof Sensor) {
                Sensor sensor = (Sensor) itemsList.get(position);
                switch (sensor.getHardwareType()) {
                    case "FourInOneSensor":
                    case "WaterSensorDualRadio":
                    case "WaterSensor":
                    case "GenericWaterSensor":
                    case "GenericTemperatureSensor":
                        viewType = VIEW_TYPE_WATER_SENSOR;
                        break;
                    case "WaterShutoffValve":
                    case "GenericWaterShutoffValve":
                        viewType = VIEW_TYPE_WATER_SHUTOFF_VALVE;
                        break;
                    case "GenericContactSensor":
                        viewType = VIEW_TYPE_CONTACT_SENSOR;
                        break;
                    case "GenericMotionSensor":
                    case "PirMotionSensor":
                        viewType = VIEW_TYPE_MOTION_SENSOR;
                        break;
                    case "GenericSmartPlug":
                    case "SmartPlug":
                        viewType = VIEW_TYPE_SMART_PLUG;
                        break;
                    case "SmokeDetector":
                        viewType = VIEW_TYPE_SMOKE_DETECTOR;
                        break;
                    default:
                        viewType = VIEW_TYPE_SENSOR_ACTIVE;
                        break;
                }
            } else if (itemsList.get(position) instanceof ActiveSensorHeader) {
                // The remaining rows are typed by class. An item of any other class keeps the
                // value set before these checks.
                viewType = VIEW_TYPE_LABEL_SENSORS_ACTIVE;
            } else if (itemsList.get(position) instanceof InactiveSensorsHeader) {
                viewType = VIEW_TYPE_LABEL_SENSORS_INACTIVE;
            } else if (itemsList.get(position) instanceof Location) {
                viewType = VIEW_TYPE_SENSOR_INACTIVE;
            } else if (itemsList.get(position) instanceof AddSensorButton) {
                viewType = VIEW_TYPE_BUTTON_ADD_SENSOR;
            } else if (itemsList.get(position) instanceof WorksWithNestButton) {
                viewType = VIEW_TYPE_BUTTON_NEST;
            } else if (itemsList.get(position) instanceof Thermostat) {
                viewType = VIEW_TYPE_NEST_THERMOSTAT;
            } else if (itemsList.get(position) instanceof PlaceData) {
                viewType = VIEW_TYPE_STATUS;
            } else if (itemsList.get(position) instanceof ActiveDevicesHeader) {
                viewType = VIEW_TYPE_LABEL_DEVICES_ACTIVE;
            }

            return viewType;
        }
    }


    /**
     * Sends a Place carrying only the inverted armed flag. On success it flips mPlace to match,
     * updates the arm panel in place and rebuilds the rows so the sensor cards show the new arm
     * status. On failure nothing local changes, so the panel keeps showing the old state.
     */
    private void handleArmStatus(final LinearLayout armStatus) {
        Place updatePlace = new Place();
        updatePlace.setArmedEnabled(!mPlace.getArmedEnabled());
        Gson gson = new Gson();
        final JsonObject placeJson = new JsonParser().parse(gson.toJson(updatePlace)).getAsJsonObject();
        ServiceManager.getInstance().savePlace(new RequestListener<Response>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                showToast("Failed to enable Arm., please try again.");
                spiceException.printStackTrace();
            }

            @Override
            public void onRequestSuccess(Response responsePlace) {
                // The local flip happens only after the server accepts the change, so mPlace
                // changes only with a saved value.
                mPlace.setArmedEnabled(!mPlace.getArmedEnabled());
                final AppCompatImageView iconView = armStatus.findViewById(R.id.arm_status_icon);
                iconView.setImageResource(mPlace.getArmedEnabled() ? R.drawable.ic_armed : R.drawable.ic_disarm);
                final TextView value = armStatus.findViewById(R.id.arm_status_value);
                value.setText(mPlace.getArmedEnabled() ? "Armed" : "Disarmed");
                notifyItems();
                showToast("Arm " + (mPlace.getArmedEnabled() ? "enabled" : "disabled"));
            }
        }, mPlace.getId(), placeJson);
    }

    private void handleArmClick() {
        boolean armed = mPlace.getArmedEnabled();
    }
}
