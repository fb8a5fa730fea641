/*
 * Opens from a push notification whose PushNotification and optional action label arrive as intent
 * extras. With a label other than DETAILS it shows no layout: it loads the sensor, acknowledges
 * alarms, opens SensorActivity and finishes, or finishes if loading fails. Without a label or with
 * DETAILS it shows the alert layout, whose buttons depend on the notification type; PROMO
 * notifications show a full-window web page instead. The sensor request runs in both modes
 * whenever the notification names a sensor, and its result fills mSensor, which viewSensorDetails
 * passes on to SensorActivity.
 */
package com.dalravex.wally;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.PushNotification;
import com.dalravex.wally.model.Sensor;
import com.dalravex.wally.services.ServiceManager;

import org.apache.commons.lang.StringUtils;

import retrofit.client.Response;

/**
 * Shows a push notification as an alert with buttons. When launched with an action label other
 * than DETAILS, it shows nothing and goes to sensor details once the sensor loads; DETAILS shows the
 * promotion's page as the notification itself does.
 */
public class NotificationActivity extends AppCompatActivity {

    /**
     * Decides both whether a layout is shown and whether a loaded sensor triggers navigation; null
     * means no label was supplied.
     */
    String notificatioActionLabel;
    /**
     * Set only by GetSensorRequestListener; null until that request succeeds, and passed on as it
     * is.
     */
    Sensor mSensor;
    PushNotification mPushNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras() and the "notification" extra are used unchecked, so the launching intent
        // must supply them.
        mPushNotification = (PushNotification) getIntent().getExtras().getSerializable("notification");
        notificatioActionLabel = getIntent().getExtras().getString("notification_action_label");

        // The request needs a sensor id and a type other than the three contact and motion types,
        // which close the screen at once.
        if (mPushNotification.getSnid() != null && shouldLoadSensor()) {
            getSensor(mPushNotification.getSnid());
        }
        // With an action label other than DETAILS, no layout is set. GetSensorRequestListener
        // performs the action and finishes the activity.
        if (notificatioActionLabel == null || notificatioActionLabel.equalsIgnoreCase("DETAILS")) {
            setContentView(R.layout.activity_notification);
            setFinishOnTouchOutside(false);

            // A PROMO type hides the alert views and fills the window with the web page; the title
            // and buttons below are still set on the hidden views.
            if (StringUtils.isNotEmpty(mPushNotification.getType()) && mPushNotification.getType().equalsIgnoreCase("PROMO")) {
                getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                findViewById(R.id.fragment_notification_textview_alert).setVisibility(View.GONE);
                findViewById(R.id.buttonsContainer).setVisibility(View.GONE);
                findViewById(R.id.titleDivider).setVisibility(View.GONE);
                findViewById(R.id.fragment_notification_textview_title).setVisibility(View.GONE);
                loadPromoLink();
            }
            TextView titleTextView = findViewById(R.id.fragment_notification_textview_title);
            titleTextView.setText("Wally Alert");

            TextView notificationTextView = findViewById(R.id.fragment_notification_textview_alert);
            notificationTextView.setText(mPushNotification.getAlert());

            Button buttonOne = findViewById(R.id.fragment_notification_button_one);
            Button buttonTwo = findViewById(R.id.fragment_notification_button_two);

            // Button one finishes for every type; only its label changes in the switch below.
            buttonOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NotificationActivity.this.finish();
                }
            });

            switch (mPushNotification.getNotificationType()) {
                case SNUPIPushNotificationTypeSensor:
                    // The same three types that shouldLoadSensor excludes; getType() is
                    // dereferenced here without a null check.
                    if (mPushNotification.getType().equalsIgnoreCase("contact_sensor_conn") ||
                            mPushNotification.getType().equalsIgnoreCase("contact_sensor_disconn") ||
                            mPushNotification.getType().equalsIgnoreCase("motion_detected")) {

                        finish();
                    } else {
                        buttonOne.setText("Dismiss");
                        buttonTwo.setText("Details");

                        buttonTwo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // mSensor may still be null here if the sensor request has not
                                // returned yet.
                                viewSensorDetails(false);
                            }
                        });
                    }

                    break;
                case SNUPIPushNotificationTypeAlarm:
                    buttonOne.setText("Not Now");
                    buttonTwo.setText("Yes");

                    buttonTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Navigation follows at once and does not wait for the acknowledgement
                            // to finish.
                            ServiceManager.getInstance().acknowledgeActivity(new AcknowledgeActivityListener(), mPushNotification.getActivityId());

                            viewSensorDetails(false);
                        }
                    });

                    break;
                case SNUPIPushNotificationTypeLink:
                    buttonOne.setText("Dismiss");
                    buttonTwo.setText("Change Location");

                    buttonTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewSensorDetails(true);
                        }
                    });

                    break;
                case SNUPIPushNotificationTypePromo:
                    buttonOne.setText("Dismiss");
                    buttonTwo.setVisibility(View.GONE);

                    break;
                case SNUPIPushNotificationTypeOther:
                    buttonOne.setText("OK");
                    buttonTwo.setVisibility(View.GONE);

                    break;
                // Empty has no break, so after finish() it falls into default, which does nothing
                // more.
                case Empty:
                    finish();

                default:
                    break;
            }
        }
    }

    /**
     * Case-insensitive; a null type also returns false, so no request is made.
     */
    private boolean shouldLoadSensor() {
        return mPushNotification.getType() != null &&
                !mPushNotification.getType().equalsIgnoreCase("contact_sensor_conn") &&
                !mPushNotification.getType().equalsIgnoreCase("contact_sensor_disconn") &&
                !mPushNotification.getType().equalsIgnoreCase("motion_detected");
    }

    private void loadPromoLink() {
        findViewById(R.id.promoContainer).setVisibility(View.VISIBLE);
        WebView mWebView = findViewById(R.id.webView);
        mWebView.setBackgroundColor(getResources().getColor(R.color.white));
        // Enable Javascript
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The page cannot read content providers or local files, while JavaScript and DOM storage
        // stay on for it.
        mWebView.getSettings().setAllowContentAccess(false);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setDomStorageEnabled(true);
        String promoUrl = mPushNotification.getUrl();
        // Only http and https URLs are loaded; any other value leaves the view blank, though the
        // screen view is still reported.
        if (isWebUrl(promoUrl)) {
            mWebView.loadUrl(promoUrl);
        }
        AppAnalytics.sendScreenView(this, getString(R.string.promotional_offer_screen));

        findViewById(R.id.dismissIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * The string is trimmed before parsing, so a URL with leading spaces and an uppercase HTTPS
     * scheme passes; a string with no scheme gives a null scheme and returns false.
     */
    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url.trim()).getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void getSensor(String sensorId) {
        ServiceManager.getInstance().getSensor(new GetSensorRequestListener(), sensorId);
    }

    /**
     * sensor_activation is always true; the activity finishes after the launch so back from
     * SensorActivity skips this screen.
     */
    private void viewSensorDetails(boolean changeLocation) {
        Intent intent = new Intent(this, SensorActivity.class);

        Bundle bundle = new Bundle();
        bundle.putBoolean("sensor_activation", true);
        bundle.putSerializable("sensor", mSensor);
        bundle.putString("place_id", mPushNotification.getPlaceId());
        bundle.putBoolean("change_location", changeLocation);

        intent.putExtras(bundle);

        startActivity(intent);

        finish();
    }

    class GetSensorRequestListener implements RequestListener<Sensor> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            spiceException.printStackTrace();
            // A label-driven launch shows no layout, so it ends here rather than stay invisible.
            if (notificatioActionLabel != null && !notificatioActionLabel.equalsIgnoreCase("DETAILS")) {
                finish();
            }
        }

        @Override
        public void onRequestSuccess(Sensor sensor) {
            mSensor = sensor;

            // Any non-null label, DETAILS included, navigates once the sensor arrives; with no
            // label the loaded sensor waits for a button press.
            if (notificatioActionLabel != null) {

                // getType() is non-null here because shouldLoadSensor required it before the
                // request was made.
                if (mPushNotification.getType().equalsIgnoreCase("ALARM")) {
                    ServiceManager.getInstance().acknowledgeActivity(new AcknowledgeActivityListener(), mPushNotification.getActivityId());
                }

                // Only the label "change location", in any case, sets the change-location flag.
                viewSensorDetails(notificatioActionLabel.equalsIgnoreCase("change location"));

            }
        }
    }

    /**
     * The acknowledgement's result is not used; failures are only printed.
     */
    class AcknowledgeActivityListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            spiceException.printStackTrace();
        }

        @Override
        public void onRequestSuccess(Response response) {

        }
    }
}
