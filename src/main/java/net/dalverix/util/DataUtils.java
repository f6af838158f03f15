/*
 * getWebContent opens the connection, accepts only status 200 and hands the stream to readBody,
 * which HttpUtils also uses to read POST answers. Every failure becomes null plus a debug log, and
 * the connection is disconnected in all cases.
 */
package net.dalverix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches web text with HttpURLConnection (so the JVM's proxy settings apply).
 */
public class DataUtils {
	private static final String TAG = DataUtils.class.getSimpleName();
	/**
	 * Milliseconds, applied separately to connecting and to waiting for data.
	 */
	private static final int TIMEOUT = 15000;

	/** The body of a GET as UTF-8 text with its line breaks, or null on any failure. */
	public static String getWebContent(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Only 200 counts; any other status, even 204, gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Debug.e(TAG, "getWebContent " + url + " status " + conn.getResponseCode());
				return null;
			}
			return readBody(conn.getInputStream());
		} catch (IOException e) {
			Debug.e(TAG, "getWebContent " + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads to the end in 4 KB chunks and decodes all bytes as UTF-8 at once, so a character split
	 * across two chunks stays whole; the stream is always closed.
	 */
	static String readBody(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
