/*
 * Posts register (what 1) and stop (what 2) messages to a LooperMessageHandler running on a
 * background LooperThread. Both are created lazily on first use. The synchronized getHandler makes
 * concurrent first calls share one handler. quitLooper does not clear the field, so no new handler
 * is created afterwards.
 */
package com.jaltelin.tunnel;

import android.os.Handler;

import com.jaltelin.tunnel.util.LooperThread;

final class HandlerController {
	private Handler handler;

	HandlerController() {
	}

	public final void postRegister() {
		getHandler().sendEmptyMessage(1);
	}

	public final void quitLooper() {
		getHandler().getLooper().quit();
	}

	public final void postStop() {
		getHandler().sendEmptyMessage(2);
	}

	private synchronized Handler getHandler() {
		if (handler == null) {
			LooperThread thread = new LooperThread();
			handler = new LooperMessageHandler(thread.getLooper());
		}
		return handler;
	}

}
