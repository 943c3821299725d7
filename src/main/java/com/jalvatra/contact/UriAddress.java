/*
 * Pairs a parsed Uri with an integer address type. Type 5 strings are parsed by XmppUri, and every
 * other type is parsed by SipUri. Equality needs both the type and the Uri to match. The hash uses
 * only the Uri, which still agrees with equals because equal addresses have equal Uris.
 */
package com.jalvatra.contact;

import com.jaltelin.tunnel.service.xmpp.XmppUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Uri;

public final class UriAddress {

    private static Uri createUri(final String uri, final int addressType) {
        switch (addressType) {
            case 1:
                // Concatenating with "" turns a null string into the text "null", so SipUri.parse
                // never receives null here.
                return SipUri.parse("" + uri);

            case 5:
                return XmppUri.parse(uri);

            default:
                return SipUri.parse("" + uri);
        }
    }

    Uri uri;
    int type;

    UriAddress(final String uri, final int type) {
        this(createUri(uri, type), type);
    }

    public UriAddress(final Uri uri, final int type) {
        this.uri = uri;
        this.type = type;
    }

    public final int getType() {
        return type;
    }

    public final Uri getUri() {
        return uri;
    }

    @Override
    public final boolean equals(final Object object) {
        if (object instanceof UriAddress) {
            if (object == this) {
                return true;
            }

            final UriAddress other = (UriAddress) object;
            if (other.type == type && other.uri.equals(uri)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final int hashCode() {
        return uri.hashCode();
    }
}
