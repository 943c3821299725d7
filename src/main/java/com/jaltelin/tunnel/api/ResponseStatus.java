/*
 * OK only when the reply's first line is OK; ERROR for any other first line and for local
 * failures.
 */
package com.jaltelin.tunnel.api;

public enum ResponseStatus {
	OK, ERROR
}
