/*
 * Shows the access-point-mode hub setup for a place. It ends at once if the "place" extra is
 * missing or its id is null or empty. Otherwise it sets up an up-enabled toolbar, keeps the screen
 * on, and shows HubInternetFragment for that place.
 */
package com.dalravex.wally;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;

import com.dalravex.wally.fragments.addhub.HubInternetFragment;
import com.dalravex.wally.model.Place;

public class InstallHubInApModeActivity extends AuthenticatedActivity  {

    private FragmentManager fragmentManager;
    private Place place;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        place = (Place) getIntent().getExtras().getSerializable("place");
        if(place == null || place.getId() == null || place.getId().length() == 0){
            finish();
            // Returning here stops onCreate from building the layout or adding the fragment after
            // finish.
            return;
        }
        setContentView(R.layout.activity_install_hub_in_ap_mode);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.add_a_hub));
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fragmentManager = getSupportFragmentManager();

        proceedToApModeInstructionsFragment();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The toolbar up arrow behaves like the back key and consumes the click.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void proceedToApModeInstructionsFragment() {
        HubInternetFragment hubInternetFragment = HubInternetFragment.newInstance(place);
        // The fragment is tagged "ActivateHubFragment", not its class name, so any lookup must use
        // that tag.
        fragmentManager.beginTransaction().replace(R.id.container, hubInternetFragment, "ActivateHubFragment").commit();
        // The commit runs right away, so the fragment is attached before onCreate returns.
        fragmentManager.executePendingTransactions();
    }
}
