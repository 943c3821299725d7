/*
 * Builds a GET URL from a prefix in the settings store, the request name and URL-encoded
 * parameters in insertion order, and parses the reply body into a ServerResponse. Network errors
 * become a failure response with a nonzero error code, and that code is what makes send try the
 * backup prefix.
 */
package com.jaltelin.tunnel.api;

import com.jaltelin.tunnel.R;
import com.jaltelin.tunnel.VippieApplication;
import com.jaltelin.tunnel.settings.SettingsStore;
import com.jalvatra.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One named request with its parameters, sent as an HTTP GET of the API URL, the name and the
 * query. When the main URL gives no answer the backup URL is tried.
 */
public final class ServerRequest {
	/**
	 * Applied separately to connecting and to reading, in milliseconds.
	 */
	private static final int TIMEOUT_MS = 10000;
	private final String name;
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	ServerRequest(String name) {
		this.name = name;
	}

	public void setCredentials(String user, String password) {
		setParameter("user", user);
		setParameter("password", password);
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	public ServerResponse send() {
		SettingsStore store = VippieApplication.getConfiguration().getSettingsStore();
		ServerResponse response = send(store.getSetting("settings_key_activation_prefix_url").getValue());
		// Only local failures set a nonzero error code; a reply with an ERROR status still counts
		// as an answer and is not retried.
		if (response.getErrorCode() != 0) {
			String backup = store.getSetting("settings_key_activation_prefix_url_backup").getValue();
			if (!"".equals(backup)) {
				response = send(backup);
			}
		}
		return response;
	}

	private ServerResponse send(String prefixUrl) {
		HttpURLConnection connection = null;
		try {
			// Example: name activate with serial A B and operator 7 gives the prefix followed by
			// activate?serial=A+B&operator=7, since URLEncoder turns the space into a plus sign.
			StringBuilder url = new StringBuilder(prefixUrl).append(name);
			char separator = '?';
			for (Map.Entry<String, String> parameter : parameters.entrySet()) {
				url.append(separator).append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
				separator = '&';
			}
			connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// HttpURLConnection throws IOException here for an HTTP error status too, so that also
			// ends in the failure response.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return ServerResponse.parse(body.toString("UTF-8"));
		} catch (IOException e) {
			Logger.warn("ServerRequest " + name + ": " + e);
			return ServerResponse.failure(R.string.server_no_answer);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
