/*
 * Wraps PjsipManager start-up and release for one SipManagerListener, and turns registration
 * broadcasts into onRegistrationResult calls that carry the new and previous state. open registers
 * the broadcast receiver once, then initializes the engine and applies the tunnel settings. close
 * releases the engine, unregisters the receiver and calls onClose. The nested Account reads the
 * credentials from the settings store and asks PjsipManager to register them. open and close are
 * synchronized on the instance, so they never interleave.
 */
package com.jalvatra.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jaltelin.tunnel.VippieApplication;
import com.jaltelin.tunnel.service.pjsip.PjsipManager;
import com.jaltelin.tunnel.service.pjsip.SipException;
import com.jaltelin.tunnel.settings.SettingsStore;
import com.jalvatra.util.Logger;

/**
 * Opens and closes the SIP layer and reports its registration changes to one listener.
 */
public final class SipManager {
    private final SipManagerListener listener;
    private final Account account = new Account();
    private BroadcastReceiver regStateReceiver;
    /**
     * Last state the receiver saw, starting at 0. Each broadcast reports it as the previous state
     * and then replaces it. close does not reset it.
     */
    private int lastState;

    public SipManager(final SipManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the SIP layer with the tunnel settings; the listener hears onOpen, then onReady. The
     * registration results are listened for first, so a retry after a failed open is still heard.
     */
    public synchronized void open() throws SipManagerException {
        // The null check stops a repeated open, such as a retry after a SipManagerException, from
        // registering a second receiver.
        if (regStateReceiver == null) {
            regStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // A broadcast without this extra counts as state 0.
                    final int state = intent.getIntExtra("EXTRA_REGSTATE", 0);
                    final int previous = lastState;
                    lastState = state;
                    // The new state comes first and the previous state second, so a 408 after a
                    // 200 arrives as (408, 200).
                    listener.onRegistrationResult(state, previous, intent.getStringArrayExtra("EXTRA_REGSTATE_INFO"));
                }
            };
            // Not exported, so broadcasts from other apps never reach this receiver.
            VippieApplication.getContext().registerReceiver(regStateReceiver,
                    new IntentFilter("com.jaltelin.tunnel.REGSTATE_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
        }
        try {
            PjsipManager.init();
            PjsipManager.applyTunnelSettings();
        } catch (final SipException e) {
            // Only the message is carried over, and neither onOpen nor onReady is called on this
            // path.
            throw new SipManagerException(e.getMessage());
        }
        listener.onOpen(this);
        listener.onReady();
    }

    public synchronized void close() {
        // A failing release is only logged as a warning, so close still unregisters the receiver
        // and calls onClose.
        try {
            PjsipManager.release();
        } catch (final SipException e) {
            Logger.warn("SipManager.close: " + e.getMessage());
        }
        if (regStateReceiver != null) {
            VippieApplication.getContext().unregisterReceiver(regStateReceiver);
            regStateReceiver = null;
        }
        listener.onClose();
    }

    /**
     * True only while the engine reports state 200.
     */
    public boolean isRegistered() {
        return PjsipManager.getRegState() == 200;
    }

    public Account getAccount() {
        return account;
    }

    /**
     * The account stored in the settings.
     */
    public final class Account {
        /**
         * onRegistrationStarted is called before the settings are read, so the listener hears it
         * even when register then fails.
         */
        public void register() {
            listener.onRegistrationStarted();
            final SettingsStore store = VippieApplication.getConfiguration().getSettingsStore();
            try {
                // A port setting that is not a number makes Integer.parseInt throw
                // NumberFormatException, which leaves register because only SipException is
                // caught.
                PjsipManager.register(value(store, "settings_key_user_name"), "*", value(store, "settings_key_sip_server"),
                        Integer.parseInt(value(store, "settings_key_sip_port")), value(store, "settings_key_password"),
                        value(store, "settings_key_display_name"), false);
            } catch (final SipException e) {
                // A SipException is only logged. register returns normally and sends no result to
                // the listener.
                Logger.error("SipManager register: " + e.getMessage());
            }
        }

        private String value(final SettingsStore store, final String key) {
            return store.getSetting(key).getValue();
        }
    }
}
