/*
 * Turns server status responses into client-side effects, matching each response to the request it
 * answers by message id. Before sending, callers record context in static tables keyed by packet
 * id: outgoing message progress, pending contacts, group names and per-packet custom interpreters.
 * onResponse looks up that context, usually removing it, and then notifies the JSwitchConnection,
 * the group or new-account controllers, or raises an error. setJSwitch must be called before any
 * response reaches a branch that uses the connection. The tables are static, so every instance
 * shares them.
 */
package com.melmelia.norverex.integration.jswitch;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.NorverexError;
import com.melmelia.norverex.controller.ErrorMessageController;
import com.melmelia.norverex.controller.GroupController;
import com.melmelia.norverex.controller.NewAccountController;
import com.melmelia.norverex.controller.NorverexControllers;
import com.melmelia.norverex.integration.jswitch.packet.Packet;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.message.MessageData;

import java.util.Enumeration;
import java.util.Hashtable;

public class ResponseInterpreter {

    private static final String TAG = "ResponseInterpreter";

    /**
     * Per-packet hook that sees a response before the standard handling; it is removed on lookup,
     * so it is called at most once.
     */
    public static interface ICustomInterpreter {
        /**
         * @return true if the response is fully handled.  false if the response will be handled normally
         */
        public boolean onResponse( Packet sentPacket, int what, int statusCode );
    }


    public static final int TYPE_CODE = 0;
    public static final int TYPE_MESSAGE = 1;

    /**
     * Status codes compared against statusCode; only CODE_OK and CODE_DELIVERED count as success
     * anywhere in onResponse.
     */
    public static final int CODE_OK = 0;
    public static final int CODE_INTERNAL_CODE = 1;
    public static final int CODE_NO_SUCH_WHATEVER = 2;
    public static final int CODE_NOT_A_MEMBER = 3;
    public static final int CODE_DELIVERED = 4;
    public static final int CODE_NOT_DELIVERED = 5;
    public static final int CODE_SFE_NOT_AVAILABLE = 6;
    public static final int CODE_STATS_IF_NOT_AVAILABLE = 7;
    public static final int CODE_END_OF_MESG_STORED = 8;
    public static final int CODE_UNABLE_TO_STORE_OFFLINE_MESG = 9;
    
    public static final int CODE_RESEND_CURRENT_MESG = 10;
    public static final int CODE_GROUP_ALREADY_EXISTS = 11;
    public static final int CODE_CONTACT_ALREADY_EXISTS = 12;
    public static final int CODE_NOT_ALLOWED = 13; //Join group
    public static final int CODE_BRIDGING_NOT_AVAILABLE = 14;
    public static final int CODE_THROTTLED = 15;
    
    
    public static final int CODE_SUB_ALREADY_EXIST = 16;
    public static final int CODE_GROUP_FULL = 17;
    public static final int CODE_BANNED = 18;
    public static final int CODE_PAY_GROUP = 19;
    public static final int CODE_TOO_MANY_GROUPS = 20;
    public static final int CODE_LOGIN_INCORRECT = 21;
    public static final int CODE_CONTACT_LIST_FULL = 22;
    public static final int CODE_CONTACT_SUPPORT = 23;
    
    public static final int CODE_LOGON_SUSPENDED = 24;
    public static final int CODE_LOGON_BARRED = 25;
    public static final int CODE_GROUP_NOT_FOUND = 26;
    public static final int CODE_TOO_MUCH_DATA_QUEUED = 27;
    public static final int CODE_TP_SESSION_EXPIRED = 28;
    public static final int CODE_TP_SESSION_GHOSTED = 29;
    public static final int CODE_TP_SESSION_UNKNOWN = 30;
    
    public static final int CODE_RESUME_OTHER_IP = 31; //Resume using another ip address
    public static final int CODE_RECONNECT_OTHER_IP = 32;    

	/**
	 * Request kinds, passed as the what argument so a status can be read in the context of what
	 * was attempted.
	 */
	public static final int WHAT_SUBSCRIBE_TO_GROUP = 1;
	public static final int WHAT_ADD_CONTACT = 0;
	public static final int WHAT_CREATE_GROUP = 2;
	public static final int WHAT_UPDATE_CONTACT = 3;
	public static final int WHAT_UNSUB_GROUP = 4;

	public static final int WHAT_UPDATE_PRESENCE = 5;
	public static final int WHAT_UPDATE_NICKNAME = 6;
	public static final int WHAT_UPDATE_STATUS_MESG = 7;
	public static final int WHAT_CONTACT_AUTHORISATION = 8;// Authorise/Reject
															// Contact
	public static final int WHAT_DEST_QUERY = 9;
	public static final int WHAT_GROUP_INVITE = 10;
	public static final int WHAT_MESG = 11;
	public static final int WHAT_MESG_STORE = 12;
	public static final int WHAT_STATS_LOGGING = 13;

	public static final int WHAT_BRIDGING = 14;
	public static final int WHAT_BRIDGING_MESG = 15;
	public static final int WHAT_BRI = 16;
	public static final int WHAT_PLS = 17;
	public static final int WHAT_SUB_QUERY = 18;

	public static final int WHAT_GROUP_ADMIN = 19;
	public static final int WHAT_URL_REQUEST = 20;
	public static final int WHAT_URL_ERROR = 21;
	public static final int WHAT_IGNORE = 22;
	public static final int WHAT_ICON = 23;
    
    /** Initial logon */
    public static final int WHAT_LOGON = 24;
    
    /** AD packet */
    public static final int WHAT_AD_ACTION = 25;

	/**
	 * Packet id (Long) to MessageSendProgress; filled by registerOutgoingMessage and removed for
	 * message, bridging and refused destination-query responses.
	 */
	private static final Hashtable outgoingMessages = new Hashtable();
	/**
	 * Packet id (Long) to ContactPendingResponse; registerContactForPacket keeps at most one entry
	 * per what code and contact.
	 */
	private static final Hashtable mPendingContacts = new Hashtable();
	/**
	 * Packet id (Long) to group name; onResponse only reads it, so entries stay until
	 * clearOutgoingMessages.
	 */
	private static final Hashtable mGroupNames = new Hashtable();
	private static final NewAccountController newAccountController = NorverexControllers.getNewAccountController();
	private static final GroupController groupController = NorverexControllers.getGroupController();
	/**
	 * Packet id (Long) to ICustomInterpreter; every put and remove here is done while holding the
	 * table's lock.
	 */
	private static final Hashtable mCustomInterpreters = new Hashtable();

	/**
	 * Connection that receives most notifications; null until setJSwitch is called.
	 */
	private JSwitchConnection jswitch;

	/**
	 * 
	 * @param what
	 *            What you were trying to do
	 */
	public void onResponse(Packet sentPacket, int what, int statusCode, int messageId) {
		
		
		// Only OK and delivered are logged at debug level; every other status is logged as a
		// warning.
		if (statusCode == CODE_OK || statusCode == CODE_DELIVERED) {
			Log.d(TAG, "OK  : what=" + what + " status=" + statusCode + ", messageId=" + messageId);
		} else {
			Log.w(TAG, "WARN: what=" + what + " status=" + statusCode + ", messageId=" + messageId);
		}
		
		
		// These responses end here, before the custom interpreter lookup, so an interpreter
		// registered for their id is never called or removed.
		if (what == WHAT_PLS || ( what == WHAT_LOGON && statusCode == CODE_OK)) 
		{    
		    return;
		}
	    
		// Registration keys are built from a long, but messageId is an int, so a lookup matches
		// only ids that fit in an int, e.g. packet 42 gives Long 42 on both sides.
		Long messageIdLong = new Long(messageId);

        
		{   ICustomInterpreter interpreter = null;
		    synchronized( mCustomInterpreters )
		    {
                // Removing rather than reading means the interpreter is dropped even if it returns
                // false or throws.
                interpreter = (ICustomInterpreter)mCustomInterpreters.remove(messageIdLong);
		    }
			if (interpreter != null) {
				//return value of true stops further interpretation
			    boolean bResult = false;
			    try
			    {
			        bResult = interpreter.onResponse(sentPacket, what, statusCode);
			    }
			    catch( OutOfMemoryError e )
			    {
			        // Out-of-memory is rethrown; any other throwable is logged and treated as
			        // false, so standard handling continues.
			        throw e;
			    }
			    catch( Throwable e )
			    {
			        Log.e( TAG, "onResponse", e );
			    }
				if (bResult) 
				    return;
			}
		}

		
		if (what == WHAT_BRI) {
			//broadcast this as error
            if (statusCode != CODE_OK)
            {
                // Only failures raise an error; the return below applies to every status.
                ErrorMessageController.fireError(NorverexError.newServerResponse(what, statusCode ) );
            }
			return;
		}

		//special case, raw response
		if (what == WHAT_MESG_STORE) {
			// The raw status goes to the connection without any error being raised here.
			jswitch.onMessageStored(statusCode);
			return;
		}

		if (what == WHAT_SUBSCRIBE_TO_GROUP && statusCode == CODE_OK)
			return;

        // Failed create or subscribe requests are reported by the group name registered for this
        // id; with no name registered the failure is dropped without an error.
        if ( ( what == WHAT_CREATE_GROUP || what == WHAT_SUBSCRIBE_TO_GROUP ) && statusCode != CODE_OK )
        {
            String groupName = (String)mGroupNames.get(messageIdLong);
            if ( groupName != null && groupName.length() > 0)
            {
                // CODE_NOT_ALLOWED has its own notification only for subscribe; for create it is
                // reported as a generic failure.
                if ( (statusCode == CODE_NOT_ALLOWED) && (what == WHAT_SUBSCRIBE_TO_GROUP) )
                {
                    groupController.fireJoinGroupNotAllowed(groupName);
                }
                else
                {
                    groupController.fireGroupSubscribeFailed(groupName, what, statusCode);
                }
            }
            return;
        }

		// Every branch below needs the sent packet, so a response without one is only logged.
		if (sentPacket == null) {
			Log.d(TAG, "WARN: sent packet response is null! What=" + what + ", status code=" + statusCode);
			return;
		}

		if (what == WHAT_MESG || what == WHAT_BRIDGING_MESG || what == WHAT_BRIDGING ) {
            // Both tables are cleared for this id before the status is checked, so no entry
            // survives whatever the outcome.
            MessageSendProgress messageProgress = (MessageSendProgress) outgoingMessages.remove(messageIdLong);
            MessageData message = null;
            if ( messageProgress != null )
                message = messageProgress.getMessage();
			
			ContactPendingResponse contactEntry = (ContactPendingResponse) mPendingContacts.remove(messageIdLong);

			if (statusCode == CODE_OK || statusCode == CODE_DELIVERED) {
				if ( message != null )
				    jswitch.notifyMessagePacketSent(message, messageProgress.getPacketNumber(), messageProgress.getTotalPackets() );
				if (contactEntry != null) {
					jswitch.notifyContactDetailsReceived(contactEntry.getContact());
				}
			} else if (what == WHAT_BRIDGING && statusCode != CODE_OK && statusCode != CODE_DELIVERED) {
                // A bridging failure raises an error but does not mark any message as failed.
                ErrorMessageController.fireError(NorverexError.newServerResponse(what, statusCode ) );
            }
            else if ( message != null )
            {
                // Other failures only mark the message; no error is raised for them.
                message.setFailedToSend();
            }
			return;
		}

		if ( what == WHAT_BRI  && statusCode == CODE_OK )
		{
		    newAccountController.registerNewAccountSucceeded();
		}
		else if ( what == WHAT_BRI )
		{
		    ErrorMessageController.fireError(NorverexError.newServerResponse(what, statusCode ) );
	        jswitch.sendSignOut(0);
		}
		
		
		if ( what == WHAT_CONTACT_AUTHORISATION || what == WHAT_IGNORE ) { //Auth
			// The entry is removed whatever the status; on failure control falls through to the
			// generic error at the end.
			ContactPendingResponse contactEntry = (ContactPendingResponse) mPendingContacts.remove(messageIdLong);
			if (statusCode == CODE_OK)
			{
			    if (contactEntry != null) {
			        jswitch.notifyContactDetailsReceived(contactEntry.getContact());
			    }
			    return;
			}
		}

		if ( what == WHAT_DEST_QUERY && statusCode == CODE_NOT_ALLOWED ) {
			// The message may be null if none was registered, and it is still passed on; an error
			// is also raised below.
			MessageSendProgress messageProgress = (MessageSendProgress) outgoingMessages.remove(messageIdLong);
			MessageData message = null;
			if ( messageProgress != null ) {
				message = messageProgress.getMessage();
			}
			jswitch.notifyMessageSendFailed(message);
		}

		if (statusCode != CODE_OK && statusCode != CODE_DELIVERED)
		{
			// Any non-success status that reaches this point is reported, including the auth,
			// ignore and destination-query failures above.
			ErrorMessageController.fireError(NorverexError.newWhatError(what, statusCode ) );
		}
	}

	/**
	 * Each tracked message is reported as failed before the tables are emptied; pending custom
	 * interpreters are dropped without being called.
	 */
	public void clearOutgoingMessages() {
		Enumeration e = outgoingMessages.elements();
		while (e.hasMoreElements()) {
			MessageSendProgress messageProgress = (MessageSendProgress) e.nextElement();
			MessageData message = messageProgress.getMessage();
			jswitch.notifyMessageSendFailed(message);
		}
		outgoingMessages.clear();
        mPendingContacts.clear();
        mGroupNames.clear();
        mCustomInterpreters.clear();
	}

	public void registerOutgoingMessage(long packetId, MessageData aMessage, int aPacketNumber, int aTotalPackets) {
		// Null messages and negative ids are ignored; registering an id again replaces its earlier
		// entry.
		if (aMessage == null || packetId < 0) {
			return;
		}

		MessageSendProgress messageProgress = new MessageSendProgress(aMessage, aPacketNumber, aTotalPackets);

		outgoingMessages.put(new Long(packetId), messageProgress);
	}

	public void registerInvitingContact(ContactData aContact, long aPacketId) {
		registerContactForPacket(WHAT_CONTACT_AUTHORISATION, aContact, aPacketId);
	}
	
	public void registerBlockingContact(ContactData aContact, long aPacketId)
	{
	    registerContactForPacket(WHAT_IGNORE, aContact, aPacketId);
	}


	/**
	 * Records which contact a packet concerns so a successful response can pass that contact to
	 * notifyContactDetailsReceived.
	 */
	private void registerContactForPacket(int aWhat, ContactData aContact, long aPacketId) {
		if (aPacketId < 0 || aContact == null) {
			return;
		}


		ContactPendingResponse newPendingContact = new ContactPendingResponse(aWhat, aContact);
		boolean bFound = false;
		
		//check if response is already pending - search for it linearly
		synchronized (mPendingContacts)
		{
    		// Linear scan over values, stopping at the first pending entry with the same what code
    		// and an equal contact.
    		for (Enumeration contacts = mPendingContacts.elements();contacts.hasMoreElements() && !bFound;) 
    		{
    			Object contactPending = contacts.nextElement();
    			if (newPendingContact.equals(contactPending)) {
    				bFound = true;
    			}
    		}
    		
    		// A duplicate leaves the new packet id unrecorded, so its response finds no contact
    		// and sends no contact notification.
    		if ( !bFound ) {
    			mPendingContacts.put(new Long(aPacketId), newPendingContact);
    		}
		}
	}

	/**
	 * Holds a message with the packet number and total that notifyMessagePacketSent receives on
	 * success.
	 */
	private class MessageSendProgress {
		final MessageData mMessage;
		final int mTotalPackets;
		final int mPacketNumber;

		public MessageSendProgress(MessageData aMessage, int aPacketNumber, int aTotalPackets) {
			mMessage = aMessage;
			mTotalPackets = aTotalPackets;
			mPacketNumber = aPacketNumber;
		}

		public MessageData getMessage() {
			return mMessage;
		}

		public int getTotalPackets() {
			return mTotalPackets;
		}

		public int getPacketNumber() {
			return mPacketNumber;
		}
	}

	/**
	 * Must be called before responses are interpreted, since most branches of onResponse call the
	 * connection.
	 */
	public void setJSwitch(JSwitchConnection jswitch) {
		this.jswitch = jswitch;

	}

	/**
	 * @param groupName
     *            must be the group name last sent to the server. Server uses group id.
     * @param packetId
     *            MUST be the same packet id that was sent to the server in the
     *            subscribe request.
     */
    public void registerGroupName(String groupName, long packetId)
    {
        // Null or empty names and negative ids are ignored; an existing entry for the same id is
        // replaced.
        if ( groupName != null && groupName.length() > 0 && packetId >= 0)
        {
            Long packetIdAsLong = new Long(packetId);
            mGroupNames.put(packetIdAsLong, groupName);
        }
    }

	/**
	 * Pending contact operation, compared by what code and contact during the duplicate scan in
	 * registerContactForPacket.
	 */
	private class ContactPendingResponse {
		private final int mWhatCode;
		private final ContactData mContact;

		public ContactPendingResponse(int aWhat, ContactData aContact) {
			mWhatCode = aWhat;
			mContact = aContact;
		}

		public ContactData getContact() {
			return mContact;
		}

		public boolean equals(Object obj) {
			boolean lReturn = false;
			if (obj != null && obj instanceof ContactPendingResponse) {
				ContactPendingResponse lCompared = (ContactPendingResponse) obj;
				// mContact is never null here because registerContactForPacket rejects a null
				// contact.
				lReturn = (lCompared.mWhatCode == mWhatCode && lCompared.mContact.equals(mContact));
			}
			return lReturn;
		}
	}

	public void registerCustomInterpreter(long aPacketId, ICustomInterpreter aInterpreter) {
		// Unlike the other register methods, negative packet ids are accepted; a second
		// registration for an id replaces the first.
		if (aInterpreter == null) {
			return;
		}
		
		synchronized( mCustomInterpreters )
		{
			mCustomInterpreters.put(new Long(aPacketId), aInterpreter);
		}
	}
}
