package com.norverex.android.gui.util;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.melmelia.norverex.controller.AvatarController;
import com.melmelia.norverex.controller.AvatarListener;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.contact.ContactData;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

/**
 * A convenience class for connecting avatar updates to activities.
 * Basically, the <code>ActivityAvatarUpdater</code> needs two things:
 * 1, The object that is providing the contact (group or person) for a view 
 * 2, The view in question
 * <code>ActivityAvatarUpdater</code> makes some cheap hashtables and then queries the 
 * avatar manager for a request to match these two objects up again.
 */
public class ActivityAvatarUpdater implements AvatarListener {
	
	private static final String TAG = ActivityAvatarUpdater.class.getSimpleName();
	
	/**
	 * Two-way map: contact hash to view, and view to the hash of the contact it was last paired
	 * with.
	 */
	Hashtable<Long,View> mViewHashtable = new Hashtable<Long,View>();
	Hashtable<View,Long> mContactHashtable = new Hashtable<View,Long>();
	
	Activity mActivity;
	ViewSetter mViewSetter;
	
	public ActivityAvatarUpdater(Activity activity, ViewSetter viewSetter) {
		mActivity = activity;
		mViewSetter = viewSetter;
	}
	
	/**
	 * Clears the hashtables to forget about all the contacts previously added.
	 */
	public void cleanUpHashtables() {
		mViewHashtable.clear();
		mContactHashtable.clear();
	}
	
	/**
	 * Associates a view with a contact and requests the contact's avatar.
	 * @param view The view to associate with a contact for this activity.
	 * @param contact The contact that the view should be associated with.
	 */
	public void addContactViewPair(View view, Contactable contact) {
		Long simpleHash = simpleHash(contact);
		mViewHashtable.put(simpleHash, view);
		mContactHashtable.put(view, simpleHash);
		// Both tables are filled before the request, so a callback for it can find the pair.
		AvatarController.getInstance().getAvatar(contact, 104, this);
	}
	
	/**
	 * @param contact The contact that you wish to construct a hash for.
	 * @return a long hash representing the contact
	 */
	private long simpleHash(Contactable contact) {
		String username;
		long bridgeId;
		
		if (!contact.isBridgedContact()) {
			username = String.valueOf(contact.getId());
			bridgeId = -1;
		} else {
			ContactData sc = (ContactData) contact;
			username = sc.getUsername();
			bridgeId = sc.getBridgeId();
		}

		return simpleHash(username, bridgeId, contact.isGroup());
	}

    /**
     * Callback for avatar update.
     */
	@Override
	public void onAvatarUpdate(final byte[] data, final long id, final String username,
			final long bridgeId, final boolean isGroup) {
		// Let this method handle null avatars. It will simply not set an avatar.		
		if (data == null || data.length == 0) {
			// A missing or empty avatar leaves the pair in both tables, so a later callback can
			// still fill the view.
			return;
		}
		
		// Recreate the hash from the callback data.
		// note that this matches the simple hashing method above.
		long matchingHash;
		String combined;
		
		// This mirrors simpleHash(Contactable). A plain contact is keyed by its id as a string and
		// a bridged one by its username, so both sides build the same key.
		if (id != -1 && username == null) {
			combined = String.valueOf(id);
		} else {
			combined = username;
		}
		
		matchingHash = simpleHash(combined, bridgeId, isGroup);
		
		final View matchView = mViewHashtable.get(matchingHash);
		
		if (matchView != null) {
			// Match the reverse as well
			Long reverseCheck = mContactHashtable.get(matchView);
			// A view can be paired again with another contact while the old hash still points at
			// it, so the avatar is applied only if the view's current hash is this one.
			if (reverseCheck == null || reverseCheck.longValue() != matchingHash) {
				return;
			} else {
                // Each pair is served once. Later callbacks for the same contact find nothing
                // until it is added again.
                mViewHashtable.remove(matchingHash);
                mContactHashtable.remove(matchView);
			}
            final ByteArrayInputStream bs = new ByteArrayInputStream(data);
            final Drawable avatarDrawable = BitmapDrawable.createFromStream(bs, "AvatarFetcher");

			if (avatarDrawable != null) {
				// This must happen on the main thread.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mViewSetter.setViewAvatarUpdate(matchView, avatarDrawable);
					}
				});
			} else {
				// The pair was already removed, so an avatar that cannot be decoded is not retried
				// for this view.
				Log.w(TAG, "onAvatarUpdate(): Couldn't create drawable from avatar bytes.");
			}
		}
	}
	
	/**
	 * Constructs a hash representing the various possibilities of contact data provided. Returns
	 * a long that can be used as a key in a Hashtable.
	 * @param username The username string of a bridged contact, or the contact id as a string.
	 * @param bridgeId The bridgeId of a bridged contact, -1 otherwise.
	 * @param isGroup True if group and false if contact.
	 * @return A long representing the contact that can be used as a key in a hashtable.
	 */
	public long simpleHash(String username, long bridgeId, boolean isGroup) {
		// For example, a plain contact with id 5 gives 17 + 53 = 70, then 70 * 31 - 1 = 2169, then
		// 2169 * 13 = 28197. The same id as a group gives 28198.
		long h = 1;
		h = h * 17 + username.hashCode();
		h = h * 31 + bridgeId;
		h = h * 13 + (isGroup?1:0);
		return h;
	}

	/**
	 * Callback for avatar cache hit.
	 */
	@Override
	public void onAvatarCacheHit(final Object drawable, final long id, final String username,
			final long bridgeId, final boolean isGroup) {
		if (drawable == null) {
			return;
		}
		
		long match;
		String combined;
		
		if (id != -1 && username == null) {
			combined = String.valueOf(id);
		} else {
			combined = username;
		}
		
		match = simpleHash(combined, bridgeId, isGroup);
		
		final View matchView = mViewHashtable.get(match);
		
		// The setter runs on the thread that delivered the callback, not posted to the UI thread.
		if (matchView != null) {
			Long reverseCheck = mContactHashtable.get(matchView);
			if (reverseCheck == null || reverseCheck.longValue() != match) {
				return;
			}
            mViewHashtable.remove(match);
            mContactHashtable.remove(matchView);
			mViewSetter.setViewCacheHit(matchView, (Drawable) drawable);
		}
	}
	
	public interface ViewSetter {
		/**
		 * Assign an already loaded avatar to a view.
		 * @param v The view to assign the drawable to.
		 * @param avatar The drawable to assign to the view.
		 */
		void setViewCacheHit(View v, Drawable avatar);
		
		/**
		 * Assign a newly downloaded avatar to a view.
		 * @param v The view to assign the drawable to.
		 * @param avatar The drawable to assign to the view.
		 */
		void setViewAvatarUpdate(View v, Drawable avatar);
	}
}
