/*
 * Holds a parsed HTTP response: the version, status code, reason message, raw body bytes and
 * headers. Header names are stored in lower case so lookups ignore case.
 */
package com.melmelia.norverex.main.connectors;

import java.util.Hashtable;

public class HttpResponse {

	private String httpVersion;
	private int statusCode;
	private String message;
	private byte[] body;

	/**
	 * Created on the first setHeader call. Until then getHeader returns null.
	 */
	private Hashtable headers;

	public int getStatusCode() {
		return statusCode;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public String getHttpVersion() {
		return httpVersion;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setHttpVersion(String httpVersion) {
		this.httpVersion = httpVersion;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public void setHeader(String key, String val) {
		if (headers == null) {
			headers = new Hashtable();
		}

		// Lowercasing the key makes "Content-Length" and "content-length" the same entry. A null
		// key or null value throws NullPointerException.
		headers.put(key.toLowerCase(), val);
	}

	public String getHeader(String key) {
		return headers == null ? null : (String) headers.get(key.toLowerCase());
	}

	public byte[] getBody() {
		return body;
	}

	public String toString() {
		return "Status Code: " + getStatusCode() + " Content Length: " + getHeader("Content-Length");
	}

}
