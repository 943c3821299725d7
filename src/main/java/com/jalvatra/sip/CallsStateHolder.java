/*
 * Keeps a ready flag that must be true before refresh. refresh reads the echo-cancel setting from
 * the settings store and passes the resulting tail to PjsipManager.
 */
package com.jalvatra.sip;

import com.jaltelin.tunnel.VippieApplication;
import com.jaltelin.tunnel.service.pjsip.PjsipManager;
import com.jalvatra.pjsipwrapper.PJSIPAudio;

/**
 * Applies the call settings to the SIP layer once it is ready.
 */
public final class CallsStateHolder {
    /**
     * Starts false, so refresh throws CallsStateException until setReady(true) has been called.
     */
    private boolean ready;

    public void setReady(final boolean ready) {
        this.ready = ready;
    }

    /**
     * Echo cancellation uses the play latency as its tail when on, and 0 when off.
     */
    public void refresh() throws CallsStateException {
        if (!ready) {
            throw new CallsStateException("SIP layer not ready");
        }
        final boolean echoCancel = VippieApplication.getConfiguration().getSettingsStore().getSetting("settings_key_ec").getBoolean();
        PjsipManager.setEchoCancel(echoCancel ? PJSIPAudio.getPlayLatency() : 0);
    }
}
