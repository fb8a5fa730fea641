/*
 * Builds the server, websocket and web-page URLs from the build type and the stored "environment"
 * preference. On non-production builds the REST and websocket bases pick testing, staging,
 * sandbox, a stored custom address or production; production builds always use the production
 * host. Web pages are built on the hybrid mobile.html page, with platform, version and native
 * handler names as query parameters and the page route, usually containing the auth token from
 * WallyRetrofitSpiceService, in the fragment.
 */
package com.dalravex.wally.services;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.dalravex.wally.R;
import com.dalravex.wally.WallyApplication;
import com.dalravex.wally.util.PreferenceUtil;
import com.dalravex.wally.util.WallyUtil;

import org.json.JSONArray;

public class WallyURL{
    public static Uri getWebServicesBaseURL(Context context) {
        Uri uri;

        // Production builds skip the preference entirely; any unrecognized environment name also
        // falls back to the production API.
        if (!WallyUtil.getInstance().isProdBuild()) {
            String environment = PreferenceUtil.getInstance().getString(context, "environment", null);
            // A missing preference is saved as "staging", so the first call persists that choice
            // and later readers, including getWebAppBaseURL, see it.
            if (environment == null) {
                PreferenceUtil.getInstance().saveString(context, "environment", "staging");
                environment = "staging";
            }
            // Shows the environment name as a short toast on every call.
            Toast.makeText(context, environment, Toast.LENGTH_SHORT).show();
            if (environment.equalsIgnoreCase("testing")){
                uri = Uri.parse("https://testing.backend.example");
            } else if (environment.equalsIgnoreCase("staging")) {
                uri = Uri.parse("https://staging.backend.example");
            }  else if (environment.equalsIgnoreCase("sandbox")) {
                uri = Uri.parse("https://sandbox.backend.example");
            }else if (environment.equalsIgnoreCase("custom")) {
                uri = Uri.parse(PreferenceUtil.getInstance().getString(context, "environment_custom", null));
            } else {
                uri = Uri.parse("https://api.backend.example");
            }
        } else {
            uri = Uri.parse("https://api.backend.example");
        }
        return uri;
    }

    public static String getWssURL(Context context) {
        String url;
        if (!WallyUtil.getInstance().isProdBuild()) {
            String environment = PreferenceUtil.getInstance().getString(context, "environment", null);
            if (environment == null) {
                PreferenceUtil.getInstance().saveString(context, "environment", "staging");
                environment = "staging";
            }
            if (environment.equalsIgnoreCase("testing")) {
                url = "wss://testing.backend.example/stream/user?token=%s";
            } else if (environment.equalsIgnoreCase("staging")) {
                url = "wss://staging.backend.example/stream/user?token=%s";
            } else if (environment.equalsIgnoreCase("sandbox")) {
                url = "wss://sandbox.backend.example/stream/user?token=%s";
            }else if (environment.equalsIgnoreCase("custom")) {
                url = PreferenceUtil.getInstance().getString(context, "environment_custom", null);
            } else {
                url = "wss://api.backend.example/stream/user?token=%s";
            }
        } else {
            url = "wss://api.backend.example/stream/user?token=%s";
        }
        return url;
    }

    /**
     * Reads from the application context and defaults to "production", as production builds never
     * store it; "production", "sandbox" and "custom" all map to the mobile host.
     */
    public static Uri getWebAppBaseURL() {
        // Unlike getWebServicesBaseURL this ignores the build type and never stores a default;
        // testing and staging select web hosts here, not API hosts.
        String env = PreferenceUtil.getInstance().getString(WallyApplication.getAppContext(), "environment", "production");
        if (env.equalsIgnoreCase("staging")) {
            return Uri.parse("https://my-staging.webapp.example");
        } else if (env.equalsIgnoreCase("testing")) {
            return Uri.parse("https://my-testing.webapp.example");
        } else {
            return Uri.parse("https://mobile.webapp.example");
        }
    }

    public static Uri getMobileWebAppBaseURL(Context context) {
        Uri.Builder builder;
        // Defaults to "production" when unset, whereas the REST lookup stores "staging" instead.
        String env = environment(context);
        // Every value other than production, testing and staging included, is delegated to
        // getWebAppBaseURL, which reads the preference again.
        if (env.equals("production")) {
            builder = Uri.parse("https://mobile.webapp.example").buildUpon();
        } else {
            builder = getWebAppBaseURL().buildUpon();
        }

        builder.appendPath("mobile.html");
        builder.appendQueryParameter("platform", "android");
        builder.appendQueryParameter("version", WallyApplication.getAppVersion());
        try {
            // Collects five hybrid event names from string resources into a JSON array sent as the
            // native-handlers parameter.
            JSONArray nativeHandlers = new JSONArray();
            nativeHandlers.put(WallyApplication.getAppContext().getString(R.string.hybrid_event_load_new_screen));
            nativeHandlers.put(WallyApplication.getAppContext().getString(R.string.hybrid_event_load_new_screen_modal));
            nativeHandlers.put(WallyApplication.getAppContext().getString(R.string.hybrid_event_dismiss_screen));
            nativeHandlers.put(WallyApplication.getAppContext().getString(R.string.hybrid_event_analytics_event));
            nativeHandlers.put(WallyApplication.getAppContext().getString(R.string.hybrid_event_show_suspend_place_control));

            builder.appendQueryParameter("native-handlers", nativeHandlers.toString());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return builder.build();
    }

    public static Uri getGatewayBaseURL() {
        return Uri.parse("https://gateway.webapp.example");
    }

    public static Uri getTemperatureChartForSensor(String sensorId, Context context){
        // The route is set as an encoded fragment, so it is not escaped: token t1 and sensor s9
        // give #/charts/t1/sensor/s9/temp after mobile.html and its query.
        String path = String.format("/charts/%s/sensor/%s/temp", token(), sensorId);
        Uri.Builder builder = getMobileWebAppBaseURL(context).buildUpon();
        builder.encodedFragment(path);
        return builder.build();
    }

    public static Uri getHumidityChartForSensor(String sensorId, Context context){
        String path = String.format("/charts/%s/sensor/%s/rh", token(), sensorId);
        Uri.Builder builder = getMobileWebAppBaseURL(context).buildUpon();
        builder.encodedFragment(path);
        return builder.build();
    }

    public static Uri getPlaceActivitiesPage(String placeId, Context context) {
        String path = String.format("/activities/%s/%s", token(), placeId);
        Uri.Builder builder = getMobileWebAppBaseURL(context).buildUpon();
        builder.encodedFragment(path);
        return builder.build();
    }

    public static Uri getURLForLinkingToNestAccountWithPlace(String placeId, Context context) {
        String path = String.format("/nest/%s/account/%s", token(), placeId);
        Uri.Builder builder = getMobileWebAppBaseURL(context).buildUpon();
        builder.encodedFragment(path);
        return builder.build();
    }

    public static Uri getURLForNestDashboardForPlace(String placeId, String selectedThermostatId, Context context) {
        String path = String.format("/nest/%s/dashboard/%s", token(), placeId);
        // The thermostat id is added as a query inside the fragment only when it is non-null and
        // non-empty, as in #/nest/t1/dashboard/p2?thermostatId=th3.
        if (selectedThermostatId != null && selectedThermostatId.length() > 0) {
            path += String.format("?thermostatId=%s", selectedThermostatId);
        }
        Uri.Builder builder = getMobileWebAppBaseURL(context).buildUpon();
        builder.encodedFragment(path);
        return builder.build();
    }

    public static Uri getURLForSywFromStore(){
        return Uri.parse("http://rewards.example/");
    }

    /**
     * Picks the store page by whether the app has a hub; getURLForSearsStore makes the opposite
     * pick for the same flag.
     */
    public static Uri getURLForStoreFromDashboard() {
        WallyApplication app = (WallyApplication) WallyApplication.getAppContext();
        if (app.haveHub()) {
            return Uri.parse("https://www.homestore.example/buy");
        } else {
            return Uri.parse("http://www.retailer.example/starter-kit");
        }
    }

    public static Uri getURLForSearsStore() {
        WallyApplication app = (WallyApplication) WallyApplication.getAppContext();
        if (app.haveHub()) {
            return Uri.parse("http://www.retailer.example/starter-kit");
        } else {
            return Uri.parse("https://www.homestore.example/buy");
        }
    }

    public static Uri getURLForSupport(Context context) {
        Uri.Builder builder = getMobileWebAppBaseURL(context).buildUpon();
        builder.encodedFragment("/support");
        return builder.build();
    }

    public static Uri getUrlToStoreFromPropertScreen() {
        return Uri.parse("http://www.retailer.example/starter-kit");
    }

    public static Uri getURLForReferralWithAccountId(String accountId) {
        Uri.Builder builder= getWebAppBaseURL().buildUpon();
        builder.path("/referrals/" + accountId);
        return builder.build();
    }

    /**
     * Reads the static token at call time; when none is set, String.format writes the text null
     * into the route.
     */
    private static String token() {
        return WallyRetrofitSpiceService.getAuthorizationToken();
    }

    private static String environment(Context context) {
        return PreferenceUtil.getInstance().getString(context, "environment", "production");
    }
}
