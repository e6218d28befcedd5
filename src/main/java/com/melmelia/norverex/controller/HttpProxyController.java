/*
 * A singleton that passes HTTP requests through the jswitch connection, with responses delivered
 * to the listener the caller supplies. It keeps no state, and its sign-out hook, out-of-memory
 * hook and dataReceived do nothing.
 */
package com.melmelia.norverex.controller;

import com.melmelia.norverex.integration.UrlResponseListener;

public class HttpProxyController extends NorverexController implements UrlResponseListener {

    private static HttpProxyController instance = null;
    
    @Override
    void handleOutOfMemory() {
        
    }

    @Override
    void signedOut(boolean aKeepAlive) {
        
    }
    
    public static HttpProxyController getInstance() {
        if (instance == null) {
            instance = new HttpProxyController();
        }
        return instance;
    }
    
    public void proxyHttpData(String aUrl, UrlResponseListener aResponseListener) {
        // Sends the request with no data payload.
        proxyHttpData(aUrl, null, aResponseListener);
    }

    public void proxyHttpData(String aUrl, byte[] aDataToSend, UrlResponseListener aResponseListener) {
        // The request is dropped without notice when no connection has been set.
        if (jswitch != null) {
            jswitch.sendHttpProxyRequest(aUrl, aDataToSend, aResponseListener);
        }
    }
    
    public void dataReceived(byte[] aData) {
        
    }

}
