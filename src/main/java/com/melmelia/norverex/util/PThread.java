package com.melmelia.norverex.util;

import com.melmelia.norverex.Log;

/**
 * Extended Thread for providing correct thread stopping behaviour.
 * Threads extended by this class must ensure they regularly check the isBeingStopped() method
 * and terminate if it is true. In order to stop cleanly a thread must also meet the following rules.
 *
 * 1. Wait routines must take into account :-
 *    - wait doesn't always return on notify
 *    - process maybe interrupted and an interrupt exception thrown - break out of loop and return
 *    - wait may be externally notified i.e. without any data present - check data availability/process requirements.
 *
 * 2.) Preparation for wait must be :-
 *      synchronized( lockObject )  // lock object provides thread safety
 *      {
 *          do checks
 *          if ok
 *             lockObject.wait();
 *      }
 *      - If without synchronization a notification occurs before the wait is placed the wait will stall
 *      - Beware of sending false notifications by notifying in different instances !
 *
 *  3.) ensure code checks isBeingStopped() in sensible places.
 *
 */

public class PThread extends Thread
{

	private static final String TAG = "PThread";

	/**
	 * Guarded by mLock rather than this, because notifyAndJoin synchronizes on this for notifyAll.
	 */
	private boolean mStopRequested = false;

	private Object mLock = new Object();

	public PThread()
	{
		super();
	}

	public PThread(Runnable aRunnable)
	{
		super(aRunnable);
	}

	public PThread(Runnable aRunnable, String aName)
	{
		super(aRunnable, aName);
	}

	public PThread(String aName)
	{
		super(aName);
	}

	public boolean isBeingStopped()
	{
		synchronized(mLock)
		{
			return this.mStopRequested;
		}
	}

	protected void markToStop()
	{
		synchronized(mLock)
		{
			mStopRequested = true;
		}
	}

	/**
	 * Records the fact that this thread is stopping
	 * then passes call to Thread
	 */
	public void interrupt()
	{
		// Only the first call takes effect; once a stop is marked, later calls neither log nor
		// interrupt.
		if(!isBeingStopped())
		{
			Log.d(TAG, "Interrupting thread:" + getName());
			markToStop();
			super.interrupt();
		}
	}


	/**
	 * notifies and joins the current classes Thread.
	 * Cannot join with yourself!
	 */
	public void notifyAndJoin()
	{
		// Does nothing after interrupt() or an earlier call, since both of those mark the thread
		// to stop.
		if(!isBeingStopped())
		{
			if(isAlive())
			{
				Thread current = currentThread();
				// The stop is marked before waking, so a woken wait loop sees isBeingStopped() as
				// true.
				this.markToStop();

				// join() on the current thread would wait forever.
				if(current != this) // cannot join with yourself !!
				{
					synchronized(this)
					{
						this.notifyAll();
					}

					String name = this.getName();
					try
					{
						Log.d(TAG, "notifyAndJoin thread:" + name);
						this.join();
					}
					catch(InterruptedException e)
					{
						// An interrupted join is logged and the method returns, even though the
						// thread may still be alive.
						Log.e(TAG, "notifyAndJoin - join interrupted for thread:" + name, e);
					}
				}
			}
		}
	}

}
