/*
 * Shared constants and a background worker for the chat screen: list-row view types, message
 * "what" codes for a request/reply exchange between a caller's Messenger and a HandlerThread, and
 * the worker that builds thumbnails, compresses images to JPEG and loads a contact's messages.
 * Callers must call start on WorkerThread before posting, because start is what creates the
 * Handler, and a post made earlier logs an error or returns false. Keyed tasks are recorded in an
 * identity map so they can be cancelled, and the worker checks that map again before replying.
 * Each reply goes to the Messenger in the request's replyTo, carrying the matching result code.
 */
package com.norverex.android.gui.activity.chat;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.norverex.android.gui.factory.ImageFactory;
import com.melmelia.norverex.controller.MessageController;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.message.MessageCollection;
import com.melmelia.norverex.model.message.MessageData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Chat internal object, used across all classes
 * used to chat
 */
final class ChatInternals {

    /**
     * View types run without gaps from 0 to 4, so a count of 5 covers each of them; adding a type
     * means raising VIEW_TYPE_COUNT to match.
     */
    static final int VIEW_TYPE_HISTORY_PLACEHOLDER = 0;
    static final int VIEW_TYPE_MESSAGE_TXT = 1;
    static final int VIEW_TYPE_MESSAGE_PIC = 2;
    static final int VIEW_TYPE_MESSAGE_AUDIO = 3;
    static final int VIEW_TYPE_SYSTEM_MESSAGE = 4;

    static final int VIEW_TYPE_COUNT = 5;

    // Message what types
    static final int WHAT_CREATE_IMAGE_THUMBNAIL = 1;
    /**
     * Requests and replies pair up as 1→2, 3→4, 5→6 and 12→13; the worker's handleMessage acts
     * only on 1, 3, 5 and 12.
     */
    static final int WHAT_CREATED_IMAGE_THUMBNAIL = 2;
    static final int WHAT_GET_UNREAD_MESSAGES = 3;
    static final int WHAT_UNREAD_MESSAGES = 4;
    static final int WHAT_GET_ALL_MESSAGES = 5;
    static final int WHAT_ALL_MESSAGES = 6;
    static final int WHAT_ADD_MESSAGE = 7;
    static final int WHAT_END_OF_HISTORY = 8;

    static final int WHAT_STATE_ONLINE = 9;
    static final int WHAT_STATE_OFFLINE = 10;
    static final int WHAT_SHOW_PROGRESS_DLG = 11;
    static final int WHAT_COMPRESS_IMAGE = 12;
    static final int WHAT_COMPRESSED_IMAGE = 13;

    // Image compress specs
    static final int JPEG_COMPRESS_QUALITY = 90;

    /** Disabled default constructor */
    private ChatInternals() {
        super();
    }

    /**
     * Returns -1 for null and for any type outside text, image and audio. The system flag is
     * checked first, so a system message that has an image type still maps to 4.
     */
    static int getMessageViewType(final MessageData aMessage) {
        int result = -1; // invalid
        if (aMessage != null) {
            // check if system message
            if (aMessage.isSystemMessage()) {
                result = VIEW_TYPE_SYSTEM_MESSAGE;
            } else {
                // check normal message type (TXT, Audio or Pic)
                switch (aMessage.getType()) {
                    case MessageData.MESSAGE_TYPE_TEXT:
                        result = VIEW_TYPE_MESSAGE_TXT;
                        break;
                    case MessageData.MESSAGE_TYPE_IMAGE:
                        result = VIEW_TYPE_MESSAGE_PIC;
                        break;
                    case MessageData.MESSAGE_TYPE_AUDIO:
                        result = VIEW_TYPE_MESSAGE_AUDIO;
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Pairs a message with its computed view type, which stays -1 until setType is called, and
     * with a cached extra value for the row.
     */
    static class MessageContainer {

        private MessageData mMessage = null;
        private Object mExtra = null;
        /**
         * Validity is stored apart from the extra itself, so a stored value, even null, can be
         * marked either usable or stale.
         */
        private boolean mExtraValid = false;
        private int mType = -1;

        public MessageContainer(final MessageData aMessage) {
            mMessage = aMessage;
        }

        public void setType(final int aType) {
            mType = aType;
        }

        public int getType() {
            return mType;
        }

        public MessageData getMessage() {
            return mMessage;
        }

        public void setMessage(final MessageData aMessage) {
            mMessage = aMessage;
        }

        public void setExtra(final Object aExtra, final boolean aExtraValid) {
            mExtra = aExtra;
            mExtraValid = aExtraValid;
        }

        public boolean isExtraValid() {
            return mExtraValid;
        }

        public Object getExtra() {
            return mExtra;
        }
    }

    /**
     * The instance itself is the task argument. Both the task map and Handler.removeMessages
     * compare it by reference, so the same object must be kept until the task ends.
     */
    static class ThumbNailArguments {

        public MessageContainer mMessageContainer;
        public int mMaxWidth;
        public int mMaxHeight;

        public ThumbNailArguments() {
            mMessageContainer = null;
            mMaxWidth = mMaxHeight = -1;
        }
    }

    /**
     * Runs requests one at a time on its own looper at background priority; keyed tasks are
     * tracked in mTaskArguments so a caller can cancel them before or during processing.
     */
    static class WorkerThread extends HandlerThread implements Handler.Callback {

        private final String TAG = WorkerThread.class.getName();

        private Handler mHandler = null;
        /**
         * Holds the code of the message being handled and is reset to -1 when handleMessage
         * returns.
         */
        private int mProcessingMessageId = -1;
        /**
         * Maps each caller key to its argument, comparing keys by reference, so equal but distinct
         * keys count as separate tasks. It is locked on itself because both callers and the worker
         * thread read and change it.
         */
        private final IdentityHashMap<Object, Object> mTaskArguments = new IdentityHashMap<Object, Object>();

        public WorkerThread(final String aThreadName) {
            super(aThreadName, Process.THREAD_PRIORITY_BACKGROUND);
        }

        public boolean isProcessingMessageId(final int aWhat) {
            return mProcessingMessageId == aWhat;
        }

        /**
         * HandlerThread.getLooper blocks until the new thread's looper exists, so mHandler is
         * ready by the time start returns.
         */
        @Override
        public void start() {
            super.start();

            final Looper looper = getLooper();
            mHandler = new Handler(looper, this);
        }

        public boolean hasMessages(final int aWhatCode) {
            final Handler handler = mHandler;
            return handler != null ? handler.hasMessages(aWhatCode) : false;
        }

        /**
         * Posts at most one pending task per key: if the key is already recorded, nothing is sent
         * and nothing is reported. The key is recorded only when sendMessage succeeds. All four
         * references must be non-null, or the call only logs an error.
         */
        public void postTask(final Object aUniqueKey, final int aWhat, final Object aArgument, final Messenger aReplyTo) {
            final Handler handler = mHandler;
            if (handler != null && aArgument != null && aReplyTo != null && aUniqueKey != null) {
                synchronized(mTaskArguments) {
                    if (!mTaskArguments.containsKey(aUniqueKey)) {
                        // obtain a new message from the message pool and give it a valid type and arguments
                        final Message message = handler.obtainMessage(aWhat, aArgument);
                        message.replyTo = aReplyTo;
                        if (handler.sendMessage(message)) {
                            mTaskArguments.put(aUniqueKey, aArgument);
                        }
                    }
                }
            } else {
                Log.e(TAG, "postTask - Thread handler or one of the arguments are invalid.");
            }
        }

        /**
         * Untracked post with no key, so it cannot later be cancelled through removeTask. Returns
         * false if the thread has not been started or the send fails.
         */
        public boolean postTask(final int aWhat, final Object aArgument, final Messenger aReplyTo) {
            boolean result = false;
            final Handler handler = mHandler;
            if (handler == null) {
                Log.e(TAG, "postTask - Thread handler has not been initialised.");
            } else {
                // obtain a new message from the message pool and give it a valid type and arguments
                final Message message = handler.obtainMessage(aWhat, aArgument);
                message.replyTo = aReplyTo;
                result = handler.sendMessage(message);
            }
            return result;
        }

        /**
         * Same as the untracked post, but it also carries two ints; compressImage reads them as
         * the maximum width and height.
         */
        public boolean postTask(final int aWhat, final Object aArgument, final int aArg1, final int aArg2, final Messenger aReplyTo) {
            boolean result = false;
            final Handler handler = mHandler;
            if (handler == null) {
                Log.e(TAG, "postTask - Thread handler has not been initialised.");
            } else {
                // obtain a new message from the message pool and give it a valid type and arguments
                final Message message = handler.obtainMessage(aWhat, aArg1, aArg2, aArgument);
                message.replyTo = aReplyTo;
                result = handler.sendMessage(message);
            }
            return result;
        }

        /**
         * Drops the key first and then removes queued messages whose obj is that same argument
         * object. If the task is already running, the worker's second map check finds the key gone
         * and sends no reply.
         */
        public void removeTask(final Object aUniqueKey, final int aWhat) {
            Object argument = null;
            synchronized(mTaskArguments) {
                argument = mTaskArguments.remove(aUniqueKey);
            }
            if (argument != null) {
                final Handler handler = mHandler;
                if (handler == null) {
                    Log.e(TAG, "removeTask - Thread handler has not been initialised.");
                } else {
                    handler.removeMessages(aWhat, argument);
                }
            }
        }

        /**
         * Quitting the looper discards every queued message, and clearing the map lets any keys
         * that were pending be posted again on a new worker.
         */
        public void exit() {
            final Looper looper = getLooper();
            if (looper != null) {
                looper.quit();
                mHandler = null;
            }
            synchronized(mTaskArguments) {
                mTaskArguments.clear();
            }
        }

        /**
         * Reverse lookup by reference on the map's values; null means the task was removed or had
         * already finished.
         */
        private Object findArgumentKey(final Object aArgument) {
            synchronized(mTaskArguments) {
                final Set<Map.Entry<Object, Object>> entries = mTaskArguments.entrySet();
                if (entries != null) {
                    for(Map.Entry<Object, Object> entry : entries) {
                        if (entry.getValue() == aArgument) {
                            return entry.getKey();
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Checks the map twice: before decoding, to skip cancelled work, and again under the lock
         * after decoding, because removeTask may have run in between. Removing the key at the end
         * lets the same key be posted again. Returns true whenever a key was found, even if no
         * reply is sent.
         */
        private boolean processCreateImageThumbNail(final Message msg) {
            // get arguments
            boolean result = false;

            // argument must be valid.
            final Object argument = msg.obj;
            if (argument instanceof ThumbNailArguments) {
                // create image thumb nail
                final Object key = findArgumentKey(argument);

                if (key != null) {
                    final ThumbNailArguments thumbArgument = (ThumbNailArguments)argument;
                    final MessageContainer msgContainer = thumbArgument.mMessageContainer;
                    // The thumbnail is decoded from the message's stored bytes and bounded by the
                    // requested maximum width and height.
                    final Bitmap image = ImageFactory.getBitmapImage(msgContainer.getMessage().getMessageBytes(), thumbArgument.mMaxWidth, thumbArgument.mMaxHeight);
                    boolean postReply = false;
                    synchronized(mTaskArguments) {
                        postReply = mTaskArguments.containsKey(key);
                        if (postReply) {
                            mTaskArguments.remove(key);
                        }
                    }
                    if (postReply) {
                        final Messenger replyTo = msg.replyTo;
                        final Message replyMsg = Message.obtain();
                        final Reply reply = new Reply();
                        // Reply slots: mArg1 is the caller's key, mArg2 the container and mArg3
                        // the decoded bitmap.
                        reply.mArg1 = key;
                        reply.mArg2 = msgContainer;
                        reply.mArg3 = image;
                        replyMsg.what = WHAT_CREATED_IMAGE_THUMBNAIL;
                        replyMsg.obj = reply;
                        try {
                            replyTo.send(replyMsg);
                        } catch (RemoteException e) {
                            Log.e(TAG, "processCreateImageThumbNail", e);
                        }
                    }
                    result = true;
                }
            }
            return result;
        }

        /**
         * Returning false for unhandled codes lets Handler fall back to its own handleMessage.
         */
        @Override
        public boolean handleMessage(final Message msg) {

            boolean result = false;
            if (msg == null) {
                return false;
            }

            // find message id and process
            mProcessingMessageId = msg.what;
            switch(mProcessingMessageId) {
                case WHAT_CREATE_IMAGE_THUMBNAIL: {
                    result = processCreateImageThumbNail(msg);
                    break;
                }
                case WHAT_COMPRESS_IMAGE: {
                    result = compressImage(msg);
                    break;
                }
                case WHAT_GET_ALL_MESSAGES:// Fall trough
                case WHAT_GET_UNREAD_MESSAGES:
                    result = getMessages(msg);
                    break;
            } // end switch
            mProcessingMessageId = -1;

            // message handled
            return result;
        }

        /**
         * Generic three-slot payload for replies; what each slot holds depends on the reply code.
         */
        public class Reply {
            public Object mArg1;
            public Object mArg2;
            public Object mArg3;
        }

        /**
         * Returns null rather than an empty array when there are no messages, and getMessages
         * depends on that to leave the reply obj null.
         */
        private MessageContainer[] createMessageContainers(final MessageData[] aMessages) {
            MessageContainer[] result = null;
            if (aMessages != null && aMessages.length != 0) {
                result = new MessageContainer[aMessages.length];
                for(int i = 0; i < aMessages.length; ++i) {
                    final MessageData message = aMessages[i];
                    final MessageContainer container = new MessageContainer(message);
                    container.setType(getMessageViewType(message));
                    result[i] = container;
                }
            }
            return result;
        }

        /**
         * Expects a File in obj and the maximum width and height in arg1 and arg2. Any other obj
         * returns false without sending a reply.
         */
        private boolean compressImage(final Message aMsg) {
            boolean result = false;
            if (!(aMsg.obj instanceof File)) {
                return result;
            }
            final File file = (File) aMsg.obj;
            byte[] imageMessageBytes = null;

            final int maxWidth = aMsg.arg1;
            final int maxHeight = aMsg.arg2;

            final Bitmap scaledImage = ImageFactory.getBitmapImage(file, maxWidth, maxHeight);

            if (scaledImage != null) {
                int quality = JPEG_COMPRESS_QUALITY;

                final ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
                // Compresses again at lower quality until the output fits. Quality runs 90, 80 and
                // so on down to 0, ten tries at most. After the try at 0, quality becomes -10 and
                // the loop stops even if the output is still over the limit.
                do {
                    imageOutputStream.reset();
                    scaledImage.compress(Bitmap.CompressFormat.JPEG, quality, imageOutputStream);
                    quality -= 10;

                    // 64KB worst case max compress
                } while (imageOutputStream.size() > 0x0000FFFF && quality >= 0);
                imageMessageBytes = imageOutputStream.toByteArray();
                // The bitmap is recycled only after its JPEG bytes have been copied out of the
                // stream.
                scaledImage.recycle();
                result = true;
            } else {
                Log.e(TAG, "compressImage(): Failed to scale image: " + file.getAbsolutePath());
            }

            // A reply is sent whether scaling worked or not; on failure its obj is null, so the
            // receiver must check for null.
            final Messenger replyTo = aMsg.replyTo;
            final Message replyMsg = Message.obtain();
            replyMsg.what = WHAT_COMPRESSED_IMAGE;
            replyMsg.obj = imageMessageBytes;

            try {
                replyTo.send(replyMsg);
            } catch (RemoteException e) {
                Log.e(TAG, "Remote handler may not exist", e);
            }
            return result;
        }

        /**
         * Needs a Contactable in obj and a MessageController instance. If either is missing, or
         * the contact has no collection, it returns false and no reply is sent.
         */
        private boolean getMessages(final Message aMsg) {
            boolean result = false;
            final MessageController controller = MessageController.getInstance();
            if (aMsg.obj instanceof Contactable && controller != null) {
                final Contactable contactable = (Contactable)aMsg.obj;
                final MessageCollection coll = controller.getMessages(contactable);
                if (coll != null) {
                    int replyWhat = -1;
                    MessageData[] messages = null;
                    switch(aMsg.what) {
                        case WHAT_GET_ALL_MESSAGES: {
                            replyWhat = WHAT_ALL_MESSAGES;
                            messages = coll.toArray();
                            break;
                        }
                        case WHAT_GET_UNREAD_MESSAGES: {
                            replyWhat = WHAT_UNREAD_MESSAGES;
                            messages = coll.getUnreadMessages();
                            break;
                        }
                        // Only the two "get" codes reach here through handleMessage; any other
                        // code returns false without a reply.
                        default: {
                            return result;
                        }
                    }

                    // fire a message read notification
                    controller.fireContactMessageRead(contactable);

                    // convert messages into message containers so we can store the view type
                    final MessageContainer[] messageContainers = createMessageContainers(messages);

                    // reply back to the sender
                    final Messenger replyTo = aMsg.replyTo;
                    final Message replyMsg = Message.obtain();
                    replyMsg.what = replyWhat;

                    if (messageContainers != null) {
                        // Arrays.asList gives a fixed-size list backed by the array, so adding or
                        // removing entries throws UnsupportedOperationException.
                        List<MessageContainer> messagesList = Arrays.asList(messageContainers);
                        replyMsg.obj = messagesList;
                    }

                    try {
                        replyTo.send(replyMsg);
                    } catch (RemoteException e) {
                        Log.e(TAG, "getUnreadMessages", e);
                    }
                    result = true;
                }
            }
            return result;
        }
    }
}
