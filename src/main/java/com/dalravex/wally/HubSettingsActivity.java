/*
 * Hosts the hub settings fragment for a Place passed as the serializable "place" extra, with a
 * toolbar whose up arrow acts as Back. Without a place, the screen leaves at once.
 */
package com.dalravex.wally;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.fragments.HubSettingsFragment;
import com.dalravex.wally.model.Place;

public class HubSettingsActivity extends AuthenticatedActivity {

    private Place place;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Hub Settings");

        // Reads the extras bundle directly, so the launching intent must carry extras. If the
        // place key is missing, the result is null and the else branch runs.
        place = (Place) getIntent().getExtras().getSerializable("place");

        if (place != null) {
            // After a recreation the fragment manager restores the settings screen.
            if (savedInstanceState == null) {
                goToHubSettingsFragment();
            }
            AppAnalytics.sendScreenView(this, getString(R.string.hub_details_screen));
        } else {
            // Leaving from onCreate closes the screen without adding the fragment or sending the
            // screen view.
            onBackPressed();
        }
    }

    /**
     * Using add instead of replace works because this runs only when there is no saved state, so
     * the container is still empty.
     */
    private void goToHubSettingsFragment() {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, HubSettingsFragment.newInstance(place))
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
