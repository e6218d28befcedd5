package com.norverex.android.storage;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.melmelia.norverex.controller.AvatarQuickCacheHandler;
import com.melmelia.norverex.model.avatar.AvatarData;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * Keeps up to 100 decoded avatars keyed by hash, with the most recently added or queried at index
 * 0.
 */
public class BitmapAvatarCacheHandler implements AvatarQuickCacheHandler {

	private static final int QUICK_CACHE_SIZE = 100;

	private Vector<QuickCacheHolder> mCacheVector;
	private int mQuickCachePosition;

	/**
	 * Holds a quick cache entry
	 */
	public class QuickCacheHolder {

		public long mHashCode;
		public Object mAvatarImage;

	}

	public BitmapAvatarCacheHandler() {
		mCacheVector = new Vector<QuickCacheHolder>(QUICK_CACHE_SIZE);
		mQuickCachePosition = 0;
	}

	/**
	 * Queries the quick cache for an avatar image. A found entry is moved to
	 * the front of the cache.
	 * 
	 * @param hashValue
	 *            The hash code of the avatar in the quick cache
	 * @return The image or null if not found
	 */
	@Override
	public Object queryQuickCache(final long hashValue) {
		for (int i = 0; i < mCacheVector.size(); i++) {
			QuickCacheHolder quickCacheHolder;
			quickCacheHolder = (mCacheVector.elementAt(i));
			if (quickCacheHolder.mHashCode == hashValue) {
				mCacheVector.remove(quickCacheHolder);
				mCacheVector.insertElementAt(quickCacheHolder, 0);
				return (quickCacheHolder.mAvatarImage);
			}
		}
		return null;
	}

	@Override
	public void addToQuickCache(final AvatarData avatarData) {
		// When full, the last entry, the least recently used, is dropped before inserting, so size
		// never exceeds 100.
		if (mCacheVector.size() > QUICK_CACHE_SIZE - 1) {
			mCacheVector.remove(QUICK_CACHE_SIZE - 1);
		}
		final QuickCacheHolder quickCacheHolder = new QuickCacheHolder();
		
		final Drawable av = BitmapDrawable.createFromStream(new ByteArrayInputStream(avatarData.getAvatarImage()), "");

		quickCacheHolder.mHashCode = avatarData.getHashCode();
		quickCacheHolder.mAvatarImage = av;

		// There is no duplicate check, so adding a hash already present leaves the older copy
		// behind the new one.
		mCacheVector.insertElementAt(quickCacheHolder, 0);

		mQuickCachePosition++;
	}
}
