/*
 * Callback that receives the raw response bytes of a URL request.
 */
package com.melmelia.norverex.integration;

public interface UrlResponseListener {

	void dataReceived(byte[] data);

}
