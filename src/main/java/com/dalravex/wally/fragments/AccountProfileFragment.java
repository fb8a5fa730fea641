/*
 * Shows the user's account profile, lets them edit name, phone and address, and saves the two
 * preference checkboxes as soon as they change. After view state is restored, the account is read
 * from the application cache or fetched from the network, and showAccount fills the fields. The
 * edit menu item works as a toggle: the first tap unlocks the fields, and the second runs
 * InputValidator, whose success builds a new Account and sends it through ServiceManager. The
 * progress bar's visibility doubles as a busy flag for the menu handler, and each checkbox's
 * enabled state decides whether a check change triggers a save.
 */
package com.dalravex.wally.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.R;
import com.dalravex.wally.WallyApplication;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Account;
import com.dalravex.wally.model.FormattedValue;
import com.dalravex.wally.model.FullAddress;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.InputValidationUtil;

import retrofit.client.Response;

public class AccountProfileFragment extends Fragment {

	public static final String TAG = "AccountProfileFragment";
	
	EditText mFullName, mPhoneNumber, mEmail, mAddressLineOne, 
	mAddressLineTwo, mCity, mState, mZipCode;
	
	TextView mChangePasswordButton;
	
	/**
	 * A change of check state is saved only while its checkbox is enabled, so code that disables a
	 * checkbox before calling setChecked updates it without sending a request.
	 */
	CheckBox mTemperaturePreference, mHysteresisPreference;
	
	/**
	 * Besides showing progress, its visibility is read by onOptionsItemSelected to ignore edit
	 * taps while a load or save is running.
	 */
	RelativeLayout mProgressBar;

	NestedScrollView mContainer;
	
	/**
	 * Set on each tap of the edit item; updateProfile and SaveAccountRequestListener dereference
	 * it, so they rely on that tap having happened first.
	 */
	MenuItem mMenuItem;
	
	/**
	 * Null until onAccountLoaded runs; the preference success callbacks write the new values into
	 * this object.
	 */
	Account mAccount;
	
	/**
	 * False means the next edit tap unlocks the fields; true means it submits them. Only a
	 * successful save resets it to false.
	 */
	boolean isInEditMode = false;
	
	/**
	 * Arguments are an empty Bundle; the fragment takes no parameters.
	 */
	public static AccountProfileFragment newInstance(){
		AccountProfileFragment fragment = new AccountProfileFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home.
		if(((AppCompatActivity)getActivity()).getSupportActionBar() != null) {
	        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    }
	}
	
	@Override
	public void onResume(){
		super.onResume();
		AppAnalytics.sendScreenView(this, getString(R.string.account_profile_screen));
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("PROFILE");
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		// The profile menu supplies the action_profile_edit item handled below.
		inflater.inflate(R.menu.profile,menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		// Home and edit taps are consumed; other items defer to the superclass result.
		boolean handled = true;
		
		if(item.getItemId() == android.R.id.home){
			getActivity().onBackPressed();
		}else if(item.getItemId() == R.id.action_profile_edit){
			
			// While the spinner is visible, the tap goes to the superclass instead of toggling,
			// which blocks a second submit during validation or saving.
			if(mProgressBar.getVisibility() != View.VISIBLE){
				mMenuItem = item;
				// In edit mode the item already reads "Update" and a tap submits; otherwise the
				// tap switches into edit mode and unlocks the fields.
				if(isInEditMode){
					updateProfile();
				}else{
					isInEditMode = true;
					item.setTitle("Update");
					enableViews(true);
				}
			}else{
				handled = super.onOptionsItemSelected(item);
			}
		}else{
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Disables the menu item and all fields before validation so nothing changes mid-check. On
	 * failure they are restored; on success the item stays disabled until
	 * SaveAccountRequestListener re-enables it.
	 */
	private void updateProfile(){
		mMenuItem.setEnabled(false);
		mMenuItem.setTitle("Updating...");
		enableViews(false);
		
		// Validate the input to the edit text fields
		InputValidator inputValidator = new InputValidator()
		{
			@Override
			public void onSuccess()
			{
				// update the account
				saveAccountInfo();
			}

			@Override
			public void onFailure()
			{
				mMenuItem.setEnabled(true);
				mMenuItem.setTitle("Update");
				enableViews(true);
			}
		};
		// May complete later, since a non-empty phone number is checked by a network request
		// before onSuccess or onFailure fires.
		inputValidator.validate();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		// Without this, onCreateOptionsMenu is not called and the edit item never appears.
		setHasOptionsMenu(true);
		
		View view = inflater.inflate(R.layout.fragment_account_profile, container, false);
		
		mProgressBar = view.findViewById(R.id.progressbar_loading);
		
		mContainer = view.findViewById(R.id.fragment_account_profile_container);
		
		mFullName = view.findViewById(R.id.fragment_account_profile_name);
		
		mPhoneNumber = view.findViewById(R.id.fragment_account_profile_phonenumber);
		
		mEmail = view.findViewById(R.id.fragment_account_profile_email);
		
		mAddressLineOne = view.findViewById(R.id.fragment_account_profile_address_line1);
		
		mAddressLineTwo = view.findViewById(R.id.fragment_account_profile_address_line2);
		
		mCity = view.findViewById(R.id.fragment_account_profile_address_city);
		
		mState = view.findViewById(R.id.fragment_account_profile_address_state);
		
		mZipCode = view.findViewById(R.id.fragment_account_profile_address_zipcode);
		
		mChangePasswordButton = view.findViewById(R.id.fragment_account_profile_change_password);
		mChangePasswordButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Replaces the contents of R.id.container and adds to the back stack, so Back
				// returns to this profile screen.
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.container, ChangePasswordFragment.newInstance(), "com.dalravex.wally.fragments.ChangePasswordFragment");
				ft.addToBackStack(null);
				ft.commit();
			}
		});
		
		mTemperaturePreference = view.findViewById(R.id.fragment_account_profile_checkbox_temperature_preference);
		mTemperaturePreference.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(mTemperaturePreference.isEnabled())
					saveTemperaturePreference();
			}
		});
		
		mHysteresisPreference = view.findViewById(R.id.fragment_account_profile_checkbox_hysteresis_preference);
		mHysteresisPreference.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(mHysteresisPreference.isEnabled())
					saveHysteresisPreference();
			}
		});
		
		// The spinner stays visible until showAccount or a failed load hides it.
		mProgressBar.setVisibility(View.VISIBLE);
		
		return view;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
		// Loading here, after the views have restored their saved state, means showAccount's
		// values overwrite any restored text.
		getAccount();
	}
	
	/**
	 * Checked means Celsius ("C"); unchecked means Fahrenheit ("F").
	 */
	private String selectedTempUnit() {
        String unitString;
        if(mTemperaturePreference.isChecked()){
            unitString = "C";
        }
        else{
            unitString = "F";
        }
        return unitString;
    }
	
	/**
	 * Sends an Account holding only the temperature unit. Plain Gson, unlike the serializeNulls
	 * builder in saveAccountInfo, leaves null fields out of the JSON.
	 */
	private void saveTemperaturePreference(){
        mProgressBar.setVisibility(View.VISIBLE);
        mTemperaturePreference.setEnabled(false);

        final Account account = new Account();
        account.setTempUnit(selectedTempUnit());
        Gson gson = new Gson();
        JsonObject accountJson = new JsonParser().parse(gson.toJson(account)).getAsJsonObject();

        ServiceManager.getInstance().saveAccount(new RequestListener<Response>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                mProgressBar.setVisibility(View.GONE);
                // The checkbox is still disabled here, so flipping it back does not start another
                // save through the listener.
                mTemperaturePreference.setChecked(!mTemperaturePreference.isChecked());
                mTemperaturePreference.setEnabled(true);
                showToast("Failed to update temperature preference.");

                spiceException.printStackTrace();
            }

            @Override
            public void onRequestSuccess(Response response) {
                mProgressBar.setVisibility(View.GONE);
                // Keeps the loaded account in step with the server after a successful change.
                mAccount.setTempUnit(selectedTempUnit());
                mTemperaturePreference.setEnabled(true);
            }
        }, accountJson);
    }
	
	/**
	 * Works like saveTemperaturePreference, but sends only the hysteresis flag from the checkbox.
	 */
	private void saveHysteresisPreference(){
        mProgressBar.setVisibility(View.VISIBLE);
        mHysteresisPreference.setEnabled(false);

        final Account account = new Account();
        account.setHysteresis(mHysteresisPreference.isChecked());
        Gson gson = new Gson();
        JsonObject accountJson = new JsonParser().parse(gson.toJson(account)).getAsJsonObject();

        ServiceManager.getInstance().saveAccount(new RequestListener<Response>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                mProgressBar.setVisibility(View.GONE);
                // Still disabled, so reverting the check does not trigger another save.
                mHysteresisPreference.setChecked(!mHysteresisPreference.isChecked());
                mHysteresisPreference.setEnabled(true);
                showToast("Failed to update filtering preference.");

                spiceException.printStackTrace();
            }

            @Override
            public void onRequestSuccess(Response response) {
                mProgressBar.setVisibility(View.GONE);
                mAccount.setHysteresis(mHysteresisPreference.isChecked());
                mHysteresisPreference.setEnabled(true);
            }
        }, accountJson);
    }
	
	private void getAccount(){
		// The application-wide cached account is used when present; otherwise it is fetched and
		// shown through GetAccountRequestListener.
		Account account = WallyApplication.getAccount();
		if (account == null)
			ServiceManager.getInstance().getAccountFromNetwork(new GetAccountRequestListener());
		else
			onAccountLoaded(account);
	}
	
	class GetAccountRequestListener implements RequestListener<Account> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			spiceException.printStackTrace();
			mProgressBar.setVisibility(View.GONE);
			showToast("Failed to load account.");
		}

		@Override
		public void onRequestSuccess(Account account) {
			// A null account or a detached fragment leaves the fields unfilled and the spinner
			// visible.
			if (account != null) {
				if (!isDetached()) {
					onAccountLoaded(account);
				}
			}
		}
	}
	
	private void onAccountLoaded(Account account) {
		mAccount = account;
		showAccount();
	}

	private void showAccount() {

		mFullName.setText(mAccount.getFullName());
		mPhoneNumber.setText(mAccount.getPhone());
		mEmail.setText(mAccount.getEmail());

		if (mAccount.getFullAddress() != null) {
			mAddressLineOne.setText(mAccount.getFullAddress().getLine1());
			mAddressLineTwo.setText(mAccount.getFullAddress().getLine2());
			mCity.setText(mAccount.getFullAddress().getCity());
			mState.setText(mAccount.getFullAddress().getState());
			mZipCode.setText(mAccount.getFullAddress().getZip());
		}
		
		// Disabling around setChecked stops the listener from sending the loaded value straight
		// back to the server.
		mTemperaturePreference.setEnabled(false);
		mTemperaturePreference.setChecked(mAccount.getTempUnit().equals("C"));
		mTemperaturePreference.setEnabled(true);

		mHysteresisPreference.setEnabled(true);
		// A null hysteresis value is shown as unchecked.
		mHysteresisPreference.setChecked(mAccount.getHysteresis() != null && mAccount.getHysteresis());
		
		mProgressBar.setVisibility(View.GONE);
		
		// Fields start read-only until the user taps edit.
		enableViews(false);
	}
	
	private void enableViews(boolean enable) {
		// Enable or disable the editable account fields; the email always stays disabled
		mFullName.setEnabled(enable);
		mPhoneNumber.setEnabled(enable);
		// Email stays read-only in both modes, although saveAccountInfo still sends its text.
		mEmail.setEnabled(false);
		mAddressLineOne.setEnabled(enable);
		mAddressLineTwo.setEnabled(enable);
		mCity.setEnabled(enable);
		mState.setEnabled(enable);
		mZipCode.setEnabled(enable);
		
		// When editing starts, focus moves to the name field with the cursor at the end of its
		// text.
		if(enable){
			mFullName.requestFocus();
			mFullName.setSelection(mFullName.getText().toString().length());
			mFullName.performClick();
		}

		// Disable the change password button while editing
		mChangePasswordButton.setEnabled(!enable);
	}

	/**
	 * If showing the toast throws, the exception is logged to Crashlytics and the toast is retried
	 * while the fragment is still added.
	 */
	private void showToast(String string) {
		try
		{
			Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT).show();
		}
		catch(Exception e)
		{
			Crashlytics.logException(e);
			if(isAdded())
				showToast(string);
		}
	}
	
	private void saveAccountInfo() {

		// Show the loading spinner
		mProgressBar.setVisibility(View.VISIBLE);

		final Account account = new Account();
		account.setFullName(mFullName.getText().toString());
		account.setEmail(mEmail.getText().toString());
		// A blank or whitespace-only phone is sent as null; otherwise the untrimmed text is sent.
		account.setPhone((mPhoneNumber.getText().toString().trim().length() > 0) ? mPhoneNumber.getText().toString() : null);
		
		FullAddress fullAddress = new FullAddress();
		fullAddress.setLine1(mAddressLineOne.getText().toString());
		fullAddress.setLine2(mAddressLineTwo.getText().toString());
		fullAddress.setCity(mCity.getText().toString());
		fullAddress.setState(mState.getText().toString().toUpperCase());
		fullAddress.setZip(mZipCode.getText().toString());
		account.setFullAddress(fullAddress);
		
		// serializeNulls makes empty values such as a null phone appear as explicit JSON nulls in
		// the request.
		Gson gson = new GsonBuilder().serializeNulls().create();
		String jsonString = gson.toJson(account);
		JsonObject accountJson = new JsonParser().parse(jsonString).getAsJsonObject();

		ServiceManager.getInstance().saveAccount(new SaveAccountRequestListener(), accountJson);
	}
	
	class SaveAccountRequestListener implements RequestListener<Response> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// The UI is only touched while the fragment is attached; on failure, editing is
			// restored so the user can retry.
			if (!isDetached()) {
				mProgressBar.setVisibility(View.GONE);
				showToast("Update failed.");
				mMenuItem.setTitle("Update");
				mMenuItem.setEnabled(true);
				enableViews(true);

				spiceException.printStackTrace();
				// A no-network failure is also posted on the event bus for any subscribers.
				if (spiceException instanceof NoNetworkException) {
					BusProvider.getInstance().post(spiceException);
				}
			}
		}

		@Override
		public void onRequestSuccess(Response response) {
			if (!isDetached()) {
				mProgressBar.setVisibility(View.GONE);
				mMenuItem.setEnabled(true);
				mMenuItem.setTitle("Edit");
				// Leaves edit mode; the fields stay disabled from updateProfile, matching the
				// read-only view.
				isInEditMode = false;
				showToast("Account updated.");
			}
		}
	}
	
	/**
	 * Callers subclass this and override onSuccess and onFailure. validate checks the fields in
	 * order and stops at the first failure, so each call reaches exactly one of the two, once.
	 */
	private class InputValidator
	{
		public void validate()
		{
			// Make sure the state and zip are in upper-case
            mZipCode.setText(mZipCode.getText().toString().toUpperCase());
            // Upper-casing before the checks means, for example, a state entered as "ny" is tested
            // and saved as "NY".
            mState.setText(mState.getText().toString().toUpperCase());

            // Check for empty fields
            if (mFullName.getText().toString().length() == 0)
            {
				showToast("Please enter your full name");
                onFailure();
            }
            else if (!InputValidationUtil.email(mEmail.getText().toString()))
            {
				showToast("Please enter a valid email address");
                onFailure();
            }
            // If provided, validate the state input
            else if (mState.getText().toString().length() > 0 && !InputValidationUtil.stateCode(mState.getText().toString()))
            {
				showToast("Please enter a valid TWO letter state/province code");
                onFailure();
            }
            // If provided, validate the zip code
            else if (mZipCode.getText().toString().length() > 0 && !InputValidationUtil.zipCode(mZipCode.getText().toString()))
            {
				showToast("Please enter a valid zip/postal code");
                onFailure();
            }
            // If the phone is provided, then validate it with the server
            else if (mPhoneNumber.getText().toString().length() > 0)
            {
                // The server's formatted number replaces the field text before onSuccess, so
                // saveAccountInfo sends the formatted form.
                ServiceManager.getInstance().validatePhoneNumber(mPhoneNumber.getText().toString(), new RequestListener<FormattedValue>()
				{
					@Override
					public void onRequestFailure(SpiceException spiceException)
					{
						// Display an error toast and fail the update
						showToast("Please enter a valid 10 digit phone number");
						onFailure();
					}

					@Override
					public void onRequestSuccess(FormattedValue formattedValue)
					{
						mPhoneNumber.setText(formattedValue.getFormatted());
						onSuccess();
					}
				});
            }
			else
			{
				onSuccess();
			}
		}

		/**
		 * Empty defaults so the validator runs even when a callback is not overridden.
		 */
		public void onSuccess() {}

		public void onFailure() {}
	}
}
