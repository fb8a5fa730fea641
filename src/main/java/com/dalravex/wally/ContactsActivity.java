/*
 * Shows the contacts fragment for the place id passed in the "place_id" extra. It reuses the
 * activity_profile layout and makes its toolbar the action bar. The fragment is added only on
 * first creation, because the fragment manager restores it after a recreation.
 */
package com.dalravex.wally;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.dalravex.wally.fragments.ContactsFragment;

public class ContactsActivity extends AuthenticatedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setActionBar();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, ContactsFragment.newInstance(getIntent().getStringExtra("place_id")))
                    .commit();
        }
    }

    private void setActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
