/*
 * A base for Android services that keep a partial wake lock for their whole life, run their work
 * on a background handler thread and can put themselves in the foreground with an ongoing
 * notification. onCreate acquires the wake lock, starts a background-priority HandlerThread and
 * looks up startForeground and stopForeground by reflection. onStart maps an intent's action to a
 * registered ServiceCommand and queues it on the handler, whose messages all go to the subclass's
 * processHandlerMessage on that thread. Commands travel as message what 0 with the command as obj,
 * so onDestroy's removeMessages(0) drops the pending ones before the looper quits and the wake
 * lock is released.
 */
package com.norverex.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import com.norverex.android.R;
import com.norverex.android.common.Constants;
import com.norverex.android.util.Generic;
import com.melmelia.norverex.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;

public abstract class AbsForegroundService extends Service {
	protected static final String TAG = AbsForegroundService.class.getSimpleName(); 
	
	/**
	 * The app name resource id doubles as the notification id, so each notify and cancel here
	 * addresses the same single notification, which is replaced on every update.
	 */
	private static final int SERVICE_TITLE_ID = R.string.app_name;
	
	protected PowerManager.WakeLock mWakeLock;
	protected NotificationManager   mNotifMan;
	protected ConnectivityManager   mConnMan; 
	protected ServiceHandler mServiceHandler;
	private   Looper mServiceLooper;
	
	
	/**
	 * Parameter types for finding startForeground(int, Notification) and stopForeground(boolean)
	 * in onCreate.
	 */
	private final static Class<?>[] mStartForegroundSignature = new Class<?>[] {
	    int.class, Notification.class};
	private final static Class<?>[] mStopForegroundSignature = new Class<?>[] {
	    boolean.class};
	
	public static final Class<?> NOTIFICATION_ACTIVITY = Constants.LAUNCHER_ACTIVITY;
	
	/**
	 * Null when the lookup failed, which sends start and stop down the setForeground path instead.
	 */
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Reused argument arrays, refilled before every reflective invoke.
	 */
	private Object[] mStartForegroundArgs = new Object[2]; 
	private Object[] mStopForegroundArgs  = new Object[1];
	
	/**
	 * When false, startForegroundCompat builds no notification, so on the reflective path
	 * startForeground is not invoked at all.
	 */
	private boolean mShowOngoingStatus = true;
	
	
	protected abstract void processHandlerMessage(AbsForegroundService.ServiceHandler aHandler, Message aMsg);
	
	/**
	 * With aHideTicker the ticker text is null, so the notification changes without a ticker;
	 * tapping it reopens the launcher activity using the intent and flags taken from recent tasks.
	 */
	protected void updateServiceNotification(int aIconId, CharSequence aText, boolean aHideTicker) {
		Log.d(TAG, "updateServiceNotification : " + aText);
        CharSequence title = getText(SERVICE_TITLE_ID);
        Notification noti = new Notification(aIconId, aHideTicker ? null : aText, System.currentTimeMillis());
        final Intent intent = Generic.getIntentFromRecentTasks(this, NOTIFICATION_ACTIVITY);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, intent.getFlags());
        noti.setLatestEventInfo(this, title, aText, contentIntent);
        // Ongoing and no-clear keep the user from dismissing the notification.
        noti.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT ;
        mNotifMan.notify(SERVICE_TITLE_ID, noti);
    }
	
	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	protected void startForegroundCompat(CharSequence aText) {
		Log.d(TAG, "startForegroundCompat - showNoti:"+mShowOngoingStatus );
		Notification noti   = null;
		if (mShowOngoingStatus) {
			CharSequence title = getText(SERVICE_TITLE_ID);
	        noti = new Notification(R.drawable.stat_connected, null, System.currentTimeMillis());
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, NOTIFICATION_ACTIVITY), 0);
	        noti.setLatestEventInfo(this, title, aText, contentIntent);
		}
		
		if (mStartForeground != null) {
			// startForeground needs a notification, so with none the service stays in the
			// background, and the old API is not tried either because of the return below.
			if (noti != null) {
				mStartForegroundArgs[0] = Integer.valueOf(SERVICE_TITLE_ID);
		        mStartForegroundArgs[1] = noti;
		        try {
					mStartForeground.invoke(this, mStartForegroundArgs);
				} catch (IllegalAccessException e) {
					Log.w(TAG, "Unable to invoke startForeground:" + e);
				} catch (InvocationTargetException e) {
					Log.w(TAG, "Unable to invoke startForeground:" + e);
				}
			}
	        return;
	    }
		
	    // Fall back on the old API.
		setForeground(true);
		// setForeground shows nothing itself, so the notification is posted here with the ongoing
		// flags.
		if (noti != null) {
			noti.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT ;
			mNotifMan.notify(SERVICE_TITLE_ID, noti);
		}
	}
	
	protected void stopForegroundCompat() {
	    // If we have the new stopForeground API, then use it.
	    if (mStopForeground != null) {
			// TRUE also removes the foreground notification, so no separate cancel is needed on
			// this path.
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w(TAG, "Unable to invoke stopForeground:" + e);
			} catch (IllegalAccessException e) {
				Log.w(TAG, "Unable to invoke stopForeground:" + e);
			}
	        return;
	    }
	    if (mShowOngoingStatus) {
	    	mNotifMan.cancel(SERVICE_TITLE_ID);
	    }
	    setForeground(false);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent, a missing action or an unregistered action gives null and the start is
		// ignored.
		ServiceCommand cmd = (intent == null || intent.getAction() == null) ? null : ServiceCommand.get( intent.getAction() );
		if (cmd != null) {
			mServiceHandler.sendCommand(cmd);
		}
	}
	
	@Override
	public void onCreate() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		// Not reference counted, so the one release in onDestroy frees it.
		mWakeLock.setReferenceCounted(false);
		mWakeLock.acquire(); // released in onDestroy()
		
		HandlerThread handlrThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		handlrThread.start();
		
		mServiceLooper  = handlrThread.getLooper();
		// Bound to the background looper, so every processHandlerMessage call runs off the main
		// thread, one at a time.
		mServiceHandler = new ServiceHandler(this, mServiceLooper);
		
		mConnMan   = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		mNotifMan = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		try {
		    // getClass finds the methods on the runtime subclass, including public ones it
		    // inherits from Service.
		    mStartForeground = getClass().getMethod("startForeground",
		            mStartForegroundSignature);
		    mStopForeground = getClass().getMethod("stopForeground",
		            mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
		    // Running on an older platform.
		    mStartForeground = mStopForeground = null;
		}
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "Service::onDestroy");
		// Drops queued commands before the looper quits so none are handled after destroy.
		mServiceHandler.removeMessages(0);
		mServiceLooper.quit();
		// isHeld keeps release from being called when the lock is no longer held.
		if (mWakeLock.isHeld()) mWakeLock.release();
	}
	
	/**
	 * A tagged command token; instances exist only through register, and get looks them up by tag.
	 */
	public static class ServiceCommand {
		private final String mTag;
		private static final HashSet<ServiceCommand> all = new HashSet<ServiceCommand>();
		
		private ServiceCommand(String aTag) {
			mTag = aTag;
		}
		
		@Override
		public boolean equals(Object aCmpObj) {
			if (!(aCmpObj instanceof ServiceCommand)) return false;
			ServiceCommand cmd = (ServiceCommand) aCmpObj;
			return cmd.mTag.equals(mTag);
		}
		
		@Override
		public String toString() {
			return mTag;
		}
		
		/**
		 * Registering the same tag twice stores two instances, since the set does not treat them
		 * as duplicates; get then returns whichever it reaches first.
		 */
		public static ServiceCommand register(String aTag) {
			ServiceCommand tr = new ServiceCommand(aTag);
			all.add(tr);
			return tr;
		}
		
		/**
		 * Linear scan of the registered commands; aTag must not be null or equals throws.
		 */
		public static ServiceCommand get(String aTag) {
			for (ServiceCommand cmd : all) {
				if (aTag.equals(cmd.mTag)) return cmd;
			}
			return null;
		}
	}
	
	public class ServiceHandler extends Handler {
		
		private AbsForegroundService mService;
		
		public ServiceHandler(AbsForegroundService aService, Looper aLooper) {
			super(aLooper);
			mService = aService;
		}
		
		@Override
		public void handleMessage(Message aMsg) {
			// Every message, whatever its what, goes to the owning service's handler method.
			mService.processHandlerMessage(this, aMsg);
		}
		
		public boolean hasCommands(ServiceCommand aCmd) {
			// The queue compares obj by identity, so this finds the instance returned by register
			// or get, not merely one with an equal tag.
			return hasMessages(0, aCmd);
		}
		
		public void sendCommand(ServiceCommand aCmd) {
			obtainMessage(0, aCmd).sendToTarget();
		}
		
		public void sendCommandDelayed(ServiceCommand aCmd, long aDelayMillis) {
			sendMessageDelayed(obtainMessage(0, aCmd), aDelayMillis);
		}
		
		public void sendCommand(ServiceCommand aCmd, int aArg1, int aArg2) {
			// arg1 and arg2 carry two extra ints with the command for processHandlerMessage to
			// read.
			obtainMessage(0, aArg1, aArg2, aCmd ).sendToTarget();
		}
	}

}
