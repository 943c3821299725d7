/*
 * Turns each SIP stack callback into an app-internal broadcast intent, one action per event type,
 * with the callback arguments copied into extras. Every method hands its intent to
 * PjsipManager.sendBroadcast, which restricts delivery to this app's package and drops the intent
 * when no context has been set. Registration callbacks also update PjsipManager's shared regState
 * before broadcasting, so polling through getRegState and listening for the broadcast give the
 * same value. Receivers must read each extra with the getter that matches the type stored here.
 */
package com.jaltelin.tunnel.service.pjsip;

import android.content.Intent;

import com.jalvatra.pjsipwrapper.SipEventListener;

/**
 * Listener for PjSIP events.
 */
final class PjsipListener implements SipEventListener {
	@Override
	public final void onRegState(final int regState, final String[] accounts) {
		// The state is stored before the broadcast goes out, so a receiver that calls
		// PjsipManager.getRegState sees the new value.
		PjsipManager.regState = regState;
		final Intent intent = new Intent("com.jaltelin.tunnel.REGSTATE_CHANGED");
		intent.putExtra("EXTRA_REGSTATE", regState);
		// Stored as a String array, so receivers read it with getStringArrayExtra.
		intent.putExtra("EXTRA_REGSTATE_INFO", accounts);
		PjsipManager.sendBroadcast(intent);
	}
	@Override
	public final void onIncomingCall(int callId, String uri, boolean isVideoCallRequested) {
		final Intent intent = new Intent("com.jaltelin.tunnel.INCOMING_CALL");
		intent.putExtra("EXTRA_CALL_ID", callId);
		intent.putExtra("EXTRA_URI", uri);
		intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", isVideoCallRequested);
		PjsipManager.sendBroadcast(intent);
	}
	@Override
	public final void onCallState(int callId, int callState, int status, String statusInfo) {
		final Intent intent = new Intent("com.jaltelin.tunnel.CALLSTATE_CHANGED");
		intent.putExtra("EXTRA_CALL_ID", callId);
		intent.putExtra("EXTRA_CALLSTATE", callState);
		intent.putExtra("EXTRA_STATUS", status);
		intent.putExtra("EXTRA_STATUS_INFO", statusInfo);
		PjsipManager.sendBroadcast(intent);
	}
	@Override
	public final void onMessageReceived(String from, String contentType, String body, String messageId) {
		final Intent intent = new Intent("com.jaltelin.tunnel.MESSAGE_RECEIVED");
		intent.putExtra("EXTRA_MESSAGE_FROM", from);
		intent.putExtra("EXTRA_CONTENT_TYPE", contentType);
		intent.putExtra("EXTRA_MESSAGE_BODY", body);
		intent.putExtra("EXTRA_MESSAGE_ID", messageId);
		PjsipManager.sendBroadcast(intent);
	}
	@Override
	public final void onMessageSendStatus(String to, long messageId, int status) {
		final Intent intent = new Intent("com.jaltelin.tunnel.MESSAGE_SEND_STATUS");
		intent.putExtra("EXTRA_MESSAGE_TO", to);
		// Stored as a long here, while onMessageReceived stores EXTRA_MESSAGE_ID as a String, so
		// receivers must use getLongExtra for this action.
		intent.putExtra("EXTRA_MESSAGE_ID", messageId);
		intent.putExtra("EXTRA_STATUS", status);
		PjsipManager.sendBroadcast(intent);
	}
	@Override
	public final void onCallMediaState(int callId, int audioMediaState) {
		final Intent intent = new Intent("com.jaltelin.tunnel.MEDIASTATE_CHANGED");
		intent.putExtra("EXTRA_CALL_ID", callId);
		intent.putExtra("EXTRA_AUDIO_MEDIA_STATE", audioMediaState);
		PjsipManager.sendBroadcast(intent);
	}
	@Override
	public final void onVideoModeChanged(int callId, int isVideoCallRequested) {
		final Intent intent = new Intent("com.jaltelin.tunnel.VIDEOMODE_CHANGED");
		intent.putExtra("EXTRA_CALL_ID", callId);
		// Stored as an int here, whereas onIncomingCall stores a boolean under the same key, so
		// receivers of this action must use getIntExtra.
		intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", isVideoCallRequested);
		PjsipManager.sendBroadcast(intent);
	}
	@Override
	public final void onRemoteVideoOffer(int callId) {
		final Intent intent = new Intent("com.jaltelin.tunnel.INTENT_REMOTE_VIDEO_OFFER");
		intent.putExtra("EXTRA_CALL_ID", callId);
		PjsipManager.sendBroadcast(intent);
	}
	@Override
	public final void onMwi(String body) {
		final Intent intent = new Intent("com.jaltelin.tunnel.MWI");
		intent.putExtra("EXTRA_MESSAGE_BODY", body);
		PjsipManager.sendBroadcast(intent);
	}
	@Override
	public final void onPresence(String uri, int status, String statusInfo) {
		final Intent intent = new Intent("com.jaltelin.tunnel.SIP_PRESENCE");
		intent.putExtra("EXTRA_URI", uri);
		intent.putExtra("EXTRA_STATUS", status);
		intent.putExtra("EXTRA_STATUS_INFO", statusInfo);
		PjsipManager.sendBroadcast(intent);
	}
	@Override
	public final void onPresenceSubscriptionRequest(String from) {
		final Intent intent = new Intent("com.jaltelin.tunnel.SIP_PRESENCE_SUBSCRIPTION_REQUEST");
		// The requesting party goes under EXTRA_URI, the same key onPresence uses, so both actions
		// can be read the same way.
		intent.putExtra("EXTRA_URI", from);
		PjsipManager.sendBroadcast(intent);
	}
}
