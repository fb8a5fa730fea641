/*
 * Runs account setup as two screens in R.id.container. It first shows the welcome instructions.
 * When that fragment reports continue through its listener callback, it shows the add-place
 * screen.
 */
package com.dalravex.wally;

import android.os.Bundle;

import com.dalravex.wally.fragments.AddPlaceFragment;
import com.dalravex.wally.fragments.WelcomeInstructionsFragment;

public class AccountSetupActivity extends AuthenticatedActivity implements WelcomeInstructionsFragment.OnWelcomeInstructionsFragmentFragmentInteractionListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_account_setup);

		// After a recreation the fragment manager restores the screens shown.
		if (savedInstanceState == null) {
			goToWelcomeInstructionsScreen();
		}
	}

	@Override
	public void onWelcomeInstructionsFragmentContinue() {
		goToAddPropertyScreen();
	}

    private void goToWelcomeInstructionsScreen(){
		WelcomeInstructionsFragment welcomeInstructionsFragment = WelcomeInstructionsFragment.newInstance();
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.container, welcomeInstructionsFragment, "WelcomeInstructionsFragment")
				.commit();
	}

	/**
	 * Uses add rather than replace, so the add-place fragment goes into the container on top of
	 * the welcome fragment without removing it.
	 */
	private void goToAddPropertyScreen(){
		AddPlaceFragment addPlaceFragment = AddPlaceFragment.newInstance();
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.container, addPlaceFragment, "AddPlaceFragment")
				.commit();
	}
}
