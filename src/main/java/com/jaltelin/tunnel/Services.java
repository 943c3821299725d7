/*
 * Holds one ActivationHandler for the app's lifetime and lets callers reread settings through
 * VippieApplication.reload.
 */
package com.jaltelin.tunnel;

import com.jaltelin.tunnel.activation.ActivationHandler;

public final class Services {
	private final ActivationHandler activationHandler = new ActivationHandler();

	public ActivationHandler getActivationHandler() {
		return activationHandler;
	}

	public void refresh() {
		VippieApplication.reload();
	}
}
