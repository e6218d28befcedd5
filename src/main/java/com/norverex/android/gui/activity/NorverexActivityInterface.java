package com.norverex.android.gui.activity;

/**
 * Implemented by the app's activities so that BaseUiHandler can route them by session state.
 */
public interface NorverexActivityInterface {

	/**
	 * @return bit 2: allowed while offline, bit 4: allowed while online
	 */
	public int getNorverexActivityAccessFlags();
}
