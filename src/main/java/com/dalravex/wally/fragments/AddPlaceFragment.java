/*
 * Collects a property name and a zip or postal code and creates a place through ServiceManager. A
 * text watcher enables the submit button only while both fields pass
 * InputValidationUtil.isValidString. Submitting disables the inputs, runs the stricter
 * InputValidator checks, and then either saves or turns the inputs back on. A failed save shows an
 * alert and turns the inputs back on. A successful save restarts WallyActivity in a new task.
 */
package com.dalravex.wally.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.R;
import com.dalravex.wally.WallyActivity;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.FullAddress;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.InputValidationUtil;

import java.net.HttpURLConnection;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddPlaceFragment extends Fragment {

    public static final String TAG = "AddPlaceFragment";
    EditText mNameField, mZipCodeField;
    Button mSubmitButton;
    /**
     * Set only while showErrorAlertDialog is retrying, so a failure inside the retry does not
     * retry again.
     */
    boolean mRetrying;

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs after each edit to either field, so the button always reflects the current
            // text.
            mSubmitButton.setEnabled(validate());
        }
    };

    public static AddPlaceFragment newInstance() {
        AddPlaceFragment fragment = new AddPlaceFragment();
        return fragment;
    }

    public AddPlaceFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        AppAnalytics.sendScreenView(getActivity(), getString(R.string.add_initial_place_screen));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_add_place, container, false);

        mNameField = v.findViewById(R.id.fragment_add_place_name_field);
        mNameField.addTextChangedListener(textWatcher);

        mZipCodeField = v.findViewById(R.id.fragment_add_place_zip_field);
        mZipCodeField.addTextChangedListener(textWatcher);

        mSubmitButton = v.findViewById(R.id.fragment_add_place_submit_button);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        return v;
    }


    private boolean validate() {
        return InputValidationUtil.isValidString(getName())
                && InputValidationUtil.isValidString(getZipcode());
    }

    private String getName() {
        return mNameField.getText().toString();
    }

    private String getZipcode() {
        return mZipCodeField.getText().toString();
    }

    private void savePlace() {
        Place place = new Place();
        // The label is trimmed but the zip code is sent as typed, matching what InputValidator
        // checked.
        place.setLabel(mNameField.getText().toString().trim());

        FullAddress fullAddress = new FullAddress();
        fullAddress.setZip(mZipCodeField.getText().toString());
        place.setFullAddress(fullAddress);

        Gson gson = new Gson();

        JsonObject placeJson = new JsonParser().parse(gson.toJson(place)).getAsJsonObject();

        ServiceManager.getInstance().addPlace(new AddPlaceRequestListener(), placeJson);
    }

    private class AddPlaceRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (isAdded()) {
                enableViews(true);
                try {
                    // The instanceof check guards the cast. A null response still throws, and the
                    // catch then shows the generic message.
                    if (spiceException.getCause() instanceof RetrofitError
                            && ((RetrofitError) spiceException.getCause()).getResponse().getStatus() == HttpURLConnection.HTTP_CONFLICT) {
                        showErrorAlertDialog("Failed", "A property with that name already exists on your account.");
                    } else {
                        showErrorAlertDialog("Failed", "There was a problem adding the property. Please try again.");
                    }
                } catch (Throwable t) {
                    showErrorAlertDialog("Failed", "There was a problem adding the property. Please try again.");
                }
                // Printed only while the fragment is added, because the whole handler is inside
                // that check.
                spiceException.printStackTrace();
            }
        }

        @Override
        public void onRequestSuccess(Response response) {
            if (response != null && isAdded()) {
                Intent i = new Intent(getActivity(), WallyActivity.class);
                // NEW_TASK with CLEAR_TASK drops the activities of the current task, so going back
                // does not return to this form.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        }
    }

    private void enableViews(boolean enabled) {
        mNameField.setEnabled(enabled);
        mZipCodeField.setEnabled(enabled);
        mSubmitButton.setEnabled(enabled);
    }

    private void submit() {
        // Inputs are disabled before validation so repeated taps cannot submit twice. onFailure
        // and a failed request turn them back on.
        enableViews(false);

        // Anonymous subclass that fills in the two callbacks; validate calls exactly one of them
        // once.
        InputValidator inputValidator = new InputValidator() {
            @Override
            public void onSuccess() {
                savePlace();
            }

            @Override
            public void onFailure() {
                enableViews(true);
            }
        };
        inputValidator.validate();
    }

    /**
     * Validates the name and zip code fields, shows an alert for invalid input and then calls
     * onSuccess or onFailure.
     */
    private class InputValidator {

        public void validate() {
            final String name = mNameField.getText().toString().trim();
            // Example: a name of "   " trims to length 0, so the name alert appears and the zip
            // code is not checked.
            if (name.length() == 0) {
                showErrorAlertDialog("Property Name is required", "Please give your property a name, such as \"Home\" or \"Condo\"");
                onFailure();
            } else {
                // The zip code is not trimmed before this check.
                if (!InputValidationUtil.zipCode(mZipCodeField.getText().toString())) {
                    showErrorAlertDialog("Invalid Zip/Postal Code", "That code doesn't look right. Please enter a code valid within the US or Canada.");
                    onFailure();
                } else {
                    onSuccess();
                }
            }
        }

        /**
         * Empty by default; subclasses override these to react to the result.
         */
        public void onSuccess() {
        }

        public void onFailure() {
        }
    };

    /**
     * Shows an alert dialog with the given title and message.
     *
     * @param title   The title of the error alert
     * @param message The error message to display
     */
    protected void showErrorAlertDialog(String title, String message) {
        // On any exception, the error is logged to Crashlytics and, while the fragment is still
        // added, this method calls itself once more with the same text.
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflated with a null parent because the dialog supplies its own window.
            final View dialogView = inflater.inflate(R.layout.dialog_alert, null);
            dialogBuilder.setView(dialogView);

            TextView titleView = dialogView.findViewById(R.id.dialog_alert_textview_title);
            titleView.setText(title);

            TextView messageView = dialogView.findViewById(R.id.dialog_alert_textview_message);
            messageView.setText(message);

            final AlertDialog dialog = dialogBuilder.create();

            // Only the view with id left closes the dialog; it is wired here before show.
            View leftButton = dialogView.findViewById(R.id.left);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            Crashlytics.logException(e);
            // The flag is set during the nested call, so that call's own catch skips the retry,
            // allowing at most two attempts, and it is cleared afterward for later alerts.
            if (isAdded() && !mRetrying) {
                mRetrying = true;
                showErrorAlertDialog(title, message);
                mRetrying = false;
            }
        }
    }
}
