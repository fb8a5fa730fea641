/*
 * Hosts WifiSetupFragment in the hybrid layout with a toolbar and an up arrow, and replaces back
 * navigation with a fresh start of SplashActivity.
 */
package com.dalravex.wally;

import android.content.Intent;
import android.os.Bundle;

import com.dalravex.wally.fragments.addhub.WifiSetupFragment;

public class WifiSetupActivity extends HybridActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hybrid);
        setSupportActionBar(findViewById(R.id.toolbar));
        // Not null here, because the toolbar was installed as the action bar just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // add the fragment, unless a recreation restores it
        if (savedInstanceState == null) {
            this.getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, WifiSetupFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // android back button always takes you to the splash activity
        Intent mainIntent = new Intent(this, SplashActivity.class);
        // CLEAR_TASK removes this activity together with the rest of the task, so
        // super.onBackPressed is not needed to finish it.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
    }

}
