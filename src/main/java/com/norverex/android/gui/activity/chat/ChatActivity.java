/*
 * Runs the chat screen for one contact or group. It resolves the chat partner from the launching
 * intent's extras and shows the conversation in a list backed by the inner ArrayAdapter subclass,
 * with sending of text, camera or gallery photos and recorded voice notes. Slow work such as
 * loading cached messages, making thumbnails and shrinking photos is posted to a WorkerThread. The
 * worker's replies and the controller listener callbacks all arrive as Message objects on
 * UIHandler, so list and view changes happen on the UI thread. The adapter is also the message,
 * message-status and login listener; onResume registers it and onPause removes it. History is
 * fetched in batches of five into placeholder rows inserted at the top, and a long press on a row
 * or a tap on its avatar opens a contact and group-admin context menu.
 */
package com.norverex.android.gui.activity.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.common.Constants;
import com.norverex.android.error.ErrorReporter;
import com.norverex.android.gui.ListImage;
import com.norverex.android.gui.activity.ContactProfileActivity;
import com.norverex.android.gui.activity.ImageViewActivity;
import com.norverex.android.gui.activity.ListActivityBase;
import com.norverex.android.gui.activity.WebViewActivity;
import com.norverex.android.gui.activity.chat.ChatInternals.MessageContainer;
import com.norverex.android.gui.activity.chat.ChatInternals.WorkerThread;
import com.norverex.android.gui.factory.DialogFactory;
import com.norverex.android.gui.util.ActivityAvatarUpdater;
import com.norverex.android.gui.util.DateTimeUtil;
import com.norverex.android.gui.util.EmoticonHandler;
import com.norverex.android.gui.util.MediaPlayerRecorder;
import com.norverex.android.service.NorverexService;
import com.norverex.android.sound.AudioPlayer.AudioPlayerListener;
import com.norverex.android.storage.BinaryMessageStore;
import com.norverex.android.util.Generic;
import com.melmelia.norverex.constants.GroupAdminConstants;
import com.melmelia.norverex.constants.GroupAdminConstants.GroupAdminStatus;
import com.melmelia.norverex.controller.ContactListController;
import com.melmelia.norverex.controller.GroupController;
import com.melmelia.norverex.controller.MessageController;
import com.melmelia.norverex.controller.MessageListener;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.controller.MyLoginListener;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.group.GroupContactsCollection.GroupContact;
import com.melmelia.norverex.model.group.GroupData;
import com.melmelia.norverex.model.message.MessageCollection;
import com.melmelia.norverex.model.message.MessageData;
import com.melmelia.norverex.model.message.MessageStatusListener;
import com.melmelia.norverex.util.IDUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

/**
 * Allows a user to chat with a contact or group. Acts as a controller for the data model and the views which are shown
 *
 */
public class ChatActivity extends ListActivityBase implements TextView.OnEditorActionListener, OnScrollListener,
        View.OnCreateContextMenuListener {
    private static final String TAG = ChatActivity.class.getSimpleName();
 
    // UI Activity IDs
    private static final int DIALOGUE_ID_PLEASE_WAIT = 1;
    /**
     * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog; the
     * join-group dialog reads mAdvertisedGroup, so that field must be set before the dialog is
     * shown.
     */
    private static final int DIALOGUE_ID_JOIN_GROUP = 2;

    // Reference to a photo
    private static final String PHOTO_REFERENCE = "photo_taken";
    /**
     * Tag strings that getView puts on message views; onListItemClick checks a row's R.id.message
     * tag against them with startsWith to choose between opening an image and toggling audio
     * playback.
     */
    private static final String IMAGE_MESSAGE_ID = "image_message";
    private static final String PLAY_PAUSE_BUTTON_ID = "play_pause";

    // When the user selects a photo for sending in chat
    private static final int PHOTO_SELECTING_REQUEST_CODE = 37;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to resample
     * either the camera's temp file or the picked gallery image.
     */
    private static final int PHOTO_TAKING_REQUEST_CODE = 17;
    
    // Maximum image is 640x480
    static final int MAX_IMAGE_HEIGHT_PX = 480;
    /**
     * Limits handed to the worker's WHAT_COMPRESS_IMAGE task in resampleImage; package-private
     * rather than private, so the rest of the package can reach them.
     */
    static final int MAX_IMAGE_WIDTH_PX = 640;
    
    // Auto make buttons larger on a high density screen
    private static final int HISTORY_BUTTON_HEIGHT_DIP = 40;

    /**
     * Size of each history batch: the history button adds this many placeholders and requests this
     * many messages, and onLastHistoryMessageReceived keeps the button only if exactly this many
     * historic messages arrived.
     */
    private static final int NUMBER_OF_HISTORY_MESSAGES = 5;
    /**
     * Key prefix for the saved first visible row; saveState and resumeState append '_' and the
     * contactable's unique id, so each chat keeps its own scroll position, while the
     * instance-state bundle uses the bare key.
     */
    private static final String FIRST_VISIBLE_ITEM = "first_visible";
    /**
     * Latest first visible row reported by onScroll; saved on pause and passed to setSelection by
     * UIHandler after a message load.
     */
    private int mFirstVisible;
    
    /**
     * Group name taken from a bracketed advert URL; read by the join-group dialog and its positive
     * button, and kept across recreation in the instance-state bundle.
     */
    private static final String ADVERTISED_GROUP = "advertised_group";
    private String mAdvertisedGroup = null;    

    // UI views and adapters
    private MessageListAdapter mMessageListAdapter = null;
    /**
     * The chat partner, a group or a contact resolved from the intent extras in onCreate; when no
     * extras match it stays null and the activity finishes.
     */
    private Contactable mChatContactable = null;
    private EditText mEditor = null;
    /**
     * Camera output file; set when the camera is launched, kept across recreation through instance
     * state, and deleted once compressed image bytes come back to UIHandler.
     */
    private File mPhotoFileStorage = null;
    private ListView mMessageList = null;
    /**
     * History header button; set to null when the end of history removes it, which
     * setImageViewState tolerates.
     */
    private ImageButton mHistoryButton = null;
    /**
     * Read at construction, refreshed in onResume and by setOnLine and setOffline;
     * getMessageBackgroundDrawable reads it to choose the offline frame for every row.
     */
    private boolean isOnline = MyAccountController.getInstance().isOnline();
    private TextView mTitle = null;
    /**
     * Null when the stored setting says there is no camera, so online and offline toggling skips
     * it.
     */
    private ImageView mCameraButton = null;
    /**
     * The user's own contact; a message whose sender equals it is coloured and framed as outgoing
     * even when it is not flagged outgoing.
     */
    private Contactable me = MyAccountController.getInstance().getContactData();
    private ImageView mAudioButton = null;
    /**
     * Adapter row for the voice note being recorded; it is non-null only between a successful
     * start and either the send or an abort, which is what turns abortRecording into a no-op at
     * other times.
     */
    private MessageContainer mNewAudioMessage = null;
    private DisplayMetrics screenMetrics = null;

    /**
     * Background thread for long tasks; created and started in onCreate, exited and set to null in
     * onDestroy.
     */
    private WorkerThread mLongTaskThread;
    /**
     * Adapter position of the audio row currently playing, or -1; getView shows the pause icon
     * only on the row whose position equals it.
     */
    private long mPlayItemPosition = -1;
    /**
     * Style resource for message text, taken from the chatTxtSize preference in onResume, or
     * normal_text when that preference is unset; applied whenever rows are built or rebound.
     */
    private int mTextStyle;
    private ActivityAvatarUpdater mAvatarUpdater;

    /**
     * Created during activity construction on the main thread, so its messages are handled there;
     * every result coming from another thread reaches the views through it.
     */
    private UIHandler mUIHandler = new UIHandler();

    /**
     * Reply channel handed to worker tasks so that their results are delivered to mUIHandler.
     */
    private Messenger mHandlerMessenger = new Messenger(mUIHandler);

    // Shows the context menu when a sender's avatar is clicked
    private View.OnClickListener mContactableClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Attached to each row's avatar; showContextMenu asks the parent list for the row's
            // context menu, the same menu that a long press opens.
            v.showContextMenu();
        }
    };

    @Override
    public int getNorverexActivityAccessFlags() {
        return 4;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        
        // Screen density is needed further down to convert the history button height from dip to
        // pixels.
        screenMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);

        // Determine the contactable we are meant to be displaying
        Bundle extras = getIntent().getExtras();

        // GROUP_ID wins when both kinds of extras are present; a contact needs both BRIDGE_ID and
        // CONTACT_ID, and either lookup can still return null.
        if (extras != null) {
            if (extras.containsKey("GROUP_ID")) {
                long groupId = extras.getLong("GROUP_ID");
                mChatContactable = GroupController.getInstance().getGroup(groupId);
            } else if (extras.containsKey("BRIDGE_ID")
                    && extras.containsKey("CONTACT_ID")) {
                // Chat with a person
                long bridgeId = extras.getLong("BRIDGE_ID");
                long contactUniqueId = extras.getLong("CONTACT_ID");
                mChatContactable = ContactListController.getInstance().getContact(contactUniqueId, bridgeId);
            } else {
                Log.d("TAG", "Nothing set in extras");
            }
        }

        // Without a partner, setup is skipped and the fields stay null; calling finish() inside
        // onCreate ends the activity without it ever being resumed.
        if (mChatContactable == null) {
            Log.e(TAG, "No contactable detected. Closing Chat activity.");
            finish();
        } else {
 
            boolean bHistorySupported = true;
          
            // The expression reduces to bridged and not history-enabled, so only a bridged contact
            // with history turned off loses the history button; any contactable that is not
            // bridged keeps it active.
            if (mChatContactable.isBridgedContact() &&
                 (!mChatContactable.isHistoryEnabled() || !mChatContactable.isBridgedContact())) {
                bHistorySupported = false;
                   }

              // Start up long actions thread
            mLongTaskThread = new WorkerThread("Chat long tasks thread");

            // Started before anything is posted to it; the first task, the full message load, is
            // queued at the end of onCreate.
            mLongTaskThread.start();

            // Create the data model. Need to do this here so that we can link it to the view on its creation
            mMessageListAdapter = new MessageListAdapter(this, R.id.message);

            // Inflate the container view and set some properties for the ListView
            View chatLayout = View.inflate(this, R.layout.chat_layout, null);

            mMessageList = ((ListView) chatLayout.findViewById(android.R.id.list));
            // The transparent selector means tapped rows show no selection highlight;
            // TRANSCRIPT_MODE_NORMAL scrolls to new rows only when the list is already showing its
            // last item.
            mMessageList.setSelector(android.R.color.transparent);
            mMessageList.setHeaderDividersEnabled(false);
            mMessageList.setHapticFeedbackEnabled(true);
            mMessageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);

            // Select this list to be a context menu controller
            registerForContextMenu(mMessageList);
            // Long presses on rows, and taps on avatars, arrive in onCreateContextMenu, which
            // reads the AdapterContextMenuInfo to find the message.
            mMessageList.setOnCreateContextMenuListener(this);

            mMessageList.setDrawingCacheEnabled(false);

            // On scroll state change
            mMessageList.setOnScrollListener(new OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Requests garbage collection whenever scrolling stops; onResume replaces this
                    // listener with the activity itself, and onPause clears it.
                    if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {                       
                        System.gc();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {                         
                }
            });

            // Enter or IME send in the editor goes through onEditorAction, which is the same path
            // the send button uses.
            mEditor = (EditText) chatLayout.findViewById(R.id.message_editor);
            mEditor.setOnEditorActionListener(this);

            mTitle = (TextView) chatLayout.findViewById(android.R.id.title);

            // Photo button behaviour
            mCameraButton = (ImageView) chatLayout.findViewById(R.id.camera_btn);

            com.norverex.android.storage.NorverexSettings preferences = ((NorverexApplication) getApplication()).getSettings();

            // The camera button is kept only when the stored setting equals 1; otherwise it is
            // hidden and the field set to null, so later state changes ignore it.
            if (preferences.getInt("camera_present", 0) != 1) {
                mCameraButton.setVisibility(View.GONE);
                mCameraButton = null;
            } else {
                mCameraButton.setOnClickListener(new TakePhotoClickListener());
            }

            // Make voice note button behave
            mAudioButton = (ImageView) chatLayout.findViewById(R.id.voice_btn);            
            
            if (mAudioButton != null) {
                mAudioButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Starts the recorder and creates the pending audio message; a null result
                        // means one of the two steps failed and has already been cleaned up.
                        MessageData newMessage = initiateVoiceRecording(mChatContactable);

                        Dialog dialogue = null;

                        if (newMessage != null) {
                            // The row is added before the dialog is built, so abortRecording can
                            // remove it if the dialog is missing or the user cancels.
                            mNewAudioMessage = mMessageListAdapter.addMessage(newMessage);
                            dialogue = createRecordingDialogue();
                            if (dialogue == null) {
                                abortRecording();
                            }
                        } else {
                            // This error dialog replaces the recording dialog when the recorder
                            // could not be started.
                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                            builder.setTitle(R.string.recording);
                            builder.setMessage(R.string.error_audio_hardware);
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            dialogue = builder.create();
                        }

                        if (dialogue != null) {
                            mUiHandler.showCustomDialogue(dialogue);
                        }
                    }
                });
            }

            ImageView galleryButton = (ImageView) chatLayout.findViewById(R.id.gallery_btn);

            if (galleryButton != null) {
                galleryButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // Lets the user choose any image type through a chooser; the result comes
                        // back to onActivityResult with PHOTO_SELECTING_REQUEST_CODE.
                        startActivityForResult(Intent.createChooser(intent, null), PHOTO_SELECTING_REQUEST_CODE);
                        NorverexService service = mUiHandler.getNorverexService();
                        if (service != null) {
                            // Tiny push on idle is turned off while the user is in the other app,
                            // and onActivityResult turns it back on.
                            service.setEnableTinyPushOnIdle(false);
                        }
                    }
                });
            }

            View sendButton = chatLayout.findViewById(R.id.send_button);
            if (sendButton != null) {
                sendButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Reuses the editor's action handler, so the button and the keyboard share
                        // the empty-text check and the clearing of the editor.
                        onEditorAction(mEditor, EditorInfo.IME_ACTION_SEND, null);
                    }
                });
            }

            // Set the content view
            setContentView(chatLayout);

            // Create the history button and add it as a header to the list view
            ImageButton histButton = new ImageButton(this);
            
            // Make larger on higher density displays
            int histButtonHeight = (int)(HISTORY_BUTTON_HEIGHT_DIP*screenMetrics.density+0.5f);
            
            // The height was converted from 40 dip with rounding: at density 1.5, 40*1.5+0.5 =
            // 60.5, which truncates to 60 px. A list header needs AbsListView.LayoutParams.
            histButton.setLayoutParams(new android.widget.AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, histButtonHeight));
            histButton.setPadding(0, 4, 0, 0);

            if (bHistorySupported) {
                histButton.setOnClickListener(new OnClickListener() {
    
                    @Override
                    public void onClick(View v) {
                        // When the user presses the history button attempt to load some more so add the empty
                        // view
                        ImageButton histButton = (ImageButton) v;
    
                        // The button stays disabled until onLastHistoryMessageReceived either
                        // re-enables or removes it, so only one batch is requested at a time.
                        setImageViewState(histButton, false);
    
                        // Add a bunch of empty message place holders with which to replace later
                        mMessageListAdapter.setNotifyOnChange(false);
                        // Placeholders are inserted at index 0 while notifications are paused, so
                        // the list redraws once after all five are in place.
                        for (int i = 0; i < NUMBER_OF_HISTORY_MESSAGES; ++i) {
                            mMessageListAdapter.addHistoryPlaceHolder();
                        }
    
                        // The first row that is not a placeholder is the oldest one shown; with
                        // none shown, -1 falls back to the current time. The request asks for
                        // messages before that time minus 1 ms, so the oldest shown message is not
                        // fetched again.
                        double earliestTimeStamp = mMessageListAdapter.findEarliestTimeStamp();
    
                        if (earliestTimeStamp == -1) {
                            earliestTimeStamp = System.currentTimeMillis();
                        }
    
                        mMessageListAdapter.setNotifyOnChange(true);
                        mMessageListAdapter.notifyDataSetChanged();
                        MessageController.getInstance().getMessageHistory(NUMBER_OF_HISTORY_MESSAGES,
                                earliestTimeStamp - 1, mChatContactable);
                    }
                });
            } else {
                // When history is not supported, the button remains as a dimmed, disabled header.
                histButton.setEnabled(false);
                histButton.setAlpha(60);
            }

            histButton.setImageResource(R.drawable.history);
            mHistoryButton = histButton;
            // addHeaderView must come before setAdapter on older platform levels; the header
            // shifts list positions by getHeaderViewsCount(), and the code subtracts that count
            // wherever it maps a position to an adapter index.
            mMessageList.addHeaderView(histButton);

            // Push the adapter into the view last
            mMessageList.setAdapter(mMessageListAdapter);

            // This requests the Chat Activity try and load from cache
            mLongTaskThread.postTask(ChatInternals.WHAT_GET_ALL_MESSAGES, mChatContactable, mHandlerMessenger);
                       
            // Avatar results are delivered to ContactThumbnailViewSetter; getView registers rows
            // with the updater.
            mAvatarUpdater = new ActivityAvatarUpdater(this, new ContactThumbnailViewSetter());
        }
    }
  
    /**
     * Enables or disables an image view, making it look disabled when it is
     * 
     * @param aControl The control to modify
     * @param aEnabled True to enable the control
     */
    private void setImageViewState(ImageView aControl, boolean aEnabled) {
        // A null control, such as a hidden camera button or a removed history button, is ignored;
        // a disabled control is drawn at alpha 0x40 instead of 0xff.
        if (aControl != null) {
            aControl.setClickable(aEnabled);
            aControl.setAlpha(aEnabled ? 0xff : 0x40);
            aControl.invalidate();
        }
    }

    /**
     * Creates a file for storing the next photo so that it is still accessible when the activity has been paused
     * 
     * @return The file or null if it failed to create one
     */
    private File createTempFile() {
        File tempFile = null;
        // The prefix is the current time in milliseconds; File.createTempFile adds a generated
        // part and the .tmp suffix, so two calls in the same millisecond still get different
        // files.
        String fileName = String.valueOf(System.currentTimeMillis());

        try {
            // A null directory means the system temp directory; if that fails, the app's cache
            // directory is tried, and null is returned when both attempts fail.
            tempFile = File.createTempFile(fileName, null, null);
        } catch (IOException e) {
            Log.e(TAG, "createTempFile()", e);

            try {
                File filesDir = getCacheDir();
                tempFile = File.createTempFile(fileName, null, filesDir);
            } catch (IOException e1) {
                Log.e(TAG, "createTempFile() - Failed to create temp file", e);
            }
        }

        return tempFile;
    }

    /**
     * Deletes a file
     * 
     * @param aFile The file to delete
     */
    private void deleteFile(File aFile) {
        // Delete the photo if it exists
        if (aFile != null && aFile.exists()) {
            aFile.delete();
        }
    }

    /**
     * Utility function for posting messages/tasks for the UI. Use this to ensure actions register on UI queue
     * 
     * @param what the action ID
     * @param argument The argument
     */
    private void postUIMessage(int what, Object argument) {       
        // Callers include controller listener callbacks that may run on other threads; sending
        // through mUIHandler makes the work run on the UI thread in the order it was posted.
        Message msg = mUIHandler.obtainMessage(what);
        msg.obj = argument;
        mUIHandler.sendMessage(msg);
    }

    // *****************************************************************************************************
    //
    // Section: View.OnClickListener() sub-classes
    //
    // *****************************************************************************************************

    private class TakePhotoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            File photoFile = createTempFile();

            // Without a file the camera is not launched and nothing else changes.
            if (photoFile == null) {
                Log.e(TAG, "Failed to create temp image file.");
            } else {
                Uri outputFileUri = android.net.Uri.fromFile(photoFile);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With EXTRA_OUTPUT the camera writes the full-size picture to this file instead
                // of returning a small bitmap in the result intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                // The output goes in the ClipData as the platform would put it, so it does not try to
                // turn the private file into a media store entry.
                intent.setClipData(android.content.ClipData.newRawUri(null, outputFileUri));
                startActivityForResult(intent, PHOTO_TAKING_REQUEST_CODE);
                NorverexService service = mUiHandler.getNorverexService();
                if (service != null) {
                    service.setEnableTinyPushOnIdle(false);
                }
                // Stored after the launch so that onActivityResult can resample it;
                // onSaveInstanceState keeps it in case the activity is recreated while the camera
                // is open.
                mPhotoFileStorage = photoFile;
            }
        }
    }

    // *****************************************************************************************************
    //
    // Section: Administrative overridden methods
    //
    // *****************************************************************************************************

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");

        // The listener removals mirror onResume's registrations, so no callbacks reach the adapter
        // while the activity is paused; an active recording is left for onStop to end.
        ErrorReporter.getInstance().unregisterActivity(this);
        MessageController.getInstance().removeMessageListener(mMessageListAdapter);
        MyAccountController.getInstance().removeLoginListener(mMessageListAdapter);
        mMessageList.setOnScrollListener(null);
        mAvatarUpdater.cleanUpHashtables();

        // Saves the current scroll row under this chat's preference key.
        saveState();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        ErrorReporter.getInstance().registerActivity(this);

        // Restore the state of the form
        isOnline = MyAccountController.getInstance().isOnline();

        // The adapter's state setters also enable or disable the buttons and the editor and set
        // the title, so on every resume the screen matches the current connection state.
        if (isOnline) {
            mMessageListAdapter.setOnLine();
        } else {
            // I.e. connection was lost
            mMessageListAdapter.setOffline();
        }

        MyAccountController.getInstance().addLoginListener(mMessageListAdapter);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference reads as -1, which maps to the normal_text style.
        mTextStyle = prefs.getInt("chatTxtSize", -1);
        if (mTextStyle == -1) {
            mTextStyle = R.style.normal_text;
        }

        // Determine if a wait dialogue box needs to be shown (cache load still queued, running or being delivered)
        boolean waitDialogNeeded = mLongTaskThread.hasMessages(ChatInternals.WHAT_GET_ALL_MESSAGES)
                || mLongTaskThread.isProcessingMessageId(ChatInternals.WHAT_GET_ALL_MESSAGES)
                || mUIHandler.hasMessages(ChatInternals.WHAT_ALL_MESSAGES);

        // The wait check covers the full-load task being queued on the worker, running on it, or
        // its result already waiting on mUIHandler. When none of these holds, an unread load is
        // requested only if the controller has more messages than the adapter shows; for example,
        // 12 stored against 10 displayed posts WHAT_GET_UNREAD_MESSAGES, and the wait dialog
        // follows only if that post succeeded.
        if (!waitDialogNeeded) {
            // First see if there is anything to load
            MessageCollection messagesReceivedFromContact = MessageController.getInstance().getMessages(
                    mChatContactable);

            if (messagesReceivedFromContact != null) {
                int messagesReceived = messagesReceivedFromContact.size();
                int messagesDisplayed = mMessageListAdapter.getCount();

                if (messagesReceived > messagesDisplayed) {
                    waitDialogNeeded = mLongTaskThread.postTask(ChatInternals.WHAT_GET_UNREAD_MESSAGES,
                            mChatContactable, mHandlerMessenger);

                    if (!waitDialogNeeded) {
                        Log.w(TAG, "Request to load new messages could not be sent.");
                    }
                }
            }
        }

        // The message listener is added after the unread check, and this scroll listener replaces
        // the one set in onCreate.
        MessageController.getInstance().addMessageListener(mMessageListAdapter);
        mMessageList.setOnScrollListener(this);

        // resumeState overwrites any value that onScroll has just reported with the saved row plus
        // one.
        resumeState();
        
        if (waitDialogNeeded) {            
            // Posted instead of shown directly: a load result already queued on mUIHandler is
            // handled first and removes this pending message, so the dialog does not appear after
            // the load has finished.
            postUIMessage(ChatInternals.WHAT_SHOW_PROGRESS_DLG, null);
        }        
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialogue = null;

        switch (id) {
            case DIALOGUE_ID_PLEASE_WAIT:
                // The framework builds this dialog once per id and reuses it; when messages
                // arrive, UIHandler passes its id to mUiHandler.removeActivityDialog.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.please_wait));
                dialogue = dialog;
                break;

            case DIALOGUE_ID_JOIN_GROUP:
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Subscribes to the group that was captured when the advert was clicked.
                        GroupController.getInstance().subscribeToGroup(mAdvertisedGroup);
                    }
                };

                // The group name is formatted into the prompt, which is why onListItemClick
                // removes the dialog before showing it again: a cached dialog would keep the
                // previous group's name.
                String msg = String.format(getString(R.string.join_group_confirm), mAdvertisedGroup);

                dialogue = DialogFactory.createAlert(this, getString(R.string.join_group), msg, positive, null);
                dialogue.setCancelable(true);

                break;
        }

        return dialogue;
    }

    /**
     * Save's the activity's UI state information to the file system.
     */
    private void saveState() {
        // getPreferences(MODE_PRIVATE) is this activity's own preference file, so the keys do not
        // mix with the default shared preferences used for the text size.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        // save the data needed to restore the state...
        editor.putInt(FIRST_VISIBLE_ITEM + '_' + IDUtil.getUniqueId(mChatContactable), mFirstVisible);

        // Commit changes
        editor.commit();
    }

    /**
     * Restore's the activity's UI state from the file system.
     */
    private void resumeState() {
        // Adds one to the saved row, so a chat with nothing saved starts at 1 and a saved 7
        // restores as 8; UIHandler applies the value with setSelection when messages load.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        // details of restoring state...
        mFirstVisible = preferences.getInt(FIRST_VISIBLE_ITEM + '_'
                + IDUtil.getUniqueId(mChatContactable), 0) + 1;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mAdvertisedGroup may be null, which the bundle accepts; the photo file is written only
        // when a capture is pending.
        outState.putSerializable(ADVERTISED_GROUP, mAdvertisedGroup);
        if (mPhotoFileStorage != null) {
            outState.putSerializable(PHOTO_REFERENCE, mPhotoFileStorage);
        }
        outState.putInt(FIRST_VISIBLE_ITEM, mFirstVisible);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate and before onResume, whose resumeState then replaces mFirstVisible
        // with the preference value.
        mFirstVisible = savedInstanceState.getInt(FIRST_VISIBLE_ITEM);
        if (savedInstanceState.containsKey(PHOTO_REFERENCE)) {
            mPhotoFileStorage = (File) savedInstanceState.getSerializable(PHOTO_REFERENCE);
        }
        mAdvertisedGroup = savedInstanceState.getString(ADVERTISED_GROUP);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");

        // Stopping ends an unsent voice note and any playback, so neither continues while the chat
        // is hidden; a voice note that was sent has already cleared mNewAudioMessage and keeps its
        // row.
        abortRecording();

        MediaPlayerRecorder player = MediaPlayerRecorder.getInstance();

        if (player != null) {
            player.stopPlaying();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // The worker is null when onCreate finished early because there was no chat partner.
        if (mLongTaskThread != null && mLongTaskThread.isAlive()) {
            mLongTaskThread.exit();
        }

        // Calling notifyDataSetInvalidated before clear tells the list that its data is no longer
        // valid.
        if (mMessageListAdapter != null) {
            mMessageListAdapter.notifyDataSetInvalidated();
            mMessageListAdapter.clear();
        }

        // resampleImage reads this field through a local copy and skips posting when it is null.
        mLongTaskThread = null;
    }

    @Override
    protected void onListItemClick(ListView l, View view, int position, long id) {
        Log.d(TAG, "onListItemClick - v:" + view + ", pos:" + position + ", id:" + id);

        View messageView = view.findViewById(R.id.message);
        Object tag;
        // Adapter index = list position minus header rows; with the history header present, list
        // position 3 is adapter index 2.
        int positionInAdapter = position - mMessageList.getHeaderViewsCount();
        String description = null;
        
        if (messageView != null) {
            tag = messageView.getTag();
        } else {
            tag = null;
        }
        
        // Only String tags, which getView sets on audio and image rows, are acted on; any other
        // tag is treated as none.
        if (tag instanceof String) {
            description = (String)tag;
        } else {
            tag = null;
        }
        
        MessageData message = mMessageListAdapter.getMessage(positionInAdapter);
        
        // An advert?
        if (message != null && message.isAdvertMessage()) {            
            // Adverts are checked before tags; each tap reports an impression, and advert rows do
            // not reach super.onListItemClick.
            MyAccountController.getInstance().sendAdvertImpression(message.getAdvertImpressionId());
            String ad = message.getAdvertUrl();
                        
            // A URL wrapped in brackets names a group: "[chess]" yields the group "chess" and
            // opens the join dialog, while any other URL opens in WebViewActivity.
            if (ad.charAt(0) == '[' && ad.charAt(ad.length()-1) == ']') {
                String group = ad.substring(1, ad.length()-1);
                Log.d(TAG, "Advert clicked: Group '" + group + "'");
                mAdvertisedGroup = group;
                removeDialog(DIALOGUE_ID_JOIN_GROUP);
                showDialog(DIALOGUE_ID_JOIN_GROUP);
            } else {
                Log.d(TAG, "Advert clicked: URL " + ad);
                Intent intent = new Intent(this, WebViewActivity.class);                
                intent.putExtra("URL", ad);
                startActivity(intent);            
            }
        } else {
            if (tag != null) {
                if (description.startsWith(PLAY_PAUSE_BUTTON_ID)) {
                    MediaPlayerRecorder player = MediaPlayerRecorder.getInstance();
    
                    // While any audio is playing, a tap on an audio row only stops playback; a
                    // second tap then starts the chosen row.
                    if (player.isPlaying()) {
                        player.stopPlaying();
                        mPlayItemPosition = -1;
                        mMessageListAdapter.notifyDataSetChanged();
                    } else {
                        // Set before playback starts so getView shows the pause icon on this row;
                        // it returns to -1 on failure or when playback finishes.
                        mPlayItemPosition = positionInAdapter;
                        
                        try {
                            byte[] audioData = message.getMessageBytes();
                            if (audioData == null) {
                                // Missing audio bytes take the same path as a playback I/O
                                // failure: a toast is shown and no row is marked as playing.
                                throw new IOException();
                            } else {
                                player.startPlaying(audioData, new AudioPlayerListener() {
    
                                    @Override
                                    public void onFinishedPlaying() throws Exception {
                                        // The completion callback may run off the UI thread, so
                                        // the reset of the row state is posted with runOnUiThread.
                                        Runnable run = new Runnable() {
                                            @Override
                                            public void run() {
                                                mPlayItemPosition = -1;
                                                mMessageListAdapter.notifyDataSetChanged();
                                            }
                                        };
    
                                        runOnUiThread(run);
    
                                        MediaPlayerRecorder player = MediaPlayerRecorder.getInstance();
    
                                        if (player != null) {
                                            player.stopPlaying();
                                        }
                                    }
                                });
                            }
                        } catch (IOException audioException) {
                            Toast.makeText(getApplicationContext(), R.string.cannot_play_audio, Toast.LENGTH_SHORT)
                                    .show();
                            mPlayItemPosition = -1;
                        }
    
                        // Rebinds the rows so the play and pause icons match the new state.
                        mMessageListAdapter.notifyDataSetChanged();
                    }
                } else if (description.startsWith(IMAGE_MESSAGE_ID)) {
                    // Extract the path
                    String imageFilePath = null;                

                    try {
                        // The image bytes are written to the chat cache so that ImageViewActivity
                        // can open them by path; if storing fails, the path stays null and nothing
                        // is opened.
                        imageFilePath = new BinaryMessageStore(getApplicationContext(), Constants.CHAT_MESSAGES_CACHE_PATH)
                                .storeMessage(message);
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Problem storing image.", e);
                    } catch (IOException e) {
                        Log.e(TAG, "Problem storing image.", e);
                    }
    
                    if (imageFilePath != null) {
                        Intent intent = new Intent(this, ImageViewActivity.class);
                        intent.putExtra("IMAGE_FILEPATH", imageFilePath);
                        startActivity(intent);
                    }
                }
            }
    
            // Rows that are not adverts, tagged or not, also get the base class handling.
            super.onListItemClick(l, view, position, id);
        }
    }

    // *****************************************************************************************************
    //
    // Section: TextView.OnEditorActionListener overridden methods
    //
    // *****************************************************************************************************

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean bHasHandled = false;

        // Handles the IME send action and any key event with the Enter key code, which includes
        // the send button's own call with a null event.
        if (actionId == EditorInfo.IME_ACTION_SEND
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // Read the text value
            String text = v.getText().toString();

            // Text that is empty or only whitespace is not sent, and the method returns false.
            if (text != null && text.trim().length() >= 1) {
                // Clear the chars in the EditText
                v.getEditableText().clear();
                // The editor is cleared before the send call, so the typed text is gone from the
                // editor whether or not the send later completes.
                MessageController msgController = MessageController.getInstance();

                // Actually go out and send the message
                final MessageData outboundMsg = msgController.sendTextData(text, mChatContactable);

                // Add this form as an observer
                msgController.addMessageObserver(outboundMsg, mMessageListAdapter);
                // Jumps to the end of the list; the sent message itself is added only when
                // messageStatusChanged reports FINISHED.
                mMessageList.setSelection(mMessageList.getCount());
                bHasHandled = true;
            }
        }

        return bHasHandled;
    }

    // *****************************************************************************************************
    //
    // Section: Recording logic
    //
    // *****************************************************************************************************

    /**
     * Creates a dialogue object which the listener can interact with to provide an audio record command
     * 
     * @return The dialogue object to display
     */
    private Dialog createRecordingDialogue() {
        // Built fresh for each recording; its two buttons decide whether the row held in
        // mNewAudioMessage stays or is removed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.recording);
        builder.setMessage(R.string.recording_audio);

        builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                MediaPlayerRecorder recorder = MediaPlayerRecorder.getInstance();
                MessageController messageController = MessageController.getInstance();

                byte[] audiodata = null;

                // Recover the audio data and close the recorder
                try {
                    // A null recorder or null bytes leave audiodata null, so the finally block
                    // aborts the recording and removes its row.
                    if (recorder != null) {
                        audiodata = recorder.stopRecording();
                        recorder.closeRecorder();
                    }

                    if (messageController != null) {
                        if (audiodata != null) {
                            // The bytes are handed to the controller as Speex audio, and the row
                            // that was already added stays in the list.
                            messageController.endAudioMessage(audiodata, "audio/x-speex");
                            // Sent: the row stays, so abortRecording (e.g. from onStop) must not remove it.
                            mNewAudioMessage = null;
                        }
                    }
                } catch (OutOfMemoryError e) {
                    // An OutOfMemoryError while collecting the bytes is logged and treated the
                    // same as having no data.
                    Log.e(TAG, "createRecordingDialogue.positive button onClick", e);
                } finally {
                    // If this point reached and still no data.... assume no data available
                    if (audiodata == null) {
                        abortRecording();
                    }
                }
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel discards the recording, the pending message and its row.
                abortRecording();
            }
        });

        builder.setIcon(android.R.drawable.ic_btn_speak_now);
        return builder.create();
    }    

    /**
     * Initiates an audio recording
     * 
     * @param aContactable
     */
    private MessageData initiateVoiceRecording(Contactable aContactable) {
        MessageData result = null;
        MessageController messageController = MessageController.getInstance();

        // Starting to record
        MediaPlayerRecorder mediaRecorder = MediaPlayerRecorder.getInstance();

        boolean cleanUp = true;

        try {
            // The pending message is created before the recorder starts. Only an
            // ExceptionInInitializerError or a NullPointerException is caught; other exceptions
            // propagate after the finally block has run the cleanup.
            MessageData audioMessage = messageController.beginAudioMessage(aContactable);
            mediaRecorder.startRecording();
            result = audioMessage;
            // Recording starts before the message is known to be non-null. Any caught failure, or
            // a null message, leaves cleanUp set and releases the recorder and the message.
            if (result != null) {
                cleanUp = false;
            }
        } catch (ExceptionInInitializerError e) {
            Log.e(TAG, "initiateVoiceRecording()", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "initiateVoiceRecording() - Null reference access", e);
        } finally {
            if (cleanUp) {
                // No recording row is set yet, so the recorder and the pending audio message are
                // released here as well.
                mediaRecorder.closeRecorder();
                messageController.abortAudioMessage();
                abortRecording();
            }
        }

        // A null result makes the caller show the audio hardware error dialog instead of the
        // recording dialog.
        return result;
    }

    /**
     * Stops and recording and deletes the utility message
     */
    private void abortRecording() {
        // Does nothing when no recording row exists, and clears the field after removal, so a
        // second call has no effect.
        if (mNewAudioMessage != null) {
            MediaPlayerRecorder.getInstance().closeRecorder();
            MessageController.getInstance().abortAudioMessage();
            mMessageListAdapter.remove(mNewAudioMessage);
            mNewAudioMessage = null;
        }
    }

    // *****************************************************************************************************
    //
    // Section: Other activities
    //
    // *****************************************************************************************************

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
              
        // Tiny push on idle is re-enabled for every result, cancelled ones included, undoing the
        // change made when the camera or gallery was launched.
        NorverexService service = mUiHandler.getNorverexService();

        if (service != null) {
            service.setEnableTinyPushOnIdle(true);
        }

        if (resultCode == RESULT_OK) {
            
            switch (requestCode) {
            case PHOTO_TAKING_REQUEST_CODE:
                // The camera wrote into the file chosen before launch, so the returned intent is
                // not read for this request.
                File tmpFile = mPhotoFileStorage;

                if (tmpFile != null) {
                    resampleImage(tmpFile);
                }
                break;

            case PHOTO_SELECTING_REQUEST_CODE:
                Uri uri = null;
                
                if (intent != null) {
                    uri = intent.getData();
                }

                if (uri != null) {                    
                    // The content URI is first resolved to a file path through the media store;
                    // when that gives nothing, the URI's own path is tried, which fits file URIs.
                    String filePath = getRealPathFromURI(uri);
                    
                    if (filePath != null) {
                        File file = new File(filePath);
                        resampleImage(file);                    
                    } else {
                        Log.w(TAG, "Attempting to use URI path '" + uri.getPath() + "' as file path.");
                        File file = new File(uri.getPath());
                        resampleImage(file);
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns absolute file system path from the specified content uri
     * @param contentUri
     * @return path or null
     */
    public String getRealPathFromURI(Uri contentUri) {
        // Queries only the DATA column, which holds the file path for media-store images.
        String[] projection = { MediaStore.Images.Media.DATA };
                
        // managedQuery ties the cursor's lifetime to the activity, so the cursor is not closed
        // here.
        Cursor cursor = managedQuery(contentUri, projection, null, null, null);
                
        if (cursor != null) {
            // -1 if the result has no DATA column; null is then returned as well.
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        
            // moveToFirst fails on an empty result, and null is then returned too.
            if (column_index >= 0 && cursor.moveToFirst()) {
                return cursor.getString(column_index);
            }
        } else {
            Log.w(TAG, "Couldn't get path from URI: " + contentUri.getPath());
        }
        
        return null;
    }    

    /**
     * Reformats the image on a background thread
     * @param tmpFile
     */
    protected void resampleImage(File tmpFile) {
        // Local copy, as onDestroy clears mLongTaskThread
        WorkerThread worker = mLongTaskThread;

        if (tmpFile != null && worker != null) {
            // The task gets the file, the 640x480 limits and the reply messenger; UIHandler's
            // WHAT_COMPRESSED_IMAGE case then sends the resulting bytes as a JPEG.
            worker.postTask(ChatInternals.WHAT_COMPRESS_IMAGE, tmpFile, MAX_IMAGE_WIDTH_PX, MAX_IMAGE_HEIGHT_PX,
                    mHandlerMessenger);
        }
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
    	// firstVisibleItem counts the header row, so the value is a list position and not an
    	// adapter index; saveState stores it as it is.
    	mFirstVisible = firstVisibleItem;
	}
   
    @Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnCreateContextMenuListener#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu aContextMenu, View aView, ContextMenuInfo aViewMenuInfo) {

		Log.d(TAG, "onCreateContextMenu - v:" + aView);
		
		try {
			// The cast fails when the menu is not for an adapter row, and the catch below then
			// leaves the menu empty.
			AdapterContextMenuInfo aContextMenuInfo = (AdapterContextMenuInfo) aViewMenuInfo;
			
			// Positions inside the header, such as the history button, get no menu.
			int itemPositionBelowHeaders = aContextMenuInfo.position - mMessageList.getHeaderViewsCount();
						
			if (itemPositionBelowHeaders >= 0) {
				MessageData message = mMessageListAdapter.getMessage(itemPositionBelowHeaders);
				Contactable contactable = message != null ? message.getSendingContact() : null;
				
				// A menu is built only for a message that is not an advert and whose sender is a
				// contact that is neither a group nor bridged; a negative relationship count also
				// rules it out.
				if (message != null && !message.isAdvertMessage() && contactable != null && !contactable.isGroup() && !contactable.isBridgedContact() && contactable.getNumberOfRelationships() >= 0) {
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.context_menu_group_contacts, aContextMenu);
					aContextMenu.setHeaderTitle(contactable.getDisplayName());
				
					// Can only copy TEXT to the clip board
					if (message.getContentType().equals("text/plain")) {
						// Copy text is made visible only for plain-text messages.
						aContextMenu.findItem(R.id.menu_copy_text).setVisible(true);
					}
				
					// Set enabled actions based on the sender and the administrative status of the user
					GroupController groupController = GroupController.getInstance();
					// When no group is found for the chat's id, the contact and admin adjustments
					// below are skipped and the inflated menu is shown as it is.
					GroupData groupContactable = groupController.getGroup(mChatContactable.getId());
				            
					// We now have the group context in which this activity is being shown
					if (groupContactable != null) {
						// The sender is cast to ContactData here; a different Contactable type
						// ends in the ClassCastException handler.
						ContactData contact = (ContactData) contactable;
					
						// Set relationship context menu flags
						if (contact.isPersonalContact()) {
							// A personal contact can be deleted but not added; any other sender
							// can be added, except the user's own entry.
							aContextMenu.removeItem(R.id.menu_contact_add_this);
						} else {
							aContextMenu.removeItem(R.id.menu_contact_delete);
							if (contact.equals(MyAccountController.getInstance().getContactData())) {
								aContextMenu.removeItem(R.id.menu_contact_add_this);	
							}
						}
				            
						ContactData me = MyAccountController.getInstance().getContactData();
							
						// Set other context menu flags
						if (!contact.equals(me)) {
							// Only the applicable one of block and unblock is kept; on the user's
							// own messages both are removed.
							if (contact.isBlocked()) {
								aContextMenu.removeItem(R.id.menu_contact_block);
							} else {
								aContextMenu.removeItem(R.id.menu_contact_unblock);
							}
						} else {
							aContextMenu.removeItem(R.id.menu_contact_unblock);
							aContextMenu.removeItem(R.id.menu_contact_block);
						}
					
						// If user has admin status, then allow them to set the admin/mod/silence status of the user
						LinkedList<GroupAdminStatus> actions = Generic.getAllowedAdminActions(contact, groupContactable);
            	
						// Each allowed admin action reveals its menu item; statuses without a
						// mapped item are skipped.
						for (GroupAdminStatus status : actions) {
							int menuId = 0;

							if (status == GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER) {
								menuId = R.id.menu_group_contact_admin;
							} else if (status == GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER) {
								menuId = R.id.menu_group_contact_mod;
							} else if (status == GroupAdminConstants.GROUP_ACTION_SILENCE_MEMBER) {
								menuId = R.id.menu_group_contact_silence;
							} else if (status == GroupAdminConstants.GROUP_ACTION_KICK_MEMBER) {
								menuId = R.id.menu_group_contact_kick;
							} else if (status == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
    							menuId = R.id.menu_group_contact_ban;
    						} else {
								continue;
							}

							aContextMenu.findItem(menuId).setVisible(true);
						}
					}
				}
			}
		} catch (ClassCastException ex) {
			Log.e(TAG, "onCreateContextMenu: class cast error", ex);
		}
	}
	
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
               
    	boolean bhandled = false;
    	
        AdapterContextMenuInfo info;
        try {
            // Cast the menu info to the id of the item that was clicked
            info = (AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException ignored) {
            Log.e("bad menuInfo", ignored.toString());
            return false;
        }
        
        // Uses the same header offset as onCreateContextMenu, so the action applies to the row the
        // menu was built for.
        int itemPositionBelowHeaders = info.position - mMessageList.getHeaderViewsCount();
        
        if (itemPositionBelowHeaders < 0) {
        	return false;
        }
        
        MessageData message = mMessageListAdapter.getMessage(itemPositionBelowHeaders);
        
        if (message == null) {
        	return false;
        }
        
        Contactable contactable = message.getSendingContact();        
        
        // Actions run only for senders that are not groups; otherwise false is returned without
        // calling super.
        if (contactable != null && !contactable.isGroup()) {	
        	
        	GroupController groupController = GroupController.getInstance();
        	GroupData groupContactable = groupController.getGroup(mChatContactable.getId());
        	final ContactData contact = (ContactData)contactable;
        	
            switch (item.getItemId()) {            
                case R.id.menu_contact_properties:                    
                    if (!contactable.isGroup()) {
                        Intent displayUser = new Intent(this, ContactProfileActivity.class);                        
                        ContactData contactData = contact;
                        displayUser.putExtra("CONTACT_ID", contactData.getId());
                        displayUser.putExtra("BRIDGE_ID", contactData.getBridgeId());
                        startActivity(displayUser);
                    }
                    bhandled = true;
                    break;
                
                // Group management
                case R.id.menu_group_contact_admin:
                	// Group actions pass the group looked up from the chat's id and ask the
                	// controller to apply the chosen admin status to the sender.
                	groupController.setUserAdminStatus(GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER, contact, groupContactable);
					bhandled = true;
                	break;

                case R.id.menu_group_contact_mod:
                	groupController.setUserAdminStatus(GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER, contact, groupContactable);
                	bhandled = true;
                	break;
                	
                case R.id.menu_group_contact_silence:
                	groupController.setUserAdminStatus(GroupAdminConstants.GROUP_ACTION_SILENCE_MEMBER, contact, groupContactable);
                	bhandled = true;
                	break;
                	
                case R.id.menu_group_contact_kick:
                	groupController.setUserAdminStatus(GroupAdminConstants.GROUP_ACTION_KICK_MEMBER, contact, groupContactable);
                	bhandled = true;
                	break;
    			
                case R.id.menu_group_contact_ban:
                    groupController.setUserAdminStatus(GroupAdminConstants.GROUP_ACTION_BAN_MEMBER, contact, groupContactable);
                    bhandled = true;
                    break;
                	                    
    			// Personal communities menu actions
                case R.id.menu_contact_add_this:                	
                    ContactListController contactsController = ContactListController.getInstance();
                    
                    // Bridged senders are invited by username and bridge, native senders by id.
                    if (contactable.isBridgedContact()) {
                    	contactsController.inviteBridgeContact(((ContactData)contactable).getUsername(), ((ContactData)contactable).getBridge());
                    } else {
                        contactsController.inviteContact(contactable.getId());
                    }
                    
                    bhandled = true;
                    break;                    
    			
                case R.id.menu_contact_delete:
                	// Deletion waits for the user to confirm in a warning dialog.
                	Dialog dialogue = DialogFactory.createAlert(this, R.string.warning, R.string.contact_delete_confirm, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ContactListController controller = ContactListController.getInstance();
							if (controller != null) {
								controller.deletePersonalContact(contact);
							}
						}
					}, null);
                	
                	mUiHandler.showCustomDialogue(dialogue);
                	bhandled = true;
                    break;
                    
                case R.id.menu_contact_block:
                    ContactListController.getInstance().blockContact(contactable.getId());
                    bhandled = true;
                    break;
                    
                case R.id.menu_contact_unblock:
                    ContactListController.getInstance().unblockContact(contactable.getId());
                    bhandled = true;
                    break;
                
                    // Misc
                case R.id.menu_copy_text:
                	// Copies the text shown in the row's message view, as getView set it, through
                	// the older text ClipboardManager API, then confirms with a toast.
                	if (info.targetView != null) {
                		TextView textView = (TextView) info.targetView.findViewById(R.id.message);
	                    android.text.ClipboardManager clipBoard = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
	                    String text = textView.getText().toString();
	                    Log.d(TAG, "Copied '" + text + "' to the clipboard.");
	                    clipBoard.setText(text);                        
	                    Toast.makeText(this, R.string.toast_clipboard_text_copy, Toast.LENGTH_SHORT).show();
                	}
                	bhandled = true;
                    break;
    			
                default:
                    // Unknown items go to the base class, and its result is returned directly.
                    return super.onMenuItemSelected(featureId, item);
            }            
        }
                
        return bhandled;
    }
    
    
    /**
     * Adds avatars to the appropriate views
     *
     */
    private class ContactThumbnailViewSetter implements ActivityAvatarUpdater.ViewSetter {

        @Override
        public void setViewCacheHit(View view, Drawable avatarDrawable) {
            // The view is a row that getView registered, and its tag is its MessageViewHolder; a
            // cached avatar is set straight onto that row's ListImage.
            MessageViewHolder viewsHolder = (MessageViewHolder)view.getTag();
            viewsHolder.listImage.setImage(avatarDrawable, ImageView.ScaleType.FIT_CENTER);
            view.invalidate();
        }

        @Override
        public void setViewAvatarUpdate(View view, Drawable avatarDrawable) {
            // A fetched avatar triggers a rebind of the whole list rather than an update of this
            // one view.
            mMessageListAdapter.notifyDataSetChanged();
        }
    }
 
  
    
    // *****************************************************************************************************
    //
    // Section: UIHandler class
    //
    // *****************************************************************************************************

    /**
     * Undertakes activities in the UI thread 
     */
    class UIHandler extends Handler {

        private final String TAG = UIHandler.class.getName();

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }            

            try {
                Object argument = msg.obj;                

                switch (msg.what) {
                // Thumbnail produced by the worker thread
                case ChatInternals.WHAT_CREATED_IMAGE_THUMBNAIL:
                    // The reply carries the target image view, the row's container and the bitmap,
                    // which may be null, in mArg1 to mArg3.
                    WorkerThread.Reply thumbArguments = (WorkerThread.Reply) argument;
                    ImageView imageView = (ImageView) thumbArguments.mArg1;
                    MessageContainer container = (MessageContainer) thumbArguments.mArg2;
                    Object bitmap = thumbArguments.mArg3;
                    // The result is stored on the container even when null, with true as the
                    // second argument; getView asks the worker again only while isExtraValid() is
                    // false.
                    container.setExtra(bitmap, true);

                    if (bitmap != null) {
                        imageView.setImageBitmap((Bitmap) bitmap);
                    }
                    break;

                // Messages loaded by the worker thread
                case ChatInternals.WHAT_UNREAD_MESSAGES:
                case ChatInternals.WHAT_ALL_MESSAGES:
                    // Whichever of the two loads replied, any pending request to show the wait
                    // dialog is dropped and the dialog removed before the rows are added.
                    removeMessages(ChatInternals.WHAT_SHOW_PROGRESS_DLG);
                    mUiHandler.removeActivityDialog(DIALOGUE_ID_PLEASE_WAIT);
                    if (argument instanceof List<?>) {
                        @SuppressWarnings("unchecked")
                        List<MessageContainer> messages = (List<MessageContainer>) argument;                        
                        // Loaded containers are appended at the end, and the list then moves to
                        // the saved first visible position.
                        mMessageListAdapter.addMessageContainers(messages);
                        mMessageList.setSelection(mFirstVisible);                        
                    }
                    break;

                // End of history received
                case ChatInternals.WHAT_END_OF_HISTORY:
                    // Posted by endOfMessageStored once the controller reports the end of the
                    // stored messages, closing the current history batch.
                    mMessageListAdapter.onLastHistoryMessageReceived();
                    break;

                // Logged in
                case ChatInternals.WHAT_STATE_ONLINE:
                    mMessageListAdapter.setOnLine();
                    break;

                // Gone offline
                case ChatInternals.WHAT_STATE_OFFLINE:
                    mMessageListAdapter.setOffline();
                    break;

                // Show the wait dialogue
                case ChatInternals.WHAT_SHOW_PROGRESS_DLG:
                    showDialog(DIALOGUE_ID_PLEASE_WAIT);
                    break;

                // Add a chat message
                case ChatInternals.WHAT_ADD_MESSAGE:
                    if (argument instanceof MessageData) {
                        mMessageListAdapter.addMessage((MessageData) argument);
                    }

                    break;

                // Image resampling complete
                case ChatInternals.WHAT_COMPRESSED_IMAGE:
                    // Deletes whatever camera file mPhotoFileStorage holds, since the image is now
                    // in memory; a gallery image's own file is left alone.
                    deleteFile(mPhotoFileStorage);
                    byte[] imageData = (byte[]) argument;

                    // Null or empty bytes mean the resampling produced nothing, and only a toast
                    // is shown.
                    if (imageData != null && imageData.length > 0) {
                        // The image is sent as JPEG and its row is added at once.
                        final MessageData outboundMsg = MessageController.getInstance().sendImage(imageData,
                                "image/jpeg", mChatContactable);
                        mMessageListAdapter.addMessage(outboundMsg);
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                R.string.image_reformatting_failed, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    break;
                }
            } catch (IllegalArgumentException e) {
                // Each of these exceptions is logged and swallowed, so one malformed message does
                // not stop later messages from being handled.
                Log.e(TAG, "handleMessage", e);
            } catch (ClassCastException e) {
                Log.e(TAG, "handleMessage", e);
            } catch (NullPointerException e) {
                Log.e(TAG, "handleMessage", e);
            }
        }
    }    

    // *****************************************************************************************************
    //
    // Section: MessageListAdapater class
    //
    // *****************************************************************************************************

    
    /** 
     * Holds views for speedy inflation 
     */
    private static class MessageViewHolder {
        /**
         * Only message and messageBackground are set for every row type; the other fields stay
         * null for system rows.
         */
        LinearLayout messageBackground;
        TextView dateTime;
        TextView sender;        
        TextView privileges;
        TextView tag;
        TextView tagSeparator;
        ListImage listImage;
        View message;                
    }   
    
    /**
     * This class acts as a data model for the chat window. It provides an interface into the Message Store
     * Controller. It listens for incoming messages, message status changes and login state changes
     *
     */
    private class MessageListAdapter extends ArrayAdapter<MessageContainer> implements MessageListener, MyLoginListener,
            MessageStatusListener {
        /**
         * Historic messages counted since the last batch ended; compared with
         * NUMBER_OF_HISTORY_MESSAGES when the batch finishes.
         */
        private int mHistoryMessagesReceived = 0;
        /**
         * Placeholders still waiting at the top of the list; addMessage fills them from the bottom
         * of the block upward.
         */
        private int mAddedHistoryHolders = 0;

        /**
         * Creates an adapter for holding chat message objects
         * @param context Context 
         * @param viewResourceId The view associated with placeholders
         */
        public MessageListAdapter(Context context, int viewResourceId) {
            // viewResourceId is only passed to ArrayAdapter; getView builds every row itself.
            super(context, viewResourceId);
        }

        /**
         * Gets the view type associated with a position in the adapter
         * @see android.widget.ArrayAdapter#getItemViewType(int)
         */
        @Override
        public synchronized int getItemViewType(int position) {         
            // Each container carries its own view type, so the list recycles a view only between
            // rows of the same kind; -1 stands for a missing item.
            MessageContainer container = getItem(position);
            return container != null ? container.getType() : -1;
        }

        /**
         * Indicates the number of enumerated view types
         * @see android.widget.ArrayAdapter#getViewTypeCount()
         */
        @Override
        public int getViewTypeCount() {
            // The list expects every type returned by getItemViewType to be below this count.
            return ChatInternals.VIEW_TYPE_COUNT;
        }

        /**
         * Gets the main content object of a chat message
         * @param aPos The position in the adapter
         * @return Chat message object, the content of which would have an enumerated view type and layout
         */
        MessageData getMessage(int aPos) {
            // Placeholders hold a null message, so this returns null for them as well as for
            // missing rows.
            MessageData result = null;
            MessageContainer messageContainer = getMessageContainer(aPos);
            
            if (messageContainer != null) {
                result = messageContainer.getMessage();
            }
            
            return result;
        }
        
        /**
         * Gets a message container object, which wraps the main content object
         * @param aPos The position in the adapter
         * @return Message container
         */
        MessageContainer getMessageContainer(int aPos) {
            MessageContainer messageContainer = null;
            
            try {
                messageContainer = getItem(aPos);
            } catch (ClassCastException e) {
                Log.e(TAG, "getMessageContainer", e);
            }
            
            return messageContainer;
        }

        /* (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageContainer container = getMessageContainer(position);            
            int viewType = container.getType();
            MessageData message = null;
            Contactable sender = null;
            
            if (container != null) {
                message = container.getMessage();
            }
            
            if (message != null) {
                sender = message.getSendingContact();
            }

            // See if this view can be recycled
            if (convertView == null) {
                // A new row is built only when no recycled view is offered; a recycled view
                // already carries a holder for the same view type.
                MessageViewHolder holder = new MessageViewHolder();

                switch (viewType) {

                // History placeholder
                case ChatInternals.VIEW_TYPE_HISTORY_PLACEHOLDER: {
                    // Placeholders get a plain TextView without a holder and return at once; when
                    // such a view is recycled, the binding below skips it because of its type.
                    TextView placeholderView = new TextView(getContext());
                    placeholderView.setGravity(Gravity.CENTER_HORIZONTAL);
                    placeholderView.setMinHeight(40);
                    placeholderView.setText(R.string.retrieving_history);
                    return placeholderView;
                }

                // Text
                case ChatInternals.VIEW_TYPE_MESSAGE_TXT:
                    convertView = View.inflate(ChatActivity.this, R.layout.message_layout_text, null);
                    holder.message = convertView.findViewById(R.id.message);
                    ((TextView)holder.message).setTextAppearance(getApplicationContext(), mTextStyle);
                    break;

                // Image
                case ChatInternals.VIEW_TYPE_MESSAGE_PIC:
                    convertView = View.inflate(ChatActivity.this, R.layout.message_layout_pic, null);
                    holder.message = convertView.findViewById(R.id.message);
                    break;

                // Voice
                case ChatInternals.VIEW_TYPE_MESSAGE_AUDIO:
                    convertView = View.inflate(ChatActivity.this, R.layout.message_layout_voice, null);
                    holder.message = convertView.findViewById(R.id.message);
                    break;

                // System
                case ChatInternals.VIEW_TYPE_SYSTEM_MESSAGE:
                    convertView = View.inflate(ChatActivity.this, R.layout.message_layout_system, null);
                    holder.message = convertView.findViewById(R.id.message);
                    break;

                // Unknown types fall back to the text layout, and the binding switch then shows
                // the unknown-message-type string.
                default:
                    convertView = View.inflate(ChatActivity.this, R.layout.message_layout_text, null);
                    holder.message = convertView.findViewById(R.id.message);
                    ((TextView)holder.message).setTextAppearance(getApplicationContext(), mTextStyle);
                    break;
                }

                // System rows have no header views, so their holder's date, sender, avatar,
                // privilege and tag fields stay null.
                if (viewType != ChatInternals.VIEW_TYPE_SYSTEM_MESSAGE) {
                    holder.dateTime = (TextView) convertView.findViewById(R.id.message_date_time);
                    holder.sender = (TextView) convertView.findViewById(R.id.message_author);
                    holder.listImage = (ListImage) convertView.findViewById(R.id.list_image);
                    // Tapping the avatar opens the row's context menu through
                    // mContactableClickListener.
                    holder.listImage.setOnClickListener(mContactableClickListener);
                    holder.privileges = (TextView) convertView.findViewById(R.id.message_privileges);
                    holder.tagSeparator = (TextView) convertView.findViewById(R.id.message_tag_separator);
                    holder.tag = (TextView) convertView.findViewById(R.id.message_tag);

                    holder.sender.setTextAppearance(getApplicationContext(), mTextStyle);
                    holder.tagSeparator.setTextAppearance(getApplicationContext(), mTextStyle);
                }

                holder.messageBackground = (LinearLayout) convertView.findViewById(R.id.message_border);

                // Any click listeners added at this point will be added to new views
                convertView.setTag(holder);
            }

            // Only overwrite what will inherently differ, like the text, otherwise allowing messages to be recycled
            // often improves performance
            if (viewType != ChatInternals.VIEW_TYPE_HISTORY_PLACEHOLDER && message != null) {
                // Binding runs for new and recycled views alike, so every field that varies per
                // message is set on each call.
                MessageViewHolder holder = (MessageViewHolder) convertView.getTag();
                // A null drawable, which online system rows get, removes the background.
                holder.messageBackground.setBackgroundDrawable(getMessageBackgroundDrawable(message));                

                // Date time
                TextView textView = holder.dateTime;

                if (textView != null) {
                    textView.setTextColor(getResources().getColor(getMessageTextColor(message)));
                }

                // Message sender name
                textView = holder.sender;

                if (textView != null) {
                    textView.setTextColor(getResources().getColor(getMessageTextColor(message)));
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                }                                
               
                switch (viewType) {
                    case ChatInternals.VIEW_TYPE_MESSAGE_TXT: {
                        TextView fieldView = (TextView) holder.message;                  
                        String messageText;
                        try {
                            // Bytes are decoded as UTF-8, with the platform charset as a fallback.
                            messageText = new String(message.getMessageBytes(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            messageText = new String(message.getMessageBytes());
                        }
                        SpannableString spannable = new SpannableString(messageText);

                        // Adverts get an underline over the whole text and the advert style; other
                        // rows go back to mTextStyle, because a recycled view may still carry the
                        // advert style.
                        if (message.isAdvertMessage()) {
                            // Underline and use the advert style
                            spannable.setSpan(new UnderlineSpan(), 0, messageText.length(), 0);
                            fieldView.setTextAppearance(getApplicationContext(), R.style.advertisement);
                        } else {
                            fieldView.setTextAppearance(getApplicationContext(), mTextStyle);
                        }

                        // Emoticons are replaced before Linkify scans the text for links.
                        fieldView.setText(EmoticonHandler.getInstance(getResources()).parseEmoticons(spannable));

                        // Append links
                        Linkify.addLinks(fieldView, Linkify.ALL);
                        break;
                    }

                    case ChatInternals.VIEW_TYPE_MESSAGE_PIC:
                        ImageView imageView = (ImageView) holder.message;
                        Object extraData = container.getExtra();
                        Bitmap bmpImage = null;

                        // There is no usable thumbnail yet, so any queued request for this
                        // recycled image view is dropped and a new one posted; the view shows no
                        // image until UIHandler sets the bitmap.
                        if (container.isExtraValid() == false) {
                            // Request a thumbnail from the worker thread
                            mLongTaskThread.removeTask(imageView, ChatInternals.WHAT_CREATE_IMAGE_THUMBNAIL);
                            ChatInternals.ThumbNailArguments arguments = new ChatInternals.ThumbNailArguments();
                            arguments.mMessageContainer = container;
                            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

                            if (layoutParams != null) {
                                arguments.mMaxHeight = layoutParams.height;
                                // The width limit is two thirds of the list: a 480 px list gives
                                // (480<<1)/3 = 320. The height comes from the image view's layout,
                                // and both limits stay unset when it has no layout params.
                                arguments.mMaxWidth = (parent.getWidth()<<1)/3;
                            }

                            mLongTaskThread.postTask(imageView, ChatInternals.WHAT_CREATE_IMAGE_THUMBNAIL, arguments, mHandlerMessenger);
                        } else {
                            if (extraData instanceof Bitmap) {
                                bmpImage = (Bitmap) extraData;
                            }
                        }

                        imageView.setImageBitmap(bmpImage);
                        // onListItemClick reads this tag to open the full image.
                        imageView.setTag(IMAGE_MESSAGE_ID);
                        break;

                    case ChatInternals.VIEW_TYPE_MESSAGE_AUDIO:
                        holder.message.setTag(PLAY_PAUSE_BUTTON_ID);

                        // mPlayItemPosition and position are both adapter indices, so only the row
                        // that is playing shows the pause icon.
                        if (mPlayItemPosition == position) {
                            ((ImageView) holder.message).setImageResource(android.R.drawable.ic_media_pause);
                        } else {
                            ((ImageView) holder.message).setImageResource(android.R.drawable.ic_media_play);
                        }
                        break;

                    case ChatInternals.VIEW_TYPE_SYSTEM_MESSAGE:
                        TextView systemTextView = (TextView) holder.message;

                        if (message.getContentType().equals("norverex/x-group")) {
                            // For group system messages, the first byte is an action type that is
                            // turned into text; other system content is decoded as UTF-8.
                            int type = message.getMessageBytes()[0];
                            String text = Generic.createGroupActionText(getBaseContext(),
                                    message.getSendingContact(), type);
                            systemTextView.setText(text);
                        } else {
                            try {
                                systemTextView.setText(new String(message.getMessageBytes(),  "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                systemTextView.setText(new String(message.getMessageBytes()));
                            }
                        }

                        // System rows return here, skipping the date, sender, privilege and tag
                        // binding.
                        return convertView;

                    default:
                        TextView fieldView = (TextView) holder.message;
                        fieldView.setText(R.string.unknown_message_type);
                        break;
                }

                // Date/Time
                if (holder.dateTime != null) {
                    holder.dateTime.setText( DateTimeUtil.produceLocalisedTimeStamp(message.getTimeStamp(), ChatActivity.this));
                }

                // Adverts show a fixed sender label, no contact avatar and empty privilege and tag
                // fields, which also clears values left in a recycled view.
                if (message.isAdvertMessage()) {
                    holder.sender.setText( getString(R.string.advertisement));
                    holder.listImage.setContactable(ChatActivity.this, null, false, false);

                    if (holder.privileges != null) {
                        TextView fieldView = holder.privileges;
                        fieldView.setText("");
                    }

                    if (holder.tag != null) {
                        TextView fieldView = holder.tag;
                        fieldView.setText("");
                    }

                    if (holder.tagSeparator != null) {
                        TextView fieldView = holder.tagSeparator;
                        fieldView.setText("");
                    }
                } else {
                    // Sender name
                    if (holder.sender != null) {
                        if (sender != null) {
                            holder.sender.setText(sender.getDisplayName());
                        } else {                            
                            holder.sender.setText(getString(R.string.unknown_contact));
                        }

                        holder.listImage.setContactable(ChatActivity.this, sender, false, false);
                        
                        // Avatar updates are tracked only for premium accounts.
                        if (MyAccountController.getInstance().isPremiumAccount()) {
                            mAvatarUpdater.addContactViewPair(convertView, sender);
                        }
                    }

                    // Permissions (staff / VIP flags)
                    if (holder.privileges != null && sender instanceof ContactData) {
                        TextView fieldView = holder.privileges;
                        // Privileges are bit flags; when both the staff and VIP bits are set,
                        // staff is shown.
                        int privs = ((ContactData) sender).getPriviliges();

                        if ((privs & ContactData.PRIVILEGES_STAFF) != 0) {
                            fieldView.setText(getString(R.string.staff));
                        } else if ((privs & ContactData.PRIVILEGES_VIP) != 0) {
                            fieldView.setText(getString(R.string.vip));
                        } else {
                            fieldView.setText("");
                        }
                    }

                    // Group contact status
                    if (holder.tag != null) {
                        TextView fieldView = holder.tag;

                        // Admin tags apply only in group chats; in other chats the field is
                        // cleared.
                        if (mChatContactable.isGroup()) {
                            long groupId = mChatContactable.getId();

                            // Group ids 0 and -1, and an unknown sender, skip the admin status
                            // lookup and leave the tag text as it was.
                            if (groupId != 0 && groupId != -1 && sender != null) {
                                GroupController groupController = GroupController.getInstance();
                                // The sender's membership is looked up with -1L as the second
                                // argument.
                                GroupContact groupContact = groupController.getGroupContact(groupId, -1L,
                                        sender.getId());

                                if (groupContact != null) {
                                    GroupAdminStatus status = groupContact.getAdminStatus();
                                    // Silenced and banned share the silenced style; any other
                                    // status leaves the tag empty, and a null status is also
                                    // logged.
                                    if (status == GroupAdminConstants.GROUP_ACTION_SILENCE_MEMBER) {
                                        fieldView.setTextAppearance(ChatActivity.this, R.style.contact_silenced_TextAppearance);
                                        fieldView.setText(getString(R.string.silenced));
                                    } else if (status == GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER) {
                                        fieldView.setTextAppearance(ChatActivity.this, R.style.contact_mod_TextAppearance);
                                        fieldView.setText(getString(R.string.mod));
                                    } else if (status == GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER) {
                                        fieldView.setTextAppearance(ChatActivity.this, R.style.contact_admin_TextAppearance);
                                        fieldView.setText(getString(R.string.admin));
                                    } else if (status == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
                                        fieldView.setTextAppearance(ChatActivity.this, R.style.contact_silenced_TextAppearance);
                                        fieldView.setText(getString(R.string.ban));
                                    } else {
                                        fieldView.setText("");

                                        if (status == null) {
                                            Log.w(TAG, "No group admin status has been specified for the contact "
                                                    + sender.toString() + " in the group:" + groupId);
                                        }
                                    }
                                } else {
                                    fieldView.setText("");
                                }
                            }
                        } else {
                            fieldView.setText("");
                        }
                    }

                    if (holder.tagSeparator != null) {
                        TextView fieldView = holder.tagSeparator;

                        // The '|' separator appears only when both the tag text and the privilege
                        // text are non-empty.
                        if (holder.tag.length() == 0 || holder.privileges.length() == 0) {
                            fieldView.setText("");
                        } else {
                            fieldView.setText("|");
                        }
                    }
                }
            }

            return convertView;
        }

        /**
         * Gets the Android colour associated with the message's text (and label based) content
         * @param message The message to analyse
         * @return Colour ID
         */
        private int getMessageTextColor(MessageData message) {
            int result;
            Contactable sender = message.getSendingContact();

            // Adverts are checked first, then outgoing: the user's own messages count as outgoing
            // even when not flagged so, and everything else is incoming.
            if (message.isAdvertMessage()) {
                result = R.color.advertisement_titles;
            } else if (message.isOutgoingMessage() || (sender != null && sender.equals(me) ) ) {
                result = R.color.outgoing_titles;
            } else {
                result = R.color.incoming_titles;
            }

            return result;
        }

        /**
         * Gets the image associated with the background of the message's content
         * @param message The message to analyse
         * @return Drawable image
         */
        private Drawable getMessageBackgroundDrawable(MessageData message) {
            // Set the border of the message
            Drawable result = null;

            // While offline, every row, system rows included, gets the alert frame; while online,
            // system rows get no background.
            if (isOnline == false) {
                result = getResources().getDrawable(android.R.drawable.alert_light_frame);
            } else if (!message.isSystemMessage()) {
                if (message.isAdvertMessage()) {
                    result = getResources().getDrawable(R.drawable.advertisement);
                } else {
                    Contactable sender = message.getSendingContact();

                    if (!message.isOutgoingMessage() && (sender == null || !sender.equals(me)) ) {
                        result = getResources().getDrawable(R.drawable.incoming);
                    } else {
                        result = getResources().getDrawable(R.drawable.outgoing);
                    }
                }
            }            

            return result;
        }

        /**
         * Recovers the time stamp of the earliest message
         * @return Time stamp
         */
        public double findEarliestTimeStamp() {
            int noOfItems = getCount();
            double timeStamp = -1;

            // Scans from the top for the first real message; because placeholders are inserted at
            // the top and new messages are appended, this is the oldest row shown when rows were
            // appended in time order.
            for (int i = 0; i < noOfItems; ++i) {
                if (getItemViewType(i) != ChatInternals.VIEW_TYPE_HISTORY_PLACEHOLDER) {
                    timeStamp = getMessage(i).getTimeStamp();
                    break;
                }
            }

            return timeStamp;
        }

        /**
         * Adds a chat message to the end of the data model
         * @param aMessage The message to add. It will either be upgraded from a history type to new type placeholder
         * or added as a new one
         * @return New message container object
         */
        public MessageContainer addMessage(MessageData aMessage) {
            MessageContainer container;
            // Notifications are paused so the content change and the type change cause a single
            // redraw.
            setNotifyOnChange(false);

            // Fill a waiting history placeholder if there is one
            if (aMessage.isHistoric() && mAddedHistoryHolders != 0) {
                // Historic messages fill placeholders from the bottom of the block: with five
                // placeholders at indices 0 to 4, the first fills 4 and the next fills 3, so
                // messages arriving newest first end up oldest at the top.
                container = getItem(--mAddedHistoryHolders);
                container.setMessage(aMessage);
            } else {
                container = new MessageContainer(aMessage);
                add(container);
            }

            // The type is set in both cases, which turns a filled placeholder into its real
            // message type.
            container.setType(ChatInternals.getMessageViewType(aMessage));
            setNotifyOnChange(true);
            notifyDataSetChanged();

            return container;
        }

        /**
         * Adds a collection of message containers to the data model
         * @param aMessageContainers
         */
        public void addMessageContainers(List<MessageContainer> aMessageContainers) {
            // A null or empty list leaves the adapter unchanged and sends no notification.
            if (aMessageContainers != null && aMessageContainers.size() != 0) {
                setNotifyOnChange(false);

                for (MessageContainer container : aMessageContainers) {
                    add(container);
                }

                setNotifyOnChange(true);
                notifyDataSetChanged();
            }
        }

        /**
         * Adds a place holder to the top of the data model. These are used when the user is requesting message
         * history
         */
        public void addHistoryPlaceHolder() {
            // Placeholders hold no message; the caller pauses notifications while it adds a batch.
            MessageContainer newMessage = new MessageContainer(null);
            newMessage.setType(ChatInternals.VIEW_TYPE_HISTORY_PLACEHOLDER);
            insert(newMessage, 0);
            ++mAddedHistoryHolders;
        }

        /**
         * Removes all the history placeholders in the chat data model
         */
        private void removeAllHistoryPlaceholders() {
            boolean bModified = false;

            // Removes the unfilled placeholders, which are the rows at the top, and stops at the
            // first real row.
            while (getCount() != 0) {
                MessageContainer container = getItem(0);

                if (container.getType() != ChatInternals.VIEW_TYPE_HISTORY_PLACEHOLDER) {
                    break;
                }

                if (!bModified) {
                    setNotifyOnChange(false);
                    bModified = true;
                }

                remove(container);
            }

            // Both counters reset, ending the batch whether it completed or the connection
            // dropped.
            mAddedHistoryHolders = 0;
            mHistoryMessagesReceived = 0;

            if (bModified) {
                setNotifyOnChange(true);
                notifyDataSetChanged();
            }
        }

        /**
         * Called when a history request has completed. Re-enables the history button if a full batch arrived,
         * otherwise removes it
         */
        public void onLastHistoryMessageReceived() {
            // A full batch of five means more history may exist, so the button comes back; a
            // smaller batch removes the header button for the rest of this activity and tells the
            // user history has ended. Example: three historic messages fill indices 4, 3 and 2,
            // and the two leftover placeholders are then removed.
            if (mHistoryMessagesReceived == NUMBER_OF_HISTORY_MESSAGES) {
                setImageViewState(mHistoryButton, true);
            } else {
                if (mHistoryButton != null) {
                    mMessageList.removeHeaderView(mHistoryButton);
                    mHistoryButton = null; 
                }

                Toast toast = Toast.makeText(getApplicationContext(), R.string.end_of_chat_history, Toast.LENGTH_SHORT);
                toast.show();
            }

            removeAllHistoryPlaceholders();
        }

        // **************************************************************************************
        //
        // Section: MessageStatusListener overridden listeners
        //
        // **************************************************************************************

        @Override
        public void bytesTransferredChange(MessageData data, int bytesTransferred) {
        }

        @Override
        public void contentTypeUpdated(MessageData message, String contentType) {
        }

        @Override
        public void messageStatusChanged(MessageData message, int newStatus) {
            // Only a FINISHED status adds the sent message to the list; the observer is removed
            // after any status change, so later changes for that message are not seen.
            if (newStatus == MessageStatusListener.FINISHED) {
                postUIMessage(ChatInternals.WHAT_ADD_MESSAGE, message);
            }

            MessageController.getInstance().removeMessageObserver(message, mMessageListAdapter);
        }

        // **************************************************************************************
        //
        // Section: MessageListener overridden listeners
        //
        // **************************************************************************************
        
        @Override
        public void endOfMessageStored() {
            // Listener callbacks post to mUIHandler rather than touching views directly.
            postUIMessage(ChatInternals.WHAT_END_OF_HISTORY, null);
        }

        @Override
        public boolean messageReceived(int totalUnread, int contactsUnread, MessageData message) {
            boolean messageHandled = false;

            // Only messages from this chat's source are shown and counted; any other message
            // returns false, so this chat does not handle it.
            if (message != null && mChatContactable.equals(message.getSendingSource())) {
                if (message.isHistoric()) {
                    ++mHistoryMessagesReceived;
                }

                messageHandled = true;
                postUIMessage(ChatInternals.WHAT_ADD_MESSAGE, message);
            }

            return messageHandled;
        }

        @Override
        public void messagesRead(int totalUnread, int contactsUnread, Contactable fromContact) {
        }

        // **************************************************************************************
        //
        // Section: Connection state and MyLoginListener overridden listeners
        //
        // **************************************************************************************

        protected void setOffline() {
            // Going offline disables the history, camera and voice buttons and the editor, drops
            // pending placeholders, titles the screen with the upper-cased offline string, and
            // redraws rows with the offline frame.
            isOnline = false;
            setImageViewState(mHistoryButton, false);
            setImageViewState(mCameraButton, false);
            setImageViewState(mAudioButton, false);
            removeAllHistoryPlaceholders();
            mEditor.setEnabled(false);
            mEditor.setClickable(false);
            mTitle.setText(getString(R.string.offline).toUpperCase());
            notifyDataSetChanged();
        }

        /**
         * Reverses setOffline and restores the partner's display name as the title; a history
         * button that was already removed does not come back.
         */
        protected void setOnLine() {
            isOnline = true;
            setImageViewState(mHistoryButton, true);
            setImageViewState(mCameraButton, true);
            setImageViewState(mAudioButton, true);
            mEditor.setClickable(true);
            mEditor.setEnabled(true);
            mEditor.invalidate();
            mTitle.setText(mChatContactable.getDisplayName());
            notifyDataSetChanged();
        }

        public void loginSuccess() {
            postUIMessage(ChatInternals.WHAT_STATE_ONLINE, null);
        }

        /**
         * Login failure, logout, ghosting and a lost connection all map to the same offline state.
         */
        public void loginFailed(String errortext) {
            postUIMessage(ChatInternals.WHAT_STATE_OFFLINE, null);
        }

        public void loggedOut() {
            postUIMessage(ChatInternals.WHAT_STATE_OFFLINE, null);
        }

        public void ghosted() {
            postUIMessage(ChatInternals.WHAT_STATE_OFFLINE, null);
        }

        public void connectionLost() {
            postUIMessage(ChatInternals.WHAT_STATE_OFFLINE, null);
        }
    }
}
