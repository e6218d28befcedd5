package com.norverex.android.gui.factory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.norverex.android.R;
import com.melmelia.norverex.constants.ContactStateConstants;
import com.melmelia.norverex.constants.DeviceTypeConstants;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.contact.ContactData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image factory.
 * Helper class to drawable resource identifiers and bitmaps for objects.
 *
 */
public class ImageFactory {

    private static final String TAG = ImageFactory.class.getName();

    /**
     * Returns the devices drawable resource ID
     * @param aDeviceType representation of the device type
     * @return drawable resource ID
     */
    public static int getDeviceTypeResId(int aDeviceType) {
        int resId = R.drawable.contact_pc;
        switch(aDeviceType) {
        case DeviceTypeConstants.DEVICE_BOT:
            resId = R.drawable.contact_bot;
            break;
        case DeviceTypeConstants.DEVICE_MOBILE:
            resId = R.drawable.contact_mobile;
            break;
        case DeviceTypeConstants.DEVICE_MAC:
            resId = R.drawable.contact_mac;
            break;
        case DeviceTypeConstants.DEVICE_IPHONE:
            resId = R.drawable.contact_iphone;
            break;
        case DeviceTypeConstants.DEVICE_IPAD:
            resId = R.drawable.contact_ipad;
            break;
        case DeviceTypeConstants.DEVICE_ANDROID:
            resId = R.drawable.contact_android;
            break;
        default:
            break;
        }
        return resId;
    }
    
    /**
     * The checks run in priority order: awaiting authorisation wins over bridged, bridged over
     * blocked, and blocked over offline. A null contactable gives the PC icon. Any non-group
     * contactable is cast to ContactData.
     */
    public static int getContactableDrawableId(Contactable aContactable) {
        int resId = R.drawable.contact_pc;
        if (aContactable != null) {
            if (aContactable.isGroup()) {
                resId = R.drawable.group;
            } else {
                ContactData theContact = (ContactData)aContactable;
                int contactState = theContact.getState();
                // Lowest state bit marks a contact awaiting authorisation.
                if ((contactState & ContactStateConstants.STATE_AUTHING) != 0) {
                    resId = R.drawable.contact_awaiting;
                } else if (theContact.isBridgedContact()) {
                    Bridge theBridge = theContact.isBridgedContact() ? theContact.getBridge() : null;
                    // The bridge may be null. The contact shows as online only when it is online
                    // and its bridge is not reported offline.
                    if (theContact.isOnline() && !(theBridge != null && theBridge.isOffline())) {
                        resId = R.drawable.service_contact_online;
                    } else {
                        resId = R.drawable.service_contact_offline;
                    }
                } else if (theContact.isBlocked()) {
                    resId = R.drawable.contact_blocked;
                } else if (!theContact.isOnline()) {
                    resId = R.drawable.contact_offline;
                } else {
                    resId = getDeviceTypeResId(theContact.getDeviceType());
                }
            }
        }
        return resId;
    }
    
	/**
	 * Returns the online status image for a contact
	 * @param aStatus the online status
	 * @return the drawable resource id or -1 if the status is invalid
	 */
	public static int getOnlineStatusDrawableId(OnlineConstants.OnlineStatus aStatus) {
		// -1 is returned for null and for any status other than away, busy or invisible, so
		// callers must check before using it as a resource id.
		int resId = -1;
		if (aStatus != null) {
			if (OnlineConstants.STATUS_AWAY.equals(aStatus)) {
				resId = android.R.drawable.presence_away;
			} else if (OnlineConstants.STATUS_BUSY.equals(aStatus)) {
				resId = android.R.drawable.presence_busy;
			} else if (OnlineConstants.STATUS_INVISIBLE.equals(aStatus)) {
				resId = android.R.drawable.presence_invisible;
			}
		}
		return resId;
	}
	

    /**
     * Calculates the largest sampling for the Bitmap options to support 
     * the maximum width and height.
     * @param aOptions a BitmapFactory option set
     * @param aMaxWidth the maximum support width of a bitmap
     * @param aMaxHeight the maximum support height of a bitmap
     * @return the down sampling size (use 1,2,3,4,5...etc)
     */
    public static int getBitmapSampling(BitmapFactory.Options aOptions, 
    									int aMaxWidth, int aMaxHeight) {
    	
    	int xSampling = 1;
    	if ((aMaxWidth > 0) && (aOptions.outWidth > aMaxWidth)) {
    		 xSampling = (int)((aOptions.outWidth / aMaxWidth) + 0.5f);
    	}
		
    	int ySampling = 1;
    	if ((aMaxHeight > 0) && (aOptions.outHeight > aMaxHeight)) {
    		ySampling = (int)((aOptions.outHeight / aMaxHeight) + 0.5f);
   	 	}
    	
    	return (xSampling > ySampling) ? xSampling : ySampling;
    }


    /**
     * Returns a bitmap image from a file which is down sampled to support 
     * the given maximum dimensions if possible.
     * @param aFile file to load bitmap from
     * @param aMaxWidth the maximum width of the bitmap (use -1 for no maximum width)
     * @param aMaxHeight the maximum height of the bitmap (use -1 for no maximum height)
     * @return Bitmap that matches the maximum size if possible. 
     * 			Otherwise return null if unable to load file
     */
    public static Bitmap getBitmapImage(File aFile, int aMaxWidth, int aMaxHeight) {
    	Bitmap pBitmap = null;
    	if (aFile == null) {
    		Log.w(TAG, "File parameter is null.");
    	} else {
    		
        	BitmapFactory.Options pOptions = new BitmapFactory.Options();

        	// -1 means no factor was computed. It becomes 1 below, which decodes at full size.
        	int sampling = -1;
        	if ((aMaxWidth > 0) || (aMaxHeight > 0)) {
	        	// With this flag the decode returns no bitmap and only fills outWidth and
	        	// outHeight for the sampling calculation.
	        	pOptions.inJustDecodeBounds = true;

	        	try {
					InputStream pDataStream = new FileInputStream(aFile);
		        	BitmapFactory.decodeStream(pDataStream, null, pOptions);
		        	sampling = getBitmapSampling(pOptions, aMaxWidth, aMaxHeight);
		        	pDataStream.close();
	        	} catch (IOException e) {
	        		// If opening for the size pass fails, decoding still goes ahead at full size.
	        		Log.e(TAG, "getBitmapImage: 1st Stream.", e);
	        	}
        	}

    		sampling =  (sampling > 0) ? sampling : 1;
    		InputStream pDataStream = null;
        	try {
				// A fresh stream is needed because the size pass has already consumed the first
				// one.
				pDataStream = new FileInputStream(aFile);
			} catch (IOException e) {
        		Log.e(TAG, "getBitmapImage: 2nd Stream.", e);
        		return null;
			}
        	// Must be cleared, or the second decode would again return only bounds and no bitmap.
        	pOptions.inJustDecodeBounds = false;
        	pOptions.inSampleSize = sampling;
            // This is null when the file content cannot be decoded.
            pBitmap = BitmapFactory.decodeStream(pDataStream, null, pOptions);
            try {
                pDataStream.close();
            } catch (IOException e) {
                Log.e(TAG, "getBitmapImage: close 2nd Stream.", e);
            }
    	} 
    	return pBitmap;
    }    
    
    
    /**
     * Returns a bitmap image which is down sampled to support 
     * the given maximum dimensions if possible.
     * @param aImageBytes the byte array has a representation of the image
     * @param aMaxWidth the maximum width of the bitmap
     * @param aMaxHeight the maximum height of the bitmap
     * @return Bitmap that matches the maximum size if possible. Otherwise return null
     */
    public static Bitmap getBitmapImage(byte[] aImageBytes, int aMaxWidth, int aMaxHeight) {
    	Bitmap pBitmap = null;
    	// Null or empty input returns null without attempting a decode.
    	if ((aImageBytes != null) && (aImageBytes.length != 0)) {
    		
    		int sampling = -1;
        	BitmapFactory.Options pOptions = new BitmapFactory.Options();
        	
        	if ((aMaxWidth > 0) || (aMaxHeight > 0)) {
	        	pOptions.inJustDecodeBounds = true; // only decodes image boundaries for sizing
	    		// The same array is decoded twice, once for bounds and once for pixels, so no
	    		// reopening is needed.
	    		BitmapFactory.decodeByteArray(aImageBytes, 0, aImageBytes.length, pOptions);
	    		sampling = getBitmapSampling(pOptions, aMaxWidth, aMaxHeight);
        	}

        	sampling = (sampling > 0) ? sampling : 1;
       		pOptions.inJustDecodeBounds = false; // decode image fully
       		pOptions.inSampleSize = sampling;
    		pBitmap = BitmapFactory.decodeByteArray(aImageBytes, 0, aImageBytes.length, pOptions);
    	}
    	return pBitmap;
    }    
 
}
