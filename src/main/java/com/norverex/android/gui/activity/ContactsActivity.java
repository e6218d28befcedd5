/*
 * Shows the user's contacts as an expandable list of sections that is filled on resume and emptied
 * on pause. onCreate connects one ListViewItemListener to the list view for context menus and
 * child clicks, and installs an ExpandableListAdapter if none is attached. onResume fetches the
 * contacts, groups them into sections, appends those to the adapter, restores the saved list state
 * and starts mContactsListener. onPause undoes this: it stops the listener, saves the list state
 * and clears the view. Tapping a contact opens a chat, and long-pressing one shows a menu picked
 * from that contact's state.
 */
package com.norverex.android.gui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.norverex.android.R;
import com.norverex.android.gui.list.ExpandableListAdapter;
import com.norverex.android.gui.list.ListItem;
import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.ContactStateConstants;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.contact.ContactData;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class ContactsActivity extends GroupActivityBase {

	private static final String TAG = ContactsActivity.class.getName();
	
	ContactsListener mContactsListener = new ContactsListener();
	
	public int getNorverexActivityAccessFlags() {
		return 4;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.contacts_layout);
		
		// add our custom context menu 
		ExpandableListView listView = getExpandableListView();
		registerForContextMenu(listView);
		
        // setup list item listeners
        ListViewItemListener listItemListener = new ListViewItemListener();      
        listView.setOnCreateContextMenuListener(listItemListener);
        listView.setOnChildClickListener(listItemListener);
		
        // create an xpandable list adapter and set as the main lists adapter
        ExpandableListAdapter listAdapter = (ExpandableListAdapter)getExpandableListAdapter();
        // The adapter is created only when none is attached, so an adapter already set on the list
        // is reused rather than replaced.
        if ( listAdapter == null )
        {
            listAdapter = new ExpandableListAdapter(); 
            setListAdapter(listAdapter);
        }
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		try
		{
			// get each of the sections and add them to the list.
			Vector<ListItem.ContactItemData> contacts = getGroupContacts(null);
			
			AbstractList<ExpandableListAdapter.AdapterEntry> sections = createContactSections(contacts);
			// A null or empty section list leaves the adapter untouched and skips both the state
			// restore and the change notification.
			if ( sections != null && sections.size() != 0 )
			{
				ExpandableListAdapter listAdapter = (ExpandableListAdapter)getExpandableListAdapter();
				// Sections are appended with addAll rather than swapped in, so the list must be
				// cleared between resumes; onPause does that with clearListView.
				listAdapter.getGroups().addAll(sections);
				
				// Restoring happens after the groups are added, and it uses the same prefix that
				// onPause saves under.
				restoreListViewState(this, LIST_SETTINGS_PREFIX);
				
				notifyDataSetChanged();
			}
		}
		catch (OutOfMemoryError e)
		{
			// bubble
			throw e;
		}
		catch (Throwable e)
		{
			// Any other failure is only logged, so the contacts listener below still starts even
			// when the list could not be filled.
			Log.e(TAG, "resume", e);
		}
		
		// monitor contacts
		mContactsListener.start(0);
	}
	
    /** {@inheritDoc} */
    @Override
    protected void onPause()
    {
    	super.onPause();
    	
    	mContactsListener.stop();
    	
    	saveListViewState(this, LIST_SETTINGS_PREFIX);
    	
    	clearListView();
    }
	
	/** {@inheritDoc} */
    public boolean onPrepareOptionsMenu (Menu menu )
    {
    	// The menu is cleared and inflated again each time it is prepared; otherwise repeated
    	// opens would add the same items again.
    	menu.clear();
    	
    	MenuInflater mi = getMenuInflater();
    	// Returning false without an inflater tells the framework not to show the menu.
    	if ( mi == null )
    		return false;
    	
    	mi.inflate(R.menu.menu_contacts, menu);

        return true;
    }
	
    /** {@inheritDoc} */
    public boolean onMenuItemSelected(int featureId, MenuItem item )
	{
		boolean superRet;
		switch ( item.getItemId() )
		{
			case R.id.menu_contact_add:
				// start the activity to add new contact
				Intent intent = new Intent(ContactsActivity.this, AddContactActivity.class);
				startActivity(intent);
				
				return true;
			default:
				// Any other item is passed to the superclass, and its result is returned
				// unchanged.
				superRet = super.onMenuItemSelected(featureId, item);
				break;
		}
		
		return superRet;
	}
	
	
	
    /* sorts the sections under the contacts heading by their id
     */
    @Override
    protected void sortSections()
    {
        // sort the contacts sections
        final AbstractList<ExpandableListAdapter.AdapterEntry> groups = getAdapterGroups();
        if ( groups == null || groups.size() == 0 )
            return;
        
        Comparator<ExpandableListAdapter.AdapterEntry> compare = new Comparator<ExpandableListAdapter.AdapterEntry>() {
            public int compare(ExpandableListAdapter.AdapterEntry object1, ExpandableListAdapter.AdapterEntry object2) {
                
            	int compareResult = 0;
            	try
            	{
            		// Sections are ordered by the ascending id of their group item. If any link in
            		// that chain is null, the exception is logged and the pair counts as equal
            		// (0).
            		compareResult = (object1.getGroup().getItemData().getId() - object2.getGroup().getItemData().getId());
            	}
            	catch(NullPointerException e)
            	{
            		Log.e(TAG, "sortSections", e);
            	}
                
                return compareResult;
            }
        };
        
        Collections.sort(groups, compare);
    }
    
    
    @Override
    protected boolean setContactableData(Contactable aContactable) {
    	if(aContactable instanceof ContactData){
        	return setContactableItemData(KChildTypeContact, aContactable);
    	} else { 
    		return false;
    	}
    }
    
    protected class ListViewItemListener implements View.OnCreateContextMenuListener, ExpandableListView.OnChildClickListener {
        private final String TAG = ListViewItemListener.class.getName();
        
        public void onCreateContextMenu(ContextMenu aContextMenu, View aView, ContextMenu.ContextMenuInfo aViewMenuInfo) {
	        try {
	            ExpandableListView.ExpandableListContextMenuInfo menuInfo = (ExpandableListView.ExpandableListContextMenuInfo)aViewMenuInfo;
                int groupIdx = ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition);
                int childIdx = ExpandableListView.getPackedPositionChild(menuInfo.packedPosition);
	            
	            Contactable contactable = ContactsActivity.this.getContactable(groupIdx, childIdx);
	            // Missing positions and group rows get no header and no items.
	            if (contactable == null || contactable.isGroup() == true) {
	            	return;
	            }
	            
	            MenuInflater inflater = getMenuInflater();
	            ContactData contact = (ContactData)contactable;
	            
                // The authing state bit is checked before bridging, so a contact that is both gets
                // the awaiting menu.
                if ((contact.getState() & ContactStateConstants.STATE_AUTHING) != 0) {
                    inflater.inflate(R.menu.context_menu_awaiting_contact, aContextMenu);
                } else if (contact.isBridgedContact() == true) {
                    inflater.inflate(R.menu.context_menu_bridge_contact, aContextMenu);
                } else {
                	inflater.inflate(R.menu.context_menu_norverex_contact, aContextMenu);
                	
                	// remove redundant blocked option
                	if (contact.isBlocked() == false) {
                		aContextMenu.removeItem(R.id.menu_contact_unblock);
                	}else{
                		aContextMenu.removeItem(R.id.menu_contact_block);
                	}
                	
                	// Remove view location option if location not supplied
                	if(contact.getLocation() == null) {
                		aContextMenu.removeItem(R.id.menu_contact_location);
                	}
                }
                
                aContextMenu.setHeaderTitle(contact.getDisplayName());
	        } catch (ClassCastException e) {
	            // Reached when the menu info or the contactable is not of the expected type; this
	            // happens before any inflation, so the menu stays empty.
	            Log.e(TAG, "onCreateContextMenu: class cast error", e);
	        }
        }

		public boolean onChildClick(ExpandableListView parent, View view, int groupPos, int childPos, long id) {
			Contactable contact = ContactsActivity.this.getContactable(groupPos, childPos);
	        // Only non-group children open a chat and consume the click; group rows and empty
	        // positions return false so default handling goes ahead.
	        if (contact != null && contact.isGroup() == false) {
	            startChat(ContactsActivity.this, contact);
	            return true;
	        }
	        
	        return false;
		}
    }
}
