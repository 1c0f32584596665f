/*
 * Sends form-encoded POST requests and builds query-string URIs, rewriting each URL's scheme and
 * host when the SERVER system property is set. doPost runs on a new thread and hands the status
 * and body to the RequestListener, or the IOException to onException. Both entry points encode a
 * Bundle the same way through encode. The only shared state is the system property, read again on
 * every call.
 */
package cn.lorrizo.api.http;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public final class HttpHelper {

	/** Property that, set (e.g. http://127.0.0.1:8189), replaces the scheme and host of each URL. */
	public static final String SERVER = "cn.lorrizo.api.server";

	public static URI generateURIWithQueryString(String url, Bundle params) {
		return URI.create(onServer(url) + (url.contains("?") ? "&" : "?")
				+ encode(params));
	}

	/** Posts params as a form on a thread of its own, which then calls the listener. */
	public static void doPost(final String url, final Bundle headers,
			final Bundle params, final RequestListener listener) {
		// The listener is called on this worker thread, not on the caller's thread.
		new Thread() {
			@Override
			public void run() {
				int statusCode;
				String response;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(
							onServer(url)).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded; charset=UTF-8");
					// headers may be null. params may not, since encode reads its keySet.
					if (headers != null) {
						for (String name : headers.keySet()) {
							connection.setRequestProperty(name,
									headers.getString(name));
						}
					}
					OutputStream out = connection.getOutputStream();
					out.write(encode(params).getBytes("UTF-8"));
					out.close();
					statusCode = connection.getResponseCode();
					// The getErrorStream branch is needed because getInputStream throws for 400
					// and above. Such statuses still end in onComplete, and a null error stream
					// reads as "".
					response = read(statusCode < 400 ? connection.getInputStream()
							: connection.getErrorStream());
				} catch (IOException e) {
					listener.onException(e);
					return;
				}
				// This call is outside the try, so an exception thrown by the listener is never
				// routed to onException.
				listener.onComplete(statusCode, response);
			}
		}.start();
	}

	private static String onServer(String url) {
		String server = System.getProperty(SERVER);
		return server == null ? url : url.replaceFirst("^\\w+://[^/?#]*", server);
	}

	/**
	 * String.valueOf turns a null value into "null" and a number into its decimal text.
	 */
	private static String encode(Bundle params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			pairs.add(new BasicNameValuePair(key, String.valueOf(params.get(key))));
		}
		return URLEncodedUtils.format(pairs, "UTF-8");
	}

	/**
	 * The body is always decoded as UTF-8, whatever charset the response declares.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
		}
		return body.toString("UTF-8");
	}
}
