/*
 * The cases that ActivationHandler.onActivationEvent switches on.
 */
package com.jaltelin.tunnel.activation;

public enum ActivationEvent {
	ON_APP_START, ACTIVATION_PAGE, ON_SIP_REGISTRATION
}
