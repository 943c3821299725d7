/*
 * Copies every extra of from into to, replacing any with the same key.
 */
package com.jaltelin.tunnel.util;

import android.content.Intent;

public final class IntentUtils {
	private IntentUtils() {
	}

	public static void copyExtras(Intent from, Intent to) {
		if (from.getExtras() != null) {
			to.putExtras(from.getExtras());
		}
	}
}
