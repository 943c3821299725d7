/*
 * Handler for UI work. Message 5 toasts the String in obj. Message 6 toasts the string resource in
 * arg1, formatted with the Object[] in obj when present. Message 1 logs and runs
 * VippieApplication.register as a postponed register. Other codes are ignored.
 */
package com.jaltelin.tunnel;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.jalvatra.util.Logger;

public final class UiMessageHandler extends Handler {
	/**
	 * The no-argument Handler constructor binds to the creating thread's looper, so this must be
	 * built on a thread that has one.
	 */
	protected UiMessageHandler() {
	}

	public final void handleMessage(Message message) {
		switch (message.what) {
		// obj holds the text.
		case 5:
			String msg = (String) message.obj;
			Toast.makeText(VippieApplication.context, msg, Toast.LENGTH_LONG).show();
			break;

		case 6:
			int id = message.arg1;
			// For message 6, obj must be an Object[] or null; null shows the resource without
			// formatting.
			Object args[] = (Object[]) message.obj;
			if (args != null)
				msg = VippieApplication.context.getString(id, args);
			else
				msg = VippieApplication.context.getString(id);
			Toast.makeText(VippieApplication.context, msg, Toast.LENGTH_LONG).show();
			break;
		case 1:
			Logger.info("Register triggered by scheduled MSG_POSTPONED_REGISTER message");
			VippieApplication.register();
			break;
		}
	}
}
