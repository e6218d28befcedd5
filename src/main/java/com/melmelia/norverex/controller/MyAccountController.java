package com.melmelia.norverex.controller;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.HandshakeConstants;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.controller.monetisation.CreditUpdateListener;
import com.melmelia.norverex.controller.monetisation.MonetisationHelper;
import com.melmelia.norverex.controller.monetisation.Product;
import com.melmelia.norverex.controller.monetisation.PurchaseReceipt;
import com.melmelia.norverex.integration.HandshakeListener;
import com.melmelia.norverex.integration.LocationIntegrationListener;
import com.melmelia.norverex.integration.LoginListener;
import com.melmelia.norverex.integration.jswitch.JSwitchConnection;
import com.melmelia.norverex.location.IsoCountry;
import com.melmelia.norverex.location.Locator;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.ContactableObserver;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.contact.ContactExtendedProfile;
import com.melmelia.norverex.model.contact.Location;
import com.melmelia.norverex.model.contact.LocationAccessControl;
import com.melmelia.norverex.security.DefaultSecurityManager;
import com.melmelia.norverex.util.ClassUtil;
import com.melmelia.norverex.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The my account controller makes my contact details available, which include
 * my contact nickname, status and online presence. Also available is the last
 * username and password (as an MD5 hash) that was used to sign into the
 * service.
 * 
 * The MyAccountController controls "me", the contact that will be signing into
 * Norverex. It provides functionality to sign in, sign out and change the
 * online presense of your Contact.
 * 
 * It works with an MyLoginListener so that you can track the logging in process
 * throughout your system.
 * 
 * You can modify the online presence of the user's account once signed in. By
 * default the user is offline. The online presense defines how the user will
 * appear whenever a contact checks the user's online status.
 * 
 * Example Usage:
 * MyAccountController.getInstance().addLoginListener(...); MyAccountController
 * .getInstance().signIn(..);
 * 
 * When the application is finished(about to quit the MyAccountController should
 * be used for a sign out.
 * MyAccountController.getInstance().addLoginListener(...);
 * MyAccountController.getInstance().signOut();
 * 
 */
public class MyAccountController extends NorverexController implements
		HandshakeConstants {

	/**
	 * When set, the xpax user id is sent with the sign in request.
	 */
	public static final int PROPERTY_XPAX_ID = 1;
	/**
	 * When set, the Norverex spam filter is requested with the sign in
	 * request.
	 */
	public static final int PROPERTY_NORVEREX_SPAM_FILTER = 2;
	/**
	 * When set, the bridges spam filter is requested with the sign in
	 * request.
	 */
	public static final int PROPERTY_BRIDGES_SPAM_FILTER = 4;
	/**
	 * The log tag.
	 */
	private static String TAG = "MyAccountController";
	/**
	 * A singleton to the myaccount controller
	 */
	private static final MyAccountController instance = new MyAccountController();
	/**
	 * This MyLoginListener Hashtable keeps references to all of the listeners
	 * that were added via addLoginListener() method.
	 */
	private static final Hashtable loginListeners = new Hashtable();
	/**
	 * This online status Hashtable keeps references to all of the listeners
	 * that were added via addOnlineStatusListener() method.
	 */
	private static final Hashtable onlineStatusListeners = new Hashtable();
	/**
	 * This Hashtable keeps references to all of the listeners that were added
	 * via addContactDataInitializedListener() method.
	 */
	private static final Hashtable contactDataInitializedListeners = new Hashtable();
	/**
	 * This Hashtable keeps references to all of the listeners interested in
	 * receiving news regarding a new version of the app being available.
	 */
	private static final Hashtable newVersionListeners = new Hashtable();
	/**
	 * The ContactData of the person signed into the account.
	 */
	private ContactData mAccountContactData;
	/**
	 * The username of the last person to sign into Norverex is retained for
	 * subsequent sign ins.
	 */
	private String mUsername;
	/**
	 * The MD5 hash of the password of the last person who logged into
	 * Norverex.
	 */
	private String mPasswordMD5;
        /**
	 * The property flags set via setProperties().
	 */
	private int mFlags = 0;
	/**
	 * The location service.
	 */
	private Locator mLocationService;
	/**
	 * The listeners for the location service interface
	 */
	private final ControllerListenerManager mLocationServiceListeners = new ControllerListenerManager();
	/**
	 * The current location service mode.
	 */
	private int mLocationServiceMode;
	/**
	 * The current monetisation helper.
	 */
	private MonetisationHelper mMonetisationHelper;
	/**
	 * The current location access control.
	 */
	private LocationAccessControl myLocationAcl;
	/**
	 * This listener is an internal listener that is registered with the
	 * JSwitchConnection.
	 */
	private final PrivateLoginListener mPrivateListener = new PrivateLoginListener();
	/**
	 * The current status of the connection.
	 */
	private int connectionStatus = -1;
	/**
	 * The current online status of the user-signed in MyAccount.
	 */
	private OnlineConstants.OnlineStatus mOnlineStatus = OnlineConstants.STATUS_OFFLINE;
	/**
	 * The last online status that was requested by the user.
	 */
	private OnlineConstants.OnlineStatus mDesiredStatus = OnlineConstants.STATUS_OFFLINE;

	/**
	 * The current Facebook access key.
	 */
	private String mFacebookKey = null;

	/**
	 * The current xpax user id.
	 */
	private String xpaxUserId;

	/**
	 * Private constructor for the singleton. The location service starts out
	 * disabled.
	 */
	private MyAccountController() {

		this.mLocationServiceMode = Locator.DISABLED;

	}

	/**
	 * Retrieves an instance of this MyAccountController. There is only ever one
	 * and it can be accessed by invoking this method.
	 * 
	 * @return MyAccountController This object.
	 */
	public static MyAccountController getInstance() {

		return instance;

	}

	/**
	 * Retrieves the username used to sign into the service.
	 * 
	 * @return The username used to sign into the service.
	 */
	public String getUserName() {
		return mUsername;

	}
	
	/**
	 * Retrieves the password (as an MD5 hash) used to sign into the service.
	 * 
	 * @return The password (as an MD5 hash) used to sign into the service.
	 */
	public String getPasswordMD5() {
		return mPasswordMD5;
	}
	
	/**
	 * Sets a Facebook key to be used to identify the current Norverex user with
	 * Facebook.
	 * 
	 * @param aFacebookAccessKey
	 *            The Facebook access key.
	 */
	public void setFacebookKey(String aFacebookAccessKey) {

		Log.d(TAG, "Set Facebook key");

		this.mFacebookKey = aFacebookAccessKey;
	}
	
	public String getFacebookKey() {
		return mFacebookKey;
	}
	/**
	 * Sets the current credit balance. This used to adjust the current balance
	 * when a purchase is made.
	 * 
	 * @param aNewCredit
	 *            The new credit balance.
	 */
	public void setCreditBalance(int aNewCredit) {

		this.mMonetisationHelper.setCreditBalance(aNewCredit);
	}

	public long getCreditBalance() {

		return this.mMonetisationHelper.getCreditBalance();

	}

	/**
	 * Notifies of myLocationService events
	 * 
	 * @param aListener
	 *            The myLocationService listener.
	 */
	public void addLocationControlListener(MyLocationServiceListener aListener) {

		if (aListener != null) {
			this.mLocationServiceListeners.addControllerListener(aListener);
		}
	}

	/**
	 * Adds a login listener object to the MyAccountController.
	 * 
	 * The listener is of type MyLoginListener and therefore methods
	 * loginSuccess, loginFailed and loggedOut are automatically invoked upon
	 * certain event occurences.
	 * 
	 * @param loginListener
	 *            A MyLoginListener interested in the login events.
	 */
	public void addLoginListener(MyLoginListener loginListener) {

		MyAccountController.loginListeners.put(loginListener, loginListener);

	}

	/**
	 * Allows an MyOnlineStatusListener to be added to the listener Hashtable.
	 * 
	 * @param onlineStatusListener
	 *            A MyOnlineStatusListener who would like to be notified when the
	 *            myOnlineStatusChanged(OnlineStatus) method is invoked.
	 */
	public void addOnlineStatusListener(
			MyOnlineStatusListener onlineStatusListener) {

		MyAccountController.onlineStatusListeners.put(onlineStatusListener,
				onlineStatusListener);
	}

	/**
	 * Allows a contact data initialised listener to be added added to the
	 * controller.
	 * 
	 * @param aListener
	 *            The contact data initialised listener.
	 */
	public void addContactDataInitializedListener(
			MyContactDataInitializedListener aListener) {

		MyAccountController.contactDataInitializedListeners.put(aListener,
				aListener);

	}

	/**
	 * Adds a listener who cares when a new version has become available.
	 * 
	 * @param aVersionListener
	 *            The new version listener.
	 */
	public void addNewVersionListener(MyVersionListener aVersionListener) {

		MyAccountController.newVersionListeners.put(aVersionListener,
				aVersionListener);

	}

	/**
	 * Gets the user's current location mode.
	 * 
	 * @return The current location mode: 1 automatic, 2 manual, 3 disabled.
	 */
	public int getLocatorMode() {

		return this.mLocationServiceMode;
	}
	
	/**
	 * Adds a location service to the current account controller.
	 * 
	 * @param aLocationService
	 *            An instance of a location service;
	 */
	public void setLocator(Locator aLocationService) {

		this.mLocationService = aLocationService;

		if (this.mLocationService == null) {
			this.mLocationServiceMode = Locator.DISABLED;
		}

	}
	
	/**
	 * Gets the used location service instance.
	 */
	public Locator getLocator() {
		return mLocationService;
	}

	/**
	 * Removes the supplied OnlineStatusListener from the Hashtable.
	 * 
	 * @param onlineStatusListener
	 *            The MyOnlineStatusListener to remove.
	 */
	public void removeOnlineStatusListener(
			MyOnlineStatusListener onlineStatusListener) {

		MyAccountController.onlineStatusListeners.remove(onlineStatusListener);
	}

	/**
	 * Removes the supplied MyLoginListener from the Hashtable.
	 * 
	 * @param loginListener
	 *            The MyLoginListener to remove.
	 */
	public void removeLoginListener(MyLoginListener loginListener) {

		MyAccountController.loginListeners.remove(loginListener);

	}

	/**
	 * Removes a location control listener from the controller..
	 * 
	 * @param aListener
	 *            The location control listener.
	 */
	public void removeLocationControlListener(MyLocationServiceListener aListener) {
		
		if(aListener != null) {
			this.mLocationServiceListeners.removeControllerListener(aListener);
		}
		
	}

	/**
	 * Sets the JSwitch on this class, creates the monetisation helper and
	 * registers the internal listener with the JSwitch.
	 * 
	 * @param jswitch
	 *            The JSwitch connection.
	 */
	public void setJswitch(JSwitchConnection jswitch) {

		super.setJswitch(jswitch);
		this.mMonetisationHelper = new MonetisationHelper(jswitch);
		jswitch.addLoginListener(mPrivateListener);
		jswitch.addHandshakeListener(mPrivateListener);
		jswitch.addLocationAccessControlListener(mPrivateListener);

	}

	/**
	 * Changes the online status of the MyAccount contact and sends that
	 * information through to the JSwitch.
	 * 
	 * @param newStatus
	 *            The new status for you.
	 */
	public void changeOnlineStatus(OnlineConstants.OnlineStatus newStatus) {

		if (!OnlineConstants.STATUS_OFFLINE.equals(this.mOnlineStatus)) {
			
			this.mDesiredStatus = newStatus;
			
			if (isOnline()) {
				
				this.jswitch.sendMyPresenceOnlineStatus(newStatus);
				this.notifyOnlineStatusChange(newStatus);
				
			}
		}

	}

	/**
	 * Fires the contact data initialised call.
	 */
	private void fireContactDataInitialized() {

		Enumeration listeners = MyAccountController.contactDataInitializedListeners
				.keys();

		while (listeners.hasMoreElements()) {

			((MyContactDataInitializedListener) listeners
					.nextElement())
					.contactDataInitialized(this.mAccountContactData);
		}

	}

	/**
	 * Returns the MyAccount's current connection status.
	 * 
	 * @return int The last handshake status, or -1 if none was received yet.
	 */
	public int getConnectionStatus() {
    	return connectionStatus; 
	}

	/**
	 * Retrieves the my contact data of you (MyContact).
	 * 
	 * @return ContactData The contact data of the signed in account.
	 */
	public ContactData getContactData() {

		return this.mAccountContactData;

	}

	/**
	 * Convenience to get the id of the account contact.
	 * 
	 * @return long The id of the account contact details you are currently
	 *         mastering, or -1 if you aren't logged in / have no contact data
	 */
	public long getId() {

		return mAccountContactData == null ? -1
				: this.mAccountContactData.getId();

	}

	/**
	 * Returns the my contact details current status.
	 * 
	 * @return OnlineStatus whether you are:
	 *         ONLINE/AWAY/INVISIBLE/EXTENDED_AWAY/OFFLINE.
	 */
	public OnlineConstants.OnlineStatus getOnlineStatus() {

		return this.mOnlineStatus;

	}

	/**
	 * Performs cleanup after out of memory is notified. Not used yet.
	 */
    @Override
	void handleOutOfMemory() {


	}

	/**
	 * Returns a boolean based on whether or not the MyContact details controller
	 * has had its data initialized.
	 * 
	 * @return boolean Whether the details are initialized or not.
	 */
	public boolean isInitialized() {

		return this.mAccountContactData == null ? false : true;

	}

	/**
	 * A convenience method determining whether you are online. Offline or
	 * connecting means not online.
	 * 
	 * @return boolean whether it is.
	 */
	public boolean isOnline() {

		OnlineConstants.OnlineStatus tempOnlineStatus = this.mOnlineStatus;

		return !OnlineConstants.STATUS_OFFLINE.equals(tempOnlineStatus)
				&& !OnlineConstants.STATUS_CONNECTING.equals(tempOnlineStatus);

	}

	/**
	 * Sets the handshake status and notifies the listeners, if there is a
	 * change.
	 * 
	 * @param aStatus
	 *            The new handshake status.
	 */
	private void setHandshakeStatus(int aStatus) {

		if (aStatus != this.connectionStatus) {

			this.connectionStatus = aStatus;

			switch (aStatus) {

			// These handshake statuses show the user as connecting.
			case HANDSHAKE_SYNCHRONIZING_MESSAGES:

			case HANDSHAKE_SYNCHRONIZING_CONTACTS:

			case HANDSHAKE_SIGNING_IN:

			case HANDSHAKE_CONNECTING:

			case REESTABLISHING_CONNECTION:

				if (!OnlineConstants.STATUS_CONNECTING.equals(this.mOnlineStatus)) {

					this.notifyOnlineStatusChange(OnlineConstants.STATUS_CONNECTING);

				}

				break;

			default:

				break;

			}

		}

	}

	/**
	 * Sets the ContactData of the signed in account.
	 * 
	 * @param contactData
	 *            The new ContactData object.
	 */
	public void setContactData(ContactData contactData) {

		if (contactData == null) {

			Log.e(TAG, "setContactData - the parameter cannot be null.");

		} else {

			ContactListController contactListController = ContactListController.getInstance();

			if (this.mAccountContactData != null) {

				contactListController.removeContactObserver(this.mAccountContactData,
						this.mPrivateListener);

			}

			this.mAccountContactData = contactData;

			if (contactListController != null) {

				contactListController.addContactObserver(contactData,
						this.mPrivateListener);

			}
			
			fireContactDataInitialized();

		}

	}

	/**
	 * Sets your nickname and status.
	 * 
	 * @param nickname
	 *            The nickname.
	 * @param status
	 *            The status message.
	 */
	public void setIdentity(String nickname, String status) {

		this.setIdentity(nickname, status, null);

	}

	/**
	 * Sets your nickname and status.
	 * 
	 * @param nickname
	 *            The nickname.
	 * @param status
	 *            The status message.
	 * @param onlineStatus
	 *            Your online status.
	 */
	public void setIdentity(String nickname, String status,
			OnlineConstants.OnlineStatus onlineStatus) {

		this.jswitch.sendMyPresence(status, onlineStatus, nickname);
		this.getContactData().setIdentity(nickname, status, onlineStatus);

	}

	public void setExtendedProfile(ContactExtendedProfile extProfile) {
		if (mAccountContactData != null) {
			mAccountContactData.setExtendedProfile(extProfile);
			jswitch.sendExtendedProfileUpdate(extProfile);
		} else {
			Log.e(TAG, "MyAccountController has null contact data!!!");
		}
	}

	/**
	 * Changes the location service mode to automatic and enables the location
	 * services.
	 */
	public void setLocationServiceAutoMode() {
		
		if(this.mLocationService != null && this.mLocationServiceMode != Locator.AUTO_MODE) {
			
			if(isOnline()) {
				this.mLocationService.startScanning();
			}
			
			this.mLocationServiceMode = Locator.AUTO_MODE;
			notifyLocationServiceAutomatic();
			
		}
	}
	
	/**
	 * Sets the location service mode to manual and stops the location scanning.
	 * 
	 * @param aCountry
	 *            The country of the location.
	 * @param aArea
	 *            The area of the location.
	 */
	public void setLocationServiceManualMode(IsoCountry aCountry, String aArea) {
		
		if(aCountry != null && aArea != null) {
			
			if(this.mLocationService != null) {
				this.mLocationService.stop();
			}
			
			if(this.jswitch != null) {
				this.jswitch.sendMyLocationManual(aCountry, aArea);
			}
			this.mLocationServiceMode = Locator.MANUAL_MODE;
			notifyLocationServiceManual(aCountry, aArea);
		}
		
	}
	
	/**
	 * Sets the location service mode to disabled and stops the location
	 * scanning.
	 */
	public void setLocationServiceDisabled() {
		
		if(this.mLocationService != null && this.mLocationServiceMode != Locator.DISABLED) {
			this.mLocationService.disable();
			this.mLocationServiceMode = Locator.DISABLED;
			notifyLocationServiceDisabled();
		}
		
	}
	
	/**
	 * Notifies the location listeners that the manual location service has been started.
	 * @param aCountry The country.
	 * @param aArea The area.
	 */
	private void notifyLocationServiceManual(final IsoCountry aCountry, final String aArea) {

		if (this.mLocationServiceListeners.size() != 0) {

			ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {

				public boolean performAction(Object aListener) {

					((MyLocationServiceListener) aListener)
							.manualLocationServiceStarted(aCountry, aArea);

					return true;
				}

			};

			this.mLocationServiceListeners.performListenerAction(action);

		}

	}
	
	/**
	 * Notifies the location listeners that a ACL has been received from the server.
	 * @param aACL The ACL.
	 */
	private void notifyLocationACLReceived(final LocationAccessControl aACL) {

		if (this.mLocationServiceListeners.size() != 0 && aACL != null) {

			ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {

				public boolean performAction(Object aListener) {

					((MyLocationServiceListener) aListener)
					.accessControlReceived(aACL);

					return true;
				}

			};

			this.mLocationServiceListeners.performListenerAction(action);

		}

	}
	
	/**
	 * Notifies the location listeners that the  location service has been disabled.
	 */
	private void notifyLocationServiceDisabled() {
		
		if (this.mLocationServiceListeners.size() != 0) {

			ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {

				public boolean performAction(Object aListener) {

					((MyLocationServiceListener) aListener)
							.locationServiceDisabled();

					return true;
				}

			};

			this.mLocationServiceListeners.performListenerAction(action);

		}
		
	}
	
	/**
	 * Notifies the location listeners that the automatic location service has been started.
	 */
	private void notifyLocationServiceAutomatic() {
		
		if (this.mLocationServiceListeners.size() != 0) {

			ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {

				public boolean performAction(Object aListener) {

					((MyLocationServiceListener) aListener)
							.autoLocationServiceStarted();

					return true;
				}

			};

			this.mLocationServiceListeners.performListenerAction(action);

		}
		
	}
	
	/**
	 * Notifies listeners that a new location has been received.
	 * @param aLocation The current user location.
	 */
	private void notifyLocationReceived(final Location aLocation) {
		
		if (this.mLocationServiceListeners.size() != 0 && aLocation != null) {

			ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {

				public boolean performAction(Object aListener) {

					((MyLocationServiceListener) aListener)
							.myLocationReceived(aLocation);

					return true;
				}

			};

			this.mLocationServiceListeners.performListenerAction(action);

		}
		
	}

	/**
	 * Sets the my location access control.
	 * 
	 * @param aAllowContacts
	 *            Whether contacts are allowed to access location.
	 * @param aAllowGroups
	 *            Whether group members are allowed to access location.
	 * @param aAllowEveryone
	 *            Whether everyone is allowed to access location.
	 */
	public void setLocationServiceAccessControl(boolean aAllowContacts,
			boolean aAllowGroups, boolean aAllowEveryone) {

		this.myLocationAcl = new LocationAccessControl(aAllowContacts,
				aAllowGroups, aAllowEveryone);

		this.jswitch.sendMyLocationAccessControl(aAllowContacts, aAllowGroups,
				aAllowEveryone);
	}
	
	
	/**
	 * Gets my location.
	 * @return The current user location or null if there is no contact data
	 * or no location yet.
	 */
	public Location getMyLocation() {
		return this.mAccountContactData == null ? null : this.mAccountContactData.getLocation();
	}
	
	/**
	 * Gets the current location access control.
	 * @return The current location access control.
	 */
	public LocationAccessControl getMyLocationAccessControl() {
		
		return this.myLocationAcl;
		
	}

	/**
	 * Notifies the OnlineStatusListeners of MyContact being changed.
	 * 
	 * @param newOnlineStatus
	 *            The new online status.
	 */
	private void notifyOnlineStatusChange(OnlineConstants.OnlineStatus newOnlineStatus) {

		if (newOnlineStatus != null
				&& !newOnlineStatus.equals(this.mOnlineStatus)) {

			this.mOnlineStatus = newOnlineStatus;

			Enumeration listeners = MyAccountController.onlineStatusListeners
					.keys();

			while (listeners.hasMoreElements()) {

				MyOnlineStatusListener listener = ((MyOnlineStatusListener) listeners
						.nextElement());

				listener.myOnlineStatusChanged(newOnlineStatus);

			}

		}

	}

	/**
	 * Sets the xpax user id.
	 * 
	 * @param aXpaxUserId
	 *            The xpax user id.
	 */
	public void setXpaxUserId(String aXpaxUserId) {

		this.xpaxUserId = aXpaxUserId;

	}

	/**
	 * Signs the MyContact into the Norverex service by sending a sign in
	 * request through the JSwitch. Does nothing unless currently offline.
	 * 
	 * @param aUserName
	 *            A String consisting of the username of the account.
	 * @param aPassword
	 *            A String consisting of the password to the account.
	 * @param aOnlineStatus
	 *            An OnlineStatus defining the initial status the user will be
	 *            signed in as - ONLINE, AWAY, INVISIBLE.
	 */
	public void signIn(String aUserName, String aPassword, OnlineConstants.OnlineStatus aOnlineStatus) {

		// We check for various errors before even attempting
		// to sign in.
		if (aUserName != null && aUserName.length() != 0 && aPassword != null
				&& aPassword.length() != 0 && aOnlineStatus != null
				&& OnlineConstants.STATUS_OFFLINE.equals(this.mOnlineStatus)) {

			this.connectionStatus = -1;

			byte[] passwordMD5;

			try {
				passwordMD5 = DefaultSecurityManager.md5(aPassword
						.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				passwordMD5 = DefaultSecurityManager.md5(aPassword.getBytes());
			}
			String passwordMD5AsString = StringUtil.asHexString(passwordMD5);

			if (mUsername != null && mPasswordMD5 != null
					&& (mUsername.equalsIgnoreCase(aUserName) == false
							|| mPasswordMD5
									.equalsIgnoreCase(passwordMD5AsString) == false)) {				
				cleanSignedInInfo();
			}

			mUsername = aUserName;
			mPasswordMD5 = passwordMD5AsString;

			boolean sendXpaxId = (mFlags & PROPERTY_XPAX_ID) != 0;

                        boolean enablePaxSpamFilter = (mFlags & PROPERTY_NORVEREX_SPAM_FILTER) != 0;

                        boolean enableBridgesSpamFilter = (mFlags & PROPERTY_BRIDGES_SPAM_FILTER) != 0;
                        
			String userId = sendXpaxId == true ? this.xpaxUserId : null;

			this.mDesiredStatus = aOnlineStatus;

			// Ask the JSwitch to sign in.
			this.jswitch.sendSignInRequest(aUserName, aPassword, aOnlineStatus,
					userId, enablePaxSpamFilter, enableBridgesSpamFilter);
			
		}

	}
	
	/**
	 * Sets the properties of this Norverex instance.
	 * @param aFlags The properties of this Norverex instance as the bitwise OR of:
	 * <ul>
	 * <li>PROPERTY_XPAX_ID</li>
	 * <li>PROPERTY_NORVEREX_SPAM_FILTER</li>
	 * <li>PROPERTY_BRIDGES_SPAM_FILTER</li>
         * </ul>
	 */
    public void setProperties(int aFlags) {
		this.mFlags = aFlags;
		Log.d(TAG, "Properties flags set to: " + aFlags);
	}
    
    public int getProperties() {
		return mFlags;
	}
    
    /**
     * Stores the received location access control and notifies the location
     * listeners.
     * @param aLocationAcl The received location access control.
     */
    private void setLocationAccessControl(LocationAccessControl aLocationAcl) {
    	
    	this.myLocationAcl = aLocationAcl;
    	
    	this.notifyLocationACLReceived(aLocationAcl);
    	
    }

    @Override
    void signedOut(boolean sessionAlive) {

		// MyAccount isn't interested in this
    }

	/**
	 * Signs out the currently signed in MyContact.
	 */
	public void signOut() {

		this.processSignOut(0);
	}

	/**
	 * Ends the session on the server for the given number of seconds.  
	 * @param aKeepAlive Number of seconds to keep the session alive.
	 */
	public void signOut(int aKeepAlive) {
		this.processSignOut(aKeepAlive);
	}
	
	/**
	 * Performs a sign out operation on the JSwitch connection.
	 * 
	 * @param aKeepAliveTime
	 *            Number of seconds to keep session alive for.
	 */
	private void processSignOut(int aKeepAliveTime) {
            
                boolean bWasOnline = isOnline();
		if (this.jswitch != null) {
			this.jswitch.sendSignOut(aKeepAliveTime);
			this.jswitch.closeConnection();
		}

		Vector listeners = this.getSignOutListeners();

		if (listeners != null) {
                    
			for (int i = 0; i < listeners.size(); i++) {

				((NorverexController) listeners.elementAt(i))
				.signedOut(aKeepAliveTime > 0);
				
			}
                        // When not online, run the internal signed out handling directly
                        if (!bWasOnline && mPrivateListener != null) {
                            mPrivateListener.signedOut();
                        }

		}

	}

	/**
	 * Prints out all of MyContact's details as a String.
	 * 
	 * @return The MyContact's details as a String.
	 */
	public String toString() {

		StringBuffer toString = new StringBuffer();
		toString.append("MyContactDetails = ").append(this.mAccountContactData);
		return toString.toString();

	}

	/**
	 * Cleans up any sign in data including the current ContactData.
	 */
	private void cleanSignedInInfo() {

		this.mAccountContactData = null;
		this.mMonetisationHelper.clean();
		this.myLocationAcl = null;
		
                this.mPrivateListener.currentLocation = null;
                this.mPasswordMD5 = null;
                this.mFacebookKey = null;

	}
	
	/**
	 * Starts the location service scanning if it is initialised and the
	 * location service is set to automatic mode.
	 */
	private void startLocationService() {

		if (this.mLocationService != null && this.mLocationServiceMode == Locator.AUTO_MODE) {
			this.mLocationService.startScanning();
		}

	}
	
	/**
	 * Stops the location service scanning if it is initialised.
	 */
	private void stopLocationService() {

		if (this.mLocationService != null) {
			this.mLocationService.stop();
		}

	}
	
	/**
	 * Not needed for the MyAccountController; always returns null.
	 */
   public  Vector getBlockedContacts () {
    	
    	return null;
    	
    }

    /**
     * Whether the account has the premium privilege bit set.
     */
public boolean isPremiumAccount () {
               return((mAccountContactData != null) && ((mAccountContactData.getPriviliges() & 0x100000) != 0)); 
    }

    /**
     * Sends an advert impression.
     *
     * @param advertImpressionId The id of the viewed advertisement.
     */
    public void sendAdvertImpression(String advertImpressionId) {

        jswitch.sendAdvertImpression(advertImpressionId);

    }

   /**
    * Sends a product query.
    *
    * @param productNumber The product number to be enquired.
    */
    public Product sendProductQuery(int productNumber) {
        return mMonetisationHelper.queryItem(productNumber);
    }

    /**
     * Sends a product purchase.
     *
     * @param productNumber The number to be purchased.
     */
    public PurchaseReceipt sendProductPurchase(int productNumber) {

        PurchaseReceipt receipt = null;

        if (mAccountContactData == null)
        {
            Log.e(TAG, "User data is null!!!");
        }
        else {
            receipt = mMonetisationHelper.purchaseItem(productNumber,
                    mAccountContactData.getId());
        }

        return receipt;

    }

    /**
     * Sends a product purchase.
     *
     * @param productNumber The number to be purchased.
     */
    public PurchaseReceipt sendProductPurchase(int productNumber, long targetContactId) {

        return mMonetisationHelper.purchaseItem(productNumber, targetContactId);

    }
    
    /**
     * Adds a credit update listener to the current controller.
     * 
     * @param aCreditListener The credit update listener to add.
     */
    public void addCeditListener(CreditUpdateListener aCreditListener) {
    	this.mMonetisationHelper.addCeditListener(aCreditListener);
    }
    
    /**
     * Removes a credit listener from the current controller. 
     * 
     * @param aCreditListener The credit update listener to remove.
     */
    public void removeCreditListener(CreditUpdateListener aCreditListener) {
    	this.mMonetisationHelper.removeCreditListener(aCreditListener);
    }
    
    /**
     * Utility method to construct a web URL that signs in using
     * a given username and password. Once this is signed in, a redirect will
     * take the user to a given page
     * <em>relative to the original autoSigninLocation</em>.
     * <p><b>IMPORTANT</b>:
     * redirectRelativePath must be RELATIVE to the autoSigninLocation!
     * 
     * <p>Parameters sent to the servlet running at <b>autoSigninLocation</b> 
     * are email, md5 and redirect.
     * 
     * @param autoSigninLocation Web url of the Norverex autosignin servlet.
     * @param redirectRelativePath An URL relative to the autoSigninLocation that the user
     * should land on once the sign-in process is successful.
     * @return The URL, or null if a parameter is null.
     */
    public String constructAutoSigninRedirectUrl(String autoSigninLocation, String redirectRelativePath) {
    	
    	String redirectUrl = null;
    	
    	if((autoSigninLocation != null) && (redirectRelativePath != null)) {
    		
    		if((getUserName() == null) || (getPasswordMD5() == null)) {
    			Log.e(TAG, "Null user information!!! User:" + getUserName() + 
			", MD5 set:" + (getPasswordMD5() != null));
    		}
    	    		
    		Log.d(TAG, "Constructing auto-signin URL: " + autoSigninLocation + "...&redirect=" 
    		        + redirectRelativePath);
    	    		
    		redirectUrl = autoSigninLocation;
    	    		
    		try {
    			// The values are URL-encoded, so an '&', '+' or space in them reaches the servlet as is.
    			redirectUrl += "?email=" + URLEncoder.encode(String.valueOf(getUserName()), "UTF-8");
    	    		
    			redirectUrl += "&md5=" + 	getPasswordMD5();
    	    		
    			redirectUrl += "&redirect=" + URLEncoder.encode(redirectRelativePath, "UTF-8");
    		} catch (UnsupportedEncodingException e) {
    			Log.e(TAG, "constructAutoSigninRedirectUrl", e);
    			redirectUrl = null;
    		}
    	}
    	else {
    		Log.w(TAG, "constructAutoSigninRedirectUrl(): Null parameters passed,"
    				+ " returning null.");

    	}
    	
    	return redirectUrl;
    }
    
    /**
	 * Internal listener that receives login, handshake, location and contact
	 * updates from the JSwitch and forwards them to the controller and its
	 * listeners.
	 */
	private class PrivateLoginListener implements LoginListener,
			ContactableObserver, HandshakeListener, LocationIntegrationListener {
		
		/**
		 * The current user location.
		 */
		private Location currentLocation;
		
		/**
		 * Used to update the status of the service, like upgrading to ONLINE when OFFLINE, etc.
		 */
		public void contactableUpdate(Contactable contactable) {

			OnlineConstants.OnlineStatus newStatus = contactable.getOnlineStatus();

			if (OnlineConstants.STATUS_OFFLINE.equals(newStatus)) {
				
				if(OnlineConstants.STATUS_INVISIBLE.equals(mDesiredStatus)) {
					newStatus = mDesiredStatus;
				}
									
			}
			
			if (!ClassUtil.areObjectsEqual(newStatus, mOnlineStatus)) {
				notifyOnlineStatusChange(newStatus);
			}
			
			Location ourContactsLocation = contactable.getLocation();

			if (ourContactsLocation != currentLocation) {
				
				currentLocation = ourContactsLocation;
				notifyLocationReceived(ourContactsLocation);
				
			}

		}
		
		public void handshakeStatusChanged(int aStatus) {

			MyAccountController.this.setHandshakeStatus(aStatus);

		}

		/**
		 * Notifies all MyLoginListeners that the connection was lost.
		 */
		public void connectionLost() {

			stopLocationService();
                        notifyOnlineStatusChange(OnlineConstants.STATUS_OFFLINE);
			
			Enumeration i = MyAccountController.loginListeners.keys();

			while (i.hasMoreElements()) {

				((MyLoginListener) i.nextElement()).connectionLost();
			}

		}

		/**
		 * Cleans up the sign in data and lets any MyLoginListeners know about
		 * the logon error that we got from the server.
		 */
		public void logonFailed(String reason) {

			cleanSignedInInfo();
			notifyOnlineStatusChange(OnlineConstants.STATUS_OFFLINE);
			
			Enumeration i = MyAccountController.loginListeners.keys();

			while (i.hasMoreElements()) {

				((MyLoginListener) i.nextElement()).loginFailed(reason);

			}

		}

		/**
		 * Stores and forwards the received location access control.
		 */
		public void accessControlReceived(LocationAccessControl acl) {
			
			setLocationAccessControl(acl);

		}
		
		/**
		 * Called by the Connection class telling it that you are logged on.
		 */
		public void logonSuccess(OnlineConstants.OnlineStatus logonStatus) {

			// We need to know what we have in the bank.
			jswitch.sendCreditBalanceQuery();
			
			startLocationService();
			
			// We ought to notify any listeners of this success.
			notifyOnlineStatusChange(logonStatus);
			
			Enumeration i = MyAccountController.loginListeners.keys();

			while (i.hasMoreElements()) {

				MyLoginListener loginListener = ((MyLoginListener) i
						.nextElement());

				loginListener.loginSuccess();

			}

		}

		/**
		 * Notifies the MyVersionListeners that a new version is available.
		 */
		public void newVersionAvailable(String aVersion,
				String aDownloadLocation, String aDescription,
				boolean aManadatory) {

			Enumeration i = MyAccountController.newVersionListeners.keys();

			while (i.hasMoreElements()) {

				((MyVersionListener) i.nextElement()).newVersionAvailable(
						aVersion, aDownloadLocation, aDescription, aManadatory);

			}

		}

		/**
		 * Cleans up the sign in data, stops the location service and notifies
		 * the MyLoginListeners that the user has logged out.
		 */
		public void signedOut() {

			cleanSignedInInfo();
			stopLocationService();
                        notifyOnlineStatusChange(OnlineConstants.STATUS_OFFLINE);

			Enumeration i = MyAccountController.loginListeners.keys();

			while (i.hasMoreElements()) {

				((MyLoginListener) i.nextElement()).loggedOut();

			}

		}		
		
		/**
		 * Receives an indication that the current user has been logged out by 
		 * another session.
		 */
		public void ghosted() {

			cleanSignedInInfo();
			stopLocationService();
			setHandshakeStatus(GHOSTED);
                        notifyOnlineStatusChange(OnlineConstants.STATUS_OFFLINE);
			
			Enumeration i = MyAccountController.loginListeners.keys();

			while (i.hasMoreElements()) {

				((MyLoginListener) i.nextElement()).ghosted();

			}

		}

		/**
		 * Called when a new server-side session has been created. Unless an
		 * existing session is being resumed, the account contact data and
		 * Facebook key are cleared.
		 * 
		 * @param aIsResuming True if an existing session is being resumed
		 */
		public void newSession(boolean aIsResuming) {
			
			if(aIsResuming == false) {
				
				// A new session has been started, so we flush our data.
				mAccountContactData = null;
				mFacebookKey = null;
				
			}
		}



	}

}
