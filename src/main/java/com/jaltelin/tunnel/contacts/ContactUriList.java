/*
 * Keeps the array it is given; getUris returns that same array, not a copy.
 */
package com.jaltelin.tunnel.contacts;

import com.jalvatra.util.Uri;

/**
 * The addresses of one contact, in the order they are offered.
 */
public final class ContactUriList {
	private final Uri[] uris;

	public ContactUriList(Uri... uris) {
		this.uris = uris;
	}

	public Uri[] getUris() {
		return uris;
	}
}
