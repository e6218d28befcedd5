package com.melmelia.norverex.controller;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.GroupAdminConstants;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.integration.GroupIntegrationListener;
import com.melmelia.norverex.integration.LoginListener;
import com.melmelia.norverex.integration.MessageSink;
import com.melmelia.norverex.integration.jswitch.JSwitchConnection;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.group.GroupData;
import com.melmelia.norverex.model.message.MessageCollection;
import com.melmelia.norverex.model.message.MessageCollectionFacade;
import com.melmelia.norverex.model.message.MessageCollectionFacadeListener;
import com.melmelia.norverex.model.message.MessageData;
import com.melmelia.norverex.model.message.MessageStatusListener;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public class MessageController extends NorverexController {

	private static final String TAG = "MessageController";
	private static final int MAX_HISTORY_MESSAGES_PER_REQUEST = 20;

	public static final int MAX_IMAGE_SIZE_BYTES = 1024 * 64 - 1;
	
	private static final MessageController instance;
	static {
		instance = new MessageController();
	}

	public final static MessageController getInstance() {
		return instance;
	}

	private MessageCollectionFacade messageStore;

	/**
	 * Listeners for details about total, contact and group messages. This contains 
	 * events for senders and receivers to show message statistics.
	 */
	private static final ControllerListenerManager mControllerListeners;
	static {
		mControllerListeners = new ControllerListenerManager();
	}

	/**
	 * Observers for individual messages. Used for message details.
	 */
	private ObserversManager mMessageObservers = new ObserversManager();
	
	//These are multi part messages that are not finished. The entire message has 
	// not been delivered.
	private final Hashtable mBufferedMessages = new Hashtable();

	private final PrivateEventsListener mEventsListener = new PrivateEventsListener();
	private final PrivateLoginListener mLoginListener = new PrivateLoginListener();
	
	private MessageController() {
	}

	/**
	 * Add a listener for all kinds of message events.
	 * 
	 * @see MessageListener
	 * 
	 * @param listener
	 */
	public void addMessageListener(final MessageListener listener) {
		mControllerListeners.addControllerListener(listener);
	}	

	public void removeMessageListener(final MessageListener listener) {
		mControllerListeners.removeControllerListener(listener);
	}
	
	/**
	 * Add an observer of a message events such as changes in status.
	 * 
	 * @param aMessage
	 * @param aObserver
	 */
	public void addMessageObserver(final MessageData aMessage, final MessageStatusListener aObserver) {
		if( aObserver != null && aMessage != null  ) {
			final MessageKey key = new MessageKey(
				aMessage.getID(), 
				aMessage.getTimeStamp(), 
				aMessage.getTargetContact()
			);
			mMessageObservers.addObserver(key, aObserver);
		}			
	}

	public void removeMessageObserver(final MessageData aMessage, final MessageStatusListener aObserver) {
		if( aObserver != null && aMessage != null ) {
			final MessageKey key = new MessageKey(
				aMessage.getID(), 
				aMessage.getTimeStamp(), 
				aMessage.getTargetContact()
			);
			mMessageObservers.removeObserver(key, aObserver);
		}
	}
	
	public void removeMessageObserver(final MessageStatusListener aObserver) {
		mMessageObservers.removeObserver(aObserver);
	}
	
	public MessageCollection getMessages(final Contactable contact) {
		return this.messageStore.getMessageCollection(contact);
	}

	public int getTotalNumberOfMessages() {
		return this.messageStore.getNumberOfMessages();
	}

	public void setJswitch(JSwitchConnection jswitch) {
		super.setJswitch(jswitch);
		jswitch.addMessageSink(mEventsListener);
		jswitch.addGroupIntegrationListener(mEventsListener);
		jswitch.addLoginListener(mLoginListener);
	}

	public void clearMessages(final Contactable aContact) {
		if( aContact != null ) {
			this.messageStore.clear(aContact);		
			updateUnreadCounter(aContact, 0);
		}
	}
	
	public void clearAllMessages() {
		Contactable[] contactsWithMessages = this.messageStore.keys();
		this.messageStore.clean();
		
		if( contactsWithMessages != null && contactsWithMessages.length > 0 ) {
	
			/**
			 * The contact list doesn't care of how many messages exist, it purely wants to know how many
			 * unread messages there is per each contact. Instead of sending 0 for unread messages in a 
			 * vector for each contact, we create a new simple container which only holds the message data.
			 */
			final int nmbContactables = contactsWithMessages.length;
			final int initialSize = nmbContactables >> 1;
			Vector contactDatas = null; 
			
			for (int index=0;index<nmbContactables;++index) {
				Contactable contactable = contactsWithMessages[index];
				if( contactable instanceof ContactData ) {
					final ContactData srcContact = (ContactData) contactable;
					final ContactData contact = createContactContainer(
							srcContact.getId(), srcContact.getBridgeId());
					contact.setNumunreadMessages(0);
					if( contactDatas == null )
						contactDatas = new Vector(Math.max(initialSize - index, 1), 10); 
					contactDatas.addElement(contact);
				}else if( contactable instanceof GroupData) {
					final GroupData srcGroup = (GroupData) contactable;
					final GroupData group = new GroupData(srcGroup.getId(), srcGroup.getGroupName(), srcGroup.getBridgeId());				
					group.setNumunreadMessages(0);
					updateGroup(group);

				}else {				
					Log.e(TAG, "clearAllMessages - Unsupported contactable returned by messages facade.");
				}
			}
			if( contactDatas != null ) {
				ContactListController.getInstance().updateContacts(contactDatas);
				contactDatas.removeAllElements();
			}
		}
	}

	public int getTotalUnreadMessages() {
		return this.messageStore == null ? 0 : this.messageStore.getTotalUnreadMessages();
	}

	public void getMessageHistory(int count, double from, Contactable contactable) {
		if (count > MAX_HISTORY_MESSAGES_PER_REQUEST) {
			count = MAX_HISTORY_MESSAGES_PER_REQUEST;
		}
		if (contactable.isGroup()) {
			this.jswitch.sendGroupMessageHistoryRequest(contactable.getId(), count, from);
		} else {
			this.jswitch.sendPersonalMessageHistoryRequest(contactable.getId(), count, from);
		}
	}

	private class PrivateLoginListener implements LoginListener {

		public void logonSuccess(OnlineConstants.OnlineStatus logonStatus) {			
		}

		public void logonFailed(String errorMessage) {
		}

		public void connectionLost() {
		}

		public void ghosted() {
		}

		public void signedOut() {
		}

		public void newVersionAvailable(String version, String url,
				String desc, boolean isMandatory) {
		}

		public void newSession(final boolean resumingSession) {
			if(!resumingSession) {
				clearAllMessages();
			}
		}
		
	}
	
	private void sendMessage(MessageData message) {
		message.setRead(true);
		message.setStatus(MessageStatusListener.SENDING);
		message = this.messageStore.putMessage(message, message.getTargetContact());
		jswitch.sendMessage(message);
	}

	/**
	 * 
	 * @param text
	 * @param to
	 */
	public MessageData sendTextData(String text, Contactable to) {
		MessageData message = null;
		try {
			message = MessageData.createOutboundMsg(to, text.getBytes("UTF-8"), true, "text/plain");
			sendMessage(message);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "sendTextData()", e);
		}
		return message;
	}

	public void fireContactMessageRead(final Contactable aContactable) {
		final MessageCollection messages = getMessages(aContactable);
		if( messages != null && messages.markAllRead() ) {
			final int totalUnread = getTotalUnreadMessages();
			notifyMessagesRead(totalUnread, 0, aContactable);
			updateUnreadCounter(aContactable, 0);
		}
	}

	private void updateUnreadCounter(final Contactable aContactable, final int aUnreadCounter) {
		if( aContactable instanceof ContactData ) {
			final ContactData srcContact = (ContactData) aContactable;
			final ContactData contact = createContactContainer(
					srcContact.getId(), srcContact.getBridgeId());
			contact.setNumunreadMessages(aUnreadCounter);
			updateContact(contact);

		}else if( aContactable instanceof GroupData) {
			final GroupData srcGroup = (GroupData) aContactable;
			final GroupData group = new GroupData(srcGroup.getId(), srcGroup.getGroupName(), srcGroup.getBridgeId());				
			group.setNumunreadMessages(aUnreadCounter);
			updateGroup(group);
		}
	}

	private void updateGroup(final GroupData aGroup) {
		final GroupController groupController = GroupController.getInstance();
		groupController.updateGroup(aGroup);
	}

	private void updateContact(final ContactData aContact) {
		final ContactListController contactController = ContactListController.getInstance();
		final Vector contactDatas = new Vector(1);
		contactDatas.addElement(aContact);
		contactController.updateContacts(contactDatas);
	}

	private ContactData createContactContainer(final long aContactId, final long aBridgeId) {
		final ContactData contact;
		if( aBridgeId <= 0 ) {
			contact = new ContactData(aContactId);
		}else {
			contact = new ContactData(aContactId, new Bridge(aBridgeId));
		}
		return contact;
	}

	public void discardMessageData(final MessageData aMessage) {
		if( aMessage != null ) {
			aMessage.clean();
			aMessage.setStatus(5);
			final MessageData storageMessage = this.messageStore.update(aMessage, aMessage.getSendingSource());
			notifyObserversMessageStatusChanged(storageMessage, 5);
		}
	}

	/**
	 * Creates a textual message description of a group administration event.
	 * 
	 * @param aTarget
	 * @param aSource
	 * @param aAction
	 * @param to
	 */
	private MessageData createGroupAdminTextMessage(Contactable aTarget, final ContactData aSource, 
			final GroupAdminConstants.GroupAdminStatus aAction, final GroupData to) {
		String action;
		if( aAction == GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER ) {
			action = " admined ";
		}else if( aAction == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER ) {
			action = " banned ";
		}else if( aAction == GroupAdminConstants.GROUP_ACTION_KICK_MEMBER ) {
			action = " kicked ";
		}else if( aAction == GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER ) {
			action = " modded ";
		}else if( aAction == GroupAdminConstants.GROUP_ACTION_SILENCE_MEMBER ) {
			action = " silenced ";
		}else if( aAction == GroupAdminConstants.GROUP_ACTION_NORMAL_MEMBER ) {
			action = " reset ";
		}else {
			action = " performed unknown administative action on ";
		}
		if( aSource != null ) {
			action = aSource.getDisplayName() + action;
		}
		if( aTarget != null ) {
			action += aTarget.getDisplayName();
		}		
		return MessageData.createSystemMessage(action, aSource, to);
	}

	/**
	 * Creates a group action message for a group notification; only statuses 0 and 1 are supported.
	 * 
	 * @param aSource
	 * @param aStatus
	 * @param to
	 * @return the message, or null for an unsupported status
	 */
	private MessageData createGroupNotifyMessage(final ContactData aSource, final int aStatus, final GroupData to) {
		if( aStatus == 1 || 
			aStatus == 0 ) {
			return MessageData.createGroupActionMessage(aStatus, aSource, to);
		}
		
		Log.e(TAG, "Unsupported group notification.");
		return null;
	}

	void signedOut(boolean aSessionAlive) {
		if( !aSessionAlive && this.messageStore != null ) {
			this.messageStore.clean();
		}
		mBufferedMessages.clear();
	}	
	
	/**
	 * 
	 *	Listen to the events from the JSwitch
	 * 
	 */
	private class PrivateEventsListener implements MessageSink, GroupIntegrationListener {

		private MessageData mergeCorrelatedMessages(final MessageData aExistingMessage, 
											   final MessageData newMessage) {

			if(newMessage.getMessageBytes() != null) {
				try {
					long totalTransfered = aExistingMessage.getTotalLength();
					aExistingMessage.appendMessageBytes(newMessage.getMessageBytes());
					aExistingMessage.setLast(newMessage.isLast());
					byte[] messageData = aExistingMessage.getMessageBytes();
					long currentTransfered = messageData != null ? messageData.length : 0;
					if( currentTransfered > totalTransfered ) {
						totalTransfered = currentTransfered;
					}
					if( currentTransfered > 0 ) {
						notifyObserversBytesTransferChanged(aExistingMessage, currentTransfered, totalTransfered);				
					}
				}
				catch (OutOfMemoryError e) {
					newMessage.clean();
					aExistingMessage.clean();
					aExistingMessage.setLast(true);
				}
			}
			else if(newMessage.isLast()) {
				aExistingMessage.setLast(true);
			}
			return aExistingMessage;
		}
		
		public void putMessage(MessageData aReceivedMessage) {
			try {
				boolean isFirst = aReceivedMessage.getCorrelationId() == -1;
				final Hashtable receivingMessageBuffer = MessageController.this.mBufferedMessages;
				MessageData bufferedMessage = null, storedMessage;
				if( !isFirst ) {
					final Long lookupKey = new Long(aReceivedMessage.getCorrelationId());
					bufferedMessage = (MessageData) receivingMessageBuffer.get(lookupKey);
					if( bufferedMessage == null ) {
						Log.e(TAG, "Received correlated message but there is no buffered message to add it to.");
						return;
					}
					storedMessage = mergeCorrelatedMessages(bufferedMessage, aReceivedMessage);
				}
				else {
					final Contactable from = aReceivedMessage.getSendingSource();
					storedMessage = MessageController.this.messageStore.putMessage(aReceivedMessage, from);
				}
				
				if( storedMessage == null ) {
					Log.e(TAG, "putMessage: Failed to store/update message.");
				}else if( aReceivedMessage.isLast() ) {
					receivingMessageBuffer.remove(new Long(aReceivedMessage.getID()));
					storedMessage.setStatus(MessageStatusListener.FINISHED);
					notifyObserversMessageStatusChanged(storedMessage, MessageStatusListener.FINISHED);

					int totalUnread = getTotalUnreadMessages();
					final Contactable from = storedMessage.getSendingSource();
					int contactsUnread = MessageController.this.messageStore.getNumberOfUnreadMessages(from);
					final boolean received = notifyMessageReceived(totalUnread, contactsUnread, storedMessage);
					if( received ) {
						storedMessage.setRead(true);
					}
					MessageController.this.messageStore.update(storedMessage, from);
					if( received ) {
						--contactsUnread; if( contactsUnread <= 0 ) contactsUnread = 0;
						--totalUnread; if( totalUnread <= 0 ) totalUnread = 0;
						notifyMessagesRead(totalUnread, contactsUnread, from );	
					}else {
						from.setNumunreadMessages(contactsUnread);
					}
					updateUnreadCounter(from, contactsUnread);
				}
				else if( bufferedMessage == null ) {
					receivingMessageBuffer.put(new Long(aReceivedMessage.getID()),storedMessage);
				}				
			}catch(OutOfMemoryError e) {
				handleOutOfMemory();
			}			
		}

		public void groupContactsReceived(GroupData aGroup, 
				final Vector aGroupContacts) {
		}

		public void groupContactRemoved(final GroupData aGroup, 
				final long aContactId) {
		}

		public void updateContactAdminStatus(final long pScope, final long aContactId, 
				final long aAffectedCid, final GroupAdminConstants.GroupAdminStatus status) {			
			final ContactListController controller = ContactListController.getInstance();
			final ContactData affectedContact = controller.getContact(aAffectedCid);
			final ContactData associatedContact = controller.getContact(aContactId);
			final GroupData to = GroupController.getInstance().getGroup(pScope);
			if( to != null ) {
				MessageData textData = MessageController.this.createGroupAdminTextMessage(affectedContact, associatedContact, status, to);
				putMessage(textData);
			}
			else {
				Log.w(TAG, "Admin command '" + status + "' cannot be performed on none existant group " + pScope + ".");
			}
		}

		public void groupDetailsReceived(final GroupData group) {
		}
		
		public void groupUpdated(final GroupData aGroup) {			
		}
		
		public void onGroupLeft(final long aGroupId) {			
		}
		
		public void onMessagePacketSent(final MessageData aMessage, final long aPacketNumber, final long aTotalPackets) {
			Log.d(TAG, "onMessagePacketSent(): packetNumber:"+aPacketNumber+", total packets:"+aTotalPackets);
			if( aPacketNumber != aTotalPackets ) {
				notifyObserversBytesTransferChanged(aMessage, aPacketNumber, aTotalPackets);
			}else {
				final int status = MessageStatusListener.FINISHED;
				aMessage.setStatus(status);
				final MessageData storageMessage = MessageController.this.messageStore.update(aMessage, aMessage.getTargetContact());
				notifyObserversMessageStatusChanged(storageMessage, status);
			}
		}

		public void onMessageSendFailed(final MessageData aMessage) {
			Log.d(TAG, "onMessageSendFailed()");
			aMessage.setFailedToSend();		

			final MessageData storageMessage = MessageController.this.messageStore.update(aMessage, aMessage.getTargetContact());
			
			notifyObserversMessageStatusChanged(storageMessage, aMessage.getStatus());
		}

		public void onMessageEndOfMessageStored() {
			notifyEndOfMessagesStored();
		}

	}

	private class MessageReadControllerListener implements ControllerListenerManager.ListenerAction {
		
		private boolean mbMessageRead = false;
		private final int mTotalUnread;
		private final int mContactsUnread;
		private final MessageData mMessage;
		
		public MessageReadControllerListener(int aTotalUnread, 
											 int aContactsUnread,
											 MessageData aMessage) {
			mTotalUnread = aTotalUnread;
			mContactsUnread = aContactsUnread;
			mMessage = aMessage;
		}
		
		public boolean performAction(final Object aListener) {
			mbMessageRead |= ((MessageListener) aListener).messageReceived(mTotalUnread,mContactsUnread, mMessage);			
			return true;
		}
		
		boolean isMessageRead() {
			return mbMessageRead;
		}
	}

	private class MessageKey {
		
			final long mMessageId;
		
			final double mMessageTimeStamp;
		
			final Contactable mTarget;
			
			public MessageKey(final long aMessageId, final double aMessageTimeStamp, final Contactable aTarget) {
				if( aTarget == null ) throw new IllegalArgumentException("Argument cannot be null.");
				mMessageId = aMessageId;
				mMessageTimeStamp = aMessageTimeStamp;
				mTarget = aTarget;
			}

			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + (int) (this.mMessageId ^ (this.mMessageId >>> 32));
				long temp;
				temp = Double.doubleToLongBits(mMessageTimeStamp);
				result = prime * result + (int) (temp ^ (temp >>> 32));
				result = prime * result + mTarget.hashCode();
				return result;
			}

			@Override
			public boolean equals(final Object obj) {
				if( this == obj )
					return true;
				if( obj == null || !(obj instanceof MessageKey) )
					return false;
				
				final MessageKey other = (MessageKey) obj;
				return 
					this.mMessageId == other.mMessageId && 
					Double.doubleToLongBits(this.mMessageTimeStamp) == Double.doubleToLongBits(other.mMessageTimeStamp) &&
					this.mTarget.equals(other.mTarget);		
			}
	}

	private void notifyEndOfMessagesStored() {
		if( mControllerListeners.size() != 0 ) {
			final ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {
				public boolean performAction(final Object aListener) {
					((MessageListener) aListener).endOfMessageStored();
					return true;
				}
			};
			mControllerListeners.performListenerAction(action);
		}
	}

	private void notifyMessagesRead(final int aTotalUnread, final int aContactsUnread, final Contactable aFromContact) {
		if( mControllerListeners.size() != 0 ) {
			final ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction() {
				public boolean performAction(final Object aListener) {
					((MessageListener) aListener).messagesRead(aTotalUnread, aContactsUnread, aFromContact);
					return true;
				}
			};
			mControllerListeners.performListenerAction(action);
		}
	}

	private boolean notifyMessageReceived(final int aTotalUnread, final int aContactsUnread, final MessageData aMessage) {
		boolean received = false;
		if( mControllerListeners.size() != 0 ) {
			final MessageReadControllerListener action = new MessageReadControllerListener(aTotalUnread, aContactsUnread, aMessage);
			mControllerListeners.performListenerAction(action);
			received = action.isMessageRead(); 
		}
		return received;
	}

	private void notifyObserversBytesTransferChanged(
			final MessageData aMessage, final long aTranferedBytes, final long aTotalBytes) {
		if( aMessage != null && mMessageObservers.size() != 0 ) {
			
			final int percentTransferred = (int)(100 * aTranferedBytes / aTotalBytes);
			
			final ObserversManager.ObserverAction action = new ObserversManager.ObserverAction() {
				
				public boolean performAction(final Object aListener) {
					((MessageStatusListener) aListener).bytesTransferredChange(aMessage, percentTransferred); 
					return true;
				}
			};					
			
			final MessageKey key = new MessageKey(
				aMessage.getID(), 
				aMessage.getTimeStamp(), 
				aMessage.getTargetContact()
			);			
			
			mMessageObservers.performObserverAction(key, action);
		}
	}
	
	private void notifyObserversMessageStatusChanged(
			final MessageData aMessage, final int aStatus) {
		if( aMessage != null && mMessageObservers.size() != 0 ) {
			
			final ObserversManager.ObserverAction action = new ObserversManager.ObserverAction() {
				
				public boolean performAction(final Object aListener) {
					((MessageStatusListener) aListener).messageStatusChanged(aMessage, aStatus); 
					return true;
				}
			};					
			
			final MessageKey key = new MessageKey(
				aMessage.getID(), 
				aMessage.getTimeStamp(), 
				aMessage.getTargetContact()
			);			
			mMessageObservers.performObserverAction(key, action);
		}
	}

	private void notifyObserversContentTypeUpdated(
			final MessageData aMessage, final String aType) {
		if( aMessage != null && mMessageObservers.size() != 0 ) {
			final ObserversManager.ObserverAction action = new ObserversManager.ObserverAction() {
				
				public boolean performAction(final Object aListener) {
					((MessageStatusListener) aListener).contentTypeUpdated(aMessage, aType); 
					return true;
				}
			};					
			final MessageKey key = new MessageKey(
				aMessage.getID(), 
				aMessage.getTimeStamp(), 
				aMessage.getTargetContact()
			);			
			mMessageObservers.performObserverAction(key, action);
		}
	}

	public MessageCollectionFacade getMessageStore() {
		return this.messageStore;
	}

	public void setMessageStore(final MessageCollectionFacade aMessageStore) {
		this.messageStore = aMessageStore;
	}

	public void registerMessageCollectionFacadeListener(final MessageCollectionFacadeListener aListener) {
		if( this.messageStore != null ) {
			this.messageStore.subscribe(aListener);
		}
	}

	public void unregisterMessageCollectionFacadeListener(
			final MessageCollectionFacadeListener aListener) {
		if( this.messageStore != null ) {
			this.messageStore.unsubscribe(aListener);
		}
	}

	public void handleOutOfMemory() {
		this.messageStore.clean();
		System.gc();
	}

	private MessageData audioMessage;
	
	/**
	 * Send an image as a message
	 * @param image			Image as a byte array
	 * @param contentType	Content type of the image
	 * @param to			Contact you are sending it to
	 * @throws IllegalArgumentException		Max 65535
	 */
	public MessageData sendImage(byte[] image, String contentType, Contactable to) throws IllegalArgumentException {
		
		if (image != null && image.length > MAX_IMAGE_SIZE_BYTES) {
			throw new IllegalArgumentException("Image bytes exceed max "+MAX_IMAGE_SIZE_BYTES);
		}
		
		MessageData message = MessageData.createOutboundMsg(to, image, true, contentType );

		sendMessage(message);
		return message;
	}

	public MessageData beginAudioMessage(Contactable to) {
		
		MessageData message = null;
		if( audioMessage == null ) {
			message = MessageData.createOutboundMsg(to, null, false, "audio/???" );
			audioMessage = message;
		}
		
		return message;
	}

	public void endAudioMessage(byte[] audio, String format) {
		
		MessageData message = audioMessage;
		if( message != null ) {
			message.setContentType(format);
			message.setMessageBytes(audio);
			sendMessage(message);
			notifyObserversMessageStatusChanged(message, message.getStatus());
			notifyObserversContentTypeUpdated(message, format);
		}
		audioMessage = null;
	}
	
	public void abortAudioMessage() {
		
		MessageData message = audioMessage;
		if( message != null ) {
			message.setMessageBytes(new byte[1]);
			message.setFailedToSend();
			notifyObserversMessageStatusChanged(message, message.getStatus());
		}
		audioMessage = null;
	}

}
