/*
 * Draws a list entry's picture from three stacked image views: a main icon filling the layout, a
 * small overlay in the bottom-left corner and another in the top-right. setContactable fills all
 * three from a contact or group through the image factory, while set and setImage assign resource
 * ids directly. In those setters, an id of zero or below clears the image instead of loading one.
 */
package com.norverex.android.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norverex.android.R;
import com.norverex.android.gui.factory.ImageFactory;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.contact.ContactData;

public class ListImage extends RelativeLayout {

	private ImageView mIcon;
	private ImageView mLeftOverlay;
	private ImageView mRightOverlay;
	
	public ListImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initLayout(context);
	}

	public ListImage(Context context) {
		super(context);
		initLayout(context);
	}

	public ListImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout(context);
	}

	private void initLayout(Context context) {
		final float SCALE = getContext().getResources().getDisplayMetrics().density;
		final float valueDips = 20;
		// Converts 20 dp to pixels, rounded to nearest; at density 1.5 this is 20 × 1.5 + 0.5 =
		// 30.5, giving 30 px, and at density 2.0 it gives 40 px.
		final int valuePixels = (int) (valueDips * SCALE + 0.5f);
		
		// Main icon
		mIcon = new ImageView(context);
		
		mIcon.setBackgroundColor(0xFFFFFFFF);
		mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Added first, so the overlays added after it are drawn on top.
		addView(mIcon, lp);
		
		// Left overlay (new messages)
		mLeftOverlay = new ImageView(context);
		mLeftOverlay.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		lp = new LayoutParams(valuePixels, valuePixels);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(mLeftOverlay, lp);
		
		// Right overlay (online/busy/offline)
		mRightOverlay = new ImageView(context);
		mRightOverlay.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		lp = new LayoutParams(valuePixels, valuePixels);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(mRightOverlay, lp);
	}
	
	public void setContactable(Context context, Contactable aContactable, boolean aShowNewMessageImage, boolean aShowPresenceImage) {
		
		// Re-applies background and scale type, since setImage with a scale type may have changed
		// them.
		final int contactableResId = ImageFactory.getContactableDrawableId(aContactable);
		
		mIcon.setBackgroundColor(0xFFFFFFFF);
		mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mIcon.setImageResource(contactableResId);

		
		// new message indicator
		if (aShowNewMessageImage) {
			mLeftOverlay.setImageResource(R.drawable.new_message);
			
			// The image is set even when the overlay is hidden, so a later showLeftOverlayImage
			// only toggles visibility.
			final int messageCounter = aContactable.getNumUnreadMessages();
		
			showLeftOverlayImage(messageCounter > 0);
		} else {
			// Clears the image but leaves the visibility as it was.
			mLeftOverlay.setImageDrawable(null);
		}
		
		
		// presence info
		if (aShowPresenceImage) {

			// Groups show no presence; any other contactable is cast to ContactData for its online
			// status.
			if (!aContactable.isGroup()) {
				final ContactData data = (ContactData)aContactable;

				final int onlineStatusResId = ImageFactory.getOnlineStatusDrawableId(data.getOnlineStatus());
				// A negative id from the factory means there is no presence icon for that status.
				if (onlineStatusResId < 0) {
					mRightOverlay.setImageDrawable(null);
				} else {
					mRightOverlay.setImageResource(onlineStatusResId);
				}
			} else {
				mRightOverlay.setImageDrawable(null);
			}
			
		} else {
			mRightOverlay.setImageDrawable(null);
		} 
	}
	
	public void showLeftOverlayImage(boolean aShow) {
		mLeftOverlay.setVisibility(aShow ? VISIBLE : GONE);
	}
	
	public void showRightOverlayImage(boolean aShow) {
		mRightOverlay.setVisibility(aShow ? VISIBLE : GONE);
	}
	
	/**
	 * Applies all three images, and the background resource goes on this layout rather than on the
	 * icon.
	 */
	public void set(int aImage, int aLeftOverlayImage, int aRightOverlayImage, int aBackground) {
		setImage(aImage);
		setLeftOverlayImage(aLeftOverlayImage);
		setRightOverlayImage(aRightOverlayImage);
		setBackgroundResource(aBackground);
	}
	
	public void setLeftOverlayImage(int aResId) {
		if (aResId > 0) {
			mLeftOverlay.setImageResource(aResId);
		} else {
			mLeftOverlay.setImageDrawable(null);
		}
	}

	public void setRightOverlayImage(int aResId) {
		if (aResId > 0) {
			mRightOverlay.setImageResource(aResId);
		} else {
			mRightOverlay.setImageDrawable(null);
		}
	}

	public void setImage(int aResId) {
		if (aResId > 0) {
			mIcon.setImageResource(aResId);
		} else {
			mIcon.setImageDrawable(null);
		}
	}

	public void setImage(Drawable d, ImageView.ScaleType aScaleType) {
		mIcon.setScaleType(aScaleType);
		mIcon.setImageDrawable(d);
	}
	
	public void setImage(int aResId, ImageView.ScaleType aScaleType) {
		mIcon.setScaleType(aScaleType);
		// The new scale type stays even when an id of zero or below clears the image.
		setImage(aResId);
	}
	
}
