/*
 * Shows one image file full-screen with zoom and offers to copy it into a folder named after the
 * app on external storage, then registers the copy with the media scanner. The path comes from the
 * IMAGE_FILEPATH intent extra in onCreate and is shared through mMessageImagePath, and the options
 * menu opens a confirmation dialog whose button runs saveImageToGallery. That method writes the
 * copy, records its path in mSavedImagePath and connects a MediaScannerConnection. The scanner
 * then calls onMediaScannerConnected, which scans that path, and onScanCompleted, which
 * disconnects.
 */
package com.norverex.android.gui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.norverex.android.R;
import com.norverex.android.gui.factory.DialogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple activity for viewing images in this app
 *
 */
public class ImageViewActivity extends ActivityBase implements MediaScannerConnection.MediaScannerConnectionClient
{

    protected static final String TAG = ImageViewActivity.class.getSimpleName();

    /**
     * Source image path taken from the launching intent; while it is null, saveImageToGallery does
     * nothing.
     */
    String mMessageImagePath = null;
    /**
     * Path of the last successful copy, read by onMediaScannerConnected once the scanner
     * connection is up.
     */
    String mSavedImagePath = null;
    /**
     * A new connection is created for each save, and the scanner callbacks use whichever one was
     * stored last.
     */
    MediaScannerConnection mMediaConnection = null;

    @Override
    public int getNorverexActivityAccessFlags()
    {
        return 4;
    }

    private static final int DLG_ID_IMAGE_SAVED = 1;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DLG_ID_IMAGE_SAVED:

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        // The dialog is dropped through the shared UI handler before the copy
                        // starts, and the copy then runs synchronously inside this click callback.
                        ImageViewActivity.this.mUiHandler.removeActivityDialog(DLG_ID_IMAGE_SAVED);
                        ImageViewActivity.this.saveImageToGallery();
                    }
                };

                return DialogFactory.createAlert(this, R.string.save_image, R.string.save_image_in_gallery, onClickListener, null);

            default:
                return super.onCreateDialog(id);
        }

    }

    private void saveImageToGallery()
    {
        if (mMessageImagePath != null)
        {
            // Cleared first so that after a failed copy the field holds no stale path from an
            // earlier save.
            mSavedImagePath = null;
            Log.d(TAG, "Attempting to save '" + mMessageImagePath + "' to gallery.");

            InputStream fileInput = null;
            OutputStream fileOutput = null;
            try
            {
                // The destination is the app-named folder under the external storage root; it is
                // created with its parents when missing, and a failure to create it ends in the
                // IOException handler.
                String destPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + getString(R.string.app_name);
                File destDir = new File(destPath);
                if (destDir == null || ((destDir.exists() == false) && (destDir.mkdirs() == false)))
                    throw new IOException("Failed to get path to image storage");

                // An existing but unwritable folder is only logged; nothing is copied and no
                // exception is raised.
                if (!destDir.canWrite())
                {
                    Log.e(TAG, "The destination path " + destPath + " is not accessable.");
                    return;
                }

                String name;

                // Keeps the base name and swaps its extension: /a/b/photo.png gives photo.png,
                // then photo., then photo.jpg. The bytes are copied unchanged, and only the name
                // and the scan type say JPEG.
                int splitLoc = mMessageImagePath.lastIndexOf(File.separatorChar) + 1;
                name = mMessageImagePath.substring(splitLoc, mMessageImagePath.length());
                splitLoc = name.lastIndexOf('.') + 1;
                name = name.substring(0, splitLoc) + "jpg";

                File imageFile = new File(destDir, name);
                // An existing file with the same name is kept and opened below, so the new copy
                // overwrites its contents.
                imageFile.createNewFile();
                if (imageFile == null || !imageFile.exists())
                    throw new IOException("Failed to create image file");

                fileOutput = new FileOutputStream(imageFile);
                fileInput = new FileInputStream(mMessageImagePath);
                byte buffer[] = new byte[1024];
                int read = 0;
                // Copies in 1024-byte chunks until read returns a count that is not positive,
                // which is -1 at end of file, then flushes the output.
                while (true)
                {
                    read = fileInput.read(buffer);
                    if (read > 0)
                    {
                        fileOutput.write(buffer, 0, read);
                    }
                    else
                    {
                        fileOutput.flush();
                        break;
                    }
                }

                mSavedImagePath = destPath + File.separatorChar + name;

                Log.d(TAG, "Wrote out image " + mSavedImagePath);
                
                if (mSavedImagePath == null)
                {
                    return;
                }

                // add the file to the MediaStore
                Log.d(TAG, "Connecting to MediaScanner.");
                // Connecting is asynchronous and the scan itself is issued from
                // onMediaScannerConnected, so mSavedImagePath must be set before this call.
                mMediaConnection = new MediaScannerConnection(getApplicationContext(), this);
                mMediaConnection.connect();

            }
            catch (IOException ioException)
            {
                Log.e(TAG, "Could not write file.", ioException);
            }
            finally
            {
                // Both streams are closed here whether the copy succeeded, failed or returned
                // early; an error on one close is logged and does not skip the other.
                if (fileInput != null)
                {
                    try
                    {
                        fileInput.close();
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "Could not close input stream.", e);
                    }
                }
                if (fileOutput != null)
                {
                    try
                    {
                        fileOutput.close();
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "Could not close output stream.", e);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The launching intent must carry an IMAGE_FILEPATH string extra, because it is
        // dereferenced here without a check.
        mMessageImagePath = getIntent().getExtras().getString("IMAGE_FILEPATH");

        WebView imageView = new WebView(this);
        WebSettings settings = imageView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);

        int splitLoc = mMessageImagePath.lastIndexOf('/') + 1;
        String path = mMessageImagePath.substring(0, splitLoc);
        String name = mMessageImagePath.substring(splitLoc, mMessageImagePath.length());

        String html = "<html><body style=\"margin: 0;\"><img src=\"" + name + "\"></body></html>";
        imageView.loadDataWithBaseURL("file://" + path, html, null, "utf-8", null);
        // The wide viewport and built-in zoom let the user pan and pinch, and an initial scale of
        // 100 starts the image at full size.
        imageView.setInitialScale(100);
        setContentView(imageView);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is rebuilt each time it opens, so the save entry appears only while the
        // external storage root is writable; true is still returned when the menu is empty.
        menu.clear();

        File root = Environment.getExternalStorageDirectory();
        if (root.canWrite())
        {
            MenuInflater inflater = getMenuInflater();
            if (inflater == null)
                return false;

            inflater.inflate(R.menu.menu_image_view, menu);
        }

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        // Every item, whatever its id, opens the save confirmation.
        showDialog(DLG_ID_IMAGE_SAVED);
        return true;
    }

    @Override
    public void onMediaScannerConnected()
    {
        Log.d(TAG, "Telling MediaScanner to scan '" + mSavedImagePath + "'");
        // The copy is announced as image/jpeg to match the .jpg name given to it in
        // saveImageToGallery.
        mMediaConnection.scanFile(mSavedImagePath, "image/jpeg");
    }

    @Override
    public void onScanCompleted(String path, Uri uri)
    {
        Log.d(TAG, "Disconnecting from MediaScanner.");
        // Disconnecting after the single scan releases the connection; a later save creates a new
        // one.
        mMediaConnection.disconnect();
    }

}
