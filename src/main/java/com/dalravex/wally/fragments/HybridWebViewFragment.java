/*
 * Hosts a WebView page and acts as the bridge between that page and the app's native screens. Its
 * arguments give a start URL, an action-bar title and an analytics screen name, and they are
 * restored in onCreate. The page loads in onCreateView. Links with the web schemes stay inside the
 * view. The app's own pages use "native" scheme links to open new hybrid screens, close the
 * current one, send analytics events or post other events on the bus. Pull-to-refresh reloads the
 * page, and a polling runnable on the shared handler clears the spinner once loading finishes.
 */
package com.dalravex.wally.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.dalravex.wally.HybridActivity;
import com.dalravex.wally.R;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.services.WallyURL;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.events.HybridWebViewEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class HybridWebViewFragment extends Fragment {

    protected WebView mWebView;
    protected RelativeLayout progressBarLayout;
    protected SwipeRefreshLayout swipeRefreshLayout;

    private Uri mBaseUrl = null;
    private String mTitle = null;
    private String mAnalyticsScreenName = null;

    private Handler handler = new Handler();
    /**
     * Polls the page's load progress once a second after a pull-to-refresh and stops the spinner
     * once progress reaches 100. Re-posting itself on the handler keeps it polling until then.
     */
    private final Runnable refreshing = new Runnable() {
        public void run() {
            try {
                if(isRefreshing()) {
                    // re run the verification after 1 second
                    handler.postDelayed(this, 1000);
                }
                else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
            catch (Exception e) {
                // The catch logs the exception and ends the polling.
                e.printStackTrace();
            }
        }
    };

    public HybridWebViewFragment() {
        // Required empty public constructor
    }

    public static HybridWebViewFragment newInstance() {
        HybridWebViewFragment fragment = new HybridWebViewFragment();
        return fragment;
    }

    /**
     * Each key is read in its own try, because JSONObject.get throws for a missing key. A payload
     * without "title" therefore still sets the URL and the screen name, and the missing value
     * stays null.
     */
    public static HybridWebViewFragment newInstance(JSONObject eventData) {

        HybridWebViewFragment fragment = new HybridWebViewFragment();

        try
        {
            fragment.mBaseUrl = Uri.parse(eventData.get("url").toString());
        }
        catch (Throwable e) {
            Crashlytics.logException(e);
        }

        try
        {
            fragment.mTitle = eventData.get("title").toString();
        }
        catch (Throwable e) {
            Crashlytics.logException(e);
        }

        try
        {
            fragment.mAnalyticsScreenName = eventData.get("analyticsScreenName").toString();
        }
        catch (Throwable e) {
            Crashlytics.logException(e);
        }

        // The values are also written into the arguments bundle, so onCreate can restore them when
        // the system recreates the fragment. That recreation goes through the empty constructor
        // and skips these assignments.
        Bundle args = new Bundle();
        args.putParcelable("url", fragment.mBaseUrl);
        args.putString("title", fragment.mTitle);
        args.putString("analyticsScreenName", fragment.mAnalyticsScreenName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Puts only the URL in the arguments, so title and analytics name stay null and onResume
     * changes neither the title nor the analytics.
     */
    public static HybridWebViewFragment newInstance(Uri baseUrl) {

        HybridWebViewFragment fragment = new HybridWebViewFragment();
        fragment.mBaseUrl = baseUrl;

        Bundle args = new Bundle();
        args.putParcelable("url", baseUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a fragment that the system recreates comes back through the empty constructor: its page is in its arguments
        if (getArguments() != null && getArguments().containsKey("url")) {
            mBaseUrl = getArguments().getParcelable("url");
            mTitle = getArguments().getString("title");
            mAnalyticsScreenName = getArguments().getString("analyticsScreenName");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_hybrid_webview, container, false);

        progressBarLayout = view.findViewById(R.id.progressbar_loading);
        progressBarLayout.setVisibility(View.GONE);

        // JavaScript is enabled for the page that this view loads. With no base URL, for example
        // from the no-argument newInstance, nothing is loaded here.
        mWebView = view.findViewById(R.id.webView);
        mWebView.setWebViewClient(new WebViewClientOverride());
        mWebView.getSettings().setJavaScriptEnabled(true);
        if (mBaseUrl != null) {
            mWebView.loadUrl(mBaseUrl.toString());
        }

        // Pull to Refresh
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        // Reloads the page and starts the polling runnable at once. The spinner then stays visible
        // until the WebView reports 100 percent progress.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
                handler.post(refreshing);
            }
        });
        swipeRefreshLayout.setColorScheme(R.color.orange, R.color.gray_dark, R.color.gray_light,
                android.R.color.white);


        return view;
    }

    /**
     * Any progress value other than 100 counts as still loading.
     */
    private boolean isRefreshing() {
        if(mWebView.getProgress() != 100)
            return true;
        else
            return false;
    }

    /**
     * The title is upper-cased before it is shown, and the analytics screen view is sent on every
     * resume, not once per creation.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if(mTitle != null) {
            if (getActivity() != null && ((AppCompatActivity)getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mTitle.toUpperCase());
            }
        }
        if(mAnalyticsScreenName != null) {

            AppAnalytics.sendScreenView(this, mAnalyticsScreenName);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Both loaders need the WebView that onCreateView creates, so they must not be called before
     * the view exists.
     */
    public void loadURL(Uri url)
    {
        mWebView.loadUrl(url.toString());
    }

    public void reload()
    {
        mWebView.reload();
    }

    protected class WebViewClientOverride extends WebViewClient {

        /**
         * Returning true tells the WebView that this method has handled the URL itself. Any scheme
         * other than the web ones and "native" returns false, so the WebView handles it by
         * default.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            String eventType = null;
            String fragment = null;

            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            // if our scheme is https or http (i.e. its not something we've registered) handle in the web view
            if (scheme.equals("https") || scheme.equals("http")) {
                view.loadUrl(url);
                handled = true;
            }

            // check our custom native scheme and parse out the data for our bus
            else if (scheme.equals("native"))
            {
                // only the app's own web-app pages drive the app; a request from any other page is dropped
                if (view.getUrl() == null || !WallyURL.getMobileWebAppBaseURL(getActivity()).getHost().equals(Uri.parse(view.getUrl()).getHost())) {
                    return true;
                }
                // In a native link the host names the event type and the URI fragment carries a
                // JSON payload. If the payload does not parse, eventJSON stays null and the event
                // is still routed below.
                eventType = uri.getHost();
                fragment = uri.getFragment();

                // process the payload
                JSONObject eventJSON = null;
                try {
                    eventJSON = new JSONObject(fragment);
                } catch (JSONException e) {
                    Log.e("HybridWebViewFragment", "Malformed JSON: " + fragment);
                }

                catch(Throwable t)
                {
                    Log.e("HybridWebViewFragment", "Exception: " + t.toString());
                    t.printStackTrace();
                }


                // a request to load a new screen opens a new hybrid activity
                if((eventJSON != null && eventType.equals(getString(R.string.hybrid_event_load_new_screen))) || eventType.equals(getString(R.string.hybrid_event_load_new_screen_modal)))
                {
                    // The new HybridActivity gets the raw payload text under "hybrid_view", not
                    // the parsed object.
                    Intent hybridIntent = new Intent(getActivity(), HybridActivity.class);
                    hybridIntent.putExtra("hybrid_view", uri.getFragment());
                    startActivity(hybridIntent);
                }

                // dismiss the currently presented screen
                else if (eventType.equals(getString(R.string.hybrid_event_dismiss_screen)))
                {
                    // Closes the current screen through the activity's back handling.
                    getActivity().onBackPressed();
                }

                // analytics event
                else if (eventType.equals(getString(R.string.hybrid_event_analytics_event)))
                {
                    try {
                        // The first try sends the event with the numeric "value". If that fails,
                        // for example because the payload has no "value", the retry sends
                        // category, action and label only. If the second send also fails, the
                        // error is only printed.
                        AppAnalytics.sendEvent(HybridWebViewFragment.this, eventJSON.getString("category"), eventJSON.getString("action"), eventJSON.getString("label"), Long.valueOf(eventJSON.getLong("value")));
                    } catch (Throwable e) {
                        try {
                            AppAnalytics.sendEvent(HybridWebViewFragment.this, eventJSON.getString("category"), eventJSON.getString("action"), eventJSON.getString("label"));
                        } catch (Throwable e2) {
                            e2.printStackTrace();
                        }
                    }
                }


                // otherwise have someone else catch the event
                else
                {
                    // Any other event type goes to bus subscribers. The JSON may be null if the
                    // payload did not parse.
                    HybridWebViewEvent hybridEvent = new HybridWebViewEvent(eventType, eventJSON);

                    BusProvider.getInstance().post(hybridEvent);
                }

                // Every native link counts as handled, so the WebView never tries to load the
                // native scheme itself.
                handled = true;
            }


            return handled;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            onLoadingStarted();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            onLoadingCompleted();
        }
    }

    /**
     * The full-screen progress overlay is shown only when the pull-to-refresh spinner is not
     * already showing, so the two indicators never appear together. The null check lets these
     * callbacks run before the swipe layout has been found.
     */
    public void onLoadingStarted() {
        if(swipeRefreshLayout == null || !swipeRefreshLayout.isRefreshing()){
            progressBarLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onLoadingCompleted() {
        if(swipeRefreshLayout == null || !swipeRefreshLayout.isRefreshing()){
            progressBarLayout.setVisibility(View.GONE);
        }
    }
}
