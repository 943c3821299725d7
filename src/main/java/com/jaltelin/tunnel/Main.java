/*
 * Launcher activity that only routes and always finishes itself. It sends the user to SerialInput
 * when the app is not activated, or when activation is unconfirmed and the app-start event is
 * refused. Otherwise it opens the login screen if login is required, or else the dialer after
 * IntentUtils.copyExtras from the launching intent. The finally block finishes it on every path,
 * including the early returns.
 */
package com.jaltelin.tunnel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jaltelin.tunnel.activation.ActivationEvent;
import com.jaltelin.tunnel.activation.ActivationHandler;
import com.jaltelin.tunnel.dialer.DialerActivity;
import com.jaltelin.tunnel.util.IntentUtils;

public class Main extends Activity {
	private ActivationHandler activationManager;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			boolean activationTriggered = false;
			if (activationManager == null) {
				activationManager = VippieApplication.getServices().getActivationHandler();
			}

			// Short-circuit order matters here. ON_APP_START is only sent when the handler reports
			// activated and the app has not confirmed activation. A false result from that event
			// sends the user to activation.
			if (!activationManager.isActivated()
					|| (!VippieApplication.isActivationConfirmed() && !activationManager
							.onActivationEvent(ActivationEvent.ON_APP_START))) {
				activationTriggered = true;
				startActivity(new Intent(this, SerialInput.class));
			}

			if (activationTriggered) {
				return;
			}

			boolean fail = false;

			// selecting right activity to start
			Intent act = null;

			if (VippieApplication.getConfiguration().isLoginRequired()) {
				// Show login screen
				act = new Intent(this, LoginScreen.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(act);
				fail = true;
			}
			
			if (fail) {
				return;
			}

			act = new Intent(this, DialerActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Copying here keeps data from the intent that launched Main available to the dialer.
			IntentUtils.copyExtras(getIntent(), act);
			startActivity(act);
		} finally {
			finish();
		}
	}
}
