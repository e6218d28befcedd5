/*
 * Forwards the library's Log.Logger calls to android.util.Log with the same tag and message;
 * destroy has nothing to release and does nothing.
 */
package com.norverex.android.util;

import com.melmelia.norverex.Log;

public class Logger implements Log.Logger {
	@Override
	public void v(String aTag, String aMessage) {
		android.util.Log.v(aTag, aMessage);
	}

	@Override
	public void d(String aTag, String aMessage) {
		android.util.Log.d(aTag, aMessage);
	}

	@Override
	public void w(String aTag, String aMessage) {
		android.util.Log.w(aTag, aMessage);
	}

	@Override
	public void e(String aTag, String aMessage) {
		android.util.Log.e(aTag, aMessage);
	}

	@Override
	public void e(String aTag, String aMessage, Throwable e) {
		android.util.Log.w(aTag, aMessage, e);
	}

	@Override
	public void destroy() {
		// No-op
	}
}
