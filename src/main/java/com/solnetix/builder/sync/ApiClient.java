/*
 * Sends HTTP requests to the configured server through one shared OkHttp client and returns each
 * response body as a string. get and post build the URL with buildUrl, which roots the path at
 * /api/ and reads protocol, host and port from app resources the first time any of them is needed.
 * When auth is set they add the session's access token, then hand off to execute. execute posts
 * JSON when data is given and otherwise sends a GET, returns the marker "permission_denied" for a
 * 403, and throws IOException for any other unsuccessful code.
 */
package com.solnetix.builder.sync;

import android.content.Context;
import android.content.res.Resources;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

class ApiClient {

	/**
	 * Server settings are cached statically by loadServerConfig, so all callers share them; null
	 * or 0 means not yet loaded.
	 */
	private static String protocol;
	private static String host;
	private static int port;

	private final OkHttpClient client;

	private static ApiClient instance;
	/**
	 * Used as the content type of every POST body.
	 */
	public final static MediaType JSON_MEDIA_TYPE
			= MediaType.parse("application/json; charset=utf-8");

	private ApiClient() {
		// All three timeouts are 30 seconds, and the client built here is reused for every call.
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(30L, TimeUnit.SECONDS);
		builder.writeTimeout(30L, TimeUnit.SECONDS);
		builder.readTimeout(30L, TimeUnit.SECONDS);

		client = builder.build();
	}

	/**
	 * Returns the shared instance of ApiClient.
	 */
	public static ApiClient getInstance() {
		// The client is created on first use and kept for the life of the process.
		if (instance == null) {
			instance = new ApiClient();
		}
		return instance;
	}

	/**
	 * Builds a "name=value" fragment with the value URL-encoded as UTF-8. For example, ("q", "a
	 * b") gives "q=a+b", and a null value gives "q=". If the encoding is unsupported, the
	 * exception is printed and an empty string is returned.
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


	/**
	 * The long is appended as plain decimal with no encoding, so ("since", 42) gives "since=42".
	 */
	static String formatLongParam(String paramName, long value) {
		return paramName + "=" + value;
	}

	private static String getAuthToken(Context context) {
		return AppSession.getInstance(context).getUserAccessToken();
	}

	private static String getHost(Context context) {
		if (host == null) {
			loadServerConfig(context);
		}

		return host;
	}

	private static int getPort(Context context) {
		// Zero is the field's default, so it is read as "not loaded yet".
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
	 * For example, resource "pages" with param "id=5" gives path "/api/pages?id=5" on the
	 * configured server; a null param adds no "?".
	 */
	private static URL buildUrl(Context context, String resource, String param)
			throws MalformedURLException {

		StringBuilder sb = new StringBuilder();

		sb.append("/api/").append(resource);
		if (param != null) {
			sb.append("?").append(param);
		}

		String p = sb.toString();

		String www_protocol = getProtocol(context);
		String www_host = getHost(context);
		int www_port = getPort(context);

		return new URL(www_protocol, www_host, www_port, p);
	}

	/**
	 * Only protocol is checked, so all three settings are loaded together once and not reloaded
	 * while protocol stays set.
	 */
	private static void loadServerConfig(Context context) {
		if (protocol == null) {
			Resources resources = context.getResources();
			protocol = resources.getString(R.string.SERVER_PROTOCOL);
			host = resources.getString(R.string.SERVER_HOST);
			port = resources.getInteger(R.integer.SERVER_PORT);
		}
	}

	public String execute(URL url, String data, String token) throws IOException {
		Request.Builder builder = new Request.Builder();
		builder.url(url);
		if (!StringUtils.isEmpty(token)) {
			builder.addHeader("X-AuthToken", token);
		}
		// Without data the builder keeps its default GET; any non-null data, even an empty string,
		// turns the request into a JSON POST.
		if (data != null) {
			RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, data);
			builder.post(body);
		}
		Request request = builder.build();
		Response response = null;
		try {
			response = client.newCall(request).execute();
			if (response.isSuccessful()) {
				ResponseBody rb = response.body();
				// A successful response without a body yields an empty string.
				return rb != null ? rb.string() : "";
			} else {
				if (response.code() == 403) {
					// A 403 is returned as a marker string rather than thrown, so callers must
					// compare against it.
					return "permission_denied";
				} else {
					throw new IOException("Error response code: " + response.code());
				}
			}
		} finally {
			// Closing in finally releases the connection on every path, including the thrown
			// error.
			if (response != null) response.close();
		}
	}

	public String get(Context context,
					  String resource,
					  String param,
					  boolean auth) throws IOException {
		String token = null;
		// The token is looked up only when auth is set; an empty token sends no header.
		if (auth)
			token = getAuthToken(context);
		return execute(buildUrl(context, resource, param), null, token);
	}

	public String post(Context context,
					   String resource,
					   String param,
					   String data,
					   boolean auth) throws IOException {
		String token = null;
		if (auth)
			token = getAuthToken(context);
		return execute(buildUrl(context, resource, param), data, token);
	}
}
