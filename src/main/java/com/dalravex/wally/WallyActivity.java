package com.dalravex.wally;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.fragments.AccountFragment;
import com.dalravex.wally.fragments.ActivitiesFragment;
import com.dalravex.wally.fragments.DashboardFragment;
import com.dalravex.wally.fragments.StoreFragment;
import com.dalravex.wally.fragments.SupportFragment;
import com.dalravex.wally.model.Client;
import com.dalravex.wally.model.Count;
import com.dalravex.wally.model.Message;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.model.PushNotification;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.Constants;
import com.dalravex.wally.util.PreferenceUtil;
import com.dalravex.wally.util.WallyUtil;
import com.dalravex.wally.util.events.Event;
import com.dalravex.wally.util.events.EventType;
import com.dalravex.wally.util.events.ShowActivityScreenEvent;
import com.dalravex.wally.util.events.ShowDashboardScreenEvent;
import com.dalravex.wally.websockets.WebSocketService;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

import retrofit.client.Response;

/**
 * Main activity
 */
public class WallyActivity extends AuthenticatedActivity implements NavigationView.OnNavigationItemSelectedListener {
	Toolbar toolbar;
	AppBarLayout appBar;
	NavigationView navigationView;
	/**
	 * Holds a drawer menu item id, not a position. 0 means no item has been chosen yet. It is
	 * saved across recreation in onSaveInstanceState.
	 */
	private int currentMenuSelectionIndex = 0;
	public static final String     TAG                 = "WallyActivity";
	GoogleCloudMessaging           gcm;
	String                         regid;
	Context                        context;
	/**
	 * Retry delay in milliseconds, shared by GCM registration and the add-client request. It
	 * doubles each time a retry starts (1000, 2000, 4000, ...) and goes back to 1000 on success.
	 */
	long                           clientRegistrationRetryInterval  = 1000;
	private Bus                    eventBus = BusProvider.getInstance();
	private ShowDashboardScreenEventHandler showDashboardEventHandler;
	private ShowActivityScreenEventHandler showActivityScreenEventHandler;
	// Listens for messages broadcast by the websockets service.
  BroadcastReceiver messagesBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The extra key must match the one the websocket service puts on its broadcast.
      Message message = (Message) intent.getExtras()
          .getSerializable("com.dalravex.wally.websockets.WebSocketService.EXTRA_MESSAGE");
      // Forward the message via the global event bus.
      BusProvider.getInstance().post(new Event(EventType.MESSAGE_RECEIVED, message));
    }
  };
  // Handles websockets service lifecycle events.
  private ServiceConnection webSocketsServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      WebSocketService.WebSocketServiceBinder binder = (WebSocketService.WebSocketServiceBinder) service;
      // Binding only keeps the service running while this activity exists. The service instance is
      // not kept.
      binder.getService();
    }
  };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wally);

		// Get toolbar.
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Setup navigation drawer.
		context = getApplicationContext();
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.setDrawerIndicatorEnabled(true);
		toggle.syncState();

		navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		// Get app bar.
		appBar = findViewById(R.id.appbar_main);
		// Check whether we have a valid Google Play Services APK
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(context);
			regid = getRegistrationId();
			// Empty means nothing is stored or the app version changed. Only then does a new
			// registration start.
			if (regid.isEmpty()) {
				// Reset retry interval to 1 second.
				clientRegistrationRetryInterval = 1000;
				registerInBackground();
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}

		// Set the app bar title to match the fragment shown after back stack changes.
		getSupportFragmentManager()
			.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
				@Override
				public void onBackStackChanged() {
					// Keeps the toolbar title in step with whatever fragment is now in the
					// container.
					setTitle(getSupportFragmentManager().findFragmentById(R.id.container));
					appBar.setExpanded(true);
				}
			});

		// Check whether the user has tapped on a push notification. If yes, show notifications activity.
		if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("notification") != null) {
		  // Send analytics event.
		  try {
        PushNotification pushNotification = (PushNotification) getIntent().getExtras().getSerializable("notification");
        // Only a non-empty type is switched on. Any exception here is logged so that analytics
        // problems never stop the notification screen from opening.
        if (pushNotification != null && StringUtils.isNotEmpty(pushNotification.getType())) {
          switch (pushNotification.getNotificationType()) {
            case SNUPIPushNotificationTypeAlarm:
              AppAnalytics.sendEvent(this,
                  getString(R.string.event_category_ui_action),
                  getString(R.string.event_push_notification_tapped),
                  getString(R.string.event_push_notification_alarm));
              break;
            case SNUPIPushNotificationTypeLink:
              AppAnalytics.sendEvent(this,
                  getString(R.string.event_category_ui_action),
                  getString(R.string.event_push_notification_tapped),
                  getString(R.string.event_push_notification_link));
              break;
            case SNUPIPushNotificationTypeSensor:
              AppAnalytics.sendEvent(this,
                  getString(R.string.event_category_ui_action),
                  getString(R.string.event_push_notification_tapped),
                  getString(R.string.event_push_notification_sensor));
              break;
            case SNUPIPushNotificationTypePromo:
              AppAnalytics.sendEvent(this,
                  getString(R.string.event_category_ui_action),
                  getString(R.string.event_push_notification_tapped),
                  getString(R.string.event_push_notification_promo));
              break;
            case SNUPIPushNotificationTypeOther:
              AppAnalytics.sendEvent(this,
                  getString(R.string.event_category_ui_action),
                  getString(R.string.event_push_notification_tapped),
                  getString(R.string.event_push_notification_other));
              break;
          }
        }
      } catch (Exception e) {
		    Crashlytics.logException(e);
      }
			
			Intent intent = new Intent(this, NotificationActivity.class);
			// The extras are forwarded whole, so the notification screen receives the same
			// "notification" payload.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(getIntent().getExtras());
			startActivity(intent);
		}
		// Set current toolbar menu selection.
		if (savedInstanceState == null || savedInstanceState.getInt("navigation_menu_index") == 0) {
		  showDashboardScreen();
			navigationView.setCheckedItem(R.id.nav_dashboard);
			ServiceManager.getInstance().getAlarmedActivityCountForAccount(new AlarmedActivityCountRequestListener());
		} else {
			currentMenuSelectionIndex = savedInstanceState.getInt("navigation_menu_index");
			// Reapplies the saved drawer selection so the same screen is shown after recreation.
			onNavigationDrawerItemSelected();
		}

		// Bind to websocket client service.
    bindWebSocketService();

    // Register to listen for broadcasts from websockets service.
    IntentFilter messagesFilter = new IntentFilter("com.dalravex.wally.websockets.WebSocketService.MESSAGE_RECEIVED");

    // Paired with the unregister call in onDestroy.
    LocalBroadcastManager.getInstance(this).registerReceiver(messagesBroadcastReceiver, messagesFilter);
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
		  super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the menu item id. onCreate treats 0 as "show dashboard".
		outState.putInt("navigation_menu_index", currentMenuSelectionIndex);
	}

	@Override
  protected void onPause() {
	  super.onPause();
	  // The handlers are registered only between onResume and onPause, so bus events switch
	  // screens only while this activity is in the foreground.
	  eventBus.unregister(showDashboardEventHandler);
	  eventBus.unregister(showActivityScreenEventHandler);
  }

	@Override
  protected void onResume() {
    super.onResume();
    showDashboardEventHandler = new ShowDashboardScreenEventHandler();
    // Fresh handler objects are created on each resume so every register has a matching unregister
    // of the same instance.
    showActivityScreenEventHandler = new ShowActivityScreenEventHandler();
	  eventBus.register(showDashboardEventHandler);
    eventBus.register(showActivityScreenEventHandler);
    // The container may have changed while paused, so the title is refreshed.
    setTitle(getSupportFragmentManager().findFragmentById(R.id.container));
  }

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		int showing = currentMenuSelectionIndex;
		currentMenuSelectionIndex = item.getItemId();
		onNavigationDrawerItemSelected();
		// Invite Friends opens its own activity, so the saved index keeps naming the screen shown here.
		if (item.getItemId() == R.id.nav_invite) currentMenuSelectionIndex = showing;
		return true;
	}

	/**
	 * Sets the title for given fragment in the activity toolbar.
	 * @param fragment Fragment instance whose title needs to be set.
	 */
	private void setTitle(Fragment fragment) {
		String title = getString(R.string.app_name);
		// An empty container or an unlisted fragment keeps the app name as the title.
		if (fragment != null && fragment instanceof DashboardFragment) {
			title = "DASHBOARD";
		} else if (fragment != null && fragment instanceof AccountFragment) {
			title = "SETTINGS";
		} else if (fragment != null && fragment instanceof ActivitiesFragment) {
			title = "EVENTS";
		} else if (fragment != null && fragment instanceof SupportFragment) {
			title = "SUPPORT";
		} else if (fragment != null && fragment instanceof StoreFragment) {
			title = "BUY";
		}
		toolbar.setTitle(title);
	}

	/**
	 * Invoked when the user selects an item in the navigation drawer.
	 */
	private boolean onNavigationDrawerItemSelected() {
		appBar.setExpanded(true);
		// Unknown ids show nothing new, but the drawer still closes and the selection is still
		// reported as handled.
		switch (currentMenuSelectionIndex) {
			case R.id.nav_dashboard:
        showDashboardScreen();
				break;
			case R.id.nav_events:
				showActivityScreen();
				break;
			case R.id.nav_settings:
			  showAccountScreen();
				break;
			case R.id.nav_support:
			  showSupportScreen();
				break;
			case R.id.nav_shop:
			  showStoreScreen();
				break;
			case R.id.nav_invite:
			  startActivity(new Intent(this, ReferralActivity.class));
				break;
		}
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	/**
	 * Shows home screen.
	 */
	private void showDashboardScreen() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment fragment = fragmentManager.findFragmentByTag("DashboardFragment");
    if (fragment == null) {
      // Check for places passed in with the intent.
      try {
        // The activity may have been started without extras. The resulting exception falls back to
        // a dashboard without places.
        ArrayList<Place> places = (ArrayList<Place>) getIntent().getExtras().getSerializable("places");
        if (places != null) {
          fragment = DashboardFragment.newInstance(places);
        } else {
          fragment = DashboardFragment.newInstance();
        }
      } catch (Exception e) {
        // Fall back to a dashboard without places if no data is supplied.
        fragment = DashboardFragment.newInstance();
      }
    } else if (fragmentManager.getBackStackEntryCount() > 0) {
      // Fragment is already present. Remove backstack and show home screen.
      fragmentManager.popBackStackImmediate();
      return;
    }

    // Show the fragment.
    fragmentManager.beginTransaction()
      .replace(R.id.container, fragment, "DashboardFragment").commit();
	}

	/**
	 * Shows activities screen.
	 */
	private void showActivityScreen() {
	  FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment fragment = fragmentManager.findFragmentByTag("ActivitiesFragment");
    // If this screen is already shown, nothing changes.
    if (fragment == null) {
      fragment = ActivitiesFragment.newInstance();
      // Check whether back stack can be popped.
      if (fragmentManager.getBackStackEntryCount() > 0) {
        // Removes the screen currently above the dashboard first, so these show methods keep at
        // most one entry on the back stack.
        fragmentManager.popBackStackImmediate();
      }
      // Add the fragment to back stack.
      fragmentManager.beginTransaction()
        .add(R.id.container, fragment, "ActivitiesFragment").addToBackStack(null).commit();
    }
  }

	/**
	 * Shows account settings screen.
	 */
	private void showAccountScreen() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment fragment = fragmentManager.findFragmentByTag("AccountFragment");
    if (fragment == null) {
      fragment = AccountFragment.newInstance();
      // Check whether back stack can be popped.
      if (fragmentManager.getBackStackEntryCount() > 0) {
        fragmentManager.popBackStackImmediate();
      }
      // Add the fragment to back stack.
      fragmentManager.beginTransaction()
        .add(R.id.container, fragment, "AccountFragment").addToBackStack(null).commit();
    }
  }
	
	/**
   * Shows support screen.
   */
  private void showSupportScreen() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment fragment = fragmentManager.findFragmentByTag("SupportFragment");
    if (fragment == null) {
      fragment = SupportFragment.newInstance();
      // Check whether back stack can be popped.
      if (fragmentManager.getBackStackEntryCount() > 0) {
        fragmentManager.popBackStackImmediate();
      }
      // Add the fragment to back stack.
      fragmentManager.beginTransaction()
        .add(R.id.container, fragment, "SupportFragment").addToBackStack(null).commit();
    }
  }
  
  /**
   * Shows store screen.
   */
  private void showStoreScreen() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment fragment = fragmentManager.findFragmentByTag("StoreFragment");
    if (fragment == null) {
      fragment = StoreFragment.newInstance();
      // Check whether back stack can be popped.
      if (fragmentManager.getBackStackEntryCount() > 0) {
        fragmentManager.popBackStackImmediate();
      }
      // Add the fragment to back stack.
      fragmentManager.beginTransaction()
        .add(R.id.container, fragment, "StoreFragment").addToBackStack(null).commit();
    }
  }

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 *
	 * @return registration ID, or empty string if there is no existing
	 * registration ID.
	 */
	private String getRegistrationId() {
		// An empty default means no registration has been saved.
		String registrationId = PreferenceUtil.getInstance().getString(context, "gcm_property_registration_id", "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = PreferenceUtil.getInstance().getInt(context, "gcm_property_app_version", Integer.MIN_VALUE);
		int currentVersion = WallyUtil.getInstance().getAppVersion(getApplicationContext());
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Check if the device has valid google play services version installed.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			// The dialog is offered only when the user can resolve the problem. Either way, GCM
			// setup is skipped for this launch.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, Constants.GCM_PLAY_SERVICES_RESOLUTION_REQUEST)
					.show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Registers the application with GCM servers asynchronously. Stores the registration ID and the
   * app versionCode in the application's shared preferences.
	 */
	private void registerInBackground() {
		// Runs off the main thread because GCM registration performs network I/O.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = null;
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered.";
					// Reset retry interval to 1 second.
					clientRegistrationRetryInterval = 1000;
					// Notify the server about the new registration.
					sendRegistrationIdToServer();
				} catch (IOException ex) {
					msg = null;
					// Clear gcm instance and registration ID so the next attempt starts fresh.
					gcm = null;
					regid = null;
				}
				return msg;
			}
			@Override
			protected void onPostExecute(String msg) {

				// A null message means registration threw. Another attempt is scheduled after the
				// current delay.
				if (msg == null) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
              registerInBackground();
							// The delay doubles after the retry is launched, so waits run 1 s, 2
							// s, 4 s, and so on.
							clientRegistrationRetryInterval *= 2; // Exponential backoff for registration retry.
						}
					}, clientRegistrationRetryInterval);
				} else {
					Log.d(TAG, msg);
				}
			}
		}.execute(null, null, null);
	}

	/**
	 * Sends the registration ID to the Wally server.
	 */
	private void sendRegistrationIdToServer() {
		Client client = new Client();
		client.setApp("com.dalravex.wally");
		client.setAppVersion(WallyApplication.getAppVersion());
		client.setClientType("gcm");
		client.setModel(WallyUtil.getInstance().getDeviceName());
		client.setSystem("Android OS, " + android.os.Build.VERSION.RELEASE);
		client.setHw(Build.HARDWARE);
		client.setDevice(WallyUtil.getInstance().getDeviceId(getApplicationContext()));
		client.setClientId(WallyUtil.getInstance().getClientId(getApplicationContext()));
		client.setLabel(WallyUtil.getInstance().getDeviceNameSetByUser());
		client.setToken(regid);
		// Convert java object to JSON and send the request.
		Gson gson = new Gson();
		String from = gson.toJson(client);
		// Serialized with Gson and parsed back because addClient takes a JsonObject.
		JsonObject jsonClient = new JsonParser().parse(from).getAsJsonObject();
		ServiceManager.getInstance().addClient(new AddClientRequestListener(), jsonClient);
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * @param registrationId registration ID
	 */
	private void storeRegistrationId(String registrationId) {
		// The version is saved alongside the ID so that getRegistrationId can detect an app
		// update.
		int appVersion = WallyUtil.getInstance().getAppVersion(getApplicationContext());
		PreferenceUtil.getInstance().saveString(context, "gcm_property_registration_id", registrationId);
		PreferenceUtil.getInstance().saveInt(context, "gcm_property_app_version", appVersion);
	}

	/**
   * Called when server request to add client for push notifications is complete.
   */
  class AddClientRequestListener implements RequestListener<Response> {
    @Override
    public void onRequestFailure(SpiceException spiceException) {
      spiceException.printStackTrace();
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          sendRegistrationIdToServer();
          // Uses the same doubling delay as GCM registration.
          clientRegistrationRetryInterval *= 2; // Exponential backoff for registration retry.
        }
      }, clientRegistrationRetryInterval);
    }
    @Override
    public void onRequestSuccess(Response result) {
      // Persisting only after the server accepts the client means a stored ID is one the server
      // already knows.
      storeRegistrationId(regid);
      // Reset retry interval.
      clientRegistrationRetryInterval = 1000;
    }
  }

  /**
   * Called when data request for getting count of alarmed activities is complete.
   */
  class AlarmedActivityCountRequestListener implements RequestListener<Count> {
    @Override
    public void onRequestFailure(SpiceException spiceException) {
      spiceException.printStackTrace();
    }
    @Override
    public void onRequestSuccess(Count result) {
      Integer count = result.getCount();
      MenuItem eventsItem = navigationView.getMenu().findItem(R.id.nav_events);
      // Relies on the events menu item having an action view containing textview_count.
      TextView countLabel = MenuItemCompat.getActionView(eventsItem).findViewById(R.id.textview_count);
      // Null, zero or negative counts hide the badge. Counts above 99 are capped in the label,
      // e.g. 150 shows "99⁺".
      if (count == null || count <= 0) {
        countLabel.setVisibility(View.GONE);
      } else {
        countLabel.setVisibility(View.VISIBLE);
        countLabel.setText((count <= 99) ? count.toString() : "99⁺");
      }
    }
  }

  /**
   * A separate object is used so it can be registered on resume and unregistered on pause.
   */
  class ShowDashboardScreenEventHandler {
    @Subscribe
    public void onShowDashboardScreenEvent(ShowDashboardScreenEvent showDashboardScreenEvent) {
      showDashboardScreen();
    }
  }

  class ShowActivityScreenEventHandler {
    @Subscribe
    public void onShowActivityScreenEvent(ShowActivityScreenEvent showActivityScreenEvent) {
      showActivityScreen();
    }
  }
  private void bindWebSocketService() {
    Intent intent = new Intent(this, WebSocketService.class);
    // BIND_AUTO_CREATE starts the service if it is not running. The binding is released in
    // onDestroy.
    bindService(intent, webSocketsServiceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unbind from the bound service.
    unbindService(webSocketsServiceConnection);
    // Stop listening for messages.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(messagesBroadcastReceiver);
  }
}
