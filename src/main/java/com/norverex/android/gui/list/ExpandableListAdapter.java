/*
 * Adapts a list of entries to Android's expandable list, each entry pairing a group row creator
 * with a list of child row creators. Count and lookup methods index into ipGroups and give null or
 * zero for positions at or past the end. getGroupView and getChildView hand the actual view
 * building, including reuse of convertView, to the creators. Group and child ids are their plain
 * positions.
 */
package com.norverex.android.gui.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.security.InvalidParameterException;
import java.util.AbstractList;
import java.util.ArrayList;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Pairs one group row creator with its child row creators; the constructor refuses a null for
	 * either.
	 */
	public static class AdapterEntry {
		protected ListItem.BaseGroupItemCreator ipGroup = null;
		protected AbstractList<ListItem.BaseItemCreator> ipChildren = null;
		
		public AdapterEntry(ListItem.BaseGroupItemCreator aGroup, AbstractList<ListItem.BaseItemCreator> aChildren)	{
			if ((aGroup == null) || (aChildren == null)) {
				throw new InvalidParameterException();
			}
			ipGroup = aGroup;
			// Keeps the given list itself, so later changes by the caller show up here and clear()
			// empties the caller's list.
			ipChildren = aChildren;
		}
		
		public ListItem.BaseGroupItemCreator getGroup() {
			return ipGroup;
		}
		
		public AbstractList<ListItem.BaseItemCreator> getChildren() {
			return ipChildren;
		}

		/**
		 * Empties the child list and drops both references, so getGroup and getChildren return
		 * null afterward.
		 */
		public void clear() {
			if (ipChildren != null) {
				ipChildren.clear();
			}
			ipChildren = null;
			ipGroup = null;
		}
	};
	
	protected AbstractList<AdapterEntry> ipGroups = null; 
	
	public ExpandableListAdapter() {
		ipGroups = new ArrayList<AdapterEntry>();
	}
	
	/**
	 * Returns the live list. Changes made through it are not announced, because in this class only
	 * clear() calls notifyDataSetChanged.
	 */
	public AbstractList<AdapterEntry> getGroups() {
		return ipGroups;
	}
	
    /**
     * Clears each entry first so its child list is emptied too, then empties the outer list and
     * tells the view to redraw.
     */
    public void clear() {
        if (ipGroups != null) {
            for(AdapterEntry pEntry: ipGroups) {
                pEntry.clear();
            }
            ipGroups.clear();
            notifyDataSetChanged();
        }
    }
    
    @Override
    public boolean isEmpty() {
        return (ipGroups != null) ? ipGroups.isEmpty() : true;
    }
	
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildCreator(groupPosition, childPosition);
    }
    
    protected ListItem.BaseItemCreator getChildCreator(int groupPos, int childPos) {
        AbstractList<ListItem.BaseItemCreator> pChildList = getGroupChildren(groupPos);
        // A position equal to or past the size yields null instead of an exception; three children
        // and childPos 3 gives null.
        return ((pChildList != null) && (pChildList.size() > childPos)) ? pChildList.get(childPos) : null;
    }
    
    protected AbstractList<ListItem.BaseItemCreator> getGroupChildren(int aGroupPos) {
    	return ((ipGroups != null) && (aGroupPos < ipGroups.size())) ? ipGroups.get(aGroupPos).getChildren() : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the child's position within its group, so the same id occurs in each
        // group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
    	View convertView, ViewGroup parent) {
    	
    	ListItem.BaseItemCreator pItem = getChildCreator(groupPosition, childPosition);
        View retView = null;
        // A position with no creator gives a null view.
        if (pItem != null) {
            retView = pItem.createView(parent, convertView);
        }
        return retView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // groupPosition <= size - 1 is the same bound as < size. With no groups the test is 0 <=
        // -1, which is false, so the count is 0.
        return ((ipGroups != null) 
        	&& (groupPosition <= (ipGroups.size() - 1))) ? ipGroups.get(groupPosition).getChildren().size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupCreator(groupPosition);
    }

    protected ListItem.BaseGroupItemCreator getGroupCreator(int groupPos) {
        return ((ipGroups != null) && (ipGroups.size() > groupPos)) ? ipGroups.get(groupPos).getGroup() : null;
    }
    
    @Override
    public int getGroupCount() {
        return (ipGroups != null) ? ipGroups.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
        View convertView, ViewGroup parent) {
        View retView = null;
        ListItem.BaseGroupItemCreator pItem = getGroupCreator(groupPosition);
        if (pItem != null) {
            retView = pItem.createView(parent, convertView, isExpanded);
        }
        return retView;
    }
      
    
    @Override
    public boolean hasStableIds() {
    	return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
    }
   
}
