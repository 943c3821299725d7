/*
 * Async server login started from LoginScreen. createRequest fills the Login request with the
 * trimmed username and password. On an OK status, onResponse copies the returned values into the
 * SIP and tunnel settings, saves them, and runs performLogin, which stores the credentials and
 * opens the dialer. Any other status shows an error dialog on the login screen.
 */
package com.jaltelin.tunnel;

import android.content.Context;

import com.jaltelin.tunnel.api.AsyncServerRequest;
import com.jaltelin.tunnel.api.RequestType;
import com.jaltelin.tunnel.api.ResponseStatus;
import com.jaltelin.tunnel.api.ServerRequest;
import com.jaltelin.tunnel.api.ServerResponse;
import com.jaltelin.tunnel.settings.Setting;
import com.jaltelin.tunnel.settings.SettingsStore;

public final class LoginTask extends AsyncServerRequest {
	final LoginScreen loginScreen;

	public LoginTask(LoginScreen loginscreen, Context context) {
		super(true, context);
		loginScreen = loginscreen;
	}

	@Override
	public final ServerRequest createRequest() {
		ServerRequest serverrequest = RequestType.Login;
		serverrequest.setCredentials(loginScreen.usernameField.getText()
				.toString().trim(), loginScreen.passwordField.getText()
				.toString().trim());
		return serverrequest;
	}

	@Override
	public final void onResponse(ServerResponse serverresponse) {
		if (ResponseStatus.OK.equals(serverresponse.getStatus())) {
			// The values are positional. Index 0 goes to the SIP server, tunnel remote IP and
			// tunnel local id; 1 to the SIP port; 2 to the tunnel port; 3 to the tunnel remote
			// port. A successful response therefore needs at least four values.
			String args[] = serverresponse.getValues();
			SettingsStore settingsstore = VippieApplication.getConfiguration().getSettingsStore();
			Setting setting = settingsstore
					.getSetting("settings_key_sip_server");
			setting.setValue(args[0]);

			setting = settingsstore.getSetting("settings_key_sip_tunnel_remote_ip");
			setting.setValue(args[0]);

			setting = settingsstore.getSetting("settings_key_sip_tunnel_local_id");
			setting.setValue(args[0]);

			setting = settingsstore.getSetting("settings_key_sip_port");
			setting.setValue(args[1]);

			setting = settingsstore
					.getSetting("settings_key_sip_tunnel_port");
			setting.setValue(args[2]);

			setting = settingsstore
					.getSetting("settings_key_sip_tunnel_remote_port");
			setting.setValue(args[3]);
			// These settings are saved here, before performLogin makes its own save of the
			// credentials.
			settingsstore.save();

			loginScreen.performLogin();
		} else {
			// A nonzero error code is passed to showError as a string resource id. Only a zero
			// code makes the server's message text appear.
			if (serverresponse.getErrorCode() != 0)
				loginScreen.showError(serverresponse.getErrorCode(), null);
			else
				loginScreen.showError(0, serverresponse.getMessage());
		}
	}

}
