/*
 * Each instance starts running at construction under the name LooperThread, so callers never call
 * start themselves.
 */
package com.jaltelin.tunnel.util;

import android.os.HandlerThread;

/**
 * A started thread with a looper; getLooper() waits until the looper is ready.
 */
public final class LooperThread extends HandlerThread {
	public LooperThread() {
		super("LooperThread");
		start();
	}
}
