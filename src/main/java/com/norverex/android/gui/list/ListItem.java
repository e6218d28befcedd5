/*
 * Nested types for list rows. ItemData and its subclasses carry a numeric id, plus for contacts a
 * Contactable, an optional admin status and a group entry, and their equality is built on that id.
 * Creator classes hold a layout resource id and an ItemData and build the row view.
 * TextViewGroupItemCreator inflates its layout when no view is recycled and writes its caption
 * through setNewText, which skips the write when the text already matches.
 */
package com.norverex.android.gui.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norverex.android.R;
import com.melmelia.norverex.constants.GroupAdminConstants;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.group.GroupContactsCollection;
import com.melmelia.norverex.util.ClassUtil;

public class ListItem {
	
	/**
	 * Writes aSrc only when it differs from the shown text and reports whether it wrote. A view
	 * showing "Friends" with source "Friends" returns false and is left alone, while a null source
	 * counts as different from any shown text and is written.
	 */
	private static boolean setNewText(TextView aDestView, String aSrc) {
		boolean result = false;
		String viewTxt = aDestView.getText().toString();
		if (viewTxt != null) {
			result = viewTxt.equals(aSrc) ? false : true;
		} else if (aSrc != null) {
			result = true;
		}
		if (result) {
			aDestView.setText(aSrc);
		}
		return result;
	}
	
	public static class ItemData {
		protected int iId = -1;

		public int getId() {
			return iId;
		}
		
		public void setId(int aId) {
			iId = aId;
		}
		
		/**
		 * Two items are equal when their ids match, so items still at the default id of -1 all
		 * compare equal.
		 */
		@Override
		public boolean equals(Object obj) {
			boolean result = false;
			if (this == obj) {
				result = true;
			} else if ((obj != null) && obj instanceof ItemData) {
			    ItemData other = (ItemData) obj;
			    result = (this.iId == other.iId);
			} 
			return result;
		}


		/**
		 * Depends only on iId, matching equals; id 5 gives 31 * 1 + 5 = 36.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + iId;
			return result;
		}
	}
	
    public static class ContactableItemData extends ItemData {
        private Contactable mContact = null;
        private GroupAdminConstants.GroupAdminStatus groupAdminStatus = null;
        
        
        /**
         * A null contactable is rejected here and ignored by setContactable, so mContact stays
         * non-null once built.
         */
        public ContactableItemData(Contactable aContact) {
        	if (aContact == null) {
        		throw new IllegalArgumentException();
        	}
        	mContact = aContact;
        }
        
        public Contactable getContactable() {
            return mContact;
        }
        
        public void setContactable(Contactable aContactable) {
        	if (aContactable != null) {
        		mContact = aContactable;
        	}
        }
        
        public void setAdminStatus(GroupAdminConstants.GroupAdminStatus status) {
            groupAdminStatus = status;
        }
        
        public GroupAdminConstants.GroupAdminStatus getAdminStatus() {
        	return groupAdminStatus;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + ((mContact == null) ? 0 : mContact.hashCode());
            return result;
        }

        /**
         * Equal only when the ItemData id check passes, the other object is also a
         * ContactableItemData, and ClassUtil.areObjectsEqual accepts both contactables.
         */
        @Override
        public boolean equals(Object obj) {
            boolean result = false;
            if (this == obj) {
                result = true;
            } else if (!super.equals(obj)) {
                result = false;
            } else if ((obj == null) || !(obj instanceof ContactableItemData)) {
                result = false;
            } else {
                ContactableItemData other = (ContactableItemData) obj;
                result = ClassUtil.areObjectsEqual(mContact, other.mContact);
            }
            return result;
        }
        
    }

    /**
     * Adds the contact's entry in a group collection. It is stored as given, with no null check,
     * and takes no part in equals or hashCode.
     */
    public static class ContactItemData extends ContactableItemData {

        final GroupContactsCollection.GroupContact mGroupEntry;
        
        public ContactItemData(ContactData aContact, GroupContactsCollection.GroupContact aGroupEntry) {
        	super(aContact);
        	mGroupEntry = aGroupEntry;
        }

    	public GroupContactsCollection.GroupContact getGroupEntry() {
    		return mGroupEntry;
    	}
    }

	/**
	 * Shared state for row creators: a layout resource id, which is -1 until a subclass sets it,
	 * and the item data the row shows.
	 */
	public static class ItemCreatorPropertiesBase {
		
		protected int iLayoutResId = -1;
		protected ItemData iItemData = null;
    	
    	public ItemData getItemData() {
    		return iItemData;
    	}
    	
    	public void setItemData(ItemData iItemData) {
    		this.iItemData = iItemData;
    	}
	}
	
	public static abstract class BaseItemCreator extends ItemCreatorPropertiesBase {
		public abstract View createView(ViewGroup aParent, View aConvertView);
	};

	public static abstract class BaseGroupItemCreator extends ItemCreatorPropertiesBase {
		
		/**
		 * abIsExpanded tells the group row whether it is drawn expanded.
		 */
		public abstract View createView(ViewGroup aParent, View aConvertView, boolean abIsExpanded);
		
	};
	
	public static class TextViewGroupItemCreator extends BaseGroupItemCreator {
		
		String iCaptionTxt = null; 
		
		public TextViewGroupItemCreator(int aLayoutResId) {
			iLayoutResId = aLayoutResId;
		}
		
		public void setCaption(String aCaption) {
			iCaptionTxt = aCaption;
		}
		
		@Override
		public View createView(ViewGroup aParent, View aConvertView,
				boolean abIsExpanded) {
			View pLayout = aConvertView;
			// Without a parent there is no context to use, so the recycled view, possibly null, is
			// returned as is with its caption untouched.
			if (aParent != null) {
				Context pContext = aParent.getContext().getApplicationContext();
				if (pLayout == null) {
					// Inflates with the application context and no parent, and only when no view
					// is offered for reuse. A recycled view keeps its layout and only its caption
					// is updated.
					pLayout = View.inflate(pContext, iLayoutResId, null);
				}
				View pViewById = pLayout.findViewById(R.id.TextListGroupItem);
				// The caption is set only if the layout has a view with id TextListGroupItem,
				// which is cast to TextView.
				if (pViewById != null) {
					TextView pTextView = (TextView) pViewById;
					ListItem.setNewText(pTextView, iCaptionTxt);
				}
			}
			return pLayout;
		}
	}

}
