/*
 * Stores contact avatars as one file per contact in a folder chosen at construction: an avatars
 * folder under the app's directory on external storage when it is mounted, otherwise the app's
 * internal files directory. Each .avatar file holds a one-byte checksum length, the checksum
 * bytes, a one-byte image size and then the image bytes to the end of the file; updateAvatar
 * writes that layout and getAvatar parses it back. Both first check that the folder still exists
 * and is readable and writable, and do nothing or return null if not.
 */
package com.norverex.android.storage;

import android.content.Context;
import android.os.Environment;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.model.avatar.AvatarCollection;
import com.melmelia.norverex.model.avatar.AvatarData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSystemAvatarCollection implements AvatarCollection
{

	private static final String TAG = FileSystemAvatarCollection.class.getSimpleName();
	/** Root of the avatar image folder */
	private File mStorageDir;
	
	/** Initialize the object.*/
	public FileSystemAvatarCollection(Context aAppContext) throws IOException 
	{
		String storageDirPath = null;
        
		// External storage is used only in the MEDIA_MOUNTED state, which means readable and
		// writable; a read-only mount falls back to internal space.
		final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            //  Use the raw SD card.!
            StringBuilder storageLocation = new StringBuilder(); 
            storageLocation.append(Environment.getExternalStorageDirectory().getAbsolutePath());
            storageLocation.append("/Android/data/");
            storageLocation.append(aAppContext.getPackageName());
            storageLocation.append("/avatars");
            storageDirPath = storageLocation.toString();
        }
        else
        {
            // Use the internal space
            final File tmpDir = aAppContext.getFilesDir();
            if (tmpDir != null)
            {
                storageDirPath = tmpDir.getAbsolutePath();
            }
        }
        
        File tmpDirectory = null;
        if (storageDirPath !=  null)
        {
            tmpDirectory = new File(storageDirPath);
        }
        
        // Construction fails if no path was found or the folder is missing and cannot be created,
        // so a built object always starts with a usable mStorageDir.
        if ((tmpDirectory == null) || (!tmpDirectory.exists() && !tmpDirectory.mkdirs()))
        {
            //  Couldnt create the directory..!
            throw new IOException("Failed to get path to a temporary storage.");
        }
        else
        {
            //  Set it for future use..!
            mStorageDir = tmpDirectory;
        }
    }

    @Override
    public void updateAvatar(AvatarData aAvatarUpdated)
    {
    	FileOutputStream output = null;
        if (canUseStorageDir())
        {
	        // The file name comes from the avatar's hash code while getAvatar looks files up by
	        // contact id, so the two must be equal for a saved avatar to be found.
	        final String targetFilePath = mStorageDir + File.separator + aAvatarUpdated.getHashCode();
	        final File targetFile = new File(targetFilePath + ".avatar");
	        
	        try
	        {
	        	final String checkSum = aAvatarUpdated.getIconChecksum();
	        	output = new FileOutputStream(targetFile);
	        	// OutputStream.write(int) writes only the low eight bits, so each length occupies
	        	// one byte, matching the single read() calls in getAvatar.
	        	output.write(checkSum.getBytes().length);
	        	output.write(checkSum.getBytes());
	        	output.write(aAvatarUpdated.getAvatarImageSize());
	        	output.write(aAvatarUpdated.getAvatarImage());
	        }
	        catch (Exception e)
	        {
	        	Log.e(TAG, "updateAvatar", e);
	        }
	        finally
	        {
	        	if (output != null)
	        	{
	        		try
	        		{
	        			// Closing in finally releases the file handle even when one of the writes
	        			// throws.
	        			output.flush();
	        			output.close();
	        		}
	        		catch (IOException e)
	        		{
	        			Log.e(TAG, "updateAvatar", e);
	        		}
	        	}
	        }
        }
    }

    @Override
    public AvatarData getAvatar(long aContactId)
    {
    	FileInputStream input = null;
    	if (canUseStorageDir())
        {
	        final StringBuilder targetFileNameBuffer = new StringBuilder();
	        targetFileNameBuffer.append(mStorageDir).append(File.separator).append(aContactId);
	        final String targetFilePath = targetFileNameBuffer.toString();
	        final File targetFile = new File(targetFilePath + ".avatar");
	        
	        // A missing file means no stored avatar, reported as null instead of an exception.
	        if (!targetFile.exists())
	        {
	        	return null;
	        }
	        
	        // Stays null if parsing throws, so a damaged file is returned as null just like a
	        // missing one.
	        AvatarData avatarData = null;
	        
	        try
	        {
	        	input = new FileInputStream(targetFile);
	        	// read() returns the length byte as 0 to 255, or -1 at end of file; a negative
	        	// value makes the array allocation throw, which the catch below turns into a null
	        	// result.
	        	final int checkSumSize = input.read();
	        	final byte checkSumByteArray[] = new byte[checkSumSize];
	        	input.read(checkSumByteArray, 0, checkSumSize);
	        	final int avatarSize = input.read();
	        	byte avatarArray[] = new byte[0];
	        	final byte buffer[] = new byte[1024];
	        	// Collects the rest of the file by growing a copy per chunk; for example 2500
	        	// remaining bytes read as 1024, 1024 and 452 give arrays of 1024, 2048 and 2500
	        	// bytes.
	        	while (true) 
	        	{
	        	   int read = input.read(buffer);
	        	   if (read == -1) 
	        	   {
	        	      break;
	        	   }
	        	   final byte newArray[] = new byte[avatarArray.length + read];
	               System.arraycopy(avatarArray, 0, newArray, 0, avatarArray.length);
	               System.arraycopy(buffer, 0, newArray, avatarArray.length, read);
	               avatarArray = newArray;
	        	} 
	        	
	        	avatarData = new AvatarData(aContactId, new String(checkSumByteArray), avatarArray , avatarSize, -1);
	        }
	        catch(Exception e)
	        {
	        	Log.e(TAG, "getAvatar", e);
	        }
	        finally
	        {
	        	if (input != null)
	        	{
	        		try
	        		{
	        			input.close();
	        		}
	        		catch (IOException e)
	        		{
	        			Log.e(TAG, "getAvatar", e);
	        		}
	        	}
	        }
	        return avatarData;
        }
	    return null;
    }
    
    @Override
    public void removeAvatar(AvatarData aAvatarUpdated)
    {
    }
    
    @Override
    public void removeAll()
    {
    }
    
    /**
     * Checked on every call because the folder can be deleted or lose access after construction.
     */
    private boolean canUseStorageDir()
    {
    	if(mStorageDir == null || mStorageDir.exists() == false
    			|| mStorageDir.canWrite() == false
    			|| mStorageDir.canRead() == false)
    	{
    		return false;
    	}
    	return true;
    }
}
