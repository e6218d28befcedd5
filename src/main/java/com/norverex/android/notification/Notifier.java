/*
 * Turns message events into calls on a NotificationHandler. It applies the per-contactable mute,
 * the group and private enable switches, and the sound and vibrate preferences from default shared
 * preferences. A received non-historic message builds a notification, while a read event clears
 * it. Mutes are kept as keys in a separate preferences file named after this class.
 * notifyTinyPushIncomingMessage records its time, so later messages stamped at or before it are
 * not notified again.
 */
package com.norverex.android.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norverex.android.R;
import com.norverex.android.util.Generic;
import com.melmelia.norverex.Log;
import com.melmelia.norverex.controller.MessageListener;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.message.MessageData;
import com.melmelia.norverex.util.IDUtil;

public class Notifier implements MessageListener {
	protected static final String TAG = Notifier.class.getSimpleName();
	
	private NotificationHandler mNotificationHandler;
	
	private Context mContext;

	private SharedPreferences mPrefs;
	
	public Notifier(Context context) {
		mNotificationHandler = new NotificationHandler(context);
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	
	@Override
	public void endOfMessageStored() {
		
	}

	@Override
	public boolean messageReceived(int totalUnreadMessages, int contactsUnreadMessages, MessageData message) {
		Contactable sendingContactable = message.getSendingSource();
		long id = IDUtil.getUniqueId(sendingContactable);
		if (!isMuted(mContext, id)) {
			if (!message.isHistoric()) {
				updateNotification(sendingContactable, totalUnreadMessages, contactsUnreadMessages, true, message);
			}
		}
		return false;
	}

	@Override
	public void messagesRead(int totalUnreadMessages, int contactsUnreadMessages, Contactable fromContact) {
		long id = IDUtil.getUniqueId(fromContact);
		if (!isMuted(mContext, id)) {
			updateNotification(fromContact, totalUnreadMessages, contactsUnreadMessages, false, null);
		}
	}
	
	private void updateNotification(Contactable contactable, int unreadTotalMessages, int unreadContactMessages,
									boolean vibrateAndSound, MessageData message) {
		// A null message, as from a read event, always passes; otherwise group messages notify
		// only when "groupNotiticationDisabled" is explicitly false, and private ones unless
		// "privateNotiticationDisabled" is true.
		if (message == null
			|| (contactable.isGroup()
				 ? !mPrefs.getBoolean("groupNotiticationDisabled", true)
				 : !mPrefs.getBoolean("privateNotiticationDisabled", false))) {
	
			// Read events clear the notification whatever the remaining unread count.
			if (message == null || unreadTotalMessages < 1) {
				mNotificationHandler.clearNotification();
			} else if (!isMuted(mContext, IDUtil.getUniqueId(contactable))) {
				NotificationHandler.NotificationData notiInfo = new NotificationHandler.NotificationData();
				notiInfo.icon = R.drawable.stat_message;
				if (contactable.isGroup()) {
					notiInfo.sound = mPrefs.getBoolean("groupNotificationSound", false);
					notiInfo.vibrate = mPrefs.getBoolean("groupNotificationVibrate", false);
				} else {
					notiInfo.sound = mPrefs.getBoolean("privateNotificationSound", true);
					notiInfo.vibrate = mPrefs.getBoolean("privateNotiticationVibrate", false);
				}
				
				String messageString;
				switch (message.getType()) {
					case MessageData.MESSAGE_TYPE_TEXT: // text
						messageString = new String(message.getMessageBytes());
						break;
					case MessageData.MESSAGE_TYPE_IMAGE: // image
						messageString = mContext.getText(R.string.image_message).toString();
						break;
					case MessageData.MESSAGE_TYPE_AUDIO: // audio
						messageString = mContext.getText(R.string.audio_message).toString();
						break;
					default:
						messageString = mContext.getText(R.string.message).toString();
				}
	
				// Shows the contact's name and text when every unread message is from this
				// contact: 3 of 3 unread shows the name, while 2 of 5 shows the app name with "5"
				// and the unread-messages string.
				if (unreadContactMessages == unreadTotalMessages && messageString != null) {
					notiInfo.title = contactable.getDisplayName();
					notiInfo.body = messageString;
				} else {
					notiInfo.title = mContext.getText(R.string.app_name).toString();
					notiInfo.body = (unreadTotalMessages > 1)? unreadTotalMessages + " " + mContext.getString(R.string.unread_messages) : mContext.getString(R.string.unread_message);
				}
				
				if (messageString != null) {
					notiInfo.ticker = contactable.getDisplayName() + ": " + messageString;
				} else {
					notiInfo.ticker = null;
				}
				
				// Messages stamped at or before the last push notification are discarded because
				// that push already announced them.
				long lastTinyPushMessageTime = mPrefs.getLong("lastpushtimestamp", 0);
				if (message.getTimeStamp() > lastTinyPushMessageTime) {
					mNotificationHandler.addNotification(notiInfo);
				} else {
					Log.w(TAG, "discard already notified - pushTime, mesgTime:" + Generic.formatDebugTime(lastTinyPushMessageTime, (long) message.getTimeStamp()));
				}
			}
		}
	}
	
	public static void notifyTinyPushIncomingMessage(NotificationHandler notificationHandler, int unreadMessages, String bodyText) {
		//notify about this message
		Context context = notificationHandler.getContext();
		NotificationHandler.NotificationData notiInfo = new NotificationHandler.NotificationData();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Push notifications always blink, while those built in updateNotification leave light
		// false.
		notiInfo.light = true;
		notiInfo.sound = prefs.getBoolean("privateNotificationSound", true);
		notiInfo.vibrate = prefs.getBoolean("privateNotiticationVibrate", false);
		long time = System.currentTimeMillis();
		// The timestamp is written before notifying, so updateNotification can compare later
		// messages against it.
		prefs.edit().putLong("lastpushtimestamp", time).commit();
		
		notiInfo.icon = R.drawable.stat_message;
		notiInfo.title = context.getString(R.string.message);
		notiInfo.body = bodyText;
		notiInfo.ticker = bodyText;

		notificationHandler.addNotification(notiInfo);
	}
	
	
	/**
	 * Muted means the stringified id is present as a key, whatever its value.
	 */
	public static boolean isMuted(Context context, Long ident) {
		SharedPreferences muteSettings = context.getSharedPreferences(TAG, 0);
		return muteSettings.contains(String.valueOf(ident));
	}
	
	/**
	 * Flips the mute state by removing the key if present and adding it otherwise.
	 */
	public static void toggleMuted(Context context, Long ident) {
		SharedPreferences muteSettings = context.getSharedPreferences(TAG, 0);
		if (isMuted(context, ident)) {
			Notifier.removeContactableFromMuteProperties(muteSettings, ident);
		} else {
			Notifier.addContactableToMuteProperties(muteSettings, ident);
		}
	}
	
	private static void removeContactableFromMuteProperties(SharedPreferences muteSettings, Long ident) {
		muteSettings.edit().remove(String.valueOf(ident)).commit();
	}
	
	private static void addContactableToMuteProperties(SharedPreferences muteSettings, Long ident) {
		muteSettings.edit().putBoolean(String.valueOf(ident), true).commit();
	}

	public void destroyNotifications() {
		mNotificationHandler.clearNotification();
	}
}
