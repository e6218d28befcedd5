/*
 * Describes one HTTP exchange with a host, path and port fixed at construction: subclasses set
 * headers, send the request with or without a body to get an HttpResponse, and release their
 * resources in close.
 */
package com.melmelia.norverex.main.connectors;

import java.io.IOException;

/**
 * An HTTP request to host:port/path, answered as an HttpResponse.
 */
public abstract class HttpConnector {

	protected final String host;

	protected final String path;

	protected final int port;

	public HttpConnector(String host, String path, int port) throws IOException {
		this.host = host;
		this.path = path;
		this.port = port;
	}

	public abstract void setHeader(String key, String val) throws IOException;

	public abstract HttpResponse getHttpResponseData(byte[] body) throws IOException, SecurityException;

	public abstract HttpResponse getHttpResponseData() throws SecurityException, IOException;

	public abstract void close();
}
