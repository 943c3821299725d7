/*
 * An immutable result of one request, made by parse for a server reply or by failure for a local
 * error; errorCode is 0 only for parsed replies.
 */
package com.jaltelin.tunnel.api;

/**
 * The server answers with its status on the first line ("OK" or an error), then one value a line;
 * for an error the lines are its message.
 */
public final class ServerResponse {
	private final ResponseStatus status;
	private final String[] values;
	private final int errorCode;

	private ServerResponse(ResponseStatus status, String[] values, int errorCode) {
		this.status = status;
		this.values = values;
		this.errorCode = errorCode;
	}

	static ServerResponse parse(String body) {
		// split drops trailing empty strings: OK, CRLF, accepted, CRLF gives the lines OK and
		// accepted, so values holds accepted. An empty body gives one empty line, status ERROR and
		// no values.
		String[] lines = body.split("\r?\n");
		String[] values = new String[lines.length - 1];
		System.arraycopy(lines, 1, values, 0, values.length);
		return new ServerResponse("OK".equals(lines[0].trim()) ? ResponseStatus.OK : ResponseStatus.ERROR, values, 0);
	}

	/**
	 * A failure on this side, told by a string resource.
	 */
	static ServerResponse failure(int errorCode) {
		return new ServerResponse(ResponseStatus.ERROR, new String[0], errorCode);
	}

	public ResponseStatus getStatus() {
		return status;
	}

	public String[] getValues() {
		return values;
	}

	public String getMessage() {
		return String.join("\n", values);
	}

	public int getErrorCode() {
		return errorCode;
	}
}
