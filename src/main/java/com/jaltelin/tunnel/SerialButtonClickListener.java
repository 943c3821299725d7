/*
 * Submit handler for SerialInput. It reads the serial and operator code, sets an
 * ActivationResultListener on the activation handler, and fires ACTIVATION_PAGE with both values.
 * It then disables the button and shows a connecting label until the listener reports back.
 */
package com.jaltelin.tunnel;

import android.view.View;

import com.jaltelin.tunnel.activation.ActivationEvent;
import com.jaltelin.tunnel.activation.ActivationHandler;

final class SerialButtonClickListener implements View.OnClickListener {
	final SerialInput serialInput;

	SerialButtonClickListener(SerialInput serialinput) {
		serialInput = serialinput;
	}

	public final void onClick(View view) {
		String serial;
		String providerCode;
		serial = serialInput.codeField.getText().toString();
		providerCode = serialInput.operatorCodeField.getText().toString();
		ActivationHandler handler = VippieApplication.getServices().getActivationHandler();
		// The listener is set before the event is sent, so the handler already holds this screen's
		// listener when it processes the event.
		handler.setListener(new ActivationResultListener(serialInput));
		handler.onActivationEvent(ActivationEvent.ACTIVATION_PAGE, serial,
				providerCode);
		serialInput.submitButton.setEnabled(false);
		serialInput.submitButton.setText(R.string.callback_status_connecting);
	}
}
