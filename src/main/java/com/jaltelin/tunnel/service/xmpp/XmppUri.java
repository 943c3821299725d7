/*
 * Splits at the last @: xmpp:a@b@c gives user a@b and host c, and text with no @ gives a null user
 * with the whole text as host.
 */
package com.jaltelin.tunnel.service.xmpp;

import com.jalvatra.util.Uri;

/**
 * xmpp:user@host; a missing scheme is taken as xmpp.
 */
public final class XmppUri extends Uri {
	private XmppUri(String user, String host) {
		super("xmpp", user, host);
	}

	public static Uri parse(String text) {
		if (text.startsWith("xmpp:")) {
			text = text.substring(5);
		}
		int at = text.lastIndexOf('@');
		return new XmppUri(at >= 0 ? text.substring(0, at) : null, text.substring(at + 1));
	}
}
