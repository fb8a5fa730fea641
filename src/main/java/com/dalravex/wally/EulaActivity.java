/*
 * Runs a two-step license flow: a welcome fragment, then a terms fragment, each swapped into the
 * same container. Accepting stores the current agreement version and finishes with RESULT_OK. The
 * back key is consumed while the terms web view reports that it can go back.
 */
package com.dalravex.wally;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dalravex.wally.fragments.eula.EulaTermsFragment;
import com.dalravex.wally.fragments.eula.EulaWelcomeFragment;
import com.dalravex.wally.util.PreferenceUtil;

public class EulaActivity extends BaseActivity implements EulaWelcomeFragment.OnEulaWelcomeFragmentInteractionListener,
        EulaTermsFragment.OnEulaTermsFragmentInteractionListener {


    /**
     * Aliases of the platform result codes, for callers that start this activity for a result.
     */
    public static final int RESULT_ACCEPTED = Activity.RESULT_OK;
    public static final int RESULT_CANCELED = Activity.RESULT_CANCELED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        // Runs on every creation, including recreation, so the flow restarts at the welcome step;
        // replace leaves only one fragment in the container.
        loadEulaWelcomeFragment();
    }

    private void loadEulaWelcomeFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, EulaWelcomeFragment.newInstance(), "EulaWelcomeFragment")
                .commit();
    }

    private void loadEulaTermsFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, EulaTermsFragment.newInstance(), "EulaTermsFragment")
                .commit();
    }

    @Override
    public void onEulaWelcomeContinueClicked() {
        loadEulaTermsFragment();
    }

    @Override
    public void onEulaTermsFragmentAcceptClicked() {
        // Stores the eula_version resource under eula_version_shown before returning RESULT_OK.
        PreferenceUtil.getInstance().saveString(this, "eula_version_shown", getString(R.string.eula_version));
        setResult(Activity.RESULT_OK);
        finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back, so the activity stays open while the terms web view has
        // history; this method does not move the web view back itself.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && canTermsWebViewGoBack()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true if the terms web view can go back
     */
    private boolean canTermsWebViewGoBack() {
        boolean canGoBack = false;
        // Looks the fragment up by the tag that loadEulaTermsFragment uses. On the welcome step it
        // is absent, so canGoBack stays false and Back behaves normally.
        if (getSupportFragmentManager().findFragmentByTag("EulaTermsFragment") != null) {
            EulaTermsFragment eulaTermsFragment = (EulaTermsFragment) getSupportFragmentManager().
                    findFragmentByTag("EulaTermsFragment");
            canGoBack = eulaTermsFragment.canWebViewGoBack();
        }
        return canGoBack;
    }


}
