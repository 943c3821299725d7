/*
 * Login activity that collects a username and password. Its password editor action and login
 * button both go through listeners that end in performLogin. An optional create-account button
 * opens a web page. performLogin stores the credentials, clears the first-run flag and hands over
 * to the dialer. showError is the alert LoginTask shows when a server login fails. Back sends the
 * whole task to the background.
 */
package com.jaltelin.tunnel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jaltelin.tunnel.dialer.DialerActivity;
import com.jaltelin.tunnel.settings.Setting;
import com.jaltelin.tunnel.settings.SettingsStore;

public class LoginScreen extends Activity {
	/**
	 * Package-private so LoginTask and the two listeners can read what the user typed.
	 */
	EditText usernameField;
	EditText passwordField;
	private Button loginButton;
	private Button createAccountButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login_screen);

		usernameField = (EditText) findViewById(R.id.login_username);
		passwordField = (EditText) findViewById(R.id.login_password);
		passwordField.setOnEditorActionListener(new LoginEditorActionListener(this));
		
		loginButton = (Button) findViewById(R.id.login_button_continue);
		loginButton.setOnClickListener(new LoginButtonClickListener(this));
		
		createAccountButton = (Button) findViewById(R.id.login_create_account);
		
		if (!"".equals("https://www.voip-provider.example/Home/membership.php?mode=AddUser")) {
			createAccountButton.setVisibility(View.VISIBLE);
			// The click fires an ACTION_VIEW intent, so whichever app handles the link shows the
			// account page.
			createAccountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String sURL = "https://www.voip-provider.example/Home/membership.php?mode=AddUser";
					Uri uri = Uri.parse(sURL);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
		} else {
			createAccountButton.setVisibility(View.GONE);
		}
		
		if (!"".equals("")) {
			usernameField.setText("");
			usernameField.setEnabled(false);
			loginButton.setVisibility(View.VISIBLE);
		}
		
		if (!"".equals("")) {
			passwordField.setText("");
			passwordField.setEnabled(false);
			loginButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes the trimmed username and password and sets settings_key_first_run to false, then
	 * saves once so all three are stored together. It runs either directly or after LoginTask has
	 * already saved the server-supplied values.
	 */
	final void performLogin() {
		SettingsStore settings = VippieApplication.getConfiguration().getSettingsStore();
		Setting setting = settings
				.getSetting("settings_key_user_name");
		setting.setValue(usernameField.getText().toString().trim());

		setting = settings.getSetting("settings_key_password");
		setting.setValue(passwordField.getText().toString().trim());

		setting = settings.getSetting("settings_key_first_run");
		setting.setValue(false);

		settings.save();

		Intent intent = new Intent(this, DialerActivity.class);
		// With CLEAR_TOP, any activities above an existing dialer are removed. The finish below
		// takes the login screen off the stack, so back from the dialer does not return here.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction("ACTION_NO_SPLASH");
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// The true argument moves the task back even when this activity is not its root. The login
		// screen stays alive instead of finishing.
		moveTaskToBack(true); 
	}

	final void showError(int resID, String messageText) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.regstate_error_title);
		// A nonzero resID takes priority over messageText. LoginTask passes 0 when the response
		// has no error code, so the server's text is shown instead.
		if (resID != 0)
			dialog.setMessage(resID);
		else
			dialog.setMessage(messageText);
		// A null listener means OK simply dismisses the dialog.
		dialog.setPositiveButton(R.string.callback_message_ok, null);
		dialog.create().show();
	}
}
