/*
 * Shows a personal contact list or a group's members as an expandable list with online, offline
 * and blocked sections, and keeps it current as contacts change. createContactSections builds the
 * first set of sections from the ContactItemData vectors that getGroupContacts returns.
 * updateContact and removeContactable then change single rows in place. ContactsListener gets
 * controller callbacks, posts the list changes to the UI thread, and then calls
 * notifyDataSetChanged. ContactItemCreator draws each row through a ViewHolder and registers
 * avatar views with mAvatarUpdater, which onPause clears. mGroupId, read from the launch intent,
 * decides whether admin-status lookups, admin badges and admin-first ordering apply.
 */
package com.norverex.android.gui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.norverex.android.R;
import com.norverex.android.R.layout;
import com.norverex.android.R.string;
import com.norverex.android.gui.ListImage;
import com.norverex.android.gui.activity.chat.ChatActivity;
import com.norverex.android.gui.factory.DialogFactory;
import com.norverex.android.gui.list.ExpandableListAdapter;
import com.norverex.android.gui.list.ExpandableListAdapter.AdapterEntry;
import com.norverex.android.gui.list.ListItem.BaseItemCreator;
import com.norverex.android.gui.list.ListItem.ContactItemData;
import com.norverex.android.gui.list.ListItem.ContactableItemData;
import com.norverex.android.gui.list.ListItem.ItemData;
import com.norverex.android.gui.util.ActivityAvatarUpdater;
import com.norverex.android.util.Generic;
import com.melmelia.norverex.constants.DeviceTypeConstants;
import com.melmelia.norverex.constants.GroupAdminConstants;
import com.melmelia.norverex.constants.GroupAdminConstants.GroupAdminStatus;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.controller.BridgeController;
import com.melmelia.norverex.controller.ContactListController;
import com.melmelia.norverex.controller.ContactListListener;
import com.melmelia.norverex.controller.GroupController;
import com.melmelia.norverex.controller.MessageController;
import com.melmelia.norverex.controller.MessageListener;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.bridge.BridgeType;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.contact.Location;
import com.melmelia.norverex.model.group.GroupContactsCollection.GroupContact;
import com.melmelia.norverex.model.group.GroupData;
import com.melmelia.norverex.model.message.MessageData;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

public abstract class GroupActivityBase extends ExpandableListActivityBase
{
    /**
     * Group id sentinels. -1 means no group was given and 0 means the personal list. Both turn off
     * admin-status lookups, admin badges and admin-first sorting throughout this class.
     */
    protected static final long INVALID_GROUP_ID = -1;
    protected static final long PERSONAL_GROUP_ID = 0;

    private static final String TAG = GroupActivityBase.class.getSimpleName();
    /**
     * Section ids are stored as the id of each section's group item. updateContact compares the id
     * of the section where it found a row with the section it computes, and findGroup looks
     * sections up by these values.
     */
    protected final int KSectionOnline = 1;
    protected final int KSectionOffline = 2;
    protected final int KSectionBlocked = 3;
    /**
     * Every contact row's item data gets this id. The lookups in updateContact, removeContact and
     * setContactableItemData build probe data with the same id, so rows created elsewhere must use
     * it too, or they will not be found.
     */
    protected final int KChildTypeContact = 1;
    /**
     * Stays -1 until onResume finds a positive GROUP_ID extra. The inner adapter code and the
     * comparator read this field, while ContactsListener keeps its own field of the same name.
     */
    protected long mGroupId = INVALID_GROUP_ID;
    protected ActivityAvatarUpdater mAvatarUpdater;

    /**
     * Built from the runtime subclass name, so each subclass has its own keys. For a subclass
     * named Foo the prefix is "Foo_list", and updateContact reads "Foo_list2" for the offline
     * section's expanded state.
     */
    protected final String LIST_SETTINGS_PREFIX = new StringBuilder(this.getClass().getSimpleName()).append("_list").toString();

    /**
     * Avatar callback used by mAvatarUpdater. The cache-hit path and the later-update path both
     * pull the ViewHolder from the view's tag, set the image and redraw. This works because
     * createView only registers views it has tagged with a ViewHolder.
     */
    private class ContactViewSetter implements ActivityAvatarUpdater.ViewSetter {
    	
        public void setView(final View view, final Drawable avatarDrawable) {
    		ContactItemCreator.ViewHolder viewsHolder = (ContactItemCreator.ViewHolder) view.getTag();
    		viewsHolder.mListImage.setImage(avatarDrawable, ImageView.ScaleType.FIT_CENTER);
            view.invalidate();
        }
    	
    	@Override
    	public void setViewCacheHit(View view, Drawable avatarDrawable) {
    		setView(view, avatarDrawable);
    	}
    	
    	@Override
    	public void setViewAvatarUpdate(View view, Drawable avatarDrawable) {
    		setView(view, avatarDrawable);
    	}
    	
    }
    
	@Override
    protected void onCreate(final Bundle aPreviousState) 
    {
    	super.onCreate(aPreviousState);
    	// The updater must exist before any row is drawn, because createView calls
    	// addContactViewPair on it.
    	mAvatarUpdater = new ActivityAvatarUpdater(this, new ContactViewSetter());
    }
	
    @Override
    protected void onResume()
    {
        super.onResume();

        // The group id is read again on every resume. A missing key or a value of 0 or less leaves
        // mGroupId unchanged. For example, a GROUP_ID of 0 on the first resume keeps it at -1.
        Bundle intentExtras = getIntent().getExtras();

        if (intentExtras != null)
        {
            if (intentExtras.containsKey("GROUP_ID")) {
                long groupId = intentExtras.getLong("GROUP_ID");
                if (groupId > 0) {
                    mGroupId = groupId;
                }
            }
        }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Drops the view/contact pairs registered while rows were drawn. Rows drawn after resuming
    	// register themselves again in createView.
    	mAvatarUpdater.cleanUpHashtables();
    }
        
    @Override
    public boolean onContextItemSelected(MenuItem aItem)
    {
        boolean lResult = true;

        try
        {
            // For a long press on a section header, getPackedPositionChild gives -1.
            // getContactable then fails on index -1 and returns null, so the early return below
            // consumes the item with no action.
            ExpandableListContextMenuInfo lMenuInfo = (ExpandableListContextMenuInfo) aItem.getMenuInfo();
            long lPackedPosition = lMenuInfo.packedPosition;

            int lGroupPosition = ExpandableListView.getPackedPositionGroup(lPackedPosition);
            int lChildPosition = ExpandableListView.getPackedPositionChild(lPackedPosition);

            // A NullPointerException or ClassCastException anywhere in this block is caught below,
            // and the method returns false instead of handling the item.
            final ContactData contact = (ContactData) getContactable(lGroupPosition, lChildPosition);

            // No contact at this position, nothing to do
            if (contact == null)
            {
                return true;
            }

            switch (aItem.getItemId())
            {
                case R.id.menu_contact_properties:
                {
                    // Group entries have no profile screen here, so for them the item is consumed
                    // without doing anything.
                    if (!contact.isGroup()) {
                        final Intent lProfileIntent = new Intent(this, ContactProfileActivity.class);
                        lProfileIntent.putExtra("CONTACT_ID", contact.getId());
                        lProfileIntent.putExtra("BRIDGE_ID", contact.getBridgeId());
                        startActivity(lProfileIntent);
                    }
                    break;
                }

                case R.id.chat:
                {
                    startChat(this, contact);
                    break;
                }

                case R.id.menu_contact_delete:
                {
                    // Deletion waits for the user to confirm. The controller is fetched when the
                    // button is pressed, and if it is null the click does nothing. The dialog has
                    // no negative listener.
                    final DialogInterface.OnClickListener lDeleteListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface aDialog, int aWhich)
                        {
                            final ContactListController lData = ContactListController.getInstance();
                            if (lData == null)
                            {
                                return;
                            }
                            lData.deletePersonalContact(contact);
                        }
                    };

                    final Dialog lDlg = DialogFactory.createAlert(this, R.string.warning, R.string.contact_delete_confirm, lDeleteListener, null);

                    mUiHandler.showCustomDialogue(lDlg);

                    break;
                }

                case R.id.menu_contact_block:
                {
                    final ContactListController lData = ContactListController.getInstance();
                    lData.blockContact(contact.getId());
                    break;
                }

                case R.id.menu_contact_unblock:
                {
                    final ContactListController lData = ContactListController.getInstance();
                    lData.unblockContact(contact.getId());
                    break;
                }

                // Accept and decline share one call, and the boolean tells the controller which of
                // the two was chosen.
                case R.id.accept_contact:
                case R.id.decline_contact:
                {
                    ContactListController.getInstance().confirmInviteRequest(contact, aItem.getItemId() == R.id.accept_contact);
                    break;
                }

                case R.id.menu_contact_location:
                {
                    final Intent lContactMap = new Intent(this, ContactMapActivity.class);
                    lContactMap.putExtra("CONTACT_ID", contact.getId());
                    startActivity(lContactMap);

                    break;
                }

                default:
                {
                    // Menu ids this class does not handle go to the base class, and its result is
                    // returned.
                    lResult = super.onContextItemSelected(aItem);
                    break;
                }
            }
        }
        catch (NullPointerException e)
        {
            lResult = false;
            Log.e(TAG, "onContextItemSelected", e);
        }
        catch (ClassCastException e)
        {
            lResult = false;
            Log.e(TAG, "onContextItemSelected", e);
        }

        return lResult;
    }
    
    /**
     * Puts contacts into online, offline and blocked buckets, sorts each bucket and wraps
     * non-empty buckets as sections in that fixed order. It returns null for null or empty input,
     * and also when a non-memory Throwable occurs while the sections are built. OutOfMemoryError
     * is logged and rethrown.
     */
    protected ArrayList<AdapterEntry> createContactSections(final Vector<ContactItemData> aContacts)
    {
        Log.d(TAG, "createContactSections - contactsNum:" + aContacts);

        if (aContacts == null || aContacts.size() == 0)
        {
            return null;
        }

        final ArrayList<BaseItemCreator> lOnlineContacts = new ArrayList<BaseItemCreator>();
        final ArrayList<BaseItemCreator> lOfflineContacts = new ArrayList<BaseItemCreator>();
        final ArrayList<BaseItemCreator> lBlockedContacts = new ArrayList<BaseItemCreator>();

        // First sort contacts into separate categories
        for (ContactItemData data : aContacts)
        {
            ContactData curContact = (ContactData) data.getContactable();
            // Blocked wins over every other state. An online contact that is not blocked but has
            // the ban admin status goes to offline. For example, online and blocked goes to
            // blocked, while online, unblocked and banned goes to offline.
            final boolean isOnline = (curContact.isOnline() && !curContact.isBlocked());

            final ContactableItemData contactItemData = new ContactableItemData(curContact);
            contactItemData.setId(KChildTypeContact);
            // The admin status has to be filled in before the bucket test below, which reads it to
            // demote banned members.
            updateContactableItemDataAdminStatus(curContact, contactItemData);
            
            ContactItemCreator contactCreator = new ContactItemCreator(contactItemData);

            if (isOnline && contactItemData.getAdminStatus() != GroupAdminConstants.GROUP_ACTION_BAN_MEMBER)
            {
                Log.d(TAG, "added to online section");
                lOnlineContacts.add(contactCreator);
            }
            else
            {
                if (!curContact.isBlocked())
                {
                    Log.d(TAG, "added to offline section");
                    lOfflineContacts.add(contactCreator);
                }
                else
                {
                    Log.d(TAG, "added to blocked section");
                    lBlockedContacts.add(contactCreator);
                }
            }
        }

        // Don't display any sections if there are no contacts
        if (lOnlineContacts.size() == 0 &&
                lOfflineContacts.size() == 0 &&
                lBlockedContacts.size() == 0)
        {
            return null;
        }

        ArrayList<AdapterEntry> lSectionList = new ArrayList<AdapterEntry>();
        // One comparator serves all three sections. In a real group it orders by admin status
        // before name, as its own comments explain.
        final Comparator<BaseItemCreator> namesComparator = new ContactItemCreatorNamesComparator();

        try
        {
            if (lOnlineContacts.size() != 0)
            {
                // Sort online contacts
                Collections.sort(lOnlineContacts, namesComparator);

                // Add online section
                final AdapterEntry lOnlineContactSection = createSection(KSectionOnline, layout.list_items_layout, string.online, lOnlineContacts);

                lSectionList.add(lOnlineContactSection);
            }

            if (lOfflineContacts.size() != 0)
            {
                // Sort offline contacts
                Collections.sort(lOfflineContacts, namesComparator);

                // Add offline section
                final AdapterEntry lOfflineContactSection = createSection(KSectionOffline, layout.list_items_layout, string.offline, lOfflineContacts);

                lSectionList.add(lOfflineContactSection);
            }

            if (lBlockedContacts.size() != 0)
            {
                // Sort blocked contacts
                Collections.sort(lBlockedContacts, namesComparator);

                // Add blocked section
                final AdapterEntry lOfflineContactSection = createSection(KSectionBlocked, layout.list_items_layout, string.blocked, lBlockedContacts);

                lSectionList.add(lOfflineContactSection);
            }
        }
        catch (OutOfMemoryError aError)
        {
            lSectionList.clear();
            Log.e(TAG, "createContactSections", aError);

            throw aError;
        }
        catch (Throwable aError)
        {
            lSectionList.clear();
            lSectionList = null;

            Log.e(TAG, "createContactSections", aError);
        }

        return lSectionList;
    }

    /**
     * Group contactables open the chat with GROUP_ID only. Individual contacts need BRIDGE_ID and
     * CONTACT_ID. aContext is used only to build the intent, and this activity starts it. A null
     * contact or context does nothing.
     */
    void startChat(final Context aContext, final Contactable aContact)
    {
        if ((aContact == null) || (aContext == null))
        {
            return;
        }

        final Intent lChatIntent = new Intent(aContext, ChatActivity.class);

        if (aContact.isGroup())
        {
            lChatIntent.putExtra("GROUP_ID", aContact.getId());
        }
        else
        {
            final ContactData lContact = (ContactData) aContact;
            lChatIntent.putExtra("BRIDGE_ID", lContact.getBridgeId());
            lChatIntent.putExtra("CONTACT_ID", lContact.getId());
        }

        startActivity(lChatIntent);
    }

    /**
     * The group index picks the section and the child index picks the row in it. Any failure
     * returns null after logging, such as an index out of range (a child index of -1 for a
     * header), missing adapter groups or item data that is not ContactableItemData.
     */
    protected Contactable getContactable(final int aGroup, final int aChild)
    {
        Contactable lResult = null;

        try
        {
            final AbstractList<AdapterEntry> lAdapter = getAdapterGroups();
            final BaseItemCreator item = lAdapter.get(aGroup).getChildren().get(aChild);
            lResult = ((ContactableItemData) item.getItemData()).getContactable();
        }
        catch (Throwable aError)
        {
            Log.e(TAG, "getContact error for groupPos:" + aGroup + " childPos:" + aChild, aError);
            lResult = null;
        }

        return lResult;
    }
    
    /**
     * Returns true only when an adapter exists and had entries. Resetting the same adapter after
     * clearing refreshes the list, and callers call notifyDataSetChanged only on a true result.
     */
    protected boolean clearListView()
    {
        Log.d(TAG, "clearListView");

        final ExpandableListAdapter lAdapter = (ExpandableListAdapter) getExpandableListAdapter();
        boolean lResult = false;

        if (lAdapter != null)
        {
            lResult = !lAdapter.isEmpty();

            if (lResult)
            {
                lAdapter.clear();

                setListAdapter(lAdapter);
            }
        }

        return lResult;
    }
    
    /*
     * Updates the contactable of the item already present in the list view
     * instead of creating a new one.
     */    
    protected boolean setContactableItemData(final int aId, final Contactable aContact)
    {
        boolean lResult = false;

        if (aContact == null)
        {
            return lResult;
        }

        try
        {
            final ContactableItemData newData = new ContactableItemData(aContact);
                        
            newData.setId(aId);
            
            // Returns already existing child (with same id and contactable)
            final AdapterEntry creator = findChildCreator(newData);
            
            if (creator != null) {
            	final ItemData itemData = creator.getChildren().get(0).getItemData();
            	
            	if (itemData.getClass() == ContactableItemData.class) {
            		final ContactableItemData contactItemData = (ContactableItemData)itemData;
            		contactItemData.setContactable(aContact);
            		
            		updateContactableItemDataAdminStatus(aContact, contactItemData);
            		
            		lResult = true;
            	}
            }

        }
        catch (final NullPointerException e)
        {
            Log.e(TAG, "setContactableItemData", e);
        }

        return lResult;
    }

    /**
     * Returns false here, so UpdateUnreadMessages refreshes the list only in subclasses that
     * override this.
     */
    protected boolean setContactableData(Contactable aContactable)
    {
        return false;
    }

    /**
     * Works out the section the contact belongs in, then either updates its existing row, moves it
     * to another section, or adds a new row. A missing target section is created first, and the
     * affected section is re-sorted. Returns false only for a null contact or missing adapter
     * groups. Empty sections left behind are removed by the callers.
     */
    protected boolean updateContact(final ContactData aContact)
    {
        final AbstractList<AdapterEntry> lEntries = getAdapterGroups();
        if ((aContact == null) || (lEntries == null))
        {
            return false;
        }

        // Build the entries that define the section the contact should be positioned in
        final ContactableItemData lContactData = new ContactableItemData(aContact);
        lContactData.setId(KChildTypeContact);        
        updateContactableItemDataAdminStatus(aContact, lContactData);

        // Blocked goes to the blocked section. Otherwise an offline bridge forces offline whatever
        // the presence, and a not-online or banned contact also goes offline. For example, an
        // unblocked contact that is online on a live bridge with moderator status stays online.
        // Unlike createContactSections, this path also checks the bridge.
        int lContactSection = KSectionOnline;
        if (!aContact.isBlocked())
        {
            final Bridge lContactBridge = aContact.getBridge();
            if (lContactBridge != null && lContactBridge.isOffline())
            {
                lContactSection = KSectionOffline;
            }
            else
            {
                if (!aContact.isOnline())
                {
                    lContactSection = KSectionOffline;
                }
                
                if (lContactData.getAdminStatus() == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
                	lContactSection = KSectionOffline;
                }
            }
        }
        else
        {
            lContactSection = KSectionBlocked;
        }

        // Try and find the contact and where the contact is located, in the section list
        int lFoundContactSection = -1;
        ListIterator<BaseItemCreator> lIterator = null;
        AbstractList<BaseItemCreator> lFoundContacts = null;
        // Sections are scanned in adapter order and the scan stops at the first match. A returned
        // iterator whose hasNext is true sits just before the matching row. lFoundContacts keeps
        // the children of the matching section, and it is only used when a match was found.
        for (AdapterEntry section : lEntries)
        {
            lFoundContacts = section.getChildren();

            // If there are no children or the item isn't in the group don't even bother
            if ((lFoundContacts == null) || (lFoundContacts.size() == 0))
            {
                continue;
            }

            ListIterator<BaseItemCreator> lSectionIterator = findCreatorIterator(lFoundContacts, lContactData);
            if (lSectionIterator.hasNext())
            {
                lFoundContactSection = section.getGroup().getItemData().getId();
                lIterator = lSectionIterator;
                break;
            }
        }

        // If the section that the contact belongs in is the same as the
        // section that the contact is currently in we don't need to move any
        // items
        BaseItemCreator lRelevantContact;
        if (lIterator != null)
        {
            // Assume the returned data is the ItemData with this id
            lRelevantContact = lIterator.next();
            // The row takes the freshly built item data, so the new contactable and admin status
            // replace the old ones before the section test.
            lRelevantContact.setItemData(lContactData);
            if (lFoundContactSection == lContactSection)
            {
                // Resort the contacts in the section
                if (lFoundContacts != null)
                {
                    final ContactItemCreatorNamesComparator lComparator = new ContactItemCreatorNamesComparator();
                    Collections.sort(lFoundContacts, lComparator);
                }
                return true;
            }
            else
            {
                // Remove the iterator
                lIterator.remove();
            }
        }
        else
        {
            // Does not already exist so we need to create a new contact
            lRelevantContact = new ContactItemCreator(lContactData);
            lRelevantContact.setItemData(lContactData);
        }

        // Looks up the target section by id. null means that section is not shown yet.
        AbstractList<BaseItemCreator> lItems = findGroup(lContactSection);
        if (lItems == null)
        {
            int lSectionTitleId = string.online;
            switch (lContactSection)
            {
                case KSectionBlocked:
                    lSectionTitleId = string.blocked;
                    break;
                    
                case KSectionOffline:
                    lSectionTitleId = string.offline;
                    break;

                case KSectionOnline:
                default:
                    lSectionTitleId = string.online;
                    break;
            }

            // Build the section
            AdapterEntry lSectionToAdd = createSection(lContactSection, layout.list_items_layout, lSectionTitleId, null);

            // Going to be added in the next comparison statement
            lItems = lSectionToAdd.getChildren();

            // Add the section to the entry list
            int lInsertIndex = lEntries.size();
            lEntries.add(lSectionToAdd);

            final ExpandableListView lListView = getExpandableListView();

            // Load any previous settings for section states
            final SharedPreferences lListSettings = getPreferences(Context.MODE_PRIVATE);
            if (lListSettings.getBoolean(LIST_SETTINGS_PREFIX + lContactSection, true))
            {
                lListView.expandGroup(lInsertIndex);
            }
            else
            {
                lListView.collapseGroup(lInsertIndex);
            }

            // Runs after the expand state is applied to the appended index. It is an empty hook
            // here, and subclasses may reorder the sections.
            sortSections();
        }

        // Add the contact to the section
        lItems.add(lRelevantContact);

        // Resort the contacts in the section
        final ContactItemCreatorNamesComparator lComparator = new ContactItemCreatorNamesComparator();
        Collections.sort(lItems, lComparator);

        return true;
    }
    
    /**
     * Looks up the admin status only for individual contacts in a real group, passing -1 as the
     * middle argument of getGroupContact. If the contact is not found, the item keeps its current
     * status and a warning is logged.
     */
    private void updateContactableItemDataAdminStatus(
			final Contactable aContact,
			final ContactableItemData contactItemData) {
		// Don't lookup admin status if loading up the personal contacts for example
        if (!aContact.isGroup() && mGroupId != INVALID_GROUP_ID && mGroupId != PERSONAL_GROUP_ID) {
        	
        	final GroupController groupController = GroupController.getInstance();
        	final GroupContact groupContact = groupController.getGroupContact(mGroupId, -1, aContact.getId());
        	
            if (groupContact != null) {
            	contactItemData.setAdminStatus(groupContact.getAdminStatus());
            } else {
            	Log.w(TAG, "Contact wasn't found in group " + mGroupId + " for retrieving admin status.");
            }
        }
	}

	/**
	 * Wraps the contact with the contact-row id, so the lookup matches rows made by
	 * createContactSections and updateContact.
	 */
	protected boolean removeContact(final ContactData aContact)
    {
        Log.d(TAG, "removeContact - " + aContact);
        if (aContact == null) return false;
        final ContactableItemData data = new ContactableItemData(aContact);
        data.setId(KChildTypeContact);
        return removeContactable(data);
    }

    /**
     * Removes only the first matching row across sections and returns true if one was removed.
     * Returns false for null data or when there are no sections. A section emptied this way stays
     * until removeEmptySections runs.
     */
    protected boolean removeContactable(final ContactableItemData aData)
    {
        Log.d(TAG, "removeContactable - " + aData);
        boolean lResult = false;
        AbstractList<BaseItemCreator> lItems = null;
        final AbstractList<AdapterEntry> lEntries = getAdapterGroups();
        if ((aData == null) || (lEntries == null) || (lEntries.size() == 0))
        {
            return lResult;
        }
        for (AdapterEntry entry : lEntries)
        {
            lItems = entry.getChildren();
            if ((lItems == null) || (lItems.size() == 0))
            {
                continue;
            }

            ListIterator<BaseItemCreator> lItemsIterator = findCreatorIterator(lItems, aData);
            if (lItemsIterator.hasNext())
            {
                lItemsIterator.next();
                lItemsIterator.remove();
                lResult = true;
                break;
            }
        }
        return lResult;
    }
    
    /**
     * A null group builds the personal list. It returns null if getPrivateContacts gives null. The
     * inviting contacts are appended to that same vector, which is emptied after the items are
     * built. For a real group, the result is null when the group has no contacts, and group
     * contacts whose ContactData cannot be resolved are left out.
     */
    Vector<ContactItemData> getGroupContacts(final GroupData aGroupData)
    {
        Log.d(TAG, "getGroupContacts - " + aGroupData);
        Vector<ContactItemData> list = null;
        // A null group means the personal list, built from the private contacts and the
        // invitations awaiting an answer, with no group-contact record.
        if (aGroupData == null)
        {
            final Vector<ContactData> pd = ContactListController.getInstance().getPrivateContacts();
            if (pd == null)
            {
                return null;
            }
            pd.addAll(ContactListController.getInstance().getInvitingContacts());
            list = new Vector<ContactItemData>(pd.size());
            for (ContactData contact : pd)
            {
                ContactItemData item = new ContactItemData(contact, null);
                list.add(item);
            }
            pd.removeAllElements();
        }
        else
        {
            final ContactListController contactController = ContactListController.getInstance();
            final GroupController groupController = GroupController.getInstance();
            final Vector<GroupContact> contacts = groupController.getGroupContacts(aGroupData.getId(), aGroupData.getBridgeId());
            int contactsNum = (contacts != null) ? contacts.size() : 0;
            if (contactsNum != 0)
            {
                list = new Vector<ContactItemData>(contactsNum);
                for (final Iterator<GroupContact> iter = contacts.iterator(); iter.hasNext(); )
                {
                    final GroupContact groupContact = iter.next();
                    final ContactData contact = contactController.getContact(groupContact.getContactID());
                    if (contact == null)
                    {
                        Log.e(TAG, "getGroupContacts: Could not find contact data for group contact:" + groupContact.toString());
                        continue;
                    }
                    list.add(new ContactItemData(contact, groupContact));
                }
            }
        }
        return list;
    }

    /**
     * Draws one contact row. Its item data must be ContactableItemData holding a ContactData,
     * which the public constructor enforces.
     */
    class ContactItemCreator extends BaseItemCreator
    {
        private final String TAG = ContactItemCreator.class.getName();

        /**
         * Cached child views of a row, stored as the row's tag so recycled rows skip findViewById.
         * ContactViewSetter reads the image view from it.
         */
        protected class ViewHolder
        {

            TextView mCaption;
            TextView mStatus;
            TextView mExtraInfo;
            TextView mAdminText;
            TextView mSeparatorText;
            TextView mPrivilegesText;
            ListImage mListImage;
        }

        protected ContactItemCreator()
        {
            super();
        }

        /**
         * Rejects null data and any contactable that is not ContactData with
         * IllegalArgumentException. createView casts to ContactData without checking.
         */
        public ContactItemCreator(final ContactableItemData aContactData)
        {
            super();

            if (aContactData == null)
            {
                throw new IllegalArgumentException();
            }

            final Contactable lContact = aContactData.getContactable();

            if ((lContact == null) || !(lContact instanceof ContactData))
            {
                throw new IllegalArgumentException();
            }

            setItemData(aContactData);
        }

        @Override
		public View createView(final ViewGroup aParent, View aConvertView)
        {
            if (aParent == null)
            {
                Log.e(TAG, "Parent is null!!!");
            }
            else
            {
                try
                {
                    // A recycled view is reused only if it contains a view with id
                    // info_item_3lines_tag and its tag is exactly this ViewHolder class. Any other
                    // view is thrown away and a new layout is inflated.
                    if ((aConvertView != null) && (aConvertView.findViewById(R.id.info_item_3lines_tag) == null))
                    {
                        Log.d(TAG, "Unsupported layout. Will create my own.");

                        aConvertView = null;
                    }

                    ViewHolder lViewsHolder = null;
                    Context lContext = getApplicationContext();

                    if (aConvertView != null)
                    {
                        Object lTag = aConvertView.getTag();

                        if ((lTag == null) || (lTag.getClass() != ViewHolder.class))
                        {
                            aConvertView = null;
                        }
                    }

                    if (aConvertView == null)
                    {
                        aConvertView = View.inflate(lContext, R.layout.info_item_3lines_tag, null);

                        lViewsHolder = new ViewHolder();
                        lViewsHolder.mCaption = (TextView) aConvertView.findViewById(R.id.TextFirstLine);
                        lViewsHolder.mStatus = (TextView) aConvertView.findViewById(R.id.TextSecondLine);
                        lViewsHolder.mExtraInfo = (TextView) aConvertView.findViewById(R.id.TextThirdLine);
                        lViewsHolder.mListImage = (ListImage) aConvertView.findViewById(R.id.list_image);
                        lViewsHolder.mAdminText = (TextView) aConvertView.findViewById(R.id.tag2);
                        lViewsHolder.mSeparatorText = (TextView) aConvertView.findViewById(R.id.tagSeparator);
                        lViewsHolder.mPrivilegesText = (TextView) aConvertView.findViewById(R.id.tag);

                        aConvertView.setTag(lViewsHolder);
                    }
                    else
                    {
                        lViewsHolder = (ViewHolder) aConvertView.getTag();
                    }

                    // Third line: a bridged contact shows "via" plus the bridge type's name, or no
                    // line if the type is unknown. Other contacts show "name, country" from their
                    // location, or "on" plus the device name when there is no location.
                    final ContactData lContactData = (ContactData) ((ContactableItemData) getItemData()).getContactable();

                    lViewsHolder.mCaption.setText(lContactData.getDisplayName());

                    TextView lInfoView = lViewsHolder.mExtraInfo;
                    String lInfoText = null;

                    if (lContactData.isBridgedContact())
                    {
                        final BridgeController my = BridgeController.getInstance();
                        final BridgeType type = my.getSupportedBridgeType(lContactData.getBridge().getBridgeTypeId());
                        
                        if (type != null) {
                        	lInfoText = new StringBuilder(getString(R.string.via)).append(" ").append(type.getName()).toString();
                        }
                    }
                    else
                    {
                        // Display the contacts location
                        final Location lLocation = lContactData.getLocation();
                        if (lLocation != null)
                        {
                            lInfoText = lLocation.getName() + ", " + lLocation.getCountry();
                        }
                        else
                        {
                            final int lDeviceType = lContactData.getDeviceType();
                            lInfoText = new StringBuilder(getString(R.string.on)).append(" ").append(getDeviceName(lDeviceType)).toString();
                        }
                    }

                    if (lInfoText == null)
                    {
                        lInfoView.setVisibility(android.view.View.GONE);
                    }
                    else
                    {
                        lInfoView.setText(lInfoText);
                        lInfoView.setVisibility(android.view.View.VISIBLE);
                    }

                    
                	// Get the status of the child
                    String msg = lContactData.getStatusString();

                    // Second line: unread messages win, and 3 unread gives the x_new_messages text
                    // formatted with 3. Otherwise the contact's own status string is shown. If
                    // that is empty, the online-state text is used, with invisible contacts shown
                    // as offline.
                    final int lUnreadNum = lContactData.getNumUnreadMessages();
                    
                    // We need to update if avatar or its state has changed, so we have to take original state into account
                    lViewsHolder.mListImage.setContactable(lContext, lContactData, true, true);
                    
                    if (lUnreadNum == 0)
                    {
                        if (msg == null || msg.length() == 0)
                        {
                            int stringId = R.string.offline;
                            
                            if (!OnlineConstants.STATUS_INVISIBLE.equals(lContactData.getOnlineStatus()))
                            {
                            	stringId = Generic.onlineStateToStrId(lContactData.getOnlineStatus());
                            }
                            
                            msg = getString(stringId);
                        }
                    }
                    else
                    {
                        // There are unread messages so perform the display for this
                        msg = String.format(getString(R.string.x_new_messages), Integer.valueOf(lUnreadNum));
                    }

                    // Premium accounts get avatar updates for contacts that are online, away or busy
                    
                    final MyAccountController myAC = MyAccountController.getInstance();
                	
                    // Avatar updates are registered only for premium accounts and for contacts
                    // whose status is online, away or busy. Other rows keep the image set just
                    // above.
                    if (myAC.isPremiumAccount() && (lContactData.getOnlineStatus() == OnlineConstants.STATUS_ONLINE || lContactData.getOnlineStatus() == OnlineConstants.STATUS_AWAY || lContactData.getOnlineStatus() == OnlineConstants.STATUS_BUSY)) {
                		    			
                		mAvatarUpdater.addContactViewPair(aConvertView, lContactData);
                	}
                    
                	lViewsHolder.mStatus.setText(msg);

                    lInfoView = lViewsHolder.mPrivilegesText;
                    // Privilege bits are tested in order, so a contact with both the staff and VIP
                    // bits shows only "staff". With neither bit the tag is cleared.
                    final int priviliges = lContactData.getPriviliges();
                    if ((priviliges & ContactData.PRIVILEGES_STAFF) != 0) {
                    	lInfoView.setText(getString(R.string.staff));
                    } else if ((priviliges & ContactData.PRIVILEGES_VIP) != 0) {
                    	lInfoView.setText(getString(R.string.vip));
                    } else {
                    	lInfoView.setText("");
                    }

                    // Don't lookup admin status if loading up the personal contacts for example
                    if (!(mGroupId == INVALID_GROUP_ID || mGroupId == PERSONAL_GROUP_ID)) {
                    	final ContactableItemData lContactableData = (ContactableItemData) getItemData();
                    	final GroupAdminStatus adminStatus = lContactableData.getAdminStatus();
                    	
                        lInfoView = lViewsHolder.mAdminText;
                        
                        if (adminStatus == GroupAdminConstants.GROUP_ACTION_SILENCE_MEMBER)
                        {
                            lInfoView.setTextAppearance(GroupActivityBase.this, R.style.contact_silenced_TextAppearance);
                            lInfoView.setText(getString(R.string.silenced));
                        }
                        else if (adminStatus == GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER)
                        {
                            lInfoView.setTextAppearance(GroupActivityBase.this, R.style.contact_mod_TextAppearance);
                            lInfoView.setText(getString(R.string.mod));
                        }
                        else if (adminStatus == GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER)
                        {
                            lInfoView.setTextAppearance(GroupActivityBase.this, R.style.contact_admin_TextAppearance);
                            lInfoView.setText(getString(R.string.admin));
                        }
                        else if (adminStatus == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER)
                        {
                            lInfoView.setTextAppearance(GroupActivityBase.this, R.style.contact_silenced_TextAppearance);
                            lInfoView.setText(getString(R.string.ban));
                        }
                        else
                        {
                            lInfoView.setText("");
                            if (adminStatus == null)
                            {
                            	// We should have a group admin status for each contact in the group
                            	
                                Log.w(TAG, "No group admin status has been specified for the contact " + lContactData.toString() + " in the group:" + mGroupId);
                            }
                        }
                    }
                    final TextView lTextView = lViewsHolder.mSeparatorText;
                    // The separator is shown only when both the admin tag and the privilege tag
                    // have text. With one or neither it is cleared.
                    if (lViewsHolder.mAdminText.length() != 0 && lViewsHolder.mPrivilegesText.length() != 0)
                    {
                        lTextView.setText("|");
                    }
                    else
                    {
                        lTextView.setText("");
                    }
                }
                catch (OutOfMemoryError aError)
                {
                    Log.e(TAG, "createView", aError);

                    throw aError;
                }
                catch (Throwable aError)
                {
                    Log.e(TAG, "createView", aError);
                }
            }
            return aConvertView;
        }

        /**
         * Maps device type constants to display strings. Unknown types fall back to the app name
         * string.
         */
        private String getDeviceName(int deviceType) {
            String result;
            switch (deviceType) {
        		case DeviceTypeConstants.DEVICE_BOT:
        			result = getString(R.string.bot);
        			break;
        		case DeviceTypeConstants.DEVICE_COMPUTER:
        			result = getString(R.string.pc);
        			break;
        		case DeviceTypeConstants.DEVICE_MOBILE:
        			result = getString(R.string.mobile);
        			break;
        		case DeviceTypeConstants.DEVICE_MAC:
        			result = getString(R.string.mac);
        			break;
        		case DeviceTypeConstants.DEVICE_IPHONE:
        			result = getString(R.string.iphone);
        			break;
        		case DeviceTypeConstants.DEVICE_IPAD:
        			result = getString(R.string.ipad);
        			break;
        		case DeviceTypeConstants.DEVICE_ANDROID:
        			result = getString(R.string.android);
        			break;
        		default:
        			result = getString(R.string.app_name);
            }
            
            return result;
        }
    }

    /**
     * Hook for section order, called after updateContact adds a section. It does nothing here.
     */
    protected void sortSections()
    {
    }

    /**
     * Orders rows by lower-cased display name, after admin status in a real group. A null left
     * name sorts before a non-null right name, and two null names are equal. Example: "alice" and
     * "Bob" compare as "alice" and "bob", so alice comes first. Cast or null failures are logged
     * and count as equal.
     */
    protected class ContactItemCreatorNamesComparator implements Comparator<BaseItemCreator>
    {
        private final String TAG = ContactItemCreatorNamesComparator.class.getName();

        /*
        * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
        */
        @Override
		public int compare(final BaseItemCreator aLeftSide, final BaseItemCreator aRightSide)
        {
        	
            try
            {
                final Contactable lLeftSideContact = ((ContactableItemData) aLeftSide.getItemData()).getContactable();
                final Contactable lRightSideContact = ((ContactableItemData) aRightSide.getItemData()).getContactable();
                
                // Check if we are dealing with a non personal group
                if (!(mGroupId == INVALID_GROUP_ID || mGroupId == PERSONAL_GROUP_ID)) 
                {                	
                	// In group lists contacts are ordered by admin status first.
                	// The result from this should only be used to sort a group, not separate
                	// by sections
                	
                	final GroupAdminStatus sectionLeft = ((ContactableItemData)aLeftSide.getItemData()).getAdminStatus();
                	final GroupAdminStatus sectionRight = ((ContactableItemData)aRightSide.getItemData()).getAdminStatus();
                	final int lResult = GroupAdminStatus.compare(sectionLeft, sectionRight);
                	
                	if (lResult != 0) {
                		return lResult;
                	}
                } 
                
                // Compare the lower-cased display names
                String lLeftSideCaption = lLeftSideContact.getDisplayName();
                if (lLeftSideCaption != null)
                {
                    lLeftSideCaption = lLeftSideCaption.toLowerCase();
                }

                String lRightSideCaption = lRightSideContact.getDisplayName();
                if (lRightSideCaption != null)
                {
                    lRightSideCaption = lRightSideCaption.toLowerCase();
                }

                if (lLeftSideCaption == null)
                {
                    return (lRightSideCaption != null) ? -1 : 0;
                }
                
                return lLeftSideCaption.compareTo(lRightSideCaption);
            }
            catch (ClassCastException aError)
            {
                Log.e(TAG, "compare: Class cast error", aError);
            }
            catch (NullPointerException aError)
            {
                Log.e(TAG, "compare: Null reference", aError);
            }

            return 0;
        }
    }

    /**
     * Connects controller callbacks to this activity's list. Callbacks check membership first,
     * then post the list changes as runnables through runOnUiThread and notify the adapter only
     * when something changed.
     */
    protected class ContactsListener implements ContactListListener, MessageListener
    { 
        /**
         * This field hides the activity's mGroupId inside this class. isOurGroup and
         * isContactableGroupMember use this one, and only start and stop set it.
         */
        protected long mGroupId = INVALID_GROUP_ID;

        /**
         * A null group stands for the personal list and matches only when this listener follows id
         * 0. Otherwise the group ids must be equal.
         */
        protected boolean isOurGroup(final GroupData aGroup)
        {
            if (aGroup != null)
            {
                return (aGroup.getId() == mGroupId);
            }

            return (mGroupId == PERSONAL_GROUP_ID);
        }

        /**
         * Negative ids register nothing. The group id is stored only when the contact controller
         * exists, but the message listener is added whenever a message controller exists.
         */
        public void start(long aGroupId)
        {
            Log.d(TAG, "contact listener started - groupId:" + aGroupId);
            if (aGroupId >= 0)
            {
                final ContactListController lData = ContactListController.getInstance();

                if (lData != null)
                {
                    lData.addContactListener(this);
                    mGroupId = aGroupId;
                }

                final MessageController pController = MessageController.getInstance();
                if (pController != null)
                {
                    pController.addMessageListener(this);
                }
            }

        }

        /**
         * Unregisters from both controllers. The id is reset to -1 only when the contact
         * controller is available.
         */
        public void stop()
        {
            Log.d(TAG, "contact listener stopped");
            final ContactListController lData = ContactListController.getInstance();

            if (lData != null)
            {
                lData.removeContactListener(this);
                mGroupId = INVALID_GROUP_ID;
            }

            final MessageController pController = MessageController.getInstance();
            if (pController != null)
            {
                pController.removeMessageListener(this);
            }
        }

        @Override
		public void allContactsRemoved()
        {
            Log.d(TAG, "allContactsRemoved");

            // The adapter is changed on the UI thread. notifyDataSetChanged is called only when
            // clearListView actually removed entries.
            final Runnable lEvent = new Runnable()
            {

                @Override
                public void run()
                {
                    final boolean lRefresh = clearListView();

                    if (lRefresh)
                    {
                        notifyDataSetChanged();
                    }
                }
            };

            runOnUiThread(lEvent);
        }

        @Override
        public void contactRemoved(final ContactData contact, final GroupData group)
        {
            Log.d(TAG, "contactRemoved - group:, contact:" + contact);

            // If it's not my group, "disinterest"
            if (!isOurGroup(group))
            {
                return;
            }

            // The row removal and the cleanup of sections left empty both run on the UI thread,
            // and only a successful removal triggers them and the notification.
            if (contact != null)
            {
                final Runnable event = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (removeContact(contact))
                        {
                            removeEmptySections();
                            notifyDataSetChanged();
                        }
                    }
                };
                runOnUiThread(event);
            }

        }

        @SuppressWarnings("unchecked")
        @Override
		public void contactListUpdated(Vector aContacts, final GroupData group)
        {
            Log.d(TAG, "contactListUpdated - group:" + group + ", contacts:" + aContacts.size());
            updateGroupContacts(aContacts, group);
        }

        /**
         * Ignores other groups and empty batches. Using |= instead of a short-circuit operator
         * makes sure every contact is updated, even after one has already returned true. Empty
         * sections are then removed once and the adapter is notified.
         */
        @SuppressWarnings("unchecked")
        protected void updateGroupContacts(final Vector aContacts, final GroupData aGroup)
        {
            Log.d(TAG, "updateGroupContacts - group:" + aGroup + ", contacts:" + aContacts.size());

            // If it's not my group, "disinterest"
            if (!isOurGroup(aGroup))
            {
                return;
            }

            if (aContacts == null || aContacts.size() == 0)
            {
                return;
            }

            final Runnable event = new Runnable()
            {

                @Override
                public void run()
                {
                    boolean ret = false;
                    for (final Iterator iter = aContacts.iterator(); iter.hasNext(); )
                    {
                        final ContactData contactData = (ContactData) iter.next();
                        Log.d(TAG, "updateGroupContacts - " + contactData);
                        ret |= updateContact(contactData);
                    }
                    if (ret)
                    {
                        removeEmptySections();
                        notifyDataSetChanged();
                    }
                }
            };
            runOnUiThread(event);
        }

        @SuppressWarnings("unchecked")
        @Override
		public void contactsReceived(final Vector aContacts, final GroupData aGroup)
        {
            Log.d(TAG, "contactsReceived - group:" + aGroup + ", contactsNum:" + aContacts.size());

            updateGroupContacts(aContacts, aGroup);
        }

        @Override
		public void invitingContactReceived(final ContactData aContactData)
        {
            // Invitations are passed with a null group, so they reach the list only when this
            // listener follows the personal list (id 0).
            updateGroupContacts(new Vector<ContactData>(Collections.singletonList(aContactData)), null);
        }
        
        @Override
		public void endOfMessageStored()
        {
        }

        /**
         * Refreshes the sender's row and returns false for every message.
         */
        @Override
		public boolean messageReceived(final int totalUnread, final int contactsUnread, final MessageData message)
        {
        	UpdateUnreadMessages(message.getSendingSource());
        	return false;
        }

        @Override
		public void messagesRead(final int totalUnread, final int contactsUnread, final Contactable fromContact)
        {
        	UpdateUnreadMessages(fromContact);
        }

        /**
         * A group counts only if it is the followed group. In the personal list a contact counts
         * if it is a personal contact. In a real group it counts if the group controller has a
         * record for its bridge id and contact id.
         */
        protected boolean isContactableGroupMember(final Contactable aContactable)
        {
            if (aContactable == null)
            {
                return false;
            }

            boolean lResult = false;

            // A group is a member only if it is this group
            if (aContactable.isGroup())
            {
                lResult = isOurGroup((GroupData) aContactable);
            }
            // A contact
            else
            {
            	final ContactData contact = (ContactData) aContactable;
                if (isOurGroup(null))
                {
                    // Return true if this is a personal contact
                    lResult = contact.isPersonalContact();
                }
                else
                {
                    final GroupController lData = GroupController.getInstance();
                    final long bridge = contact.getBridgeId();
                    lResult = (lData.getGroupContact(mGroupId, bridge, contact.getId()) != null);
                }
            }

            return lResult;

        }

        /**
         * Skips contactables outside the followed list. Otherwise setContactableData runs on the
         * UI thread, and the list is notified only when it returns true.
         */
        protected void UpdateUnreadMessages(final Contactable aContact)
        {
            if (!isContactableGroupMember(aContact))
            {
                return;
            }

            final Runnable lUpdateContact = new Runnable()
            {
                @Override
                public void run()
                {
                	        
                    if (setContactableData(aContact))
                    {
                        notifyDataSetChanged();
                    }

                }


            };
            runOnUiThread(lUpdateContact);
        }

    }

}
