package com.dalravex.wally;

import android.os.Bundle;

import com.dalravex.wally.fragments.AccountProfileFragment;

/**
 * Hosts AccountProfileFragment, which may push ChangePasswordFragment into the same container.
 */
public class ProfileActivity extends AuthenticatedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // The fragments use the support action bar, so it is set before they are added.
        setSupportActionBar(findViewById(R.id.toolbar));

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, AccountProfileFragment.newInstance(), AccountProfileFragment.TAG)
                    .commit();
        }
    }
}
