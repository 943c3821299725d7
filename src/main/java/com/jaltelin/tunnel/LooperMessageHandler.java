/*
 * Runs VippieApplication actions on whatever looper it is given: message 1 registers, 2 stops and
 * 3 updates, and other codes are ignored. HandlerController posts 1 and 2 to it on a background
 * thread.
 */
package com.jaltelin.tunnel;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class LooperMessageHandler extends Handler {
	public LooperMessageHandler(Looper looper) {
		super(looper);
	}

	public final void handleMessage(Message message) {
		super.handleMessage(message);
		switch (message.what) {
		case 1:
			VippieApplication.performRegister();
			break;
		case 2:
			VippieApplication.performStop();
			break;
		case 3:
			VippieApplication.performUpdate();
			break;
		}
	}
}
