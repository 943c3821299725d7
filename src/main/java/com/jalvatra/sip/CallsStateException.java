/*
 * A checked exception that carries only a message.
 */
package com.jalvatra.sip;

@SuppressWarnings("serial")
public final class CallsStateException extends Exception {
    public CallsStateException(final String message) {
        super(message);
    }
}
