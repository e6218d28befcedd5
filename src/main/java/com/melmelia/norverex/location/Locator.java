package com.melmelia.norverex.location;

import com.melmelia.norverex.integration.jswitch.ClientFacingJSwitch;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Platform specific implementations supply cell id and GPS information;
 * startScanning() then sends it to the switch periodically.
 */
public abstract class Locator {
	
	/**
	 * Cell Id / GPS  lookup supported and enabled.
	 */
	public static final int AUTO_MODE = 1;
	/**
	 * Cell Id / GPS  lookup supported, but disabled.
	 */
	public static final int MANUAL_MODE = 2;
	/**
	 * Cell Id / GPS  lookup not supported.
	 */
	public static final int DISABLED = 3;
	
	/**
	 * 60 * 1000 = 60000 ms, so one update per minute.
	 */
	private final long LOCATION_REFRESH_PERIOS_MS = 60 * 1000;
	
	private Timer mTimer;
	private ClientFacingJSwitch mJswitch;
	
	public void disable() {
		stop();
		// Needs setJswitch() to have been called first, or this throws NullPointerException.
		mJswitch.sendMyLocationServiceDisabled();
	}
	
	public void setJswitch(ClientFacingJSwitch jswitch) {
		mJswitch = jswitch;
	}

	private boolean isEnabled() {
		return mTimer != null;
	}
	
	/**
	 * Refresh periodically.
	 */
	public void startScanning() {
		// Cancels any earlier timer so that calling this twice does not leave two threads sending
		// updates.
		stop();
		
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				refresh();
			}
		};
		mTimer = new Timer();
		// A delay of 0 sends the first update at once. Fixed-rate scheduling runs late ticks back
		// to back to catch up.
		mTimer.scheduleAtFixedRate(task, 0, LOCATION_REFRESH_PERIOS_MS);
	}
	
	public void stop() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	private void refresh() {
		CellInfo cellInfo = getCellInfo();
		GPSInfo gpsInfo = getGPSInfo();
		// Checked after the lookups because stop() may have run while they were in progress. With
		// only GPS data available, the cells array holds a single null element.
		if (isEnabled()
				&& (cellInfo != null || gpsInfo != null)) {
			CellInfo[] cells = { cellInfo };
			mJswitch.sendLocationInfo(cells, gpsInfo);
		}
	}
	
	/**
	 * 
	 * @return true if and only if scanning and/or GPS lookup will be performed when requested.
	 */
	public boolean supportsAutoLocationLookup() {
		return supportsCellIdLookup() || supportsGpsLookup();
	}
	
	public abstract CellInfo getCellInfo();

	public abstract GPSInfo getGPSInfo();
	
	public abstract boolean supportsCellIdLookup();
	public abstract boolean supportsGpsLookup();
	
}
