/*
 * Checked exception PjsipManager throws when a SIP operation or host lookup fails.
 */
package com.jaltelin.tunnel.service.pjsip;

@SuppressWarnings("serial")
public final class SipException extends Exception {
	public SipException() {
		super();
	}
	public SipException(String message) {
		super(message);
	}
}
