package com.melmelia.norverex.controller;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.integration.BridgeIntegrationListener;
import com.melmelia.norverex.integration.LoginListener;
import com.melmelia.norverex.integration.jswitch.BridgeProvider;
import com.melmelia.norverex.integration.jswitch.JSwitchConnection;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.bridge.BridgeCollection;
import com.melmelia.norverex.model.bridge.BridgeField;
import com.melmelia.norverex.model.bridge.BridgeObserver;
import com.melmelia.norverex.model.bridge.BridgeType;
import com.melmelia.norverex.model.bridge.BridgeTypeCollection;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The controller is responsible for bridge communication with the outside
 * environment
 * 
 * A bridge is a term used for an object that represent a connection to another
 * service such as AIM, MSN, LJ, Twitter ....
 * <p>
 * The interface consists of two parts, a listener to notify about bridge
 * creation / destruction or toggle, and an observer interface for changes in
 * individual bridge properties such as status message, nickname, status
 * 
 */
public class BridgeController extends NorverexController implements BridgeProvider {

    /**
     * The tag to use for logging purposes
     */
    private final static String TAG = "BridgeController"; //$NON-NLS-1$  

    /**
     * The instance of the BridgeController. The class is designed to be a
     * singleton.
     */
    private static BridgeController instance = new BridgeController();

    /**
     * A mapping between the bridge fields request index and BridgeType. It is
     * used to temporary store bridge type while waiting for the response to
     * bridge fields request. After response is received pair is removed
     */
    private Hashtable mBridgeTypeRegister = new Hashtable();

    /**
     * Listeners are held only through weak references, so a caller must keep its own strong
     * reference or the listener is dropped silently.
     */
    private ControllerListenerManager mControllerListeners = new ControllerListenerManager();

    /**
     * Stays null until setBridgeCollection is called. The getters check for null, but storeBridge,
     * setBridgeEnabled and the status updates use it directly, so it must be set before bridges
     * arrive.
     */
    private BridgeCollection mBridgeCollection = null;

    private BridgeTypeCollection mBridgeTypeCollection = null;

    private ObserversManager mBridgeObservers = new ObserversManager();

    private PrivateIntegrationListener mBridgeIntegrationListener = new PrivateIntegrationListener();

    /**
     * Set by requestBridgeFields. Cleared by registerBridgeFields, cancelRegistration, bridgeOn,
     * and by bridgeReceived when the bridge type is known.
     */
    private boolean isRegisteringBridge = false;

    private PrivateLoginListener mLoginListener = new PrivateLoginListener();

    /**
     * The constructor is set to private to conform to the singleton pattern
     */
    private BridgeController() {

    }

    /**
     * Eager singleton created at class load. Every caller shares one instance and its single
     * connection.
     */
    public static BridgeController getInstance() {
        return instance;
    }

    public void addBridgeListener(BridgeListener listener) {
        mControllerListeners.addControllerListener(listener);
    }

    public void removeBridgeListener(BridgeListener listener) {
        mControllerListeners.removeControllerListener(listener);
    }

    private void notifyListenersAllBridgesRemoved() {

        ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {
            @Override
            public boolean performAction(Object aListener) {
                ((BridgeListener)aListener).allBridgesRemoved();
                return true;
            }
        };
        mControllerListeners.performListenerAction(action);
    }

    private void notifyListenersBridgeRemoved(final long aBridgeId) {
        ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {
            @Override
            public boolean performAction(Object aListener) {
                ((BridgeListener)aListener).bridgeRemoved(aBridgeId);
                return true;
            }
        };
        mControllerListeners.performListenerAction(action);

    }

    private void notifyListenersBridgeToggled(final Bridge aBridge, final boolean aState) {
        ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {
            @Override
            public boolean performAction(Object aListener) {
                ((BridgeListener)aListener).bridgeToggled(aBridge, aState);
                return true;
            }
        };
        mControllerListeners.performListenerAction(action);
    }

    /**
     * In case a bridge is created it notifies the listeners that it is received
     * 
     * @param aBridge
     *            The received bridge
     */
    private void notifyListenersBridgeReceived(final Bridge aBridge) {
        ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {
            @Override
            public boolean performAction(Object aListener) {
                ((BridgeListener)aListener).bridgeReceived(aBridge);
                return true;
            }
        };
        mControllerListeners.performListenerAction(action);
    }

    private void notifyListenersBridgeFieldsReceived(final BridgeType aType, final Vector aFields) {

        ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {
            @Override
            public boolean performAction(Object aListener) {
                ((BridgeListener)aListener).bridgeFieldsRecieved(aType, aFields);
                return true;
            }
        };
        mControllerListeners.performListenerAction(action);

    }

    /**
     * Adds an observer for the specified bridge id
     * 
     * @param aBridgeId
     *            The ID of the bridge to observe
     * @param aObserver
     *            The observer
     */
    public void addBridgeObserver(long aBridgeId, BridgeObserver aObserver) {
        // Negative ids are ignored. Observers are keyed by the boxed id, so the same observer can
        // watch several bridges.
        if (aObserver != null && aBridgeId >= 0L) {
            Long key = new Long(aBridgeId);
            mBridgeObservers.addObserver(key, aObserver);
        }
    }

    /**
     * Removes an observer for the specified bridge id.
     * 
     * Will do nothing if the observer is not found.
     * 
     * @param aBridgeId
     *            The ID of the bridge
     * @param aObserver
     *            The observer
     */
    public void removeBridgeObserver(long aBridgeId, BridgeObserver aObserver) {
        if (aObserver != null && aBridgeId >= 0L) {
            Long key = new Long(aBridgeId);
            mBridgeObservers.removeObserver(key, aObserver);
        }
    }

    /**
     * Remove the observer from all bridge observer lists.
     * 
     * @param aObserver
     *            The observer
     */
    public void removeBridgeObserver(BridgeObserver aObserver) {
        if (aObserver != null) {
            mBridgeObservers.removeObserver(aObserver);
        }
    }

    /**
     * Notifies all observers observing the same bridge ID about the bridge
     * update
     * 
     * @param aBridge
     *            The updated bridge
     */
    private void notifyObserversBridgeUpdated(final Bridge aBridge) {
        // Uses the same id rule as addBridgeObserver, so a bridge with a negative id never reaches
        // observers.
        if (aBridge != null && aBridge.getId() >= 0L) {

            ObserversManager.ObserverAction action = new ObserversManager.ObserverAction() {
                @Override
                public boolean performAction(Object aObserver) {
                    ((BridgeObserver)aObserver).bridgeUpdate(aBridge);
                    return true;
                }
            };

            Long key = new Long(aBridge.getId());
            mBridgeObservers.performObserverAction(key, action);
        }
    }

    /**
     * Only asks the server to delete the bridge. Local removal and listener notification happen
     * later, in bridgeRemoved, when the server confirms.
     */
    public void unregisterBridge(Bridge bridge) {
        if (bridge != null) {
            jswitch.sendDeleteBridge(bridge.getId());
        }
    }

    /**
     * Both listeners are attached to the new connection. Passing null only clears the connection
     * and registers nothing.
     */
    public void setJswitch(JSwitchConnection jswitch) {
        super.setJswitch(jswitch);
        if (jswitch != null) {
            jswitch.addBridgeIntegrationListener(this.mBridgeIntegrationListener);
            jswitch.addLoginListener(this.mLoginListener);
        }
    }

    /**
     * The server request index is the key that bridgeFieldsReceived uses to find the type again.
     * bridgeType must not be null.
     */
    public void requestBridgeFields(BridgeType bridgeType) {
        this.isRegisteringBridge = true;
        // the reply's lookup (Hashtable.remove) waits on this lock until the type is registered
        synchronized (mBridgeTypeRegister) {
            long index = this.jswitch.sendBridgeFieldsRequest(bridgeType.getId());
            mBridgeTypeRegister.put(new Long(index), bridgeType);
        }
    }

    @Override
    public Bridge getBridge(long bridgeId) {
        Bridge bridge = null;
        if (this.mBridgeCollection != null) {
            bridge = this.mBridgeCollection.get(bridgeId);
        }
        return bridge;
    }

    /**
     * Never returns null. An unset or empty collection gives a zero-length array, so callers can
     * loop without checks.
     */
    public Bridge[] getSubscribedBridges() {
        Bridge[] bridgesArray = null;
        if (this.mBridgeCollection != null) {
            bridgesArray = this.mBridgeCollection.toArray();
        }

        if (bridgesArray == null) {
            bridgesArray = new Bridge[0];
        }
        return bridgesArray;
    }

    /**
     * The bridge must exist locally, because it is dereferenced without a check. Enabling an
     * offline bridge shows CONNECTING until the server confirms with bridgeOn. Otherwise it shows
     * ONLINE at once.
     */
    public void setBridgeEnabled(long bridgeId, boolean enable) {
        Bridge bridge = getBridge(bridgeId);
        OnlineConstants.OnlineStatus status;
        if (enable) {
            turnBridgeOn(bridge);
            if (bridge.isOffline()) {
                status = OnlineConstants.STATUS_CONNECTING;
            }
            else {
                status = OnlineConstants.STATUS_ONLINE;
            }

        }
        else {
            turnBridgeOff(bridge);
            status = OnlineConstants.STATUS_OFFLINE;
        }
        // Observers are told only when the computed status differs from the stored one.
        if (!status.equals(bridge.getStatus())) {
            bridge.setStatus(status);
            this.mBridgeCollection.update(bridge);
            notifyObserversBridgeUpdated(bridge);
        }
    }

    /**
     * Bring up a bridge from the server (a bridge on).
     * 
     * If the bridge is offline it is enabled, otherwise its presence is set
     * online.
     * 
     * @param bridge
     *            The bridge to be toggled on
     */
    private void turnBridgeOn(Bridge bridge) {
        if (bridge != null) {
            long bridgeId = bridge.getId();
            // If bridge is offline transition it to online
            if (bridge.isOffline()) {
                this.jswitch.sendBridgeEnabled(bridgeId);
            }
            else {
                // The bridge has been visible in bridge list but was
                // disabled.
                // Set the presence online for it to stop showing
                // "bridge disabled" message in the chat window
                this.jswitch.sendBridgePresence(bridgeId, OnlineConstants.STATUS_ONLINE);
            }
        }
    }

    /**
     * Take down a bridge from the server (a bridge down).
     * 
     * @param bridge
     *            The bridge to be toggled off
     */
    private void turnBridgeOff(Bridge bridge) {
        // A bridge that is already offline sends nothing to the server.
        if (bridge != null && !bridge.isOffline()) {
            this.jswitch.sendBridgeDisabled(bridge.getId());
        }
    }

    /**
     * The presence is sent even if the bridge is not known locally. Local state and observers
     * change only for a known bridge whose status actually differs.
     */
    public void setOnlineStatus(long bridgeID, OnlineConstants.OnlineStatus status) {
        if (status != null) {
            this.jswitch.sendBridgePresence(bridgeID, status);

            Bridge bridge = getBridge(bridgeID);
            if (bridge != null && !status.equals(bridge.getStatus())) {
                bridge.setStatus(status);
                this.mBridgeCollection.update(bridge);
                notifyObserversBridgeUpdated(bridge);
            }

        }
    }

    /**
     * Sets the identity of the bridge.
     * 
     * @param bridgeId
     *            The idetifier of the bridge to change the identity
     * @param nickname
     *            the new nickname
     * @param statusMessage
     *            the new status message
     */
    public void setIdentity(long bridgeId, String nickname, String statusMessage) {

        // Only the case where both values are empty strings is refused. A single empty value, or
        // null values, are still sent.
        if ("".equals(nickname) && "".equals(statusMessage)) {
            Log.w(TAG, "Tried to set nickname and status with null data. This would have resulted in bridge unregister!");
        }
        else {
            this.jswitch.sendBridgeIdentity(bridgeId, nickname, statusMessage);
            Bridge bridge = getBridge(bridgeId);
            if (bridge != null) {
                String oldValue = bridge.getNickname();
                String compareStr = nickname != null ? nickname : oldValue;

                boolean bUpdate = compareStr != null && !compareStr.equals(oldValue);

                if (bUpdate) {
                    bridge.setNickname(nickname);
                }

                oldValue = bridge.getStatusMessage();
                compareStr = statusMessage != null ? statusMessage : oldValue;
                bUpdate |= (compareStr != null && !compareStr.equals(oldValue));
                if (bUpdate) {
                    bridge.setStatusMessage(statusMessage);
                }

                if (bUpdate) {
                    this.mBridgeCollection.update(bridge);
                    notifyObserversBridgeUpdated(bridge);
                }
            }
        }
    }

    public void cancelRegistration() {
        this.jswitch.sendBridgeRegisterAbort();
        isRegisteringBridge = false;
    }

    /**
     * A null default value is sent as an empty string, so every field appears in the request. If
     * two fields share a server name, the later one overwrites the earlier.
     */
    public void registerBridgeFields(BridgeType bridgeType, Vector bridgeFields) {

        Hashtable fields = new Hashtable();
        for (int i = 0; i < bridgeFields.size(); i++) {
            BridgeField field = ((BridgeField)bridgeFields.elementAt(i));
            String value = field.getFieldDefaultValue();
            if (value == null) {
                value = "";
            }
            fields.put(field.getServerFieldName(), value);
        }

        this.jswitch.sendBridgeFieldsRegister(fields, bridgeType.getId());
        isRegisteringBridge = false;
    }

    /**
     * Called when the logout operation is run on the server.
     * 
     * @param aSessionAlive
     *            true if we are signing out after suspend of the application is
     *            requested. It can be used to determine if a server query after
     *            the login should be performed.
     */
    @Override
    void signedOut(boolean aSessionAlive) {
        // When the session is kept alive, as on suspend, the bridges are kept so they need not be
        // fetched again after login.
        if (!aSessionAlive) {
            /**
             * The user has signed out. Delete all bridges
             */

            clearAllBridges();
        }
    }

    /**
     * Listeners receive allBridgesRemoved even if no collection was ever set.
     */
    private void clearAllBridges() {
        // Delete the bridge collection
        if (this.mBridgeCollection != null) {
            this.mBridgeCollection.clear();
        }

        notifyListenersAllBridgesRemoved();

    }

    /**
     * Invoked when we start getting OutOfMemoryError exceptions
     */
    @Override
    void handleOutOfMemory() {
        // Do nothing for the time being
    }

    /**
     * Unlike getSubscribedBridges, this returns null rather than an empty array when no type
     * collection is set.
     */
    public BridgeType[] getAvailableBridgeTypes() {
        return this.mBridgeTypeCollection != null ? this.mBridgeTypeCollection.toArray() : null;
    }

    public BridgeType getSupportedBridgeType(int bridgeTypeId) {
        return this.mBridgeTypeCollection != null ? this.mBridgeTypeCollection.get(bridgeTypeId) : null;
    }

    public boolean isRegisteringBridge() {
        return this.isRegisteringBridge;
    }

    /**
     * Until this is called, bridge lookups return null and received bridges cannot be stored.
     */
    public void setBridgeCollection(BridgeCollection collectionManager, BridgeTypeCollection aTypeCollection) {
        this.mBridgeCollection = collectionManager;
        this.mBridgeTypeCollection = aTypeCollection;
    }

    public boolean checkFacebookAuthorisationKey(String url) {
        return this.jswitch.checkFacebookAuthorisationKey(url);
    }

    public boolean sendFacebookAuthorisationKey() {
        return this.jswitch.sendFacebookAuthorisationKey();
    }

    /**
     * Private bridge integration listener
     */
    private class PrivateIntegrationListener implements BridgeIntegrationListener {

        /**
         * Stores all the bridges that cannot be processed (if any) because the
         * supported bridge type list has not been downloaded yet
         */
        private Vector bridgesToBeProcessed = new Vector();

        /**
         * The id here is the request index returned by sendBridgeFieldsRequest. Removing it
         * consumes the mapping, and an unknown index passes a null type to listeners.
         */
        @Override
        public void bridgeFieldsReceived(long requestId, Vector bridgeFields) {
            BridgeType bridge = (BridgeType)BridgeController.this.mBridgeTypeRegister.remove(new Long(requestId));
            notifyListenersBridgeFieldsReceived(bridge, bridgeFields);
        }

        /**
         * The contact controller may be unavailable, in which case contacts are left as they are.
         */
        private void removeBridgeContacts(long aBridgeId) {
            ContactListController controller = ContactListController.getInstance();
            if (controller != null) {
                controller.removeBridgeContacts(aBridgeId);
            }
        }

        /**
         * Contacts are removed first, so listeners told of the removal no longer see the bridge's
         * contacts.
         */
        @Override
        public void bridgeRemoved(long aBridgeId) {
            removeBridgeContacts(aBridgeId);
            if (mBridgeCollection != null) {
                mBridgeCollection.remove(aBridgeId);
            }
            notifyListenersBridgeRemoved(aBridgeId);
        }

        /**
         * An unknown id is only logged. Observers and the toggle listeners are notified only if
         * the error message or the status actually changed.
         */
        @Override
        public void bridgeOff(long bridgeId, String message) {
            Bridge bridge = getBridge(bridgeId);

            if (bridge != null) {
                removeBridgeContacts(bridgeId);

                boolean bUpdated = false;
                String oldValue = bridge.getErrorMessage();
                String compareStr = message != null ? message : oldValue;
                if (compareStr != null && !compareStr.equals(oldValue)) {
                    bridge.setErrorMessage(message);
                    bUpdated = true;
                }

                OnlineConstants.OnlineStatus status = OnlineConstants.STATUS_OFFLINE;
                if (!status.equals(bridge.getStatus())) {
                    bridge.setStatus(status);
                    bUpdated = true;
                }
                if (bUpdated) {
                    mBridgeCollection.update(bridge);
                    notifyObserversBridgeUpdated(bridge);
                    notifyListenersBridgeToggled(bridge, false);
                }
            }
            else {
                Log.e(TAG, "bridgeOff - Failed to find bridge for id:" + bridgeId);
            }
        }

        /**
         * Listeners always get the toggle for a known bridge, while observers hear only of a real
         * status change. The registering flag is cleared even when the id is unknown.
         */
        @Override
        public void bridgeOn(long bridgeId) {
            Bridge bridge = getBridge(bridgeId);
            if (bridge != null) {
                removeBridgeContacts(bridgeId);
                notifyListenersBridgeToggled(bridge, true);
                if (!OnlineConstants.STATUS_ONLINE.equals(bridge.getStatus())) {
                    bridge.setStatus(OnlineConstants.STATUS_ONLINE);
                    mBridgeCollection.update(bridge);
                    notifyObserversBridgeUpdated(bridge);
                }
            }
            else {
                Log.e(TAG, "bridgeOn - Failed to find a bridge for id:" + bridgeId);
            }
            // Set the new flag to false if we are waiting for bridge
            isRegisteringBridge = false;
        }

        /**
         * Stores the bridge or merges it into the already stored one
         * 
         * @param aBridge
         *            The updated bridge
         */
        private void storeBridge(Bridge aBridge) {

            // An existing bridge absorbs the new data through merge, and the stored instance is
            // kept. This keeps references already held by observers and listeners current.
            if (aBridge == null) {
                Log.e(TAG, "storeBridge - One of the parameters is invalid.");
                return;
            }

            boolean isUpdate = false;
            boolean bUpdateInStorage = false;

            Bridge alreadyStored = mBridgeCollection.get(aBridge.getId());

            if (alreadyStored != null) {
                isUpdate = true;
                bUpdateInStorage = alreadyStored.merge(aBridge);
                aBridge = alreadyStored;
            }

            // An enabled bridge that is not online is brought up at once. Its status is CONNECTING
            // if it is fully offline, and ONLINE otherwise.
            if (aBridge.isEnabled() && !aBridge.isOnline()) {
                // The bridge is enabled but not online. Turn it on
                turnBridgeOn(aBridge);

                // also set status ONLINE or CONNECTING depending on whether
                // the bridge is offline
                aBridge.setStatus(aBridge.isOffline() ? OnlineConstants.STATUS_CONNECTING : OnlineConstants.STATUS_ONLINE);

            }

            // A new bridge goes to listeners as bridgeReceived. An existing one goes to observers,
            // and only when merge reported a change.
            if (!isUpdate) {
                mBridgeCollection.put(aBridge);
                notifyListenersBridgeReceived(aBridge);
            }
            else if (bUpdateInStorage) {
                mBridgeCollection.update(aBridge);
                notifyObserversBridgeUpdated(aBridge);
            }
        }

        /**
         * A bridge whose type is not known yet is held back, and the registering flag stays set,
         * until a supported-type list containing that type arrives.
         */
        @Override
        public void bridgeReceived(Bridge aBridge) {
            if (aBridge != null) {
                // Find the corresponding bridge type

                BridgeType bridgeType = null;
                if (BridgeController.this.mBridgeTypeCollection != null) {
                    bridgeType = BridgeController.this.mBridgeTypeCollection.get(aBridge.getBridgeTypeId());

                }
                if (bridgeType == null) {
                    // Processed once the supported bridge types are received
                    bridgesToBeProcessed.addElement(aBridge);
                }
                else {
                    // Set the new flag to false if we are waiting for bridge
                    BridgeController.this.isRegisteringBridge = false;
                    storeBridge(aBridge);
                }
            }
        }

        @Override
        public void listOfSupportedBridgesReceived(Hashtable aSupportedBridges) {
            if (aSupportedBridges != null) {
                // An empty list, or an unset type collection, leaves the pending bridges waiting.
                if (BridgeController.this.mBridgeTypeCollection != null && !aSupportedBridges.isEmpty()) {
                    synchronized (BridgeController.this.mBridgeTypeCollection) {
                        Enumeration supportedBridgesEnum = aSupportedBridges.elements();
                        try {
                            while (supportedBridgesEnum.hasMoreElements()) {
                                BridgeType bridgeType = (BridgeType)supportedBridgesEnum.nextElement();
                                int bridgeTypeId = bridgeType.getId();
                                BridgeType storedType = BridgeController.this.mBridgeTypeCollection.get(bridgeTypeId);
                                // An existing type is replaced, not merged, so the server's latest
                                // definition wins.
                                if (storedType != null) {
                                    // The type is already saved. Remove and
                                    // afterwards re-add it
                                    BridgeController.this.mBridgeTypeCollection.remove(bridgeTypeId);
                                }
                                BridgeController.this.mBridgeTypeCollection.put(bridgeType);
                            }
                        }
                        catch (ClassCastException e) {
                            // A bad element stops the loop. Types stored before it are kept, and
                            // the pending bridges are still processed.
                            Log.e(TAG, "listOfSupportedBridgesReceived", e);
                        }
                    }

                    synchronized (bridgesToBeProcessed) {

                        // The loop runs backwards so removeElementAt does not shift entries that
                        // have not been visited yet. Bridges whose type is still missing stay
                        // queued for the next list.
                        for (int index = bridgesToBeProcessed.size() - 1; index >= 0; index--) {
                            Bridge bridge = (Bridge)bridgesToBeProcessed.elementAt(index);
                            BridgeType brigeType = BridgeController.this.mBridgeTypeCollection.get(bridge.getBridgeTypeId());
                            if (brigeType == null) {
                                // The received type info does not contain
                                // the desired type
                                Log.e(TAG, "listOfSupportedBridgesReceived - Not bridge type stored for the bridge:" + bridge.toString());
                            }
                            else {
                                bridgesToBeProcessed.removeElementAt(index);
                                storeBridge(bridge);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Listens to jswitch login events and disconnect event in particular.
     * <p>
     * When connection is dropped it takes down all bridges as the client has no
     * way of knowing that.
     * <p>
     * 
     */
    private class PrivateLoginListener implements LoginListener {

        /**
         * Status is changed only locally, and no server message is sent. Only observers are
         * notified, not bridge listeners.
         */
        @Override
        public void connectionLost() {
            // Mark all bridges as offline
            Bridge[] allBridges = BridgeController.this.getSubscribedBridges();
            for (int i = 0; i < allBridges.length; i++) {
                Bridge bridge = allBridges[i];
                if (!OnlineConstants.STATUS_OFFLINE.equals(bridge.getStatus())) {
                    bridge.setStatus(OnlineConstants.STATUS_OFFLINE);
                    BridgeController.this.mBridgeCollection.update(bridge);
                    notifyObserversBridgeUpdated(bridge);
                }
            }

        }

        @Override
        public void ghosted() {

        }

        @Override
        public void logonFailed(String errorMessage) {

        }

        @Override
        public void logonSuccess(OnlineConstants.OnlineStatus logonStatus) {

        }

        @Override
        public void newSession(boolean isResuming) {
            // A resumed session keeps the current bridges. A fresh session drops them all, since
            // the server will send them again.
            if (!isResuming) {
                clearAllBridges();
            }
        }

        @Override
        public void signedOut() {

        }

        @Override
        public void newVersionAvailable(String version, String url, String desc, boolean isMandatory) {
        }
    }
}
