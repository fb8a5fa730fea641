/*
 * Base for screens that need a logged-in user. On each resume it loads the stored token into the
 * network service, registers a handler on the shared bus, and posts an event that enables push
 * notification handling. The handler answers an HttpUnauthorizedEvent by opening the splash
 * screen. On pause it is unregistered, so only resumed screens react.
 */
package com.dalravex.wally;

import android.content.Intent;

import com.dalravex.wally.services.HttpUnauthorizedEvent;
import com.dalravex.wally.services.WallyRetrofitSpiceService;
import com.dalravex.wally.util.PreferenceUtil;
import com.dalravex.wally.util.events.EnablePushNotificationHandlingEvent;
import com.squareup.otto.Subscribe;

public abstract class AuthenticatedActivity extends BaseActivity {
	private AuthFailureHandler authFailureHandler;

	@Override
	protected void onResume() {
		super.onResume();

		WallyRetrofitSpiceService.setAuthorizationToken(PreferenceUtil.getInstance().getString(getBaseContext(), "token", ""));

		// A fresh handler is made on each resume and kept in the field, so onPause unregisters
		// that same instance.
		authFailureHandler = new AuthFailureHandler();
		eventBus.register(authFailureHandler);

		eventBus.post(new EnablePushNotificationHandlingEvent());
	}

	@Override
	protected void onPause() {
		super.onPause();

		eventBus.unregister(authFailureHandler);
	}

	private void showLoginSplashScreen() {
		Intent intent = new Intent(this, SplashActivity.class);
		// Clearing the task leaves the splash screen as the only activity, so back cannot return
		// to an authenticated screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	private class AuthFailureHandler {
		@Subscribe
		public void onAuthFailure(HttpUnauthorizedEvent event) {
			showLoginSplashScreen();
		}
	}
}
