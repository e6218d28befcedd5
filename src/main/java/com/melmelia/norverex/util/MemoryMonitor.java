package com.melmelia.norverex.util;

import com.melmelia.norverex.Log;

import java.util.Stack;

public class MemoryMonitor
{
	private static final String TAG = "MemoryMonitor";

	/**
	 * The 20 KB threshold applies to Runtime.freeMemory(), which counts free space in the current
	 * heap only.
	 */
	private static final int MIN_FREE_MEMORY = 20 * 1024;

	private static MemoryMonitor mInstance;

	private boolean bLimitedMemory = false;

	private Stack mMemoryListeners = new Stack();

	public static final MemoryMonitor getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new MemoryMonitor();
		}
		return mInstance;
	}

	public void addMemoryListener(MemoryListener aMemoryListener)
	{
		mMemoryListeners.push(aMemoryListener);
	}

	public void removeMemoryListener(MemoryListener aMemoryListener)
	{
		mMemoryListeners.removeElement(aMemoryListener);
	}

	/**
	 * If limited memory mode was once entered, it will be true forever.
	 * @return true if limited memory mode was entered
	 */
	public boolean isMemoryLimited()
	{
		return bLimitedMemory;
	}

	/**
	 * Returns true if sufficient memory is available.
	 * If that is not the case and the {@link MemoryListener} is set, it will be called
	 * @return true if sufficient memory is available
	 */
	public boolean isAvailableMemory()
	{
		Runtime runtime = Runtime.getRuntime();
		long freeMemory = runtime.freeMemory();
		// gc() runs only below the threshold, which keeps the common path cheap.
		if(freeMemory < MIN_FREE_MEMORY)
		{
			// Run the garbage collector in case it is needed and try again
			runtime.gc();
			freeMemory = runtime.freeMemory();
			if(freeMemory < MIN_FREE_MEMORY)
			{
				Log.w(TAG, "Device is low on memory - notifiying necessary listeners.");
				notifyListenersLimitedMemory();
				// This flag is never cleared, so isMemoryLimited stays true after a single
				// shortage.
				bLimitedMemory = true;
				return false;
			}
		}

		return true;
	}

	private void notifyListenersLimitedMemory()
	{
		// Listeners are popped, so each one is notified once, newest first, and must re-register
		// to hear of later shortages.
		while(!mMemoryListeners.empty())
		{
			MemoryListener listener = (MemoryListener)mMemoryListeners.pop();
			listener.onLowMemoryMode();
		}
	}

}
