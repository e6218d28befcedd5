package com.melmelia.norverex.controller;

import com.melmelia.norverex.integration.jswitch.ClientFacingJSwitch;

import java.util.Vector;

/**
 * This is the parent class of all controllers in Norverex and ensures that these classes may
 * register themselves to be able to respond to logout events.
 */
abstract class NorverexController {

	/**
	 * Static and shared by all subclasses. Entries are added by every constructor and never
	 * removed here.
	 */
	private static final Vector signOutListeners = new Vector();
      
      protected ClientFacingJSwitch jswitch;

	/**
	 * Constructor, mandatory as subclasses are the controllers for the Java environment overall, and require
	 * 'automatic' addition of themselves to the list of listeners to a signing out event.
	 */
	public NorverexController() {
		// Runs before the subclass constructor body, so the instance is listed before its own
		// fields are set.
		signOutListeners.addElement(this);
	}
	
	Vector getSignOutListeners() {
		return signOutListeners;
	}
	
	abstract void handleOutOfMemory();
	
	/**
	 * Method that will effect the required cleaning up of data upon signing out.
	 * 
	 * @param aSessionAlive true for reconnecting, and false for signing out.
	 */
	abstract void signedOut(boolean aSessionAlive);
	
	/**
	 * Sets the client-facing implementation controller that has been provided.
	 */
	public void setJswitch(ClientFacingJSwitch jswitch) {
		// jswitch stays null until this is called.
		this.jswitch = jswitch;
	}
	
}
