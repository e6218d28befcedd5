package com.melmelia.norverex.main;

/**
 * Handles initial loading up of the application and notifying the Splash screen
 * of progress during start up
 * 
 */
public class BootController {
	/**
	 * Status codes run from 0 to 11. update() maps each one to a fixed splash percentage.
	 */
	public static final int SPLASH_STATUS_INIT = 0;

	public static final int SPLASH_STATUS_FETCHING_PROPERTIES = 1;

	public static final int SPLASH_STATUS_SETTING_LOOK_AND_FEEL = 2;

	public static final int SPLASH_STATUS_WIRING_PHASE_ONE = 3;

	public static final int SPLASH_STATUS_CREATING_COMMANDS = 4;

	public static final int SPLASH_STATUS_CREATING_GUI = 5;

	public static final int SPLASH_STATUS_CREATING_CONNECTION_MANAGER_PHASE_ONE = 6;

	public static final int SPLASH_STATUS_CREATING_CONNECTION_MANAGER_PHASE_TWO = 7;

	public static final int SPLASH_STATUS_LOADING_IMAGES = 8;

	public static final int SPLASH_STATUS_CREATING_CONNECTION_MANAGER_PHASE_THREE = 9;

	public static final int SPLASH_STATUS_WIRING_PHASE_TWO = 10;

	public static final int SPLASH_STATUS_FINISHED_LOADING = 11;

	/**
	 * Set by the constructor and cleared by dismiss(). update() uses it without a null check, so
	 * the listener passed in must be non-null.
	 */
	private BootListener listener;

	/**
	 * Constructor, need to register listener when object created.
	 * 
	 * @param listener
	 */
	public BootController(BootListener listener) {
		this.listener = listener;
	}

	/**
	 * Maps each defined status code to a progress percentage between 0 and
	 * 100 and passes it on to the listener. Unknown codes are ignored.
	 * 
	 * @param newStatus
	 */
	public void update(int newStatus) {
		// The percentage does not follow the code value. For example, CREATING_GUI (code 5)
		// reports 95, not 50. A code outside 0 to 11 matches no case and calls nothing.
		switch (newStatus) {
			case SPLASH_STATUS_INIT:
				listener.updateStatus(0, newStatus);
				break;
			case SPLASH_STATUS_FETCHING_PROPERTIES:
				listener.updateStatus(10, newStatus);
				break;
			case SPLASH_STATUS_SETTING_LOOK_AND_FEEL:
				listener.updateStatus(20, newStatus);
				break;
			case SPLASH_STATUS_WIRING_PHASE_ONE:
				listener.updateStatus(30, newStatus);
				break;
			case SPLASH_STATUS_CREATING_COMMANDS:

				listener.updateStatus(40, newStatus);
				break;
			case SPLASH_STATUS_CREATING_CONNECTION_MANAGER_PHASE_ONE:
				listener.updateStatus(50, newStatus);
				break;
			case SPLASH_STATUS_CREATING_CONNECTION_MANAGER_PHASE_TWO:
				listener.updateStatus(60, newStatus);
				break;
			case SPLASH_STATUS_LOADING_IMAGES:

				listener.updateStatus(70, newStatus);
				break;
			case SPLASH_STATUS_CREATING_CONNECTION_MANAGER_PHASE_THREE:
				listener.updateStatus(80, newStatus);
				break;
			case SPLASH_STATUS_WIRING_PHASE_TWO:
				listener.updateStatus(90, newStatus);
				break;
			case SPLASH_STATUS_FINISHED_LOADING:
				listener.updateStatus(100, newStatus);
				break;
			case SPLASH_STATUS_CREATING_GUI:

				listener.updateStatus(95, newStatus);
				break;
		}

	}

	/**
	 * detaches listener to controller.
	 * 
	 */
	public void dismiss() {
		// After this, update() with any defined code throws NullPointerException, so send no
		// further updates.
		listener = null;
	}

}
