/*
 * Shows one group chat screen as an expandable list whose first section holds the group itself and
 * whose later sections hold its member contacts. onCreate builds a GroupUiController. onResume has
 * it rebuild the list and start a GroupContactsListener, and onPause stops that listener, saves
 * the list state and clears the list. Long-pressing a member opens a context menu that shows only
 * the admin actions allowed for that member, and the chosen action goes to GroupController. Group
 * events either close the activity or refresh the group row on the UI thread.
 */
package com.norverex.android.gui.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norverex.android.R;
import com.norverex.android.error.ErrorReporter;
import com.norverex.android.gui.ListImage;
import com.norverex.android.gui.factory.DialogFactory;
import com.norverex.android.gui.list.ExpandableListAdapter;
import com.norverex.android.gui.list.ListItem;
import com.norverex.android.util.Generic;
import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.GroupAdminConstants;
import com.melmelia.norverex.controller.ContactListController;
import com.melmelia.norverex.controller.GroupController;
import com.melmelia.norverex.controller.GroupListener;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.group.GroupData;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Vector;

public class GroupActivity extends GroupActivityBase {
    /** The class tag for logging */
    private static final String TAG = GroupActivity.class.getName();
    /**
     * Section id that sortSections always moves to the front; createGroupSection builds the
     * group's own section with it.
     */
    protected final int KSectionGroup = 4;// section id of the group section, sorted to the top
    /**
     * Item id given to the group row, both when the section is built and when setContactableData
     * updates it.
     */
    protected final int KChildTypeGroup = 2;// child type of group items
    /** UI event and data observer/listener */
    protected GroupUiController mUIController = null;    

    /**
     * Constructor
     */
    public GroupActivity() {
	super();

    }

    @Override
    public int getNorverexActivityAccessFlags() {
	return 4;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Setup screen
	setContentView(R.layout.group_contacts);

	// onResume and onPause call this controller without a null check, so it must exist before the
	// first resume.
	mUIController = new GroupUiController();

    }

    @Override
    protected void onResume() {
	super.onResume();

	// register for errors
	ErrorReporter.getInstance().registerActivity(this);

	// Show the correct content
	if (mGroupId > 0)
	    mUIController.resume(mGroupId);
    }

    @Override
    protected void onPause() {
	super.onPause();

	// Remove handler to prevent leaks
	ErrorReporter.getInstance().unregisterActivity(this);

	mUIController.pause();
    }
    
    @Override
    protected void onDestroy() {
	super.onDestroy();
	
	Log.d(TAG, "onDestroy");
    }

    /**
    * This sorts the section list so that group appears top most followed by specific contact categories.
    */
   @Override
   protected void sortSections() {
	// Sections are sorted by the id of each section's item data. The group section comes first and
	// the rest follow in ascending id order, so ids [1, 4, 3] become [4, 1, 3].
	AbstractList<ExpandableListAdapter.AdapterEntry> adapterGroups = this.getAdapterGroups();
	if (adapterGroups != null && adapterGroups.size() != 0) {
	    Comparator<ExpandableListAdapter.AdapterEntry> comparator = new Comparator<ExpandableListAdapter.AdapterEntry>() {
		@Override
		public int compare(ExpandableListAdapter.AdapterEntry object1, ExpandableListAdapter.AdapterEntry object2) {
		    // A section missing its group or item data throws NullPointerException here; it is
		    // logged and the pair is treated as equal.
		    try {
			int id1 = object1.getGroup().getItemData().getId();
			int id2 = object2.getGroup().getItemData().getId();
			if (id1 != id2)
			{
			   if (id1 == KSectionGroup)
                            {
                                return -1;// put it to top
                            }
                            else if (id2 == KSectionGroup)
                            {
                                return 1;// put object2 to top
                            }
                       // Neither id is the group section, so the difference gives ascending order:
                       // ids 3 and 1 give 2, which places 1 before 3.
                       return  id1 - id2;
			}		  
		    } catch (NullPointerException e) {
			Log.e(TAG, "sortSections", e);
		    }
		    return 0;
		}
	    };
	    // Collections.sort is stable, so sections with equal ids keep their current relative
	    // order.
	    Collections.sort(adapterGroups, comparator);
	}
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean setContactableData( Contactable aContactable ) {
	// Stays false for null or for any other Contactable type, so callers such as groupUpdated skip
	// the refresh.
	boolean result = false;
	
	if ( aContactable != null ) {
	    // The runtime type picks the child type: group rows use KChildTypeGroup and members use
	    // KChildTypeContact.
	    if ( aContactable instanceof GroupData ) {
		result = setContactableItemData( KChildTypeGroup, aContactable );
	    }
	    else if ( aContactable instanceof ContactData ) {
		result = setContactableItemData( KChildTypeContact, aContactable );
	    }
	}

	return result;
    }

    /** Handles the group admin and contact actions of the context menu */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
	boolean handled = false;
	try {
	    // The packed position in the menu info decodes to the section index and the child index
	    // within that section.
	    ExpandableListView.ExpandableListContextMenuInfo aInfo = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
	    long packetPos = aInfo.packedPosition;
	    int groupPos = ExpandableListView.getPackedPositionGroup(packetPos);
	    int childPos = ExpandableListView.getPackedPositionChild(packetPos);
	    Contactable contactable = this.getContactable(groupPos, childPos);

	    // NOTE; currently only ContactData present the menu info and only such items will cause the menu items to be visible
	    if ( contactable != null && contactable.isGroup() == false) {
		ContactData contactData = (ContactData) contactable;

		// Each admin item maps to one GroupAdminConstants action, which is sent with the member
		// and the current group looked up by mGroupId.
		GroupController ctrl = GroupController.getInstance();
		GroupData grpData = ctrl.getGroup(mGroupId);
		switch (item.getItemId()) {
		case R.id.menu_group_contact_admin:
		    ctrl.setUserAdminStatus(GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER, contactData, grpData);
		    break;
		case R.id.menu_group_contact_mod:
		    ctrl.setUserAdminStatus(GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER, contactData, grpData);
		    break;
		case R.id.menu_group_contact_silence:
		    ctrl.setUserAdminStatus(GroupAdminConstants.GROUP_ACTION_SILENCE_MEMBER, contactData, grpData);
		    break;
		case R.id.menu_group_contact_kick:
		    ctrl.setUserAdminStatus(GroupAdminConstants.GROUP_ACTION_KICK_MEMBER, contactData, grpData);
		    break;
		case R.id.menu_group_contact_ban:
		    ctrl.setUserAdminStatus(GroupAdminConstants.GROUP_ACTION_BAN_MEMBER, contactData, grpData);
		    break;
		case R.id.menu_contact_add_this:
		    ContactListController control = ContactListController.getInstance();
		    // Bridged contacts are invited by username and bridge; all other contacts are invited
		    // by their id.
		    if ( contactData.isBridgedContact() ) {
			control.inviteBridgeContact(contactData.getUsername(), contactData.getBridge());
		    } else {
			control.inviteContact(contactData.getId());
		    }
		    break;
		default:
		    handled = super.onContextItemSelected(item);
		    break;
		}
	    }
	} catch (NullPointerException e) {
	    Log.e( TAG, "onContextItemSelected", e);
	} catch (ClassCastException e) {
	    Log.e( TAG, "onContextItemSelected", e);
	}
	return handled;
    }
    
    public void joiningPasswordProtectedGroup(final String groupName){  
	// Posted to the UI thread because it is reached from the GroupListener callback
	// protectedGroupJoined.
	this.runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		Dialog dialog = DialogFactory.createJoinGroupDialog(
			GroupActivity.this,
			true, 
			true,
			groupName);
		mUiHandler.showCustomDialogue(dialog);
	    }	    
	});
    }
    
    /**
     * Extends UI model presentation listener to cover group specific events
     */
    protected class GroupContactsListener extends ContactsListener implements GroupListener {

	/**
	 * Calls the base start first, then registers for group events; stop reverses this so no group
	 * events arrive after pause.
	 */
	@Override
	public void start( long aGroupId ) {
	    super.start(aGroupId);
	    GroupController grpCtrl = GroupController.getInstance();
	    if ( grpCtrl != null ) {
		grpCtrl.addGroupListener( this );
	    }
	}
	

	@Override
	public void stop() {
	    super.stop();
	    GroupController grpCtrl = GroupController.getInstance();
	    if ( grpCtrl != null ) {
		grpCtrl.removeGroupListener(this);
	    }
	}
	
	@Override
	public void allGroupsRemoved() {
	    // Without any groups there is nothing to show, so the screen closes.
	    GroupActivity.this.finish();
	    
	}

	@Override
	public void groupReceived(GroupData aGroup) {
	}

	@Override
	public void groupRemoved(GroupData aGroup) {
	    // Only removal of the group this screen shows closes it; other groups are ignored.
	    if ( isOurGroup( aGroup ) ) {
		GroupActivity.this.finish();
	    }	    
	}
	
	@Override
	public void groupSubscribeFailed(String aGroupName, int aCode) {
	}
	
	@Override
	public void protectedGroupJoined(String aGroupName) {
	    joiningPasswordProtectedGroup(aGroupName);	    
	}
	
	@Override
	public void groupUpdated(final GroupData aGroup) {
	    // setContactableData touches adapter data, so it and the refresh run on the UI thread. The
	    // list is only redrawn when the row was actually updated.
	    Runnable run = new Runnable() {
		@Override
		public void run() {
		    if ( setContactableData( aGroup ) ) {
			GroupActivity.this.notifyDataSetChanged();
		    }
		}
	    };
	    GroupActivity.this.runOnUiThread(run); // need to use run on UI thread
	}
    }
    

    protected class GroupItemCreator extends ContactItemCreator {
	private final String TAG = GroupItemCreator.class.getName();

	/**
	 * Rejects null data or data that does not wrap a GroupData, which keeps the GroupData cast in
	 * createView from failing.
	 */
	public GroupItemCreator(ListItem.ContactableItemData aGroupData) {
	    if (aGroupData == null)
		throw new IllegalArgumentException();
	    Contactable contactable = aGroupData.getContactable();
	    if (contactable == null || (contactable instanceof GroupData) == false)
		throw new IllegalArgumentException();

	    setItemData(aGroupData);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View createView(ViewGroup aParent, View aConvertView) {
	    View itemView = aConvertView;
	    // With no parent there is no context to inflate from, so the convert view is returned
	    // unchanged.
	    if (aParent == null) {
		Log.e(TAG, "Parent is null!!!");
	    } else {
		try {
		    // Check the layout does match
		    if (itemView != null  && itemView.findViewById(R.id.info_item_3lines_status_image) == null) {
			Log.d( TAG, "Unsupported layout. Will create my own.");
			itemView = null;
		    }

		    Context parentContext = aParent.getContext().getApplicationContext();
		    if (itemView != null) {
			Object tag = itemView.getTag();
			if (tag == null || tag.getClass() != ViewHolder.class) {
			    itemView = null;
			}
		    }

		    ViewHolder viewHolder;
		    if (itemView == null) {
			// Inflated with the application context and no parent, and its child views are cached
			// in a ViewHolder so later reuse skips findViewById.
			itemView = View.inflate(parentContext, R.layout.info_item_3lines_status_image, null);
			viewHolder = new ViewHolder();
			viewHolder.mCaption = (TextView) itemView.findViewById(R.id.TextFirstLine);
			viewHolder.mStatus = (TextView) itemView.findViewById(R.id.TextSecondLine);
			viewHolder.mExtraInfo = (TextView) itemView.findViewById(R.id.TextThirdLine);
			viewHolder.mListImage = (ListImage) itemView.findViewById(R.id.list_image);
			itemView.setTag(viewHolder);
		    } else {
			viewHolder = (ViewHolder) itemView.getTag();
		    }

		    GroupData group = (GroupData) ((ListItem.ContactableItemData)getItemData()).getContactable();
		    viewHolder.mCaption.setText(group.getDisplayName());

		    // A blank description falls back to the group_chat string; for example, "  " trims to
		    // "" and shows the fallback.
		    String groupDescription = group.getGroupDescription();
		    if (groupDescription != null)
			groupDescription = groupDescription.trim();

		    if (groupDescription == null || groupDescription.length() == 0)
			groupDescription = getString(R.string.group_chat);

		    viewHolder.mStatus.setText(groupDescription);

		    viewHolder.mListImage.setContactable(parentContext, group, true, true);

		    TextView textView = viewHolder.mExtraInfo;
		    // Unread messages take priority: 3 unread shows the x_new_messages text with 3, and 0
		    // unread shows the member count instead.
		    if (group.getNumUnreadMessages() > 0) {
			String text = String.format(getString(R.string.x_new_messages),
				Integer.valueOf(group.getNumUnreadMessages()));
			textView.setText(text);
		    } else {
			String text = String.format(getString(R.string.x_members), Integer.valueOf(group.getCount()));
			textView.setText(text);
		    }
		    // Add the avatar to the contact view pair map
		    if (MyAccountController.getInstance().isPremiumAccount())
			mAvatarUpdater.addContactViewPair(itemView, group);
		} catch (Throwable t) {
		    Log.e(TAG, "createView", t);
		}
	    }

	    return itemView;
	}
    }

    protected class GroupUiController {
	/**
	 * Created with the controller and reused on every resume/pause cycle.
	 */
	GroupContactsListener mContactsListener = new GroupContactsListener();

	/**
	 * Ensures listeners are connected and displays required UI
	 */
	public void resume(long aGroupId) {
		try {
		    // Build the view for the group
		    createView(aGroupId);
	
		    // Listen for future updates now the presentation model has a content
		    mContactsListener.start(aGroupId);
		} catch (OutOfMemoryError e) {
		    throw e;
		} catch (Throwable t) {
		    Log.e(TAG, "resume", t);
		}
	    }
	    
	    /**
	     * Stops listeners
	     */
	    public void pause() {
		// stop getting events
		mContactsListener.stop();

		// Save UI settings
		saveListViewState( GroupActivity.this, LIST_SETTINGS_PREFIX );
		clearListView();
	    } 
	    
	    /**
	     * Wraps the group in a one-item section under KSectionGroup; a null group gives null, and
	     * createView then skips it.
	     */
	    protected ExpandableListAdapter.AdapterEntry createGroupSection(GroupData aGroupData) {
		ExpandableListAdapter.AdapterEntry newEntry = null;
		if (aGroupData != null) {
		    ListItem.ContactableItemData itemData = new ListItem.ContactableItemData(aGroupData);
		    itemData.setId(KChildTypeGroup);

		    ArrayList<ListItem.BaseItemCreator> itemsList = new ArrayList<ListItem.BaseItemCreator>();
		    ContactItemCreator itemCreator = new GroupItemCreator(itemData);
		    itemsList.add(itemCreator);

		    newEntry = createSection(KSectionGroup, R.layout.list_items_layout, R.string.group_chat, itemsList);
		}
		return newEntry;
	    }
	    
	    /**
	     * Forces complete rebuild of view
	     */
	    protected void createView(long aGroupId) {
		// An unknown group id leaves the title and the list untouched.
		GroupData group = GroupController.getInstance().getGroup(aGroupId);
		if (group != null) {
		    View label = GroupActivity.this.findViewById(android.R.id.title);
		    // Only an exact TextView gets the group name; subclasses are left alone.
		    if (label != null && label.getClass() == TextView.class) {
			TextView textLabel = (TextView) label;
			textLabel.setText( group.getGroupName());
		    }

		    ExpandableListView expList = GroupActivity.this.getExpandableListView();

		    GroupActivity.this.registerForContextMenu(expList);

		    ListViewItemListener listener = new ListViewItemListener();
		    // This listener is set after registerForContextMenu, so it is the one that builds the
		    // menu and handles child clicks.
		    expList.setOnCreateContextMenuListener(listener);
		    expList.setOnChildClickListener(listener);

		    ExpandableListAdapter adapter = (ExpandableListAdapter) GroupActivity.this.getExpandableListAdapter();
		    // The adapter is created only on the first build; later resumes reuse it and append
		    // sections to its group list.
		    if (adapter == null) {
			adapter = new ExpandableListAdapter();
			GroupActivity.this.setListAdapter(adapter);
		    }

		    AbstractList<ExpandableListAdapter.AdapterEntry> adapterGroups = adapter.getGroups();

		    ExpandableListAdapter.AdapterEntry groupSection = this.createGroupSection(group);
		    if (groupSection != null) {
			adapterGroups.add(groupSection);
		    }

		    Vector<ListItem.ContactItemData> contactList = GroupActivity.this.getGroupContacts(group);
		    AbstractList<ExpandableListAdapter.AdapterEntry> dataChildEntries = GroupActivity.this.createContactSections( contactList );
		    // The list state is restored and the data change is announced only when at least one
		    // contact section was built.
		    if ( dataChildEntries != null && dataChildEntries.size() != 0 ) {
			adapterGroups.addAll( dataChildEntries );
			restoreListViewState( GroupActivity.this, LIST_SETTINGS_PREFIX );
			GroupActivity.this.notifyDataSetChanged();
		    }
		}
	    }
    }
    
    /**
     * Wraps UI event listeners
     */
    protected class ListViewItemListener implements View.OnCreateContextMenuListener,
	    ExpandableListView.OnChildClickListener {

	private final String TAG = ListViewItemListener.class.getName();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateContextMenu(ContextMenu aContextMenu, View aView, ContextMenu.ContextMenuInfo aViewMenuInfo) {
	    try {
		// A menu info of another type throws ClassCastException, which is caught at the end and
		// logged.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) aViewMenuInfo;
		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
		Contactable object = GroupActivity.this.getContactable(group, child);
		if ( object != null && object.isGroup() == false) {
		    // Open group member action menu
		    MenuInflater inflater = GroupActivity.this.getMenuInflater();
		    inflater.inflate(R.menu.context_menu_group_contacts, aContextMenu);
		    aContextMenu.setHeaderTitle(object.getDisplayName());

		    // Without the current group the member menu stays inflated but none of the filtering
		    // below is applied.
		    GroupData currentGround = GroupController.getInstance().getGroup(mGroupId);
		    
		    if (currentGround == null) {
			Log.e(TAG, "Could not get group data for id:" + mGroupId);
		    } else {
			ContactData contactData = (ContactData) object;
			// TODO - Add code to hide ALL group admin actions if its a personal contact
			if (contactData.isPersonalContact()) {	
			    aContextMenu.removeItem(R.id.menu_contact_add_this);	
			}
			    else{			
				aContextMenu.removeItem( R.id.menu_contact_delete);
			    }
			    
			// Only one of block or unblock stays, matching the contact's current blocked state.
			if (!contactData.isBlocked()) {
			    aContextMenu.removeItem(R.id.menu_contact_unblock);
			} else{
			    aContextMenu.removeItem(R.id.menu_contact_block);			
			}
			
			if ( contactData.getLocation() == null ) {
			    aContextMenu.removeItem( R.id.menu_contact_location );
			}

			// Each allowed admin status is mapped to its menu item and made visible; a status
			// without a mapping leaves menuId at 0 and is skipped.
			LinkedList<GroupAdminConstants.GroupAdminStatus> availableActions = Generic.getAllowedAdminActions(contactData,
				currentGround);
			for (GroupAdminConstants.GroupAdminStatus status : availableActions) {
			    int menuId = 0;
			    if (status == GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER) {
				menuId = R.id.menu_group_contact_admin;
			    } else if (status == GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER) {
				menuId = R.id.menu_group_contact_mod;
			    } else if (status == GroupAdminConstants.GROUP_ACTION_SILENCE_MEMBER) {
				menuId = R.id.menu_group_contact_silence;
			    } else if (status == GroupAdminConstants.GROUP_ACTION_KICK_MEMBER) {
				menuId = R.id.menu_group_contact_kick;
			    } else if (status == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
				menuId = R.id.menu_group_contact_ban;
			    }
			    if (menuId != 0) {
				aContextMenu.findItem(menuId).setVisible(true);
			    }
			}
		    }
		}
	    } catch (ClassCastException e) {
		Log.e( TAG, "onCreateContextMenu: class cast error", e );
	    }
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View aView, int groupPos, int childPos, long id) {
	    // Any row with data, the group row included, opens a chat; returning false for empty rows
	    // leaves the click to default handling.
	    Contactable contactable = GroupActivity.this.getContactable( groupPos, childPos);
	    if (contactable == null) {
		return false;
	    }
	    startChat( GroupActivity.this, contactable);
	    return true;
	}
    }
}
