package com.norverex.android.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.norverex.android.storage.DBOpenHelper.DB_MESSAGE_COLUMNS;
import com.melmelia.norverex.Log;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.group.GroupData;
import com.melmelia.norverex.model.message.MessageCollection;
import com.melmelia.norverex.model.message.MessageData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 
 * Stored as: [msg_table_id INTEGER PRIMARY KEY, msg_time_stamp INTEGER, msg_norverex_id INTEGER, msg_source_type INTEGER, msg_data TEXT, msg_total_size INTEGER, msg_mime_type TEXT,
 *            ...msg_advert_url TEXT, msg_source_id INTEGER, msg_source_bridge_id INTEGER, msg_target_id INTEGER, msg_target_bridge_id INTEGER, msg_flags INTEGER,
 *            ...msg_status INTEGER, msg_advert_impression_id TEXT]
 *
 */
public class DBMessageCollection implements MessageCollection {
	/**
	 * These are bits of msg_flags. For example, a read, historic message to a group stores 1|2|16
	 * = 19.
	 */
	static final int MSG_FLAG_FAILED = 8;
	static final int MSG_FLAG_HISTORIC = 16;
	static final int MSG_FLAG_READ = 1;
	static final int MSG_FLAG_STORED = 4;
	static final int MSG_FLAG_TARGET_GROUP = 2;
	static final String TAG = DBMessageCollection.class.getName();
	final DBMessageCollectionFacade mParentFacade;
	private final String mTableName;
	private final Contactable mContactable;
	private int mMessageCount;
	private int mUnreadMessageCount;
	/**
	 * Guards mMessageCount and mUnreadMessageCount only.
	 */
	private Object mSyncLock = new Object();

	public DBMessageCollection(DBMessageCollectionFacade aParentFacade, String aTableName, Contactable aContactable) {
		if (aParentFacade == null || aTableName == null || aContactable == null)
			throw new IllegalArgumentException("The arguments cannot be null.");

		// Columns are declared in the same order as DB_MESSAGE_COLUMNS, because createMessage
		// reads cursor fields by ordinal() from queries that select every column; reordering
		// either one misreads every field. The table name is inserted unquoted, so it must be a
		// valid SQLite identifier, and it also names the folder holding this collection's files.
		final String lCreateTableStatementFormat = String.format("CREATE TABLE IF NOT EXISTS %s " +
				"(msg_table_id INTEGER PRIMARY KEY, msg_time_stamp INTEGER NOT NULL, msg_norverex_id INTEGER, msg_source_type INTEGER, " +
				"msg_data TEXT, msg_total_size INTEGER, msg_mime_type TEXT, msg_advert_url TEXT, msg_source_id INTEGER, msg_source_bridge_id INTEGER, msg_target_id INTEGER, " +
				"msg_target_bridge_id INTEGER, msg_flags INTEGER, msg_status INTEGER NOT NULL, msg_advert_impression_id TEXT);", aTableName);
		
		SQLiteDatabase lDb = aParentFacade.getDb();
		lDb.execSQL(lCreateTableStatementFormat);

		mParentFacade = aParentFacade;
		mTableName = aTableName;
		mContactable = aContactable;
		// The counts are cached here and kept in step by put, update, clear and markAllRead. They
		// need mParentFacade and mTableName set first.
		mMessageCount = getMessagesCount();
		
		mUnreadMessageCount = getUnreadMessageCount();
	}

	private int getMessagesCount() {
		Cursor lCursor = null;
		int lCount = 0;
		try {
			SQLiteDatabase lDb = mParentFacade.getDb();
			lCursor = lDb.query(mTableName, new String[]{"count(1)"}, null, null, null, null, null);
			if(lCursor != null && lCursor.moveToFirst()){
				lCount = lCursor.getInt(0);
			}
		} catch (SQLException ex) {
			Log.e(TAG, "getMessagesCount()", ex);
		} catch (IllegalStateException ex) {
			Log.e(TAG, "getMessagesCount()", ex);
		} finally {
			if (lCursor != null)
				lCursor.close();
		}
		return lCount;
	}
	
	private int getUnreadMessageCount() {
		Cursor lCursor = null;
		int lCount = 0;
		try {
			SQLiteDatabase lDb = mParentFacade.getDb();
			// Counts every row whose read bit is clear.
			String lWhereClause = new StringBuilder(DBOpenHelper.DB_MESSAGE_COLUMNS.msg_flags.toString()).append(" & ").append(MSG_FLAG_READ).append(" = 0").toString();
			lCursor = lDb.query(mTableName, new String[]{"count(1)"}, lWhereClause, null, null, null, null);
			if(lCursor != null && lCursor.moveToFirst()){
				lCount = lCursor.getInt(0);
			}
		} catch (SQLException ex) {
			Log.e(TAG, "getUnreadMessageCount()", ex);
		} catch (IllegalStateException ex) {
			Log.e(TAG, "getUnreadMessageCount()", ex);
		} finally {
			if (lCursor != null)
				lCursor.close();
		}
		return lCount;
	}

	/**
	 * Stores DB message data. Might perform File System operations to ensure the data's persistance.
	 */
	protected DBMessageData put(MessageData aMessage) {
		DBMessageData lResult = null;

		if (aMessage == null)
			return lResult;

		try {
			SQLiteDatabase lDb = mParentFacade.getDb();
			ContentValues lValues = createContentValues(aMessage);
			if (lValues == null)
				return lResult;
			// Must run after createContentValues, because it ORs onto the flags already in the
			// values and so keeps the group bit set there.
			updateContentValues(aMessage, lValues);

			// Save the message's data
			String lDataToStore = getDBMessageData(aMessage);

			// Save text data (type 1) in the DB, otherwise save the byte array in a File.
			if (aMessage.getType() != MessageData.MESSAGE_TYPE_TEXT) {
				// The file is written before the row is inserted; if writing throws, no row is
				// added and the counters stay unchanged. Nothing is written when the message has
				// no bytes.
				writeFile(lDataToStore, aMessage.getMessageBytes());
			}
			
			if (lDataToStore != null){
				lValues.put(DB_MESSAGE_COLUMNS.msg_data.toString(), lDataToStore);
			}

			long lMsgTableId = lDb.insertOrThrow(mTableName, null, lValues);

			lResult = new DBMessageData(lMsgTableId, aMessage);
			setMessageStoragePath(lResult, lDataToStore);
			
			synchronized (mSyncLock) {
				// Historic and already read messages do not add to the unread count. The lock
				// guards only the counters, not the DB write.
				if (!lResult.isHistoric() && !lResult.isRead())
					mUnreadMessageCount++;
				mMessageCount++;
			}
		} catch (SQLException ex) {
			Log.e(TAG, "put()", ex);
		} catch (FileNotFoundException ex) {
			Log.e(TAG, "put()", ex);
		} catch (IOException ex) {
			Log.e(TAG, "put()", ex);
		} catch (IllegalStateException ex) {
			Log.e(TAG, "put()", ex);
		}

		return lResult;
	}

	/**
	 * If the message is the last part of a message, it's going to set the paramater storage and reset the byte array data. Does nothing if the messages's data can be stored in
	 * the DB.
	 */
	private void setMessageStoragePath(DBMessageData aMessage, String aPath) {
		// Only the last part of a non-text message is moved to its file. The in-memory bytes are
		// dropped so getMessageBytes reads the file on demand, and the dirty flag is cleared
		// because setMessageBytes(null) may have set it.
		if (aMessage.isLast() && aMessage.getType() != MessageData.MESSAGE_TYPE_TEXT && aPath != null) {
			aMessage.setStoragePath(aPath);
			aMessage.setMessageBytes(null);
			aMessage.resetDataModifed();
		}
	}

	/**
	 * Prepares a ContentValues instance with all the persisitance fields prepared
	 * 
	 * @return If the message does not map to an existing sender, it will return a null. The message cannot be stored in the DB.
	 */
	private ContentValues createContentValues(MessageData aMessage) {
		ContentValues lContentVals;
		// The sender must be a ContactData; any other type throws ClassCastException here.
		ContactData lSender = (ContactData) aMessage.getSendingContact();

		if (lSender == null) {
			Log.e(TAG, "createContentValues() - Failed to get sender information.");
			lContentVals = null;
		} else {
			long lNorverexId = aMessage.getID();
			double lMsgTimeStamp = aMessage.getTimeStamp();
			long lSenderId = 0;
			long lSenderBridgeId = 0;
			int lFlags = 0;

			lContentVals = new ContentValues();

			lContentVals.put(DB_MESSAGE_COLUMNS.msg_norverex_id.toString(), lNorverexId);
			// The timestamp is stored as a double and read back with getDouble.
			lContentVals.put(DB_MESSAGE_COLUMNS.msg_time_stamp.toString(), lMsgTimeStamp);
			lContentVals.put(DB_MESSAGE_COLUMNS.msg_source_type.toString(), aMessage.getSourceType());
			lContentVals.put(DB_MESSAGE_COLUMNS.msg_total_size.toString(), aMessage.getTotalLength());
			// Store the advert metadata (can be null)
			lContentVals.put(DB_MESSAGE_COLUMNS.msg_advert_url.toString(), aMessage.getAdvertUrl());
			lContentVals.put(DB_MESSAGE_COLUMNS.msg_advert_impression_id.toString(), aMessage.getAdvertImpressionId());

			// Store the sender information
			lSenderId = lSender.getId();
			lSenderBridgeId = lSender.getBridgeId();

			lContentVals.put(DB_MESSAGE_COLUMNS.msg_source_id.toString(), lSenderId);
			// Only add the bridge id if it's valid; as a result the field will
			// be set to NULL
			if (lSenderBridgeId > 0)
				lContentVals.put(DB_MESSAGE_COLUMNS.msg_source_bridge_id.toString(), lSenderBridgeId);

			// Store the target information
			Contactable lTarget = aMessage.getTargetContact();
			// The target must be non-null, and when it is not a GroupData it must be a
			// ContactData.
			long lTargetId = lTarget.getId();
			long lTargetBridgeId = 0;

			if (lTarget instanceof GroupData) {
				lTargetBridgeId = ((GroupData) lTarget).getBridgeId();
				lFlags |= MSG_FLAG_TARGET_GROUP;
			} else
				lTargetBridgeId = ((ContactData) lTarget).getBridgeId();

			lContentVals.put(DB_MESSAGE_COLUMNS.msg_target_id.toString(), lTargetId);
			// Only add the bridge id if it's valid; as a result the field will
			// be set to NULL
			if (lTargetBridgeId > 0)
				lContentVals.put(DB_MESSAGE_COLUMNS.msg_target_bridge_id.toString(), lTargetBridgeId);

			lContentVals.put(DB_MESSAGE_COLUMNS.msg_flags.toString(), lFlags);
		}

		return lContentVals;
	}

	/**
	 * Returns the text of a text message, or the path of the file holding the data of any other message.
	 */
	private String getDBMessageData(MessageData aMessage) {
		String lData;
		
		// Store a text message
		if (aMessage.getType() == MessageData.MESSAGE_TYPE_TEXT) {
			byte[] lRawData = aMessage.getMessageBytes();

			try {
				// Text is stored decoded as UTF-8; the fallback uses the platform default charset.
				lData = new String(lRawData, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				Log.e(TAG, "storeMessageData()", ex);
				lData = new String(lRawData);
			}
		} else {
			// Fix for messages that have an invalid ID
			long lMessageId = aMessage.getID();
			// Negative ids are written as 0, so all of them share the "0_" prefix.
			if (lMessageId < 0)
				lMessageId = 0;
			
			// Otherwise, store it in user storage.
			StringBuilder lMessageFileName = new StringBuilder(mParentFacade.getStoragePath());
			lMessageFileName.append(mTableName);
			// The file name is the message id and the whole-second timestamp, under a folder named
			// after the table. For example, id 42 at 1300000000.7 gives "<storage
			// path><table>/42_1300000000". No separator goes between the storage path and the
			// table name, matching deleteFSFiles. Two messages with the same id in the same second
			// share one file.
			lMessageFileName.append(File.separator).append(String.valueOf(lMessageId)).append("_").append(String.valueOf((long) aMessage.getTimeStamp()));

			lData = lMessageFileName.toString();
		}
		
		return lData;
	}
	
	/**
	 * Updates the message content values with the new data.
	 */
	private void updateContentValues(MessageData aMessage, ContentValues aValues){
		Integer lExistingFlags = aValues.getAsInteger(DB_MESSAGE_COLUMNS.msg_flags.toString());
		int lFlags = lExistingFlags != null ? lExistingFlags : 0;
		
		if (aMessage.isHistoric())
			lFlags |= MSG_FLAG_HISTORIC;
		if (aMessage.fromMesStoredRequest())
			lFlags |= MSG_FLAG_STORED;
		if (aMessage.hasFailedToSend())
			lFlags |= MSG_FLAG_FAILED;
		if (aMessage.isRead())
			lFlags |= MSG_FLAG_READ;

		aValues.put(DB_MESSAGE_COLUMNS.msg_mime_type.toString(), aMessage.getContentType());
		aValues.put(DB_MESSAGE_COLUMNS.msg_status.toString(), aMessage.getStatus());
		aValues.put(DB_MESSAGE_COLUMNS.msg_flags.toString(), lFlags);
	}

	/**
	 * Creates a muttable message from a DB cursor's data.
	 */
	private DBMessageData createMessage(Cursor aCursor) {
		DBMessageData lMessage;

		// Cursor indexes come from enum ordinals, so the cursor must hold all table columns in
		// declaration order, as the null projection in getMessages and getMessage gives.
		long lMsgTableId = aCursor.getLong(DB_MESSAGE_COLUMNS.msg_table_id.ordinal());
		long lNorverexId = aCursor.getLong(DB_MESSAGE_COLUMNS.msg_norverex_id.ordinal());
		long lSenderId = aCursor.getLong(DB_MESSAGE_COLUMNS.msg_source_id.ordinal());
		long lSenderBridgeId = -1;
		// A NULL bridge id comes back as -1, so any stored bridge id of 0 or below reads as -1.
		if (!aCursor.isNull(DB_MESSAGE_COLUMNS.msg_source_bridge_id.ordinal()))
			lSenderBridgeId = aCursor.getLong(DB_MESSAGE_COLUMNS.msg_source_bridge_id.ordinal());
		
		long lTargetId = aCursor.getLong(DB_MESSAGE_COLUMNS.msg_target_id.ordinal());
		long lTargetBridgeId = -1;
		
		if (!aCursor.isNull(DB_MESSAGE_COLUMNS.msg_target_bridge_id.ordinal()))
			lTargetBridgeId = aCursor.getLong(DB_MESSAGE_COLUMNS.msg_target_bridge_id.ordinal());
		
		int lFlags= aCursor.getInt(DB_MESSAGE_COLUMNS.msg_flags.ordinal());		
		long lTotalLength = aCursor.getLong(DB_MESSAGE_COLUMNS.msg_total_size.ordinal());
		String lContentType = aCursor.getString(DB_MESSAGE_COLUMNS.msg_mime_type.ordinal());
		// Advert metadata
		String lAdvertUrl = aCursor.getString(DB_MESSAGE_COLUMNS.msg_advert_url.ordinal());
		String lAdvertImpressionId = aCursor.getString(DB_MESSAGE_COLUMNS.msg_advert_impression_id.ordinal());
		double lTimeStamp = aCursor.getDouble(DB_MESSAGE_COLUMNS.msg_time_stamp.ordinal());		
		String lData = aCursor.getString(DB_MESSAGE_COLUMNS.msg_data.ordinal());
		short lMessageSourceType = aCursor.getShort(DB_MESSAGE_COLUMNS.msg_source_type.ordinal());
		int lMessageStatus = aCursor.getInt(DB_MESSAGE_COLUMNS.msg_status.ordinal());

		// Get the sender contact
		Contactable lSender = mParentFacade.getContact(lSenderId, lSenderBridgeId);
		Contactable lTarget;

		if (lSender == null) {
			Log.w(TAG, new StringBuilder("createMessage() Contact with table ID:").append(lSenderId).append(" does not exist. Creating dummy.").toString());
			ContactData lDummySender = new ContactData(lSenderId);
			lDummySender.setNickName(new StringBuilder("User ").append(lSenderId).toString());
			lSender = lDummySender;
		}

		// The group bit decides whether the target id is looked up as a group or as a contact.
		if ((lFlags & MSG_FLAG_TARGET_GROUP) != 0) {
			lTarget = mParentFacade.getGroup(lTargetId, lTargetBridgeId);
		} else
			lTarget = mParentFacade.getContact(lTargetId, lTargetBridgeId);

		// A missing target makes the whole row unusable and null is returned; a missing sender is
		// replaced by a placeholder contact instead.
		if (lTarget == null) {
			Log.w(TAG, new StringBuilder("createMessage() Target with table ID:").append(lTargetId).append(" does not exist. Creating dummy.").toString());
			lMessage = null;
		} else {
			lMessage = new DBMessageData(lMsgTableId, lNorverexId, lSender, lTarget, null, lMessageSourceType, true, (lFlags & MSG_FLAG_HISTORIC) != 0, lTimeStamp, lContentType, lTotalLength);
			// Text messages keep their text in msg_data. For other types it holds the file path,
			// and the bytes are loaded lazily from that file.
			if(lMessage.getType() == MessageData.MESSAGE_TYPE_TEXT)
				lMessage.setMessageBytes(lData.getBytes());
			else{
				lMessage.setStoragePath(lData);
			}
			
			lMessage.setStatus(lMessageStatus);
			lMessage.setRead((lFlags & MSG_FLAG_READ) != 0);
			lMessage.setAdvertUrl(lAdvertUrl);
			lMessage.setAdvertImpressionId(lAdvertImpressionId);

			if ((lFlags & MSG_FLAG_FAILED) != 0)
				lMessage.setFailedToSend();
			
			lMessage.setIsFromMesStoredRequest((lFlags & MSG_FLAG_STORED) != 0);
		}

		return lMessage;
	}

	@Override
	public DBMessageData add(MessageData aMessage) {
		return put(aMessage);
	}

	@Override
	public void clear() {
		try {
			SQLiteDatabase lDb = mParentFacade.getDb();
			// The counters are reset only when the delete succeeds; the files are deleted either
			// way.
			lDb.delete(mTableName, null, null);
			synchronized (mSyncLock) {
				mUnreadMessageCount = 0;
				mMessageCount = 0;
			}
		} catch (SQLException ex) {
			Log.e(TAG, "clear()", ex);
		}
		
		// Delete the message files (if any)
		deleteFSFiles();
	}

	/**
	 * Drops the DB table containing the collection's messages.
	 */
	protected void destroy() {
		try {
			SQLiteDatabase lDb = mParentFacade.getDb();
			String lDeleteTableFormat = String.format("DROP TABLE IF EXISTS %s", mTableName);

			lDb.execSQL(lDeleteTableFormat);
			
		} catch (SQLException ex) {
			Log.e(TAG, "destroy()", ex);
		}
		
		// Delete the message files (if any)
		deleteFSFiles();
	}
	
	/**
	 * Deletes the file system files (alongside the containing directory) associated with the current collection.
	 */
	private void deleteFSFiles(){
		// This is the same folder that getDBMessageData builds file paths under.
		File lMsgDir = new File(new StringBuilder(mParentFacade.getStoragePath()).append(mTableName).toString());
		mParentFacade.deleteDirectory(lMsgDir);
	}

	@Override
	public Contactable getContactable() {
		Contactable lResult;

		if (mContactable == null)
			lResult = null;
		else {
			if (mContactable instanceof ContactData)
				lResult = mParentFacade.getContact(mContactable);
			else
				lResult = mParentFacade.getGroup(mContactable);
		}

		return lResult;
	}

	@Override
	public String getName() {
		// return "" if null.
		return mContactable != null ? mContactable.getStatusString() : "";
	}

	@Override
	public int getNumberOfUnreadMessages() {
		synchronized (mSyncLock) {
			return mUnreadMessageCount;
		}
	}
	
	private DBMessageData[] getMessages(String aWhereClause){
		Cursor lCursor = null;

		int lMessageArrayLength = 0;
		int lMessagesCopied = 0;
		DBMessageData[] lMessages = null;
		
		try{
			SQLiteDatabase lDb = mParentFacade.getDb();
			lCursor = lDb.query(mTableName, null, aWhereClause, null, null, null, DB_MESSAGE_COLUMNS.msg_time_stamp.toString() + " ASC");
			if(lCursor != null && lCursor.moveToFirst()){
				lMessageArrayLength = lCursor.getCount();
				lMessages = new DBMessageData[lMessageArrayLength];
				
				// The copy index advances only for messages createMessage could build, so rows
				// whose target no longer exists are skipped. For example, 5 rows with one missing
				// target give an array of 4 after the trimming below.
				for(lMessagesCopied = 0; lMessagesCopied < lMessageArrayLength; ){
					DBMessageData lMessage = createMessage(lCursor);
					if(lMessage != null)
						lMessages[lMessagesCopied++] = lMessage;
					if(lCursor.moveToNext() == false)
						break;
				}
			}
			
		} catch(SQLException ex){
			Log.e(TAG, "getMessages()", ex);
			lMessages = null;
		}finally{
			if(lCursor != null)
				lCursor.close();
		}
		
		// Never returns null; a query error or an empty table gives an empty array.
		if(lMessages == null)
			lMessages = new DBMessageData[0];
		// If the index is not in synch with the array length, need to precisely copy the elements into a new properly sized array.
		else if(lMessageArrayLength > lMessagesCopied){
			DBMessageData[] lTemp = new DBMessageData[lMessagesCopied];
			System.arraycopy(lMessages, 0, lTemp, 0, lTemp.length);
			lMessages = lTemp;
		}
		
		return lMessages;
	}
	
	private DBMessageData getMessage(int aOffset){
		DBMessageData lResult = null;
		int lCount;

		synchronized (mSyncLock) {
			lCount = mMessageCount;
		}

		// The offset is checked against the cached count, not the table. The result is null if the
		// row's target no longer exists.
		if(aOffset < 0 || aOffset >= lCount){
			Log.e(TAG, "Invalid message offset " + aOffset + ". There are only " + lCount + " messages.");
			return lResult;
		}
		
		Cursor lCursor = null;
		try {
			StringBuffer dLimit = new StringBuffer(40);
			if (aOffset > 0){
				// "offset,1" skips aOffset rows in timestamp order and takes one, so offset 3
				// gives the fourth oldest message.
				dLimit.append(aOffset).append(",").append("1");
			}else{
				dLimit.append("1");
			}
			
			SQLiteDatabase lDb = mParentFacade.getDb();
			lCursor = lDb.query(mTableName, null, null, null, null, null, DB_MESSAGE_COLUMNS.msg_time_stamp.toString() + " ASC", dLimit.toString());
			if (lCursor != null && lCursor.moveToFirst()) {
				lResult = createMessage(lCursor);
			} else
				Log.e(TAG, "Could not get a message at offset " + aOffset);

		} catch (SQLException ex) {
			Log.e(TAG, "getMessages()", ex);
		} finally {
			if (lCursor != null)
				lCursor.close();
		}
		return lResult;
	}

	@Override
	public MessageData[] getUnreadMessages() {
		StringBuilder lWhereClause = new StringBuilder(DB_MESSAGE_COLUMNS.msg_flags.toString()).append(" & ").append(MSG_FLAG_READ).append(" = 0");
		return getMessages(lWhereClause.toString());
	}

	@Override
	public DBMessageData[] toArray() {		
		return getMessages(null);
	}

	@Override
	public boolean isEmpty() {
		synchronized (mSyncLock) {
			return mMessageCount == 0; 
		}
	}

	// NOTE: This method should be implemented only if needed, and must be
	// synchronized in the same way as put().
	@Override
	public boolean remove(MessageData aMessage) {
		Log.e(TAG, "remove() - Not implemented");
		return false;
	}

	// NOTE: This method should be implemented only if needed, and must be
	// synchronized in the same way as put(). 
	@Override
	public boolean removeAll(MessageCollection aMsgCollection) {
		Log.e(TAG, "removeAll() - Not implemented");
		return false;
	}

	@Override
	public int size() {
		synchronized (mSyncLock) {
			return mMessageCount;
		}
	}

	@Override
	public boolean markAllRead() {
		boolean lResult = false;
		SQLiteStatement lStatement = null;
		
		try {
			synchronized (mSyncLock){
				// Returns false without touching the DB when the cached unread count is already
				// zero.
				if(mUnreadMessageCount == 0)
					return lResult;					
			}
			
			SQLiteDatabase lDb = mParentFacade.getDb();
			// ORs the read bit into every row, leaving the other bits as they are.
			lStatement = lDb.compileStatement("UPDATE " + mTableName + " set " + DB_MESSAGE_COLUMNS.msg_flags.toString() + "=" + DB_MESSAGE_COLUMNS.msg_flags.toString() + "|" + MSG_FLAG_READ);
			lStatement.execute();
			
			lResult = true;
			
			synchronized (mSyncLock){
				 mUnreadMessageCount = 0;
			}
			
		} catch (SQLException ex) {
			Log.e(TAG, "markAllRead()", ex);
		} finally {
			if (lStatement != null)
				lStatement.close();
		}

		return lResult;
	}

	/**
	 * Updates the stored message. The data of non-text messages is written to its file if it has changed,
	 * creating the destination directory if there isn't one yet.
	 */
	@Override
	public DBMessageData update(MessageData aMessage) {
		DBMessageData lResult = null;
		
		// Only messages returned by this class carry a table id to match on.
		if(aMessage == null || !(aMessage instanceof DBMessageData)){
			Log.d(TAG, "update() - Invalid parameter.");
			return lResult;
		}
		
		DBMessageData lMessageToUpdate = (DBMessageData) aMessage;
		
		try{
			StringBuilder lWhere = new StringBuilder(DB_MESSAGE_COLUMNS.msg_table_id.toString()).append("=").append(lMessageToUpdate.getTableId());
			
			// Retrieve the existing message so validation and comparison of unread messages can be done.
			DBMessageData[] lExistingMsgs = getMessages(lWhere.toString());
			// getMessages drops rows whose target is missing, so such messages cannot be updated
			// either.
			if(lExistingMsgs.length != 1){
				Log.e(TAG, "update() - There is no stored message in the DB to be updated." + "WHERE clause = " + lWhere);
				return lResult;
			}			
			DBMessageData lExistingMsg = lExistingMsgs[0];
			
			// Update the DB metadata. The queried metadata and the one passed in by the caller is not checked for differences.
			SQLiteDatabase lDb = mParentFacade.getDb();
			String lWhereClause = lWhere.toString();
			ContentValues lValues = new ContentValues();
			
			// The flag is actually an OR of group and read. Update the contact flags.
			if(lMessageToUpdate.getTargetContact() instanceof GroupData)
				lValues.put(DB_MESSAGE_COLUMNS.msg_flags.toString(), MSG_FLAG_TARGET_GROUP);
			updateContentValues(lMessageToUpdate, lValues);
			
			String lMsgDataString = getDBMessageData(lMessageToUpdate);
			if(lMsgDataString == null){
				return lResult;
			}
				
			// Save the message's data into Files if it isn't text. 
			// If updating and the data is dirty, writeFile will overwrite it.
			if(lMessageToUpdate.getType() != MessageData.MESSAGE_TYPE_TEXT && lMessageToUpdate.isDataModifed()){
				writeFile(lMsgDataString, lMessageToUpdate.getMessageBytes());
				lMessageToUpdate.resetDataModifed();
			}
			
			lValues.put(DB_MESSAGE_COLUMNS.msg_data.toString(), lMsgDataString);
			
			int lUpdatedRows = lDb.update(mTableName, lValues, lWhereClause, null);
			if(lUpdatedRows != 1)
				Log.e(TAG, "update() - The number of updated rows is not equal 1 (" + lUpdatedRows + ")");
			
			// Update the unread messages counter
			synchronized (mSyncLock) {
				// Decrements only when a non-historic stored row goes from unread to read, and
				// never below zero, matching the rule in put().
				if (!lExistingMsg.isHistoric() && !lExistingMsg.isRead() && aMessage.isRead() && mUnreadMessageCount > 0)
					mUnreadMessageCount--;				
			}
				
			// Check if the message's data should be reset and saved in the FS
			setMessageStoragePath(lMessageToUpdate, lMsgDataString);
			
			lResult = lMessageToUpdate;
			
		}catch(SQLException ex){
			Log.e(TAG, "update()", ex);
			lResult = null;
		} catch (FileNotFoundException ex) {
			Log.e(TAG, "update()", ex);
			// On a file error the message is still returned, but the row has not been updated,
			// since the file write comes before the DB update.
			lResult = lMessageToUpdate;
		} catch (IOException ex) {
			Log.e(TAG, "update()", ex);
			lResult = lMessageToUpdate;
		}
		
		return lResult; 
	}

	private byte[] readFile(String aFileFullPath) {
		File lFile;
		FileInputStream lInputStream = null;
		byte[] lByteArray = null;

		try {
			lFile = new File(aFileFullPath);
			lInputStream = new FileInputStream(lFile);

			long lFileSize = lFile.length();
			// An empty or unreadable file yields null.
			if (lFileSize > 0) {
				lByteArray = new byte[(int) lFileSize];
				lInputStream.read(lByteArray);
			}
		} catch (FileNotFoundException ex) {
			Log.e(TAG, "readFile()", ex);
		} catch (IOException ex) {
			Log.e(TAG, "readFile()", ex);
		} finally {
			if (lInputStream != null) {
				try {
					lInputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "readFile()", e);
				}
			}
		}

		return lByteArray;
	}

	/**
	 * Writes a byte array into a file.
	 * @param aFileFullPath Overwrites the file and creates new folder structure if it does not exist. Nothing is written if null.
	 * @param aByteData Nothing is written if null.
	 * @throws FileNotFoundException If the folder structure could not be created.
	 */
	private void writeFile(String aFileFullPath, byte[] aByteData) throws FileNotFoundException, IOException {
		// A null path or null bytes writes nothing and creates no folder.
		if(aFileFullPath== null || aByteData == null)
			return;
		
		FileOutputStream lOutStream = null;
		
		try {
			File lFile = new File(aFileFullPath);
			File lParentFolder = lFile.getParentFile();
			
			// Create the required folder structure
			if(lParentFolder != null){
				if(lParentFolder.exists() == false){
					boolean lSuccess = lParentFolder.mkdirs();
					// A failed mkdirs is reported as FileNotFoundException, so callers handle it
					// like any other file that cannot be opened.
					if(lSuccess == false)
						throw new FileNotFoundException("Could not create message storage path:" + aFileFullPath);
				}
			}else
				Log.w(TAG, "Could not get parent path for the file:" + aFileFullPath);
			 
			// An existing file is truncated and overwritten.
			lOutStream = new FileOutputStream(lFile);
			lOutStream.write(aByteData);
		} finally {
			if (lOutStream != null)
				lOutStream.close();
		}
	}

	/**
	 * A mutable message data that differs from its superclass by its DB table id and
	 * from the fact that its message bytes are stored in the File System or in a DB table.
	 *
	 */
	protected class DBMessageData extends MessageData {
		// If a file location has been used for storage, then this message's data will contain the location, otherwise it will contain the data byte array.
		private String mStoragePath = null;
		private boolean mDataModifed = false;

		private final long mTableId;

		protected DBMessageData(long aTableId, long aMessageId, Contactable aSender, Contactable aTarget, byte[] aMessage, short aSourceType, boolean aIsLast, boolean aIsHistoric, double aTimeStamp, String aContentType, long aTotalMsgLength) {
			super(aMessageId, aSender, aTarget, aMessage, aSourceType, aIsLast, aIsHistoric, aTimeStamp, aContentType, aTotalMsgLength);
			mTableId = aTableId;
		}

		public DBMessageData(long aTableId, MessageData aSourceMessageData) {
			super(aSourceMessageData);
			mTableId = aTableId;
		}

		public long getTableId() {
			return mTableId;
		}
		
		/**
		 * Sets the file location in which the message data is stored.
		 */
		public void setStoragePath(String aStoragePath){
			mStoragePath = aStoragePath;
		}
		
		/**
		 * Appends new bytes to the mMessageData array. 
		 */
		@Override
		public void appendMessageBytes(byte[] aMessageData) throws OutOfMemoryError{
			// Check the reference at the time of the call and set the dirty flag if it has changed.
			byte[] lOldMessageData = super.getMessageBytes();
			super.appendMessageBytes(aMessageData);
			byte[] lNewMessageData = super.getMessageBytes();
			// Marks the data dirty only when the array reference changes, so bytes altered in
			// place are not detected. Once set, the flag stays until resetDataModifed.
			mDataModifed = lOldMessageData != lNewMessageData || mDataModifed; 
		}
		
		/**
		 * Sets the mMessageData array
		 */
		@Override
		public void setMessageBytes(byte[] aMessageData){
			byte[] lOldMessageData = super.getMessageBytes();
			super.setMessageBytes(aMessageData);
			byte[] lNewMessageData = super.getMessageBytes();
			mDataModifed = lOldMessageData != lNewMessageData || mDataModifed; 
		}
		
		protected boolean isDataModifed() {
			return mDataModifed;
		}		
		protected void resetDataModifed() {
			mDataModifed = false;
		}

		@Override
		public byte[] getMessageBytes(){
			// When the bytes were dropped after saving, each call reads the file again; nothing is
			// cached.
			byte[] lData = super.getMessageBytes();
			// If there is data return it, otherwise assume that it is persisted in the FS and retrieve it.
			if(lData == null && mStoragePath != null)
				lData = readFile(mStoragePath);
			return lData;
		}
	}

	@Override
	public MessageData at(int aPosition) {
		return getMessage(aPosition);
	}

}
