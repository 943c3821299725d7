/*
 * Holds the action and extra key for the activation-code broadcast; the private constructor keeps
 * it from being instantiated.
 */
package com.jaltelin.tunnel.activation;

/**
 * The broadcast that carries an activation code read from an SMS.
 */
public final class ActivationCodeFromSmsBroadcastReceiver {
	public static final String activationAction = "com.jaltelin.tunnel.ACTIVATION_CODE";
	public static final String activationCodeExtra = "activation_code";

	private ActivationCodeFromSmsBroadcastReceiver() {
	}
}
