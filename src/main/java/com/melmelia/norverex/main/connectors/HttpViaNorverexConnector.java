/*
 * Fetches an HTTP URL through the proxy controller instead of a direct socket. getHttpResponseData
 * starts the request, then blocks the calling thread until the listener callback or a 15-second
 * timer sets the shared flag under the lock. readResponse turns the raw reply bytes into an
 * HttpResponse. When no response was parsed, the caller gets a 408 response instead.
 */
package com.melmelia.norverex.main.connectors;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.controller.HttpProxyController;
import com.melmelia.norverex.controller.NorverexControllers;
import com.melmelia.norverex.integration.UrlResponseListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class HttpViaNorverexConnector extends HttpConnector {
	private static final String TAG = "HttpViaNorverexConnector";

	private String url;

	private HttpResponse response;

	private final Object lock = new Object();

	private boolean notified;

	public HttpViaNorverexConnector(String host, String path, int port) throws IOException {
		super(host, path, port);
		url = "http://" + host + ":" + port + path;
	}

	public void setHeader(String key, String val) throws IOException {
	}

	public HttpResponse getHttpResponseData(byte[] body) throws IOException, SecurityException {
		return null;
	}

	public HttpResponse getHttpResponseData() throws SecurityException, IOException {
		final HttpProxyController pc = NorverexControllers.getHttpProxyController();
		// Reset on each call so the wait loop below does not return early on a flag left over from
		// an earlier request.
		notified = false;
		pc.proxyHttpData(url, new UrlResponseListener() {

			public void dataReceived(byte[] data) {
				try {
					response = readResponse(new ByteArrayInputStream(data));
				} catch (IOException e) {
					Log.e(TAG, "getHttpResponseData()", e);
				}
				synchronized (lock) {
					notified = true;
					lock.notify();
				}

			}
		});

		// Wakes the waiting thread if no response arrives in time.
		Timer timer = new Timer();
		// Fires after 15000 ms. It sets the same flag as the callback, so whichever comes first
		// releases the waiter.
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized (lock) {
					notified = true;
					lock.notify();
					Log.w(TAG, "HTTP internal timeout. Notified.");
				}
			}
		}, 15000);

		try {
			synchronized (lock) {
				// Looping on the flag guards against spurious wakeups and handles a notify that
				// happens before the wait starts.
				while (!notified)
					lock.wait();
				timer.cancel();
			}
		} catch (Exception ex) {
			Log.e(TAG, "getHttpResponseData()", ex);
		}

		// A null response at this point means the timer fired or parsing failed. 408 is reported
		// as a request timeout.
		if (response == null) {
			response = new HttpResponse();
			response.setStatusCode(408);
		}

		return response;
	}

	public void close() {
	}

	public static HttpResponse readResponse(InputStream cxn) throws IOException {
		HttpResponse httpResponse = new HttpResponse();

		// Reads the whole stream into memory in 1024-byte chunks before parsing anything.
		byte[] buffer = new byte[1024];
		int amountRead;
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		while ((amountRead = cxn.read(buffer)) != -1) {
			out.write(buffer, 0, amountRead);
		}

		byte[] responseBytes = out.toByteArray();

		// Find the blank line separating headers from body.
		int start = 0;
		for (int i = 0; i <= responseBytes.length - 4; i++) {
			if (responseBytes[i] == '\r' && responseBytes[i + 1] == '\n' &&

			responseBytes[i + 2] == '\r' && responseBytes[i + 3] == '\n') {
				// For "HTTP/1.1 200 OK\r\n\r\nhi" the match is at i=15, so start=17. The header
				// text keeps the last line's CRLF, and the body starts at 19, giving "hi".
				start = i + 2;
				break;
			}
		}

		String response = new String(responseBytes, 0, start);

		int index;
		// Each pass takes one CRLF-terminated line off the header text. This works because the
		// header text always ends with CRLF.
		while (response.length() > 0) {
			index = response.indexOf("\r\n");
			String nextLine = response.substring(0, index);
			if (response.length() < 2)
				break;

			response = response.substring(index + 2);

			if (nextLine.startsWith("HTTP")) {
				// Fixed offsets assume "HTTP/x.y NNN reason". For "HTTP/1.1 200 OK" they give
				// "1.1", 200 and "OK".
				httpResponse.setHttpVersion(nextLine.substring(5, 8));

				httpResponse.setStatusCode(Integer.parseInt(nextLine.substring(9, 12)));

				httpResponse.setMessage(nextLine.substring(13));

			} else {

				index = nextLine.indexOf(":");
				if (index > 0) {

					// Skips the colon and one space, so "Content-Length: 42" gives the name
					// "Content-Length" and the value "42".
					httpResponse.setHeader(nextLine.substring(0, index), nextLine.substring(index + 2));

				} else {
					Log.d(TAG, "PARSER DID NOT UNDERSTAND THE FOLLOWING LINE '" + nextLine + "'");
				}
			}

		}

		// The body is everything after the blank line. That is the total length minus start+2,
		// which is 21-19=2 bytes in the example above.
		byte[] bytes = new byte[responseBytes.length - (start + 2)];
		System.arraycopy(responseBytes, start + 2, bytes, 0, bytes.length);
		httpResponse.setBody(bytes);

		return httpResponse;
	}

}
