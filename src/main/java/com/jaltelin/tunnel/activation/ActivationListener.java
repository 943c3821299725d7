/*
 * Called once per activation-page request, on the main thread, with whether the server accepted
 * and the raw response.
 */
package com.jaltelin.tunnel.activation;

import com.jaltelin.tunnel.api.ServerResponse;

public interface ActivationListener {
	void onActivationResult(boolean success, ServerResponse response);
}
