/*
 * Static entry point to the SIP wrapper that holds at most one registered account and the
 * credentials it was registered with. setContext must come before init, because init reads the
 * context for the user-agent string and key file, and broadcasts are dropped without it. init
 * configures the wrapper from AppSettings, starts it and sets inited; nearly every call afterwards
 * checks inited and only logs and returns while it is false. Non-zero wrapper status codes and
 * negative ids are turned into SipException, and release removes every account before stopping the
 * wrapper.
 */
package com.jaltelin.tunnel.service.pjsip;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jaltelin.tunnel.R;
import com.jaltelin.tunnel.VippieApplication;
import com.jaltelin.tunnel.settings.AppSettings;
import com.jaltelin.tunnel.util.AppUtils;
import com.jalvatra.pjsipwrapper.DeviceConfigs;
import com.jalvatra.pjsipwrapper.PJSIPAudio;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.settings.TransportMode;
import com.jalvatra.util.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facade like class for accessing SIP wrapper. Performs some sanity checks
 * before use.
 */
public final class PjsipManager {
	/**
	 * Also used by init for the app name and the key file; null means broadcasts are silently
	 * dropped.
	 */
	protected static Context appContext;
	public static void setContext(Context context) { appContext = context; }
	private static boolean inited = false;
	private static String server;
	private static String user;
	private static String password;
	private static String displayName;
	private static int port;
	/**
	 * Written by PjsipListener on each registration callback and set to -1 by register while
	 * registration is pending.
	 */
	static int regState = 0;
	/**
	 * -1 while no account is registered; set by register and reset by removeAccount.
	 */
	private static int accountId = -1;
	// 1 appends TCP, 2 appends TLS transport parameters to SIP URIs
	private static int transport;
	/**
	 * Kept so a value set before init is applied once the stack is running.
	 */
	private static int echoCancel = 0;

	static void sendBroadcast(final Intent intent) {
		if (appContext != null) {
			// Limiting the intent to this package keeps the events from reaching other apps'
			// receivers.
			intent.setPackage(appContext.getPackageName());
			appContext.sendBroadcast(intent);
		}
	}

	private PjsipManager() {}

	public static int create() {
		return PJSIPWrapper.create();
	}

	/**
	 * The listener is installed before the wrapper is started, so callbacks raised during startup
	 * already reach it. If init or main returns a non-zero status an exception is thrown and
	 * inited stays false, so the guarded methods keep ignoring calls.
	 */
	public static synchronized void init() throws SipException {
		final AppSettings settings = VippieApplication.getSettings();
		final int transportMode = settings.getTransportMode();
		Logger.info("SipService: Transport mode: " + TransportMode.name(transportMode));
		transport = 0;
		final String srvRecordsDomain = null;
		final boolean enableLog = settings.isLogEnabled();
		Logger.debug("PJSIPManager.init: transport=" + TransportMode.name(transportMode) + " " + ",srvRecordsDomain=" + srvRecordsDomain);
		PJSIPWrapper.setListener(new PjsipListener());
		settings.refreshSettings();
		String outboundProxy = null;
		if (!isEmpty(srvRecordsDomain) && !srvRecordsDomain.startsWith("sip:")) {
			outboundProxy = "sip:" + srvRecordsDomain;
			outboundProxy = applyTransport(outboundProxy);
		}
		Logger.debug("PJSipManager.setOutboundProxy=" + outboundProxy);
		PJSIPWrapper.setOutboundProxy(outboundProxy);
		settings.updateOutboundProxy();
		settings.getTransport();
		final String stunServer = isEmpty(srvRecordsDomain) ? null : srvRecordsDomain;
		Logger.debug("PJSipManager.setStunServer=" + stunServer);
		PJSIPWrapper.setStunServer(stunServer);
		final boolean iceEnabled = settings.isIceEnabled();
		Logger.debug("PJSipManager.setIceEnabled=" + iceEnabled);
		PJSIPWrapper.setIceEnabled(iceEnabled);
		final boolean turnEnabled = settings.isTurnEnabled();
		final String turnServer = settings.getTurnServer();
		final String turnRealm = settings.getTurnRealm();
		final String turnUsername = settings.getTurnUsername();
		final String turnPassword = settings.getTurnPassword();
		Logger.debug(String.format(
				"PJSipManager.setTurnServer enabled=%b,turnServer=%s,realm=%s,username=%s,password=%s",
				turnEnabled, turnServer, turnRealm, turnUsername, turnPassword != null ? "***" : null));
		PJSIPWrapper.setTurnServer(turnEnabled, turnServer, turnRealm, turnUsername, turnPassword);
		final String extraOptions = "";
		String userAgent = extraOptions;
		if (!"".equals(userAgent)) {
			userAgent = extraOptions;
		}
		else {
			userAgent = appContext.getString(R.string.app_name) + "/" + AppUtils.getVersion() + " (Android " + Build.VERSION.RELEASE + ")";
		}
		Logger.debug("PJSIPManager.init: userAgent=" + userAgent);
		PJSIPWrapper.setUserAgent(userAgent);
		final String cipher;
		final int secureTransportMode = settings.getSecurityMode();
		final int secureSignalMode = 1;
		// The mode value is passed unchanged to setTransportSecurity; the cipher name only feeds
		// the log, e.g. mode 2 logs "SRTP_REQUIRED" and an out-of-range mode logs "Unknown".
		switch (secureTransportMode) {
		case 0:
			cipher = "NONE";
			break;
		case 1:
			cipher = "SRTP_OPTIONAL";
			break;
		case 2:
			cipher = "SRTP_REQUIRED";
			break;
		case 3:
			cipher = "ZRTP";
			break;
		default:
			cipher = "Unknown";
			break;
		}
		Logger.debug(String.format(
				"PJSIPManager.security transport stream encription: %s, secureSignalMode: %d",
				cipher, secureSignalMode));
		// A key file path is needed only for mode 3; every other mode sends an empty string.
		final String certificateFile = secureTransportMode == 3 ? 
				settings.getKeyFile(appContext).getAbsolutePath() : "";
		PJSIPWrapper.setTransportSecurity(secureTransportMode, secureSignalMode, certificateFile);
		int status = PJSIPWrapper.init(transportMode, srvRecordsDomain, enableLog, DeviceConfigs.getAudioMode(), true);
		if (status != 0) {
			throw new SipException("PJSIPWrapper.init: " + status);
		}
		status = PJSIPWrapper.main();
		if (status != 0) {
			throw new SipException("PJSIPWrapper.main(): " + status);
		}
		// Applies an echo-cancel level stored by setEchoCancel before the stack was running.
		if (echoCancel > 0) {
			PJSIPAudio.setAEC(echoCancel);
		}
		inited = true;
	}

	/**
	 * inited is cleared first, so the guarded methods treat the stack as stopped even when the
	 * wrapper release then fails. The listener is removed before any failure status is thrown.
	 */
	public static synchronized void release() throws SipException {
		inited = false;
		final int[] ids = PJSIPWrapper.getAccounts();
		// Removes every account the wrapper reports, not just the one tracked in accountId.
		for (final int id : ids) {
			removeAccount(id);
		}
		final int status = PJSIPWrapper.release();
		PJSIPWrapper.setListener(null);
		if (status != 0) {
			throw new SipException("PJSIPWrapper.release(): " + status);
		}
	}

	/**
	 * Any earlier account is removed first, so only the newest registration is tracked. The
	 * credentials are kept in static fields for buildUri and sendMessage. If the wrapper returns a
	 * negative id, accountId stays negative and makeCall will refuse calls.
	 */
	public static synchronized void register(final String theUser, final String realm, final String theServer, int thePort,
			final String thePassword, final String theDisplayName, final boolean isAutoSearchPort) throws SipException {
		if (!inited) {
			Logger.warn("PJSIPManager not inited - ignoring register");
			return;
		}
		removeAccount(accountId);
		final AppSettings settings = VippieApplication.getSettings();
		final int setTransport = settings.getTransport();
		VippieApplication.reload();
		// With transport setting 1 the port is forced to 0 before the URIs are built.
		if (setTransport == 1) {
			thePort = 0;
		}
		server = theServer;
		user = theUser;
		displayName = theDisplayName;
		password = thePassword;
		port = thePort;
		// Empty strings become null so buildUri omits the display name and the password fallback
		// below applies.
		if (isEmpty(displayName)) {
			displayName = null;
		}
		if (isEmpty(password)) {
			password = null;
		}
		final String from = buildUri();
		String uri;
		// 5060 is the default SIP port and is left out, e.g. server "srv" with port 5080 gives
		// "sip:srv:5080", with 5060 just "sip:srv".
		if (port != 5060) {
			uri = String.format("sip:%s:%d", server, port);
			uri = applyTransport(uri);
		} else {
			uri = String.format("sip:%s", server);
			uri = applyTransport(uri);
		}
		// The registrar URI plus ";hide" is passed as the proxy, e.g. "sip:srv:5080;hide".
		final String proxy = uri + ";hide";
		// -1 marks the registration as pending until PjsipListener reports the real state.
		regState = -1;
		Logger.debug(String.format("SIP register: uri=%s reguri=%s", from, uri));
		// When no password is set, the user name is sent in its place.
		accountId = PJSIPWrapper.registerAccount(from, uri, "*", password != null ? password : user, realm, proxy, true,
				isAutoSearchPort);
		Logger.debug("PJSIPManager: register: id=" + accountId);
		if (accountId < 0) {
			throw new SipException("PJSIPWrapper.register(): accountId=" + accountId);
		}
	}

	public static synchronized void unregister() {
		if (!inited) {
			Logger.warn("PJSIPManager not inited - ignoring unregister");
			return;
		}
		removeAccount(accountId);
	}

	/**
	 * Returns -1 without throwing when the stack is not running, but throws when no account is
	 * registered or the wrapper returns a negative call id, so callers must handle both outcomes.
	 */
	public static synchronized int makeCall(final String uriString, boolean isVideoCall) throws SipException {
		if (!inited) {
			Logger.warn("PJSIPManager not inited - ignoring call");
			return -1;
		}
		if (accountId < 0) {
			throw new SipException("PJSIPWrapper.makeCall: Account not registered");
		}
		
		Logger.debug(String.format("PJSIPManager make call - number: %s",uriString));
		String number = applyTransport(uriString);
		Logger.debug(String.format("PJSIPManager make call - uri: %s",number));
		
		final int callId = PJSIPWrapper.makeCall(accountId, number, isVideoCall);
		if (callId < 0) {
			throw new SipException("PJSIPWrapper.makeCall: callId=" + callId);
		}
		return callId;
	}

	public static synchronized void hangupCall(final int callId) throws SipException {
		if (!inited) {
			Logger.warn("PJSIPManager not inited - ignoring release call");
			return;
		}
		// Negative ids are only logged; a non-zero hangup status throws.
		if (callId >= 0) {
			final int status = PJSIPWrapper.hangupCall(callId);
			if (status == 0) {
				return;
			} else {
				throw new SipException("PJSIPWrapper.makeCall: status=" + status);
			}
		}
		Logger.warn("PJSIPManager releasing call with id < 0 ignored");
	}

	public static synchronized void acceptCall(final int callId, boolean isVideoCall) throws SipException {
		if (!inited) {
			Logger.warn("PJSIPManager not inited - ignoring accept call");
			return;
		}
		if (callId >= 0) {
			// Answered with SIP status 200 (OK); rejectCall uses 486 (Busy Here) through the same
			// helper.
			answerCall(callId, 200, isVideoCall);
			return;
		}
		Logger.warn("PJSIPManager answering call with id < 0 ignored");
	}

	public static synchronized void rejectCall(final int callId) throws SipException {
		if (!inited) {
			Logger.warn("PJSIPManager not inited - ignoring reject call");
			return;
		}
		if (callId >= 0) {
			answerCall(callId, 486, false);
			return;
		}
		Logger.warn("PJSIPManager rejecting call with id < 0 ignored");
	}

	private static synchronized void answerCall(final int callId, final int statusCode, boolean isVideoCall)
			throws SipException {
		if (!inited) {
			Logger.warn("PJSIPManager not inited - ignoring answer call");
			return;
		}
		final int status = PJSIPWrapper.answerCall(callId, statusCode, isVideoCall);
		if (status != 0) {
			throw new SipException("PJSIPWrapper.answerCall: status=" + status);
		}
	}

	public static synchronized void dialDTMF(final int callId, final String data, final int rtpInfoFlag)
			throws SipException {
		if (!inited) {
			Logger.warn("PJSIPManager not inited - ignoring dial DTMF");
			return;
		}
		// A non-zero wrapper status is turned into SipException.
		final int status = PJSIPWrapper.dialDTMF(callId, data, rtpInfoFlag);
		if (status != 0) {
			throw new SipException("PJSIPWrapper.dialDTMF: status=" + status);
		}
	}

	public static void setCallHold(final int callId, final boolean isOnHold) throws SipException {
		if (!inited) {
			Logger.warn("PJSIPManager not inited - ignoring call hold");
			return;
		}
		final int status = PJSIPWrapper.setCallHold(callId, isOnHold);
		if (status != 0) {
			throw new SipException("PJSIPWrapper.setCallHold: status=" + status);
		}
	}

	public static void setCallVideo(final int callId, final boolean isVideo) throws SipException {
		if (!inited) {
			Logger.warn("PJSIPManager not inited - ignoring call set video");
			return;
		}
		final int status = PJSIPWrapper.setCallVideo(callId, isVideo);
		if (status != 0) {
			throw new SipException("PJSIPWrapper.setCallVideo: status=" + status);
		}
	}

	public static synchronized void addToConference(final int callId) {
		if (!inited) {
			Logger.warn("PJSIPManager not inited - ignoring add to conference");
			return;
		}
		// The wrapper's result is not checked, so a failed conference change raises no error.
		PJSIPWrapper.addToConference(callId);
	}

	public static synchronized void removeFromConference(final int callId) {
		if (!inited) {
			Logger.warn("PJSIPManager not inited - ignoring remove from conference");
			return;
		}
		PJSIPWrapper.removeFromConference(callId);
	}

	public static void transferCall(final int callId, final String destination) throws SipException {
		if (!inited) {
			Logger.warn("PJSIPManager not inited - ignoring transfer call");
			return;
		}
		final String uri = applyTransport(destination);
		final int status = PJSIPWrapper.transferCall(callId, uri);
		if (status != 0) {
			throw new SipException("PJSIPWrapper.transferCall: status=" + status);
		}
	}

	public static synchronized void transferCalls(final int holdCallId, final int activeCallId) throws SipException {
		if (!inited) {
			Logger.warn("PJSIPManager not inited - ignoring transfers calls");
			return;
		}
		final int status = PJSIPWrapper.transferCalls(holdCallId, activeCallId);
		if (status != 0) {
			throw new SipException("PJSIPWrapper.transferCalls: status=" + status);
		}
	}

	/**
	 * message must not be null, since its length is read to decide the padding. The sender URI
	 * comes from the credentials stored by the last register call.
	 */
	public static void sendMessage(final String message, final String numberTo, final String contentType,
			final String messageId, final String confirmationSpecifier) throws SipException {
		if (!inited) {
			Logger.warn("PJSIPManager not inited - send message");
			return;
		}
		final String uriFrom = buildUri();
		// single-character messages are padded with a space
		final String body = message.length() == 1 ? message + " " : message;
		final String uri = applyTransport(numberTo);
		// Only the message length is logged, never its text.
		Logger.debug(String.format("PJSIPManager - send message - uri: %s from: %s number: %s message: %d char(s) confirmationId: %s"
				,uri,uriFrom,numberTo,message!=null?message.length():-1,confirmationSpecifier));
		final int status = PJSIPWrapper.sendSMS(accountId, body, uri, uriFrom, contentType, messageId,
				confirmationSpecifier);
		Logger.debug(String.format("PJSIPWrapper sendSMS - status: %d uri: %s",status,uri));
		if (status != 0) {
			throw new SipException("PJSIPWrapper.sendMessage: status=" + status);
		}
	}

	public static synchronized void setCodecPriority(final String name, final int samplesPerSecond, final int priority) {
		if (!inited) {
			Logger.warn("PJSIPManager not inited - ignoring set codec priority");
			return;
		}
		PJSIPWrapper.setCodecPriority(name, samplesPerSecond, priority);
	}

	/**
	 * The level is always stored, but it is sent to the audio layer right away only while the
	 * stack is running; otherwise init applies it.
	 */
	public static synchronized void setEchoCancel(final int echoCancel) {
		PjsipManager.echoCancel = echoCancel;
		if (inited) {
			PJSIPAudio.setAEC(echoCancel);
		}
	}

	/**
	 * Unlike most methods there is no inited check, so tunnel values can be set before init.
	 */
	public static synchronized void setTunnelPort(final int port){
		PJSIPWrapper.setTunnelPort(port);
	}

	public static synchronized void setTunnelIp(final String ip){
		PJSIPWrapper.setTunnelIP(ip);
	}

	private static synchronized void setTunnelAddresses(final String addr1, final int port1
			, final String addr2, final int port2
			, final String addr3, final int port3){
		PJSIPWrapper.setTunnelAddresses(addr1,port1,addr2,port2,addr3,port3);
	}
	/**
	 * Each of the three configured hosts is resolved by a blocking lookup; if any lookup fails,
	 * the exception is thrown before any tunnel address is passed to the wrapper.
	 */
	public static void applyTunnelSettings() throws SipException{
		final AppSettings settings = VippieApplication.getSettings();
		final String addr1 = resolveHost(settings.getTunnelHost1()); // hosts are passed on as IP addresses
		final int port1 = settings.getTunnelPort1();
		final String addr2 = resolveHost(settings.getTunnelHost2());
		final int port2 = settings.getTunnelPort2();
		final String addr3 = resolveHost(settings.getTunnelHost3());
		final int port3 = settings.getTunnelPort3();
		setTunnelAddresses(addr1,port1,addr2,port2,addr3,port3);
	}
	/**
	 * Returns -1 when not running, otherwise the wrapper's result for the current accountId, which
	 * may itself be -1 when nothing is registered.
	 */
	public static synchronized int publishPresence(int presence,String statusText) {
		if (!inited) {
			Logger.warn("PJSIPManager not inited - ignoring publishMyPresence");
			return -1;
		}

		return PJSIPWrapper.publishMyPresence(accountId,presence,statusText);
	}
	public static synchronized int subscribePresence(String uri,boolean set) {
		if (!inited) {
			Logger.warn("PJSIPManager not inited - ignoring subscribeForPresence");
			return -1;
		}
		return PJSIPWrapper.subscribeForPresence(uri,set);
	}
	public static synchronized int sendPresenceSubscribeResponse(String uri,boolean granted) {
		if (!inited) {
			Logger.warn("PJSIPManager not inited - ignoring sendPresenceSubscribeRequestResponse");
			return -1;
		}
		return PJSIPWrapper.sendPresenceSubscribeRequestResponse(accountId,uri,granted);
	}
	/**
	 * The parameter shadows the field, so the field is reached through the class name. It is
	 * cleared only when the removed id is the tracked one; negative ids are ignored.
	 */
	private static void removeAccount(final int accountId) {
		if (accountId >= 0) {
			if (PjsipManager.accountId == accountId) {
				PjsipManager.accountId = -1;
			}
			Logger.debug("PJSIPManager: removeAccount: id=" + accountId + " status=" + PJSIPWrapper.removeAccount(accountId));
		}
	}

	/**
	 * Example: display name "Ann", user "100", server "srv", port 5080 gives "\"Ann\"
	 * sip:100@srv:5080"; without a display name the result is "sip:100@srv:5080".
	 */
	private static String buildUri() {
		String from = port != 5060 ? server + ":" + port : server;
		from = displayName != null ? String.format("\"%s\" sip:%s@%s", displayName, user, from) : String.format(
				"sip:%s@%s", user, from);
		return from;
	}

	private static boolean isEmpty(final String str) {
		return (str == null) || (str.equals(""));
	}

	/**
	 * Reports 0 when no account is registered, hiding any stale state left by an earlier account.
	 */
	public static int getRegState() {
		return accountId < 0 ? 0 : regState;
	}

	/**
	 * An unknown host becomes a SipException with a fixed message.
	 */
	private static String resolveHost(final String host) throws SipException {
		try {
			final InetAddress address = InetAddress.getByName(host);
			return address.getHostAddress();
		} catch (final UnknownHostException ex) {
			throw new SipException("Cannot resolve domain address.");
		}
	}

	/**
	 * Example with transport 2: "sip:srv" becomes "sip:srv;lr;transport=tls"; any value other than
	 * 1 or 2 returns the input unchanged.
	 */
	private static String applyTransport(String number) {
		switch (transport) {
		case 1:
			number += ";lr;transport=tcp";
			break;
		case 2:
			number += ";lr;transport=tls";
			break;
		default:
			break;
		}
		return number;
	}

	public static synchronized boolean isInited() {
		return inited;
	}
}
