/*
 * Wraps a plain TCP socket behind the ServerConnector interface. connect opens the socket and
 * publishes its streams, the getters hand those streams out, and close tears everything down so
 * the object can connect again. All state is guarded by the object's own monitor, except the
 * blocking connect call itself.
 */
package com.norverex.android.integration;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.integration.jswitch.ServerConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketServerConnector implements ServerConnector
{
    private static final String TAG = SocketServerConnector.class.getName();
    private OutputStream outputStream;
    private InputStream inputStream;
    private Socket mConnection;

    public SocketServerConnector()
    {

    }

    /**
     * Connect.
     * @param hostName
     * @param port
     * @throws IOException
     */
    @Override
    public void connect(String hostName, String port) throws IOException
    {
        synchronized (this)
        {
            // Any existing socket, even one still in the middle of connecting, makes a second
            // connect fail.
            if (mConnection != null)
            {
                throw new IOException("Already connected or in the process of being connected.");
            }

            // The socket is created inside the lock, so a concurrent connect sees it at once and
            // fails.
            mConnection = new Socket();
        }

        //connect() can take some time, cannot synchronize over it
        mConnection.connect(new InetSocketAddress(hostName, Integer.parseInt(port)));

        synchronized (this)
        {
            // The streams are published only after connect succeeds, so until then the getters
            // return null.
            inputStream = mConnection.getInputStream();
            outputStream = mConnection.getOutputStream();
        }
    }

    /**
     * Get the input stream.
     * @return the input stream
     */
    @Override
    public synchronized InputStream getInputStream()
    {
        return inputStream;
    }

    /**
     * Get the output stream
     * @return the output stream
     */
    @Override
    public synchronized OutputStream getOutputStream()
    {
        return outputStream;
    }

    /**
     * Check if connected
     * @return true if connected, false otherwise
     */
    @Override
    public synchronized boolean isConnected()
    {
        return (null != mConnection) && (mConnection.isConnected());
    }

    /**
     * Close The connection.
     * @throws IOException
     */
    @Override
    public synchronized void close() throws IOException
    {
    	// Closing an unconnected instance does nothing. A close failure is only logged, and the
    	// fields are cleared anyway so that connect can be called again.
    	if (null != mConnection)
    	{
    		try
    		{
    			mConnection.close();
    		}
    		catch (Exception e)
    		{
    			Log.e(TAG, "close", e);
    		}

	        inputStream = null;
	        outputStream = null;
	        mConnection = null;
    	}
    }

    /**
     * Shutdown the input stream
     */
    @Override
    public synchronized void shutdownInput()
    {
        try
        {
            // Skipped when unconnected or when input is already shut down; any failure is logged
            // rather than thrown.
            if ((null != mConnection) && (!mConnection.isInputShutdown()))
            {
                mConnection.shutdownInput();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "shutdownInput", e);
        }
    }

    /**
     * Shutdown the output stream
     */
    @Override
    public synchronized void shutdownOutput()
    {
        try
        {
            if ((null != mConnection) && (!mConnection.isOutputShutdown()))
            {
                mConnection.shutdownOutput();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "shutdownOutput", e);
        }
    }

    /**
     * Get host name
     * @return the host name, null if not connected
     */
    public synchronized String getHostName()
    {
        String theHostName = null;
        if (null != mConnection)
        {
            final InetAddress theAddress = mConnection.getInetAddress();
            if (null != theAddress)
            {
                theHostName = theAddress.getHostName();
            }
        }

        return theHostName;
    }

    public synchronized int getPort()
    {
        // Returns 0 when there is no socket.
        int port = 0;
        if (null != mConnection)
        {
            port = mConnection.getPort();
        }

        return port;
    }
}
