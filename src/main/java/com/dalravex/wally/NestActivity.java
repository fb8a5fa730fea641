/*
 * Shows a NestFragment for the place and thermostat passed in the "place" and "thermostat" intent
 * extras, inside the hybrid layout with an up-enabled toolbar.
 */
package com.dalravex.wally;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.dalravex.wally.fragments.NestFragment;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.model.Thermostat;

public class NestActivity extends HybridActivity {

    Place mPlace;
    Thermostat mThermostat;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hybrid);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both objects are read as Serializable extras and passed unchanged to the fragment's
        // newInstance factory.
        mPlace = (Place) getIntent().getExtras().getSerializable("place");
        mThermostat = (Thermostat) getIntent().getExtras().getSerializable("thermostat");
        // The fragment is added to the container view rather than replacing an existing one.
        getSupportFragmentManager().beginTransaction().add(R.id.container, NestFragment.newInstance(mPlace, mThermostat)).commit();
    }
}
