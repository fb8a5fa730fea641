/*
 * Hosts a HybridWebViewFragment built from a JSON string in the hybrid_view extra. The fragment is
 * added only on first creation, so a recreated activity keeps the fragment the manager restores.
 */
package com.dalravex.wally;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.dalravex.wally.fragments.HybridWebViewFragment;

import org.json.JSONObject;

public class HybridActivity extends AuthenticatedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hybrid);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            try {
                // Malformed JSON throws here; the error is logged to Crashlytics and the container
                // stays empty instead of the activity crashing.
                JSONObject eventJsonObject = new JSONObject(getIntent().getStringExtra("hybrid_view"));
                getSupportFragmentManager().beginTransaction().
                        add(R.id.container, HybridWebViewFragment.newInstance(eventJsonObject))
                        .commit();
            } catch (Throwable e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Only delegates to the default back handling; the toolbar's up arrow also comes here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
