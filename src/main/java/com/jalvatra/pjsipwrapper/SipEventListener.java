/*
 * Declares one callback for each engine event; ids and statuses arrive as plain ints, strings and
 * a long, and an implementer must supply every method.
 */
package com.jalvatra.pjsipwrapper;

/**
 * Receives the engine's registration, call, media, video, message, voicemail and presence events.
 */
public interface SipEventListener {
    void onMessageReceived(String from, String contentType, String body, String messageId);

    void onCallState(int callId, int callState, int status, String statusInfo);

    /**
     * One call carries every account name as an array.
     */
    void onRegState(int regState, String[] accounts);

    void onCallMediaState(int callId, int audioMediaState);

    void onRemoteVideoOffer(int callId);

    void onPresenceSubscriptionRequest(String from);

    void onMwi(String body);

    void onIncomingCall(int callId, String uri, boolean isVideoCallRequested);

    void onPresence(String uri, int status, String statusInfo);

    /**
     * Here the video flag is an int, unlike the boolean in onIncomingCall.
     */
    void onVideoModeChanged(int callId, int isVideoCallRequested);

    /**
     * The message id is a long here, while onMessageReceived receives it as a String.
     */
    void onMessageSendStatus(String to, long messageId, int status);
}
