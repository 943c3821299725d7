/*
 * Handles the result of a serial activation for the SerialInput screen. On success it starts Main
 * and closes the screen. On failure it restores the submit button that SerialButtonClickListener
 * disabled, resets its label, and shows a toast that tells a wrong serial apart from a server
 * error.
 */
package com.jaltelin.tunnel;

import android.content.Intent;
import android.widget.Toast;

import com.jaltelin.tunnel.activation.ActivationListener;
import com.jaltelin.tunnel.api.ResponseStatus;
import com.jaltelin.tunnel.api.ServerResponse;

final class ActivationResultListener implements ActivationListener {

	final SerialInput serialInput;

	ActivationResultListener(SerialInput serialinput) {
		serialInput = serialinput;
	}

	@Override
	public final void onActivationResult(boolean success,
			ServerResponse serverresponse) {
		if (success) {
			// Main runs its activation check again and then routes on to login or the dialer.
			Intent intent = new Intent(serialInput, Main.class);
			serialInput.startActivity(intent);
			serialInput.finish();
		} else {
			serialInput.submitButton.setEnabled(true);
			serialInput.submitButton.setText(R.string.serial_input_button);
			// On failure serverresponse must be non-null, since its status is read here. An OK
			// status means the server answered but refused the code, so the serial-incorrect toast
			// is shown; any other status gets the server-error toast.
			if (ResponseStatus.OK.equals(serverresponse.getStatus())) {
				Toast.makeText(serialInput, R.string.toast_serial_incorrect,
						Toast.LENGTH_SHORT).show();
			} else {
				serialInput.submitButton.setEnabled(true);
				serialInput.submitButton.setText(R.string.serial_input_button);
				Toast.makeText(serialInput, R.string.regstate_server_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
