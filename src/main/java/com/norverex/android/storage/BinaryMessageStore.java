/*
 * Writes the raw bytes of image and audio messages to separate files in one directory and can
 * clear that directory. The constructor uses the app-data path on external storage when media is
 * mounted, otherwise the internal files directory, then appends an optional suffix and creates the
 * directory or throws. storeMessage names each file from the message ID and timestamp, keeps any
 * file already present, and returns the absolute path or null.
 */
package com.norverex.android.storage;

import android.content.Context;
import android.os.Environment;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.model.message.MessageData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BinaryMessageStore {
	
	private static final String TAG = BinaryMessageStore.class.getName();
	
	private final File mStorageDir;
	
	public BinaryMessageStore(final Context aAppContext, final String aDirectorySuffix) throws IOException, IllegalArgumentException{
		if (aAppContext == null) {
			throw new IllegalArgumentException(
					"aAppContext parameter cannot be null.");
		}

		String tmpStorageDirPath = null;

		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Have external storage
			tmpStorageDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
					+ aAppContext.getPackageName() + "/files";

		} else {
			// No external storage, use the app's internal files directory
			final File filesDir = aAppContext.getFilesDir();
			if (filesDir != null) {
				tmpStorageDirPath = filesDir.getAbsolutePath();
			}
		}

		File tmpStorageDir = null;
		
		if (tmpStorageDirPath != null) {
			if(aDirectorySuffix != null){
				// The suffix is appended with no separator, so "/cache" gives ".../files/cache"
				// while "cache" gives ".../filescache".
				tmpStorageDirPath+= aDirectorySuffix;
			}
			tmpStorageDir = new File(tmpStorageDirPath);
		}

		// Because && binds tighter than ||, this throws when no path was found, or when the
		// directory is missing and cannot be created.
		if (tmpStorageDir == null || !tmpStorageDir.exists()
				&& !tmpStorageDir.mkdirs()) {
			throw new IOException(
					"Failed to get path to a temporary storage");
		}
		
		mStorageDir = tmpStorageDir;
	}
	
	private boolean canUseStorageDir(){
		return mStorageDir != null && mStorageDir.exists() && mStorageDir.canWrite() && mStorageDir.canRead();
	}
	
	public String storeMessage(final MessageData aMessage){
		
		String result = null;
		
		if(aMessage != null && canUseStorageDir()){
			long id = aMessage.getID();
			if(id < 0){
				// A negative ID is replaced by the negated hash code, so a message with hash 7 is
				// stored under -7.
				id = aMessage.hashCode() * -1;
			}
			
			// The timestamp's bit pattern gives an integer with no decimal point; for example, 1.0
			// becomes 4607182418800017408.
			final String fileName = mStorageDir + File.separator + id + "_" + Double.doubleToLongBits(aMessage.getTimeStamp());
			File file = null;
			
			switch(aMessage.getType()){
				case MessageData.MESSAGE_TYPE_IMAGE: // image
					file = new File(fileName + ".image");
					break;
					
				case MessageData.MESSAGE_TYPE_AUDIO: // audio
					file = new File(fileName + ".audio");
					break;
					
				default:
					Log.e(TAG, "storeMessage - Unsupported message type.");
					return null;
			}
			
			// An existing file is left untouched, and its path is returned as if it had just been
			// stored.
			if(!file.exists()){	
				final byte[] messageBytes = aMessage.getMessageBytes();
				if(messageBytes != null && messageBytes.length != 0){
					FileOutputStream outStream = null;
					
					try {
						outStream = new FileOutputStream(file);
						outStream.write(messageBytes);
						result = file.getAbsolutePath();
					} catch (IOException e) {
						Log.e(TAG, "storeMessages", e);
					} finally{
						if(outStream != null){
							try {
								outStream.flush();
								outStream.close();
							} catch (IOException e) {
								Log.e(TAG, "storeMessage", e);
							}
						}
						
						// A failed write deletes the partial file, so a later call will not find
						// it and take it as stored.
						if(result == null) {
							file.delete();
						}
					}
				} else{
					Log.e(TAG, "storeMessage: message has no bytes");
				}
			} else{
				Log.e(TAG, "storeMessage: file exists");
				result = file.getAbsolutePath();
			}	
		}
		
		return result;
	}
	
	public void deleteAllFiles(){
		// listFiles returns null if the directory is gone or cannot be read; only plain files are
		// deleted, and subdirectories are kept.
		final File[] files = mStorageDir.listFiles();
		if(files == null){
			return;
		}
		for(File file : files){
			if(!file.isDirectory()){
				file.delete();
			}
		}
	}
}
