/*
 * Broadcast receiver that SerialInput registers while it is resumed. When the intent carries a
 * non-null, non-empty activation code extra, it puts the code in the serial field and marks the
 * stored inbox code read, so onResume does not refill it. It then shows a toast. Null or empty
 * codes are ignored.
 */
package com.jaltelin.tunnel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.jaltelin.tunnel.activation.ActivationCodeFromSmsBroadcastReceiver;

final class SmsCodeReceiver extends BroadcastReceiver {
	final SerialInput serialInput;

	SmsCodeReceiver(SerialInput serialInput1) {
		super();
		serialInput = serialInput1;
	}

	public final void onReceive(Context context, final Intent data) {
		String activationCode = data
				.getStringExtra(ActivationCodeFromSmsBroadcastReceiver.activationCodeExtra);
		if (activationCode != null && !"".equals(activationCode)) {
			serialInput.codeField.setText(activationCode);
			serialInput.inboxCodeReader.markCodeRead();
			Toast.makeText(serialInput, serialInput.getResources().getText(R.string.activation_sms_received),
					Toast.LENGTH_SHORT).show();
		}
	}
}
