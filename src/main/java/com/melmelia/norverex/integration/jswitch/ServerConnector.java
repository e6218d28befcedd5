/*
 * Stream connection to the server: connect by host and port strings, then read and write through
 * its streams, and close it.
 */
package com.melmelia.norverex.integration.jswitch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ServerConnector {

    void close() throws IOException;

    void connect(String host, String port) throws IOException;

    InputStream getInputStream();

    OutputStream getOutputStream();

    boolean isConnected();

    void shutdownInput();

    void shutdownOutput();

}
