/*
 * Manages the SQLite message database: on first creation it builds only a collection table whose
 * rows name per-chat message tables, and it offers format strings for creating and dropping those
 * message tables by name. Every open turns off synchronous writes. Any version change wipes
 * everything: onUpgrade drops each message table listed in the collection, drops the collection
 * table itself and then rebuilds through onCreate.
 */
package com.norverex.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

/** SQLite helper for the message database. */
public class DBOpenHelper extends SQLiteOpenHelper
{
	private static final String TAG = DBOpenHelper.class.getSimpleName();
	
    /**
     * Each constant's name is used as the column name, and its ordinal must equal the column's
     * position in the CREATE statement below, because onUpgrade reads cursor columns by ordinal.
     */
    public enum DB_MESSAGE_COLLECTION_COLUMNS
    {
        msg_col_table_id,
        msg_col_table_name,
        msg_col_chat_party_id,
        msg_col_chat_party_bridge_id,
        msg_col_flags,
    }
	
    public static final String DB_TABLE_MESSAGE_COLLECTION =
        "MESSAGE_COLLECTION";
    /**
     * Each row records one message table by name; UNIQUE NOT NULL keeps two rows from naming the
     * same table and keeps every row tied to a name.
     */
    private static final String DB_CREATE_TABLE_MESSAGE_COLLECTION = 
        "CREATE TABLE " + DB_TABLE_MESSAGE_COLLECTION + " ("
            + DB_MESSAGE_COLLECTION_COLUMNS.msg_col_table_id + " INTEGER PRIMARY KEY, "
            + DB_MESSAGE_COLLECTION_COLUMNS.msg_col_table_name + " TEXT UNIQUE NOT NULL, "
            + DB_MESSAGE_COLLECTION_COLUMNS.msg_col_chat_party_id + " INTEGER NOT NULL, "
            + DB_MESSAGE_COLLECTION_COLUMNS.msg_col_chat_party_bridge_id + " INTEGER, "
            + DB_MESSAGE_COLLECTION_COLUMNS.msg_col_flags + " INTEGER NOT NULL"
        + ");"; 

    private static final String DB_DROP_TABLE_MESSAGE_COLLECTION = "DROP TABLE IF EXISTS " + DB_TABLE_MESSAGE_COLLECTION;
    
    public enum DB_MESSAGE_COLUMNS
    {
        msg_table_id,
        msg_time_stamp,
        msg_norverex_id,
        msg_source_type,
        msg_data,
        msg_total_size,
        msg_mime_type,
        msg_advert_url,
        msg_source_id,
        msg_source_bridge_id,
        msg_target_id,
        msg_target_bridge_id,
        msg_flags,
        msg_status,
        msg_advert_impression_id
    }
    
    /**
     * Filled with a table name through String.format; IF NOT EXISTS makes a repeated create for
     * the same name a no-op.
     */
    public static final String DB_CREATE_TABLE_MESSAGE_FMT =
        "CREATE TABLE IF NOT EXISTS %s ("
            + DB_MESSAGE_COLUMNS.msg_table_id + " INTEGER PRIMARY KEY, "
            + DB_MESSAGE_COLUMNS.msg_time_stamp + " INTEGER NOT NULL, "
            + DB_MESSAGE_COLUMNS.msg_norverex_id + " INTEGER, "
            + DB_MESSAGE_COLUMNS.msg_source_type + " INTEGER, "
            + DB_MESSAGE_COLUMNS.msg_data + " TEXT, "
            + DB_MESSAGE_COLUMNS.msg_total_size + " INTEGER, "
            + DB_MESSAGE_COLUMNS.msg_mime_type + " TEXT, "
            + DB_MESSAGE_COLUMNS.msg_advert_url + " TEXT, "
            + DB_MESSAGE_COLUMNS.msg_source_id + " INTEGER, "
            + DB_MESSAGE_COLUMNS.msg_source_bridge_id + " INTEGER, "
            + DB_MESSAGE_COLUMNS.msg_target_id + " INTEGER, "
            + DB_MESSAGE_COLUMNS.msg_target_bridge_id + " INTEGER, "
            + DB_MESSAGE_COLUMNS.msg_flags + " INTEGER, "
            + DB_MESSAGE_COLUMNS.msg_status + " INTEGER NOT NULL, "
            + DB_MESSAGE_COLUMNS.msg_advert_impression_id + " TEXT"
        + ");"; 
    
    public static final String DB_DROP_TABLE_MESSAGE_FMT = "DROP TABLE IF EXISTS %s";
    
    /**
     * Run on every open; SQLite then stops waiting for data to reach disk, which speeds writes but
     * means recent writes can be lost if the device loses power.
     */
    private static final String DB_OPTIMIZATION_SQL = "PRAGMA synchronous=off;";
    
    /**
     * Raising this makes onUpgrade run, which discards all stored messages rather than migrating
     * them.
     */
    private static final int DATABASE_VERSION = 7;
    private static final String DATABASE_NAME = "norverex.db";
    
    public DBOpenHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
    
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Only the collection table is created here; no message table is created by this method.
		try
		{
			db.execSQL(DB_CREATE_TABLE_MESSAGE_COLLECTION);
		}
		catch (SQLException e)
		{
			Log.e(TAG, "onCreate error", e);
		}
	}
	
	@Override
	public void onOpen(SQLiteDatabase db)
	{
		try
		{
			db.execSQL(DB_OPTIMIZATION_SQL);
		}
		catch (SQLException e)
		{
			Log.e(TAG, "onOpen", e);
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	    try
        {
	        // A null projection returns every column in table order, which is what lets the
	        // ordinal lookup below find the name column.
	        Cursor cr = db.query(DB_TABLE_MESSAGE_COLLECTION, null, null, null, null, null, null);
	        if (cr != null)
	        {
                try
                {
                    if (cr.getCount() > 0 && cr.moveToFirst())
                    {
                        do
                        {
                            final String messageTableName = cr.getString(DB_MESSAGE_COLLECTION_COLUMNS.msg_col_table_name.ordinal());
                            // Empty names are skipped so no DROP is formatted without a table
                            // name.
                            if (!TextUtils.isEmpty(messageTableName))
                            {
                                db.execSQL(String.format(DB_DROP_TABLE_MESSAGE_FMT, messageTableName));
                            }
                        } while (cr.moveToNext());
                    }
                }
                catch (SQLException e)
                {
                    Log.e(TAG, "onUpgrade error", e);
                }
                finally
                {
                    // Runs even when a DROP above failed, so the cursor is closed before the
                    // collection table itself is dropped and the rebuild starts from nothing.
                    cr.close();
                    db.execSQL(DB_DROP_TABLE_MESSAGE_COLLECTION);
                }
	        }

	        // Recreates the now empty collection table; oldVersion and newVersion are not
	        // consulted, so every upgrade takes this same path.
	        onCreate(db);
        }
        catch (SQLException e)
        {
            Log.e(TAG, "onUpgrade error", e);
        }
	}
	
}
