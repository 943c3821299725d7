/*
 * Every method here is a getter or boolean query except setUserAgent. It covers account
 * credentials, server, proxy, domain and realm, ports and transport, encryption, TLS and SRTP
 * flags, media tuning such as bitrate, fps, jitter buffer and video size, and presence and profile
 * values.
 */
package com.jalvatra.settings;

/**
 * Interface for supplying application's settings.
 */
public interface AppSettings {

    void setUserAgent(String userAgent);

    String getUserAgent();

    String getTransport();

    String getUserId();

    String getPassword();

    int getPriority();

    int getPreferredPort();

    String getServerHost();

    String getOutboundProxy();

    String getDomain();

    String getRealm();

    boolean isEncrypted();

    boolean isTlsEnabled();

    int getMaxCalls();

    int getBitrate();

    int getFps();

    boolean isEchoCancelEnabled();

    boolean isAutoAnswer();

    boolean isIpv6Enabled();

    int getCodecPriority();

    int getTimeout();

    String getCountryCode();

    String getContactUri();

    int getRegistrationExpiry();

    String getLanguage();

    String getPresenceStatus();

    VideoSize getVideoSize();

    boolean isCompressed();

    boolean isSrtpEnabled();

    int getMediaPort();

    String getAuthName();

    int getJitterBuffer();

    int getStunPort();

    int getKeepAliveInterval();

    boolean isDtmfInband();

    String getCallerId();

    int getSipPort();

    int getRetryInterval();

    String getAvatarUrl();

    boolean isRegistered();

    String getNickname();

}
