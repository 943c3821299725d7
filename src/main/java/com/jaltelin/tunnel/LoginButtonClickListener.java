/*
 * Login button handler that starts login in one of two ways: through a LoginTask server request,
 * whose success also ends in performLogin, or by calling LoginScreen.performLogin directly.
 */
package com.jaltelin.tunnel;

import android.view.View;

final class LoginButtonClickListener implements View.OnClickListener {
	final LoginScreen screen;

	LoginButtonClickListener(LoginScreen loginScreen) {
		screen = loginScreen;
	}

	@Override
	public final void onClick(View view) {
		if (!"".equals("")) {
			new LoginTask(screen, screen).execute();
		} else {
			screen.performLogin();
		}
	}
}
