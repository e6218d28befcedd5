/*
 * Keeps the client's local record of joined groups and their members, sends group requests over
 * the jswitch connection, and turns the connection's callbacks into updates for group listeners,
 * per-group observers and the contact list controller. Outgoing calls such as subscribeToGroup,
 * createGroup, leaveGroup and setUserAdminStatus only send requests. Stored state changes later,
 * when PrivateIntegrationListener merges incoming GroupData into the stored copy in
 * mGroupCollection and member lists in mGroupContactsCollection and then notifies. setJswitch
 * registers both private listeners, and setGroupCollections must run before any callback or lookup
 * that uses the collections. A new session that is not resuming, or a sign-out without a live
 * session, wipes both collections and tells listeners that all groups are gone.
 */
package com.melmelia.norverex.controller;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.GroupAdminConstants;
import com.melmelia.norverex.constants.GroupAdminConstants.GroupAdminStatus;
import com.melmelia.norverex.constants.OnlineConstants.OnlineStatus;
import com.melmelia.norverex.constants.NorverexError;
import com.melmelia.norverex.controller.ControllerListenerManager.ListenerAction;
import com.melmelia.norverex.controller.ObserversManager.ObserverAction;
import com.melmelia.norverex.integration.GroupIntegrationListener;
import com.melmelia.norverex.integration.GroupProvider;
import com.melmelia.norverex.integration.LoginListener;
import com.melmelia.norverex.integration.jswitch.JSwitchConnection;
import com.melmelia.norverex.model.ContactableObserver;
import com.melmelia.norverex.model.HashtableEntry;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.group.GroupCollection;
import com.melmelia.norverex.model.group.GroupContactsCollection;
import com.melmelia.norverex.model.group.GroupContactsCollection.GroupContact;
import com.melmelia.norverex.model.group.GroupData;

import java.util.Vector;

public class GroupController extends NorverexController implements GroupProvider {

    private static final String					TAG								= "GroupController";
    
	/**
	 * Created on first getInstance call and then reused for every later call.
	 */
	private static GroupController				instance				= null;

    /**
     * Static, so registered GroupListeners are held at class level; each notifyListeners method
     * skips building its action when this manager is empty.
     */
    private static final ControllerListenerManager mGroupControllerListeners      = new ControllerListenerManager();

	/**
	 * Observers are keyed by a HashtableEntry wrapping a group ID, so notifyObserverGroupUpdated
	 * reaches only the observers registered for the updated group.
	 */
	private ObserversManager					mGroupObservers			= new ObserversManager();

	/**
	 * Both collections stay null until setGroupCollections; getAllGroups, getGroup,
	 * groupExistsByName and getStoredGroup check for null, while other methods use them directly.
	 */
	private GroupCollection						mGroupCollection        = null;
	private GroupContactsCollection				mGroupContactsCollection	= null;

	/**
	 * Single instances kept so that setJswitch can register the same objects on the connection.
	 */
	private final PrivateIntegrationListener	mGroupIntegrationListener 	= new PrivateIntegrationListener();
	private final PrivateLoginListener	        mLoginListener          	= new PrivateLoginListener();

	/**
	 * Private so that instances come only from getInstance.
	 */
	private GroupController() {
	}

	public static GroupController getInstance() {
		if (instance == null) {
			instance = new GroupController();
		}

		return instance;
	}

	public void subscribeToGroup(final String aGroupName) {

		// The name must be non-null and is lowercased before sending; jswitch is the inherited
		// connection and must already be set through setJswitch.
		jswitch.sendGroupJoinRequest(aGroupName.toLowerCase());
	}
	
	/******************************************************
	 * 
	 * NorverexController interface
	 *  
	 ******************************************************/
	
    @Override
    void handleOutOfMemory() {

    }

    /******************************************************
	 * 
	 * GroupController public interface
	 *  
	 ******************************************************/

	
    public void setJswitch(final JSwitchConnection aJSwitch) {
        // The parent stores the connection first; a null connection is still passed up, but then
        // no listeners are registered.
        super.setJswitch(aJSwitch);
        if (aJSwitch != null) {
            aJSwitch.addGroupIntegrationListener(mGroupIntegrationListener);
            aJSwitch.addLoginListener(mLoginListener);
        }
    }

    public void subscribeToProtectedGroup(final String aGroupName, final String aGroupPassword) {
		// Only the name is lowercased; the password is sent as given.
		jswitch.sendGroupJoinRequest(aGroupName.toLowerCase(), aGroupPassword);

	}	
	
	public synchronized void removeGroupObserver(final ContactableObserver observer) {
		// Uses the manager's overload without a group key, unlike the overload below, which
		// targets one group ID.
		mGroupObservers.removeObserver(observer);
	}

	public synchronized void removeGroupObserver(final long groupID, final ContactableObserver observer) {

		// A null observer or a negative group ID is ignored without error; an ID of zero is
		// accepted.
		if (null == observer) {
			return;
		}

		if (0 > groupID) {
			return;
		}

		// The key is built the same way as in addGroupObserver, so both calls use matching keys
		// for one group ID.
		HashtableEntry groupIDHash = new HashtableEntry(groupID);
		mGroupObservers.removeObserver(groupIDHash, observer);
	}

	public synchronized void addGroupObserver(final long groupID, final ContactableObserver observer) {

		if (null == observer) {
			return;
		}

		if (0 > groupID) {
			return;
		}

		HashtableEntry groupIDHash = new HashtableEntry(groupID);
		mGroupObservers.addObserver(groupIDHash, observer);
	}

	/**
	 * Tells only the observers registered under this group's ID that the group changed; a null
	 * group is ignored.
	 */
	protected void notifyObserverGroupUpdated(final GroupData aGroup) {

		
		if (aGroup == null) {
			return;
		}

		ObserverAction observerAction = new ObserverAction() {
			public boolean performAction(Object anObserverListener) {
				ContactableObserver obs = (ContactableObserver) anObserverListener;
				obs.contactableUpdate(aGroup);
				return true;
			}
		};
		HashtableEntry groupIDHash = new HashtableEntry(aGroup.getId());
		mGroupObservers.performObserverAction(groupIDHash, observerAction);
	}

    /**
     * Both collections must be non-null, or the call is ignored and the previous collections,
     * possibly still null, are kept.
     */
    public void setGroupCollections(final GroupCollection aGroupCollection, final GroupContactsCollection aGroupContactsCollection) {
        
        if (null == aGroupCollection
            || null == aGroupContactsCollection) {
            return;
        }
        
        mGroupCollection = aGroupCollection;
        mGroupContactsCollection = aGroupContactsCollection;
    }
	
	public void createGroup(final String aGroupName) {

		// A null or empty name sends nothing; other names are lowercased and sent with a null
		// second argument.
		if (null == aGroupName 
		    || aGroupName.length() == 0) {
			return;
		}

		jswitch.sendGroupCreate(aGroupName.toLowerCase(), null);

	}	
	
	public void leaveGroup(final GroupData aGroup) {
		
		// Only sends the request, and aGroup must be non-null; local cleanup happens later in
		// localLeaveGroup when the connection reports onGroupLeft.
		jswitch.sendGroupLeft(aGroup.getId());
	}
	
	/**
	 * Actions which are to be carried out when leaving a group. 
	 * They are performed in response to jswitch notifications and in response to local invocation 
	 *   of group leave. 
	 */
	private void localLeaveGroup(final GroupData aGroup) {

		if (aGroup == null) {
			return;
		}

		// The members are fetched and handed to the contact list controller before removeContacts
		// runs, because they can no longer be read from the collection after that call.
		ContactListController controller = ContactListController.getInstance();
		long groupId = aGroup.getId();
		final long bridgeId = aGroup.getBridgeId();

		if (controller != null) {
			Vector users = mGroupContactsCollection.getContacts(groupId, bridgeId);
			if (users != null) {
				controller.onGroupContactsRemoved(aGroup.getBridgeId(), users);
				users.removeAllElements();
			}
		}

		mGroupContactsCollection.removeContacts(groupId, bridgeId);
		// Passes -1 as the bridge ID, as getGroup(long) does, rather than the group's own bridgeId
		// used for the contacts above.
		mGroupCollection.removeGroup(aGroup.getId(), -1);

		// Listeners hear about the removal only after both collections no longer hold the group.
		notifyListenersGroupRemoved(aGroup);
	}
	
	public GroupData[] getAllGroups() {

		// Returns null when the collections have not been set yet.
		GroupData[] groupsArray = null;
		if (mGroupCollection != null) {
			groupsArray = mGroupCollection.getGroups();
		}
		return groupsArray;
	}

	public GroupData getGroup(final long aGroupId, final long aBridgeId) {

		// Returns null when no collection is set or when it has no group with that ID and bridge.
		GroupData group = null;
		if (mGroupCollection != null) {
			group = mGroupCollection.getGroup(aGroupId, aBridgeId);
		}

		return group;
	}
	
	public GroupData getGroup(long aGroupId) {

		// Looks the group up by ID alone, passing -1 as the bridge ID.
		return getGroup(aGroupId, -1);
	}

	public GroupContact getGroupContact(long aGroupId, long aBridgeId, long aUserId) {

		// Requires setGroupCollections to have run, since the collection is used without a null
		// check.
		return mGroupContactsCollection.getContact(aGroupId, aBridgeId, aUserId);
	}
	
	public Vector getGroupContacts(long aGroupId, long aBridgeId) {

		return mGroupContactsCollection.getContacts(aGroupId, aBridgeId);
	}
	
	/**
	 * Sends a toggled admin action, and the local status changes only when
	 * updateContactAdminStatus is called back. Repeating a member's current status sends NORMAL
	 * instead, except that banning an already banned member sends KICK. For example, current BAN
	 * with request BAN sends KICK, current KICK with request KICK sends NORMAL, and current NORMAL
	 * with request BAN sends BAN.
	 */
	public void setUserAdminStatus(final GroupAdminStatus aAdminStatus, final ContactData aContact, final GroupData aGroup) {
		GroupContact contact = mGroupContactsCollection.getContact(aGroup.getId(), aGroup.getBridgeId(), aContact.getId());

		if (contact == null) {
			Log.e(TAG, "setUserAdminStatus: Failed to get contact " + aContact.getId() + "in the group ID:" + aGroup.getId());
			return;
		}

		GroupAdminStatus currentStatus = contact.getAdminStatus();
		GroupAdminStatus newStatus = aAdminStatus;
		if (newStatus == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER
		    && currentStatus == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
			newStatus = GroupAdminConstants.GROUP_ACTION_KICK_MEMBER;
		} else if (currentStatus == newStatus) {
			newStatus = GroupAdminConstants.GROUP_ACTION_NORMAL_MEMBER;
		}

		jswitch.sendGroupMemberAdminAction(aContact.getId(), aGroup.getId(), newStatus);
	}
	
	private boolean groupExistsByName(String aName) {

		boolean groupExists = false;
		// False for a null or empty name or when no collection is set; otherwise a name lookup
		// with -1 as the bridge ID.
		if (mGroupCollection != null   
		    && aName != null && aName.length() != 0) {
			groupExists = (mGroupCollection.getGroup(aName, -1) != null);
		}

		return groupExists;
	}

	
	
	/******************************************************
	 * 
	 * NorverexController interface
	 *  
	 ******************************************************/
	
	void signedOut(boolean aSessionAlive) {
		// Stored groups survive a sign-out while the session is still alive.
		if (!aSessionAlive) {
		    clearAll();
		}
	}
	
	/**
	 * Requires both collections to be set. Members are cleared before groups, and listeners are
	 * told only after both are empty.
	 */
	private void clearAll() {
	    mGroupContactsCollection.clearAll();
        mGroupCollection.clear();
        notifyListenersAllGroupsRemoved();
	}
	
	/******************************************************
	 * 
	 * Error handling
	 *  
	 ******************************************************/
	
	public void fireJoinGroupNotAllowed(String aGroupName) {
		// If no stored group has this name, listeners receive protectedGroupJoined; if one does,
		// the user gets an already-a-member error instead.
		if (!groupExistsByName(aGroupName)) {
			notifyListenersProtectedGroupJoined(aGroupName);
		} else {
			ErrorMessageController.fireError("You are already a member of the group " + aGroupName + ".");
		}
	}

	public void fireGroupSubscribeFailed(String aGroupName, int aResponseType, int aResultCode) {

		// Listeners get the result code first, and then a user-facing error is built from the
		// response type and result code.
		notifyListenersGroupSubscribeFailed(aGroupName, aResultCode);
		ErrorMessageController.fireError(NorverexError.newServerResponse(aResponseType, aResultCode));
	}
	
	
	
	/******************************************************
	 * 
	 * Listener Notification 
	 *  
	 ******************************************************/
    private void notifyListenersAllGroupsRemoved() {
            
            // Each notifyListeners method below wraps a single GroupListener callback in a
            // ListenerAction and runs it through the static manager.
            if (mGroupControllerListeners.size() != 0) {
    
                    ListenerAction listenerAction = new ListenerAction() {
    
                            public boolean performAction(Object aListener) {
    
                                    GroupListener groupListener = (GroupListener) aListener;
                                    groupListener.allGroupsRemoved();
    
                                    return true;
                            }
                    };
                    mGroupControllerListeners.performListenerAction(listenerAction);
            }
    }

    private void notifyListenersGroupSubscribeFailed(final String aGroupName, final int aResultCode) {
		if (mGroupControllerListeners.size() != 0) {

			ListenerAction listenerAction = new ListenerAction() {

				public boolean performAction(Object aListener) {

					GroupListener groupListener = (GroupListener) aListener;
					groupListener.groupSubscribeFailed(aGroupName, aResultCode);

					return true;
				}
			};
			mGroupControllerListeners.performListenerAction(listenerAction);
		}
	}
	
	private void notifyListenersProtectedGroupJoined(final String aGroupName) {
		if (mGroupControllerListeners.size() != 0) {

			ListenerAction listenerAction = new ListenerAction() {

				public boolean performAction(Object aListener) {

					GroupListener groupListener = (GroupListener) aListener;
					groupListener.protectedGroupJoined(aGroupName);

					return true;
				}
			};
			mGroupControllerListeners.performListenerAction(listenerAction);
		}
	}
	
	private void notifyListenersGroupUpdated(final GroupData aGroup) {
		if (mGroupControllerListeners.size() != 0) {

			ListenerAction listenerAction = new ListenerAction() {

				public boolean performAction(Object aListener) {

					GroupListener groupListener = (GroupListener) aListener;
					groupListener.groupUpdated(aGroup);

					return true;
				}
			};
			mGroupControllerListeners.performListenerAction(listenerAction);
		}
	}
	
	private void notifyListenersGroupReceived(final GroupData aGroup) {
		if (mGroupControllerListeners.size() != 0) {

			ListenerAction listenerAction = new ListenerAction() {

				public boolean performAction(Object aListener) {

					GroupListener groupListener = (GroupListener) aListener;
					groupListener.groupReceived(aGroup);

					return true;
				}
			};
			mGroupControllerListeners.performListenerAction(listenerAction);
		}
	}
	
	private void notifyListenersGroupRemoved(final GroupData aGroup) {
		if (mGroupControllerListeners.size() != 0) {

			ListenerAction listenerAction = new ListenerAction() {

				public boolean performAction(Object aListener) {

					GroupListener groupListener = (GroupListener) aListener;
					groupListener.groupRemoved(aGroup);

					return true;
				}
			};
			mGroupControllerListeners.performListenerAction(listenerAction);
		}
	}
	
	/**
	 * Listeners are held by the static manager, so they receive callbacks for every group.
	 */
	public void addGroupListener(final GroupListener aGroupListener) {

		mGroupControllerListeners.addControllerListener(aGroupListener);
	}

	public void removeGroupListener(final GroupListener aGroupListener) {
		mGroupControllerListeners.removeControllerListener(aGroupListener);
	}
	
	private GroupData getStoredGroup(GroupData aGroup) {

		// Finds the stored instance that matches the incoming group's ID and bridge ID; callers
		// merge into this instance rather than storing the incoming object.
		return (mGroupCollection != null && aGroup != null) 
		            ? mGroupCollection.getGroup(aGroup.getId(), aGroup.getBridgeId()) 
		            : null;	
	}
	
	/**
	 * For each stored group, collects the updated contacts that share the group's bridge ID and
	 * are members of that group, then sends one contact-list update per group. For example, with
	 * contacts A on bridge 1 and B on bridge 2, a bridge-1 group containing A gets [A], and a
	 * bridge-2 group without B gets no call.
	 */
	void notifyGroupsContactsUpdated(Vector aContacts) {
		
		ContactListController clc = ContactListController.getInstance();
		if (clc == null 
			|| aContacts == null
			|| aContacts.size() == 0) {
			return;
		}

		int counter = 0;
		// Requires setGroupCollections to have run, since the collection is used without a null
		// check.
		GroupData[] groups = mGroupCollection.getGroups();

		if (groups == null
			|| groups.length == 0) {
			return;
		}

		for (counter = 0; counter < groups.length; counter++) {

			GroupData group = groups[counter];
			long bridgeID = group.getBridgeId();
			long groupID = group.getId();

			// A new vector for each group, so each notification carries only that group's members.
			Vector updatedContacts = new Vector(10, 10);

			for (int cnt = 0; cnt < aContacts.size(); cnt++) {

				ContactData contact = (ContactData) aContacts.elementAt(cnt);
				if (contact.getBridgeId() == bridgeID) {
					GroupContact entry = mGroupContactsCollection.getContact(groupID, bridgeID, contact.getId());
					if (entry != null) {
						updatedContacts.addElement(contact);
					}
				}
			}

			if (updatedContacts.size() != 0) {
				clc.notifyListenersContactListUpdated(updatedContacts, group);
			}
		}
	}

    void updateGroup(GroupData aGroup) {
          
            // Only groups already stored can be updated; for others, an error is logged using
            // aGroup's display name, so aGroup must be non-null.
            GroupData groupInformation = getStoredGroup(aGroup);
            if (groupInformation == null) {
                    Log.e(TAG, "PrivateGroupIntegrationListener.groupUpdated - group cannot be updated:"
                            + (aGroup.getDisplayName()));
                    return;
            }
    
            // Saving, listener notice and observer notice happen only when merge returns true.
            if (groupInformation.merge(aGroup)) {
                    mGroupCollection.updateGroup(groupInformation);
                    notifyListenersGroupUpdated(groupInformation);
                    notifyObserverGroupUpdated(groupInformation);
            }
    }
	/******************************************************
	 * 
	 * PrivateLoginListener
	 *  
	 ******************************************************/

	private class PrivateLoginListener implements LoginListener {

        /**
         * Only newSession acts among these login callbacks; the rest are empty.
         */
        public void logonSuccess(OnlineStatus aStatus) {

        }

        public void logonFailed(String aMessage) {

        }

        public void connectionLost() {

        }

        public void ghosted() {

        }

        public void signedOut() {

        }

        public void newVersionAvailable(String aVersion, String aUrl, String aDescription, boolean aIsMandatory) {

        }

        public void newSession(boolean aIsResuming) {
            // A fresh session discards all groups and members, while a resumed session keeps them.
            if (!aIsResuming) {
                clearAll();
            }
        }

	}

	
	/******************************************************
	 * 
	 * PrivateGroupIntegrationListener
	 *  
	 ******************************************************/

	private class PrivateIntegrationListener implements GroupIntegrationListener {

		public void groupContactsReceived(GroupData aGroup, Vector aContacts) {

			ContactListController clc = ContactListController.getInstance();
			// A null group, a null contact list controller or a null contact vector is logged and
			// dropped.
			if (aGroup == null 
			    || clc == null
			    || aContacts == null) {
				Log.e(TAG, "PrivateGroupIntegrationListener.groupContactsReceived - invalid parameters.");
				return;
			}

			try {
			    GroupData groupInformation = getStoredGroup(aGroup);
				if (groupInformation == null) {
					Log.e(TAG, "PrivateGroupIntegrationListener.groupContactsReceived - could not find the group with id:"
                        + aGroup.getId());
					return;
				}
				
				// The received members are stored before the count and merge are handled, even
				// when merge later returns false.
				mGroupContactsCollection.putContacts(groupInformation.getId(), groupInformation.getBridgeId(), aContacts);

				// The count is read before merge so the sum uses the stored value. For example, a
				// stored count of 10 and an incoming count of 5 give 15, set only when merge
				// returns true.
				int acc_numUsers = groupInformation.getCount();
				if (groupInformation.merge(aGroup)) {
					groupInformation.setCount(acc_numUsers + aGroup.getCount());
					mGroupCollection.updateGroup(groupInformation);
					notifyListenersGroupUpdated(groupInformation);
				}
				// The contact list controller receives the members whether or not merge returned
				// true.
				clc.onGroupContactsReceived(groupInformation, aContacts);
			} catch (OutOfMemoryError oome) {
				handleOutOfMemory();
			} catch (Throwable e) {
                Log.e(TAG, "PrivateGroupIntegrationListener.groupContactsReceived", e);
            }
		}

        public void groupContactRemoved(GroupData aGroup, long aContactId) {
		    
            ContactListController clc = ContactListController.getInstance();
            if (aGroup == null
                || clc == null) {
                return;
            }
            
            try {
    		    GroupData groupInformation = getStoredGroup(aGroup);
                if (groupInformation == null) {
                    Log.e(TAG, "PrivateGroupIntegrationListener.groupContactRemoved - could not find the group with id:"
                        + aGroup.getId());
                    return;
                }
    		    
                long groupId = groupInformation.getId();
                long bridgeId = groupInformation.getBridgeId();
                
                GroupContact contact = mGroupContactsCollection.getContact(groupId, bridgeId, aContactId);
                if (contact == null) { 
                    Log.e(TAG, "groupContactRemoved(): No contact ID:"
			            + aContactId + "in the group:" 
			            + groupInformation.toString());
                    return;
                }
                
                GroupAdminStatus status = contact.getAdminStatus();
                // A banned member's removal is ignored, so the member stays in the collection and
                // the group count is unchanged.
                if (status == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
                    return;
                }
                
                mGroupContactsCollection.removeContact(groupId, bridgeId, aContactId);
                
                // The count drops by exactly one for each removed member.
                groupInformation.setCount(groupInformation.getCount() - 1);
                mGroupCollection.updateGroup(groupInformation);
                
                // The ContactData returned by the contact list controller is what its listeners
                // then receive.
                ContactData removedContact = clc.removeContact(aContactId, bridgeId);
                clc.notifyListenersContactRemovedFromGroup(removedContact, groupInformation);
                
                notifyListenersGroupUpdated(groupInformation);
                
            } catch (OutOfMemoryError oome) {
                handleOutOfMemory();
            } catch (Throwable e) {
                Log.e(TAG, "PrivateGroupIntegrationListener.groupContactRemoved", e);
            }
        }


        public void groupUpdated(GroupData aGroup) {

			updateGroup(aGroup);
		}

		public void groupDetailsReceived(GroupData aGroup) {

			if (aGroup == null) {
				return;
			}
			
			try {
                
                GroupData storedGroup = getStoredGroup(aGroup);
                
                // For a group that is already stored, its member list is dropped and the new
                // details are merged in, saving only when merge returns true.
                if (storedGroup != null) {
                    Log.w(TAG, "Group: " + aGroup.toString() 
                        + " is already in collection. Removing contacts and updating the group information.");
                    mGroupContactsCollection.removeContacts(aGroup.getId(), aGroup.getBridgeId());
                    if (storedGroup.merge(aGroup)) {
                        mGroupCollection.updateGroup(storedGroup);
                    }
                } else {
                    setGroupDefaults(aGroup);
                    // Listeners receive the instance returned by putGroup rather than the incoming
                    // object.
                    storedGroup = mGroupCollection.putGroup(aGroup);
                }
                
                notifyListenersGroupReceived(storedGroup);

			} catch (OutOfMemoryError e) {
                Log.e(TAG, "PrivateGroupIntegrationListener.groupDetailsReceived", e);
                handleOutOfMemory();
            }
		}

        /**
         * Replaces -1 in the relationship count and unread count with 0 before the group is first
         * stored.
         */
        private void setGroupDefaults(GroupData aGroup) {
            if (aGroup.getNumberOfRelationships() == -1) {
			    aGroup.setNumberOfRelationships(0);
			}
			if (aGroup.getNumUnreadMessages() == -1) {
			    aGroup.setNumunreadMessages(0);
			}
        }

		public void updateContactAdminStatus(final long aGroupId, long aSourceId, final long aContactId, final GroupAdminStatus aAdminStatus) {
			
		    // The group is found by ID with -1 as the bridge ID, and its own bridge ID is then
		    // used for the member lookup.
		    GroupData targetGroup = getGroup(aGroupId);
		    if (targetGroup == null) {
                Log.d(TAG, "updateContactAdminStatus: no group data for group:" + aGroupId);
		        return;
		    }

		    long bridgeId = targetGroup.getBridgeId();
		    GroupContact groupContact = mGroupContactsCollection.getContact(aGroupId, bridgeId, aContactId);

			if (groupContact == null) {
	            Log.d(TAG, "updateContactAdminStatus: no group entry for contact:"
			                + aContactId
			                + " in the group:"
			                + aGroupId
			                + " on the bridge ID:"
			                + bridgeId);
				return;
			}

			groupContact.setAdminStatus(aAdminStatus);
			mGroupContactsCollection.updateContact(aGroupId, bridgeId, groupContact);

			// True only when this account's own ID is banned or kicked. For example, kicking
			// another member refreshes that contact, while kicking this account removes the whole
			// group locally.
			boolean myContact = ((aAdminStatus == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER || aAdminStatus == GroupAdminConstants.GROUP_ACTION_KICK_MEMBER) && MyAccountController.getInstance().getId() == aContactId); 
			
			if (!myContact) {
				ContactListController clc = ContactListController.getInstance();

				ContactData targetContact = clc.getContact(aContactId);
				Vector changedContacts = new Vector(1);
				changedContacts.addElement(targetContact);
				clc.notifyListenersContactListUpdated(changedContacts, targetGroup);
				clc.notifyObserverContactUpdated(targetContact);
			} else {
                localLeaveGroup(targetGroup);				
			}
		}

        /**
         * A group ID that is not stored yields null, which localLeaveGroup ignores.
         */
        public void onGroupLeft(final long aGroupId) {
            
            GroupData group = getGroup(aGroupId);
            localLeaveGroup(group);
        }
	}

}
