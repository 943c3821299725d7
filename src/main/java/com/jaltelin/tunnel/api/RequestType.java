/*
 * Each name is appended to the API URL prefix; each ServerRequest here is a single shared
 * instance, so parameters set on it stay for later uses.
 */
package com.jaltelin.tunnel.api;

/**
 * The provider's web API requests.
 */
public final class RequestType {
	public static final ServerRequest Login = new ServerRequest("login");
	public static final ServerRequest Activation = new ServerRequest("activate");

	private RequestType() {
	}
}
