/*
 * Shows a number field with call and hang-up buttons; a URI in the starting intent, such as one
 * from handleContactUri, fills in its user part. Calls go through PjsipManager only while
 * registered, and callId keeps the current call for hangup.
 */
package com.jaltelin.tunnel.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jaltelin.tunnel.R;
import com.jaltelin.tunnel.VippieApplication;
import com.jaltelin.tunnel.service.SipService;
import com.jaltelin.tunnel.service.pjsip.PjsipManager;
import com.jaltelin.tunnel.service.pjsip.SipException;
import com.jalvatra.sip.SipUri;

/**
 * Dials a number on the SIP server and hangs up. Opening it starts the SIP service.
 */
public class DialerActivity extends Activity {
	EditText numberField;
	/**
	 * -1 until a call is made and again after a successful hangup.
	 */
	int callId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer);
		startService(new Intent(this, SipService.class));
		numberField = (EditText) findViewById(R.id.dialer_number);
		if (getIntent().getData() != null) {
			numberField.setText(SipUri.parse(getIntent().getData().toString()).getUser());
		}
		findViewById(R.id.dialer_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				call();
			}
		});
		findViewById(R.id.dialer_hangup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hangup();
			}
		});
	}

	final void call() {
		// 200 is the state this code treats as registered; any other state shows the
		// not-registered dialog instead.
		if (PjsipManager.getRegState() != 200) {
			VippieApplication.showNotRegisteredDialog(this);
			return;
		}
		String server = VippieApplication.getConfiguration().getSettingsStore().getSetting("settings_key_sip_server").getValue();
		try {
			// Example: number 123 with spaces around it and server s give sip:123@s. On failure
			// callId keeps its previous value.
			callId = PjsipManager.makeCall("sip:" + numberField.getText().toString().trim() + "@" + server, false);
		} catch (SipException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	final void hangup() {
		try {
			PjsipManager.hangupCall(callId);
			// Reset only when hangupCall succeeds.
			callId = -1;
		} catch (SipException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
