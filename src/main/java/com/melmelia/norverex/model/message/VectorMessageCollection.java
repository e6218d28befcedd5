package com.melmelia.norverex.model.message;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.model.Contactable;

import java.util.Vector;

/**
 * Simple implementation of the MessageCollection interface upshots are order is maintained during adds all methods
 * execute reasonably fast but are not synchronized.
 */
public class VectorMessageCollection implements MessageCollection {

	private static String TAG = "VectorMessageCollection"; 
	
	private final Vector collection = new Vector();
	private final Contactable mContactable;
	
	
	public VectorMessageCollection(Contactable aContactable){
	 mContactable = aContactable;
	}
	
	/**
	 * Adds a message to the collection by find the place in the vector where the time stamp immediately preceeds the
	 * time stamp of the new message and inserting the message at the following index.
	 */
	public MessageData add(MessageData message) {

		// Insertion keeps the vector sorted by timestamp ascending.
		if (collection.size() == 0) {
			collection.addElement(message);
			return message;
		}

		// iterate backwards to find the appropriate place to insert this message
		for (int i = collection.size() - 1; i >= 0 ; i--) {

			// Insert after the last element whose timestamp is <= the new one, so equal timestamps
			// keep arrival order. Scanning from the end makes in-order appends cost a single
			// comparison.
			if (((MessageData) collection.elementAt(i)).getTimeStamp() <= message.getTimeStamp()) {

				collection.insertElementAt(message, i + 1);

				// once the message is inserted, the add succeeds
				return message;

			}

		}

		// its an older message, insert at the beginning
		collection.insertElementAt(message, 0);

		return message;

	}

	public void clear() {
		collection.removeAllElements();
	}

	public Contactable getContactable() {
		return mContactable;
	}

	public String getName() {
		return (mContactable == null)? null : mContactable.getDisplayName();
	}

	public int getNumberOfUnreadMessages(){
		
		int count = 0 ;
		
		for(int i = 0, size=collection.size();	i < size ; i ++) {

			if(!((MessageData)collection.elementAt(i)).isRead()) {
				count ++;
			}
		}


		return count;
	}
	
	public MessageData[] getUnreadMessages(){
		
		Vector resultVector = new Vector();
		
		for(int i = 0, size=collection.size();	i < size ; i ++) {

			MessageData messageData = ((MessageData)collection.elementAt(i));
			if(!messageData.isRead()) {
				resultVector.addElement(messageData);
			}
		}

		final MessageData[] result = new  MessageData[resultVector.size()];
		resultVector.copyInto(result);
		return result;
	}

	public boolean isEmpty() {
		return collection.isEmpty();
	}

	public boolean remove(MessageData message) {
		// Matches by equals (id and timestamp) and removes only the first match.
		return collection.removeElement(message);
	}

	public boolean removeAll(MessageCollection col) {
		
		boolean totalSuccess = true;
		
		if(col instanceof VectorMessageCollection){
			final VectorMessageCollection vcol = (VectorMessageCollection) col;
			
			for(int i = 0, size=vcol.collection.size();	i < size ; i ++) {				
				// The non-short-circuit & tries every element even after a failure. Other
				// collection types are ignored and the result stays true.
				totalSuccess = totalSuccess & remove((MessageData)vcol.collection.elementAt(i));
			}
		}
		
		return totalSuccess;		
	}

	public int size() {
		return collection.size();
	}

	public MessageData[] toArray() {
		final MessageData[] data = new MessageData[collection.size()];
		collection.copyInto(data);
		return data;
	}

	public boolean  markAllRead() {	
		
		MessageData message;
		
		boolean bResult = false;
		
		for(int i = 0, size=collection.size();	i < size ; i ++) {	
			message = (MessageData) collection.elementAt(i);
			// True only if at least one message was unread before marking.
			bResult |= !message.isRead();
			message.setRead(true);
		}
		return bResult;
	}
	
	public MessageData update(MessageData aMessage) {
		
		return aMessage;
	}
	
	public MessageData at(int aIndex) {
		MessageData message = null;
		
		// An out-of-range index returns null rather than throwing.
		if ((aIndex < 0) || (aIndex >= collection.size())){
			//Out of range, no message
		} else  {
			try {
				message = (MessageData) collection.elementAt(aIndex);
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, "at()", e);
			}
		}

		return message;
	}
}
