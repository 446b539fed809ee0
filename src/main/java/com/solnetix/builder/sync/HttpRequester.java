/*
 * Sends a request to the configured server with HttpURLConnection or HttpsURLConnection and
 * returns the body as a string. post forwards to request, which builds the /api/ URL from
 * protocol, host and port read once from app resources and adds the session token when auth is
 * set. request opens a plain connection only when the protocol is exactly "http", and a TLS one
 * otherwise, and always disconnects afterwards. execute sets timeouts and headers, streams any
 * non-empty body with a fixed length, then reads the status. A 200 returns the body, a 403 returns
 * "permission_denied", and any other code throws IOException. It also throws when the final URL's
 * host differs from the requested one.
 */
package com.solnetix.builder.sync;

import android.content.Context;
import android.content.res.Resources;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

class HttpRequester {
	/**
	 * These settings are cached statically after the first resource read and shared by every call.
	 */
	private static String protocol;
	private static String host;
	private static int port;


	/**
	 * Encodes the value as UTF-8: ("q", "a&b") gives "q=a%26b", and a null value gives "q=". On an
	 * unsupported encoding it prints the exception and returns an empty string.
	 */
	static String encodeParam(String paramName, String param) {
		String result = "";

		if (param == null)
			param = "";

		try {
			result = paramName + "=" + URLEncoder.encode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}

	private static String request(Context context,
								  String method,
								  String resource,
								  String param,
								  String data,
								  boolean auth) throws IOException {

		StringBuilder sb = new StringBuilder();

		// The path is always rooted at /api/, and the query string is added only when a parameter
		// is given.
		sb.append("/api/").append(resource);
		if (param != null) {
			sb.append("?").append(param);
		}

		String p = sb.toString();

		String token = null;

		String www_protocol = getProtocol(context);
		String www_host = getHost2(context);
		int www_port = getPort(context);

		// An unknown protocol makes the URL constructor throw MalformedURLException, which is an
		// IOException.
		URL url = new URL(www_protocol, www_host, www_port, p);

		if (auth) {
			token = getAuthToken(context);
		}

		// Only the exact string "http" takes the plain branch; every other protocol is cast to
		// HttpsURLConnection.
		if (www_protocol.equals("http")) {
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			try {
				return execute(urlConnection, url, method, data, token);
			} finally {
				// Disconnecting in finally releases the connection after errors as well.
				urlConnection.disconnect();
			}
		} else {
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			try {
				return execute(urlConnection, url, method, data, token);
			} finally {
				urlConnection.disconnect();
			}
		}
	}

	static String execute(URLConnection urlConnection,
						  URL url,
						  String method,
						  String data,
						  String token) throws IOException {

		// Timeouts are in milliseconds: 10 seconds to read and 15 seconds to connect.
		urlConnection.setReadTimeout(10000);
		urlConnection.setConnectTimeout(15000);
		urlConnection.setDoInput(true);

		boolean tls = false;
		// The tls flag records the connection kind once, so each later cast picks the matching
		// class.
		if (urlConnection instanceof HttpsURLConnection) {
			tls = true;
			((HttpsURLConnection) urlConnection).setRequestMethod(method);
		} else {
			((HttpURLConnection) urlConnection).setRequestMethod(method);
		}

		// Asks the server to close the connection after the response rather than keep it alive.
		urlConnection.setRequestProperty("Connection", "close");

		if (!StringUtils.isEmpty(token)) {
			urlConnection.setRequestProperty("X-AuthToken", token);
		}

		// An empty body is treated like no body, so output is never enabled and nothing is
		// written.
		if (data != null && !data.isEmpty()) {
			urlConnection.setDoOutput(true);

			// getBytes uses the default charset, and the fixed length must equal this byte count;
			// for example, "{}" is 2 bytes.
			byte[] bytes = data.getBytes();
			if (tls) {
				((HttpsURLConnection) urlConnection).setFixedLengthStreamingMode(bytes.length);
			} else {
				((HttpURLConnection) urlConnection).setFixedLengthStreamingMode(bytes.length);
			}

			OutputStream stream = urlConnection.getOutputStream();
			OutputStream out = new BufferedOutputStream(stream);
			try {
				out.write(bytes);
				out.flush();
			} finally {
				// Errors on close are ignored, so they cannot replace the outcome of the write.
				try {
					out.close();
					stream.close();
				} catch (IOException e) {

				}
			}
		}

		int error = 0;

		// Reading the response code sends the request if needed and blocks until the status line
		// arrives.
		if (tls) {
			error = ((HttpsURLConnection) urlConnection).getResponseCode();
		} else {
			error = ((HttpURLConnection) urlConnection).getResponseCode();
		}

		// Only exactly 200 counts as success; other 2xx codes, such as 201, throw.
		switch (error) {
			case 200:
				// Nothing
				break;
			case 403:
				return "permission_denied";
			default:
				throw new IOException("Error response code: " + error);
		}

		// getURL on the connection gives the URL actually reached, which the host check below
		// compares with the one requested.
		InputStream is = urlConnection.getInputStream();
		try {

			// Rejects responses served by another host after a redirect.
			if (!url.getHost().equals(urlConnection.getURL().getHost())) {
				throw new IOException("Redirected");
			}

			return StringUtils.readStream(is);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {

				}
			}
		}
	}

	private static String getAuthToken(Context context) {
		return AppSession.getInstance(context).getUserAccessToken();
	}

	private static String getHost2(Context context) {
		if (host == null) {
			loadServerConfig(context);
		}

		return host;
	}

	private static int getPort(Context context) {
		if (port == 0) {
			loadServerConfig(context);
		}

		return port;
	}

	private static String getProtocol(Context context) {
		if (protocol == null) {
			loadServerConfig(context);
		}

		return protocol;
	}

	/**
	 * The method is always POST; with null or empty data the request has no body.
	 */
	static String post(Context context, String resource,
					   String param,
					   String data,
					   boolean auth) throws IOException {

		return request(context, "POST", resource, param, data, auth);
	}

	/**
	 * Only protocol is checked, so all three settings are loaded together once.
	 */
	private static void loadServerConfig(Context context) {
		if (protocol == null) {
			Resources resources = context.getResources();
			protocol = resources.getString(R.string.SERVER_PROTOCOL);
			host = resources.getString(R.string.SERVER_HOST);
			port = resources.getInteger(R.integer.SERVER_PORT);
		}
	}
}
