/*
 * Keeps accounts, calls and settings in static maps that the synchronized static methods guard
 * with the class lock, and runs every listener report, plus the audio and video work that connect
 * and disconnect start, on one daemon thread, so callbacks arrive in queue order and never on the
 * caller's thread. Calls need create, then init, then an account. connect and disconnect count
 * confirmed calls, so call audio opens with the first and closes with the last. PJSIPAudio and
 * PJSIPVideo are reached by reflection, matching private methods by name and argument count.
 */
package com.jalvatra.pjsipwrapper;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the native PJSIP engine, which the app reaches through JNI and which can't be had
 * here. It keeps accounts, calls and settings in memory and answers 0, or a negative status for an
 * unknown id or an engine that is not inited. Like the engine it reports to the listener from its
 * own thread: a registration is answered 200 when the registrar host resolves and 408 after a
 * timeout when it does not; calls go through CALLING to CONFIRMED, and DISCONNECTED at hang-up,
 * opening call audio (and video on request) in PJSIPAudio and PJSIPVideo as the engine does.
 * Sent audio and video frames are looped back as received ones.
 */
public final class PJSIPWrapper {
    static final int STATE_CALLING = 1;
    static final int STATE_CONFIRMED = 5;
    static final int STATE_DISCONNECTED = 6;
    static final int REGISTRATION_TIMEOUT_MS = 2000;
    private static final int AUDIO_QUEUE_FRAMES = 50;

    /**
     * Every setting handed to the engine, by the name of the call that set it.
     */
    static final Map<String, Object> settings = new HashMap<String, Object>();
    static final Map<Integer, String[]> accounts = new TreeMap<Integer, String[]>();
    static final Map<Integer, Call> calls = new HashMap<Integer, Call>();

    private static final ScheduledExecutorService engine = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable runnable) {
            final Thread thread = new Thread(runnable, "pjsip-engine");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final ArrayDeque<short[]> receivedAudio = new ArrayDeque<short[]>();
    private static SipEventListener listener;
    private static boolean created;
    private static boolean inited;
    private static int nextAccountId;
    private static int nextCallId;
    private static int connectedCalls;

    static final class Call {
        final int accountId;
        final String uri;
        int state = STATE_CALLING;
        boolean video;
        boolean hold;
        boolean conference;
        String dtmf = "";
        String transferredTo;

        Call(final int accountId, final String uri, final boolean video) {
            this.accountId = accountId;
            this.uri = uri;
            this.video = video;
        }
    }

    private PJSIPWrapper() {
    }

    public static synchronized int create() {
        created = true;
        return 0;
    }

    public static synchronized void setListener(final SipEventListener sipEventListener) {
        listener = sipEventListener;
    }

    public static synchronized int init(final int transportMode, final String srvRecordsDomain, final boolean enableLog,
            final int audioMode, final boolean b) {
        if (!created) {
            return -1;
        }
        settings.put("init", new Object[] { transportMode, srvRecordsDomain, enableLog, audioMode });
        inited = true;
        return 0;
    }

    public static synchronized int main() {
        return inited ? 0 : -1;
    }

    /**
     * Ends the calls and drops the accounts; the library stays created for the next init.
     */
    public static synchronized int release() {
        if (!inited) {
            return -1;
        }
        for (final Integer callId : calls.keySet().toArray(new Integer[0])) {
            hangupCall(callId);
        }
        accounts.clear();
        inited = false;
        return 0;
    }

    public static synchronized int[] getAccounts() {
        final int[] ids = new int[accounts.size()];
        int i = 0;
        for (final Integer id : accounts.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }

    public static synchronized int registerAccount(final String from, final String registrar, final String contact,
            final String password, final String realm, final String proxy, final boolean b1, final boolean autoSearchPort) {
        if (!inited) {
            return -1;
        }
        final int id = nextAccountId++;
        accounts.put(id, new String[] { from, registrar, password, realm, proxy });
        engine.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress.getByName(hostOf(registrar));
                    reportRegistration(id, 200, "OK");
                } catch (final UnknownHostException e) {
                    engine.schedule(new Runnable() {
                        @Override
                        public void run() {
                            reportRegistration(id, 408, "Request Timeout");
                        }
                    }, REGISTRATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                }
            }
        });
        return id;
    }

    public static synchronized int removeAccount(final int accountId) {
        return accounts.remove(accountId) != null ? 0 : -1;
    }

    public static synchronized int makeCall(final int accountId, final String uri, final boolean isVideoCall) {
        if (!inited || !accounts.containsKey(accountId)) {
            return -1;
        }
        final int callId = nextCallId++;
        calls.put(callId, new Call(accountId, uri, isVideoCall));
        reportCall(callId, STATE_CALLING, 0, "Calling");
        connect(callId);
        return callId;
    }

    /**
     * 200 connects the call unless it is already connected; any other code declines it.
     */
    public static synchronized int answerCall(final int callId, final int code, final boolean isVideoCall) {
        final Call call = calls.get(callId);
        if (call == null) {
            return -1;
        }
        call.video = isVideoCall;
        if (code != 200) {
            disconnect(callId, code, "Declined");
        } else if (call.state != STATE_CONFIRMED) {
            connect(callId);
        }
        return 0;
    }

    public static synchronized int hangupCall(final int callId) {
        if (!calls.containsKey(callId)) {
            return -1;
        }
        disconnect(callId, 200, "Normal call clearing");
        return 0;
    }

    public static synchronized int dialDTMF(final int callId, final String digits, final int rtpInfoFlag) {
        final Call call = calls.get(callId);
        if (call == null) {
            return -1;
        }
        call.dtmf += digits;
        return 0;
    }

    public static synchronized int setCallHold(final int callId, final boolean isOnHold) {
        final Call call = calls.get(callId);
        if (call == null) {
            return -1;
        }
        call.hold = isOnHold;
        return 0;
    }

    public static synchronized int setCallVideo(final int callId, final boolean isVideo) {
        final Call call = calls.get(callId);
        if (call == null) {
            return -1;
        }
        if (call.video != isVideo && call.state == STATE_CONFIRMED) {
            openVideo(isVideo);
        }
        call.video = isVideo;
        return 0;
    }

    public static synchronized int addToConference(final int callId) {
        return setConference(callId, true);
    }

    public static synchronized int removeFromConference(final int callId) {
        return setConference(callId, false);
    }

    public static synchronized int transferCall(final int callId, final String uri) {
        final Call call = calls.get(callId);
        if (call == null) {
            return -1;
        }
        call.transferredTo = uri;
        return 0;
    }

    public static synchronized int transferCalls(final int holdCallId, final int activeCallId) {
        final Call held = calls.get(holdCallId);
        final Call active = calls.get(activeCallId);
        if (held == null || active == null) {
            return -1;
        }
        held.transferredTo = active.uri;
        return 0;
    }

    /**
     * The send status comes back as a timer event with the message id.
     */
    public static synchronized int sendSMS(final int accountId, final String body, final String to, final String from,
            final String contentType, final String messageId, final String confirmation) {
        if (!inited || !accounts.containsKey(accountId)) {
            return -1;
        }
        final long id;
        try {
            id = Long.parseLong(messageId);
        } catch (final NumberFormatException e) {
            return -1;
        }
        settings.put("sendSMS", new String[] { from, to, body, contentType });
        engine.execute(new Runnable() {
            @Override
            public void run() {
                final SipEventListener target = listener;
                if (target != null) {
                    target.onMessageSendStatus(to, id, 200);
                }
            }
        });
        return 0;
    }

    public static synchronized int publishMyPresence(final int accountId, final int presence, final String statusText) {
        if (!accounts.containsKey(accountId)) {
            return -1;
        }
        settings.put("publishMyPresence", new Object[] { accountId, presence, statusText });
        return 0;
    }

    public static synchronized int subscribeForPresence(final String uri, final boolean subscribe) {
        if (!inited) {
            return -1;
        }
        settings.put("subscribeForPresence", new Object[] { uri, subscribe });
        return 0;
    }

    public static synchronized int sendPresenceSubscribeRequestResponse(final int accountId, final String uri,
            final boolean granted) {
        if (!accounts.containsKey(accountId)) {
            return -1;
        }
        settings.put("sendPresenceSubscribeRequestResponse", new Object[] { accountId, uri, granted });
        return 0;
    }

    public static synchronized void setCodecPriority(final String name, final int samplesPerSecond, final int priority) {
        settings.put("codec:" + name + "/" + samplesPerSecond, priority);
    }

    public static synchronized void setOutboundProxy(final String proxy) {
        settings.put("outboundProxy", proxy);
    }

    public static synchronized void setStunServer(final String server) {
        settings.put("stunServer", server);
    }

    public static synchronized void setIceEnabled(final boolean enabled) {
        settings.put("iceEnabled", enabled);
    }

    public static synchronized void setTurnServer(final boolean enabled, final String server, final String realm,
            final String username, final String password) {
        settings.put("turnServer", new Object[] { enabled, server, realm, username, password });
    }

    public static synchronized void setUserAgent(final String userAgent) {
        settings.put("userAgent", userAgent);
    }

    public static synchronized void setTransportSecurity(final int mode, final int signalMode, final String keyFile) {
        settings.put("transportSecurity", new Object[] { mode, signalMode, keyFile });
    }

    public static synchronized void setTunnelPort(final int port) {
        settings.put("tunnelPort", port);
    }

    public static synchronized void setTunnelIP(final String ip) {
        settings.put("tunnelIP", ip);
    }

    public static synchronized void setTunnelAddresses(final String addr1, final int port1, final String addr2,
            final int port2, final String addr3, final int port3) {
        settings.put("tunnelAddresses", new Object[] { addr1, port1, addr2, port2, addr3, port3 });
    }

    public static synchronized void setAEC(final int tail, final int options) {
        settings.put("aec", tail);
    }

    public static synchronized void enableSoundPreprocessing(final int frameSize, final int sampleRate,
            final int noiseSuppression, final float dereverbLevel, final float dereverbDecay) {
        settings.put("soundPreprocessing", new Object[] { frameSize, sampleRate, noiseSuppression, dereverbLevel, dereverbDecay });
    }

    public static synchronized void setLocalVideoSettings(final int width, final int height, final int fps, final int bitrate) {
        settings.put("localVideo", new int[] { width, height, fps, bitrate });
    }

    /**
     * A frame sent for the call; it comes back as received audio.
     */
    public static void sendAudio(final short[] buffer, final int size) {
        final short[] frame = new short[size];
        System.arraycopy(buffer, 0, frame, 0, size);
        synchronized (receivedAudio) {
            if (receivedAudio.size() == AUDIO_QUEUE_FRAMES) {
                receivedAudio.poll();
            }
            receivedAudio.add(frame);
        }
    }

    /**
     * Fills the buffer with the oldest received frame, or silence, and returns the size.
     */
    public static int receiveAudio(final short[] buffer, final int size) {
        final short[] frame;
        synchronized (receivedAudio) {
            frame = receivedAudio.poll();
        }
        for (int i = 0; i < size; i++) {
            buffer[i] = frame != null && i < frame.length ? frame[i] : 0;
        }
        return size;
    }

    /**
     * A captured frame goes out on the stream and comes back as the remote picture.
     */
    public static void pushVideoFrameToStream(final byte[] data, final int format, final int width, final int height) {
        final int[] frame = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            frame[i] = data[i] & 0xff;
        }
        PJSIPVideo.renderVideoFrameCallback(frame, width, height);
    }

    private static int setConference(final int callId, final boolean conference) {
        final Call call = calls.get(callId);
        if (call == null) {
            return -1;
        }
        call.conference = conference;
        return 0;
    }

    private static void connect(final int callId) {
        final Call call = calls.get(callId);
        call.state = STATE_CONFIRMED;
        final boolean firstCall = connectedCalls++ == 0;
        engine.execute(new Runnable() {
            @Override
            public void run() {
                if (firstCall) {
                    invoke(PJSIPAudio.class, "init", true, true);
                    invoke(PJSIPAudio.class, "start");
                }
                if (call.video) {
                    openVideo(true);
                }
            }
        });
        reportCall(callId, STATE_CONFIRMED, 200, "OK");
    }

    private static void disconnect(final int callId, final int code, final String text) {
        final Call call = calls.remove(callId);
        final boolean lastCall = call.state == STATE_CONFIRMED && --connectedCalls == 0;
        call.state = STATE_DISCONNECTED;
        engine.execute(new Runnable() {
            @Override
            public void run() {
                if (call.video) {
                    openVideo(false);
                }
                if (lastCall) {
                    invoke(PJSIPAudio.class, "stop");
                    invoke(PJSIPAudio.class, "close");
                }
            }
        });
        reportCall(callId, STATE_DISCONNECTED, code, text);
    }

    /**
     * Both directions: capture (0) and renderer (1).
     */
    private static void openVideo(final boolean open) {
        for (int dir = 0; dir <= 1; dir++) {
            if (open) {
                invoke(PJSIPVideo.class, "init", dir);
                invoke(PJSIPVideo.class, "streamCreatedCallback", dir);
                invoke(PJSIPVideo.class, "start", dir);
            } else {
                invoke(PJSIPVideo.class, "stop", dir);
                invoke(PJSIPVideo.class, "close", dir);
            }
        }
    }

    /**
     * Calls one of the private statics that the native engine calls through JNI.
     */
    private static void invoke(final Class<?> type, final String name, final Object... args) {
        for (final Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    method.setAccessible(true);
                    method.invoke(null, args);
                } catch (final Exception e) {
                    throw new IllegalStateException(type.getSimpleName() + "." + name, e);
                }
                return;
            }
        }
    }

    private static void reportCall(final int callId, final int state, final int code, final String text) {
        engine.execute(new Runnable() {
            @Override
            public void run() {
                final SipEventListener target = listener;
                if (target != null) {
                    target.onCallState(callId, state, code, text);
                }
            }
        });
    }

    private static void reportRegistration(final int accountId, final int code, final String reason) {
        final String[] account;
        final SipEventListener target;
        synchronized (PJSIPWrapper.class) {
            account = accounts.get(accountId);
            target = listener;
        }
        if (account != null && target != null) {
            target.onRegState(code, new String[] { account[0], reason });
        }
    }

    /**
     * The host of sip:host[:port][;params].
     */
    private static String hostOf(final String uri) {
        String host = uri.substring(uri.indexOf(':') + 1);
        final int params = host.indexOf(';');
        if (params >= 0) {
            host = host.substring(0, params);
        }
        final int port = host.indexOf(':');
        return port >= 0 ? host.substring(0, port) : host;
    }
}
