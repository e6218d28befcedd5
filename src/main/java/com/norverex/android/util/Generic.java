/*
 * Static helpers for the Android UI layer. They read resource arrays, turn connection and presence
 * states into string ids, and work out which group moderation actions the current user may apply
 * to a member. They also check connectivity, format debug times, find a launch intent from recent
 * tasks and build join or leave texts. Only getAllowedAdminActions reaches into the controllers,
 * to get both the user's and the member's group status.
 */
package com.norverex.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Time;
import android.util.Log;

import com.norverex.android.R;
import com.melmelia.norverex.constants.GroupAdminConstants;
import com.melmelia.norverex.constants.HandshakeConstants;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.controller.GroupController;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.group.GroupContactsCollection;
import com.melmelia.norverex.model.group.GroupData;

import java.util.LinkedList;
import java.util.List;

public class Generic {
	private final static String TAG = Generic.class.getSimpleName();

	/**
	 * Returns null when no Resources is given. Otherwise it returns each entry's resource id, with
	 * 0 for an entry that is not a resource reference, and recycles the TypedArray afterwards.
	 */
	public static int[] getIntArray(final Resources aResReader, int aArrayResId) {
		int[] intArray = null;
		if (aResReader != null) {

			TypedArray ar = aResReader.obtainTypedArray(aArrayResId);
			int len = ar.length();
			intArray = new int[len];
			for (int i = 0; i < len; i++)
				intArray[i] = ar.getResourceId(i, 0);
			ar.recycle();
		}

		return intArray;
	}

	public static int connectionStatusToStrId(final int aStatus) {
		// Any status the switch does not name falls back to the connecting string.
		int resStr = R.string.connection_state_connecting;
		switch (aStatus) {

			case HandshakeConstants.HANDSHAKE_SYNCHRONIZING_MESSAGES:
				resStr = R.string.connection_state_sync_messages;
				break;
			case HandshakeConstants.HANDSHAKE_SYNCHRONIZING_CONTACTS:
				resStr = R.string.connection_state_sync_contacts;
				break;
			case HandshakeConstants.HANDSHAKE_SIGNING_OUT:
				resStr = R.string.connection_state_signing_out;
				break;
			case HandshakeConstants.HANDSHAKE_SIGNING_IN:
				resStr = R.string.connection_state_logging_in;
				break;
			case HandshakeConstants.REESTABLISHING_CONNECTION:
				resStr = R.string.connection_state_reestablishing;
				break;

		}
		return resStr;
	}

	public static int onlineStateToStrId(final OnlineConstants.OnlineStatus aState) {
		// A null or unrecognised status shows as offline.
		int resId = R.string.offline;

		if (aState != null) {
			if (aState.equals(OnlineConstants.STATUS_ONLINE))
				resId = R.string.online;
			else if (aState.equals(OnlineConstants.STATUS_AWAY))
				resId = R.string.away;
			else if (aState.equals(OnlineConstants.STATUS_BUSY))
				resId = R.string.busy;
			else if (aState.equals(OnlineConstants.STATUS_INVISIBLE))
				resId = R.string.invisible;
			else if (aState.equals(OnlineConstants.STATUS_CONNECTING))
				resId = R.string.connection_state_connecting;
		}
		return resId;
	}

	public static LinkedList<GroupAdminConstants.GroupAdminStatus> getAllowedAdminActions(final ContactData aContact, final GroupData aGroup) {
		LinkedList<GroupAdminConstants.GroupAdminStatus> result = new LinkedList<GroupAdminConstants.GroupAdminStatus>();
		try {
			// If either status is missing, the method only logs an error and returns an empty
			// list. A null contact, group or account raises NullPointerException, which is logged
			// and ends the method with whatever was added so far.
			ContactData me = MyAccountController.getInstance().getContactData();
			GroupController groupController = GroupController.getInstance();
			GroupAdminConstants.GroupAdminStatus contactStatus = null;
			long groupId = aGroup.getId();
			long bridgeId = aGroup.getBridgeId();
			GroupContactsCollection.GroupContact groupContact = groupController.getGroupContact(groupId, bridgeId, aContact.getId());
			if (groupContact != null)
				contactStatus = groupContact.getAdminStatus();

			if (contactStatus == null)
				Log.e(TAG, "getAllowedAdminActions: no group admin status is set for contact " + aContact.getId() + " in the group " + aGroup.getDisplayName());
			else {
				groupContact = groupController.getGroupContact(groupId, bridgeId, me.getId());
				GroupAdminConstants.GroupAdminStatus adminStatus = null;
				if (groupContact != null)
					adminStatus = groupContact.getAdminStatus();
				if (adminStatus == null)
					Log.e(TAG, "getAllowedAdminActions: no group admin status is set for us in the group: " + aGroup.getDisplayName());
				else {
					// If we are admin and the member is admin, moderator or normal, ADMIN and
					// MODERATE are offered; a member who is neither admin nor moderator then also
					// gets KICK, plus SILENCE and BAN when normal or silenced. If we are a
					// moderator, only a member who is neither admin nor moderator gets anything,
					// e.g. a normal member yields SILENCE, BAN, KICK. Any other status of ours
					// returns an empty list.
					boolean bIsAdminMod = contactStatus == GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER || contactStatus == GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER;
					if (adminStatus == GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER) {
						if (bIsAdminMod || contactStatus == GroupAdminConstants.GROUP_ACTION_NORMAL_MEMBER) {
							result.add(GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER);
							result.add(GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER);
						}
					} else if (adminStatus != GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER || bIsAdminMod)
						return result;

					if (!bIsAdminMod) {
						if (contactStatus == GroupAdminConstants.GROUP_ACTION_NORMAL_MEMBER || contactStatus == GroupAdminConstants.GROUP_ACTION_SILENCE_MEMBER) {
							result.add(GroupAdminConstants.GROUP_ACTION_SILENCE_MEMBER);
							result.add(GroupAdminConstants.GROUP_ACTION_BAN_MEMBER);
						}
						result.add(GroupAdminConstants.GROUP_ACTION_KICK_MEMBER);
					}
				}
			}
		} catch (NullPointerException npe) {
			Log.e(TAG, "getAllowedAdminActions", npe);
		}

		return result;
	}

	public static boolean isNetworkConnected(final Context context) {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		// No active network, or one not yet connected, counts as disconnected.
		return info != null && info.isConnected();
	}

	public static String formatDebugTime(final long unixTime, final long now) {
		Time time = new Time();
		time.set(unixTime);
		// A positive delta means unixTime is after now, and only more than one minute ahead is
		// shown in minutes. For example, 150000 ms gives +2 mins by integer division, while a past
		// time such as -120000 ms shows as -120 secs.
		long delta = unixTime - now;
		String s;
		if (delta > 60000) {
			delta /= 60000;
			s = String.format("%s (%+d mins)", time.format("%H:%M:%S"), delta);
		} else {
			delta /= 1000;
			s = String.format("%s (%+d secs)", time.format("%H:%M:%S"), delta);
		}
		return s;
	}

	public static String formatDebugTime(final long unixTime) {
		// Zero or negative times print as the text null instead of a clock time.
		if (unixTime <= 0) {
			return "null";
		} else {
			Time time = new Time();
			time.set(unixTime);
			return String.format("%s", time.format("%H:%M:%S"));
		}
	}

	private static final int MAX_RECENT_TASKS = 8;

	public static Intent getIntentFromRecentTasks(Context context, Class<?> activityClass) {
		final PackageManager pm = context.getPackageManager();

		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the eight most recent tasks are scanned.
		final List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(MAX_RECENT_TASKS, 0);
		ResolveInfo resolveInfo = pm.resolveActivity(new Intent(context, activityClass), 0);

		final int numTasks = recentTasks.size();
		for (int i = 0; i < numTasks; i++) {
			final ActivityManager.RecentTaskInfo info = recentTasks.get(i);

			// The task's original activity, when set, replaces the base intent's component, so the
			// comparison uses the activity that started the task.
			final Intent intent = new Intent(info.baseIntent);
			if (info.origActivity != null) {
				intent.setComponent(info.origActivity);
			}

			if (resolveInfo != null
					&& resolveInfo.activityInfo.packageName.equals(intent.getComponent().getPackageName())
					&& resolveInfo.activityInfo.name.equals(intent.getComponent().getClassName())) {
				Log.w(TAG, "This is MainActivity class");
				// The reset-if-needed flag is cleared and NEW_TASK is added before the matching
				// task's intent is returned.
				intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				return intent;
			}

		}
		Log.w(TAG, "cannot find activity intent from recentTasks : " + activityClass);
		// With no match, a fresh explicit intent for the class is returned.
		return new Intent(context, activityClass);
	}

	public static String createGroupActionText(final Context c, final Contactable aContact, final int type) {
		String sourceName = aContact.getDisplayName();
		String s = null;
		// Type 1 means joined and 0 means left; any other type logs a warning and returns null.
		if (type == 1) {
			s = String.format(c.getString(R.string.joined_the_group), sourceName);
		} else if (type == 0) {
			s = String.format(c.getString(R.string.left_the_group), sourceName);
		} else {
			Log.w("createGroupActionText", "Unsupported group notify type.");
		}
		return s;
	}
}
