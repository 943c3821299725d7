/*
 * Sends activation requests through the shared Activation request and keeps the outcome in the
 * settings store. The activation page runs the request asynchronously and reports to the listener.
 * App start checks the saved serial again and waits for the answer. SIP registration records which
 * user name was activated. isActivated looks only at the saved code, never at the server.
 */
package com.jaltelin.tunnel.activation;

import com.jaltelin.tunnel.VippieApplication;
import com.jaltelin.tunnel.api.AsyncServerRequest;
import com.jaltelin.tunnel.api.RequestType;
import com.jaltelin.tunnel.api.ResponseStatus;
import com.jaltelin.tunnel.api.ServerRequest;
import com.jaltelin.tunnel.api.ServerResponse;
import com.jaltelin.tunnel.settings.SettingsStore;
import com.jalvatra.util.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Licence check: the activation server must accept the serial before the app is used.
 */
public final class ActivationHandler {
	/**
	 * May stay null; results are then still saved but not reported.
	 */
	private ActivationListener listener;

	public void setListener(ActivationListener listener) {
		this.listener = listener;
	}

	public boolean isActivated() {
		return !"".equals(store().getSetting("settings_key_activation_code").getValue());
	}

	/**
	 * ACTIVATION_PAGE takes the serial and the operator code and answers the listener later;
	 * ON_APP_START asks the server again and returns whether it accepted.
	 */
	public boolean onActivationEvent(ActivationEvent event, String... args) {
		switch (event) {
		case ACTIVATION_PAGE:
			// Needs at least two arguments, serial then operator code; fewer throw
			// ArrayIndexOutOfBoundsException.
			final String serial = args[0];
			final String operatorCode = args[1];
			// No progress dialog; onResponse runs on the main thread once the request is done.
			new AsyncServerRequest(false, VippieApplication.getContext()) {
				@Override
				public ServerRequest createRequest() {
					return activationRequest(serial, operatorCode);
				}

				@Override
				public void onResponse(ServerResponse response) {
					boolean success = isAccepted(response);
					if (success) {
						SettingsStore store = store();
						// The serial becomes the saved activation code, so isActivated turns true
						// and ON_APP_START will send it again.
						store.setString("settings_key_activation_code", serial);
						store.setString("settings_key_operator_code", operatorCode);
						store.setString("settings_key_activation_timestamp", String.valueOf(System.currentTimeMillis()));
						store.save();
					}
					if (listener != null) {
						listener.onActivationResult(success, response);
					}
				}
			}.execute();
			return true;
		case ON_APP_START:
			// The store is taken once here; the request thread reads this instance even if reload
			// swaps the store meanwhile.
			final SettingsStore store = store();
			FutureTask<ServerResponse> task = new FutureTask<ServerResponse>(new Callable<ServerResponse>() {
				@Override
				public ServerResponse call() {
					return activationRequest(store.getSetting("settings_key_activation_code").getValue(),
							store.getSetting("settings_key_operator_code").getValue()).send();
				}
			});
			new Thread(task).start();
			try {
				// get blocks the calling thread until the request thread finishes, which can cover
				// both URL attempts with their timeouts; any failure, including interruption,
				// returns false.
				return isAccepted(task.get());
			} catch (Exception e) {
				Logger.error(e);
				return false;
			}
		case ON_SIP_REGISTRATION:
			SettingsStore settings = store();
			settings.setString("settings_key_last_activated_username", settings.getSetting("settings_key_user_name").getValue());
			settings.save();
			return true;
		default:
			return false;
		}
	}

	private static ServerRequest activationRequest(String serial, String operatorCode) {
		// Every call fills the same shared request; put replaces the earlier serial and operator
		// values.
		ServerRequest request = RequestType.Activation;
		request.setParameter("serial", serial);
		request.setParameter("operator", operatorCode);
		return request;
	}

	/**
	 * The server answers OK with "accepted" or "refused" as its first value.
	 */
	private static boolean isAccepted(ServerResponse response) {
		// Example: a body of OK then accepted gives true; OK then refused, an ERROR status, or a
		// local failure with no values gives false.
		return ResponseStatus.OK.equals(response.getStatus()) && response.getValues().length > 0
				&& "accepted".equals(response.getValues()[0]);
	}

	private static SettingsStore store() {
		return VippieApplication.getConfiguration().getSettingsStore();
	}
}
