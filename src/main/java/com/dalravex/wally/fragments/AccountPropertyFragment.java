/*
 * Drives a single-property screen that can show, edit, add, suspend alerts for, or delete one
 * place through ServiceManager requests. The factories put the place id and a delete flag into the
 * arguments, and a null id puts the screen in add mode. Views are bound in onCreateView, and a
 * fetch starts once view state is restored; GetPlaceRequestListener stores mPlace and showPlace
 * fills the fields read-only. The options item toggles edit mode, and on its second tap it
 * validates and saves. Each inner listener restores the UI after its request and posts
 * PLACE_CHANGED events on the shared bus, so mPlace, mMenuItem, isInEditMode and the progress
 * bar's visibility act as shared state.
 */
package com.dalravex.wally.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.dalravex.wally.R;
import com.dalravex.wally.WallyApplication;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.FullAddress;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.InputValidationUtil;
import com.dalravex.wally.util.NetworkUtil;
import com.dalravex.wally.util.events.Event;
import com.dalravex.wally.util.events.EventType;

import java.net.HttpURLConnection;

import retrofit.client.Response;

public class AccountPropertyFragment extends Fragment {

    EditText mPropertyName;
    EditText mAddressLineOne;
    EditText mAddressLineTwo;
    EditText mCity;
    EditText mState;
    EditText mZipCode;
    CheckBox mAlertStatus;
    LinearLayout mAlertStatusContainer;
    Button mDeleteButton;
    NestedScrollView mContainer;
    RelativeLayout mProgressBar;
    /**
     * Holds the edit/update menu item. In add mode it is set in onCreateOptionsMenu; otherwise it
     * is set on the first tap of the item. The save listeners dereference it, so a save can only
     * follow one of those two paths.
     */
    MenuItem mMenuItem;
    /**
     * When false the fields are read-only. When true, the next tap on the menu item validates the
     * form and saves instead of entering edit mode.
     */
    boolean isInEditMode = false;

    private ProfileFocusListener mFieldFocusListener;
    /**
     * Stays null until GetPlaceRequestListener succeeds. The checkbox listener and the delete
     * dialog read it, and in add mode both controls are hidden.
     */
    Place mPlace;
    /**
     * A null id selects add mode in the title, the menu setup, onResume and savePropertyInfo.
     */
    String mPlaceId;
    /**
     * Read from "show_delete". The one-argument factory never sets that key, so getBoolean yields
     * false and the delete button stays hidden.
     */
    boolean showDelete;
    /**
     * Lets each confirmation dialog retry itself once after an exception without recursing
     * further.
     */
    boolean mRetrying;

    /**
     * Creates the fragment without the delete flag, so the delete button is hidden. Passing a null
     * placeId opens the add form.
     */
    public static AccountPropertyFragment newInstance(String placeId) {
        AccountPropertyFragment fragment = new AccountPropertyFragment();
        Bundle args = new Bundle();
        args.putString("place_id", placeId);
        fragment.setArguments(args);
        return fragment;
    }

    public static AccountPropertyFragment newInstance(String placeId, boolean showDelete) {
        AccountPropertyFragment fragment = new AccountPropertyFragment();
        Bundle args = new Bundle();
        args.putString("place_id", placeId);
        args.putBoolean("show_delete", showDelete);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dereferences getArguments directly, so the fragment must be created through one of the
        // newInstance factories.
        mPlaceId = getArguments().getString("place_id");
        showDelete = getArguments().getBoolean("show_delete");
        mFieldFocusListener = new ProfileFocusListener();
        // Registers with the shared bus from BusProvider; the request listeners below post
        // PLACE_CHANGED events and network exceptions on the same bus.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mPlaceId != null ? "PROPERTY" : "ADD A PROPERTY");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.profile, menu);
        // In add mode there is nothing to load, so the progress bar, alert toggle and delete
        // button are hidden and editing starts at once. This relies on onCreateView having bound
        // the views before the menu is created.
        if (mPlaceId == null) {
            mProgressBar.setVisibility(View.GONE);
            mAlertStatusContainer.setVisibility(View.GONE);
            mDeleteButton.setVisibility(View.GONE);
            mMenuItem = menu.findItem(R.id.action_profile_edit);
            enterEditMode();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if(item.getItemId() == android.R.id.home){
            // Removing the focus listeners first stops focus loss during back navigation from
            // running validate and showing toasts.
            setFocusChangeListeners(null);
            getActivity().onBackPressed();
        } else if (item.getItemId() == R.id.action_profile_edit) {
            // A visible progress bar means a load or save is in flight, so the tap is passed to
            // super instead of starting another save or mode change.
            if (mProgressBar.getVisibility() != View.VISIBLE) {
                mMenuItem = item;
                if (isInEditMode) {
                    // Passing null checks every field. On failure a toast has already been shown
                    // and the form stays editable.
                    if (validate(null)) {
                        // Disables the item and the fields before sending, so a second save cannot
                        // be sent. The Add and Edit listeners re-enable them afterwards.
                        mMenuItem.setEnabled(false);
                        mMenuItem.setTitle("Updating...");
                        enableViews(false);
                        mProgressBar.setVisibility(View.VISIBLE);
                        savePropertyInfo();
                    }
                } else {
                    enterEditMode();
                }
            } else {
                result = super.onOptionsItemSelected(item);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never invoked, so mMenuItem would stay unset in
        // add mode.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_account_property, container, false);

        mProgressBar = view.findViewById(R.id.progressbar_loading);
        mContainer = view.findViewById(R.id.fragment_account_property_scrollview);

        mPropertyName = view.findViewById(R.id.fragment_account_property_name);
        mAddressLineOne = view.findViewById(R.id.fragment_account_property_address_line1);
        mAddressLineTwo = view.findViewById(R.id.fragment_account_property_address_line2);
        mCity = view.findViewById(R.id.fragment_account_property_address_city);
        mState = view.findViewById(R.id.fragment_account_property_address_state);
        mZipCode = view.findViewById(R.id.fragment_account_property_address_zipcode);

        mAlertStatusContainer = view.findViewById(R.id.fragment_account_property_container_alert_status);
        mAlertStatus = view.findViewById(R.id.fragment_account_property_checkbox_alert_status);
        // A checked box means alerts are suspended. The box is disabled on every change, and a
        // request or dialog is started only when the new state differs from mPlace's suspended
        // flag, with null counted as false. Checking asks for confirmation; unchecking saves
        // directly.
        mAlertStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mAlertStatus.setEnabled(false);
                if (isChecked != Boolean.TRUE.equals(mPlace.getSuspended())) {
                    if (isChecked) {
                        showAlertSuspendConfirmationDialog();
                    } else {
                        saveAlertStatus();
                    }
                }
            }
        });



        mDeleteButton = view.findViewById(R.id.fragment_account_property_button_delete);
        mDeleteButton.setOnClickListener(v -> showDeleteConfirmationDialog());
        mDeleteButton.setVisibility(showDelete ? View.VISIBLE : View.GONE);

        // The progress bar stays visible until the place arrives. In add mode onCreateOptionsMenu
        // hides it.
        mProgressBar.setVisibility(View.VISIBLE);

        // Only these five fields validate on blur. The second address line has no rule in
        // validate, so it gets no listener.
        setFocusChangeListeners(mFieldFocusListener);

       return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The fetch is asynchronous, so showPlace's values replace any text the framework restored
        // into the fields.
        if (mPlaceId != null) {
            getPlace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPlaceId != null) {
            AppAnalytics.sendScreenView(this, getString(R.string.account_place_screen));
        } else {
            AppAnalytics.sendScreenView(this, getString(R.string.add_place_screen));
        }
    }

    private void getPlace() {
        ServiceManager.getInstance().getPlace(new GetPlaceRequestListener(), mPlaceId);
    }

    /**
     * Shows progress before sending; DeletePlaceRequestListener hides it and handles the result.
     */
    private void deletePlace() {
        mProgressBar.setVisibility(View.VISIBLE);
        ServiceManager.getInstance().deletePlace(new DeletePlaceRequestListener(), mPlaceId);
    }

    /**
     * Requires mPlace and its full address to be non-null, since each address part is read without
     * checks.
     */
    private void showPlace() {

        mPropertyName.setText(mPlace.getLabel());

        mAddressLineOne.setText(mPlace.getFullAddress().getLine1());
        mAddressLineTwo.setText(mPlace.getFullAddress().getLine2());
        mCity.setText(mPlace.getFullAddress().getCity());
        mState.setText(mPlace.getFullAddress().getState());
        mZipCode.setText(mPlace.getFullAddress().getZip());

        mProgressBar.setVisibility(View.GONE);
        // setChecked fires the checkbox listener, which disables the box. Because the state now
        // matches mPlace, nothing else happens, and the next line re-enables the box; swapping
        // these two lines would leave it disabled.
        mAlertStatus.setChecked(Boolean.TRUE.equals(mPlace.getSuspended()));
        mAlertStatus.setEnabled(true);
        mDeleteButton.setEnabled(true);
        // Loaded data stays read-only until the user taps the edit item.
        enableViews(false);

    }

    /**
     * Requires mMenuItem to be set, since its title becomes "Update" to show that the next tap
     * saves.
     */
    private void enterEditMode() {
        isInEditMode = true;
        mMenuItem.setTitle("Update");
        enableViews(true);
    }

    private void setFocusChangeListeners(View.OnFocusChangeListener listener) {
        mPropertyName.setOnFocusChangeListener(listener);
        mAddressLineOne.setOnFocusChangeListener(listener);
        mCity.setOnFocusChangeListener(listener);
        mState.setOnFocusChangeListener(listener);
        mZipCode.setOnFocusChangeListener(listener);
    }

    private void enableViews(boolean enabled) {
        mPropertyName.setEnabled(enabled);
        mAddressLineOne.setEnabled(enabled);
        mAddressLineTwo.setEnabled(enabled);
        mCity.setEnabled(enabled);
        mState.setEnabled(enabled);
        mZipCode.setEnabled(enabled);

        // When enabling, focus moves to the name field with the cursor at the end of its text; for
        // example, a label "Beach House" of length 11 puts the selection at index 11.
        if (enabled) {
            mPropertyName.requestFocus();
            mPropertyName.setSelection(mPropertyName.getText().toString().length());
            mPropertyName.performClick();
        }
    }


    /**
     * Builds a custom two-button dialog from dialog_alert. The box is already checked when this
     * dialog runs, and each button decides whether that change stands.
     */
    private void showAlertSuspendConfirmationDialog() {

        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert, null);
            builder.setView(view);

            ((TextView) view.findViewById(R.id.dialog_alert_textview_title)).setText("Suspend Property Alerts");
            ((TextView) view.findViewById(R.id.dialog_alert_textview_message)).setText("Are you sure you want to stop receiving notifications for this property?");

            final AlertDialog dialog = builder.create();

            ((Button) view.findViewById(R.id.left)).setText("Cancel");
            view.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Unchecking fires the checkbox listener again, but the state now matches
                    // mPlace, so the listener only disables the box. Re-enabling must therefore
                    // come after it.
                    mAlertStatus.setChecked(false);
                    mAlertStatus.setEnabled(true);
                }
            });

            ((Button) view.findViewById(R.id.right)).setText("OK");
            view.findViewById(R.id.right).setVisibility(View.VISIBLE);
            view.findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The box is already checked, so this fires no listener. saveAlertStatus then
                    // reads true and sends a suspend request.
                    mAlertStatus.setChecked(true);
                    saveAlertStatus();
                }
            });

            dialog.show();

        } catch (Exception e) {
            // After logging, the dialog is retried only while attached. mRetrying is true during
            // the retry, so a second failure is logged without another attempt, and the flag is
            // cleared for later calls.
            Crashlytics.logException(e);
            // retry once while still attached
            if (isAdded() && !mRetrying) {
                mRetrying = true;
                showAlertSuspendConfirmationDialog();
                mRetrying = false;
            }
        }
    }

    private void showDeleteConfirmationDialog() {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert, null);
            builder.setView(view);

            ((TextView) view.findViewById(R.id.dialog_alert_textview_title)).setText("Delete Property");
            ((TextView) view.findViewById(R.id.dialog_alert_textview_message)).setText(String.format("Are you sure you want to permanently delete %s?", mPlace.getLabel() != null ? mPlace.getLabel() : "this property"));

            final AlertDialog dialog = builder.create();

            ((Button) view.findViewById(R.id.left)).setText("Cancel");
            view.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            ((Button) view.findViewById(R.id.right)).setText("OK");
            view.findViewById(R.id.right).setVisibility(View.VISIBLE);
            view.findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Deletion starts only from the OK button; Cancel just closes the dialog.
                    deletePlace();
                }
            });

            dialog.show();

        } catch (Exception e) {
            Crashlytics.logException(e);
            // retry once while still attached
            if (isAdded() && !mRetrying) {
                mRetrying = true;
                showDeleteConfirmationDialog();
                mRetrying = false;
            }
        }
    }

    /**
     * On an exception this logs and calls itself again for as long as isAdded returns true, with
     * no retry flag.
     */
    private void showToast(String message) {

        try {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Crashlytics.logException(e);
            // retry while still attached
            if (isAdded()) {
                showToast(message);
            }
        }
    }


    /**
     * A null view means the menu save is validating every field; otherwise only a failure on the
     * field matching the view's id is reported. The placeholder view makes getId safe to call in
     * the null case. Only the first failing rule produces a toast.
     */
    private boolean validate(View aView) {
        boolean isValid = false;

        boolean validateAll = aView == null;

        if (aView == null) {
            aView = new View(getActivity());
        }

        // Upper-cases state and zip in place on every call, whichever field lost focus; for
        // example "on" becomes "ON".
        mZipCode.setText(mZipCode.getText().toString().toUpperCase());
        mState.setText(mState.getText().toString().toUpperCase());

        // Example: when the city field loses focus, no rule matches its id, so the method returns
        // true. When the state field loses focus holding "x", the name rule is skipped, and the
        // state rule runs InputValidationUtil.stateCode on "X". An empty state is never checked,
        // but the zip is always passed to zipCode, even when empty.
        if (mPropertyName.getText().toString().trim().length() == 0 && (validateAll || aView.getId() == mPropertyName.getId())) {
            showToast("Please enter a property name");
        }  else if (mState.getText().toString().length() > 0 && !InputValidationUtil.stateCode(mState.getText().toString()) && (validateAll || aView.getId() == mState.getId())) {
            showToast("Please enter a valid TWO letter state/province code");
        } else if (!InputValidationUtil.zipCode(mZipCode.getText().toString()) && (validateAll || aView.getId() == mZipCode.getId())) {
            showToast("Please enter a valid zip/postal code");
        } else {
            //all is fine
            isValid = true;
        }

        return isValid;
    }

    /**
     * Builds a new Place holding only the label and address, then serializes it with Gson and
     * parses it back into the JsonObject that ServiceManager takes. The label is trimmed and the
     * state upper-cased here too.
     */
    private void savePropertyInfo() {
        Place place = new Place();
        place.setLabel(mPropertyName.getText().toString().trim());

        FullAddress address = new FullAddress();
        address.setLine1(mAddressLineOne.getText().toString());
        address.setLine2(mAddressLineTwo.getText().toString());
        address.setCity(mCity.getText().toString());
        address.setState(mState.getText().toString().toUpperCase());
        address.setZip(mZipCode.getText().toString());
        place.setFullAddress(address);

        Gson gson = new Gson();
        String payLoad = gson.toJson(place);
        JsonObject jsonObject = new JsonParser().parse(payLoad).getAsJsonObject();

        // An existing id sends an edit for that place; otherwise the same payload is sent as a new
        // place.
        if (mPlaceId != null) {
            ServiceManager.getInstance().savePlace(new EditPlaceRequestListener(), mPlaceId, jsonObject);
        } else {
            ServiceManager.getInstance().addPlace(new AddPlaceRequestListener(), jsonObject);
        }
    }

    /**
     * Sends a Place carrying only the suspended flag, taken from the checkbox. The analytics label
     * records whether the change was a suspend or an unsuspend.
     */
    private void saveAlertStatus() {
        mProgressBar.setVisibility(View.VISIBLE);

        boolean isChecked = mAlertStatus.isChecked();
        AppAnalytics.sendEvent(this,
                getString(R.string.event_category_ui_action),
                getString(R.string.event_ui_action_button_press),
                isChecked ? getString(R.string.event_label_suspend_place) : getString(R.string.event_label_unsuspend_place));

        Place place = new Place();
        place.setSuspended(isChecked);

        Gson gson = new Gson();
        String payLoad = gson.toJson(place);
        JsonObject jsonObject = new JsonParser().parse(payLoad).getAsJsonObject();

        ServiceManager.getInstance().savePlace(new SaveAlertStatusRequestListener(), mPlaceId, jsonObject);
    }


    /**
     * On failure only the progress bar is hidden; mPlace stays as it was and showPlace is not
     * called.
     */
    class GetPlaceRequestListener implements RequestListener<Place> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Crashlytics.logException(spiceException);
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onRequestSuccess(Place place) {
            mProgressBar.setVisibility(View.GONE);
            // Ignores a null place and results that arrive after detachment, so showPlace never
            // touches views of a detached fragment.
            if (place != null && !isDetached()) {
                mPlace = place;
                showPlace();
            }
        }
    }


    class SaveAlertStatusRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (isAdded()){
                mProgressBar.setVisibility(View.GONE);
                // Flipping the box back restores the server's state. That state matches mPlace, so
                // the checkbox listener only disables the box, and the next line re-enables it.
                mAlertStatus.setChecked(!mAlertStatus.isChecked());
                mAlertStatus.setEnabled(true);
                showToast("Failed to save alert preference.");
                spiceException.printStackTrace();
            }
        }

        @Override
        public void onRequestSuccess(Response response) {
            if(isAdded()){
                mProgressBar.setVisibility(View.GONE);
                mAlertStatus.setEnabled(true);
                Event event = new Event(EventType.PLACE_CHANGED, mPlaceId);
                BusProvider.getInstance().post(event);
                // Refetching refreshes mPlace, so the next toggle is compared against the newly
                // saved suspended flag.
                getPlace();
            }
        }
    }

    class DeletePlaceRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // The progress bar is hidden even when detached, but the toast is shown only while
            // attached.
            mProgressBar.setVisibility(View.GONE);
            spiceException.printStackTrace();
            if (isAdded()) {
                showToast(NetworkUtil.getErrorMessage(spiceException,
                        getString(R.string.l_no_connectivity)));
            }

            // Notify activity about exception
            if(spiceException instanceof NoNetworkException) {
                // Only NoNetworkException is forwarded on the bus, for the activity to handle; the
                // toast above still shows whatever NetworkUtil.getErrorMessage returns.
                BusProvider.getInstance().post(spiceException);
            }
        }

        @Override
        public void onRequestSuccess(Response response) {
            mProgressBar.setVisibility(View.GONE);

            if (isAdded()) {
                //remove place
                ((WallyApplication) WallyApplication.getAppContext()).removePlace(mPlace);
                showToast("Deleted property");

                // The id is null because the place no longer exists.
                Event event = new Event(EventType.PLACE_CHANGED, null);
                BusProvider.getInstance().post(event);

                getActivity().onBackPressed();
            }
        }
    }

    class AddPlaceRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Restores the editable form and the "Update" title so the user can correct the input
            // and resend.
            mProgressBar.setVisibility(View.GONE);
            mMenuItem.setTitle("Update");
            mMenuItem.setEnabled(true);
            enableViews(true);
            spiceException.printStackTrace();

            // Notify activity about exception
            if(spiceException instanceof NoNetworkException) {
                BusProvider.getInstance().post(spiceException);
            }

            // HTTP_CONFLICT (409) from the server is reported as a duplicate name; any other
            // failure asks the user to try again.
            if (NetworkUtil.getStatusCode(spiceException) == HttpURLConnection.HTTP_CONFLICT) {
                showToast("Place with given name already exists.");
            } else {
                showToast("Please try again.");
            }
        }

        @Override
        public void onRequestSuccess(Response response) {
            mProgressBar.setVisibility(View.GONE);
            if (isAdded()) {
                if (mMenuItem != null) {
                    mMenuItem.setEnabled(true);
                }
                // Leaves edit mode before navigating back, so a later tap would not save again.
                mMenuItem.setTitle("Edit");
                isInEditMode = false;

                showToast("Added property");

                //send event that the place was changed.
                Event event = new Event(EventType.PLACE_CHANGED, null);
                // The event is posted with a null id because this screen has no id for the new
                // place.
                BusProvider.getInstance().post(event);

                getActivity().onBackPressed();
            }
        }
    }

    class EditPlaceRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            mProgressBar.setVisibility(View.GONE);
            // Same recovery as a failed add: progress hidden, form re-enabled, title back to
            // "Update".
            mMenuItem.setTitle("Update");
            mMenuItem.setEnabled(true);
            enableViews(true);
            spiceException.printStackTrace();

            // Notify activity about exception
            if(spiceException instanceof NoNetworkException) {
                BusProvider.getInstance().post(spiceException);
            }

            // A 409 conflict again means the name is already taken; other failures show "Update
            // failed."
            if (NetworkUtil.getStatusCode(spiceException) == HttpURLConnection.HTTP_CONFLICT) {
                showToast("Place with given name already exists.");
            } else {
                showToast("Update failed.");
            }
        }

        @Override
        public void onRequestSuccess(Response response) {
            mProgressBar.setVisibility(View.GONE);
            if (!isDetached()) {
                if (mMenuItem != null) {
                    mMenuItem.setEnabled(true);
                }
                // Resets to view mode. The refetch below runs showPlace, which disables the fields
                // again with the saved values.
                mMenuItem.setTitle("Edit");
                isInEditMode = false;

                showToast("Property updated");

                //send event that the place was changed.
                Event event = new Event(EventType.PLACE_CHANGED, mPlaceId);
                BusProvider.getInstance().post(event);

                getPlace();
            }
        }
    }

    /**
     * Validates each field as it loses focus, so a bad value gets a toast before the user presses
     * Update.
     */
    class ProfileFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                validate(view);
            }
        }
    }
}
