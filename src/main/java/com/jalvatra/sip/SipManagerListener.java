/*
 * Callbacks SipManager makes: onOpen and then onReady after each successful open, and onClose
 * after close.
 */
package com.jalvatra.sip;

/**
 * Receives the SIP manager's life cycle and registration events.
 */
public interface SipManagerListener {
    void onOpen(SipManager sipManager);

    void onReady();

    void onClose();

    void onRegistrationStarted();

    /**
     * SipManager passes the new registration state as code and the previous one as state.
     */
    void onRegistrationResult(int code, int state, String[] info);
}
