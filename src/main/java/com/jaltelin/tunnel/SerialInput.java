/*
 * Activation screen where the user enters a serial and an operator code. SerialButtonClickListener
 * submits them, and ActivationResultListener handles the answer; both work through the
 * package-private fields. onResume and onPause hold a branch that prefills the code from an SMS
 * code store and registers an SmsCodeReceiver, which is unregistered on pause. The call key is
 * swallowed.
 */
package com.jaltelin.tunnel;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jaltelin.tunnel.activation.ActivationCodeFromSmsBroadcastReceiver;
import com.jaltelin.tunnel.activation.SmsActivationCodeStore;
import com.jalvatra.util.Logger;

public class SerialInput extends Activity {
	/**
	 * Set in onResume and cleared in onPause inside the same branch, so it only exists while the
	 * screen is in the foreground.
	 */
	private SmsCodeReceiver smsReceiver;
	EditText codeField;
	EditText operatorCodeField;
	Button submitButton;
	/**
	 * Shared with SmsCodeReceiver, which marks the code read after filling the field, so the next
	 * resume does not overwrite the field with the same inbox code.
	 */
	SmsActivationCodeStore inboxCodeReader = new SmsActivationCodeStore();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serial_input);

		codeField = (EditText) findViewById(R.id.serial_activation_code);
		operatorCodeField = (EditText) findViewById(R.id.seria_operator_code);
		findViewById(R.id.serial_input_desc);
		submitButton = (Button) findViewById(R.id.serial_input_button);
		submitButton.setOnClickListener(new SerialButtonClickListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!"".equals("")) {
			// Only an unread stored code is copied in. Marking it read keeps later resumes from
			// replacing what the user has typed.
			if (!inboxCodeReader.isCodeRead()) {
				codeField.setText(inboxCodeReader.getCode());
				inboxCodeReader.markCodeRead();
				Toast.makeText(this,
						getResources().getText(R.string.activation_sms_from_inbox), Toast.LENGTH_SHORT).show();
			}
			try {
				IntentFilter itmp = new IntentFilter(
						ActivationCodeFromSmsBroadcastReceiver.activationAction);
				smsReceiver = new SmsCodeReceiver(this);
				registerReceiver(smsReceiver, itmp);
			} catch (Exception e) {
				Logger.error("SerialInput: Error registering ActivationCode request receiver");
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!"".equals("")) {
			try {
				unregisterReceiver(smsReceiver);
				smsReceiver = null;
			} catch (Exception e) {
				Logger.error("SerialInput: Error unregistering ActivationCode request receiver");
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes KEYCODE_CALL so the call key does nothing here; every other key
		// gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_CALL) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
