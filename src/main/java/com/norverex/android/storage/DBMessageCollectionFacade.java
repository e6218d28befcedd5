/*
 * Keeps each conversation's messages in SQLite and records which conversations exist in the
 * MESSAGE_COLLECTION table, so that loadCollections can rebuild the map of table name to
 * DBMessageCollection at construction. putMessage records a new conversation's row before it
 * creates the collection, while clear and clean destroy collections and delete their rows. The
 * package-level helpers give the collections the database, the storage folder, recursive deletion
 * and a lookup of the live contact or group for a stored party. The public store methods that
 * touch the map run synchronized on this object.
 */
package com.norverex.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norverex.android.storage.DBOpenHelper.DB_MESSAGE_COLLECTION_COLUMNS;
import com.melmelia.norverex.Log;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.contact.ContactCollection;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.group.GroupCollection;
import com.melmelia.norverex.model.group.GroupData;
import com.melmelia.norverex.model.message.MessageCollection;
import com.melmelia.norverex.model.message.MessageCollectionFacadeListener;
import com.melmelia.norverex.model.message.MessageCollectionFacade;
import com.melmelia.norverex.model.message.MessageData;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SQLite message store: one DBMessageCollection (own table) per chat party, each recorded as a row
 * of MESSAGE_COLLECTION, so conversations survive a restart. Binary payloads live in files under
 * getStoragePath() + table name.
 */
public class DBMessageCollectionFacade implements MessageCollectionFacade {

	private static final String TAG = DBMessageCollectionFacade.class.getSimpleName();

	private final SQLiteDatabase mDb;
	private final ContactCollection mContacts;
	private final GroupCollection mGroups;
	/**
	 * Ends with a separator, so a table name can be appended to form a conversation's folder.
	 */
	private final String mStoragePath;
	/** Table name to collection. */
	private final Hashtable<String, DBMessageCollection> mCollections = new Hashtable<String, DBMessageCollection>();
	private final Vector<MessageCollectionFacadeListener> mListeners = new Vector<MessageCollectionFacadeListener>();

	public DBMessageCollectionFacade(Context aContext, SQLiteDatabase aDb, ContactCollection aContacts, GroupCollection aGroups) {
		mDb = aDb;
		mContacts = aContacts;
		mGroups = aGroups;
		mStoragePath = aContext.getFilesDir().getAbsolutePath() + File.separator + "messages" + File.separator;
		// Runs in the constructor, so every recorded conversation is listed before the store is
		// first used.
		loadCollections();
	}

	/** Opens the collections recorded by earlier runs. */
	private void loadCollections() {
		Cursor cursor = null;
		try {
			// Reads every row with all columns; columns are found by the ordinals of
			// DB_MESSAGE_COLLECTION_COLUMNS, so that enum must follow the table's column order.
			cursor = mDb.query(DBOpenHelper.DB_TABLE_MESSAGE_COLLECTION, null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				String tableName = cursor.getString(DB_MESSAGE_COLLECTION_COLUMNS.msg_col_table_name.ordinal());
				long id = cursor.getLong(DB_MESSAGE_COLLECTION_COLUMNS.msg_col_chat_party_id.ordinal());
				int bridgeColumn = DB_MESSAGE_COLLECTION_COLUMNS.msg_col_chat_party_bridge_id.ordinal();
				// A NULL bridge column, which putMessage writes for parties without a bridge,
				// reads back as -1.
				long bridgeId = cursor.isNull(bridgeColumn) ? -1 : cursor.getLong(bridgeColumn);
				// The group bit of the flags column decides whether the id names a group or a
				// contact.
				boolean isGroup = (cursor.getInt(DB_MESSAGE_COLLECTION_COLUMNS.msg_col_flags.ordinal()) & DBMessageCollection.MSG_FLAG_TARGET_GROUP) != 0;
				// The live contact or group may not be known yet; a container with the same ids stands in.
				Contactable party = isGroup ? getGroup(id, bridgeId) : getContact(id, bridgeId);
				if (party == null) {
					// Only a positive bridge id gets a Bridge, the same bridgeId > 0 rule used
					// when naming and storing.
					party = isGroup ? new GroupData(id, null, bridgeId)
							: (bridgeId > 0 ? new ContactData(id, new Bridge(bridgeId)) : new ContactData(id));
				}
				mCollections.put(tableName, new DBMessageCollection(this, tableName, party));
			}
		} catch (SQLException e) {
			// A failing query is logged and leaves whatever rows were already loaded in the map.
			Log.e(TAG, "loadCollections", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private static long bridgeIdOf(Contactable aContactable) {
		// Any Contactable that is not a GroupData is cast to ContactData, so only these two kinds
		// may be passed to the store methods.
		return aContactable instanceof GroupData ? ((GroupData) aContactable).getBridgeId() : ((ContactData) aContactable).getBridgeId();
	}

	/** A valid unquoted SQL identifier (and folder name) for the chat party, e.g. contact_42 or group_7_3. */
	private static String tableNameOf(Contactable aContactable) {
		long bridgeId = bridgeIdOf(aContactable);
		// Example: contact 42 with no bridge gives contact_42, and group 7 on bridge 3 gives
		// group_7_3.
		String name = (aContactable instanceof GroupData ? "group_" : "contact_") + aContactable.getId()
				+ (bridgeId > 0 ? "_" + bridgeId : "");
		// A minus sign is not allowed in an unquoted identifier, so a negative id such as -5
		// becomes contact_n5.
		return name.replace('-', 'n');
	}

	SQLiteDatabase getDb() {
		return mDb;
	}

	String getStoragePath() {
		return mStoragePath;
	}

	void deleteDirectory(File aDirectory) {
		// listFiles returns null when the path is not a readable directory, and then only the
		// final delete is tried.
		File[] files = aDirectory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory())
					deleteDirectory(file);
				else
					file.delete();
			}
		}
		// The result of each delete is ignored; a directory that still holds files is not removed.
		aDirectory.delete();
	}

	Contactable getContact(long aId, long aBridgeId) {
		Contactable contact = mContacts.getContact(aId, aBridgeId);
		// The own-account fallback applies only without a bridge, so a bridged id is never
		// compared with the account.
		if (contact == null && aBridgeId <= 0) {
			// Own messages are sent by the account, which is not in the contact list.
			ContactData me = MyAccountController.getInstance().getContactData();
			if (me != null && me.getId() == aId)
				contact = me;
		}
		return contact;
	}

	Contactable getGroup(long aId, long aBridgeId) {
		return mGroups.getGroup(aId, aBridgeId);
	}

	/** @return the live contact for the stored one, or the stored one if it is not known */
	Contactable getContact(Contactable aContact) {
		Contactable contact = getContact(aContact.getId(), bridgeIdOf(aContact));
		return contact != null ? contact : aContact;
	}

	Contactable getGroup(Contactable aGroup) {
		Contactable group = getGroup(aGroup.getId(), bridgeIdOf(aGroup));
		return group != null ? group : aGroup;
	}

	public synchronized MessageCollection getMessageCollection(Contactable aContactable) {
		return mCollections.get(tableNameOf(aContactable));
	}

	public synchronized int getNumberOfMessages() {
		int count = 0;
		for (Enumeration<DBMessageCollection> e = mCollections.elements(); e.hasMoreElements();)
			count += e.nextElement().size();
		return count;
	}

	public synchronized void clear(Contactable aContactable) {
		String tableName = tableNameOf(aContactable);
		// Removing it first means the conversation is no longer found even if destroying it or
		// deleting its row fails; an unknown party changes nothing.
		DBMessageCollection collection = mCollections.remove(tableName);
		if (collection != null) {
			collection.destroy();
			try {
				mDb.delete(DBOpenHelper.DB_TABLE_MESSAGE_COLLECTION, DB_MESSAGE_COLLECTION_COLUMNS.msg_col_table_name + "=?",
						new String[] { tableName });
			} catch (SQLException e) {
				Log.e(TAG, "clear", e);
			}
		}
	}

	public synchronized Contactable[] keys() {
		// Sized from the map inside the same synchronized method, so every slot gets filled; the
		// order follows Hashtable enumeration and is not fixed.
		Contactable[] keys = new Contactable[mCollections.size()];
		int i = 0;
		for (Enumeration<DBMessageCollection> e = mCollections.elements(); e.hasMoreElements();)
			keys[i++] = e.nextElement().getContactable();
		return keys;
	}

	public synchronized void clean() {
		// Every collection is destroyed before the map and the record table are emptied, so
		// nothing is left to reload on the next start.
		for (Enumeration<DBMessageCollection> e = mCollections.elements(); e.hasMoreElements();)
			e.nextElement().destroy();
		mCollections.clear();
		try {
			mDb.delete(DBOpenHelper.DB_TABLE_MESSAGE_COLLECTION, null, null);
		} catch (SQLException e) {
			Log.e(TAG, "clean", e);
		}
	}

	public synchronized int getTotalUnreadMessages() {
		int count = 0;
		for (Enumeration<DBMessageCollection> e = mCollections.elements(); e.hasMoreElements();)
			count += e.nextElement().getNumberOfUnreadMessages();
		return count;
	}

	public synchronized MessageData putMessage(MessageData aMessage, Contactable aContactable) {
		String tableName = tableNameOf(aContactable);
		DBMessageCollection collection = mCollections.get(tableName);
		if (collection == null) {
			long bridgeId = bridgeIdOf(aContactable);
			ContentValues values = new ContentValues();
			values.put(DB_MESSAGE_COLLECTION_COLUMNS.msg_col_table_name.toString(), tableName);
			values.put(DB_MESSAGE_COLLECTION_COLUMNS.msg_col_chat_party_id.toString(), aContactable.getId());
			// The bridge id is written only when positive and left NULL otherwise, which
			// loadCollections reads back as -1.
			if (bridgeId > 0)
				values.put(DB_MESSAGE_COLLECTION_COLUMNS.msg_col_chat_party_bridge_id.toString(), bridgeId);
			values.put(DB_MESSAGE_COLLECTION_COLUMNS.msg_col_flags.toString(),
					aContactable instanceof GroupData ? DBMessageCollection.MSG_FLAG_TARGET_GROUP : 0);
			try {
				// If the insert fails, no collection is cached and null is returned instead of a
				// stored message, so the next putMessage for this party tries the insert again.
				mDb.insertOrThrow(DBOpenHelper.DB_TABLE_MESSAGE_COLLECTION, null, values);
			} catch (SQLException e) {
				Log.e(TAG, "putMessage", e);
				return null;
			}
			collection = new DBMessageCollection(this, tableName, aContactable);
			mCollections.put(tableName, collection);
		}
		return collection.add(aMessage);
	}

	public synchronized int getNumberOfUnreadMessages(Contactable aContactable) {
		MessageCollection collection = getMessageCollection(aContactable);
		return collection == null ? 0 : collection.getNumberOfUnreadMessages();
	}

	/** @return the stored message, or aMessage itself when it is not in the store */
	public synchronized MessageData update(MessageData aMessage, Contactable aContactable) {
		MessageCollection collection = getMessageCollection(aContactable);
		// Falls back to aMessage both when the conversation has no collection and when its
		// collection returns null.
		MessageData stored = collection == null ? null : collection.update(aMessage);
		return stored != null ? stored : aMessage;
	}

	public void subscribe(MessageCollectionFacadeListener aListener) {
		// Registering the same listener twice keeps a single entry.
		if (!mListeners.contains(aListener))
			mListeners.addElement(aListener);
	}

	public void unsubscribe(MessageCollectionFacadeListener aListener) {
		mListeners.removeElement(aListener);
	}
}
