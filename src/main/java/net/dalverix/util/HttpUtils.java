/*
 * doPost copies the entity's content type, streams the entity into the request body, checks the
 * status and reads the answer with DataUtils.readBody. Failures are thrown to the caller, unlike
 * DataUtils.getWebContent, which returns null.
 */
package net.dalverix.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Posts an HttpEntity with HttpURLConnection (so the JVM's proxy settings apply).
 */
public class HttpUtils {
	private static final String TAG = HttpUtils.class.getSimpleName();
	/**
	 * Milliseconds, applied to connecting and to each read.
	 */
	private static final int TIMEOUT = 30000;

	/** POSTs entity to url and returns the response body; a status other than 2xx throws. */
	public static String doPost(String url, HttpEntity entity) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			Header type = entity.getContentType();
			if (type != null) {
				conn.setRequestProperty("Content-Type", type.getValue());
			}
			long length = entity.getContentLength();
			// A known length is sent with a fixed Content-Length; a negative length means unknown
			// and switches to chunked transfer with the default chunk size.
			if (length >= 0) {
				conn.setFixedLengthStreamingMode(length);
			} else {
				conn.setChunkedStreamingMode(0);
			}
			OutputStream out = conn.getOutputStream();
			try {
				entity.writeTo(out);
			} finally {
				out.close();
			}
			int status = conn.getResponseCode();
			Debug.i(TAG, "doPost " + url + " status " + status);
			// Example: 201 passes, while 302 and 404 throw.
			if (status / 100 != 2) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			return DataUtils.readBody(conn.getInputStream());
		} finally {
			// Runs on success and on any throw, after the body has been read.
			conn.disconnect();
		}
	}
}
