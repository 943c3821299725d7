/*
 * Checked exception that carries only a message, thrown by SipManager.open when engine start-up
 * fails.
 */
package com.jalvatra.sip;

@SuppressWarnings("serial")
public final class SipManagerException extends Exception {
    public SipManagerException(final String message) {
        super(message);
    }
}
