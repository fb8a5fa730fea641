/*
 * Hosts AccountPropertyFragment for one place, built from the intent's "place_id" extra and its
 * "show_delete" extra, which defaults to true when absent. The layout's toolbar serves as the
 * action bar.
 */
package com.dalravex.wally;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.dalravex.wally.fragments.AccountPropertyFragment;

public class PropertyActivity extends AuthenticatedActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property);
        setActionBar();

        // On recreation the fragment manager restores the fragment it already holds, so it is only
        // added on first creation.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                                       .replace(R.id.container, AccountPropertyFragment.newInstance(getIntent().getStringExtra("place_id"),
                                               getIntent().getBooleanExtra("show_delete", true)))
                                       .commit();
        }
    }

    private void setActionBar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

}
