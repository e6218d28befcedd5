/*
 * Shows a single status-bar notification with a fixed id on the main thread, and collapses bursts
 * so only the first notification of a burst sounds, vibrates or blinks. addNotification marks the
 * first item queued while idle, and each handled item posts an empty marker 1500 ms later; busy
 * clears only when a handled message leaves none of this type pending. For example, with items at
 * 0 s and 1 s, the first alerts, the second is muted, and busy clears at 2.5 s when the last
 * marker runs.
 */
package com.norverex.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.norverex.android.R;
import com.norverex.android.common.Constants;
import com.melmelia.norverex.Log;

public class NotificationHandler extends Handler {	
	
	private static final String TAG = NotificationHandler.class.getSimpleName();
	
	/**
	 * Volatile because addNotification may run on any thread while handleMessage clears it on the
	 * main looper.
	 */
	private volatile boolean mBusy = false;
	private Uri mNewMessageSoundUri;
	private Context mContext;
	private NotificationManager mNM;
	
	private static final int NOTIFICATION_ID = 83032;
	private static final long CONTINOUS_MESSAGE_INTERVAL_MILLIS = 1500;
	private static final int MSG_WHAT_NOTIFICATION = 100;
	
	
	public NotificationHandler(Context context) {
		super(context.getMainLooper());
		mContext = context;
		mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String uriString = prefs.getString("ringtone", null);
		if (uriString == null) {
			prefs.edit().putString("ringtone", "android.resource://" + context.getPackageName() + "/" + R.raw.new_message).commit();
		}
		// Parsed from the value read before the default was written, so it is null when no tone
		// was stored yet.
		mNewMessageSoundUri = (uriString == null)? null : Uri.parse(uriString);
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public void addNotification(NotificationData notiInfo) {
		if (!mBusy) {
			mBusy = true;
			notiInfo.firstInQueue = true;
			Log.d(TAG, "busy -> true");
		}
		obtainMessage(MSG_WHAT_NOTIFICATION, notiInfo).sendToTarget();
	}
	
	public void clearNotification() {
		removeMessages(MSG_WHAT_NOTIFICATION);
		mBusy = false; // its end-of-burst markers went with the queue
		mNM.cancel(NOTIFICATION_ID);
	}
	
	private void notifyMessage(NotificationData notiInfo, boolean mute) {
		Notification notification = new Notification(notiInfo.icon, notiInfo.ticker, System.currentTimeMillis());
		// A muted notification keeps its ticker, texts and tap intent but gets no alerts.
		if (!mute) {
			if (notiInfo.vibrate) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			if (notiInfo.sound) {
				notification.sound = mNewMessageSoundUri;
			}
			if (notiInfo.light) {			
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				// The LED blinks 500 ms on and 1000 ms off.
				notification.ledOnMS = 500;
		        notification.ledOffMS = 1000;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			}
		} else {
			notification.defaults = 0;
		}
		
		if (notiInfo.autoCancel) {
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
        
    	Intent msgIntent = new Intent(mContext, Constants.LAUNCHER_ACTIVITY);
    	PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, msgIntent, 0);
    	notification.setLatestEventInfo(mContext, notiInfo.title, notiInfo.body, contentIntent);
        // The same id is used every time, so each call replaces the previous notification.
        mNM.notify(NOTIFICATION_ID, notification);
	}
	
    @Override
    public void handleMessage(Message msg) {
    	if (msg.what != MSG_WHAT_NOTIFICATION) return;
    	if (msg.obj instanceof NotificationData) {
    		NotificationData notiInfo = (NotificationData)msg.obj;
    		notifyMessage(notiInfo, !notiInfo.firstInQueue);
    		// The empty marker keeps the queue non-empty for the interval, so items arriving
    		// meanwhile stay muted.
    		sendEmptyMessageDelayed(MSG_WHAT_NOTIFICATION, CONTINOUS_MESSAGE_INTERVAL_MILLIS);
    	}
		// This check runs for items and markers alike.
		if (!hasMessages(MSG_WHAT_NOTIFICATION) && mBusy) {
			mBusy = false;
			Log.d(TAG, "busy -> false");
		}
    }

    /*
     * Struct to pass along with msgs
     */
    public static class NotificationData {
    	public CharSequence ticker; // status bar indicator
    	public CharSequence title;  // notification extended view title
    	public CharSequence body;   // notification extended view body
    	public int icon;            // status bar icon
    	
    	public boolean light;       // blink?
    	public boolean sound;       // sound?
    	public boolean vibrate;     // vibrate?
    	public boolean autoCancel;  // auto cancel when selected?
    	
    	private boolean firstInQueue; // for internal use
    	
    	public NotificationData() {}
    	
		public NotificationData(int iconId, CharSequence ticker, CharSequence title, CharSequence body) {
			this.icon = iconId;
			this.ticker = ticker;
			this.title = title;
			this.body = body;
		}
    }
}
