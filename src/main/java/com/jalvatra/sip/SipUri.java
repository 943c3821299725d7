/*
 * Parses text into a scheme, an optional user, a host and an optional port, and prints the port
 * only when it is above zero.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Uri;

/**
 * sip:user@host:port; the user and the port are optional, and a missing scheme is taken as sip.
 */
public final class SipUri extends Uri {
    private final int port;

    private SipUri(final String scheme, final String user, final String host, final int port) {
        super(scheme, user, host);
        this.port = port;
    }

    public static SipUri parse(String text) {
        String scheme = "sip";
        final int colon = text.indexOf(':');
        // Only a leading sip or sips counts as a scheme. In host:5060 the colon is left for the
        // port check below.
        if (colon > 0 && text.substring(0, colon).matches("sips?")) {
            scheme = text.substring(0, colon);
            text = text.substring(colon + 1);
        }
        // The last @ splits the user from the host. With no @, at is -1, the user is null and the
        // whole text is the host.
        final int at = text.lastIndexOf('@');
        final String user = at >= 0 ? text.substring(0, at) : null;
        String host = text.substring(at + 1);
        int port = 0;
        final int portColon = host.lastIndexOf(':');
        // Trailing digits after the last colon become the port, so sips:alice@host:5061 gives port
        // 5061; any other suffix stays in the host and the port stays 0. Digits too long for an
        // int make parseInt throw NumberFormatException.
        if (portColon > 0 && host.substring(portColon + 1).matches("\\d+")) {
            port = Integer.parseInt(host.substring(portColon + 1));
            host = host.substring(0, portColon);
        }
        return new SipUri(scheme, user, host, port);
    }

    @Override
    public String toString() {
        return port > 0 ? super.toString() + ":" + port : super.toString();
    }
}
