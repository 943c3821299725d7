/*
 * Handles the editor action on the password field. It first hides the soft keyboard using the
 * field's window token, then logs in the same way as the login button, through LoginTask or
 * directly via performLogin.
 */
package com.jaltelin.tunnel;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

final class LoginEditorActionListener implements TextView.OnEditorActionListener {
	final LoginScreen screen;

	LoginEditorActionListener(LoginScreen loginScreen) {
		screen = loginScreen;
	}

	@Override
	public final boolean onEditorAction(TextView textView, int actionId,
			KeyEvent keyEvent) {
		InputMethodManager imm = (InputMethodManager) screen
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(screen.passwordField.getWindowToken(), 0);

		if (!"".equals("")) {
			new LoginTask(screen, screen).execute();
		} else {
			screen.performLogin();
		}
		// Returning false leaves the action unconsumed, so the editor's default handling still
		// runs.
		return false;
	}
}
