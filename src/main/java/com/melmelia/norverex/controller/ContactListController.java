package com.melmelia.norverex.controller;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.ContactStateConstants;
import com.melmelia.norverex.constants.GroupAdminConstants;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.integration.ContactIntegrationListener;
import com.melmelia.norverex.integration.GroupIntegrationListener;
import com.melmelia.norverex.integration.LoginListener;
import com.melmelia.norverex.integration.jswitch.JSwitchConnection;
import com.melmelia.norverex.model.ContactableObserver;
import com.melmelia.norverex.model.HashtableEntry;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.contact.ContactCollection;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.group.GroupContactsCollection;
import com.melmelia.norverex.model.group.GroupData;
import com.melmelia.norverex.util.MemoryListener;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class - by using the controller properties - fulfills the function of presenting the client to some real data that it would like to see.
 * Additionally this class is capable of retrieving contact details on demand of certain client objects.
 *
 */
public class ContactListController extends NorverexController implements MemoryListener {

    /** Class tag. */
    private static final String TAG = "ContactListController";

    /** Singleton instance of the controller. */
    private static final ContactListController instance = new ContactListController();


    /** Listener objects that prefer to be informed about changes to the contact list are registered here. */
    private static final ControllerListenerManager mControllerListeners = new ControllerListenerManager();

    /** The collection to be used as the storage for contact data. */
    private ContactCollection mContactsCollection;

    /** Observer objects that are interested in contact updates are registered here. */
    private ObserversManager mContactObservers = new ObserversManager();


    //don't allow instantiation
    /** Create a new instance of the ContactListController. */
    private ContactListController() {}

    /**
     * Method to access the singleton.
     *
     * @return Return the <code>ContactListController</code> singleton object.
     */
    public static ContactListController getInstance() { return instance; }

    /** This method allows to receive updates on any changes that happen to the collection of contact data that is being maintained. */
    public synchronized void addContactListener(final ContactListListener aListener) {
        mControllerListeners.addControllerListener(aListener);
    }

    /** This method allows to remove contact list listener*/
    public synchronized void removeContactListener(final ContactListListener aListener) {
        mControllerListeners.removeControllerListener(aListener);
    }

    /** This method allows to be removed from the contact observers collection */
    public synchronized void removeContactObserver(final ContactableObserver aObserver) {
        mContactObservers.removeObserver(aObserver);
    }

    /** This method removes the observer from the updates of the given contact. */
    public synchronized void removeContactObserver(final ContactData aContact, final ContactableObserver aObserver) {

        // The key must match the one built in addContactObserver for the observer to be found.
        if (aContact != null && aObserver != null && aContact.getId() >= 0) {
            // make the hashtable entry
            HashtableEntry key = new HashtableEntry(aContact.getId(), aContact.getBridgeId());
            mContactObservers.removeObserver(key, aObserver);
        }
    }

    /** This method is used by clients to request extended profile for given contact */
    public void requestExtendedProfile(long contactId) {
        // Without a connection the request is dropped silently.
        if (jswitch != null) {
            jswitch.sendExtendedProfileRequest(contactId);
        }
    }

    /** This method is used by clients to find out relevant contact data, when it needs it. */
    public synchronized void addContactObserver(final ContactData aContact, final ContactableObserver aObserver) {

        // Observers are keyed by contact id and bridge id together, so removal needs the same
        // pair. A null argument or a negative id is ignored without notice.
        if (aObserver != null && aContact != null && aContact.getId() >= 0) {

            //make the hashtable entry
            HashtableEntry key = new HashtableEntry(aContact.getId(), aContact.getBridgeId());

            mContactObservers.addObserver(key, aObserver);
        }
    }

    /**
     * This method is used internally to notify the observers of contact objects about update to the latter.
     * 
     * @param aContact The contact data object to be passed to the listeners.
     */
    protected void notifyObserverContactUpdated(final ContactData aContact) {

        if (aContact != null) {

            //create an action
            ObserversManager.ObserverAction action = new ObserversManager.ObserverAction(){

                public boolean performAction(Object aListener) {

                    ((ContactableObserver)aListener).contactableUpdate(aContact);
                    return true;
                }
            };

            //make the hashtable entry from the contact data
            HashtableEntry key = new HashtableEntry(aContact.getId(), aContact.getBridgeId());

            //perform the action for the given contact
            mContactObservers.performObserverAction(key, action);
        }
    }

    /**
     * Called on a signout action or if the client logs on with a new session.
     */
    private void clearAll() {
        if (mContactsCollection != null) {
            mContactsCollection.removeAll();
        }
    }

    /**
     * This will send a contact invitation for a personal contact from the client to the Norverex feature <code>.Net</code>.
     *
     * @param aContactId The id of the contact to be added as a personal contact.
     */
    public void inviteContact(final long aContactId)
    {
        jswitch.sendAddPersonalContact(aContactId, null);
    }

    /**
     * This will send a contact invitation for a personal contact from the client to the Norverex feature <code>.Net</code>.
     *
     * @param aContactUsername The username of the contact to be added as a personal contact.
     */
    public void inviteContact(final String aContactUsername) {
        inviteContact(aContactUsername, null);
    }


    /**
     * This will send a contact invitation for a personal contact from the client to the Norverex feature <code>.Net</code>.
     *
     * @param aContactUsername The username of the contact to be added as a personal contact.
     * @param aInvitationMessage The message to be used in the invitation.
     */
    public void inviteContact(final String aContactUsername, final String aInvitationMessage) {

        // An empty or null username is only logged; nothing is sent.
        if (aContactUsername == null || aContactUsername.length() == 0) {

            Log.w(TAG, "Tried to invite a null contact!");
        }
        else if (aInvitationMessage != null && aInvitationMessage.length() != 0) {

            jswitch.sendAddPersonalContact(aContactUsername, aInvitationMessage);
        }
        else {

            jswitch.sendAddPersonalContact(aContactUsername, null);
        }

    }

    /**
     * This will send an invitation to add a contact to the <code>Bridge</code> from the client.
     *
     * @param aContactUsername The username of the contact to be added to the <code>Bridge</code>.
     * @param aBridge The <code>Bridge</code> to be invited to.
     */
    public void inviteBridgeContact(final String aContactUsername, final Bridge aBridge) {
        inviteBridgeContact(aContactUsername, null, aBridge);
    }


    /**
     * This will send an invitation to add a contact to the <code>Bridge</code> from the client.
     *
     * @param aContactUsername The username of the contact to be added to the <code>Bridge</code>.
     * @param aInvitationMessage The message to be used in the invitation.
     * @param aBridge The <code>Bridge</code> to be invited to.
     */
    public void inviteBridgeContact(final String aContactUsername, final String aInvitationMessage, final Bridge aBridge) {

        // A missing username or bridge sends nothing, and nothing is logged.
        if (aContactUsername != null && aContactUsername.length() != 0 && aBridge != null) {

            if (aInvitationMessage != null && aInvitationMessage.length() != 0) {

                jswitch.sendAddBridgeContact(aBridge.getId(), aContactUsername, aInvitationMessage);
            }
            else {

                jswitch.sendAddBridgeContact(aBridge.getId(), aContactUsername, null);
            }
        }
    }

    /**
     * Called when it is detected that one or more contacts have been removed from the contact list.
     */
    protected void onGroupContactsRemoved(final long aBridgeId, final Vector aGroupContacts) {

        if (aGroupContacts != null) {

            for (Enumeration e = aGroupContacts.elements(); e.hasMoreElements();) {
                GroupContactsCollection.GroupContact groupContact = (GroupContactsCollection.GroupContact) e.nextElement();
                // Contacts are looked up under the bridge id passed in. Ids not in the store are
                // logged and skipped.
                final ContactData contact = getContact(groupContact.getContactID(), aBridgeId);

                if (contact != null) {

                    // Mirrors the increment in onGroupContactsReceived: the contact is dropped
                    // from the store at 0 or below, otherwise updated with the lower count.
                    if (contact.decrementRelationships() <= 0) {

                    	Log.d(TAG, "onGroupContactsRemoved - Contact removed from the collection: " + contact.toString());

                        mContactsCollection.removeContact(contact);
                    }
                    else {
                        mContactsCollection.updateContact(contact);
                    }
                }
                else {

                    Log.w(TAG, "onGroupContactsRemoved: Missing contact ID:" + groupContact.getContactID() + " on bridge ID:" + aBridgeId);
                }
            }
        }
    }

    /**
     * This method searches the local store of contacts to compile the list of known personal contacts.
     *
     * @return The list of personal contacts that have been retrieved as contacts of the client.
     */
    public Vector getPrivateContacts() {

        class PrivateContactMatcher implements ContactCollection.ContactMatcher {

            public boolean isMatching(final ContactData aContact)
            {
                return aContact.isPersonalContact();
            }
        }

        //search for private contacts
        return mContactsCollection.searchContacts(new PrivateContactMatcher());
    }

    /**
     * This method searches the local store of contacts to compile the list of received but unhandled invitations to add new contacts.
     *
     * @return The list of contact invitations that have been retrieved as contacts of the client.
     */
    public Vector getInvitingContacts() {

        class InvitingContactMatcher implements ContactCollection.ContactMatcher {

            /**
             * Only contacts that are not personal and whose state is exactly 1 qualify; a state
             * with any further bit set does not match.
             */
            public boolean isMatching(final ContactData aContact)
            {
                // state 1 marks an invitation
                return !aContact.isPersonalContact() && aContact.getState() == ContactStateConstants.STATE_AUTHING;
            }
        }

        //search for inviting contacts
        return mContactsCollection.searchContacts(new InvitingContactMatcher());
    }

    /**
     * This method searches the local store of contacts to compile the list of blocked contacts.
     *
     * @return The list of blocked contacts containing <code>ContactData</code> objects.
     */
    public Vector getBlockedContacts() {

        class BlockedContactMatcher implements ContactCollection.ContactMatcher {

            public boolean isMatching(final ContactData aContact)
            {
                return aContact.isBlocked();
            }
        }

        //search for blocked contacts
        return mContactsCollection.searchContacts(new BlockedContactMatcher());
    }

    /**
     * Called when it is detected that a contact has been removed from the contact list.
     *
     * @return The contact object that has been removed.
     */
    protected ContactData removeContact(final long aContactId, final long aBridgeId) {

        // Looks up the contact stored under these ids; a missing contact is logged and null is
        // returned.
        ContactData contact = mContactsCollection.getContact(aContactId, aBridgeId);
        if (contact == null) {
            Log.w(TAG, "removeContact: Missing contact ID:" + aContactId + " on bridge ID:" + aBridgeId);
            return null;
        }
        // Each removal takes away one relationship. The contact leaves the store only when none
        // remain; otherwise the lowered count is written back.
        if (contact.decrementRelationships() <= 0) {
        	Log.d(TAG, "removeContact - deleting contact from the collection:" + contact.toString());
            mContactsCollection.removeContact(contact);
        }
        else {

            mContactsCollection.updateContact(contact);
        }
        return contact;
    }

    /**
     * Called when the contact list is received for a given bridge.
     *
     * @param aGroup The <code>GroupData</code> that the contacts are received for.
     * @param aGroupContacts The list of <code>GroupContacts</code> to contain the contact information received.
     */
    protected void onGroupContactsReceived(final GroupData aGroup, final Vector aGroupContacts) {

        if (aGroupContacts != null) {
            int nGroupsContacts = aGroupContacts.size();
            if (nGroupsContacts != 0) {
                Vector contactDatas = new Vector(nGroupsContacts);
                // aGroup is read only when the list is non-empty.
                long bridgeId = aGroup.getBridgeId();
                for (Enumeration e = aGroupContacts.elements(); e.hasMoreElements();) {
                    GroupContactsCollection.GroupContact groupContact = (GroupContactsCollection.GroupContact) e.nextElement();
                    ContactData storedContact = mContactsCollection.getContact(groupContact.getContactID(), bridgeId);
                    // Each group the contact appears in adds one relationship. Contacts not
                    // already stored are logged and skipped, never created here.
                    if (storedContact != null) {
                        // Increment the relations:
                        storedContact.incrementRelationships();
                        contactDatas.addElement(storedContact);
                    }
                    else {

                        Log.e(TAG, "onGroupContactsReceived - There is no stored contact with ID:" + groupContact.getContactID() + " and bridge ID:" + bridgeId);
                    }
                }
                // Nothing is stored or announced when none of the group contacts were found.
                if (contactDatas.size() != 0) {
                    mContactsCollection.updateContacts(contactDatas);
                    notifyListenersContactsReceived(contactDatas, aGroup);
                }
            }
        }
    }

    /**
     * Method to notify controller listeners about a contact removed from the contact list.
     * 
     * @param aContact The contact removed from the collection.
     * @param aGroup The group that the contact was removed from.
     */
    void notifyListenersContactRemovedFromGroup(final ContactData aContact, final GroupData aGroup) {

        //there still can be external listeners for this feature
        if (mControllerListeners.size() != 0) {

            ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {

                /** {@inheritDoc} */
                public boolean performAction(final Object aListener) {

                    ((ContactListListener) aListener).contactRemoved(aContact, aGroup);
                    return true;
                }

            };

            mControllerListeners.performListenerAction(action);
        }
    }

    /**
     * Method to notify controller listeners about contacts removed from the contact list.
     *
     * @param aContacts The contacts removed from the collection.
     * @param aGroup The group that the contact was removed from.
     */
    private void notifyListenersContactsRemovedFromGroup(final Vector aContacts, final GroupData aGroup) {

        if (mControllerListeners.size() != 0 && aContacts != null && aContacts.size() != 0) {

            for( Enumeration e = aContacts.elements(); e.hasMoreElements(); ){

                final ContactData contact = (ContactData) e.nextElement();

                // A separate pass over all listeners is made for each contact.
                ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {

                    /** {@inheritDoc} */
                    public boolean performAction(final Object aListener) {

                        ((ContactListListener) aListener).contactRemoved(contact, aGroup);
                        return true;
                    }

                };
                mControllerListeners.performListenerAction(action);
            }
        }
    }

    /**
     * Method to notify controller listeners about new group contacts received.
     * 
     * @param aContactDatas The new group contacts.
     * @param aGroup The group that the contact was added to.
     */
    private void notifyListenersContactsReceived(final Vector aContactDatas, final GroupData aGroup) {

        //there still can be external listeners for this feature
        if (mControllerListeners.size() != 0) {

            ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {

                /** {@inheritDoc} */
                public boolean performAction(final Object aListener) {

                    ((ContactListListener) aListener).contactsReceived(aContactDatas, aGroup);
                    return true;
                }

            };

            mControllerListeners.performListenerAction(action);
        }
    }

    /**
     * Method to notify controller listeners about updated group contacts received.
     * 
     * @param aContactDatas The updated group contacts.
     * @param aGroup The group that the contact was added to.
     */
    protected void notifyListenersContactListUpdated(final Vector aContactDatas, final GroupData aGroup) {

        //there still can be external listeners for this feature
        if (mControllerListeners.size() != 0) {

            ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {

                /** {@inheritDoc} */
                public boolean performAction(final Object aListener) {

                    ((ContactListListener) aListener).contactListUpdated(aContactDatas, aGroup);
                    return true;
                }

            };

            mControllerListeners.performListenerAction(action);
        }
    }

    /**
     * Method to notify controller listeners about removed all the contacts from they lists.
     */
    private void notifyListenersAllContactsRemoved() {

        //there still can be external listeners for this feature
        if (mControllerListeners.size() != 0) {

            ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {

                /** {@inheritDoc} */
                public boolean performAction(final Object aListener) {

                    ((ContactListListener) aListener).allContactsRemoved();
                    return true;
                }

            };

            mControllerListeners.performListenerAction(action);
        }
    }

    /**
     * Method to notify controller listeners about new invitation received.
     * 
     * @param aContact The new invitation received
     */
    private void notifyListenersInvitationReceived(final ContactData aContact) {

        //there still can be external listeners for this feature
        if (mControllerListeners.size() != 0) {

            ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {

                /** {@inheritDoc} */
                public boolean performAction(final Object aListener) {

                    ((ContactListListener) aListener).invitingContactReceived(aContact);
                    return true;
                }

            };

            mControllerListeners.performListenerAction(action);
        }
    }

    /**
    * Removes the given contact from the user's contact list.
    *
    * @param aContact The contact to be deleted.
    */
    public void deletePersonalContact(final ContactData aContact) {

        if (jswitch != null && aContact != null) {

            jswitch.sendDeletePersonalContact(aContact.getId());
        }
    }

    /**
     * This method retrieves the contact data for the contact indicated by the given parameters.
     *
     * @param aContactsId The id of the contact whose data is being retrieved.
     * @param aBridgeId The id of the bridge that the contact is on to serve as a discriminator.
     *
     * @return The contact data that corresponds to the given id, now in the local store, <code>null</code> otherwise.
     */
    public ContactData getContact(final long aContactsId, final long aBridgeId) {
        return mContactsCollection.getContact(aContactsId, aBridgeId);
    }

    /**
     * This method retrieves the contact data for the contact indicated by the given id.
     *
     * @param aContactsId The id of the contact whose data is being retrieved.
     *
     * @return The contact data that corresponds to the given id, <code>null</code> otherwise.
     */
    public ContactData getContact(final long aContactsId) {
        // Looks the contact up with -1 as the bridge id.
        return getContact(aContactsId, -1);
    }

    /** {@inheritDoc}
     * This will be called by the base class when it needs to convey the signout event to this controller.
     */
    void signedOut(final boolean aSessionAlive) {
        // notify removal only when session data not saved
        if (!aSessionAlive) {
            // Listeners are told before the store is emptied, so during the callback the contacts
            // can still be looked up. When the session is kept alive, nothing is announced or
            // cleared.
            notifyListenersAllContactsRemoved();
            clearAll();
        }
    }

    /**
     * This class listens out for login events.
     */
    private class PrivateLoginListener implements LoginListener {

        /** {@inheritDoc} */
        public void logonSuccess(final OnlineConstants.OnlineStatus aStatus) { }

        /** {@inheritDoc} */
        public void logonFailed(final String aErrorMsg) { }

        /** {@inheritDoc} */
        public void connectionLost() { }

        /** {@inheritDoc} */
        public void ghosted() { }

        /** {@inheritDoc} */
        public void signedOut()  { }

        /** {@inheritDoc}
         * Forces a refresh of the contact objects the user has interest in.
         * We do this only if the client logs on with a new session.
         */
        public void newSession(final boolean aIsResuming) {
            // Only a session that is not resumed empties the store, and listeners are not told here,
            // unlike in signedOut.
            if (!aIsResuming) {
                clearAll();
            }
        }

        /** {@inheritDoc} */
        public void newVersionAvailable(final String aVersion, final String aUrl, final String aDescription, final boolean aMandatory) { }
    }

    /**
     * Handler for contact related JSwitch events.
     */
    private class PrivateIntegrationListener implements ContactIntegrationListener, GroupIntegrationListener {

        /** {@inheritDoc}
         * Gets called when contact details are received by the JSwitch.
         * These details can be on contacts that the user actively required refreshed or
         * other contacts that have simply had their details updated.
         */
        public void contactDetailsReceived(final Vector aContactDatas) {

            updateContacts(aContactDatas);
        }

        /** {@inheritDoc} */
       public void contactInvitationReceived(final ContactData aContact, final String aMessage) {

            if (aContact != null) {

                Log.d(TAG, "contactInvitationReceived - " + aContact.toString() + ", Message:" + aMessage);

                //check if this  is an update
                ContactData storedContact = mContactsCollection.getContact(aContact.getId(), aContact.getBridgeId());

                // If MyAccountController yields null, the invitation is dropped without being
                // stored or announced.
                final MyAccountController myController = MyAccountController.getInstance();
                if (myController != null) {

                    if (storedContact == null) {

                        //create a new contact object
                        storedContact = aContact;
                        setContactDefaults(storedContact);

                        //use flags to set contact as an invitation
                        storedContact.setState(ContactStateConstants.STATE_AUTHING);

                        //place contact into storage
                        storedContact = mContactsCollection.putContact(storedContact);

                        //notify listeners
                        notifyListenersInvitationReceived(storedContact);

                    }
                    else {

                        //merge details
                        storedContact.merge(aContact);

                        //check if "me"
                        final ContactData me = myController.getContactData();
                        // With no own contact data, the sender is treated as not being the user.
                        boolean bisMe = me != null ? me.equals(storedContact) : false;

                        // Invitations from the user's own account or from an existing personal
                        // contact are accepted at once, without setting the invitation flag or
                        // telling listeners.
                        if (bisMe || storedContact.isPersonalContact()) {

                    		Log.d(TAG, "auto accept");
                            jswitch.sendAcceptContactInvitation(storedContact.getId());
                        }
                        else {

                            //use flags to set contact as an invitation
                            storedContact.setState(storedContact.getState() | ContactStateConstants.STATE_AUTHING);

                            mContactsCollection.updateContact(storedContact);

                            //notify listeners
                            notifyListenersInvitationReceived(storedContact);
                        }
                    }
                }
            }
        }

        /** {@inheritDoc} */
        public void groupDetailsReceived(final GroupData aGroup) {
            }

        /** {@inheritDoc} */
        public void groupUpdated(final GroupData aGroup) {
            }

        /** {@inheritDoc} */
        public void groupContactsReceived(final GroupData aGroup, final Vector aGroupContacts) {
            }

        /** {@inheritDoc} */
        public void groupContactRemoved(final GroupData aGroup, final long aContactId) {

            // Only the null-group case is handled; it stands for removal of a personal contact.
            if (aGroup == null) {

                // Removing private contact
                ContactData contact = getContact(aContactId);
                if( contact == null ) {
                    Log.d(TAG, "PrivateIntegrationListener.groupContactRemoved - no private contact with id:"+ aContactId );
                }
                else {

                    //contact != null
                    contact.setPersonalContact(false);

                    // Clearing the personal flag and dropping one relationship undo what becoming
                    // personal added. Listeners are told in both outcomes, with a null group.
                    if (contact.decrementRelationships() <= 0) {

                        Log.d(TAG, "groupContactRemoved - Removing private contact since it does not have relations:" + contact.toString());

                        mContactsCollection.removeContact(contact);
                    }
                    else {

                        mContactsCollection.updateContact(contact);
                    }

                    //notify listeners
                    notifyListenersContactRemovedFromGroup(contact, null);
                }
            }
        }

        /** {@inheritDoc} */
        public void onGroupLeft(final long aGroupId) {
        }

        /** {@inheritDoc} */
        public void updateContactAdminStatus(final long aGroupId, final long aSourceId, final long aContactId,
                final GroupAdminConstants.GroupAdminStatus aStatus) {
            }
    }

    /**
     * Method to confirm an outstanding invite request from a given contact.
     * @param aContact The contact that has sent the invite request.
     * @param aConfirm Whether to accept or decline the request.
     */
    public void confirmInviteRequest(final ContactData aContact, final boolean aConfirm) {
        sendInviteConfirmation(aContact, aConfirm);
    }

    /**
     * Sends the invite confirmation to the Norverex feature <code>.Net</code> to indicate the user's decision on whether or not
     * to accept the invitation to be added as a contact.
     *
     * @param aContact The contact to be added as a personal contact.
     * @param aAccept Whether the user accepts the invitation or not.
     *
     */
    protected void sendInviteConfirmation(ContactData aContact, boolean aAccept) {

        if (aContact != null) {

            long contactId = aContact.getId();
            long bridgeId = aContact.getBridgeId();

            if (aAccept) {

                // A bridge id above 0 selects the bridge variants; 0 or below is handled as a
                // personal contact. On acceptance an add request is also sent back to the inviter,
                // with a fixed message.
                if (bridgeId > 0) {

                    // Accepting the contact as a bridge contact
                    jswitch.sendAcceptBridgeContactInvitation(contactId, bridgeId);
                    // Request personal contact invite for the bridge contact
                    jswitch.sendAddBridgeContact(bridgeId, aContact.getUsername(), "You just added me, I want to add you too");
                }
                else {

                    // Accepting a personal contact
                    jswitch.sendAcceptContactInvitation(contactId);
                    // Request personal contact invite for the accepted contact
                    jswitch.sendAddPersonalContact(contactId, "You added me - I'd like to add you too");
                }
            }
            else {
                // Decline contact invitation:
                if (bridgeId > 0) {

                    jswitch.sendDeclineBridgeContactInvitation(contactId, bridgeId);
                }
                else {

                    jswitch.sendDeclineContactInvitation(contactId);
                }
            }
        }
    }


    /** {@inheritDoc} */
    public void setJswitch(final JSwitchConnection aJswitch) {

        super.setJswitch(aJswitch);

        if (aJswitch != null) {
            // The same listener object receives both contact and group events. Every call with a
            // non-null connection registers the listeners again.
            aJswitch.addContactDetailsReceivedListener(mContactIntegrationListener);
            aJswitch.addGroupIntegrationListener(mContactIntegrationListener);
            aJswitch.addLoginListener(mLoginListener);
        }
    }

    /** Instance of the contact and group integration listener. */
    private final PrivateIntegrationListener mContactIntegrationListener = new PrivateIntegrationListener();

    /** Instance of the login listener. */
    private PrivateLoginListener mLoginListener = new PrivateLoginListener();

    /**
     * Blocks the messages from the given contact.
     *
     * @param aContactId ID of the contact.
     */
    public void blockContact(final long aContactId) {
        if (jswitch != null) {

        	jswitch.sendBlockContact(aContactId);
        }
    }

    /**
     * Unblocks the messages from the given contact.
     *
     * @param aContactId ID of the contact.
     */
    public void unblockContact(final long aContactId) {
        if (jswitch != null) {

        	jswitch.sendUnBlockContact(aContactId);
        }
    }

    //set defaults where the values are undefined (-1) or null
    private void setContactDefaults(final ContactData aContact) {

        // -1 marks an undefined number. Only such values and a null status are filled in; all
        // other values are kept.
        if (aContact.getOnlineStatus() == null)
        {

            aContact.setOnlineStatus(OnlineConstants.STATUS_OFFLINE);
        }

        if (aContact.getState() == -1)
        {

            aContact.setState(ContactStateConstants.STATE_NORMAL);
        }

        if (aContact.getNumberOfRelationships() == -1)
        {

            aContact.setNumberOfRelationships(0);
        }

        if (aContact.getNumUnreadMessages() == -1)
        {

            aContact.setNumunreadMessages(0);
        }
    }


    /** {@inheritDoc} */
    void handleOutOfMemory() {

    }

    /** Sets the collection to be used as the storage for contact data. */
    public void setContactCollection(final ContactCollection aCollection) {

        mContactsCollection = aCollection;
    }

    /**
     * This method does not remove any listeners or observers, that can be managed by calling <code>signout</code> instead.
     *
     * @param aBridgeId The id of the <code>Bridge</code> to have its contacts removed.
     */
    void removeBridgeContacts(final long aBridgeId) {

        // Bridge ids of 0 or below do nothing.
        if (aBridgeId > 0) {

            Vector bridgeContacts = null;
            boolean bNotify = false;

            //check if there are listeners to be notified
            synchronized (mControllerListeners) {

                bNotify = mControllerListeners.size() != 0;
            }

            // The bridge contacts are fetched before removal, and only when there is someone to
            // notify, because after removeContacts they are no longer in the collection to fetch.
            if (bNotify) {

                //pre fetch all of bridge contacts
                bridgeContacts = mContactsCollection.getBridgeContacts(aBridgeId);
            }

            //remove all of them at once
            mContactsCollection.removeContacts(aBridgeId);

            if (bridgeContacts != null) {
                // Listeners get one contactRemoved call per contact, each with a null group.
                notifyListenersContactsRemovedFromGroup(bridgeContacts, null);
            }
        }
    }

    /**
     * back end of updateContacts() call logic
     * @param aContactDatas Vector of ContactData objects to be processed and stored
     */
    private void updateContactsStorage(final Vector aContactDatas) {

        Vector newContacts = null;
        Vector updatedContacts = null;
        Vector becamePersonal = null;
        int updatedPersonalContacts = 0;
        int receivedPersonalContacts = 0;


        for (int i = 0; i < aContactDatas.size(); ++i) {
            ContactData ncontact = (ContactData) aContactDatas.elementAt(i);
            ContactData contact = mContactsCollection.getContact(ncontact.getId(), ncontact.getBridgeId());

            Log.v(TAG, "updateContactsStorage - received: " + ncontact.toString());

            if (contact != null) {
                Log.v(TAG, "updateContactsStorage - stored: " + contact.toString());
            }
            else {
                Log.v(TAG, "updateContactsStorage - not in collection.");
            }

            boolean bUpdateContact = contact != null;

            boolean incrementRelationsPersonal = false;
            boolean incrementRelationsBlocked = false;

            int newContactState = ncontact.getState();
            //Check if contact is a personal contact
            if ((newContactState & 1) != 0) {

                if (!bUpdateContact) {

                    setContactDefaults(ncontact);
                    contact = ncontact;
                    //add personal contact to relations hash
                    incrementRelationsPersonal = ncontact.isPersonalContact(); //new contact
                }
                else {

                    //add personal contact to relations hash
                    incrementRelationsPersonal = ncontact.isPersonalContact() && !contact.isPersonalContact(); //found contact not marked as personal as personal

                    if (!contact.merge(ncontact)) {

                    	// Removing at i and then decrementing keeps the index in step. With three
                    	// entries and a failed merge at index 1, i becomes 0, the loop's ++i makes
                    	// it 1, and the former third entry is examined next instead of being
                    	// skipped.
                    	aContactDatas.removeElementAt(i--);
                    	continue; //failed to merge, jump to the next element
                    }

                }
            }
            else if ((newContactState & 4) != 0) {

                // A spawned update for a known contact merges none of the incoming details; only
                // the state is reset to 0 and the personal flag cleared. A known contact with no
                // relationships left is instead dropped from the store, reported, and taken out of
                // the vector.
                if (bUpdateContact) {
                    //if spawned contact has no relation to any group, remove the contact from the contact list:
                    if (contact.getNumberOfRelationships() <= 0) {

                        Log.d(TAG, "Removing contact since it does not have relations:" + contact.toString());
                        mContactsCollection.removeContact(contact);
                        notifyListenersContactRemovedFromGroup(contact, null);
                        aContactDatas.removeElementAt(i--);
                        continue; // Skip next part
                    }

                    //set the state to normal reflecting the group contact that is not private, but simply a contact
                    contact.setState(ContactStateConstants.STATE_NORMAL);
                }
                else {

                    // A new spawned contact gains no relationship on this path. Its count stays at
                    // whatever the defaults leave it: 0 if it arrived as -1.
                    setContactDefaults(ncontact);
                    contact = ncontact;
                }
                //spawned contact is set not to be a personal one (overriding both new and old values for the flag)
                contact.setPersonalContact(false);
            }
            else {

                if (!bUpdateContact) {

                    setContactDefaults(ncontact);
                    contact = ncontact;
                    //add personal contact to relations hash
                    incrementRelationsPersonal = ncontact.isPersonalContact(); //new contact
                    //add blocked contact to relations hash
                    incrementRelationsBlocked = ncontact.isBlocked(); //new contact
                }
                else {
                    // Case: For unblocking contacts
                    if (!ncontact.isBlocked() && contact.isBlocked()) {

                        // Remove contact if there are no more relatios
                        if (contact.decrementRelationships() <= 0) {

                            Log.d(TAG, "Unblocked contact. Removing contact since it does not have relations:" + contact.toString());
                            mContactsCollection.removeContact(contact);
                            notifyListenersContactRemovedFromGroup(contact, null);
                            aContactDatas.removeElementAt(i--);
                            continue; // Skip next part
                        }
                    }
                    else {

                        //add personal contact to relations hash
                        incrementRelationsPersonal = ncontact.isPersonalContact() && !contact.isPersonalContact(); //found contact not marked as personal as personal
                        //add blocked contact to relations hash
                        incrementRelationsBlocked = ncontact.isBlocked() && !contact.isBlocked(); //found contact not marked as blocked has blocked
                    }

                    if (!contact.merge(ncontact)) {

                    	aContactDatas.removeElementAt(i--);
                    	continue; //failed to merge, jump to the next element
                    }
                }
            }

            // Being personal and being blocked each count as one relationship, next to the group
            // memberships counted in onGroupContactsReceived. Example: a new contact whose count
            // arrived undefined (-1) gets 0 from the defaults, then 2 here if it is both personal
            // and blocked. Unblocking it later brings it to 1, so it stays stored.
            if (incrementRelationsPersonal) {

                contact.incrementRelationships(); //increment number of relationships
            }

            if (incrementRelationsBlocked) {

                contact.incrementRelationships(); //increment number of relationships
            }

            //store the updated contact back to the list -- it can be different object
            aContactDatas.setElementAt(contact, i);

            if (!bUpdateContact) { //adding the contact

                if (newContacts == null) {

                	// Capacity is sized to the entries still to scan. For example, 10 entries with
                	// the first new one at index 3 gives room for 7.
                	newContacts = new Vector(aContactDatas.size() - i);
                }
                newContacts.addElement(contact);

                if (contact.isPersonalContact()) {

                	++receivedPersonalContacts;
                }
            }
            else { //updating contact

                // A known contact that has just become personal is collected apart and later
                // reported through contactsReceived, not contactListUpdated, so listeners see it
                // as new to the personal list.
                if (!incrementRelationsPersonal) {

                    if (updatedContacts == null) {
                    	updatedContacts = new Vector(aContactDatas.size() - i);
                    }
                    //not a new contact, but it's not a new personal one
                    updatedContacts.addElement(contact);

                    if (contact.isPersonalContact()) {

                        ++updatedPersonalContacts;
                    }
                }
                else {

                    if (becamePersonal == null) {

                        becamePersonal = new Vector(10, 10);
                    }
                    becamePersonal.addElement(contact);
                }
                notifyObserverContactUpdated(contact);
            }
        }

        // The count is taken after skips and removals, so it can be lower than the number of
        // contacts received.
        Log.d(TAG, "updateContactsStorage(): Received/Handled " + aContactDatas.size() + " contacts.");

        if (newContacts != null && newContacts.size() != 0) {

            mContactsCollection.putContacts(newContacts);

            Vector notifyNewContacts = null;
            if (receivedPersonalContacts > 0) {

                notifyNewContacts = new Vector(receivedPersonalContacts);

                for (Enumeration e = newContacts.elements(); e.hasMoreElements();) {

                    ContactData contact = (ContactData)e.nextElement();

                    // Entries of newContacts that are null after putContacts are logged as failed
                    // stores and left out of the notification.
                    if (contact == null) {
                		Log.e(TAG, "Failed to store new contact." );
                		continue;
                	}
                    if (contact.isPersonalContact()) {

                        notifyNewContacts.addElement(contact);
                    }
                }
            }

            //save some space, simply empty the vector here
            newContacts.removeAllElements();

            if (notifyNewContacts != null) {

                notifyListenersContactsReceived(notifyNewContacts, null);
            }

        }
        if (updatedContacts != null && updatedContacts.size() != 0) {

            mContactsCollection.updateContacts(updatedContacts);
            // Only personal contacts are passed to listeners. With no updated personal contacts,
            // no listener call is made, though the collection has still been updated.
            if (updatedPersonalContacts > 0) {

                Vector notifyContactsVector = new Vector(updatedPersonalContacts);

                for (Enumeration e = updatedContacts.elements(); e.hasMoreElements();) {

                    ContactData contact = (ContactData)e.nextElement();

                    if (contact.isPersonalContact()) {

                        notifyContactsVector.addElement(contact);
                    }
                }

                //save some space, simply empty the vector here
                updatedContacts.removeAllElements();
                notifyListenersContactListUpdated(notifyContactsVector, null);
            }
        }
        if (becamePersonal != null && becamePersonal.size() != 0) {

            // These contacts are already in the store, so they are updated rather than put, even
            // though listeners hear of them as received.
            mContactsCollection.updateContacts(becamePersonal);
            notifyListenersContactsReceived(becamePersonal, null);
        }
    }

    /**
     * Forwards contacts to be updated to the group controller since the latter's clients
     * might have also registered a group contact listener.
     *
     * @param aContactDatas
     */
    void updateContacts(final Vector aContactDatas) {

        // updateContactsStorage edits aContactDatas in place. It drops skipped entries and swaps
        // in the stored objects. It must therefore run before the group controller is handed the
        // vector; reversing the two calls would pass the raw incoming objects on instead.
        updateContactsStorage(aContactDatas);
        GroupController.getInstance().notifyGroupsContactsUpdated(aContactDatas);
    }


    /** {@inheritDoc} */
    public void onLowMemoryMode()
    {

        //try to clear non personal and spawned contacts from the stores
        class GroupContactMatcher implements ContactCollection.ContactMatcher {

            public boolean isMatching(final ContactData aContact) {

                // Keeps only personal contacts whose state is not exactly 4. Every non-personal
                // contact is removed, whatever its state.
                return !aContact.isPersonalContact() || (aContact.isPersonalContact() && aContact.getState() == 4);
            }
        }

        mContactsCollection.removeContacts(new GroupContactMatcher());
    }
}
