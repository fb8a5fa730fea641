/*
 * Shows ReferralFragment under a fixed tag with a toolbar and up arrow. The back key finishes the
 * activity directly while that fragment is visible; the up arrow goes through onBackPressed, which
 * pops the back stack if it has entries and finishes otherwise. done(View) also finishes.
 */
package com.dalravex.wally;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.dalravex.wally.fragments.ReferralFragment;

public class ReferralActivity extends AuthenticatedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_referral);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        ReferralFragment referralFragment = ReferralFragment.newInstance();
        // Added without a back-stack entry, and again on every create; the tag string must match
        // the one onKeyDown looks up.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, referralFragment, "com.dalravex.wally.fragments.ReferralFragment")
                .commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // While the tagged fragment is visible the back key finishes here and never reaches
        // onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("com.dalravex.wally.fragments.ReferralFragment");

            if (fragment != null && fragment.isVisible()) {
                finish();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true, so selecting home is always reported as handled.
        boolean handled = true;

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // The referral fragment was not put on the back stack, so with nothing else pushed this
        // finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Has the public void method(View) form that an android:onClick handler needs.
     */
    public void done(View view) {
        finish();
    }

}
