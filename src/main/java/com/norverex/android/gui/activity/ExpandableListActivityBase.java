package com.norverex.android.gui.activity;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.norverex.android.NorverexApplication;
import com.norverex.android.gui.BaseUiHandler;
import com.norverex.android.gui.list.ExpandableListAdapter;
import com.norverex.android.gui.list.ListItem;
import com.melmelia.norverex.Log;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Base for expandable-list screens. It forwards lifecycle events to a BaseUiHandler and offers
 * helpers that search and edit the adapter's group list in place while keeping group expand states
 * aligned with their positions.
 */
public abstract class ExpandableListActivityBase extends ExpandableListActivity implements NorverexActivityInterface
{
    private static final String TAG = ExpandableListActivityBase.class.getName();
	
	protected BaseUiHandler mUiHandler;

	public int getNorverexActivityAccessFlags()
	{
		return 4;
	}
	
	
    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
		
		// Created right after super.onCreate, so every later lifecycle callback finds the handler
		// non-null.
		mUiHandler = new BaseUiHandler(this);
	}

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
	@Override
	protected void onResume() {
	    super.onResume();
		
		// The handler resumes last and pauses first, so it only runs while both the framework and
		// the application see this activity as resumed.
		NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_RESUME);
		mUiHandler.onParentResume();
	}

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
	@Override
	protected void onPause() {
		// This mirrors onResume: the handler pauses before super and before the application is
		// notified.
		mUiHandler.onParentPause();
		super.onPause();
		NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_PAUSE);
	}
	

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
	@Override
	protected void onStart() {
	    super.onStart();
		mUiHandler.onParentStart();
	}

	/*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
	@Override
	protected void onStop() {
		// The same mirrored order as onPause: the handler stops before super.onStop.
		mUiHandler.onParentStop();
        super.onStop();
    }
	
	
	/**
	 * Returns a reference to the adapter's internal data. Returns NULL if
	 * there is no adapter assigned to the list.
	 *
	 * @return list with sections with their child items
	 */
	protected AbstractList<ExpandableListAdapter.AdapterEntry> getAdapterGroups()
	{
		// The cast assumes any adapter set on this list is an ExpandableListAdapter; any other
		// adapter type throws ClassCastException.
		ExpandableListAdapter pAdapter = (ExpandableListAdapter)getExpandableListAdapter();
		return pAdapter != null ? pAdapter.getGroups() : null;
	}

	/**
	 * Loop through all sections of the adapter and try to find the one with
	 * the provided item data.
	 *
	 * @param aSrc item data to match with the section creator
	 * @return a group creator found with a specific data
	 *			or NULL if none were found
	 */
	protected ExpandableListAdapter.AdapterEntry findGroupCreator(ListItem.ItemData aSrc)
	{
        ExpandableListAdapter.AdapterEntry pResult = null;
        
        if(aSrc != null)
        {
            AbstractList<ExpandableListAdapter.AdapterEntry> pGroups = getAdapterGroups();
            if(pGroups != null && aSrc != null)
            {
                // Returns the first group whose item data equals aSrc. Groups without a creator or
                // without item data are skipped.
                for(ExpandableListAdapter.AdapterEntry pEntry : pGroups)
                {
                    ListItem.BaseGroupItemCreator pCreator = pEntry.getGroup();
                    
                    ListItem.ItemData ItemData = pCreator != null ? pCreator.getItemData() : null;

                    if(ItemData != null && aSrc.equals(ItemData))
                    {
                        pResult = pEntry;
                        break;
                    }
                }
            }
        }
	
		return pResult;
	}

	/**
	 * Loop through all sections of the adapter and try to find the one with
	 * the provided unique group id.
     *
	 * @param aUniqueGroupId id to match the section with
	 * @return a list of creators for an expandable list section group
	 *			or list item or NULL if the section with a specific data was
	 *			not found
	 */
	protected AbstractList<ListItem.BaseItemCreator> findGroup(int aUniqueGroupId)
	{
        // An id-only ItemData is the search key, so a match depends on ItemData.equals accepting
        // it.
        ListItem.ItemData pData = new ListItem.ItemData();
        pData.setId(aUniqueGroupId);
        ExpandableListAdapter.AdapterEntry pEntry = findGroupCreator(pData);
        
		if(pEntry != null)
		{
			return pEntry.getChildren();
		}
		
		return null;
	}

	/**
	 * Loop through all items within the provided adapter group and find
	 * a creator with provided data descriptor.
	 *
	 * NB: We assume there are no items with the same identifiers.
     * NB: Supply NULL descriptor to get the iterator of looping through all the
     *		items starting from one ahead of the last item.
	 *
	 * @param <T> list item type
	 * @param aList list with items to search through
	 * @param aToFind data descriptor of the item
	 * @return list iterator pointing ONE before
	 *			the entry with the provided ListItem.ItemData or one ahead from
	 *			the last element to allow looping through the entries from the end.
	 */
	protected <T extends ListItem.ItemCreatorPropertiesBase> ListIterator<T> findCreatorIterator(AbstractList<T> aList, ListItem.ItemData aToFind)
	{
		// After a match the iterator sits just before the matched item, so next() returns it. With
		// no match it runs to the end and hasNext() is false. For example, searching [a, b, c] for
		// b gives next() == b.
		ListIterator<T> lstIter = aList.listIterator();
		if (null != aToFind)
		{
			while (lstIter.hasNext())
			{
				T item = lstIter.next();
				ListItem.ItemData ItemData = item.getItemData();
				if (null != ItemData && aToFind.equals(ItemData))
				{
					// Stepping back once makes next() yield the match rather than the item after
					// it.
					lstIter.previous();// Move the iterator back to point to the
										// item before the found child item
					break;
				}
			}
		}
		else
		{
			// A null key skips the search and positions the iterator after the last item, ready
			// for walking backwards with previous().
			lstIter = aList.listIterator(aList.size());
		}

		return lstIter;
	}
	
	/**
	 * Loop through all sections within the provided adapter group and find
	 * a creator and its child with provided data descriptor.
	 *
	 * NB: We assume there are no items with the same identifiers.
	 *
	 * @param aToFind data descriptor of a child to find
	 * @return an instance of a cloned parent section including
	 *			its child of the adapter containing ONLY the searched for child
	 *			item from the provided list of children
	 */
	protected ExpandableListAdapter.AdapterEntry findChildCreator(ListItem.ItemData aToFind)
	{
		if(aToFind != null)
		{
			ArrayList<ListItem.BaseItemCreator> newChildList;
			
			AbstractList<ExpandableListAdapter.AdapterEntry> groups = this.getAdapterGroups();
			Iterator<ExpandableListAdapter.AdapterEntry> it = groups.iterator();

			while(it.hasNext())
			{
				ExpandableListAdapter.AdapterEntry foundParent = it.next();
				AbstractList<ListItem.BaseItemCreator> children = foundParent.getChildren();
				// hasNext() is true only on a match, because a failed search leaves the iterator
				// at the end.
				ListIterator<ListItem.BaseItemCreator> iter = findCreatorIterator(children, aToFind);
				if(iter.hasNext())
				{
					// The result is a new entry that shares the original group creator but holds
					// only the matched child, in its own new list.
					newChildList = new ArrayList<ListItem.BaseItemCreator>();
					newChildList.add(iter.next());
					return new ExpandableListAdapter.AdapterEntry(foundParent.getGroup(), newChildList);
				}
			}
		}
		return null;
	}
	
	/**
	 * For every group entry store its expanded state so the whole view could be
	 * restored later.
	 *
	 * @param aPos item position identified with the visible group instance
	 * @return list containing visible group items' expand states
	 */
	protected AbstractList<Boolean> getListViewExpandStates(int aPos)
	{
		// Element 0 of the result is the state at aPos. For example, aPos 2 with count 5 gives
		// three states, for positions 2, 3 and 4. Null is returned when aPos is at or past the
		// count.
		ExpandableListView view = this.getExpandableListView();
		if(view.getCount() > aPos)
		{
			AbstractList<Boolean> result = new LinkedList<Boolean>();
			for(int idx = aPos;idx < view.getCount();++idx)
			{
				result.add(new Boolean(view.isGroupExpanded(idx)));
			}
			return result;
		}
		return null;
	}
	
	/**
	 * Restores the default or a list obtained from the previous call to the
	 * list of group items restoring their expanded states in the provided list
	 *
	 * @param aPos item position identified with the first visible group
	 * @param aStatesList states obtained by {@link #getListViewExpandStates} method
	 */
	protected void setListViewExpandStates(int aPos, AbstractList<Boolean> aStatesList)
	{
		if(aStatesList != null && aStatesList.size() != 0)
		{
			Boolean bExpanded;
			ListIterator<Boolean> iter;
			ExpandableListView view = this.getExpandableListView();
			// States are applied from aPos and stop when either the view or the list runs out, or
			// at a null entry.
			for(iter = aStatesList.listIterator(), aPos = aPos;aPos < view.getCount() && iter.hasNext();++aPos)
			{
				bExpanded = iter.next();
				if(bExpanded == null)
				{
					break;
				}
				
				if(bExpanded.booleanValue())
				{
					view.expandGroup(aPos);
				}
				else
				{
					view.collapseGroup(aPos);
				}
			}
		}
	}

	/**
	 * Removes a section with a specific id from the adapter's internal
	 * structure
	 * 
	 * Note: Implies that there is only one section or a group
	 *
	 * @param aUniqueGroupId id to match the section with
	 * @return true if adapter contains the section with
	 *			provided id, false otherwise.
	 */
	protected boolean removeSection(int aUniqueGroupId)
	{
		boolean bRemoved = false;
		try
		{
			AbstractList<ExpandableListAdapter.AdapterEntry> groups = getAdapterGroups();
			// The loop ends after the first match, so only one section with this id is removed.
			for(int idx = 0;idx < groups.size() && bRemoved == false;++idx)
			{
				ExpandableListAdapter.AdapterEntry entry = groups.get(idx);
				int idGroup = entry.getGroup().getItemData().getId();
				if(idGroup == aUniqueGroupId)
				{
					if(idx+1 <= groups.size())
					{
						// The states after the removed section are captured first and reapplied
						// one position lower, so each following section keeps its own state. For
						// example, removing index 1 of 4 moves the states of 2 and 3 onto 1 and 2.
						AbstractList<Boolean> states = getListViewExpandStates(idx+1);
						groups.remove(idx);
						setListViewExpandStates(idx, states);
						bRemoved = true;
					}
				}
			}
		}
		catch(NullPointerException npex)
		{
			Log.e(TAG, "removeGroup: Null reference.", npex);
		}
		return bRemoved;
	}
	
	/**
	 * Removes entries with an empty children list from the list
	 *
	 * @return true on successful modifications, false otherwise
	 */
	protected boolean removeEmptySections()
	{
		boolean wasChanged = false;
		AbstractList<ExpandableListAdapter.AdapterEntry> groups = getAdapterGroups();
		for(int idx = 0;idx < groups.size();++idx)
		{
			ExpandableListAdapter.AdapterEntry entry = groups.get(idx);
			if(entry.getChildren().size() == 0)
			{
				if(idx+1 <= groups.size())
				{
					AbstractList<Boolean> states = getListViewExpandStates(idx+1);
					groups.remove(idx);
					setListViewExpandStates(idx, states);
					// Re-examines the same index, which now holds the next section. Without this,
					// an empty section directly after another empty one would be skipped.
					idx--;
					wasChanged = true;
				}
			}
		}
		return wasChanged;
	}
	
	/**
	 * Create a section view creator with TextViewGroupItemCreator creator
	 * using layout with provided layout id and captions id.
	 * 
	 * @param aSectionId section unique id.
	 * @param aLayoutResId valid class layout resource reference to work with
	 * @param aCaptionResId resource id of the group caption
	 * @param aChildren initial contents of the section
	 * @return A new adapter entry with the provided children (or an empty
	 *			list if none given) created from an instance of
	 *			TextViewGroupItemCreator
	 */
	protected ExpandableListAdapter.AdapterEntry createSection(int aSectionId, int aLayoutResId, int aCaptionResId, ArrayList<ListItem.BaseItemCreator> aChildren)
	{
		ListItem.TextViewGroupItemCreator group = new ListItem.TextViewGroupItemCreator(aLayoutResId);
        ListItem.ItemData pItem = new ListItem.ItemData();
        pItem.setId(aSectionId);
        
        group.setItemData(pItem);
		group.setCaption(getString(aCaptionResId));

		ArrayList<ListItem.BaseItemCreator> children = aChildren;
		// A null list becomes an empty one, so the entry's children are never null. A given list
		// is used as is, not copied.
		if(children == null)
		{
			children = new ArrayList<ListItem.BaseItemCreator>();
		}

		return new ExpandableListAdapter.AdapterEntry(group, children);
	}
	
  /**
	* Loop through the provided list and find the item creator with the
	* provided data descriptor.
	* 
	* NB: We assume there are no items with the same identifiers.
	* 
	* @param aList list with items to search through
	* @param aToFind data descriptor of the item to find
	* @return the matching item creator or NULL if none was found
	*/
	protected <T extends ListItem.ItemCreatorPropertiesBase> T findItemCreator(AbstractList<T> aList, ListItem.ItemData aToFind)
	{
		T result = null;

		// This null check matters because findCreatorIterator treats a null key as "jump to end"
		// and would not search.
		if (null != aList && null != aToFind)
		{
			ListIterator<T> iterator = findCreatorIterator(aList, aToFind);
			if(iterator.hasNext())
			{
				result = iterator.next();
			}
		}

		return result;
	}
	
    /**
     * Does nothing when no adapter is set.
     */
    protected void notifyDataSetChanged()
    {
    	ExpandableListAdapter pAdapter = (ExpandableListAdapter)getExpandableListAdapter();
        if(pAdapter != null)
        {
        	pAdapter.notifyDataSetChanged();
        }
    }

    protected void saveListViewState(Context aContext, String aKeyPrefix)
    {
        if(aKeyPrefix != null && aContext != null)
        {
            ExpandableListView view = getExpandableListView();
            AbstractList<ExpandableListAdapter.AdapterEntry> pGroups = getAdapterGroups();
            
            if(pGroups != null && view != null)
            {
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                
                for(int idx = 0;idx < pGroups.size();++idx)
                {
                    ExpandableListAdapter.AdapterEntry section = pGroups.get(idx);
                    int sectionId = section.getGroup().getItemData().getId();
                    
                    // The key is the prefix plus the section id; for example, prefix "list_" and
                    // id 7 give "list_7". Keys follow ids rather than positions, so a state
                    // survives reordering.
                    edit.putBoolean(new StringBuilder(aKeyPrefix).append(sectionId).toString(), view.isGroupExpanded(idx));
                }
                edit.commit();
            }
            else
            {
            	Log.e(TAG, "The list view or sections are not ready.");
            }
        }
    }

    protected void restoreListViewState(Context aContext, String aKeyPrefix)
    {
        if(aKeyPrefix != null && aContext != null)
        {
            ExpandableListView view = getExpandableListView();
            AbstractList<ExpandableListAdapter.AdapterEntry> pGroups = getAdapterGroups();
            
            if(pGroups != null && view != null)
            {
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                
                for(int idx = 0;idx < pGroups.size();++idx)
                {
                    ExpandableListAdapter.AdapterEntry section = pGroups.get(idx);
                    int sectionId = section.getGroup().getItemData().getId();
                    
                    // Sections without a saved flag default to expanded. The prefix must match the
                    // one given to saveListViewState.
                    if(prefs.getBoolean(new StringBuilder(aKeyPrefix).append(sectionId).toString(), true))
                    {
                        view.expandGroup(idx);
                    }
                    else
                    {
                        view.collapseGroup(idx);
                    }
                }
            }
            else
            {
            	Log.e(TAG, "The list view or sections are not ready.");
            }
        }
    }
}
