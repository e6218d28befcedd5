package com.melmelia.norverex.controller;

import com.melmelia.norverex.location.IsoCountry;
import com.melmelia.norverex.model.contact.Location;
import com.melmelia.norverex.model.contact.LocationAccessControl;

/**
 * This interface is for location service functionality delegated by the
 * controller.
 */
public interface MyLocationServiceListener {
	
	/**
	 * Receives notification that the location service has been started in the manual
	 * mode and that the contact may now set its location.
	 * 
	 * @param aCountry The country.
	 * 
	 * @param aArea The area.
	 */
	public void manualLocationServiceStarted(IsoCountry aCountry, String aArea);
	
	/**
	 * Receives notification that the location service has been started in the disabled
	 * mode and that the contact's location cannot be determined.
	 */
	public void locationServiceDisabled();
	
	/**
	 * Receives notification that the location service has been started in the automatic
	 * mode and that the contact's location is being determined automatically.
	 */
	public void autoLocationServiceStarted();
	
	/**
	 * Receives notification that the user's location has been received by the protocol library.
	 * 
	 * @param aMyLocation The user's location.
	 */
	public void myLocationReceived(Location aMyLocation);
	
	/**
	 * Notifies if a location access control list has been received, this may be a contact's acl
	 * or a custom acl from your session.
	 * 
	 * @param aLocationAcl The location access control list.
	 */
	public void accessControlReceived(LocationAccessControl aLocationAcl);
}
