/*
 * Reports the device's current GSM cell and its last known fine-accuracy location to the Locator
 * framework. Each lookup returns a value only when it differs from the one last reported, and
 * returns null otherwise. The constructor checks for support once: cell lookups need a GSM phone,
 * and location lookups need a fine-accuracy provider that is enabled at that moment. When the last
 * known fix is missing or stale, getGPSInfo starts one background listener thread that keeps
 * periodic updates requested until stop() removes it, and later calls read fresh fixes through
 * getLastKnownLocation. stop() also forgets the last reported values, and close() stops and drops
 * both system managers so later lookups return null.
 */
package com.norverex.android.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.location.CellInfo;
import com.melmelia.norverex.location.GPSInfo;
import com.melmelia.norverex.location.Locator;

public class AndroidCellIdLocator extends Locator {
	private static final String TAG = AndroidCellIdLocator.class.getName();
	
	/**
	 * Both flags are set only in the constructor and stay false when the context is null or a
	 * probe throws.
	 */
	private boolean mCellIdSupport = false;
	private boolean mLocationSupport = false;
	
	/**
	 * Last values handed out; lookups compare against them to suppress repeats, and stop() resets
	 * them so the next lookup reports again.
	 */
	private GPSInfo mSubmittedLocation = null;
	private CellInfo mSubmittedCell = null;
	
	/**
	 * A last known fix counts as fresh for two minutes: a fix 90 s old (90000 < 120000 ms) is
	 * used, while one 150 s old starts the listener instead.
	 */
	private final long MAX_GPS_TIME_VALIDITY_MS = 2*60*1000;
	private final long MIN_GPS_TIME_UPDATES = 2*60*1000;
	/**
	 * Passed as the update interval in ms and the minimum distance in metres to
	 * requestLocationUpdates.
	 */
	private final long MIN_GPS_DISTANCE = 75;
	
	private GPSProviderListener mGPSListener = null;
	private LocationManager mLocationManager = null;
	private TelephonyManager mTelephonyManager = null;
	
    public AndroidCellIdLocator(Context aAppContext){
    	if (aAppContext != null){
    		
    		try{
    			mTelephonyManager = (TelephonyManager) aAppContext.getSystemService(Context.TELEPHONY_SERVICE);
    			if (mTelephonyManager != null){
	    	    	/* PhoneType
	    	    	 *   0 = none
	    	    	 *   1 = GSM
	    	    	 *   2 = CDMA
	    	    	 *   3 = SIP
	    	    	 */	    	    
	    	    	int phoneType = mTelephonyManager.getPhoneType();
	    	    	// Only GSM is accepted because getCellInfo casts the cell location to
	    	    	// GsmCellLocation.
	    	    	mCellIdSupport = (phoneType == TelephonyManager.PHONE_TYPE_GSM); 
    			}
    		} catch(Exception e){
    			Log.e(TAG, "Getting phone type", e);
    		}

    		try{

    			
    			// Prepare GPS
    			Criteria gpsCriteria = new Criteria();
    			gpsCriteria.setAccuracy(Criteria.ACCURACY_FINE);
    			mLocationManager = (LocationManager) aAppContext.getSystemService(Context.LOCATION_SERVICE);
    			if (mLocationManager != null){
    				// Passing true limits the choice to enabled providers, so this flag reflects
    				// the provider state at construction only.
    				String provider = mLocationManager.getBestProvider(gpsCriteria,  true);
    				mLocationSupport = (provider != null);
    			}
    		} catch (Exception e){
    			Log.e(TAG, "Getting GPS support", e);
    		}
    		
   			Log.d(TAG, "AndroidCellIdLocator() - cell ID support:" + mCellIdSupport +
				 	   ", GPS support:" + mLocationSupport);
    	}
    }
    
    /*
     * The lookup methods copy the manager fields into locals first, so that
     * stop() and close() clearing the fields concurrently cannot cause a
     * null dereference in the middle of a lookup.
     */
    
  
    @Override
    // Thread Safe
	public CellInfo getCellInfo() {    	
    	final TelephonyManager telephonyManager = mTelephonyManager;

    	CellInfo foundCellInfo = null;
    	
    	if (mCellIdSupport && telephonyManager != null){
    		try{
    	    	String networkOperator = telephonyManager.getNetworkOperator();
    	    	
    			// getNetworkOperator gives the MCC followed by the MNC, so "310260" splits into
    			// mcc 310 and mnc 260; a parse or cast failure falls into the catch and yields
    			// null.
    			if (networkOperator != null && networkOperator.length() >= 3){
    				long mcc = Integer.parseInt(networkOperator.substring(0, 3));
    				long mnc = Integer.parseInt(networkOperator.substring(3));
    				
    				GsmCellLocation cellLocation = (GsmCellLocation)telephonyManager.getCellLocation();
    				int cid = cellLocation.getCid();
    				int lac = cellLocation.getLac();
    				    				
    				CellInfo cellInfo = new CellInfo(mcc, mnc, lac, cid, -100);
    				// Incomplete cells and a repeat of the last reported cell both come back as
    				// null.
    				if (cellInfo.hasAllCellInformation() &&
    					!cellInfo.equals(mSubmittedCell)){
    					mSubmittedCell = cellInfo;
    					foundCellInfo = cellInfo;
    					Log.d(TAG, "getCellInfo(): " + foundCellInfo.toString());
    				}
    			} else {
    				Log.d(TAG, "getCellInfo() - No cell information available.");
    			}
    		} catch(Exception e){
    			Log.e(TAG, "getCellInfo()", e); 
    		}
    	}
    	return foundCellInfo;
	}

    @Override
    // Thread Safe
	public GPSInfo getGPSInfo() {
		final LocationManager locManager= mLocationManager;
		GPSInfo foundGPSInfo = null;		

		if (mLocationSupport && locManager != null){
			try{
				Criteria gpsCriteria = new Criteria();
    			gpsCriteria.setAccuracy(Criteria.ACCURACY_FINE);
				String providerName = locManager.getBestProvider(gpsCriteria,  true);
				if (providerName == null){
					Log.w(TAG, "No location provider for fine accuracy");
				} else if (!locManager.isProviderEnabled(providerName)){
					Log.w(TAG, "Location provider " + providerName + " is disabled.");
				} else {
					
					// Retrieve last known position
					Location location = locManager.getLastKnownLocation(providerName);

					// Check age of information we need to use
					long timeMsLapsed = MAX_GPS_TIME_VALIDITY_MS;
	                if (location != null){
	                	timeMsLapsed = System.currentTimeMillis() - location.getTime();
	                }
	                // A negative age means a fix stamped in the future, and it is handled like a
	                // stale or absent one.
	                if (timeMsLapsed < 0 || timeMsLapsed >= MAX_GPS_TIME_VALIDITY_MS){
	                	// register for location updates as information too old (or no information)
	                	if (mGPSListener == null){
	                		GPSProviderListener listener = new GPSProviderListener("GPS Listener");
	                		listener.start();
	                		// Callbacks are delivered on the listener's own looper, so they never
	                		// run on the caller's thread.
	                		locManager.requestLocationUpdates(providerName, MIN_GPS_TIME_UPDATES, MIN_GPS_DISTANCE, listener, listener.getLooper());
	                		mGPSListener = listener;
	                	}
	                } else {			
		    			GPSInfo gpsInfo = new GPSInfo(location.getLongitude(), location.getLatitude(), location.getAccuracy());
		    			if (!gpsInfo.equals(mSubmittedLocation)){
		    				mSubmittedLocation = gpsInfo;
		    				foundGPSInfo = gpsInfo;
		    				Log.d(TAG, "getGPSInfo(): " + gpsInfo.toString() +
		    						   "from provider: " + providerName);
		    			}
	                }
				}
 			} catch(Exception e){
				Log.e(TAG, "getGPSInfo()", e);
			} 
		}
		return foundGPSInfo;
	}

	@Override
	public boolean supportsCellIdLookup() {
		return mCellIdSupport;
	}

	@Override
	public boolean supportsGpsLookup() {
		return mLocationSupport;
	}

	@Override
	public void stop() {
		super.stop();
		mSubmittedLocation = null;
		mSubmittedCell = null;
		
		// exit any active listener
		if (mGPSListener != null){
			LocationManager locManager = mLocationManager;
			if (locManager != null){
				locManager.removeUpdates(mGPSListener);
			}
			mGPSListener.exit();
			mGPSListener = null;
		}
	}
	
	
	public void close() {
		stop();
		// stop() runs first so the listener is unregistered while the manager is still reachable.
		mLocationManager = null;
		mTelephonyManager = null;
	}
	
    /**
     * Background thread whose looper receives the location callbacks, which only log.
     */
    private class GPSProviderListener extends HandlerThread implements LocationListener
    {
        Handler mHandler = null;
        
    	public GPSProviderListener(String name){
    		super(name);
    	}
    	
        @Override
        public void start(){
        	super.start();
        	// getLooper blocks until the thread's looper exists, so the handler is bound to it;
        	// exit() needs start() to have run first, because mHandler is null until then.
        	mHandler = new Handler(getLooper());
        }
    	
		@Override
		public void onLocationChanged(Location location) {
	   		// called when a new location is found by the location provider	 
			Log.d(TAG, "onLocationChanged:" + location.getLongitude() + "," + location.getLatitude() +
					", accuracy:" + location.getAccuracy());
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			 Log.d(TAG, "onProviderDisabled: Provider " + provider);
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			 Log.d(TAG, "onProviderEnabled: Provider " + provider);
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			 Log.d(TAG, "onStatusChanged: Provider " + provider + ", status:" + status);
		}
		
		public void exit(){
			// Quitting the looper ends the thread's run loop.
			mHandler.getLooper().quit();
		}    	
    };
}
