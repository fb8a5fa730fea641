/*
 * Lets the user edit or delete one contact of a place. The contact and place id come from the
 * fragment arguments, and onCreateView fills the fields and picks primary or emergency mode from
 * the contact's targets. The edit menu action runs InputValidator. It checks the fields locally,
 * then asks the server to format the texting phone and the optional voice phone, and only then
 * copies the fields into mContact and sends it. Deleting needs a confirmation and then sends a
 * delete request. After either request succeeds, a PLACE_CHANGED event for mPlaceId is posted and
 * the screen goes back; after a failure the controls are re-enabled and an error dialog is shown.
 */
package com.dalravex.wally.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.R;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Contact;
import com.dalravex.wally.model.FormattedValue;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.InputValidationUtil;
import com.dalravex.wally.util.events.Event;
import com.dalravex.wally.util.events.EventType;

import java.net.HttpURLConnection;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditContactFragment extends Fragment {

  public static final String TAG = "EditContactFragment";

  Button mDeleteContact;

  CheckBox mPrimaryCheckbox;
  CheckBox mEmergencyCheckbox;
  LinearLayout mPrimaryContact;
  LinearLayout mEmergencyContact;
  EditText mFullName;
  EditText mEmail;
  EditText mPhoneText;
  EditText mPhoneVoice;

  /**
   * Read from the arguments in onCreate; onCreateView dereferences it and its targets without a
   * null check, so the arguments must carry a contact.
   */
  protected Contact mContact;
  protected String mPlaceId;

  /**
   * Set when the edit action is chosen, so the validator and the update listener can later restore
   * its "Update" title and enabled state.
   */
  MenuItem mUpdateMenuItem;
  /**
   * True only while showErrorAlertDialog is making its single retry, so a second failure does not
   * recurse again.
   */
  boolean mRetrying;


  /**
   * The place id is stored as a Serializable but read back with getString, which works because the
   * stored object is a String.
   */
  public static EditContactFragment newInstance(Contact contact, String placeId) {
    EditContactFragment fragment = new EditContactFragment();
    Bundle args = new Bundle();
    args.putSerializable("contact", contact);
    args.putSerializable("place_id", placeId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.contact, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    if (item.getItemId() == android.R.id.home) {
      getActivity().onBackPressed();
    } else if (item.getItemId() == R.id.action_contact_edit) {
      // Stored before updateContact runs, because updateContact touches the item immediately.
      mUpdateMenuItem = item;
      updateContact();
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onResume() {
    super.onResume();


    AppAnalytics.sendScreenView(this, getString(R.string.account_place_edit_contact_screen));
    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("EDIT CONTACT");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without this, onCreateOptionsMenu is not called and the edit action never appears.
    setHasOptionsMenu(true);

    unpackIntentData();
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  protected void unpackIntentData() {
    if (getArguments() != null) {
      mContact = (Contact) getArguments().getSerializable("contact");
      mPlaceId = getArguments().getString("place_id");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_edit_contact, container, false);

    mDeleteContact = view.findViewById(R.id.fragment_edit_contact_button_delete_contact);
    mDeleteContact.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showDeleteContactConfirmationDialog();
      }
    });

    mPrimaryCheckbox = view.findViewById(R.id.item_contact_chooser_checkbox_primary_contact);
    mPrimaryContact = view.findViewById(R.id.item_contact_chooser_container_primary_contact);
    mEmergencyCheckbox = view.findViewById(R.id.item_contact_chooser_checkbox_emergency_contact);
    mEmergencyContact = view.findViewById(R.id.item_contact_chooser_container_emergency_contact);

    mFullName = view.findViewById(R.id.fragment_edit_contact_edittext_fullname);
    mEmail = view.findViewById(R.id.fragment_edit_contact_edittext_email);
    mPhoneText = view.findViewById(R.id.fragment_edit_contact_edittext_phone_text);
    mPhoneVoice = view.findViewById(R.id.fragment_edit_contact_edittext_phone_voice);

    mPrimaryContact.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setPrimaryContact();
      }
    });

    mEmergencyContact.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setEmergencyContact();
      }
    });

    // Each field is filled only when the contact has a value, leaving the layout's default text
    // otherwise.
    if (mContact.getName() != null)
      mFullName.setText(mContact.getName());
    if (mContact.getTargets().getEmail() != null)
      mEmail.setText(mContact.getTargets().getEmail());
    if (mContact.getTargets().getSms() != null)
      mPhoneText.setText(mContact.getTargets().getSms());
    if (mContact.getTargets().getTel() != null)
      mPhoneVoice.setText(mContact.getTargets().getTel());

    // Emergency mode is chosen only when there is no email but there is an SMS number. For
    // example, email null and sms set gives emergency; an email with or without sms gives primary;
    // both null also gives primary.
    if (mContact.getTargets().getEmail() == null && mContact.getTargets().getSms() != null) {
      setEmergencyContact();
    } else {
      setPrimaryContact();
    }

    return view;
  }

  /**
   * Keeps exactly one checkbox checked and visible, and shows the email field, since only primary
   * contacts have an email.
   */
  private void setPrimaryContact() {
    mPrimaryCheckbox.setChecked(true);
    mPrimaryCheckbox.setVisibility(View.VISIBLE);
    mEmergencyCheckbox.setChecked(false);
    mEmergencyCheckbox.setVisibility(View.INVISIBLE);
    mEmail.setVisibility(View.VISIBLE);
  }

  private void setEmergencyContact() {
    mPrimaryCheckbox.setChecked(false);
    mPrimaryCheckbox.setVisibility(View.INVISIBLE);
    mEmergencyCheckbox.setChecked(true);
    mEmergencyCheckbox.setVisibility(View.VISIBLE);
    // GONE rather than INVISIBLE removes the email field from the layout, so it takes no space in
    // emergency mode.
    mEmail.setVisibility(View.GONE);
  }

  private void showDeleteContactConfirmationDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("Delete Contact?");
    builder.setMessage("This contact will be permanently deleted.");
    builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        ServiceManager.getInstance().deleteContact(new DeleteContactListener(), mContact.getId());
        // Disabled so the delete cannot be sent twice while the request runs;
        // DeleteContactListener enables it again on failure.
        mDeleteContact.setEnabled(false);
      }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    final AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Displays a singular error alert dialog
   *
   * @param title   Title of the dialog
   * @param message Body of the dialog
   */
  protected void showErrorAlertDialog(String title, String message) {
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert, null);

      builder.setView(view);

      TextView titleTextView = view.findViewById(R.id.dialog_alert_textview_title);
      titleTextView.setText(title);

      TextView messageTextView = view.findViewById(R.id.dialog_alert_textview_message);
      messageTextView.setText(message);

      final AlertDialog dialog = builder.create();
      View confirmView = view.findViewById(R.id.left);
      confirmView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
        }
      });

      dialog.show();
    } catch (Exception ex) {
      // On any failure building or showing the dialog, the exception is logged and the dialog is
      // tried once more while the fragment is still attached.
      Crashlytics.logException(ex);
      // The retry happens only while the fragment is attached and only once: the flag is raised
      // around the nested call and cleared afterwards, so later dialogs get their own single
      // retry.
      if (isAdded() && !mRetrying) {
        mRetrying = true;
        showErrorAlertDialog(title, message);
        mRetrying = false;
      }
    }
  }

  /**
   * Handles the server's answer to saveContact. On failure it restores the menu item and picks an
   * error message; on success it notifies listeners and leaves the screen.
   */
  private class UpdateContactRequestListener implements RequestListener<Response> {
    @Override
    public void onRequestFailure(SpiceException spiceException) {
      if (isAdded()) {
        mUpdateMenuItem.setTitle("Update");
        mUpdateMenuItem.setEnabled(true);
        // Any exception while reading the error, such as when the RetrofitError carries no
        // response, falls through to the generic message.
        try {
          if (spiceException.getCause() instanceof RetrofitError) {
            RetrofitError error = (RetrofitError) spiceException.getCause();
            // A 409 status is taken to mean the name is already used by another contact; every
            // other status gets the generic message.
            if (error.getResponse().getStatus() == HttpURLConnection.HTTP_CONFLICT) {
              showErrorAlertDialog("Failed", "A contact with that name already exists.");
            } else {
              showErrorAlertDialog("Failed", "There was a problem updating the contact information.");
            }
          } else {
            showErrorAlertDialog("Failed", "There was a problem updating the contact information.");
          }
        } catch (Throwable t) {
          showErrorAlertDialog("Failed", "There was a problem updating the contact information.");
        }
      }
      // The trace is printed whether or not the fragment is still attached.
      spiceException.printStackTrace();
    }

    @Override
    public void onRequestSuccess(Response response) {

      // The event is posted even if the fragment has been detached, so other screens still
      // refresh; only navigation needs the fragment.
      postChangeEvent();

      if (isAdded()) {
        getActivity().onBackPressed();
      }
    }
  }

  private class DeleteContactListener implements RequestListener<Response> {
    @Override
    public void onRequestFailure(SpiceException spiceException) {
      if (isAdded()) {
        mDeleteContact.setEnabled(true);

        showErrorAlertDialog("Failed", "There was a problem deleting the contact information.");
      }
      spiceException.printStackTrace();
    }

    @Override
    public void onRequestSuccess(Response response) {

      // As with updating, the change event goes out before and regardless of the attachment check.
      postChangeEvent();

      if (isAdded()) {
        getActivity().onBackPressed();
      }
    }
  }

  /**
   * The menu item stays disabled until the flow ends. The validator's onFailure re-enables it, an
   * update failure does the same in UpdateContactRequestListener, and a successful update closes
   * the screen.
   */
  private void updateContact() {
    mUpdateMenuItem.setTitle("Updating...");
    mUpdateMenuItem.setEnabled(false);

    InputValidator inputValidator = new InputValidator() {
      @Override
      public void onSuccess() {
        // These fields are copied only after every check has passed, including the server
        // formatting, so the texting and voice numbers saved are the formatted ones.
        mContact.setName(mFullName.getText().toString().trim());
        mContact.getTargets().setEmail(mEmail.getText().toString().trim());
        mContact.getTargets().setSms(mPhoneText.getText().toString().trim());
        mContact.getTargets().setTel(mPhoneVoice.getText().toString().trim());

        // In emergency mode the email is cleared even if the hidden field still holds text.
        if (mEmergencyCheckbox.isChecked()) {
          mContact.getTargets().setEmail(null);
        }

        // An empty voice field means no voice target, so tel is set to null instead of an empty
        // string.
        if (mPhoneVoice.getText().length() == 0) {
          mContact.getTargets().setTel(null);
        }

        saveContact();
      }

      @Override
      public void onFailure() {
        mUpdateMenuItem.setTitle("Update");
        mUpdateMenuItem.setEnabled(true);
      }
    };
    inputValidator.validate();
  }

  /**
   * Runs the checks in order and stops at the first failure, showing a dialog and calling
   * onFailure. The phone checks finish asynchronously, so onSuccess or onFailure may be called
   * later from a request callback. The two hooks do nothing here and are meant to be overridden,
   * as updateContact does.
   */
  private class InputValidator {
    public void validate() {
      if (mFullName.getText().toString().length() == 0) {
        showErrorAlertDialog("Name is required", "Please enter your full name.");
        onFailure();
      } else if (mPrimaryCheckbox.isChecked() && !InputValidationUtil.email(mEmail.getText().toString())) {
        showErrorAlertDialog("Invalid Email Address", "Please enter a valid email address.");
        onFailure();
      } else if (mPhoneText.getText().toString().length() < 10) {
        showErrorAlertDialog("Invalid Phone Number", "Please enter a valid 10 digit phone number.");
        onFailure();
      } else {
        // Validate phone texting is valid phone number
        ServiceManager.getInstance().validatePhoneNumber(mPhoneText.getText().toString(), new RequestListener<FormattedValue>() {
          @Override
          public void onRequestFailure(SpiceException spiceException) {
            // The server's rejection of the texting number ends the flow with the same failure
            // handling as the local checks.
            showErrorAlertDialog("Invalid Phone Number for text alerts", "Please enter a valid 10 digit phone number.");
            onFailure();
          }

          @Override
          public void onRequestSuccess(FormattedValue formattedValue) {
            // Sets the formatted value in the UI
            mPhoneText.setText(formattedValue.getFormatted());

            // Voice phone is optional
            if (mPhoneVoice.getText().toString().length() > 0) {
              // Validates voice phone
              ServiceManager.getInstance().validatePhoneNumber(mPhoneVoice.getText().toString(), new RequestListener<FormattedValue>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                  showErrorAlertDialog("Invalid Phone Number for voice alerts", "Please enter a valid 10 digit phone number.");
                  onFailure();
                }

                @Override
                public void onRequestSuccess(FormattedValue formattedValue) {
                  // Sets the formatted value in the UI
                  mPhoneVoice.setText(formattedValue.getFormatted());
                  onSuccess();
                }
              });
            } else {
              // Success
              onSuccess();
            }
          }
        });
      }
    }

    public void onSuccess() {

    }

    public void onFailure() {

    }
  }

  /**
   * Sends the whole contact. Gson leaves out null fields by default, so an email cleared in
   * emergency mode, or a tel that was never set, is not included in the JSON.
   */
  protected void saveContact() {
    // Converts the contact object to a JsonObject
    Gson gson = new Gson();
    JsonParser parser = new JsonParser();
    // The object is serialized to a string and parsed again because editContact takes a
    // JsonObject.
    JsonObject contactJson = parser.parse(gson.toJson(mContact)).getAsJsonObject();

    ServiceManager.getInstance().editContact(new UpdateContactRequestListener(), mContact.getId(), contactJson);
  }

  /**
   * Listeners of the bus can use the place id to reload that place's data after a contact changes.
   */
  protected void postChangeEvent() {
    Event event = new Event(EventType.PLACE_CHANGED, mPlaceId);
    BusProvider.getInstance().post(event);
  }
}
