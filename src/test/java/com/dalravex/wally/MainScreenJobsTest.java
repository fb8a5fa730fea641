/*
 * Robolectric tests that drive the signed-in main screen as a user would, checking shown text, the
 * intents sent outside the app, and the event bus. Most tests sign in through dashboard(), then
 * move by tapping text or drawer items. The helpers supply what Robolectric does not do by itself.
 * frames() advances the main looper and draws the window so that animations progress, and drawer()
 * and pullToRefresh() build on it. navigate() hands an address to a WebView's client as a page
 * would. Intents sent outside are read from host.outside, whose last entry is the newest.
 */
package com.dalravex.wally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalravex.wally.fragments.DashboardFragment;
import com.dalravex.wally.model.PushNotification;
import com.dalravex.wally.services.WallyRetrofitSpiceService;
import com.dalravex.wally.testing.AppTest;
import com.dalravex.wally.testing.StandIn;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.events.Event;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.Set;

/** The main screen's jobs: dashboard, events, settings, shop, support, offer, web pages, referral. */
public class MainScreenJobsTest extends AppTest {

    // ---- jobs --------------------------------------------------------------------------------

    @Test
    public void theDashboardShowsThePlacesHubSensorsAndDevicesAndAPullReloadsThem() {
        WallyActivity wally = dashboard();
        assertTrue(host.shows("Home"));
        assertTrue(host.shows("Hub Siren"));
        assertTrue(host.shows("Dishwasher Main Floor Kitchen"));
        assertTrue(host.shows("69°F / 45%"));
        // The device rows lie below the first screenful, so the list is scrolled to its last row
        // to have them laid out before they are looked for.
        scrollDashboardTo(-1);
        assertTrue(host.shows("Devices"));
        assertTrue(host.shows("Main Water Line"));
        assertTrue(host.shows("Sump Pump"));

        // The hub is marked offline before the pull, so the reload has a change to show.
        StandIn.control("POST", "hubs/A1-B2-C3-D4-E5-F6", "{\"offline\": true}");
        // The list goes back to row 0 because a pull only starts a refresh while the list is at
        // its top.
        scrollDashboardTo(0);
        pullToRefresh(wally.findViewById(R.id.swipe_container));
        host.await("the offline hub's panel", () -> host.shows("Reconnect Hub"));
    }

    @Test
    public void aRotatedDashboardLeavesOnlyTheNewOneOnTheBus() {
        dashboard();
        host.recreate();
        host.await("the dashboard again", () -> host.shows("Water Heater"));
        // The bus's private handler map is read by field name. After the rotation, the old
        // fragment's handler must be gone, leaving exactly one DashboardFragment target for Event.
        Map<Class<?>, Set<?>> handlers = ReflectionHelpers.getField(BusProvider.getInstance(), "handlersByType");
        assertEquals(1, handlers.get(Event.class).stream().filter(h -> ReflectionHelpers.getField(h, "target") instanceof DashboardFragment).count());
    }

    @Test
    public void theEventsScreenShowsEachPlacesActivityPageAndTheBadgesCountTheAlarms() {
        // One sensor is set leaking before sign-in, so the place's alarm count is 1.
        StandIn.control("POST", "sensors/S1001/leak", "{\"leak\": true}");
        WallyActivity wally = dashboard();
        TextView badge = wally.findViewById(R.id.badge_textView);
        host.await("the place's alarm count", () -> badge.isShown() && badge.getText().toString().equals("1"));
        // A WebView appears in host.shows as "[web <url>]", so the closing bracket pins the end of
        // the address at the place id.
        String page = "#/activities/" + WallyRetrofitSpiceService.getAuthorizationToken() + "/place-demo]";

        host.tap("Events"); // the toolbar's badge, described as "Events"
        host.await("the events page", () -> host.shows(page));
        assertTrue(host.shows("EVENTS"));
        drawer("Dashboard");
        assertTrue(host.shows("DASHBOARD"));
        // The events page text must disappear once another screen is chosen.
        assertFalse(host.shows(page));

        // The drawer's count must mirror the toolbar badge. frames() runs before isShown because
        // the drawer only slides while drawn.
        TextView drawerCount = wally.findViewById(R.id.textview_count);
        host.tap("Open navigation drawer");
        frames();
        assertTrue(drawerCount.isShown());
        assertEquals("1", drawerCount.getText().toString());
        // The search is confined to nav_view because a plain tap on "Events" hits the toolbar
        // badge described by the same word.
        host.tap(find(wally.findViewById(R.id.nav_view), "Events"));
        frames();
        host.await("the events page", () -> host.shows(page));
    }

    @Test
    public void theSettingsOverviewListsThePlacesTheirContactsAndTheNestLink() {
        // The demo place is linked to a thermostat account before sign-in, so the settings list
        // the linked row.
        StandIn.control("POST", "nest", "{\"email\": \"" + DEMO_EMAIL + "\", \"placeId\": \"place-demo\"}");
        dashboard();
        drawer("Settings");
        host.await("the places and their contacts", () -> host.shows("Demo User(Primary)"));
        assertTrue(host.shows("SETTINGS"));
        assertTrue(host.shows("My Profile"));
        assertTrue(host.shows("Home"));
        assertTrue(host.shows("Nest"));
        assertTrue(host.shows("Add a Place"));
        assertTrue(host.shows("Log Out"));
    }

    @Test
    public void invitingFriendsMailsTheAccountsReferralLink() {
        dashboard();
        drawer("Invite Friends");
        assertTrue(host.shows("INVITE FRIENDS"));
        ReferralActivity screen = host.current(ReferralActivity.class);
        Object referral = screen.getSupportFragmentManager().findFragmentById(R.id.container);
        // The invite mail needs the account's name and referral link, so the tap waits until the
        // fragment's mAccount field is filled.
        host.await("the account", () -> ReflectionHelpers.getField(referral, "mAccount") != null);
        host.tap(screen.findViewById(R.id.referral_button)); // "Invite Friends", as the title reads too

        // The newest outside intent is the chooser the button started.
        Intent chooser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Demo User Invited You to WallyHome", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("https://mobile.webapp.example/referrals/acct-demo"));

        host.back();
        host.current(WallyActivity.class);
        // The invite screen was finished by back, so a recreate must not restore it over the
        // dashboard.
        host.recreate(); // a rotation: the dashboard stays, and the invite screen does not come back
        assertEquals(WallyActivity.class, host.current().getClass());
        assertTrue(host.shows("DASHBOARD"));
    }

    @Test
    public void offlineTheSettingsStopLoadingAndTheInviteWaitsForTheAccount() {
        dashboard();
        ReflectionHelpers.setStaticField(WallyApplication.class, "accountLoadedTime", 0L); // the account held is older than 15 s
        // With the load time at zero and no active network, the settings have to refetch but
        // cannot, so their spinner has to be hidden rather than left running.
        shadowOf((ConnectivityManager) host.current().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        drawer("Settings");
        View settings = host.current(WallyActivity.class).getSupportFragmentManager().findFragmentByTag("AccountFragment").getView();
        host.await("the settings' loading given up", () -> settings.findViewById(R.id.progressbar_loading).getVisibility() == View.GONE);
        drawer("Invite Friends");
        ReferralActivity screen = host.current(ReferralActivity.class);
        // Half a second passes with no account arriving, and the invite button must still be
        // disabled.
        host.run(500);
        assertFalse(screen.findViewById(R.id.referral_button).isEnabled());
    }

    @Test
    public void aPlaceWithoutAHubOffersTheStoresAndTheShopShowsTheStarterKit() {
        // An account with one place and no hub, so the dashboard offers install and buy panels.
        StandIn.control("POST", "accounts", "{\"email\": \"cabin@wally.example\", \"password\": \"Password1\", \"places\": [\"Cabin\"]}");
        signIn("cabin@wally.example", "Password1");
        host.await("the place's install and buy panels", () -> host.shows("Install a Hub"));
        // Each pair is a button label and the address its VIEW intent must carry. Two labels share
        // one address.
        String[][] buttons = {{"Buy Now", "http://www.retailer.example/starter-kit"},
                {"Buy at WallyHome", "http://www.retailer.example/starter-kit"},
                {"Buy at Sears", "https://www.homestore.example/buy"},
                {"Buy at Shop Your Way", "http://rewards.example/"}};
        for (String[] button : buttons) {
            host.tap(button[0]);
            // Each tap is checked against the newest outside intent.
            Intent browser = host.outside.get(host.outside.size() - 1);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(button[1], browser.getDataString());
        }

        drawer("Shop");
        assertTrue(host.shows("BUY"));
        assertTrue(host.shows("[web http://www.retailer.example/starter-kit]"));
    }

    @Test
    public void theWelcomeScreensBuyNowOpensTheStore() {
        // An account with no places, so sign-in lands on the setup screen.
        StandIn.control("POST", "accounts", "{\"email\": \"new@wally.example\", \"password\": \"Password1\"}");
        launchAndAcceptEula();
        host.type("Email", "new@wally.example");
        host.type("Password", "Password1");
        host.tap("Sign In");
        host.current(AccountSetupActivity.class);
        host.tap("Don't have Wally yet? Buy Now");
        assertEquals("http://www.retailer.example/starter-kit", host.outside.get(host.outside.size() - 1).getDataString());
    }

    @Test
    public void supportShowsTheWebAppsSupportPage() {
        dashboard();
        drawer("Support");
        assertTrue(host.shows("SUPPORT"));
        // Only the start of the address and its ending route are pinned. The handler list between
        // them is left unchecked.
        assertTrue(host.shows("[web https://mobile.webapp.example/mobile.html?platform=android&version=3.2.0&native-handlers="));
        assertTrue(host.shows("#/support]"));
    }

    @Test
    public void aPromotionalOfferShowsItsPageFullWindowAndTheEndedHolidayOfferLeftTheMenu() {
        WallyActivity wally = dashboard();
        // The promo menu item stays hidden because its offer has ended.
        assertFalse(shadowOf(wally).getOptionsMenu().findItem(R.id.action_promo).isVisible()); // ended 2016-12-25

        // The payload the splash screen reads from its "notification" extra, as a tapped
        // notification would deliver it.
        PushNotification offer = new PushNotification();
        offer.setType("promo");
        offer.setUrl("https://vendor.example/spring/?t=android");
        offer.setAlert("Take advantage of this promotional offer.");
        host.start(new Intent(wally, SplashActivity.class).putExtra("notification", offer)); // its notification tapped
        Activity screen = host.current(NotificationActivity.class);
        assertTrue(host.shows("[web https://vendor.example/spring/?t=android]"));
        // A promo is shown as a full-window page, not as an alert with a title.
        assertFalse(host.shows("Wally Alert"));
        host.tap(screen.findViewById(R.id.dismissIcon));
        host.current(WallyActivity.class);
    }

    @Test
    public void webPageEventsOpenScreensDismissThemCountAndShowThePlacesSuspendControl() {
        dashboard();
        host.tap("Events");
        host.await("the events page", () -> host.shows("#/activities/"));
        WebView page = host.current().findViewById(R.id.webView);

        // An ordinary web address stays within the same view.
        navigate(page, "https://mobile.webapp.example/mobile.html#/activities/detail");
        assertTrue(host.shows("[web https://mobile.webapp.example/mobile.html#/activities/detail]"));

        navigate(page, "native://analyticsEvent#{\"category\": \"web\", \"action\": \"tap\", \"label\": \"filter\", \"value\": 2}");
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(l -> l.msg.contains("&el=filter") && l.msg.contains("&ev=2")));

        // loadNewScreen opens a separate hybrid screen whose title comes from the payload.
        navigate(page, "native://loadNewScreen#{\"url\": \"https://mobile.webapp.example/mobile.html#/help\", \"title\": \"Help\"}");
        Activity screen = host.current(HybridActivity.class);
        assertTrue(host.shows("HELP"));
        assertTrue(host.shows("[web https://mobile.webapp.example/mobile.html#/help]"));
        // dismissScreen closes that screen and returns to the main one.
        navigate(screen.findViewById(R.id.webView), "native://dismissScreen#{}");
        host.current(WallyActivity.class);

        // The payload's placeId must arrive as the "place_id" extra of the place screen.
        navigate(page, "native://showSuspendPlaceControl#{\"placeId\": \"place-demo\"}");
        assertEquals("place-demo", host.current(PropertyActivity.class).getIntent().getStringExtra("place_id"));
    }

    // ---- helpers -----------------------------------------------------------------------------

    private WallyActivity dashboard() {
        WallyActivity wally = signIn(DEMO_EMAIL, DEMO_PASSWORD);
        // "Water Heater" is one of the demo place's sensors, and its presence marks the place as
        // loaded.
        host.await("the demo place's sensors", () -> host.shows("Water Heater"));
        return wally;
    }

    /** The page going to an address, as a link or its script does. */
    private void navigate(WebView page, String url) {
        // The client must claim the address by returning true. host.follow() then lets the work it
        // started run.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
        host.follow();
    }

    /** Scrolls the shown place's list to a row (-1: the last), as a user's fling does. */
    private void scrollDashboardTo(int position) {
        RecyclerView list = host.current().findViewById(R.id.fragment_property_recycler_view);
        // -1 maps to the last row; for example, 12 rows give position 11. Other values are used as
        // given.
        list.scrollToPosition(position < 0 ? list.getAdapter().getItemCount() - 1 : position);
        frames();
    }

    /**
     * Lets the clock run frame by frame, drawing the window at each frame's time: Robolectric draws
     * nothing by itself, and the drawer's slide and the refresh spinner move only when drawn.
     */
    private void frames() {
        View window = host.current().getWindow().getDecorView();
        // One ARGB bitmap is reused for every draw. createBitmap throws if the window has no width
        // or height yet.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // 40 frames of 16 ms advance the clock by 640 ms.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // The private attach info's drawing time is set to the advanced clock, so animations
            // timed from it see the time move.
            ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            window.draw(new Canvas(bitmap));
        }
        host.follow();
    }

    /** Opens the navigation drawer with its toolbar button and taps one of its items. */
    private void drawer(String item) {
        host.tap("Open navigation drawer");
        // Frames run after each tap so the drawer finishes opening before an item is searched, and
        // finishes closing before the next step.
        frames();
        host.tap(find(host.current().findViewById(R.id.nav_view), item));
        frames();
    }

    /**
     * A finger pulling the list down from its top. The layout tells its listener when its spinner's
     * animation ends, which Robolectric runs without the view's onAnimationEnd: that call is made
     * here.
     */
    private void pullToRefresh(SwipeRefreshLayout view) {
        float x = view.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        // Every event shares one down time. The finger starts 10 px from the top and moves in 20
        // px steps to 600 px, 30 moves in all, which is far past the distance that triggers a
        // refresh.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 600, 0));
        assertTrue(view.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(view, "mListener")).onRefresh();
        frames();
    }

    private static View find(View view, String text) {
        // A TextView matches on its whole text, ignoring case.
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // The search is depth first in child order, so the first match wins. A subtree without
            // a match yields null.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
