package com.jalvatra.pjsipwrapper;

/**
 * Receives account, call, message, status, timer, error and log events. The meaning of each
 * argument is set by the code that calls these methods.
 */
public interface SipEventListener {
    void onAccountEvent(String str, String str2, String str3, String str4);

    void onCallIncoming(int i, int i2, int i3, String str);

    void onCallList(int i, String[] strArr);

    void onCallMediaState(int i, int i2);

    void onCallState(int i);

    void onError(String str);

    void onLog(String str);

    void onMessage(int i, String str, boolean z);

    void onSendResult(String str, int i, String str2);

    void onStatus(int i, int i2);

    void onTimerEvent(String str, long j, int i);
}
