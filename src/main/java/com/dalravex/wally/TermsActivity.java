/*
 * Shows a screen where the user must tick a checkbox before the continue button sends the current
 * time to the server through ServiceManager as the accepted-terms date. A progress dialog, built
 * in onCreate and shared with the request listener and onDestroy, stays up while the request runs.
 * On success the activity returns RESULT_OK and finishes; on failure it stays open so the user can
 * retry.
 */
package com.dalravex.wally;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonObject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;

import retrofit.client.Response;

public class TermsActivity extends AuthenticatedActivity {
  private ProgressDialog  progressDialog;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage("Loading...");
    setContentView(R.layout.activity_terms);
    
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle("Terms Update");
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
    CheckBox checkbox = findViewById(R.id.checkbox_accept);
    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The continue button's enabled state follows the checkbox, so a save can only be sent
        // while the box is ticked.
        findViewById(R.id.button_continue).setEnabled(isChecked);
      }
    });
    
    findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        JsonObject jsonObject = new JsonObject();
        // The value is epoch milliseconds from the device clock, not a server time.
        jsonObject.addProperty("acceptedTermsDate", System.currentTimeMillis());
        progressDialog.show();
        // The listener is an inner class, so its callbacks dismiss this activity's dialog and
        // finish this activity.
        ServiceManager.getInstance().saveAcceptTerms(new SaveAccountRequestListener(), jsonObject);
      }
    });
    
    AppAnalytics.sendScreenView(this, getString(R.string.changed_terms_of_use_screen));
  }
  
  @Override
  protected void onDestroy() {
    // A rotation while the save request runs must not leave the old screen's dialog showing.
    progressDialog.dismiss();
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    // The up arrow behaves like back and sets no result, so the caller gets the default
    // RESULT_CANCELED.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      result = true;
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }
  
  /**
   * Called when server request to save the terms acceptance is complete.
   */
  private class SaveAccountRequestListener implements RequestListener<Response> {
    @Override
    public void onRequestFailure(SpiceException spiceException) {
      // Hide progress dialog.
      progressDialog.dismiss();
      Toast.makeText(TermsActivity.this, "Please try again.", Toast.LENGTH_SHORT).show();
      Crashlytics.logException(spiceException);
      // Posting the exception on the shared event bus lets other subscribers react to the failed
      // save.
      BusProvider.getInstance()
          .post(spiceException);
      Toast.makeText(TermsActivity.this, "Please check network connection and try again.", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onRequestSuccess(Response result) {
      progressDialog.dismiss();
      // RESULT_OK tells the starting activity that the terms were accepted.
      setResult(RESULT_OK);
      finish();
    }
  }
}
