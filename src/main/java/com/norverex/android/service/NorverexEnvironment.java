package com.norverex.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.integration.SocketServerConnector;
import com.norverex.android.integration.ZlibCompressionHandler;
import com.norverex.android.location.AndroidCellIdLocator;
import com.norverex.android.notification.Notifier;
import com.norverex.android.security.SerializableSecurityManager;
import com.norverex.android.storage.BitmapAvatarCacheHandler;
import com.norverex.android.storage.DBMessageCollectionFacade;
import com.norverex.android.storage.DBOpenHelper;
import com.norverex.android.storage.FileSystemAvatarCollection;
import com.norverex.android.storage.NorverexSettings;
import com.norverex.android.storage.SerializableBridgeCollection;
import com.norverex.android.storage.SerializableBridgeTypeCollection;
import com.norverex.android.storage.SerializableContactCollection;
import com.norverex.android.storage.SerializableGroupCollection;
import com.norverex.android.storage.SerializableGroupContactsCollection;
import com.norverex.android.storage.SerializableUtils;
import com.norverex.android.util.Generic;
import com.norverex.android.util.PasswordCrypto;
import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.controller.AvatarController;
import com.melmelia.norverex.controller.BridgeController;
import com.melmelia.norverex.controller.ContactListController;
import com.melmelia.norverex.controller.GroupController;
import com.melmelia.norverex.controller.HttpProxyController;
import com.melmelia.norverex.controller.MessageController;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.controller.NorverexControllers;
import com.melmelia.norverex.integration.jswitch.JSwitchConnection;
import com.melmelia.norverex.integration.jswitch.NorverexDuplexConnector;
import com.melmelia.norverex.integration.jswitch.packet.PacketDataFactory;
import com.melmelia.norverex.integration.jswitch.packet.PacketFactory;
import com.melmelia.norverex.location.Locator;
import com.melmelia.norverex.model.avatar.AvatarCollection;
import com.melmelia.norverex.model.bridge.BridgeCollection;
import com.melmelia.norverex.model.bridge.BridgeTypeCollection;
import com.melmelia.norverex.model.contact.ContactCollection;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.contact.ContactExtendedProfile;
import com.melmelia.norverex.model.group.GroupCollection;
import com.melmelia.norverex.model.group.GroupContactsCollection;
import com.melmelia.norverex.model.message.MessageCollectionFacade;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Helper class to construct and destruct the main controllers/model that
 * make up a Norverex environment.
 *
 */
public class NorverexEnvironment {

    /**
     * Tag for logs
     */
    private static final String TAG = NorverexEnvironment.class.getSimpleName();

    /**
     * The next three constants signal the exit behaviour with respect to
     * the UI. They are used by certain activities to flag that the
     * 'main thread' of the application, typically the MainActivity is allowed
     * to exit or not - used in conjunction with the onPause/onResume/destroy methods
     * of the activity itself*/
    static public final int EXIT_DISABLE = 1;
    static public final int EXIT_ON_BACKGROUND = 2;
    static public final int EXIT_FORCE = 3;

    private static final String PERSISTENCE_FILE_NAME = "collection.dat";

    private JSwitchConnection mJswitch = null;
    private AvatarCollection mAvatarCollection;
    private BridgeCollection mBridgeCollection;
    private BridgeTypeCollection mBridgeTypeCollection;
    private GroupCollection mGroupCollection;
    private GroupContactsCollection mGroupContactsCollection;
    private ContactCollection mContactCollection;
    private MessageCollectionFacade mMessageStore;
    private DBOpenHelper mDBOpenHelper;
    private SerializableSecurityManager mSecurityManager;
    private AndroidCellIdLocator mLocatorService;
    private Notifier mNotifier;

    //Tail end of service - final tasks to exit
    private int mExitingTask;

    /**
     * Flag to decide if this environment is a 'persistent' one in which
     * session state is saved on exit so that the next start can resume
     * the session instead of logging in from scratch.
     * */
    private boolean mEnvironmentPersistent;

    private NorverexDuplexConnector mDuplexConnector;

    private Context mAppContext;

    /**
     * Constructor.
     * @param aAppContext Reference to the application context.
     */
    public NorverexEnvironment(Context aAppContext) {
        mAppContext = null;
        mJswitch = null;
        mAvatarCollection = null;
        mBridgeCollection = null;
        mBridgeTypeCollection = null;
        mGroupCollection = null;
        mGroupContactsCollection = null;
        mContactCollection = null;
        mMessageStore = null;
        mDBOpenHelper = null;
        mSecurityManager = null;
        mLocatorService = null;
        mNotifier = null;

        // Defaults to EXIT_ON_BACKGROUND until an activity changes it through setExitable.
        mExitingTask = EXIT_ON_BACKGROUND;

        // Persistent by default, so an online exit keeps the session unless setPersistent(false)
        // is called.
        mEnvironmentPersistent = true;

        mDuplexConnector = null;

        mAppContext = aAppContext;
    }

    /**
     * Initialises the environment.
     *
     * @throws RuntimeException Thrown if there is no application context or the package information cannot be found.
     */
    public void initialise() throws RuntimeException {
        Log.d(TAG, "initialise..");

        // IllegalArgumentException is the RuntimeException reported in the method contract.
        if (mAppContext == null) {
            throw new IllegalArgumentException();
        }

        String packageName = mAppContext.getPackageName();
        PackageManager pManager = mAppContext.getPackageManager();

        if (packageName == null || pManager == null) {
            throw new IllegalArgumentException();
        }

        //Application version information
        PackageInfo pckinfo;
        try {
            pckinfo = pManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "initialise", e);
            throw new IllegalArgumentException();
        }

        // The context must be a NorverexApplication, otherwise this cast throws
        // ClassCastException.
        NorverexSettings settings = ((NorverexApplication)mAppContext).getSettings();

        String hostIP = settings.getString("sessision_host_name", null);
        int hostPort = settings.getInt("sessision_host_port", 0);
        long subscriberId = settings.getLong("subscriber_id", -1/*invalid id*/);
        int sequenceNumber = settings.getInt("sequence_number", -1);
        long sessionExpireTime = settings.getLong("sessision_save_time", -1);
        // The stored value is an expiry deadline rather than a save time. Once the current time
        // reaches it, it is forced to -1, so the sessionRestore test below fails and a fresh login
        // follows.
        if(sessionExpireTime!=-1) {
            long currentTime = System.currentTimeMillis();
            if(currentTime>=sessionExpireTime) {
                sessionExpireTime = -1;
                Log.d(TAG, "Session has expired.");
            }
        }
        Log.d(TAG, String.format("SubID=%d, SeqNmb=%d, ExpTime=%d", subscriberId, sequenceNumber, sessionExpireTime));
        //Determine whether the environment was previously persistent - if so, load state as necessary
        boolean sessionRestore = subscriberId>0 /*someone was logged in*/ &&
                                 sequenceNumber>=0 /*server packet seq numbers >= 0*/ &&
                                 sessionExpireTime > 0 /*not expired*/;
        // A failed file load overwrites the flag. The fresh-login branch below then runs and
        // clears the stale subscriber, sequence and expiry settings.
        if (sessionRestore)
            sessionRestore = restoreSerialisedData(mAppContext, subscriberId);

        //If we have no security manager - make one anyway because have no choice here
        if (mSecurityManager == null)
            mSecurityManager = new SerializableSecurityManager();

        //Map related collections
        if (mBridgeCollection == null) {
            mBridgeCollection = new SerializableBridgeCollection();
        }

        if (mBridgeTypeCollection == null) {
            mBridgeTypeCollection = new SerializableBridgeTypeCollection();
        }

        //Contact related
        if (mContactCollection == null)
            mContactCollection = new SerializableContactCollection(mBridgeCollection);

        //Group related
        if (mGroupCollection == null) {
            mGroupCollection = new SerializableGroupCollection();
        }

        if (mGroupContactsCollection == null) {
            mGroupContactsCollection = new SerializableGroupContactsCollection();
        }

        //Message related
        mDBOpenHelper = new DBOpenHelper(mAppContext);
        SQLiteDatabase database = mDBOpenHelper.getWritableDatabase();
        mMessageStore = new DBMessageCollectionFacade(mAppContext, database,
                                                      mContactCollection,
                                                      mGroupCollection);

        //Avatar related
        try {
            // Failure here is tolerated. mAvatarCollection then stays null, and the avatar
            // controller below receives null.
            mAvatarCollection = new FileSystemAvatarCollection(mAppContext);
        }
        catch (IOException e) {
            //Couldn't create the avatar collection - not fatal but can't do much with it
            Log.w(TAG, "Couldn't create avatar collection.");
        }

        //Setup the addresses of the Norverex servers that we know about on the service.
        //These are the addresses we will try if a preferred IP and port have not been set
        //using setPreferredServer(...)
        String[] serverArray = null;
        String servers = mAppContext.getString(R.string.default_client_server);
        // The default server list is separated by ';'. For example "a;b" gives two candidate
        // addresses.
        if (servers != null) {
            serverArray = servers.split(";");
        }

        // On a fresh environment mJswitch is still null here. The new connection is handed to the
        // connector afterwards through setJswitch.
        mDuplexConnector = new NorverexDuplexConnector(mJswitch, new SocketServerConnector());
        mDuplexConnector.setServerAddress(serverArray);
        // The saved host is preferred only when both a host name and a positive port were stored.
        // Otherwise only the default list is used.
        if((hostIP!=null)&&(hostPort>0))
        {
            mDuplexConnector.setPreferredServer(hostIP, String.valueOf(hostPort));
        }
        // Version code and name are joined with a dot. For example, code 42 and name "1.2" give
        // "42.1.2".
        String currentVersion = new StringBuilder().append(pckinfo.versionCode)
                                                   .append(".")
                                                   .append(pckinfo.versionName).toString();

        //Make the connection to the server
        if(sessionRestore) {
            // The restored packet sequence is set before the connection is created with the saved
            // subscriber id, so the resumed session continues the old numbering.
            mDuplexConnector.setPacketSequence(sequenceNumber);
            mJswitch = new JSwitchConnection(currentVersion, true, true, subscriberId);
        }else {
            clearState();
            mJswitch = new JSwitchConnection(currentVersion, true, true);
        }
        //TinyPush support
        if (TinyPushService.isPackageEnabled(mAppContext)) {
            mJswitch.setTinyPushEnabled(true);
            if (TinyPushService.isEnabled(mAppContext) && TinyPushService.isStarted(mAppContext)) {
                TinyPushService.stopTinyPushService(mAppContext);
            }
        }

        PacketFactory packetFactory = new PacketDataFactory();
        mDuplexConnector.setPacketFactory(packetFactory);
        mJswitch.setConnector(mDuplexConnector);
        mDuplexConnector.setJswitch(mJswitch); //feedback from the connector for certain events
        mDuplexConnector.setCompressionHandler(new ZlibCompressionHandler()); //zlib compression support

        //From this point on - the connection needs to be 'attached'
        mJswitch.setPacketFactory(packetFactory);
        mJswitch.setConnector(mDuplexConnector);

        //Set the application type and operator name scraped from the telephony manager
        mJswitch.setAppType("android");
        String operatorName = null;
        // Any failure while reading the operator is only logged. An unset, empty or
        // whitespace-only name ends up as "unknown".
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
            operatorName = telephonyManager.getNetworkOperatorName();
            // An empty network operator name falls back to the SIM operator name.
            if (operatorName == null || operatorName.length() == 0) operatorName = telephonyManager.getSimOperatorName();
            if (operatorName != null) operatorName = operatorName.trim();
        }
        catch (Exception e) {
            //Don't care
            Log.e(TAG, "Getting operator name error.", e);
        }

        if (operatorName == null || operatorName.length() == 0) {
            operatorName = "unknown";
        }

        //Set the carrier type
        mJswitch.setOperator(operatorName);

        //Set the security manager
        mJswitch.setSecurityManager(mSecurityManager);

        //Set the APP ID
        String identifier = mAppContext.getString(R.string.default_app_identifier);
        mJswitch.setAppIdentifier(identifier);

        //Acquire controllers internal to the service
        BridgeController bridgeController = NorverexControllers.getBridgeController();
        MessageController mesgController = NorverexControllers.getMessageController();
        ContactListController contactController = NorverexControllers.getContactListController();
        GroupController groupController = NorverexControllers.getGroupController();
        AvatarController avatarController = NorverexControllers.getAvatarController();

        //Notifier - listens to new messages - may need to raise status bar etc.
        mNotifier = new Notifier(mAppContext);
        mesgController.addMessageListener(mNotifier);

        //Set into the bridge controller
        bridgeController.setBridgeCollection(mBridgeCollection, mBridgeTypeCollection);

        //Set into contact controller the contact collection
        contactController.setContactCollection(mContactCollection);

        //Set into the group controller the group collections
        groupController.setGroupCollections(mGroupCollection, mGroupContactsCollection);

        //And the same for the message controller and its message store
        mesgController.setMessageStore(mMessageStore);

        //Set avatar collection into controller
        avatarController.setAvatarCollection(mAvatarCollection);
        avatarController.setQuickCacheHandler(new BitmapAvatarCacheHandler());
        avatarController.setAvatarFileLocation(mAppContext.getString(R.string.default_avatar_host),
                                               mAppContext.getString(R.string.default_avatar_file));

        mJswitch.setContactProvider(mContactCollection);
        mJswitch.setGroupProvider(groupController);
        mJswitch.setBridgeProvider(bridgeController);

        //Set the switch into each of the local controllers
        mesgController.setJswitch(mJswitch);
        bridgeController.setJswitch(mJswitch);
        contactController.setJswitch(mJswitch);
        groupController.setJswitch(mJswitch);

        HttpProxyController httpProxy = NorverexControllers.getHttpProxyController();


        if (null != httpProxy)
            httpProxy.setJswitch(mJswitch);
        final MyAccountController accountController = NorverexControllers.getMyAccountController();
        accountController.setXpaxUserId("-1");
        accountController.setJswitch(mJswitch);

        // Bit mask of spam filters. With both preferences on, the value is 2 | 4 = 6; with neither
        // on, it is 0.
        int properties = 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);

        //Spam filter flags: 2 = Norverex messages, 4 = bridge messages
        boolean switchNorverexFilter = prefs.getBoolean("spamFilterNorverexPref", false);
        if (switchNorverexFilter)
            properties |= MyAccountController.PROPERTY_NORVEREX_SPAM_FILTER;

        boolean switchBridgeFilter = prefs.getBoolean("spamFilterBridgePref", false);
        if (switchBridgeFilter)
            properties |= MyAccountController.PROPERTY_BRIDGES_SPAM_FILTER;

        //Final touch
        accountController.setProperties(properties);

        //Camera presence check - no camera = no create a group
        if (settings.getInt("camera_present", -1) == -1) {
            try {
	    	Camera cameraDevice = Camera.open();
	    	if (cameraDevice != null) {
	    		cameraDevice.release();
	    		settings.setInt("camera_present", 1);
	    	} else {
	    		settings.setInt("camera_present", 0);
	    	}
            } catch (RuntimeException e) {
                //Camera busy or unavailable - leave unset so the check runs again next start
                Log.w(TAG, "Camera presence check failed.");
            }
        }

        //A locator service that auto updates every time the IP address changes
        //when in semi automatic setting - requires a reference to an initialised pax jswitch
        AndroidCellIdLocator locator_service = new AndroidCellIdLocator(mAppContext);
        // The locator is wired up only when automatic lookup is supported. Otherwise
        // mLocatorService stays null and the account controller receives no locator.
        if (locator_service.supportsAutoLocationLookup()) {
            mLocatorService = locator_service;
            locator_service.setJswitch(mJswitch);
            accountController.setLocator(mLocatorService);

            //Set the initial auto locator mode: 1 = automatic, 3 = disabled
            switch (settings.getInt("location_mode", Locator.DISABLED)) {
                case Locator.AUTO_MODE:
                    accountController.setLocationServiceAutoMode();
                    break;
                case Locator.DISABLED:
                    accountController.setLocationServiceDisabled();
                    break;
                default:
                    break;
            }

            //Load initial ACL settings and apply
            String aclSettings = settings.getString("location_acl", "false:false:false");
            String[] auxAcl = aclSettings.split(":");
            if (auxAcl != null && auxAcl.length >= 3) {
                boolean allowContacts  = Boolean.parseBoolean(auxAcl[0]);
                boolean allowGroups    = Boolean.parseBoolean(auxAcl[1]);
                boolean allowEveryone  = Boolean.parseBoolean(auxAcl[2]);

                accountController.setLocationServiceAccessControl(allowContacts,
                                                                  allowGroups,
                                                                  allowEveryone);
            }

        }
    }


    /**
     * Reads the collections in exactly the order saveState writes them; any change to one must be
     * mirrored in the other. Loaded objects stay in locals and reach the members only when the
     * whole file reads without error.
     */
    private boolean restoreSerialisedData(Context aAppContext, long aSubscriberId) {
        Log.d(TAG, "restoreSerialisedData - subId:" + aSubscriberId);

        boolean bResult = false;

        //Variables local to this method - not the member variables
        //must be assigned if and only if the load succeeds.
        SerializableBridgeCollection bridgeCollection  = null;
        SerializableBridgeTypeCollection bridgeTypeCollection = null;
        SerializableContactCollection contactCollection = null;
        SerializableGroupCollection groupCollection = null;
        SerializableGroupContactsCollection groupContactsCollection = null;
        SerializableSecurityManager securityManager  = null;

        //Acquire my account controller to hold extended profile information as necessary
        MyAccountController myAccount = NorverexControllers.getMyAccountController();

        if (aAppContext != null && myAccount != null) {
            ObjectInputStream inStream = null;
            try {
                inStream = new ObjectInputStream(aAppContext.openFileInput(PERSISTENCE_FILE_NAME));
                bridgeCollection  = (SerializableBridgeCollection)inStream.readObject();
                bridgeTypeCollection  = (SerializableBridgeTypeCollection)inStream.readObject();
                // The contact collection is not read with readObject. It is rebuilt around the
                // freshly read bridge collection and then filled from the stream.
                contactCollection = new SerializableContactCollection(bridgeCollection);
                contactCollection.readCollection(inStream);
                groupCollection = (SerializableGroupCollection)inStream.readObject();
                groupContactsCollection = (SerializableGroupContactsCollection)inStream.readObject();
                securityManager = (SerializableSecurityManager)inStream.readObject();

                //Extended profile, mutable - held
                ContactExtendedProfile extProfile = SerializableUtils.readExtendedProfile(inStream);

                //Attempt and set the own contact back into MyAccountController, with
                //the extended profile this time
                ContactData ownContact = contactCollection.getContact(aSubscriberId);
                // A missing own contact is only logged. The restore still counts as successful,
                // and null is set into the account controller.
                if (ownContact != null) {
                    ownContact.setExtendedProfile(extProfile);
                } else {
                    Log.e(TAG, "Failed to find own contact information.");
                }
                myAccount.setContactData(ownContact);

                bResult = true;
            } catch (FileNotFoundException fileNotFoundException) {
                Log.e(TAG, "restoreState", fileNotFoundException);
            } catch (IOException ioex) {
                Log.e(TAG, "restoreState", ioex);
            }
            catch (ClassNotFoundException cnfe) {
                Log.e(TAG, "restoreState", cnfe);
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException closeException) {
                        Log.e(TAG, "restoreState - Stream close", closeException);
                    }
                }
            }

            //On successful restore - store
            if (bResult) {
                mBridgeCollection  = bridgeCollection;
                mBridgeTypeCollection = bridgeTypeCollection;
                mContactCollection = contactCollection;
                mGroupCollection = groupCollection;
                mGroupContactsCollection = groupContactsCollection;
                mSecurityManager = securityManager;
                Log.d(TAG, "restoreCollections - Collections restored.");
            } else {

                //If the restore fails - ensure objects are in a cleared state that
                //they started in, after all the originals may have already been used
                //in the normal state of operation
                if (bridgeCollection != null) {
                    bridgeCollection.clear();
                }

                if (bridgeTypeCollection != null) {
                    bridgeTypeCollection.clear();
                }

                if (contactCollection != null) {
                    contactCollection.removeAll();
                }

                if (groupContactsCollection != null) {
                    groupContactsCollection.clearAll();
                }

                Log.d(TAG, "restoreCollections - Failed to restore collections.");
            }
        }

        return bResult;
    }

    /**
     * Clear out all saved state in terms of subscriber id, packet seq etc
     */

    void clearState() {
        Log.d(TAG, "clearState");
        NorverexSettings settings = ((NorverexApplication)mAppContext).getSettings();
        settings.setLong("subscriber_id", -1);
        settings.setInt("sequence_number", -1);
        settings.setLong("sessision_save_time", -1);
        settings.setString("sessision_host_name", null);
        settings.setString("sessision_host_port", null);
        //also reset the saved online status to offline
        settings.setInt("online_status",OnlineConstants.STATUS_OFFLINE.getServerValue());
    }

    /**
     * Prepare the environment to exit the application layer.
     */
    public void prepareToExit(Context aAppContext) {
        //Unhook authentication controller from the connection
        MyAccountController controller = NorverexControllers.getMyAccountController();
        // Without an account controller, nothing here runs: no sign-out and no state handling.
        if (controller != null) {
            controller.setLocator(null);

            if (mNotifier != null) {
                NorverexControllers.getMessageController().removeMessageListener(mNotifier);
                mNotifier = null;
            }

            //For persistent client environments - handle any maintenance of state in
            //terms of subscriber, packet seq etc in this part.
            NorverexSettings settings = ((NorverexApplication)mAppContext).getSettings();
            // Session state is kept only for a persistent environment that is currently online.
            // Every other case signs out and clears the saved state.
            if (mEnvironmentPersistent && controller.isOnline()) {

                //store the host name and port used to connect to successfully
                try {
                    SocketServerConnector connector = null;

                    if (mDuplexConnector != null) {
                        // If the connector is of another type, the ClassCastException is logged
                        // and no host is stored. The rest of the exit sequence still runs.
                        connector = (SocketServerConnector)mDuplexConnector.getConnector();
                    }

                    if (connector != null) {
                        //store the host name and port used to connect to successfully
                        settings.setString("sessision_host_name", connector.getHostName());
                        settings.setInt("sessision_host_port", connector.getPort());
                    }
                }
                catch(ClassCastException e) {
                    Log.e(TAG, "prepareToExit", e);
                }

                //For a logged in client - read the stored login details to hand over to tinypush
                String username = settings.getString("username", null);
                String passwordEncrypted = settings.getString("password", null);
                String password = null;

                // The password is decrypted only when a non-empty value is stored. Otherwise it is
                // passed to TinyPush as null.
                if (!TextUtils.isEmpty(passwordEncrypted)) {
                    password = PasswordCrypto.decrypt(passwordEncrypted);
                }

                boolean tinyPushEnabled = TinyPushService.isEnabled(aAppContext);

                // 72 h = 259200 s with TinyPush, otherwise 1 h = 3600 s. This must match the
                // timeout saveState uses for the expiry deadline.
                int sessionTimeoutSecs = tinyPushEnabled ? 72 * 60 * 60 : 60 * 60;

                OnlineConstants.OnlineStatus onlineStatus = controller.getOnlineStatus();
                //save the last online status of the user
                settings.setInt("online_status", onlineStatus.getServerValue());

                //save state and sign out
                if (!saveState(aAppContext)) {
                    clearState();
                    tinyPushEnabled = false;
                }

                /**
                 * Sign out, telling the server how long the session should be kept alive.
                 */
                controller.signOut(sessionTimeoutSecs);

                /**
                 * Start tinypush service from a user state of online.
                 */
                if (tinyPushEnabled) {
                    TinyPushService.setLoginInfo(aAppContext, username, password);

                    // TinyPush is started only when the device has a network connection.
                    boolean isOnline = Generic.isNetworkConnected(aAppContext);
                    if (isOnline) {
                        boolean isNetworkAvailable = Generic.isNetworkConnected(aAppContext);
                        if (isNetworkAvailable) {
                            TinyPushService.startTinyPushService(aAppContext, onlineStatus, sessionTimeoutSecs);
                        }
                    }
                }
            }
            else {
                //Sign out and clear state details as they will not be valid
                //on next load.
                controller.signOut();
                clearState();
            }
        }
    }

    /**
     * Save state as necessary back to the service
     */
    private boolean saveState(Context aAppContext) {

        Log.d(TAG, "saveState");

        boolean bResult = false;
        ObjectOutputStream outStream = null;
        if (aAppContext == null)
            return bResult;

        try {
            // MODE_PRIVATE overwrites any earlier file, so each save replaces the previous
            // session.
            outStream = new ObjectOutputStream(aAppContext.openFileOutput(PERSISTENCE_FILE_NAME, Context.MODE_PRIVATE));
            outStream.writeObject(mBridgeCollection);
            outStream.writeObject(mBridgeTypeCollection);
            //Yes this is ugly but as a result of abstraction and the dependency chain you would have
            //to implement a pretty messy and ambiguous interface hierarchy for nullable facets otherwise
            SerializableContactCollection contacts = (SerializableContactCollection)mContactCollection;
            contacts.writeCollection(outStream);
            outStream.writeObject(mGroupCollection);
            outStream.writeObject(mGroupContactsCollection);
            outStream.writeObject(mSecurityManager);

            //Get own profile data and store if necessary
            MyAccountController myAccount = NorverexControllers.getMyAccountController();
            ContactData ownContact = (myAccount != null) ? myAccount.getContactData() : null;
            ContactExtendedProfile extProfile = (ownContact != null) ? ownContact.getExtendedProfile() : null;

            SerializableUtils.writeExtendedProfile(outStream, extProfile);
            // Needs mJswitch and mDuplexConnector to be non-null, so this must run before destroy
            // clears them.
            long sId = mJswitch.getSubscriberId();
            int pSeq = mDuplexConnector.getPacketSequence();
            NorverexSettings settings = ((NorverexApplication)mAppContext).getSettings();
            settings.setLong("subscriber_id", sId);
            settings.setInt("sequence_number", pSeq);
            int sessionTimeoutSecs = TinyPushService.isEnabled(aAppContext) ? 72 * 60 * 60 : 60 * 60;
            // Expiry is saved as a deadline. For example, with TinyPush 259200 * 1000 = 259200000
            // ms is added, which still fits in an int before being widened to long.
            long session_save_time = System.currentTimeMillis() + sessionTimeoutSecs * 1000;
            settings.setLong("sessision_save_time", session_save_time);

            Log.d(TAG, String.format("saveState()- SubID(%d), SeqNmb(%d), ExpTime(%d)", sId, pSeq, session_save_time));
            bResult = true;

        } catch (FileNotFoundException fileNotFoundException) {
            Log.e(TAG, "saveState", fileNotFoundException);
        } catch (IOException ioex) {
            Log.e(TAG, "saveState", ioex);
        } finally {
            //Close the stream - if possible
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException closeException) {
                    Log.e(TAG, "saveState - Close stream", closeException);
                }
            }

            //On failure - remove collection file
            if (!bResult) {
                // A failed save removes the file so a partly written collection is never read
                // back.
                aAppContext.deleteFile(PERSISTENCE_FILE_NAME);
            }
            else {
                Log.d(TAG, "Saved successfully");
            }
        }

        return bResult;
    }

    /** Do not call this method before {@link NorverexEnvironment#prepareToExit(Context)}. */
    public void destroy() {
        //We are pretty much done with the service at this stage so start
        //clearing out the reference to more important objects/resources
        //potentially held by external controllers.
        if (mJswitch != null) {
            // The connection is closed first, before the collections it uses are emptied.
            mJswitch.closeConnection();
            mJswitch = null;
        }

        if (mLocatorService != null) {
            mLocatorService.close();
            mLocatorService = null;
        }

        if (mGroupContactsCollection != null) {
            mGroupContactsCollection.clearAll();
            mGroupContactsCollection = null;
        }

        if (mGroupCollection != null) {
            mGroupCollection.clear();
            mGroupCollection = null;
        }

        if (mContactCollection != null) {
            mContactCollection.removeAll();
            mContactCollection = null;
        }

        if (mBridgeTypeCollection != null) {
            mBridgeTypeCollection.clear();
            mBridgeTypeCollection = null;
        }

        if (mBridgeCollection != null) {
            mBridgeCollection.clear();
            mBridgeCollection = null;
        }

        // Closing the helper closes the database that the message store was given in initialise.
        if (mDBOpenHelper != null) {
            mDBOpenHelper.close();
            mDBOpenHelper = null;
        }

        //Destroy the single avatar controller instance
        AvatarController.getInstance().destroy();

    }

    /**
     * Expected to be one of EXIT_DISABLE, EXIT_ON_BACKGROUND or EXIT_FORCE. The value is stored as
     * given and not checked.
     */
    void setExitable(int aExitingCode) {
        Log.d("Norverex", "setExitable:" + aExitingCode);
        mExitingTask = aExitingCode;
    }

    int getExitable() {
        return mExitingTask;
    }

    /**
     * When false, prepareToExit always signs out and clears the saved session, even while online.
     */
    void setPersistent(boolean aPersistent) {
        mEnvironmentPersistent = aPersistent;
    }
}
