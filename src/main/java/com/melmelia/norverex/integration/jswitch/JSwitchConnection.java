/*
 * Implements the client side of a text-command packet protocol. It builds packets with a command,
 * headers and an optional body for contacts, bridges, groups, messages, location and profiles, and
 * hands them to a connector. Packets from the server are turned into calls on static listener
 * tables. A small state machine of five states gates almost every send and receive. Sign-in runs
 * LOGON, then AUTH, then SUB PROFILE, and sometimes a MESG STORED round, before the state reaches
 * connected. Packets that expect a reply wait in a table keyed by message id until a RESP arrives,
 * and a ResponseInterpreter maps each reply to the registration made before the send.
 */
package com.melmelia.norverex.integration.jswitch;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.AccessControlConstants;
import com.melmelia.norverex.constants.ContactStateConstants;
import com.melmelia.norverex.constants.ExtendedProfileConstants;
import com.melmelia.norverex.constants.GroupAdminConstants;
import com.melmelia.norverex.constants.HandshakeConstants;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.constants.NorverexError;
import com.melmelia.norverex.controller.AvatarController;
import com.melmelia.norverex.controller.BridgeController;
import com.melmelia.norverex.controller.ErrorMessageController;
import com.melmelia.norverex.controller.GroupController;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.controller.NorverexControllers;
import com.melmelia.norverex.integration.BridgeIntegrationListener;
import com.melmelia.norverex.integration.ContactIntegrationListener;
import com.melmelia.norverex.integration.GroupIntegrationListener;
import com.melmelia.norverex.integration.HandshakeListener;
import com.melmelia.norverex.integration.LocationIntegrationListener;
import com.melmelia.norverex.integration.LoginListener;
import com.melmelia.norverex.integration.MapData;
import com.melmelia.norverex.integration.MessageSink;
import com.melmelia.norverex.integration.UrlResponseListener;
import com.melmelia.norverex.integration.jswitch.packet.Packet;
import com.melmelia.norverex.integration.jswitch.packet.PacketFactory;
import com.melmelia.norverex.location.CellInfo;
import com.melmelia.norverex.location.GPSInfo;
import com.melmelia.norverex.location.IsoCountry;
import com.melmelia.norverex.main.connectors.HttpResponse;
import com.melmelia.norverex.main.connectors.HttpViaNorverexConnector;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.bridge.BridgeField;
import com.melmelia.norverex.model.bridge.BridgeFieldType;
import com.melmelia.norverex.model.bridge.BridgeType;
import com.melmelia.norverex.model.contact.ContactCollection;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.contact.ContactExtendedProfile;
import com.melmelia.norverex.model.contact.Location;
import com.melmelia.norverex.model.contact.LocationAccessControl;
import com.melmelia.norverex.model.group.GroupContactsCollection;
import com.melmelia.norverex.model.group.GroupData;
import com.melmelia.norverex.model.message.MessageData;
import com.melmelia.norverex.util.AppVersion;
import com.melmelia.norverex.util.ArrayUtil;
import com.melmelia.norverex.util.ByteBufferArray;
import com.melmelia.norverex.util.IDUtil;
import com.melmelia.norverex.util.MemoryMonitor;
import com.melmelia.norverex.util.StringUtil;
import com.melmelia.norverex.util.TimeUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One object serves both directions: the send... methods build outgoing packets, and the on...
 * methods take packets already parsed from the server. Fields such as connector, packetFactory and
 * the providers are dereferenced without null checks, so their setters must run before any send or
 * receive method is used.
 */
public class JSwitchConnection implements ClientFacingJSwitch, ServerFacingJSwitch, ProtocolConstants
{
	private static final String TAG = "JSwitchConnection";
	
	/**
	 * The states are plain ints read and written only through the synchronized getState and
	 * setState. Each read therefore sees the latest write, but a state check followed by a send is
	 * not atomic as a whole.
	 */
	private static final int STATE_DISCONNECTED = 1;
	private static final int STATE_SIGNING_IN = 2;
	private static final int STATE_STORED_MESG = 3;
	private static final int STATE_RECONNECTING = 4;
	private static final int STATE_CONNECTED = 5;

	/**
	 * Sent as CLIENT-VERSION in every LOGON packet, and compared in onAuth against the version the
	 * server reports, to decide whether to announce an update.
	 */
	private final String currentVersion;

	/**
	 * Holds only one of the values accepted by setVersionData. buildLoginPacket falls back to
	 * "generic" while this is still null.
	 */
	private String versionData;
	/**
	 * Correlates RESP packets with what was sent. The inviting contacts, blocked contacts, group
	 * names, outgoing message parts and custom interpreters registered before a send are looked up
	 * when onResponse passes it the status code.
	 */
	private final ResponseInterpreter responseIntegrationListener = new ResponseInterpreter();

	private PacketFactory packetFactory;
	private NorverexConnector connector;

	private String appType;
	private String operator;
	private String appIdentifier;

	private BridgeProvider bridgeProvider;
	private ContactCollection mContactProvider;
	private GroupController groupController;

	/**
	 * Static, so it is shared by every instance in the process. It maps the Long MESG-ID of each
	 * sent packet to the packet itself, is emptied when the connection is lost, and is replayed by
	 * resendPackets after a resumed session.
	 */
	private static final Hashtable unacknowledgedPackets = new Hashtable();

	/**
	 * This table and the six below it are static and map each listener to itself. Registering the
	 * same listener twice therefore keeps a single entry, and registrations outlive any one
	 * instance because this class never removes them.
	 */
	private static final Hashtable bridgeIntegrationListeners = new Hashtable();
	private static final Hashtable loginListeners = new Hashtable();
	private static final Hashtable contactIntegrationListeners = new Hashtable();
	private static final Hashtable mGroupIntegrationListeners = new Hashtable();
	private static final Hashtable mMessageSinks = new Hashtable();
	private static final Hashtable handshakeListeners = new Hashtable();
	private static final Hashtable locationAclListeners = new Hashtable();
	/**
	 * Maps the Long MESG-ID of a URL or URL QUERY packet to its listener. The entry is removed
	 * when the reply is delivered, so each listener fires at most once.
	 */
	private static final Hashtable proxiedHttpListeners = new Hashtable();
	/**
	 * Maps the queried contact id to its listener, so a second query for the same id replaces the
	 * first listener before either reply arrives.
	 */
	private static final Hashtable subProfileQueryListeners = new Hashtable();

	/** Contact whose private message history was last requested, -1 if none. */
	private long mHistoryContactId = -1;
	/**
	 * Starts disconnected; only sendSignInRequest and connectionReestablished move it out of this
	 * state.
	 */
	private int state = STATE_DISCONNECTED;
	private String mUsername;
	private String mPassword;
	/**
	 * The value -1 means there is no session to resume. It is set from the SUB PROFILE data map
	 * and reset by onSessionEnded. A real id makes sendSignInRequest try to reconnect, and it is
	 * required before MESG STORED or a ping is sent.
	 */
	private long mSubscriberId = -1;
	/**
	 * The online status requested at sign-in. It is reused for the AUTH reply and passed to every
	 * logon-success notification.
	 */
	private OnlineConstants.OnlineStatus mStatus;
	/**
	 * This flag and bridgeSpamFilterEnabled only change the CAPABILITIES value of the next LOGON
	 * packet; they are set by sendSignInRequest.
	 */
	private boolean spamFilterEnabled = false;
	private boolean bridgeSpamFilterEnabled = false;
	private boolean supportsAdverts = false;
	/**
	 * When set, it adds a capability bit at login and also sends a NOTIFY update after a bridge is
	 * enabled and after sign-in completes.
	 */
	private boolean mTinyPushEnabled = false;
	private boolean mCompressionEnabled = false;

	/**
	 * Captured once in the constructor; sendBridgeEnabled and checkFacebookAuthorisationKey fetch
	 * the controller again instead of using this field.
	 */
	private final MyAccountController myAccount;

	/**
	 * When false, incoming image and audio messages are dropped, and login adds
	 * CAPS_MEDIA_AS_LINK.
	 */
	private final boolean isMultimediaEnabled;

	// SECURITY
	private com.melmelia.norverex.security.SecurityManager mSecurityManager;

	/**
	 * The body of the message most recently passed to sendMessage. Each call overwrites it and
	 * only reads it inside its own packet loop.
	 */
	private byte[] messageBytes;

	// Cached location data.
	private CellInfo[] mCachedCellInfo;
	/**
	 * Together with mCachedCellInfo, this is the last location sent. sendMyLocationAccessControl
	 * replays it, and clearCachedLocationData empties it on sign-out, ghosting, connection loss
	 * and when location is disabled.
	 */
	private GPSInfo mCachedGPSInfo;
	private String mCachedCountry;
	private String mCachedArea;
	
	/**
	 * Hands this instance to the interpreter so its callbacks can reach the notify methods, and
	 * reads the account controller once. Everything else is injected later through setters.
	 */
	public JSwitchConnection(final String pCurrentVersion, final boolean pIsMultimediaEnabled, boolean aSupportsAdverts)
	{
		currentVersion = pCurrentVersion;
		isMultimediaEnabled = pIsMultimediaEnabled;
		supportsAdverts = aSupportsAdverts;
		
		responseIntegrationListener.setJSwitch(this);

		myAccount = NorverexControllers.getMyAccountController();
	}

	/**
	 * With a known subscriber id, the first sendSignInRequest goes to the reconnecting state and
	 * tries to resume the session instead of starting a new one.
	 */
	public JSwitchConnection(final String pCurrentVersion, final boolean pIsMultimediaEnabled, final boolean pSupportsAdverts, final long pSubID)
	{
		this(pCurrentVersion, pIsMultimediaEnabled, pSupportsAdverts);

		mSubscriberId = pSubID;
	}

	/**
	 * Listeners hear signedOut only when the connector still reports a live connection. The state
	 * becomes disconnected before the socket is closed, so packets handled during the close see
	 * that state. Any exception from close is swallowed.
	 */
	public void closeConnection()
	{
		if (connector.isConnected())
		{
			notifySignOut();
		}

		setState(STATE_DISCONNECTED);

		try
		{
			connector.close();
		} catch (Exception e)
		{
		}
	}

	public void setStoredLoginCredentials(final String pUsername, final String pPassword)
	{
	}

	/**
	 * setState and getState share the lock on this object, which is the only synchronization
	 * around the state field.
	 */
	private synchronized void setState(int value)
	{
		state = value;
	}

	private synchronized int getState()
	{
		return state;
	}

	/**
	 * The flag is only read later: by buildLoginPacket, by sendBridgeEnabled and when onSubProfile
	 * finishes sign-in. Changing it mid-session does not change the capabilities already sent.
	 */
	public void setTinyPushEnabled(boolean value)
	{
		mTinyPushEnabled = value;
	}

	/**
	 * If the contact provider already holds a temporary contact for this id and bridge, that one
	 * is returned unchanged, so aNickname only names new contacts. The caller must store the
	 * result itself.
	 */
	protected ContactData createTempContact(long contactId, Bridge bridge, String aNickname)
	{
		ContactData contactData = mContactProvider.getTempContact(contactId, bridge.getId());

		if (contactData == null)
		{
			contactData = new ContactData(contactId, bridge);
			contactData.setNickName(aNickname);
		}

		return contactData;
	}

	/**
	 * Common base for both bridge invite replies. Accepting adds ACCEPTED=1; declining sends the
	 * packet without that header.
	 */
	private Packet buildStandardBridgeInviteReply(long pBridgeID, long pContactID)
	{
		final Packet packet = packetFactory.getNewPacketInstance(true);
		packet.setCommand("BRIDGE CONTACT ADD RESP");
		packet.setHeader("BRIDGE-ID", pBridgeID);
		packet.setHeader("RESPONSE-ID", pContactID);

		return packet;
	}

	/**
	 * A bridge id of zero or less gives a personal contact; callers pass -1 for that. For example,
	 * (42, -1) gives personal contact 42, while (42, 7) gives contact 42 on a placeholder Bridge
	 * carrying only id 7.
	 */
	private ContactData createContactContainer(final long aContactId, final long aBridgeId)
	{
		ContactData contact;
		if (aBridgeId <= 0)
		{
			contact = new ContactData(aContactId);
		} else
		{
			contact = new ContactData(aContactId, new Bridge(aBridgeId));
		}

		return contact;
	}

	/**
	 * Unlike the decline, this is sent in any state except disconnected. The contact is registered
	 * as normal against the next message id, so the interpreter can report it when the reply
	 * arrives.
	 */
	public void sendAcceptBridgeContactInvitation(final long pContactID, final long pBridgeID)
	{
		if (getState() != STATE_DISCONNECTED)
		{
			ContactData contactData = createContactContainer(pContactID, pBridgeID);
			contactData.setState(ContactStateConstants.STATE_NORMAL);

			// The id is read from the factory before getNewPacketInstance is called, which ties
			// this registration to the packet built right after it.
			responseIntegrationListener.registerInvitingContact(contactData, packetFactory.getNextMessageId());

			final Packet packet = buildStandardBridgeInviteReply(pBridgeID, pContactID);
			// This header is the only difference from the decline packet built from the same
			// helper.
			packet.setHeader("ACCEPTED", 1L);
			registerAckPacket(packet);

			connector.send(packet);
		}
	}

	/**
	 * Sent only while fully connected. The contact is registered as declined so the reply can
	 * report that state.
	 */
	public void sendDeclineBridgeContactInvitation(final long pContactID, final long pBridgeID)
	{
		if (getState() == STATE_CONNECTED)
		{
			ContactData contactData = createContactContainer(pContactID, pBridgeID);
			contactData.setState(ContactStateConstants.STATE_DECLINED);

			responseIntegrationListener.registerInvitingContact(contactData, packetFactory.getNextMessageId());

			final Packet packet = buildStandardBridgeInviteReply(pBridgeID, pContactID);
			registerAckPacket(packet);

			connector.send(packet);
		}

	}

	/**
	 * The ID header carries the nickname, not a numeric id. getBytes uses the platform default
	 * charset for the invite text.
	 */
	public void sendAddBridgeContact(final long pBridgeID, final String pNickname, final String pInviteMessage)
	{
		if (getState() == STATE_CONNECTED)
		{
			final Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("BRIDGE CONTACT ADD");
			packet.setHeader("BRIDGE-ID", pBridgeID);
			packet.setHeader("ID", pNickname);

			// A null or empty invite is replaced by fixed text, so this packet always has a body.
			if (pInviteMessage != null && pInviteMessage.length() > 0)
			{
				packet.setBody(pInviteMessage.getBytes());
			} else
			{
				String msg = "This user wants to add you as a contact.";
				packet.setBody(msg.getBytes());
			}

			registerAckPacket(packet);

			connector.send(packet);
		}

	}

	/**
	 * Runs in any state except disconnected, so it can also fire during sign-in. The contact is
	 * marked personal and normal before the reply comes back.
	 */
	public void sendAcceptContactInvitation(final long contactID)
	{
		Log.d(TAG, "sendAcceptContactInvitation:" + contactID);
		
		if (getState() == JSwitchConnection.STATE_DISCONNECTED)
		{
			Log.w(TAG, "failed to sendAcceptContactInvitation() - disconnected");
		}
		else 
		{
			// A bridge id of -1 makes this a personal contact container.
			ContactData contactData = createContactContainer(contactID, -1);
			contactData.setState(ContactStateConstants.STATE_NORMAL);
			contactData.setPersonalContact(true);
	
			responseIntegrationListener.registerInvitingContact(contactData, packetFactory.getNextMessageId());
	
			final Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("CONTACT ADD RESP");
			packet.setHeader("SOURCE-ID", contactID);
			packet.setHeader("ACCEPTED", 1L);
			registerAckPacket(packet);
	
			connector.send(packet);
		}

	}

	/**
	 * Only when connected. Marking the contact declined and not personal lets the reply processing
	 * report it that way.
	 */
	public void sendDeclineContactInvitation(final long contactID)
	{
		if (getState() == STATE_CONNECTED)
		{
			ContactData contactData = createContactContainer(contactID, -1);
			contactData.setState(ContactStateConstants.STATE_DECLINED);
			contactData.setPersonalContact(false);
	
			responseIntegrationListener.registerInvitingContact(contactData, packetFactory.getNextMessageId());
	
			final Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("CONTACT ADD RESP");
			packet.setHeader("SOURCE-ID", contactID);
			registerAckPacket(packet);
	
			connector.send(packet);
		}
	}

	/**
	 * Adds by numeric id through TARGET-ID. The overload below adds by user name through NAME, and
	 * both fall back to the same fixed invite text.
	 */
	public void sendAddPersonalContact(long contactID, final String inviteMsg)
	{
		Log.d(TAG, "sendAddPersonalContact - " + contactID + "," + inviteMsg);
		
		if (getState() != STATE_CONNECTED)
		{
			Log.e(TAG, "failed sendAddPersonalContact - not connected state");
		}
		else
		{
			final Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("CONTACT ADD");
			packet.setHeader("TARGET-ID", contactID);
	
			if (inviteMsg != null && inviteMsg.length() > 0)
			{
				packet.setBody(inviteMsg.getBytes());
			} else
			{
				final String msg = "This user wants to add you as a contact.";
				packet.setBody(msg.getBytes());
			}
	
			registerAckPacket(packet);
			connector.send(packet);
		}
	}

	/**
	 * Same flow as the id overload; the server resolves the name given in the NAME header.
	 */
	public void sendAddPersonalContact(String contactUserName, final String inviteMsg)
	{
		Log.d(TAG, "sendAddPersonalContact - " + contactUserName + "," + inviteMsg);
		
		if (getState() != JSwitchConnection.STATE_CONNECTED)
		{
			Log.e(TAG, "failed to sendAddPersonalContact - not connected state");
		}
		else
		{
			final Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("CONTACT ADD");
			packet.setHeader("NAME", contactUserName);
	
			if (inviteMsg != null && inviteMsg.length() > 0)
			{
				packet.setBody(inviteMsg.getBytes());
			} else
			{
				final String msg = "This user wants to add you as a contact.";
				packet.setBody(msg.getBytes());
			}
	
			registerAckPacket(packet);
			connector.send(packet);
		}
	}

	/**
	 * Builds a GROUP ADMIN packet without an ACTION header. sendGroupMemberAdminAction builds its
	 * own packet inline with the action added.
	 */
	protected Packet buildGroupAdminActionPacket(final long contactID, final long groupID)
	{
		final Packet packet = packetFactory.getNewPacketInstance(true);
		packet.setCommand("GROUP ADMIN");
		packet.setHeader("GROUP-ID", groupID);
		packet.setHeader("TARGET-ID", contactID);

		return packet;
	}

	public void sendGroupMemberAdminAction(final long contactID, final long groupID, final GroupAdminConstants.GroupAdminStatus aAction)
	{
		if (getState() == STATE_CONNECTED)
		{
			final Packet finalPacket = packetFactory.getNewPacketInstance(true);
			finalPacket.setCommand("GROUP ADMIN");
			finalPacket.setHeader("GROUP-ID", groupID);
			finalPacket.setHeader("TARGET-ID", contactID);
			// The action travels as the enum's server value, and onGroupAdmin maps the same number
			// back through GroupAdminConstants.get.
			finalPacket.setHeader("ACTION", aAction.getServerValue());
			registerAckPacket(finalPacket);

			connector.send(finalPacket);
		}
	}

	/**
	 * Returns true only when connected and the packet has gone to the connector. PRIVATE=T is
	 * always set; unblocking sends the same packet plus REMOVE=T.
	 */
	public boolean sendBlockContact(final long contactId)
	{
		boolean sent = false;

		if (getState() == STATE_CONNECTED)
		{
			ContactData contactData = createContactContainer(contactId, -1L);
			contactData.setBlocked(true);

			// Registered so the reply can apply the blocked flag to the contact container.
			responseIntegrationListener.registerBlockingContact(contactData, packetFactory.getNextMessageId());

			final Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("IGNORE");
			packet.setHeader("TARGET-ID", contactId);
			packet.setHeader("PRIVATE", "T");
			registerAckPacket(packet);

			connector.send(packet);

			sent = true;
		}

		return sent;
	}

	public boolean sendUnBlockContact(final long contactId)
	{
		boolean sent = false;

		if (getState() == STATE_CONNECTED)
		{
			ContactData contactData = createContactContainer(contactId, -1L);
			contactData.setBlocked(false);

			responseIntegrationListener.registerBlockingContact(contactData, packetFactory.getNextMessageId());

			final Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("IGNORE");
			packet.setHeader("TARGET-ID", contactId);
			packet.setHeader("PRIVATE", "T");
			packet.setHeader("REMOVE", "T");
			registerAckPacket(packet);

			connector.send(packet);

			sent = true;
		}

		return sent;
	}

	/**
	 * BRIDGE UPDATE with only a BRIDGE-ID asks for removal. Listeners hear bridgeRemoved only when
	 * an OK reply with WHAT_BRI arrives for the id taken first.
	 */
	public void sendDeleteBridge(final long pBridgeID)
	{
		if (getState() == STATE_CONNECTED)
		{
			final long messageId = packetFactory.getNextMessageId();

			final Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("BRIDGE UPDATE");
			packet.setHeader("BRIDGE-ID", pBridgeID);
			registerAckPacket(packet);

			connector.send(packet);

			// Returns true only for an OK WHAT_BRI reply, after notifying listeners; any other
			// combination returns false.
			ResponseInterpreter.ICustomInterpreter interpreter = new ResponseInterpreter.ICustomInterpreter()
			{
				public boolean onResponse(Packet aSentPacket, int what, int statusCode)
				{
					if (what == ResponseInterpreter.WHAT_BRI && statusCode == ResponseInterpreter.CODE_OK)
					{
						notifyBridgeRemoved(pBridgeID);

						return true;
					}

					return false;
				}
			};
			responseIntegrationListener.registerCustomInterpreter(messageId, interpreter);
		}
	}

	/**
	 * The removal is a CONTACT UPDATE with REMOVE=1. The interpreter is registered before the
	 * send, and on an OK WHAT_UPDATE_CONTACT reply it reports groupContactRemoved with a null
	 * group.
	 */
	public void sendDeletePersonalContact(final long contactId)
	{
		if (getState() == STATE_CONNECTED)
		{
			final long messageId = packetFactory.getNextMessageId();

			final Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("CONTACT UPDATE");
			packet.setHeader("CONTACT-ID", contactId);
			packet.setHeader("REMOVE", "1");
			registerAckPacket(packet);

			ResponseInterpreter.ICustomInterpreter interpreter = new ResponseInterpreter.ICustomInterpreter()
			{
				public boolean onResponse(Packet aSentPacket, int what, int statusCode)
				{
					if (what == ResponseInterpreter.WHAT_UPDATE_CONTACT && statusCode == ResponseInterpreter.CODE_OK)
					{
						notifyGroupContactRemoved(null, contactId);

						return true;
					}

					return false;
				}
			};
			responseIntegrationListener.registerCustomInterpreter(messageId, interpreter);

			connector.send(packet);

		}
	}

	/**
	 * Throws RuntimeException whenever connected; in every other state it does nothing.
	 */
	public void sendInviteContactsToGroup(final long groupID, final long[] contactsMissing, final String invitationalMessage) throws NullPointerException
	{
		if (getState() == STATE_CONNECTED)
		{
			throw new RuntimeException("Inviting Contacts to Groups is not supported.");
		}

	}

	/**
	 * The group name is registered against the next message id so the reply can be linked to the
	 * requested name. An empty or null description is sent as "Chat group".
	 */
	public void sendGroupCreate(final String aGroupName, final String aGroupDescription)
	{
		if (getState() == STATE_CONNECTED)
		{
			responseIntegrationListener.registerGroupName(aGroupName, packetFactory.getNextMessageId());

			Packet createGroupPacket = packetFactory.getNewPacketInstance(true);
			createGroupPacket.setCommand("GROUP CREATE");

			if (aGroupDescription != null && aGroupDescription.length() > 0)
			{
				createGroupPacket.setHeader("DESC", aGroupDescription);
			} else
			{
				createGroupPacket.setHeader("DESC", "Chat group");
			}
			createGroupPacket.setHeader("NAME", aGroupName);
			registerAckPacket(createGroupPacket);

			connector.send(createGroupPacket);
		}
	}

	/**
	 * Joins by name without a password; the reply is tied to the name the same way as group
	 * creation.
	 */
	public void sendGroupJoinRequest(final String aGroupName) 
	{
		if (getState() == STATE_CONNECTED)
		{
			responseIntegrationListener.registerGroupName(aGroupName, packetFactory.getNextMessageId());

			Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("GROUP SUBSCRIBE");
			packet.setHeader("NAME", aGroupName);
			registerAckPacket(packet);

			connector.send(packet);
		}
	}

	/**
	 * The password goes in the body as platform-default bytes, so pPassword must not be null.
	 */
	public void sendGroupJoinRequest(final String pName, final String pPassword)
	{
		if (getState() == STATE_CONNECTED)
		{
			responseIntegrationListener.registerGroupName(pName, packetFactory.getNextMessageId());

			Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("GROUP SUBSCRIBE");
			packet.setHeader("NAME", pName);
			packet.setBody(pPassword.getBytes());
			registerAckPacket(packet);

			connector.send(packet);
		}
	}

	/**
	 * Listeners hear onGroupLeft only after an OK WHAT_UNSUB_GROUP reply, not when the request is
	 * sent.
	 */
	public void sendGroupLeft(final long pGroupID)
	{
		if (getState() == STATE_CONNECTED)
		{
			final long messageId = packetFactory.getNextMessageId();

			Packet leavePacket = packetFactory.getNewPacketInstance(true);
			leavePacket.setCommand("GROUP UNSUB");
			leavePacket.setHeader("GROUP-ID", pGroupID);
			registerAckPacket(leavePacket);

			ResponseInterpreter.ICustomInterpreter listener = new ResponseInterpreter.ICustomInterpreter()
			{
				public boolean onResponse(Packet aSentPacket, int what, int statusCode)
				{
					if (what == ResponseInterpreter.WHAT_UNSUB_GROUP && statusCode == ResponseInterpreter.CODE_OK)
					{
						notifyGroupLeft(pGroupID);
						return true;
					}

					return false;
				}
			};
			responseIntegrationListener.registerCustomInterpreter(messageId, listener);

			connector.send(leavePacket);
		}
	}

	/**
	 * Returns the message id reserved before the packet was built, or -1 when not connected, so
	 * callers can tell a request that was never sent.
	 */
	public long sendBridgeFieldsRequest(final long pBridgeTypeID)
	{
		long messageId = 0;

		if (getState() == STATE_CONNECTED)
		{
			messageId = packetFactory.getNextMessageId();

			Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("BRIDGE REGISTER");
			packet.setHeader("BRIDGE-TYPE", pBridgeTypeID);
			registerAckPacket(packet);

			connector.send(packet);

		} else
		{
			messageId = -1;
		}

		return messageId;
	}

	/**
	 * The group request sends COUNT as a negative number, for example 20 becomes -20, while the
	 * private history request sends it positive. The local time is converted to server time before
	 * formatting.
	 */
	public void sendGroupMessageHistoryRequest(long groupID, int count, double timeStampInMillis)
	{
		if (getState() == STATE_CONNECTED)
		{
			Packet historyPacket = packetFactory.getNewPacketInstance(true);
			historyPacket.setCommand("MESG HIST");
			historyPacket.setHeader("COUNT", -1L * count);
			historyPacket.setHeader("SOURCE-ID", groupID);
			historyPacket.setHeader("FROM-GROUP", TimeUtil.toTimestampFormat(TimeUtil.calculateServerTime(timeStampInMillis)));
			registerAckPacket(historyPacket);

			connector.send(historyPacket);
		}
	}

	/**
	 * Records the contact so onMesg can attribute HIST packets to it. The record stays until
	 * notifyEndOfMessageStored resets it.
	 */
	public void sendPersonalMessageHistoryRequest(long contactId, int numberOfMessages, double timeStampInMillis)
	{
		if (getState() == STATE_CONNECTED)
		{
			Packet mesgPacket = packetFactory.getNewPacketInstance(true);
			mesgPacket.setCommand("MESG HIST");
			mesgPacket.setHeader("COUNT", numberOfMessages);
			mesgPacket.setHeader("SOURCE-ID", contactId);
			mesgPacket.setHeader("FROM-PRIVATE", TimeUtil.toTimestampFormat(TimeUtil.calculateServerTime(timeStampInMillis)));
			mesgPacket.setHeader("SOURCE-ID", contactId);

			registerAckPacket(mesgPacket);

			connector.send(mesgPacket);

			mHistoryContactId = contactId;
		}
	}

	/**
	 * Sends the message split into packets of at most 512 bytes. Listeners are
	 * notified if the message can not be sent because we are not connected.
	 */
	public void sendMessage(final MessageData pMessageData)
	{
		// When not connected, the sinks get onMessageSendFailed and nothing is queued or
		// registered.
		if (getState() != STATE_CONNECTED)
		{
			notifyMessageSendFailed(pMessageData);
		} else
		{
			Contactable targetContact = pMessageData.getTargetContact();
			this.messageBytes = pMessageData.getMessageBytes();

			// Id of the first packet, used to correlate the remaining packets.
			long firstMessageId = packetFactory.getNextMessageId();

			// Packet indices are 1-based; the last index equals totalNumberOfPackets.
			int packetIndex = 1;
			boolean lastPacket = false;
			// Ceiling division. With a 512-byte limit, a 1100-byte message gives 1100/512 = 2 with
			// remainder 76, so 3 packets. An empty message gives 0 packets: the loop never runs
			// and no failure is reported.
			int totalNumberOfPackets = messageBytes.length / Packet.MAX_BYTES_PER_PACKET;

			if (messageBytes.length % Packet.MAX_BYTES_PER_PACKET > 0)
			{
				totalNumberOfPackets++;
			}

			// If the message is marked failed between packets, the remaining packets are not sent.
			while (packetIndex <= totalNumberOfPackets && !pMessageData.hasFailedToSend())
			{
				if (packetIndex == totalNumberOfPackets)
				{
					lastPacket = true;
				} else
				{
					lastPacket = false;
				}

				// Each part gets its own id, registered with its index and the total, so a reply
				// for any part can be tied to the message.
				final long messageId = packetFactory.getNextMessageId();

				final Packet packet = packetFactory.getNewPacketInstance(true);

				long targetId = pMessageData.getTargetId();

				// Bridged contacts and chat-session groups go out as BRIDGE MESG with the owning
				// bridge id. Everything else is a native MESG.
				if ((targetContact.isBridgedContact()) || (targetContact.isChatSessionGroup()))
				{
					packet.setCommand("BRIDGE MESG");
					long bridgeId = 0;
					if (targetContact.isBridgedContact())
					{
						// The casts follow the checks: a bridged target is treated as ContactData,
						// and a chat-session group as GroupData.
						ContactData targetBridgedContact = (ContactData) targetContact;
						bridgeId = targetBridgedContact.getBridge().getId();
						packet.setHeader("TARGET-TYPE", "0"); // "0" == individual target
						packet.setHeader("MESG-TARGET", "0"); // "0" == individual target
					} else
					{
						GroupData targetBridgedGroup = (GroupData) targetContact;
						bridgeId = targetBridgedGroup.getBridgeId();
						packet.setHeader("TARGET-TYPE", "1"); // "1" == group target
					}

					packet.setHeader("BRIDGE-ID", bridgeId);
					packet.setHeader("TARGET-ID", targetId);

				} else
				{
					// SESSION-START=T is set on every native packet, not only the first.
					packet.setCommand("MESG");
					packet.setHeader("SESSION-START", "T");
					packet.setHeader("TARGET-ID", targetId);
				}

				packet.setHeader("CONTENT-TYPE", pMessageData.getContentType());

				if (lastPacket == true)
				{
					packet.setHeader("LAST", "T");
				}

				responseIntegrationListener.registerOutgoingMessage(messageId, pMessageData, packetIndex, totalNumberOfPackets);

				// Only later packets carry CORRELATION-ID, pointing back to the id reserved before
				// the loop. The first packet carries TOTAL-LENGTH instead.
				if (packetIndex > 1)
				{
					packet.setHeader("CORRELATION-ID", firstMessageId);
				} else
				{
					// Only the first packet carries the total length.
					packet.setHeader("TOTAL-LENGTH", messageBytes.length);
				}

				// Bridged contacts already got MESG-TARGET above. Here groups get "1" and
				// individuals "0".
				if (!targetContact.isBridgedContact())
				{
					packet.setHeader("MESG-TARGET", targetContact.isGroup() ? "1" : "0"); // "0" == individual target
				}

				// For packet 3 of the 1100-byte example: start = 2*512 = 1024 and end = min(1100,
				// 1536) = 1100, so the body is the last 76 bytes.
				int bodyStartPosition = (packetIndex - 1) * Packet.MAX_BYTES_PER_PACKET;

				final int bodyEndPosition =  Math.min(messageBytes.length, bodyStartPosition + Packet.MAX_BYTES_PER_PACKET);


				packet.setBody(messageBytes, bodyStartPosition, bodyEndPosition - bodyStartPosition);

				registerAckPacket(packet);

				connector.send(packet);

				packetIndex++;
			}

		}
	}

	/**
	 * Sets the presence of one bridge account by sending the enum's server value.
	 */
	public void sendBridgePresence(final long bridgeId, final OnlineConstants.OnlineStatus status)
	{
		if (getState() == STATE_CONNECTED)
		{
			Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("BRIDGE UPDATE");
			packet.setHeader("BRIDGE-ID", bridgeId);
			packet.setHeader("ONLINE-STATUS", status.getServerValue());
			registerAckPacket(packet);

			connector.send(packet);
		}

	}

	/**
	 * Not gated on state. BRIDGE ON is sent with ONLINE-STATUS 1 and LAST 1. Listeners hear
	 * bridgeOn only after an OK WHAT_BRIDGING reply for this id.
	 */
	public void sendBridgeEnabled(final long pBridgeID)
	{
		final long messageId = packetFactory.getNextMessageId();
		final Packet packet = packetFactory.getNewPacketInstance(true);
		packet.setCommand("BRIDGE ON");
		packet.setHeader("BRIDGE-ID", pBridgeID);
		packet.setHeader("ONLINE-STATUS", 1L);
		packet.setHeader("LAST", 1L);

		// A fresh lookup that shadows the field. Only premium accounts get a data-map body,
		// holding an empty checksum_list buffer.
		final MyAccountController myAccount = NorverexControllers.getMyAccountController();
		if ((myAccount != null) && (myAccount.isPremiumAccount()))
		{
			final MapData checkSumList = new MapData();
			checkSumList.add("checksum_list", new ByteBufferArray(new byte[0]));
			packet.setBody(checkSumList.toByteData());
		}

		ResponseInterpreter.ICustomInterpreter interpreter = new ResponseInterpreter.ICustomInterpreter()
		{
			public boolean onResponse(Packet aSentPacket, int what, int statusCode)
			{
				if (what == ResponseInterpreter.WHAT_BRIDGING && statusCode == ResponseInterpreter.CODE_OK)
				{
					notifyBridgeOn(pBridgeID);

					return true;
				}

				return false;
			}
		};
		responseIntegrationListener.registerCustomInterpreter(messageId, interpreter);
		registerAckPacket(packet);

		connector.send(packet);

		// When tiny push is on, a second, separately acknowledged BRIDGE UPDATE with NOTIFY=1
		// follows the enable packet.
		if (mTinyPushEnabled)
		{
			final Packet onNotifyPacket = packetFactory.getNewPacketInstance(true);
			onNotifyPacket.setCommand("BRIDGE UPDATE");
			onNotifyPacket.setHeader("BRIDGE-ID", pBridgeID);
			onNotifyPacket.setHeader("NOTIFY", 1L);
			registerAckPacket(onNotifyPacket);

			connector.send(onNotifyPacket);
		}
	}

	/**
	 * Not gated on state. On an OK WHAT_BRIDGING reply, listeners get bridgeOff with a null
	 * reason, unlike a server-sent BRIDGE OFF, which carries REASON.
	 */
	public void sendBridgeDisabled(final long pBridgeID)
	{
		final long messageId = packetFactory.getNextMessageId();
		final Packet packet = packetFactory.getNewPacketInstance(true);
		packet.setCommand("BRIDGE OFF");
		packet.setHeader("BRIDGE-ID", pBridgeID);

		ResponseInterpreter.ICustomInterpreter interpreter = new ResponseInterpreter.ICustomInterpreter()
		{
			public boolean onResponse(Packet aSentPacket, int what, int statusCode)
			{
				if (what == ResponseInterpreter.WHAT_BRIDGING && statusCode == ResponseInterpreter.CODE_OK)
				{
					notifyBridgeOff(pBridgeID, null);

					return true;
				}

				return false;
			}
		};
		responseIntegrationListener.registerCustomInterpreter(messageId, interpreter);
		registerAckPacket(packet);

		connector.send(packet);
	}

	/**
	 * Carries no bridge id, only the cancel command, and is kept for acknowledgement like other
	 * requests.
	 */
	public void sendBridgeRegisterAbort()
	{
		final Packet packet = packetFactory.getNewPacketInstance(true);
		packet.setCommand("BRIDGE REGISTER CANCEL");
		registerAckPacket(packet);

		connector.send(packet);
	}

	/**
	 * Builds a "user_data.ext" map holding only the fields that differ from their defaults, then
	 * sends it as SUB PROFILE UPDATE. It runs with no state check and is never registered for
	 * acknowledgement, so resendPackets never repeats it.
	 */
	public void sendExtendedProfileUpdate(final ContactExtendedProfile pExtProfile)
	{
		final MapData mapDataToSend = new MapData();
		{
			final MapData extProfileDataMap = new MapData();

			final int spokenLang = pExtProfile.getSpokenLanguage();
			// A spoken language of zero or less is left out.
			if (spokenLang > 0)
			{
				extProfileDataMap.add("lang", String.valueOf(spokenLang));
			}

			// URLs are keyed by position as strings, for example {"a","b"} becomes
			// {"0":"a","1":"b"}. handleDataMapExtendedProfile reads them back in map order.
			final String[] urls = pExtProfile.getUrls();
			if (urls != null)
			{
				final MapData dataMapUrls = new MapData();
				for (int n = 0; n < urls.length; n++)
				{
					dataMapUrls.add(String.valueOf(n), urls[n]);
				}
				extProfileDataMap.add("urls", dataMapUrls);
			}

			final String[] tags = pExtProfile.getTags();
			if (tags != null)
			{
				final MapData dataMapTags = new MapData();
				for (int n = 0; n < tags.length; n++)
				{
					dataMapTags.add(String.valueOf(n), tags[n]);
				}
				extProfileDataMap.add("tags", dataMapTags);
			}

			final Location homeLocation = pExtProfile.getHomeLocation();
			if (homeLocation != null)
			{
				final MapData dataMapLocationHome = new MapData();
				final MapData dataMapLocationLoc = new MapData();

				// The name is only sent when a country is present as well. Coordinates are added
				// only when the location reports geographic coordinates.
				if (homeLocation.getName() != null && homeLocation.getCountry() != null)
				{
					dataMapLocationLoc.add("name", homeLocation.getName());
				}

				if (homeLocation.getCountry() != null)
				{
					dataMapLocationLoc.add("country", homeLocation.getCountry());
				}

				if (homeLocation.hasGeographicCoordinates())
				{
					dataMapLocationLoc.add("lon", String.valueOf(homeLocation.getLon()));
					dataMapLocationLoc.add("lat", String.valueOf(homeLocation.getLat()));
					dataMapLocationLoc.add("accuracy", String.valueOf(homeLocation.getAccuracy()));
				}

				// A home location with neither a country nor coordinates produces an empty loc map
				// and is dropped entirely.
				if (!dataMapLocationLoc.isEmpty())
				{
					dataMapLocationHome.add("loc", dataMapLocationLoc);
					extProfileDataMap.add("home", dataMapLocationHome);
				}
			}

			if (pExtProfile.getFirstName() != null)
			{
				extProfileDataMap.add("name1", pExtProfile.getFirstName());
			}

			if (pExtProfile.getMiddleName() != null)
			{
				extProfileDataMap.add("name2", pExtProfile.getMiddleName());
			}

			if (pExtProfile.getSurname() != null)
			{
				extProfileDataMap.add("name3", pExtProfile.getSurname());
			}

			if (pExtProfile.getAbout() != null)
			{
				extProfileDataMap.add("about", pExtProfile.getAbout());
			}

			final int sex = pExtProfile.getSex();
			final int relationshipStatus = pExtProfile.getRelationshipStatus();
			final int after = pExtProfile.getAfter();
			final int day = pExtProfile.getDobDay();
			final int month = pExtProfile.getDobMonth();
			final int year = pExtProfile.getDobYear();
			final int dobFlag = pExtProfile.getDateOfBirthFlag();

			if (sex != ExtendedProfileConstants.SEX_DEFAULT)
			{
				extProfileDataMap.add("sex", String.valueOf(sex));
			}

			if (relationshipStatus != ExtendedProfileConstants.REL_DEFAULT)
			{
				extProfileDataMap.add("relstatus", String.valueOf(relationshipStatus));
			}

			if (after != ExtendedProfileConstants.AFTER_DEFAULT)
			{
				extProfileDataMap.add("after", String.valueOf(after));
			}

			// The date of birth is all or nothing. For example, day 4 and month 7 with a default
			// year sends none of the three.
			if (day != ExtendedProfileConstants.DOB_DAY_DEFAULT && month != ExtendedProfileConstants.DOB_MONTH_DEFAULT && year != ExtendedProfileConstants.DOB_YEAR_DEFAULT)
			{
				extProfileDataMap.add("dob_d", String.valueOf(day));
				extProfileDataMap.add("dob_m", String.valueOf(month));
				extProfileDataMap.add("dob_y", String.valueOf(year));
			}

			if (dobFlag != ExtendedProfileConstants.DOB_PRIVACY_DEFAULT)
			{
				extProfileDataMap.add("dob_flags", String.valueOf(dobFlag));
			}

			// When every field was at its default, the outer map stays empty and nothing is sent;
			// only a warning is logged.
			if (!extProfileDataMap.isEmpty())
			{
				mapDataToSend.add("user_data.ext", extProfileDataMap);
			}

		}

		if (!mapDataToSend.isEmpty())
		{
			final Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("SUB PROFILE UPDATE");
			packet.setBody(mapDataToSend.toByteData());
			connector.send(packet);

			Log.d(TAG, "Sent updated extended profile data to the server.");
		} else
		{
			Log.w(TAG, "Updated extended profile data not sent to the server. (Was empty.)");
		}
	}

	public void sendMyPresenceOnlineStatus(OnlineConstants.OnlineStatus aStatus)
	{
		// Going offline while connected becomes a BYE that asks the server to keep the session.
		// Any other status, or offline while still signing in, is sent as CONTACT DETAIL in any
		// state except disconnected.
		if (getState() == STATE_CONNECTED && aStatus == OnlineConstants.STATUS_OFFLINE)
		{
			// Sign out but ask the server to keep the session for an hour.
			sendSignOut(DEFAULT_SESSION_TIMEOUT_SEC);

		} else if (getState() != STATE_DISCONNECTED)
		{
			final Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("CONTACT DETAIL");
			packet.setHeader("ONLINE-STATUS", aStatus.getServerValue());

			registerAckPacket(packet);
			connector.send(packet);
		}
	}

	public void sendMyPresenceStatusMessage(final String pStatusMessage)
	{
		sendMyPresence(pStatusMessage, null, null);
	}

	public void sendMyPresenceNickname(final String aNickname)
	{
		sendMyPresence(null, null, aNickname);
	}

	/**
	 * Null arguments are left out. The nickname is only tested after trimming, but it is sent
	 * untrimmed. A blank status such as "  " sends UNSET=2 instead of STATUS.
	 */
	public void sendMyPresence(final String pStatusMessage, final OnlineConstants.OnlineStatus pOnlineStatus, final String pNickname)
	{
		if (getState() == STATE_CONNECTED)
		{
			Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("CONTACT DETAIL");

			if (pNickname != null)
			{
				String temp = pNickname.trim();

				if (temp.length() > 0)
				{
					packet.setHeader("NICKNAME", pNickname);
				}
			}

			if (pStatusMessage != null)
			{
				String temp = pStatusMessage.trim();

				if (temp.length() > 0)
				{
					packet.setHeader("STATUS", temp);
				} else
				{
					packet.setHeader("UNSET", 2L);
				}
			}

			if (pOnlineStatus != null)
			{
				packet.setHeader("ONLINE-STATUS", pOnlineStatus.getServerValue());
			}

			registerAckPacket(packet);

			connector.send(packet);
		}
	}

	/**
	 * A chat-session contact change on a bridge is modelled as a virtual GroupData keyed by the
	 * chat id. The body is read as a flag deciding whether the contact joins or leaves.
	 */
	public void onBridgeChatContact(final Packet pBridgeChatContact)
	{
		if (getState() == STATE_CONNECTED)
		{
			final long bridgeId = pBridgeChatContact.parseHeaderID("BRIDGE-ID");
			final long chatGroupId = pBridgeChatContact.parseHeaderID("CHAT-ID");
			final long contactId = pBridgeChatContact.parseHeaderID("CONTACT-ID");

			final ByteBufferArray body = pBridgeChatContact.getBody();
			int addFlag = 0;

			for (int i = 0; i < body.size(); i++)
			{
				// Bytes are placed big-endian and the running sum is cut to int, so in an
				// eight-byte body only the last four bytes count. For a body ending in 1, step i=7
				// adds 1<<0 and addFlag becomes 1.
				addFlag = (int)(addFlag + ((long) body.at(i) << 8 * (7 - i)));
			}

			// The name is built from both ids, for example chat 5 on bridge 9 gives
			// "ChatGroup_+5_bridge_9".
			final GroupData virtualGroup = new GroupData(chatGroupId, "ChatGroup_+" + chatGroupId + "_bridge_" + bridgeId, bridgeId);
			if (addFlag != 0)
			{
				{
					// Listeners get the contact first, then the group, then the membership, so
					// each later notice refers to entities already announced.
					ContactData contact = createContactContainer(contactId, bridgeId);
					contact.setPersonalContact(false);

					notifyContactDetailsReceived(contact);
				}
				notifyGroupDetailsReceived(virtualGroup);
				virtualGroup.setCount(1);
				notifyGroupContactReceived(virtualGroup, new GroupContactsCollection.GroupContact(contactId));
			} else
			{
				// A flag of zero removes the contact from the virtual group.
				notifyGroupContactRemoved(virtualGroup, contactId);
			}
		}
	}// end onBridgeChatContact

	public void onBridgeChatEnd(final Packet pBridgeChatEnd)
	{
		// This packet is not handled; receiving it throws RuntimeException.
		throw new RuntimeException("BRIDGE CHAT END probably not supported in Protocol v1, or we need to update our documentation.");
	}

	public void onBridgeContactAdd(final Packet pBridgeContactAdd)
	{
		if (getState() == STATE_CONNECTED)
		{
			// The bridge comes from the provider, so an invite names a bridge the client already
			// knows.
			final Bridge bridge = bridgeProvider.getBridge(pBridgeContactAdd.getHeaderLong("BRIDGE-ID"));

			// Fall back to the request id when no contact id is given.
			long contactId = pBridgeContactAdd.parseHeaderID("CONTACT-ID");

			// When CONTACT-ID is missing or unparsable, -1 comes back and REQUEST-ID is used as
			// the contact id.
			if (contactId == -1)
			{
				contactId = pBridgeContactAdd.parseHeaderID("REQUEST-ID");
			}

			final ContactData contact = new ContactData(contactId, bridge);
			contact.setUsername(pBridgeContactAdd.getHeader("NAME"));
			contact.setNickName(pBridgeContactAdd.getHeader("NICKNAME"));

			String inviteMessage = null;

			if (pBridgeContactAdd.getContentLength() > 0)
			{
				// A body that cannot be turned into text is only logged, and the invitation is
				// still delivered with a null message.
				inviteMessage = pBridgeContactAdd.getBody().toString();
				if (inviteMessage == null)
				{
					Log.e(TAG, "onBridgeContactAdd - the message is ill formed");
				}
			}

			notifyContactInvitationReceived(contact, inviteMessage);
		}
	}// end onBridgeContactAdd

	public void onBridgeIMEnd(final Packet pBridgeIMEnd)
	{
		// This packet is not handled; receiving it throws RuntimeException.
		throw new RuntimeException("BridgeIMEnd is not a supported packet.");
	}

	/**
	 * "LAST" and "HIST" are treated as optional; a missing field is taken as false.
	 */
	public void onBridgeMesg(final Packet pBridgeMesg)
	{
		// Unlike most handlers, bridge messages are not gated on state; the state is only logged
		// and later used to flag stored messages.
		int state = getState();
		Log.d(TAG, "onBridgeMesg - Current state " + state);

		final long bridgeId = pBridgeMesg.getHeaderLong("BRIDGE-ID");
		final Bridge bridge = bridgeProvider.getBridge(bridgeId);

		boolean isLast = false;
		if (pBridgeMesg.getHeader("LAST") != null)
		{
			isLast = pBridgeMesg.getHeaderBool("LAST");
		}

		boolean isHist = false;
		if (pBridgeMesg.getHeader("HIST") != null)
		{
			isHist = pBridgeMesg.getHeaderBool("HIST");
		}

		final double timestamp = pBridgeMesg.getHeaderDouble("TIMESTAMP");
		final long sourceContactId = pBridgeMesg.parseHeaderID("SOURCE-ID");
		final long targetId = pBridgeMesg.parseHeaderID("TARGET-ID");

		Contactable sourceContact = mContactProvider.getContact(sourceContactId, bridge.getId());

		Contactable targetContact;
		// A TARGET-ID marks a group message on this bridge. Without one it is a private message,
		// and the sender is also used as the conversation target.
		if (targetId != -1)
		{
			targetContact = groupController.getGroup(targetId, bridge.getId());
		} else
		{
			// An unknown sender becomes a temporary contact named from NAME, or "" when absent.
			// The instance returned by storeTempContact is the one used from here on.
			if (sourceContact == null)
			{
				String nickname = pBridgeMesg.getHeader("NAME");
				if (nickname == null)
				{
					nickname = "";
				}
				ContactData tempContact = createTempContact(sourceContactId, bridge, nickname);
				sourceContact = mContactProvider.storeTempContact(tempContact);
			}

			targetContact = sourceContact;
		}

		final MessageData message = MessageData.createInboundMsg(pBridgeMesg.getHeaderLong("MESG-ID"), sourceContact, targetContact, pBridgeMesg.getBody().toByteArray(), isLast, isHist, TimeUtil.calculateLocalTime(timestamp),
				pBridgeMesg.getHeader("CONTENT-TYPE"), pBridgeMesg.getHeaderLong("TOTAL-LENGTH"), pBridgeMesg.getHeaderLong("CORRELATION-ID"));

		// Text only clients drop everything but text messages.
		if (isMultimediaEnabled || message.getType() == MessageData.MESSAGE_TYPE_TEXT)
		{
			// Messages that arrive while the MESG STORED round is running are flagged as coming
			// from that request.
			message.setIsFromMesStoredRequest(getState() == STATE_STORED_MESG);

			notifyMessageReceived(message);
		}
	}// end onBridgeMesg

	/**
	 * Handled in any state except disconnected; REASON may be absent, in which case listeners get
	 * null.
	 */
	public void onBridgeOff(final Packet pBridgeOff)
	{
		if (getState() != STATE_DISCONNECTED)
		{
			long bridgeId = pBridgeOff.getHeaderLong("BRIDGE-ID");
			String message = pBridgeOff.getHeader("REASON");

			notifyBridgeOff(bridgeId, message);
		}
	}

	public void onBridgeOn(final Packet pBridgeOn)
	{
		if (getState() != STATE_DISCONNECTED)
		{
			final long bridgeId = pBridgeOn.getHeaderLong("BRIDGE-ID");

			notifyBridgeOn(bridgeId);
		}
	}

	/**
	 * Turns the field description map in the body into BridgeField objects and passes them on with
	 * TRANS-ID as the response id. A packet without a body produces no notification.
	 */
	public void onBridgeRegister(final Packet pBridgeRegister)
	{
		if (getState() == STATE_CONNECTED)
		{
			final long responseId = pBridgeRegister.getHeaderLong("TRANS-ID");

			if (pBridgeRegister.getContentLength() > 0)
			{
				Vector bridgeFields = new Vector(10, 10);

				MapData mapData = new MapData(pBridgeRegister.getBody());
				int nofEntries = mapData.size();

				for (int n = 0; n < nofEntries; n++)
				{
					String fieldName = mapData.getKeyAt(n);
					MapData fieldData = mapData.getValueDataMapAt(n);
					// Each entry's key is the field name and its value a map of attributes. A type
					// that BridgeFieldType.valueOf returns null for is skipped.
					BridgeFieldType fieldType = BridgeFieldType.valueOf(fieldData.getValueString("type"));

					if (fieldType != null)
					{
						String fieldLabel = fieldData.getValueString("label");
						String defaultValue = fieldData.getValueString("default");
						// A field without a "pos" attribute gets order -1.
						int order = fieldData.getValueInt("pos", -1);
						String value = fieldData.getValueString("value");
						// Only "1", in any case, marks a field required.
						boolean required = fieldData.getValueString("required").equalsIgnoreCase("1");
						String regex = fieldData.getValueString("regex");

						BridgeField bridgeField = new BridgeField(fieldType, fieldLabel, required, defaultValue, value, regex, order, fieldName);
						bridgeFields.addElement(bridgeField);
					}
				}

				notifyBridgeFieldsReceived(responseId, bridgeFields);
			}
		}
	}// end onBridgeRegister

	public void onContactDetail(final Packet pContactDetail)
	{
		if (getState() != STATE_DISCONNECTED)
		{
			// During the stored-messages round, every contact detail reports the
			// synchronizing-contacts handshake stage again.
			if (getState() == STATE_STORED_MESG)
			{
				notifyHandshakeStatusChange(HandshakeConstants.HANDSHAKE_SYNCHRONIZING_CONTACTS);
			}

			final long contactId = pContactDetail.parseHeaderID("CONTACT-ID");
			// parseHeaderID returns -1 for a missing or unparsable id, and such packets are only
			// logged.
			if (contactId == -1)
			{
				Log.d(TAG, "onContactDetail: WARN: contact id could not be parsed");
			} else
			{
				// Stays offline when ONLINE-STATUS is missing or its parse throws.
				OnlineConstants.OnlineStatus onlineStatus = OnlineConstants.STATUS_OFFLINE;
				try
				{
					int onlineStatusInt = pContactDetail.getHeaderInt("ONLINE-STATUS");
					onlineStatus = OnlineConstants.get(onlineStatusInt);
				} catch (Exception e)
				{
					// If the online status can not be parsed, we consider the contact offline.
				}

				String status = pContactDetail.getHeader("STATUS");
				String nickname = pContactDetail.getHeader("NICKNAME");
				String personalFlag = pContactDetail.getHeader("CONTACT");

				final ContactData contact = createContactContainer(contactId, -1L);

				if (status != null)
				{
					contact.setStatusMessage(status);
				}

				if (nickname != null)
				{
					contact.setNickName(nickname);
				}

				// Covers OnlineConstants.get giving no status for the received number.
				if (onlineStatus != null)
				{
					contact.setOnlineStatus(onlineStatus);
				}

				if (personalFlag != null)
				{
					// "T" in any case, or "1", marks a personal contact; any other value marks it
					// not personal. An absent header leaves the flag unchanged.
					contact.setPersonalContact("T".equalsIgnoreCase(personalFlag) || "1".equals(personalFlag)); 
				}

				notifyContactDetailsReceived(contact);

			}
		}
	}

	public void onGhosted(Packet pGhosted)
	{
		Log.d(TAG, "onGhosted");
		
		// The order matters: session data is cleared first so the next sign-in starts a new
		// session, then the state, cache and socket are reset before listeners hear ghosted.
		onSessionEnded();  // Clear the session auth details.
		setState(JSwitchConnection.STATE_DISCONNECTED);
		clearCachedLocationData();

		try
		{
			connector.close();
		} catch (IOException ioex)
		{
			Log.e(TAG, "onGhosted", ioex);
		}

		notifyGhosted();
	}// end onGhosted

	public void onGroupAdmin(final Packet pGroupAdmin)
	{
		if (getState() == STATE_CONNECTED)
		{
			// The three ids and the numeric action are passed to listeners unchanged, after
			// mapping the action through GroupAdminConstants.get.
			final long groupId = pGroupAdmin.parseHeaderID("GROUP-ID");
			final long contactId = pGroupAdmin.parseHeaderID("TARGET-ID");
			final long sourceId = pGroupAdmin.parseHeaderID("SOURCE-ID");

			int adminStatusInt = pGroupAdmin.getHeaderInt("ACTION");

			GroupAdminConstants.GroupAdminStatus adminStatus = GroupAdminConstants.get(adminStatusInt);
			
			notifyAdminStatusUpdated(groupId, sourceId, contactId, adminStatus);
		}

	}// end onGroupAdmin

	public void onGroupInvite(final Packet pGroupInvite)
	{
		// Group invites are not handled; receiving one throws RuntimeException.
		throw new RuntimeException("GROUP INVITE is not supported.");
	}

	public void onLogonFailed(final Packet pLogon)
	{
		int state = getState();

		// Ignored unless a sign-in or reconnect is in progress. The session is cleared so a retry
		// does not try to resume, the socket is closed, and the handshake is reported finished
		// before listeners get the REASON text.
		if (state == STATE_SIGNING_IN || state == STATE_RECONNECTING)
		{
			onSessionEnded();
			setState(STATE_DISCONNECTED);
			try
			{
				connector.close();
			} catch (IOException ioex)
			{
				Log.e(TAG, "onLogonFailed", ioex);
			}

			notifyHandshakeStatusChange(HandshakeConstants.HANDSHAKE_FINISHED);

			String reason = pLogon.getHeader("REASON");

			notifyLogonFailed(reason);
		}
	}

	public void onLogonSuccessful(final Packet pLogon)
	{
		// Only a fresh sign-in reaches this path. The server TIMESTAMP is multiplied by 1000
		// before it becomes the server time base.
		if (getState() == STATE_SIGNING_IN)
		{
			final double timestamp = pLogon.getHeaderDouble("TIMESTAMP");
			final String serverReportedNickname = pLogon.getHeader("NICKNAME");
			final long subscriberId = pLogon.getHeaderLong("SUB-ID");
			final String serverReportedStatus = pLogon.getHeader("STATUS");
			final double lastseen = pLogon.getHeaderDouble("LAST-ONLINE");

			TimeUtil.setServerTime(timestamp * 1000);

			// When the account has no own contact yet, one is created from SUB-ID and the reported
			// nickname. The reported identity and requested status are then applied to it.
			ContactData contactData = myAccount.getContactData();
			if (contactData == null)
			{
				contactData = new ContactData(subscriberId);
				contactData.setNickName(serverReportedNickname);
				myAccount.setContactData(contactData);
			}
			contactData.setIdentity(serverReportedNickname, serverReportedStatus, mStatus);

			notifyHandshakeStatusChange(HandshakeConstants.HANDSHAKE_FINISHED);
			// Listeners hear logon success here and again when the stored-messages round ends in
			// onMessageStored.
			notifyLogonSuccess(mStatus);

			// The state switches before the request goes out, so replies and messages from that
			// round are handled as stored.
			setState(STATE_STORED_MESG);

			// Request up to 10 stored private messages since we were last online.
			doMessageStored(10, lastseen, -1, false);
		}
	}

	protected void doMessageStored(int numberOfMsgs, double fromPrivateTimeMicroSecs, double fromGroupTimeMicroSecs, boolean includeSelf)
	{
		// Needs a known subscriber id; otherwise only a warning is logged and the handshake status
		// is not advanced.
		if (mSubscriberId != -1) 
		{
			final Packet messageStoredPacket = packetFactory.getNewPacketInstance(true);
			messageStoredPacket.setCommand("MESG STORED");
			messageStoredPacket.setHeader("COUNT", numberOfMsgs);
	
			// A timestamp of -1 leaves out the matching FROM header.
			if (fromPrivateTimeMicroSecs != -1)
			{
				String timestamp = TimeUtil.toTimestampFormat(fromPrivateTimeMicroSecs);
				messageStoredPacket.setHeader("FROM-PRIVATE", timestamp);
			}
	
			if (fromGroupTimeMicroSecs != -1)
			{
				String timestamp = TimeUtil.toTimestampFormat(fromGroupTimeMicroSecs);
				messageStoredPacket.setHeader("FROM-GROUP", timestamp);
			}
	
			// INCLUDE-SELF is sent as 1 or 0.
			messageStoredPacket.setHeader("INCLUDE-SELF", includeSelf ? 1 : 0);
			registerAckPacket(messageStoredPacket);
	
			connector.send(messageStoredPacket);
	
			notifyHandshakeStatusChange(HandshakeConstants.HANDSHAKE_SYNCHRONIZING_MESSAGES);
		}
		else 
		{
			Log.w(TAG, "Tried to send a 'MESG_STORED' but no subscriber ID is set!");
		}
	}

	protected void onMessageStored(int statusCode)
	{
		// Only the end-of-round codes change anything. CODE_OK is a plain acknowledgement, and
		// unknown codes are logged.
		switch (statusCode)
		{
		case ResponseInterpreter.CODE_OK:
			break;

		// Falls through, so a stored-messages service that is not available ends the round just
		// like the end code does.
		case ResponseInterpreter.CODE_SFE_NOT_AVAILABLE:

		case ResponseInterpreter.CODE_END_OF_MESG_STORED:

			switch (getState())
			{ 
			// Ending the round entered after sign-in is what finally moves the state to connected.
			case STATE_STORED_MESG: // first MESG STORED after login
				notifyHandshakeStatusChange(HandshakeConstants.HANDSHAKE_FINISHED);
				notifyLogonSuccess(mStatus);

				setState(STATE_CONNECTED);
				break;

			// Later rounds, such as history requests made while connected, only tell the sinks,
			// which also clears mHistoryContactId.
			case STATE_CONNECTED:

				notifyEndOfMessageStored(); 
				break;
			}
			break;

		default:
			Log.e(TAG, "onMessageStored - Invalid statusCode - " + statusCode);
		}
	}// onMessageStored

	public void onMesg(final Packet pMesg)
	{
		int state = getState();
		Log.d(TAG, "onMesg - Current state " + state);

		final long messageID = pMesg.getHeaderLong("MESG-ID");
		final long correlationID = pMesg.getHeaderLong("CORRELATION-ID");
		final double timeStamp = pMesg.getHeaderDouble("TIMESTAMP");
		// The source id is read as an int, while the target is parsed as a long id where -1 means
		// absent.
		final int sourceId = pMesg.getHeaderInt("SOURCE-ID");

		final long targetId = pMesg.parseHeaderID("TARGET-ID");
		// Any parsed target id means a group message; private messages carry no TARGET-ID.
		boolean targetIsGroup = targetId >= 0;

		final String sourceNameFromMessage = pMesg.getHeader("NAME");
		// Unlike onBridgeMesg, only the presence of LAST and HIST matters here; their values are
		// ignored.
		boolean isLast = false;
		if (pMesg.getHeader("LAST") != null)
		{
			isLast = true;
		}
		
		boolean isHist = false;
		if (pMesg.getHeader("HIST") != null)
		{
			isHist = true;
		}
		
		// A packet without a body is treated as an empty message rather than dropped.
		ByteBufferArray body = pMesg.getBody();
		byte[] messageBytesWithoutRK;
		if (body != null)
		{
			messageBytesWithoutRK = body.toByteArray();
		} else
		{
			messageBytesWithoutRK = new byte[0];
		}

		MessageData messageData;
		// A negative correlation id marks the first or only packet of a message, which is the only
		// packet whose contacts are resolved. Continuation packets skip straight to the else
		// branch.
		if (correlationID < 0)
		{
			MyAccountController myAccount = NorverexControllers.getMyAccountController();
			ContactData myself = myAccount.getContactData();

			Contactable overrideSourceContact = null; // only for history messages
			Contactable targetContact;

			if (targetIsGroup)
			{
				targetContact = groupController.getGroup(targetId);

			} else
			{
				// For private messages the state decides the target. Connected traffic may be
				// history; stored or reconnect traffic is always addressed to this account.
				switch (state)
				{
					case STATE_CONNECTED:
					{
						if (isHist)
						{
							// A HIST packet without an outstanding history request cannot be
							// attributed, so it is dropped.
							if (mHistoryContactId < 0)
							{
								Log.e(TAG, "Private history message received with no outstanding request.");
								return;
							}

							ContactData historyContact = mContactProvider.getContact(mHistoryContactId);

							// When the sender is this account, the message is shown as sent by it
							// to the history contact; otherwise it was sent by that contact to
							// this account.
							if (sourceId == myself.getId())
							{
								// it was actually you that sent it
								overrideSourceContact = myself;

								targetContact = historyContact;

							} else
							{
								overrideSourceContact = historyContact;

								targetContact = myself;
							}

						} else
						{
							targetContact = myself;
						}
					}
					break;
					
					case STATE_STORED_MESG:
					{
						targetContact = myself;
						// The history flag is forced off while stored messages are being
						// delivered.
						isHist = false;
					}
					break;

					case STATE_RECONNECTING:
					{
						// Each message received while reconnecting reports the
						// synchronizing-messages stage again.
						notifyHandshakeStatusChange(HandshakeConstants.HANDSHAKE_SYNCHRONIZING_MESSAGES);
						targetContact = myself;
						isHist = false;
					}
					break;

					// Private messages in the disconnected or signing-in states are discarded.
					default:
					{
						Log.e(TAG, "onMesg - Invalid state " + state);
						return;
					}
				}
			}

			Contactable sourceContact;
			if (overrideSourceContact != null)
			{
				sourceContact = overrideSourceContact;
			} else
			{
				sourceContact = mContactProvider.getContact(sourceId);
			}

			if (sourceContact == null)
			{
				// A negative sender id cannot be turned into a contact, so the message is dropped.
				if (sourceId < 0)
				{
					Log.e(TAG, "onMesg - Bad message source ID.");
					return;
				}

				// An unknown sender is announced to listeners before the message is delivered.
				// Without a NAME header the placeholder nickname is "??? id ???", for example "???
				// 42 ???".
				sourceContact = new ContactData(sourceId);
				if (sourceNameFromMessage != null)
				{
					((ContactData) sourceContact).setNickName(sourceNameFromMessage);
					notifyContactDetailsReceived((ContactData) sourceContact);
				} else
				{
					Log.e(TAG, "Server assumes we know about this contact - we do not seem to.");
					((ContactData) sourceContact).setNickName("??? " + sourceId + " ???");
					notifyContactDetailsReceived((ContactData) sourceContact);
				}
			}

			// A group target not known to the group controller comes back null, and such messages
			// are discarded.
			if (targetContact != null && sourceContact != null)
			{
				String advertUrl = pMesg.getHeader("ADVERT-URL");
				
				// An ADVERT-URL header turns the message into an advert, which also carries the
				// IMP-ID later used by sendAdvertImpression.
				if (advertUrl != null)
				{
					String advertImpressionId = pMesg.getHeader("IMP-ID");
					messageData = MessageData.createAdvertMsg
							(
								messageID, 
								sourceContact, 
								targetContact, 
								advertUrl,
								messageBytesWithoutRK, 
								isLast, 
								isHist, 
								TimeUtil.calculateLocalTime(timeStamp),
								pMesg.getHeader("CONTENT-TYPE"), 
								pMesg.getHeaderLong("TOTAL-LENGTH"),
								correlationID, 
								advertImpressionId
							);
				}
				else
				{
					messageData = MessageData.createInboundMsg
					(
						messageID, 
						sourceContact, 
						targetContact, 
						messageBytesWithoutRK, 
						isLast, 
						isHist, 
						TimeUtil.calculateLocalTime(timeStamp),
						pMesg.getHeader("CONTENT-TYPE"), 
						pMesg.getHeaderLong("TOTAL-LENGTH"),
						correlationID
					);
				}
				
				// Text-only clients drop image and audio here, before any sink sees them.
				if (!isMultimediaEnabled)
				{
					if (messageData.getType() == MessageData.MESSAGE_TYPE_IMAGE || messageData.getType() == MessageData.MESSAGE_TYPE_AUDIO)
					{
						return;
					}
				}

				messageData.setIsFromMesStoredRequest(getState() == STATE_STORED_MESG);
			} else
			{
				Log.e(TAG, "onMesg - One of the message contacts is unknown. Discarding the message.");
				return;
			}
		} else
		{
			// Continuation packets carry no contacts; only their correlation id links them to the
			// first packet.
			messageData = MessageData.createInboundMsg(messageID, null, 
					null, 
					messageBytesWithoutRK, 
					isLast,
					isHist, 
					TimeUtil.calculateLocalTime(timeStamp), 
					pMesg.getHeader("CONTENT-TYPE"), 
					pMesg.getHeaderLong("TOTAL-LENGTH"),
					correlationID
				);
		}

		// Sinks get every message regardless of whether the receiving thread is alive.
		notifyMessageReceived(messageData);
	}

	/**
	 * Records the time of the last ping received from the server.
	 */
	public void onP(final Packet pP)
	{
		// Pings only update the connector's timestamp while connected.
		if (getState() == STATE_CONNECTED)
		{
			connector.setLastPingTimeStamp(System.currentTimeMillis());
		}
	}// end onP

	public void onResponse(final Packet pResponse)
	{
		if (getState() != STATE_DISCONNECTED)
		{
			// MESG-ID is read twice: as an int for the interpreter, and as a long to release the
			// stored packet.
			int what = pResponse.getHeaderInt("WHAT");
			int messageId = pResponse.getHeaderInt("MESG-ID");

			// The sent packet is released before the type is checked, so every reply frees its
			// entry. The result is null when nothing was registered under that id.
			Packet packet = unregisterAckPacket(pResponse.getHeaderLong("MESG-ID"));
			int type = pResponse.getHeaderInt("TYPE");

			if (type == ResponseInterpreter.TYPE_CODE)
			{
				try
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(pResponse.getBody().toByteArray());
					DataInputStream dis = new DataInputStream(bais);
					// The status is the body's first eight bytes read as a big-endian long and cut
					// to int; for example, bytes 00 00 00 00 00 00 00 C8 give 200.
					int status = (int) dis.readLong();

					responseIntegrationListener.onResponse(packet, what, status, messageId);

				} catch (Exception ex)
				{
					Log.e(TAG, "onResponse", ex);
				}

			} else if (type == ResponseInterpreter.TYPE_MESSAGE)
			{
				// A bridging failure marks the bridge offline, using the BRIDGE-ID of the
				// originally sent packet.
				if (what == ResponseInterpreter.WHAT_BRIDGING)
				{
					final int bridgeId = packet.getHeaderInt("BRIDGE-ID");

					BridgeController bridgeController = BridgeController.getInstance();
					Bridge bridge = bridgeController.getBridge(bridgeId);
					bridge.setStatus(OnlineConstants.STATUS_OFFLINE);
				}

				// For TYPE_MESSAGE replies the body text itself is shown as the error.
				String information = pResponse.getBody().toString();
				ErrorMessageController.fireError(information);
			} else
			{
				Log.d(TAG, "onResponse: Wrong type in response: " + type);
			}
		}
	}

	public void onSessionEnd(final Packet pSessionEnd)
	{
		// This packet is not handled; receiving it throws RuntimeException.
		throw new RuntimeException("ON SESSION END not supported.");
	}

	// ////////////////////////////////
	// Server Facing JSwitch follows //
	// ////////////////////////////////

	/**
	 * Called when we have lost connectivity.
	 */
	public void onConnectionLost()
	{
		// The state becomes disconnected first, so packets still being handled are ignored, before
		// pending state is thrown away and listeners are told.
		setState(STATE_DISCONNECTED);
		clearCachedLocationData();

		// Pending acknowledgements and outgoing message parts are dropped, so a later
		// resendPackets only repeats packets registered after this point.
		unacknowledgedPackets.clear();
		responseIntegrationListener.clearOutgoingMessages();

		// Notify our integration listeners that the socket is broken
		notifyConnectionLost();
		notifyHandshakeStatusChange(HandshakeConstants.REESTABLISHING_CONNECTION);
	}

	// Protocol Events
	public void serverConnectionTimedOut()
	{
		// The socket is closed first, ignoring errors. Then listeners hear signedOut, the timeout
		// error is raised, and the state is reset last.
		try
		{
			connector.close();
		} catch (Exception exc)
		{
		}

		notifySignOut();
		ErrorMessageController.fireError(NorverexError.newError(NorverexError.SERVER_CONNECTION_TIMEOUT));
		setState(STATE_DISCONNECTED);
	}

	// /////////////////
	// INTEGRATION //
	// /////////////////

	// BRIDGE
	public void addBridgeIntegrationListener(final BridgeIntegrationListener pListener)
	{
		// Null listeners are ignored. The listener is its own key, so adding it again has no
		// effect.
		if (pListener != null)
		{
			bridgeIntegrationListeners.put(pListener, pListener);
		}
	}

	protected void notifyBridgeDetailsReceived(final Bridge pBridge)
	{
		// Skipped when the connector has no live receiving thread, like most notifications here.
		if (!hasReceiverThreadAborted())
		{
			Enumeration e = bridgeIntegrationListeners.elements();
			while (e.hasMoreElements())
			{
				((BridgeIntegrationListener) e.nextElement()).bridgeReceived(pBridge);
			}
		}
	}
	
	protected void notifyLocationAccessReceived(final LocationAccessControl aAccessControl)
	{
		if (hasReceiverThreadAborted() == false)
		{
			Enumeration e = locationAclListeners.elements();
			while (e.hasMoreElements())
			{
				LocationIntegrationListener tempListener;
				tempListener = (LocationIntegrationListener) e.nextElement();
				tempListener.accessControlReceived(aAccessControl);
			}// end while
		}// end if hasReceiverThreadAborted
	}

	protected void notifyBridgeOff(final long pBridgeId, final String pReason)
	{
		if (hasReceiverThreadAborted() == false)
		{
			Enumeration e = bridgeIntegrationListeners.elements();
			while (e.hasMoreElements())
			{
				BridgeIntegrationListener tempListener;
				tempListener = (BridgeIntegrationListener) e.nextElement();
				tempListener.bridgeOff(pBridgeId, pReason);
			}// end while
		}// end if hasReceiverThreadAborted
	}

	protected void notifyBridgeRemoved(final long pBridgeId)
	{
		// Unlike the other bridge notices, this one is not skipped when the receiving thread has
		// stopped; it is driven by the reply interpreter.
		Enumeration e = bridgeIntegrationListeners.elements();
		while (e.hasMoreElements())
		{
			BridgeIntegrationListener listener;
			listener = (BridgeIntegrationListener) e.nextElement();
			listener.bridgeRemoved(pBridgeId);
		}// end while
	}

	protected void notifyListOfSupportedBridgesReceived(final Hashtable pListOfSupportedBridges)
	{
		if (hasReceiverThreadAborted() == false)
		{
			Enumeration e = bridgeIntegrationListeners.elements();
			while (e.hasMoreElements())
			{
				BridgeIntegrationListener tempListener;
				tempListener = (BridgeIntegrationListener) e.nextElement();
				tempListener.listOfSupportedBridgesReceived(pListOfSupportedBridges);
			}// end while
		}// end if hasReceiverThreadAborted
	}// end

	protected void notifyBridgeOn(final long pBridgeId)
	{
		if (hasReceiverThreadAborted() == false)
		{
			Enumeration e = bridgeIntegrationListeners.elements();
			while (e.hasMoreElements())
			{
				BridgeIntegrationListener tempListener;
				tempListener = (BridgeIntegrationListener) e.nextElement();
				tempListener.bridgeOn(pBridgeId);
			}// end while
		}// end if hasReceiverThreadAborted
	}// end BridgeOn

	protected void notifyBridgeFieldsReceived(final long pResponseId, final Vector pBridgeFields)
	{
		if (hasReceiverThreadAborted() == false)
		{
			Enumeration e = bridgeIntegrationListeners.elements();
			while (e.hasMoreElements())
			{
				BridgeIntegrationListener tempListener;
				tempListener = (BridgeIntegrationListener) e.nextElement();
				tempListener.bridgeFieldsReceived(pResponseId, pBridgeFields);
			}// end while
		}// end if hasReceiverThreadAborted
	}// end notifyBridgeFieldsReceived

	// GROUP
	public void addGroupIntegrationListener(final GroupIntegrationListener pListener)
	{
		if (pListener != null)
		{
			mGroupIntegrationListeners.put(pListener, pListener);
		}
	}

	protected void notifyGroupDetailsReceived(final GroupData groupData)
	{
		if (hasReceiverThreadAborted() == false)
		{
			Enumeration e = mGroupIntegrationListeners.elements();
			while (e.hasMoreElements())
			{
				GroupIntegrationListener tempListener = (GroupIntegrationListener) e.nextElement();
				tempListener.groupDetailsReceived(groupData);
			}
		}
	}

	protected void notifyGroupLeft(final long aGroupId)
	{
		// Guards on an empty table rather than on the receiving thread, so a stopped thread still
		// gets group-left notices through.
		if (mGroupIntegrationListeners.size()!= 0)
		{
				Enumeration e = mGroupIntegrationListeners.elements();
				while (e.hasMoreElements())
				{
					GroupIntegrationListener tempListener;
					tempListener = (GroupIntegrationListener) e.nextElement();

					tempListener.onGroupLeft(aGroupId);
				}
		}
	}

	protected void notifyGroupContactsReceived(final GroupData aGroup, final Vector aGroupContacts)
	{
		if (hasReceiverThreadAborted() == false)
		{
			Enumeration e = mGroupIntegrationListeners.elements();
			while (e.hasMoreElements())
			{
				GroupIntegrationListener tempListener;
				tempListener = (GroupIntegrationListener) e.nextElement();
				tempListener.groupContactsReceived(aGroup, aGroupContacts);
			}// end while
		}// end if hasReceiverThreadAborted
	}

	protected void notifyGroupContactReceived(final GroupData aGroup, final GroupContactsCollection.GroupContact aGroupContact)
	{
		if (hasReceiverThreadAborted() == false)
		{
			// Wraps the single member in a one-element Vector so listeners only need the list
			// callback.
			Vector groupsVector = new Vector(1);
			groupsVector.addElement(aGroupContact);

			Enumeration e = mGroupIntegrationListeners.elements();
			while (e.hasMoreElements())
			{
				GroupIntegrationListener tempListener;
				tempListener = (GroupIntegrationListener) e.nextElement();
				tempListener.groupContactsReceived(aGroup, groupsVector);
			}
		}// end if hasReceiverThreadAborted
	}

	protected void notifyGroupContactRemoved(final GroupData group, final long pContactId)
	{
		if (hasReceiverThreadAborted() == false)
		{
			Enumeration e = mGroupIntegrationListeners.elements();
			while (e.hasMoreElements())
			{
				GroupIntegrationListener tempListener;
				tempListener = (GroupIntegrationListener) e.nextElement();
				tempListener.groupContactRemoved(group, pContactId);
			}
		}// end if hasReceiverThreadAborted

	}

	protected void notifyGroupUpdated(final GroupData aGroup)
	{
		// No receiving-thread check here, unlike the other group notices.
		Enumeration e = mGroupIntegrationListeners.elements();
		while (e.hasMoreElements())
		{
			GroupIntegrationListener tempListener;
			tempListener = (GroupIntegrationListener) e.nextElement();
			tempListener.groupUpdated(aGroup);
		}

	}

	protected void notifyAdminStatusUpdated(final long groupId, final long sourceId, final long targetId, final GroupAdminConstants.GroupAdminStatus adminStatus)
	{
		if (hasReceiverThreadAborted() == false)
		{
			Enumeration e = mGroupIntegrationListeners.elements();
			while (e.hasMoreElements())
			{
				GroupIntegrationListener tempListener;
				tempListener = (GroupIntegrationListener) e.nextElement();
				tempListener.updateContactAdminStatus(groupId, sourceId, targetId, adminStatus);
			}
		}// end if hasReceiverThreadAborted
	}

	// LOGIN
	public void addLoginListener(final LoginListener aListener)
	{
		// Login and handshake tables are locked on themselves. Notifications hold the same lock
		// while calling listeners, so a listener that registers another listener from another
		// thread waits until the loop ends.
		synchronized (loginListeners)
		{
			if (aListener != null)
			{
				loginListeners.put(aListener, aListener);
			}
		}
	}

	public void addHandshakeListener(final HandshakeListener pListener)
	{
		synchronized (handshakeListeners)
		{
			if (pListener != null)
			{
				handshakeListeners.put(pListener, pListener);
			}
		}
	}

	private void addProxiedHttpListener(final int packetId, final UrlResponseListener listener)
	{
		if (listener != null)
		{
			// The int packet id is widened to a Long key, which matches the lookup in
			// notifyUrlResponse. A null listener is not stored.
			proxiedHttpListeners.put(new Long(packetId), listener);
		}
	}

	public void addLocationAccessControlListener(final LocationIntegrationListener aListener)
	{
		// No null check here, unlike the other add methods.
		locationAclListeners.put(aListener, aListener);
	}
	
	private boolean hasReceiverThreadAborted()
	{
		// Returns true when the connector has no receiving thread or that thread is no longer
		// alive. Most notify methods use it to stay silent after the receiver stops.
		Thread receivingThread = connector.getReceivingThread();

		boolean bAborted = true;
		
		if (receivingThread != null)
		{
			synchronized (receivingThread)
			{
				if (receivingThread.isAlive())
				{
					bAborted = false;
				}
				else 
				{
					bAborted = true;
				}
			}
		}// end if receivingThread
		return bAborted;
	}// end hasReceiverThreadAborted

	protected void notifyLogonSuccess(final OnlineConstants.OnlineStatus pOnlineStatus)
	{
		Log.d(TAG, "notifyLogonSuccess: " + pOnlineStatus);

		// Login listeners are notified under the table lock and with no receiving-thread check.
		synchronized (loginListeners)
		{
			Enumeration e = loginListeners.elements();
			while (e.hasMoreElements())
			{
				final LoginListener listener = (LoginListener) e.nextElement();
				listener.logonSuccess(pOnlineStatus);
			}// end while
		}
	}

	protected void notifySignOut()
	{
		synchronized (loginListeners)
		{
			Enumeration e = loginListeners.elements();
			while (e.hasMoreElements())
			{
				final LoginListener listener = (LoginListener) e.nextElement();
				listener.signedOut();
			}// end while
		}
	}

	protected void notifyNewSession(final boolean aIsResuming)
	{
		synchronized (loginListeners)
		{
			Enumeration e = loginListeners.elements();
			while (e.hasMoreElements())
			{
				final LoginListener listener = (LoginListener) e.nextElement();
				listener.newSession(aIsResuming);
			}// end while
		}
	}

	protected void notifyConnectionLost()
	{
		synchronized (loginListeners)
		{
			Enumeration e = loginListeners.elements();
			while (e.hasMoreElements())
			{
				final LoginListener listener = (LoginListener) e.nextElement();
				listener.connectionLost();
			}
		}
	}

	protected void notifyHandshakeStatusChange(final int pHandshakeStatus)
	{
		synchronized (handshakeListeners)
		{
			Enumeration e = handshakeListeners.elements();
			while (e.hasMoreElements())
			{
				final HandshakeListener tempListener = (HandshakeListener) e.nextElement();

				tempListener.handshakeStatusChanged(pHandshakeStatus);
			}// end while
		}
	}

	protected void notifyLogonFailed(final String aReason)
	{
		synchronized (loginListeners)
		{
			Enumeration e = loginListeners.elements();
			while (e.hasMoreElements())
			{
				final LoginListener listener = ((LoginListener) e.nextElement());
				listener.logonFailed(aReason);
			}
		}
	}

	protected void notifyGhosted()
	{
		synchronized (loginListeners)
		{
			Enumeration e = loginListeners.elements();
			while (e.hasMoreElements())
			{
				((LoginListener) e.nextElement()).ghosted();
			}
		}
	}// end notifyGhosted

	protected void notifyNewVersion(String aVersion, String url, String aReleaseNotes, boolean aMandatory)
	{
		// Version notices come from onAuth and are skipped when the receiving thread has stopped.
		if (hasReceiverThreadAborted() == false)
		{
			synchronized (loginListeners)
			{
				Enumeration e = loginListeners.elements();
				while (e.hasMoreElements())
				{
					final LoginListener listener = (LoginListener) e.nextElement();
					listener.newVersionAvailable(aVersion, url, aReleaseNotes, aMandatory);
				}
			}
		}// end if hasReceiverThreadAborted
	}// end notifyNewVersion

	private void notifyUrlResponse(int messageId, ByteBufferArray data)
	{
		// Removing the entry before calling it makes each URL listener fire at most once. Replies
		// for unknown ids are dropped.
		final UrlResponseListener listener = (UrlResponseListener) proxiedHttpListeners.remove(new Long(messageId));
		if (listener != null)
		{
			listener.dataReceived(data.toByteArray());
		}
	}

	// CONTACT
	public void addContactDetailsReceivedListener(final ContactIntegrationListener pListener)
	{
		if (pListener != null)
		{
			contactIntegrationListeners.put(pListener, pListener);
		}
	}

	protected void notifyContactDetailsReceived(final Vector contactDatas) throws OutOfMemoryError
	{
		if (hasReceiverThreadAborted() == false)
		{
			// Passes the whole batch to every listener.
			Enumeration e = contactIntegrationListeners.elements();
			while (e.hasMoreElements())
			{
				ContactIntegrationListener listener = (ContactIntegrationListener) e.nextElement();
				listener.contactDetailsReceived(contactDatas);
			}
		}// end if hasReceiverThreadAborted()
	}// end notifyContactDetailsReceived

	protected void notifyContactDetailsReceived(final ContactData aContactDetails)
	{
		if (hasReceiverThreadAborted() == false)
		{
			// A single contact is wrapped so listeners only deal with the Vector form.
			Vector contactsVector = new Vector(1);
			contactsVector.addElement(aContactDetails);

			Enumeration e = contactIntegrationListeners.elements();
			while (e.hasMoreElements())
			{

				ContactIntegrationListener listener = (ContactIntegrationListener) e.nextElement();
				listener.contactDetailsReceived(contactsVector);
			}
		}// end if hasReceiverThreadAborted()
	}// end notifyContactDetailsReceived

	protected void notifyContactInvitationReceived(final ContactData aContact, final String inviteMessage)
	{
		if (hasReceiverThreadAborted() == false)
		{
			Enumeration e = contactIntegrationListeners.elements();

			while (e.hasMoreElements())
			{
				ContactIntegrationListener listener = (ContactIntegrationListener) e.nextElement();
				listener.contactInvitationReceived(aContact, inviteMessage);
			}
		}// end if hasReceiverThreadAborted()
	}// end notifyContactInvitationReceived

	public void addMessageSink(final MessageSink aMessageSink)
	{
		// Null sinks are ignored. Sinks are static like the listener tables, so they receive
		// messages from every instance.
		if (aMessageSink != null)
		{
			mMessageSinks.put(aMessageSink, aMessageSink);
		}
	}

	/**
	 * Sends a message to all registered handlers for incoming messages.
	 * 
	 * @param messageData
	 *         the message to put into the sink(s)
	 */
	protected void notifyMessageReceived(final MessageData messageData)
	{
		// Delivered without a receiving-thread check, so messages parsed just before the receiver
		// stopped still reach the sinks.
		Enumeration e = mMessageSinks.elements();
		while (e.hasMoreElements())
		{
			final MessageSink listener = (MessageSink) e.nextElement();
			listener.putMessage(messageData);
		}// end while
	}

	protected void notifyMessagePacketSent(MessageData aMessage, final int packetNo, final int totalPackets)
	{
		MessageSink listener;
		Enumeration e = mMessageSinks.elements();

		while (e.hasMoreElements())
		{
			listener = (MessageSink) e.nextElement();
			listener.onMessagePacketSent(aMessage, packetNo, totalPackets);
		}
	}

	protected void notifyMessageSendFailed(final MessageData aMessage)
	{
		MessageSink listener;
		Enumeration e = mMessageSinks.elements();

		while (e.hasMoreElements())
		{
			listener = (MessageSink) e.nextElement();
			listener.onMessageSendFailed(aMessage);
		}
	}

	protected void notifyEndOfMessageStored()
	{
		// Reset the ID of the history requester when the end of a message stored request is received.
		mHistoryContactId = -1;
		
		// The history contact was already reset above, so HIST packets arriving after this are
		// dropped by onMesg.
		Enumeration e = mMessageSinks.elements();
		while (e.hasMoreElements())
		{
			final MessageSink listener = (MessageSink) e.nextElement();
			listener.onMessageEndOfMessageStored();
		}
	}

	public void setGroupProvider(final GroupController groupProvider)
	{
		this.groupController = groupProvider;
	}

	public void setContactProvider(ContactCollection pContactProvider)
	{
		mContactProvider = pContactProvider;
	}

	/**
	 * Must be set before any other call; nearly every method uses the connector without a null
	 * check.
	 */
	public void setConnector(NorverexConnector connector)
	{
		this.connector = connector;
	}

	/**
	 * Supplies the packet instances and message ids that the acknowledgement and reply
	 * registrations are keyed on.
	 */
	public void setPacketFactory(PacketFactory packetFactory)
	{
		this.packetFactory = packetFactory;
	}

	/**
	 * Sent as APP-TYPE in every LOGON packet.
	 */
	public void setAppType(String appType)
	{
		this.appType = appType;
	}

	/**
	 * Sent as OPERATOR in LOGON, or "UNKNOWN" while null.
	 */
	public void setOperator(String operator)
	{
		this.operator = operator;
	}

	public void setVersionData(String versionData)
	{
		// Case is ignored and unknown values fall back: "Nokia60" is stored as "nokia60", while an
		// unlisted value becomes "generic". The argument must not be null.
		String[] validVersionData =
		{ "generic", "blackberry", "htc", "lg", "lgtouch", "motorola", "nokia40", "nokia60", "nokiaqwerty", "sagem-huawei", "samsung", "sonyericsson", "sonyericssontouch" };

		String s = versionData.toLowerCase();

		if (ArrayUtil.inArray(s, validVersionData))
		{
			this.versionData = s;
		} else
		{
			this.versionData = "generic";
		}
	}

	public void setBridgeProvider(BridgeProvider bridgeProvider)
	{
		this.bridgeProvider = bridgeProvider;
	}

	/**
	 * Keeps a sent packet, keyed by its message id, until the server
	 * acknowledges it.
	 */
	protected void registerAckPacket(final Packet aPacket)
	{
		// Keyed by the packet's MESG-ID header, so registering two packets with the same id keeps
		// only the later one.
		long key = aPacket.getHeaderLong("MESG-ID");
		synchronized (unacknowledgedPackets)
		{
			unacknowledgedPackets.put(new Long(key), aPacket);
		}
	}

	/**
	 * See {@link #registerAckPacket(Packet)}.
	 */
	protected Packet unregisterAckPacket(final long aMessageID)
	{
		synchronized (unacknowledgedPackets)
		{
			// Returns the packet stored under that id, or null if it was never registered or was
			// already released.
			return (Packet) unacknowledgedPackets.remove(new Long(aMessageID));
		}
	}

	/**
	 * Send ping with the 'next expected ping time' field set to 120.
	 */
	public void sendPingWithLongTimeout()
	{
		// Sent only when a subscriber id is known. It is built without acknowledgement tracking
		// and placed ahead of queued packets. I=120 gives the next expected ping interval and PS
		// the connector's packet sequence.
		if (mSubscriberId != -1)
		{
			final Packet packet = packetFactory.getNewPacketInstance(false);
			packet.setCommand("P");
			packet.setHeader("I", 120L);
			packet.setHeader("PS", connector.getPacketSequence());
			connector.sendFirst(packet);
		}
		else 
		{
			Log.w(TAG, "Tried to send ping but no subscriber ID is set!");
		}
	}// end sendPingWithLongTimeout

	/**
	 * Set the security manager to use for this protocol implementation.
	 * 
	 * @param pSecurityManager the SecurityManager to use for all security operations
	 */
	public void setSecurityManager(com.melmelia.norverex.security.SecurityManager pSecurityManager)
	{
		// Must be set before sign-in: onAuth, onSubProfile and onSessionEnded all call it without
		// a null check.
		mSecurityManager = pSecurityManager;
	}// end setSecurityManager

	public void setAppIdentifier(String anIdentifier)
	{
		appIdentifier = anIdentifier;
	}

	public void onContactAdd(final Packet pContactAdd)
	{
		// This command and the two below are not handled; each throws RuntimeException when
		// received.
		throw new RuntimeException("The packet CONTACT ADD is not supported under Norverex Protocol V2");
	}

	public void onBridge(final Packet pBridge)
	{
		throw new RuntimeException("The packet BRIDGE is not supported under Norverex Protocol V2");
	}

	public void onReg(final Packet pReg)
	{
		throw new RuntimeException("The server team claims they won't support REG, so how come we got a REG packet?");
	}

	public void onBridgeContact(final Packet bridgeContact)
	{
		// This handler and the next two pass the body to handleDataMap, which branches on the
		// packet command.
		handleDataMap(bridgeContact.getBody(), bridgeContact.getCommand());
	}

	public void onGroupUpdate(final Packet pGroupUpdate)
	{
		handleDataMap(pGroupUpdate.getBody(), pGroupUpdate.getCommand());
	}

	public void onIcon(final Packet pIcon)
	{
		handleDataMap(pIcon.getBody(), pIcon.getCommand());
	}

	// /////////////////////////////////////////////////////////////////
	// ////////////// Subprofile //////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	public void onSubProfileQuery(Packet p) 
	{
		// Does the same work as the "SUB PROFILE QUERY RESULT" branch of handleDataMap. The
		// contact is filled from the body map, and the listener stored for that id is removed and
		// called once.
		MapData mapData = new MapData(p.getBody());
		long subId = mapData.getValueLong("SUB-ID", -1);
		ContactData contact = createContactContainer(subId, -1);
		handleDataMapContactUpdate(contact, mapData);
		SubProfileListener listener = (SubProfileListener) subProfileQueryListeners.remove(new Long(subId));
		if (listener != null)
		{
			listener.contactReceived(contact);
		}
	}

	
	public void onSubProfile(final Packet pSubProfile) 
	{
		Log.d(TAG, "onSubProfile() - current state:" + getState());
		
		// Packets arriving while disconnected are only logged.
		if (getState() == STATE_DISCONNECTED)
		{
			Log.e(TAG, "Got SUB PROFILE while we were supposed to be disconnected.");
		}
		else 
		{
			int rkLength = 0;
	
			// The reconnection key is only taken during a fresh sign-in; a reconnect keeps the key
			// it already has.
			if (getState() == STATE_SIGNING_IN)
			{
				notifyHandshakeStatusChange(HandshakeConstants.HANDSHAKE_SYNCHRONIZING_CONTACTS);
	
				// With encryption, RK gives the length of the key at the end of the body, and the
				// security manager extracts the key itself. A malformed RK leaves the length at 0.
				if (mSecurityManager.getEncryptionType() == com.melmelia.norverex.security.SecurityManager.ENC_TYPE_SALSA20) // Encrypted username/password.
				{
					String RKString = pSubProfile.getHeader("RK");
	
					if (RKString != null)
					{
						try
						{
							rkLength = Integer.parseInt(RKString);
						} catch (NumberFormatException e)
						{
							Log.e(TAG, "onSubProfile", e);
						}
					}
					try 
					{
						mSecurityManager.subProfileCommandReceived(pSubProfile.getBody(), rkLength);
					}
					catch (Exception e)
					{
						Log.e(TAG, "onSubProfile", e);
					}
				} 
				else 
				// Plaintext username/password.
				{
					// Without encryption, the RK header text is itself the reconnection key.
					String RKString = pSubProfile.getHeader("RK");
					if (RKString != null)
					{
						mSecurityManager.setPlainReconnectionKey(RKString.getBytes());
					}
				}
			}
	
			int IVLength = 0;
	
			try
			{
				// A missing IV header is read as -1 and treated as length 0; a parse failure also
				// leaves 0.
				IVLength = pSubProfile.getHeaderInt("IV");
	
				if (IVLength == -1)
				{
					IVLength = 0;
				}
	
			} catch (Exception e)
			{
				Log.e(TAG, "onSubProfile", e);
	
				// IV is missing. Assume the IV length is 0.
			}
	
			ByteBufferArray body = pSubProfile.getBody();
	
			// Lengths that are negative or larger than the body skip parsing. For example, a
			// 100-byte body with IV 16 and RK 90 fails, because 16 > 100 - 90.
			if (body != null && (IVLength < 0 || rkLength < 0 || rkLength > body.size() || IVLength > body.size() - rkLength))
			{
				Log.e(TAG, "onSubProfile - IV length " + IVLength + " and RK length " + rkLength + " do not fit a body of " + body.size() + " bytes.");
			}
			else if (body != null)
			{
				// Strip the IV from the start and the reconnection key from the end.
				int amountFromEnd = body.size() - (IVLength + rkLength);
				// For a 100-byte body with IV 16 and RK 8, amountFromEnd is 76. The start is 16
				// and the other bound is 16 + 76 = 92, which leaves out the 16-byte IV and the
				// 8-byte key.
				ByteBufferArray theBodyYouWant = new ByteBufferArray(body.getOriginalBytes(), IVLength, IVLength + amountFromEnd);
	
				// The map is parsed before the state changes below, because its SUB PROFILE branch
				// sets mSubscriberId, which doMessageStored requires.
				handleDataMap(theBodyYouWant, pSubProfile.getCommand());
			}
	
			if (getState() == STATE_SIGNING_IN || getState() == STATE_RECONNECTING)
			{
				double lastOnlineTimeStamp = pSubProfile.getHeaderDouble("LAST-ONLINE");
				// A LAST-ONLINE time starts a stored-messages round with count 0; the round's end
				// moves the state to connected.
				if (lastOnlineTimeStamp != -1)
				{
					setState(STATE_STORED_MESG);
					doMessageStored(0, lastOnlineTimeStamp, -1, false);
				}
				else 
				{
					// Without LAST-ONLINE the client goes straight to connected. A resumed session
					// also resends every packet still awaiting acknowledgement.
					boolean wasReconnecting = getState() == STATE_RECONNECTING;
					setState(STATE_CONNECTED);
					notifyHandshakeStatusChange(HandshakeConstants.HANDSHAKE_FINISHED);
					notifyLogonSuccess(mStatus);
					if (wasReconnecting)
					{
						resendPackets();
					}
				}
				if (mTinyPushEnabled)
				{
					// When tiny push is on, a CONTACT DETAIL with NOTIFY=1 is sent once sign-in
					// reaches this point.
					Packet contactDetailPacket = packetFactory.getNewPacketInstance(true);
					contactDetailPacket.setCommand("CONTACT DETAIL");
					contactDetailPacket.setHeader("NOTIFY", 1L);
					registerAckPacket(contactDetailPacket);
					connector.send(contactDetailPacket);
				}
			}
		}
	}

	public void onURL(final Packet pResponsePacket)
	{
		if (getState() == STATE_DISCONNECTED)
		{
			// A URL reply that arrives while disconnected closes the temporary connection opened
			// by sendHttpProxyRequest. The data is still delivered afterwards.
			tempDisconnect();
		}

		notifyUrlResponse(pResponsePacket.getHeaderInt("MESG-ID"), pResponsePacket.getBody());
	}

	/**
	 * Plain text sign in. Uses {@link OnlineConstants#STATUS_ONLINE} when no status is given.
	 */
	private void sendPlainTextAuth(final String aUsername, final String aPassword, final OnlineConstants.OnlineStatus aDesiredStatus)
	{
		// Null credentials are only logged, so no AUTH is sent and sign-in waits.
		if ((aUsername == null) || (aPassword == null))
		{
			Log.e(TAG, "sendPlainTextAuth - Invalid user name or password.");
		} else
		{
			Packet answer = packetFactory.getNewPacketInstance(true);
			answer.setCommand("AUTH");
			answer.setHeader("ENCRYPTION-TYPE", 0L);
			answer.setHeader("NAME", aUsername);
			// A null status falls back to online, as in the encrypted reply.
			answer.setHeader("ONLINE-STATUS", (aDesiredStatus != null ? aDesiredStatus : OnlineConstants.STATUS_ONLINE).getServerValue());
			answer.setHeader("PS", connector.getPacketSequence());
			// The password goes in the body as platform-default bytes, with ENCRYPTION-TYPE 0.
			answer.setBody(aPassword.getBytes());
			connector.send(answer);
		}
	}

	private void sendReconnectionAuth(final ByteBufferArray aSalt)
	{
		// The security manager derives the challenge response from the salt in the server's AUTH
		// body.
		byte[] rkChallengeResponse = mSecurityManager.getReconnectionKey(aSalt);

		// Built without acknowledgement tracking, and carries the current packet sequence.
		Packet response = this.packetFactory.getNewPacketInstance(false);
		response.setCommand("AUTH");
		response.setHeader("PS", connector.getPacketSequence());
		response.setBody(rkChallengeResponse);

		connector.send(response);
	}

	private void sendSALSAEncryptedAuth(final ByteBufferArray bytes, final byte[] aPassword, final OnlineConstants.OnlineStatus aDesiredStatus)
	{
		try
		{
			// The encryption type is fixed before the reply is built, so later onSubProfile
			// handling takes the encrypted path.
			mSecurityManager.setEncryptionType(com.melmelia.norverex.security.SecurityManager.ENC_TYPE_SALSA20);

			byte[] replyBody;

			// Repeats until the security manager returns a non-null reply; there is no retry
			// limit.
			do
			{
				replyBody = mSecurityManager.authCommandReceived(bytes, aPassword);

				Log.d(TAG, "reply body generated");
			} while (replyBody == null);

			Packet encryptedResponse = packetFactory.getNewPacketInstance(false);
			encryptedResponse.setCommand("AUTH");
			encryptedResponse.setHeader("ENCRYPTION-TYPE", com.melmelia.norverex.security.SecurityManager.ENC_TYPE_SALSA20);
			encryptedResponse.setHeader("ONLINE-STATUS", (aDesiredStatus != null ? aDesiredStatus : OnlineConstants.STATUS_ONLINE).getServerValue());
			encryptedResponse.setBody(replyBody);
			connector.send(encryptedResponse);

		} catch (Exception e)
		{
			Log.e(TAG, "sendEncryptedAuth", e);

		}
	}

	/**
	 * This method MUST be called when we know our current session is no longer
	 * valid. In which case, first an authentication is required.
	 */
	private void onSessionEnded()
	{
		Log.d(TAG, "Clearing session data.");
		
		// Dropping the subscriber id makes the next sendSignInRequest start a new session instead
		// of reconnecting, and clears both the encryption type and the stored key.
		mSubscriberId = -1;
		mSecurityManager.setEncryptionType(-1);
		mSecurityManager.setPlainReconnectionKey(null);
	}

	public void onAuth(final Packet authPacket) 
	{
		int state = getState();

		// AUTH is only answered during sign-in or reconnect; in any other state it is just logged.
		if (state == STATE_SIGNING_IN || state == STATE_RECONNECTING)
		{
			int authenticationMethodId = authPacket.getHeaderInt("ENCRYPTION-TYPE");

			double timestamp = authPacket.getHeaderDouble("TIMESTAMP"); 

			// A missing TIMESTAMP is read as -1 and leaves the server time base unchanged.
			if (timestamp != -1)
			{
				TimeUtil.setServerTime(timestamp * 1000);
			}

			
			if (state == STATE_RECONNECTING)
			{
				// A negative ENCRYPTION-TYPE while reconnecting means the server accepts a resume.
				// The packet sequence is stepped back by one before the key-based reply goes out.
				if (authenticationMethodId < 0)
				{
					// Resume previous session.
					// Deduct 1 from current packet sequence.
					connector.deduct1fromPacketSequence();

					Log.d(TAG, "onAuth - Resuming previous session.");

					sendReconnectionAuth(authPacket.getBody());

					return;
				} else
				{
					// Any other type means the server refuses to resume. The session is cleared,
					// the state drops to signing in, listeners hear newSession(false), and a
					// normal credential AUTH follows.
					Log.d(TAG, "onAuth - The server refuses to resume previous session.");

					onSessionEnded();

					setState(STATE_SIGNING_IN);
					
					boolean isResuming = false;
					notifyNewSession(isResuming);
				}
			}

			String temp = authPacket.getHeader("CLIENT-VERSION");

			if (temp != null)
			{
				// The server version is parsed as a double, for example "2.5", and compared with
				// the local version string. Only a higher server version is announced.
				final AppVersion serverAppVersion = new AppVersion(Double.parseDouble(temp));
				final AppVersion currentAppVersion = new AppVersion(currentVersion);

				if (serverAppVersion.isHigherThan(currentAppVersion))
				{
					Log.d(TAG, "Update Available");
					Log.d(TAG, "Our version: " + currentAppVersion + ", Server version: " + serverAppVersion);

					String url = authPacket.getHeader("VERSION-DATA");
					String description = authPacket.getHeader("UPGRADE-DESC");
					boolean mandatory = authPacket.getHeaderBool("MANDATORY-UPGRADE");

					notifyNewVersion(serverAppVersion.toString(), url, description, mandatory);
				} else
				{
					Log.d(TAG, "Server version matches or is lower than current.");
				}
			} else
			{
				// Server not sending an update
				Log.d(TAG, "No update available.");
			}
	
			// Either the encrypted path with the stored password as UTF-8, or a plain-text AUTH.
			// Both use the credentials saved by sendSignInRequest.
			if (authenticationMethodId == com.melmelia.norverex.security.SecurityManager.ENC_TYPE_SALSA20)
			{
				try
				{
					Log.d(TAG, "onAuth - Signing in using encryption.");
					byte[] passwordBytes = mPassword.getBytes("UTF-8");
	
					sendSALSAEncryptedAuth(authPacket.getBody(), passwordBytes, mStatus);
	
				} catch (UnsupportedEncodingException ex)
				{
					Log.e(TAG, "onAuth", ex);
				}
			} 
			else
			{
				Log.d(TAG, "onAuth - Using plain text authentication.");
				sendPlainTextAuth(mUsername, mPassword, mStatus);
			}
		}
		else 
		{
			Log.e(TAG, "Got AUTH when we are in a bad state. Our state = " + getState() + ", allowed states are " + STATE_SIGNING_IN + " and " + STATE_RECONNECTING);
		}
	}

	private void clearCachedLocationData()
	{
		// Clearing all four fields means sendMyLocationAccessControl has nothing to replay.
		mCachedCellInfo = null;
		mCachedGPSInfo = null;
		mCachedCountry = null;
		mCachedArea = null;
	}

	public void sendMyLocationAccessControl(final boolean aAllowContacts, final boolean aAllowGroups, final boolean aAllowEveryone)
	{
		if (getState() == STATE_CONNECTED)
		{
			// The location is first blanked on the server while the cache is kept, so it can be
			// sent again after the new ACL.
			sendMyLocationServiceDisabled(false);

			// Each allowed audience ORs in its flag, so allowing contacts and everyone sets
			// ALLOW_CONTACTS | ALLOW_EVERYONE.
			int accessBits = 0;
			if (aAllowContacts)
			{
				accessBits |= AccessControlConstants.ALLOW_CONTACTS;
			}
			if (aAllowGroups)
			{
				accessBits |= AccessControlConstants.ALLOW_GROUPS;
			}
			if (aAllowEveryone)
			{
				accessBits |= AccessControlConstants.ALLOW_EVERYONE;
			}

			MapData aclParams = new MapData();
			aclParams.add("a", String.valueOf(accessBits));
			// "b" and "t" are always sent as "1" and "0"; only "a" varies.
			aclParams.add("b", "1");
			aclParams.add("t", "0");

			MapData aclLoc = new MapData();
			aclLoc.add("user_acl.loc", aclParams);

			Packet subProfileUpdate = packetFactory.getNewPacketInstance(true);
			subProfileUpdate.setCommand("SUB PROFILE UPDATE");
			subProfileUpdate.setBody(aclLoc.toByteData());
			connector.send(subProfileUpdate);

			// Send the last known location again.
			if (mCachedCellInfo == null && mCachedGPSInfo == null)
			{
				// A manual country or area is replayed only when no cell or GPS data is cached.
				if (mCachedCountry != null || mCachedArea != null)
				{
					sendMyLocationManual(mCachedCountry, mCachedArea);
				}
			} else
			{
				sendLocationInfo(mCachedCellInfo, mCachedGPSInfo);
			}
		}
	}

	public void sendMyLocationManual(final IsoCountry aCountry, final String aArea)
	{
		// Sends the country's ISO code string.
		sendMyLocationManual(aCountry.isoCode, aArea);
	}

	private void sendMyLocationManual(final String aCountry, final String aArea)
	{
		// Caches the values before sending, so an ACL change can replay them. The "manual" entry
		// is always "1".
		if (getState() == STATE_CONNECTED)
		{
			mCachedCountry = aCountry;
			mCachedArea = aArea;

			MapData manualFields = new MapData();
			manualFields.add("country", aCountry);
			manualFields.add("name", aArea);
			manualFields.add("manual", "1");

			Packet manualLocationPacket = packetFactory.getNewPacketInstance(true);
			manualLocationPacket.setCommand("PLS LOC");
			manualLocationPacket.setBody(manualFields.toByteData());
			registerAckPacket(manualLocationPacket);

			connector.send(manualLocationPacket);
		}
	}

	public void sendMyLocationServiceDisabled()
	{
		sendMyLocationServiceDisabled(true);
	}

	private void sendMyLocationServiceDisabled(final boolean aClearLocationCache)
	{
		// The public no-argument form clears the cache; the ACL path passes false to keep it.
		if (getState() == STATE_CONNECTED)
		{
			MapData blankLocation = new MapData();
			blankLocation.add("user_data.loc", "");

			if (aClearLocationCache)
			{
				clearCachedLocationData();
			}

			Packet locationDisabledPacket = packetFactory.getNewPacketInstance(true);
			locationDisabledPacket.setCommand("SUB PROFILE UPDATE");
			locationDisabledPacket.setBody(blankLocation.toByteData());
			registerAckPacket(locationDisabledPacket);

			connector.send(locationDisabledPacket);
		}
	}

	public void sendLocationInfo(final CellInfo[] aCellInfo, final GPSInfo aGPSInfo)
	{
		if (getState() == STATE_CONNECTED)
		{
			// The arrays are cached as passed, even if nothing ends up being sent.
			mCachedCellInfo = aCellInfo;
			mCachedGPSInfo = aGPSInfo;

			MapData locationMap = new MapData();
			locationMap.add("v", "1");

			if (aCellInfo != null && aCellInfo.length > 0)
			{
				for (int index = 0; index < aCellInfo.length; index++)
				{
					CellInfo cellData = aCellInfo[index];
					if (cellData != null)
					{
						// For example, MCC 234, MNC 10, LAC 100 and cell 5 give the id
						// "c234-10-100-5".
						String combinedId = "c" + cellData.getMobileCountryCode() + "-" + cellData.getMobileNetworkCode() + "-" + cellData.getLocationAreaCode() + "-" + cellData.getCellTowerId();

						MapData beaconMap = new MapData();
						beaconMap.add("id", combinedId);
						beaconMap.add("sig", String.valueOf(cellData.getSignalStrength()));
						beaconMap.add("type", "Cell");
						// Keys use the array index, so a null entry leaves a gap, for example
						// Beacon0 and Beacon2.
						locationMap.add("Beacon" + index, beaconMap);
					}
				}
			}

			if (aGPSInfo != null)
			{
				MapData gpsParams = new MapData();
				gpsParams.add("lat", String.valueOf(aGPSInfo.getLatitude()));
				gpsParams.add("lng", String.valueOf(aGPSInfo.getLongitude()));
				gpsParams.add("acc", String.valueOf(aGPSInfo.getAccuracy()));
				gpsParams.add("type", "GPS");
				locationMap.add("Loc0", gpsParams);
			}

			// Only send when there is more than the version entry.
			if (locationMap.size() > 1)
			{
				Packet plsSubmit = packetFactory.getNewPacketInstance(true);
				plsSubmit.setCommand("PLS SUBMIT");
				plsSubmit.setBody(locationMap.toByteData());
				registerAckPacket(plsSubmit);

				connector.send(plsSubmit);
			}
		}
	}

	private void tempConnect()
	{
		// Opens the connector without any sign-in. onURL closes it again if the state is still
		// disconnected.
		connector.connect();
	}

	private void tempDisconnect()
	{
		try
		{
			connector.close();
		} catch (Exception e)
		{
		}
	}

	public void sendHttpProxyRequest(final String aUrl, final byte[] aBody, final UrlResponseListener aListener)
	{
		// Only the URL, encoded, is sent as the body. The listener is keyed by the packet's own
		// MESG-ID header, and the packet is not registered for acknowledgement.
		String encodedUrl = StringUtil.basicUrlEncode(aUrl);

		if (getState() == STATE_DISCONNECTED)
		{
			tempConnect();
		}

		Packet urlPacket = packetFactory.getNewPacketInstance(true);
		urlPacket.setCommand("URL");
		urlPacket.setBody(encodedUrl.getBytes());

		int packetId = urlPacket.getHeaderInt("MESG-ID");
		addProxiedHttpListener(packetId, aListener);

		connector.send(urlPacket);
	}

	public void connectionReestablished()
	{
		// Marks the state reconnecting before the LOGON goes out, so the coming AUTH takes the
		// resume path. Nothing is sent when no user name is stored.
		setState(STATE_RECONNECTING);

		if (!connector.isConnected())
		{
			connector.connect();
		}

		Packet reconnectionPacket = buildLoginPacket(null);
		if (reconnectionPacket != null)
		{
			connector.sendFirst(reconnectionPacket);
		}
	}

	protected Packet buildLoginPacket(String aPaxUserId)
	{
		Packet pcktLogin;
		
		// No LOGON can be built before sendSignInRequest has stored a user name, so null is
		// returned.
		if (mUsername == null)
		{
			pcktLogin = null;
		}
		else
		{
			pcktLogin = packetFactory.getNewPacketInstance(true);
			pcktLogin.setCommand("LOGON");
			pcktLogin.setHeader("APP-TYPE", appType);
			pcktLogin.setHeader("OPERATOR", operator == null ? "UNKNOWN" : operator);
			pcktLogin.setHeader("PROTOCOL-VERSION", "2.0");
			
			// Including SUB-ID is what lets the server offer a session resume.
			if (mSubscriberId != -1)
			{
				pcktLogin.setHeader("SUB-ID", mSubscriberId);
			}
	
			pcktLogin.setHeader("CLIENT-VERSION", currentVersion);
			
			if (appIdentifier != null)
			{
				pcktLogin.setHeader("APP-IDENTIFIER", appIdentifier);
			}
			
			if (aPaxUserId != null)
			{
				pcktLogin.setHeader("X-PAX-USER-ID", aPaxUserId);
			}
	
			pcktLogin.setHeader("VERSION-DATA", versionData != null ? versionData.toLowerCase() : "generic");
			
			pcktLogin.setHeader("NAME", mUsername);
	
			// Capability flags are added together, so with no options the value is CAPS_USER_DATA
			// alone; enabling adverts and compression adds CAPS_ADS and CAPS_COMPRESSION to it.
			int capabilities = 0;
	
			capabilities += CAPS_USER_DATA;
			if (spamFilterEnabled)
			{
				capabilities += CAPS_CONTACT_MESGS_ONLY;
			}
			if (bridgeSpamFilterEnabled)
			{
				capabilities += CAPS_SPAM_FILTER;
			}
			if (supportsAdverts)
			{
				capabilities += CAPS_ADS;
			}
			if (!isMultimediaEnabled)
			{
				capabilities += CAPS_MEDIA_AS_LINK;
			}
			if (mTinyPushEnabled)
			{
				capabilities += CAPS_TINY_PUSH_ENABLED;
			}
			if (mCompressionEnabled)
			{
				capabilities += CAPS_COMPRESSION;
			}
	
			pcktLogin.setHeader("CAPABILITIES", capabilities);
		}
		
		return pcktLogin;
	}
	
	public void sendSignUpRequest(String pEmail, String username, String statusMessage, String password)
	{		
		// Sign-up is not handled; calling it throws RuntimeException.
		throw new RuntimeException("We have been told not to use sign up. The server guys don't like some of the implications.");
	}

	/**
	 * Signs out. A positive keep alive time asks the server to keep the
	 * session for that long so it can be resumed; otherwise the session
	 * data is cleared.
	 */
	public void sendSignOut(int aKeepAlivetime)
	{	
		// When not connected, nothing is sent and only the session data is dropped.
		if (getState() != STATE_CONNECTED)
		{
			onSessionEnded();
		}
		else 
		{
			clearCachedLocationData();
			notifyHandshakeStatusChange(HandshakeConstants.HANDSHAKE_SIGNING_OUT);
	
			final Packet statCmdPacket = packetFactory.getNewPacketInstance(false);
			// The connector closes the socket after sending BYE, which is placed ahead of queued
			// packets.
			statCmdPacket.setCloseConnectionAfterSend(true);
			statCmdPacket.setCommand("BYE");
			statCmdPacket.setHeader("PS", connector.getPacketSequence());
	
			// A positive keep-alive asks the server to hold the session; zero or less also clears
			// the local session, so the next sign-in starts fresh.
			if (aKeepAlivetime > 0)
			{
				Log.d(TAG, "STAY_CONNECTED:" + aKeepAlivetime);
				statCmdPacket.setHeader("STAY-CONNECTED", aKeepAlivetime);
			} else
			{
				onSessionEnded();
			}
	
			connector.sendFirst(statCmdPacket);
	
			notifyHandshakeStatusChange(HandshakeConstants.HANDSHAKE_FINISHED);
	
			notifySignOut();
			setState(STATE_DISCONNECTED);
		}
	}

	public void sendSignInRequest(final String pUsername, final String pPassword, final OnlineConstants.OnlineStatus pStatus, final String pPaxUserId, final boolean pEnableSpamFilter,
			final boolean pEnableBridgeSpamFilter)
	{
		// Sign-in is only possible from disconnected, and it needs a non-empty user name and
		// password.
		if (getState() != STATE_DISCONNECTED)
		{
			Log.w(TAG, "Attempt to sign in but our state is not '" + STATE_DISCONNECTED + "' (Disconnected). State is: " + getState());
		} 
		else 
		{
			if ((pUsername == null) || (pUsername.length() == 0) || (pPassword == null) || (pPassword.length() == 0))
			{
				Log.w(TAG, "Attempt to sign in but supplied user parameters are length 0 or null.");
			} 
			else
			{
				notifyHandshakeStatusChange(HandshakeConstants.HANDSHAKE_CONNECTING);
	
				// Connects first, then picks the state from mSubscriberId. Only a new session
				// resets the packet sequence, since a resume continues the old one.
				connector.connect();

				// Existing Subscriber Id?
				if (mSubscriberId != -1)
				{
					// Attempt to re-establish connection
					setState(STATE_RECONNECTING);
				}
				else
				{
					setState(STATE_SIGNING_IN);
					connector.resetPacketSequence();
				}
	
				notifyHandshakeStatusChange(HandshakeConstants.HANDSHAKE_SIGNING_IN);
	
				// Credentials and status are stored before LOGON goes out, because onAuth reads
				// them when the server's AUTH arrives.
				mUsername = pUsername;
				mPassword = pPassword;
				mStatus = pStatus;
	
				spamFilterEnabled = pEnableSpamFilter;
				bridgeSpamFilterEnabled = pEnableBridgeSpamFilter;
				
				Packet loginPacket = buildLoginPacket(pPaxUserId);
				connector.send(loginPacket);
			}
		}
	}

	/**
	 * Sends registration details for a bridge.
	 */
	public void sendBridgeFieldsRegister(Hashtable givenFields, long bridgeId)
	{
		// Field names are normalized and empty values skipped. The map is encrypted with the
		// security manager's own key, and IV carries the IV length. If encryption throws, the
		// error is logged and the packet is still sent without a body.
		if (getState() == STATE_CONNECTED)
		{
			Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("BRIDGE REGISTER FIELDS");

			MapData mapData = new MapData();

			Enumeration e = givenFields.keys();
			while (e.hasMoreElements())
			{
				String key = (String) e.nextElement();
				String val = (String) givenFields.get(key);

				// Remove empty values from body.
				if (val != null && val.length() > 0)
				{
					// The first letter is uppercased and the rest lowercased, so "USERNAME" and
					// "username" both become "Username". Keys must not be empty.
					key = key.substring(0, 1).toUpperCase() + key.substring(1).toLowerCase();
					mapData.add(key, val);
				}
			}

			try
			{
				byte[] encryptedData = mSecurityManager.selfEncrypt(mapData.toByteData());
				packet.setHeader("IV", mSecurityManager.getCurrentIV().length);
				packet.setBody(encryptedData);

			} catch (Exception e1)
			{
				Log.e(TAG, "sendBridgeFieldsRegister", e1);
			}

			registerAckPacket(packet);
			connector.send(packet);
		}
	}

	public void sendBridgeIdentity(long bridgeId, String nickname, String statusMessage)
	{
		// An empty or null nickname or status is left out, so only the given fields change.
		if (getState() == STATE_CONNECTED)
		{
			Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("BRIDGE UPDATE");

			packet.setHeader("BRIDGE-ID", bridgeId);

			if (nickname != null && nickname.length() > 0)
			{
				packet.setHeader("NICKNAME", nickname);
			}

			if (statusMessage != null && statusMessage.length() > 0)
			{
				packet.setHeader("STATUS", statusMessage);
			}

			registerAckPacket(packet);
			connector.send(packet);
		}
	}
	
	public void sendStat(final String statName, final String statExtraInfo, final int count)
	{
		if (getState() == STATE_CONNECTED)
		{
			Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("STAT");
			packet.setHeader("STAT", statName);
			// EXTRA-INFO is only added when non-empty; COUNT is always sent.
			if (statExtraInfo != null && statExtraInfo.length() > 0)
			{
				packet.setHeader("EXTRA-INFO", statExtraInfo);
			}
			packet.setHeader("COUNT", count);
			
			registerAckPacket(packet);
			connector.send(packet);
		}
	}

	public void sendSubProfileQuery(final long aContactId, final SubProfileListener aListener)
	{
		Log.d(TAG, "sendSubProfileQuery:" + aContactId);
		
		// The listener is stored under the contact id before the send. onSubProfileQuery or the
		// query-result branch of handleDataMap later removes and calls it.
		if (getState() == STATE_CONNECTED)
		{
			MapData mapData = new MapData();
			mapData.add("SUB-ID", String.valueOf(aContactId));

			final Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("SUB PROFILE QUERY");
			packet.setBody(mapData.toByteData());
			subProfileQueryListeners.put(new Long(aContactId), aListener);

			registerAckPacket(packet);
			connector.send(packet);
		}

	}

	/**
	 * Callback for a single sub-profile query; contactReceived gets the contact filled from the
	 * reply map.
	 */
	interface SubProfileListener
	{
		public void contactReceived(ContactData aContactData);
	}

	/**
	 * Resends all packets still waiting for an acknowledgement.
	 */
	protected void resendPackets()
	{
		Enumeration e;
		synchronized (unacknowledgedPackets)
		{
			// Only getting the enumeration is locked; the packets are sent outside the lock, in
			// the table's order.
			e = unacknowledgedPackets.elements();
		}// end synchronized

		if (e != null)
		{
			Packet packet;

			while (e.hasMoreElements())
			{
				packet = (Packet) e.nextElement();
				connector.send(packet);
			}
		}
	}// end resendPackets

	/**
	 * Parses the data map of subscribed groups and their members.
	 * 
	 * @param pMapData
	 */
	private void handleDataMapGroupSub(MapData pMapData)
	{
		// Each group entry's key is the group id and its value holds name, description, icon and
		// one entry per member id. Under memory pressure the group is still announced, but its
		// member list is dropped.
		MemoryMonitor memMonitor = MemoryMonitor.getInstance();
		if (memMonitor.isAvailableMemory() == false)
		{
			Log.w(TAG, "Out of memory parsing groups. Init.");
		}
		String key;
		final int count = pMapData.size();

		MapData mapDataForGroup;

		for (int i = 0; i < count; i++)
		{
			try
			{
				key = pMapData.getKeyAt(i);
				// Keys that are not ids, giving -1, are skipped.
				final long groupId = IDUtil.parseId(key);
				if (groupId != -1)
				{
					mapDataForGroup = pMapData.getValueDataMapAt(i);
					GroupData group = new GroupData(groupId, mapDataForGroup.getValueString("name"));

					group.setGroupDescription(mapDataForGroup.getValueString("desc"));
					// A missing icon id is stored as -1.
					group.setIconId(mapDataForGroup.getValueInt("Icon-Id", -1));

					Log.d(TAG, "Parsing group datamap '" + group.getGroupName() + "'");

					final int nofContacts = mapDataForGroup.size();
					String currentGroupKey;
					int nofMembers = 0;
					Vector validGroupContacts = new Vector(nofContacts);
					for (int j = 0; j < nofContacts; j++)
					{
						currentGroupKey = mapDataForGroup.getKeyAt(j);
						// Only all-digit keys are member ids; the group's attribute keys are
						// skipped.
						if (isId(currentGroupKey))
						{
							nofMembers++;
							// If you are running out of memory, don't add.
							if (memMonitor.isAvailableMemory() == false || memMonitor.isMemoryLimited())
							{ 
								if (validGroupContacts.size() != 0)
								{
									Log.w(TAG, "Memory limitation in group '" + group.getDisplayName() + "', will not be loaded.");
									validGroupContacts.removeAllElements();
								}
								continue;
							}

							int contactId = Integer.parseInt(currentGroupKey);

							MapData dataMapForContact = mapDataForGroup.getValueDataMapAt(j);
							GroupAdminConstants.GroupAdminStatus privilieges = GroupAdminConstants.GROUP_ACTION_NORMAL_MEMBER;

							if (dataMapForContact != null)
							{
								String privilege = dataMapForContact.getValueString("capabilities");
								if (privilege != null)
								{
									privilieges = GroupAdminConstants.get(Integer.parseInt(privilege));
								}
							}

							GroupContactsCollection.GroupContact groupContact = new GroupContactsCollection.GroupContact(contactId);
							groupContact.setAdminStatus(privilieges);
							validGroupContacts.addElement(groupContact);
						}
					}

					// The count includes members that were counted but not kept.
					group.setCount(nofMembers);

					notifyGroupDetailsReceived(group);
					if (validGroupContacts.size() > 0)
					{
						notifyGroupContactsReceived(group, validGroupContacts);
					}
				} 
			} catch (OutOfMemoryError e)
			{
				// After an OutOfMemoryError, if memory is still limited the remaining groups are
				// abandoned. Otherwise the monitor is queried again and the same index is retried.
				Log.e(TAG, "Out of memory parsing groups. Exception handle attempt.");

				if (memMonitor.isMemoryLimited())
				{
					Log.d(TAG, "Not enough memory was freed to parse even group names.");
					return;
				} else
				{
					// go back and retry grabbing the group.
					memMonitor.isAvailableMemory();
					i -= 1;
				}
			}

		}

	}// end handleGroupSubDataMap

	private boolean isId(final String s)
	{
		// True when every character is a decimal digit. An empty string also returns true, because
		// the loop never runs.
		for (int i = 0; i < s.length(); i++)
		{
			if (!Character.isDigit(s.charAt(i)))
			{
				return false;
			}
		}
		return true;
	}// end isId

	/**
	 * Called to parse the bridge contacts and make individual data map's for
	 * each contact.
	 * 
	 * @param pMapData
	 */
	private void handleDataMapBridgeContactsList(MapData pMapData)
	{
		// Each bridge entry's contacts sit under a dotted key in the same map, for example
		// "12.contacts" for bridge 12.
		int nofEntries = pMapData.size();
		for (int i = 0; i < nofEntries; i++)
		{
			String key = pMapData.getKeyAt(i);
			long id = IDUtil.parseId(key);
			if (id != -1)
			{
				String contactsKey = key + ".contacts";
				MapData mapData = pMapData.getValueDataMap(contactsKey);
				handleDataMapContactsList(mapData, id, null);
			}
		}
	}

	private void handleDataMapContactsList(MapData pDataMap, long pBridgeId, MapData pIgnoredMapData)
	{
		// A null map does nothing. Contacts are collected in batches of 25 and passed to
		// listeners. Ids in the ignored map are marked blocked, including ids not present in the
		// contact list.
		if (pDataMap != null)
		{
			Vector contacts = new Vector(25, 25);
			Hashtable blockedContacts = new Hashtable();

			if (pIgnoredMapData != null)
			{
				for (int n = 0; n < pIgnoredMapData.size(); n++)
				{
					// Ignored-map keys must be numeric; each id is stored as both key and value.
					long id = Long.parseLong(pIgnoredMapData.getKeyAt(n));
					blockedContacts.put(new Long(id), new Long(id));
				}
			}

			int nofEntries = pDataMap.size();

			for (int i = 0; i < nofEntries; i++)
			{
				try
				{
					long id = IDUtil.parseId(pDataMap.getKeyAt(i));
					if (id == -1)
					{
						continue;
					}
					MapData mapDataForContact = pDataMap.getValueDataMapAt(i);
					
					// When memory is short only personal contacts are added.
					if ((!MemoryMonitor.getInstance().isMemoryLimited() && MemoryMonitor.getInstance().isAvailableMemory()) || mapDataForContact.getValueInt("CONTACT", -1) != -1)
					{
						ContactData contact = createContactContainer(id, pBridgeId);
						// Contacts on a bridge are always marked personal and get their bridge
						// user name.
						if (pBridgeId > 0)
						{
							contact.setPersonalContact(true);
							contact.setUsername(mapDataForContact.getValueString("username"));
						}

						int iconId = mapDataForContact.getValueInt("Icon-Id", -1);
						if (iconId != -1)
						{
							contact.setIconId(iconId);
							Log.d(TAG, "handleDataMapContactsList: Contact '" + id + "' has Icon-Id=" + iconId);
						}

						handleDataMapContactUpdate(contact, mapDataForContact);

						if (blockedContacts != null)
						{
							if (blockedContacts.size() > 0)
							{
								// A matched block is removed from the table, so whatever remains
								// afterwards is a blocked id with no contact entry.
								if (blockedContacts.remove(new Long(id)) != null)
								{
									contact.setBlocked(true);
								}
							}
						}
						contacts.addElement(contact);
						// Hand the contacts over in batches.
						if (contacts.size() == contacts.capacity())
						{
							// The Vector starts with capacity 25 and removeAllElements does not
							// shrink it, so 60 contacts are delivered as 25, 25 and a final 10.
							notifyContactDetailsReceived(contacts);
							contacts.removeAllElements();
						}
					} 

				} catch (OutOfMemoryError e)
				{
					// If memory is still limited the error propagates to handleDataMap, which logs
					// it. Otherwise the same index is retried.
					if (MemoryMonitor.getInstance().isMemoryLimited())
					{
						throw e;
					}
					else 
					{
						// go back and retry grabbing this contact 
						MemoryMonitor.getInstance().isAvailableMemory();
						i -= 1;
					}
				}
			}// end for

			Log.d(TAG, "handleDataMapContactsList: Parsed/Handled " + nofEntries + " contacts for bridge " + pBridgeId + ".");

			// Any blocks still in this table are blocked contacts not in the list.
			Enumeration blockedEnum = blockedContacts.elements();
			// Leftover blocked ids are added as personal contacts marked blocked, so listeners
			// learn about every block.
			while (blockedEnum.hasMoreElements())
			{
				Long id = (Long) blockedEnum.nextElement();
				ContactData contact = createContactContainer(id, -1);
				contact.setBlocked(true);
				contacts.addElement(contact);
			}
			blockedContacts.clear();

			if (contacts.size() != 0)
			{
				notifyContactDetailsReceived(contacts);
			}
		}
	}// end handleDataMapContactsList

	private void handleDataMapContactUpdate(ContactData contact, MapData mapDataForUser)
	{
		// Missing values come back as null or -1 and leave the contact's current value unchanged.
		String statusMessage = mapDataForUser.getValueString("status");
		OnlineConstants.OnlineStatus onlineStatus = OnlineConstants.get(mapDataForUser.getValueInt("online-status", -1));
		int deviceType = mapDataForUser.getValueInt("device-type", -1);
		int state = mapDataForUser.getValueInt("state", -1);
		String nickname = mapDataForUser.getValueString("nickname");
		String username = mapDataForUser.getValueString("username");
		int privileges = mapDataForUser.getValueInt("privileges", -1);

		MapData userDataExtData = mapDataForUser.getValueDataMap("user_data.ext");
		if (userDataExtData != null)
		{
			handleDataMapExtendedProfile(contact, userDataExtData, null);
		}

		if (privileges != -1)
		{
			contact.setPriviliges(privileges);
		}

		if (statusMessage != null)
		{
			contact.setStatusMessage(statusMessage);
		}

		if (onlineStatus != null)
		{
			contact.setOnlineStatus(onlineStatus);
		}

		if (deviceType != -1)
		{
			contact.setDeviceType(deviceType);
		}

		if (nickname != null)
		{
			contact.setNickName(nickname);
		}

		if (state != -1)
		{
			contact.setState(state);
		}

		// CONTACT=1 marks a personal contact, any other present value clears the flag, and an
		// absent key leaves it alone.
		if (mapDataForUser.getValueInt("CONTACT", -1) != -1)
		{
			contact.setPersonalContact(mapDataForUser.getValueInt("CONTACT", -1) == 1);

		}

		// User names are only applied to bridged contacts.
		if (contact.isBridgedContact() && username != null)
		{
			contact.setUsername(username);
		}
		

		 MapData userDataLocData =
		 mapDataForUser.getValueDataMap("user_data.loc");
		 handleDataMapUserDataLocation(contact, userDataLocData);
	}// end handleDataMapContactUpdate
	
	private void handleDataMapUserDataLocation(ContactData theContact, MapData thisMapData)
	{
		
		// A null map leaves the location unchanged, and an empty map clears it. With only one of
		// lon and lat present, the default coordinates and accuracy are used.
		if (thisMapData != null)
		{
			// An empty map clears any existing location data
			if (thisMapData.isEmpty())
			{
				theContact.setLocation(null);
			}else
			{
				String lon = thisMapData.getValueString("lon");
				String lat = thisMapData.getValueString("lat");
				
				if (lon != null && lat != null)
				{
					Location location = new Location(
							thisMapData.getValueString("src"), //Source
							thisMapData.getValueDouble("lon", DEFAULT_LONLAT_VALUE),//Longitude
							thisMapData.getValueDouble("lat", DEFAULT_LONLAT_VALUE), //Latitude
							thisMapData.getValueString("name"), // Name
							thisMapData.getValueDouble("accuracy", DEFAULT_ACCURACY_VALUE),// Accuracy
							thisMapData.getValueString("localname"),// Local name
							thisMapData.getValueString("area"), //Area
							thisMapData.getValueString("country"), //Country
							thisMapData.getValueDouble("time", -1) //Time
							);
					
					theContact.setLocation(location);
				}
				else 
				{
					Location location = new Location(
							thisMapData.getValueString("src"), //Source
							DEFAULT_LONLAT_VALUE,//Longitude
							DEFAULT_LONLAT_VALUE, //Latitude
							thisMapData.getValueString("name"), // Name
							DEFAULT_ACCURACY_VALUE,// Accuracy
							thisMapData.getValueString("localname"),// Local name
							thisMapData.getValueString("area"), //Area
							thisMapData.getValueString("country"), //Country
							thisMapData.getValueDouble("time", -1) //Time
							);
					
					theContact.setLocation(location);
				} 

			}
		}
	}
	
	private void handleDataMapUserAcl(MapData aUserAcl)
	{
		//Location Access Control
		MapData locMapData = aUserAcl.getValueDataMap("loc");
		
		if (locMapData != null)
		{
			// Only the "a" access bits are read, defaulting to DEFAULT_ACL_VALUE.
			LocationAccessControl accessControl = new LocationAccessControl(locMapData.getValueInt("a", DEFAULT_ACL_VALUE));
			notifyLocationAccessReceived(accessControl);
		}
	}

	private void handleDataMapBridge(MapData bridgeMapData)
	{
		// Each entry is keyed by the bridge id; keys that do not parse to an id are skipped.
		int nofBridges = bridgeMapData.size();

		String key;
		for (int i = 0; i < nofBridges; i++)
		{
			key = bridgeMapData.getKeyAt(i);
			long id = IDUtil.parseId(key);
			if (id != -1)
			{
				MapData bridgeData = bridgeMapData.getValueDataMap(key);

				Bridge bridge = new Bridge(id);

				int bridgeTypeId = bridgeData.getValueInt("bridge-type", -1);
				String enabled = bridgeData.getValueString("enabled");
				String nickname = bridgeData.getValueString("nickname");
				String username = bridgeData.getValueString("username");
				String statusMessage = bridgeData.getValueString("status");
				String domain = bridgeData.getValueString("domain");

				bridge.setBridgeTypeId(bridgeTypeId);
				// Only the string "1" enables the bridge; a missing or different value disables
				// it.
				bridge.setEnabled("1".equals(enabled));
				bridge.setUsername(username);
				bridge.setNickname(nickname);
				bridge.setStatusMessage(statusMessage);
				bridge.setDomain(domain);

				notifyBridgeDetailsReceived(bridge);

			}
		}
	}// end handleDataMapBridge

	private void handleDataMapGroupUpdate(MapData pDataMap)
	{
		// Group updates are ignored entirely while memory is limited.
		if (MemoryMonitor.getInstance().isMemoryLimited() == false)
		{
			long groupId = pDataMap.getValueLong("group-id", -1);
			if (groupId >= 0)
			{
				GroupData groupData = new GroupData(groupId, pDataMap.getValueString("name"));

				String groupDescription = pDataMap.getValueString("desc");
				// groupUpdated is only sent when a description is present.
				if (groupDescription != null)
				{
					groupData.setGroupDescription(groupDescription);

					notifyGroupUpdated(groupData);
				}

				// Membership changes need a parsable contact id. The contact's details, if
				// included, are announced before the membership change.
				long contactId = IDUtil.parseId(pDataMap.getValueString("contact-id"));
				if (contactId != -1)
				{
					MapData mapDataContacts = pDataMap.getValueDataMap("contacts");
					if (mapDataContacts != null)
					{
						// Only the first contact entry is used; extra entries are logged.
						MapData mapDataContact = mapDataContacts.getValueDataMapAt(0);
						if (mapDataContact != null)
						{
							if (mapDataContacts.size() > 1)
							{
								Log.w(TAG, "handleGroupUpdate - more than 1 countact datas provided in the datamap");
							}
							ContactData contact = new ContactData(contactId);
							handleDataMapContactUpdate(contact, mapDataContact);
							
							Log.d(TAG, "handleGroupUpdate - received contact: " + contact.getDisplayName());
							notifyContactDetailsReceived(contact);
						}
					}

					// GROUP_UPDATE_TYPE_ADD reports a one-member addition,
					// GROUP_UPDATE_TYPE_REMOVE a removal, and any other type is only logged.
					int type = pDataMap.getValueInt("type", -1);

					switch (type)
					{
					case GROUP_UPDATE_TYPE_ADD: // joined the group
						groupData.setCount(1);
						notifyGroupContactReceived(groupData, new GroupContactsCollection.GroupContact(contactId));
						break;

					case GROUP_UPDATE_TYPE_REMOVE: // left the group
						notifyGroupContactRemoved(groupData, contactId);
						break;

					default:
						Log.d(TAG, "handleGroupUpdate: Wrong GROUP_UPDATE type: " + type);
					}
				}
			}
		}

	}

	private void handleDataMapIcon(MapData avatarDataMap)
	{
		String userName = avatarDataMap.getValueString("username");
		int bridgeId = avatarDataMap.getValueInt("bridgeid", -1);
		String checksum = avatarDataMap.getValueString("checksum");

		final int numberOfEntries = avatarDataMap.size();
		// The image bytes are taken from the map's last entry, so the payload must come after
		// username, bridgeid and checksum.
		final byte[] avatarPayload = avatarDataMap.getValueAt(numberOfEntries - 1).toByteArray();

		Log.d(TAG, "handleIconDataMap: Received avatar for '" + userName + "' on bridge " + bridgeId + " containing no. of bytes " + avatarPayload.length + " checksum=" + checksum);

		AvatarController avatarControl = AvatarController.getInstance();
		if (avatarControl != null)
		{
			avatarControl.updateBridgeAvatar(userName, bridgeId, checksum, avatarPayload, true);
		}		
	}

	/**
	 * Handles the contact invitations contained in a data map.
	 * 
	 * @param pDataMap
	 */
	private void handleDataMapContactAdd(MapData pDataMap)
	{
		// Each id-keyed entry is one invitation with an optional name and message. The name is
		// stored as the user name, and the invitation is delivered even without one.
		if (pDataMap != null)
		{
			ContactData contactData;
			String key;
			String nickname;
			String inviteMessage;
			MapData mapDataForInvitingContact;
			int nofEntries = pDataMap.size();
			for (int i = 0; i < nofEntries; i++)
			{
				key = pDataMap.getKeyAt(i);
				long id = IDUtil.parseId(key);
				if (id != -1)
				{
					contactData = new ContactData(id);

					mapDataForInvitingContact = pDataMap.getValueDataMap(key);
					nickname = mapDataForInvitingContact.getValueString("name");
					inviteMessage = mapDataForInvitingContact.getValueString("mesg");

					if (nickname != null)
					{
						contactData.setUsername(nickname);
						
						
						int iconId = mapDataForInvitingContact.getValueInt("Icon-Id", -1);
						Log.d(TAG, "handleContactAdd - " + contactData.toString() + ", Icon-Id:" + iconId);
					}

					notifyContactInvitationReceived(contactData, inviteMessage);
				}
			}
		}
	}

	/**
	 * Parses the data map body of a packet and dispatches its parts.
	 * 
	 * @param aBody
	 * @param pCommand
	 *         the command of the packet the body came from
	 */
	private void handleDataMap(ByteBufferArray aBody, String pCommand)
	{
		// Branches once on the packet command, then scans shared sections (contacts, bridge,
		// contact_add, group_sub, user_acl, supported_services) whatever the command was. An
		// OutOfMemoryError anywhere is logged and ends the parse.
		try
		{
			MapData mapData = new MapData(aBody);
			
			if (pCommand.equalsIgnoreCase("SUB PROFILE"))
			{
				// Only a positive sub-id builds this account's own contact from the SUB PROFILE
				// map.
				if (mapData.getValueLong("sub-id", -1) > 0)
				{
					ContactData contactData = new ContactData(mapData.getValueLong("sub-id", -1));
					contactData.setNumberOfRelationships(1);
					contactData.setNumunreadMessages(0);

					String temp = mapData.getValueString("nickname");
					if (temp != null)
					{
						contactData.setNickName(temp);
					}

					temp = mapData.getValueString("status");
					if (temp != null)
					{
						contactData.setStatusMessage(temp);
					}
					
					MapData extbridgePendingMap = mapData.getValueDataMap("user_data.extbridge.pending");
					
					if (extbridgePendingMap != null)
					{
						temp = extbridgePendingMap.getValueString("f_req");
						// Only a 32-character value is kept, which matches the 16 random bytes as
						// hex that sendFacebookAuthorisationKey generates.
						if (temp != null && temp.length() == 32)
						{
							myAccount.setFacebookKey(temp);
						}
					}
					
					MapData userDataExtData = mapData.getValueDataMap("user_data.ext");
					MapData userDataExtBlocks = mapData.getValueDataMap("user_acl.ext");
					if (userDataExtData != null)
					{
						handleDataMapExtendedProfile(contactData, userDataExtData, userDataExtBlocks);
					}

                    MapData userDataLocData = mapData.getValueDataMap("user_data.loc");
                    handleDataMapUserDataLocation(contactData, userDataLocData);
					
					// The instance returned by storeContact is the one whose id becomes the
					// subscriber id, and it is handed to the account controller.
					contactData = mContactProvider.storeContact(contactData);
					
					mSubscriberId = contactData.getId();

					myAccount.setContactData(contactData);
				}
			} else if (pCommand.equalsIgnoreCase("BRIDGE CONTACT"))
			{
				handleDataMapBridgeContactsList(mapData);
			} else if (pCommand.equalsIgnoreCase("GROUP UPDATE"))
			{
				handleDataMapGroupUpdate(mapData);
			} else if (pCommand.equalsIgnoreCase("ICON"))
			{
				handleDataMapIcon(mapData);
			}
			else if (pCommand.equalsIgnoreCase("SUB PROFILE QUERY RESULT"))
			{
				// Same handling as onSubProfileQuery, for replies that reach handleDataMap
				// instead.
				long subId = mapData.getValueLong("SUB-ID", -1);
				ContactData contact = createContactContainer(subId, -1);
				handleDataMapContactUpdate(contact, mapData);
				final SubProfileListener listener = (SubProfileListener) subProfileQueryListeners.remove(new Long(subId));
				if (listener != null)
				{
					listener.contactReceived(contact);
				}
			} else
			{
				Log.w(TAG, "Our data map packet wasn't handled. Command: " + pCommand + ".");
			}

			MapData contactsMapData = mapData.getValueDataMap("contacts");
			if (contactsMapData != null)
			{
				MapData blockedMapData = mapData.getValueDataMap("blocked");
				// The blocked map is read only together with a contacts section.
				handleDataMapContactsList(contactsMapData, -1, blockedMapData);
			}

			// Now the bridge stuff
			contactsMapData = mapData.getValueDataMap("bridge");
			if (contactsMapData != null)
			{
				handleDataMapBridge(contactsMapData);
			}

			contactsMapData = mapData.getValueDataMap("contact_add");
			if (contactsMapData != null)
			{
				handleDataMapContactAdd(contactsMapData);
			}

			contactsMapData = mapData.getValueDataMap("group_sub");
			if (contactsMapData != null)
			{
				handleDataMapGroupSub(contactsMapData);
			}
			
			contactsMapData = mapData.getValueDataMap("user_acl");
			if (contactsMapData != null)
			{
				handleDataMapUserAcl(contactsMapData);
			}
			
			contactsMapData = mapData.getValueDataMap("supported_services");
			if (contactsMapData != null)
			{
				handleDataMapSupportedBridges(contactsMapData);
			}
			
		} catch (OutOfMemoryError e)
		{
			Log.e(TAG, "handleDataMap", e);
		}
	}// end handleDataMap
	
	private void handleDataMapSupportedBridges(MapData contactsMapData)
	{
		if (contactsMapData != null)
		{
			// Each entry's key is a numeric bridge type id, and its value gives service,
			// description and capability. The results are keyed by Long and sent to listeners in
			// one call.
			final int nofEntries = contactsMapData.size();

			final Hashtable results = new Hashtable();
			
			for (int i = 0; i < nofEntries; i++)
			{
				int key = Integer.parseInt(contactsMapData.getKeyAt(i));
				
				MapData valData = contactsMapData.getValueDataMapAt(i);
				String service = valData.getValueString("service");
				String desc = valData.getValueString("desc");
				int capabilities = valData.getValueInt("capability", -1);
				results.put(new Long(key), new BridgeType(key, service, desc, capabilities));
			}
			
			notifyListOfSupportedBridgesReceived(results);
		}
	}// end

	public long getSubscriberId()
	{
		// Returns -1 when there is no session.
		return mSubscriberId;
	}

	public void sendExtendedProfileRequest(final long aTargetId)
	{
		// Reuses the sub-profile query, with a one-off listener that forwards the received contact
		// to the contact listeners.
		if (this.getState() == STATE_CONNECTED)
		{
			sendSubProfileQuery(aTargetId, new SubProfileListener()
			{
				public void contactReceived(final ContactData aContactData)
				{
					notifyContactDetailsReceived(aContactData);
				}
			});
		}
	}

	// ////////////////////
	// Adding extended profile data
	private void handleDataMapExtendedProfile(final ContactData pContact, final MapData pUserDataExtData,  MapData userDataExtBlocks)
	{
		// User Name
		String name1 = pUserDataExtData.getValueString("name1");
		// Missing values come back as null or -1. They are copied into a new profile, which
		// replaces the contact's current one.
		String name2 = pUserDataExtData.getValueString("name2");
		String name3 = pUserDataExtData.getValueString("name3");

		// About me
		String about = pUserDataExtData.getValueString("about");

		// basic Info
		int sex = pUserDataExtData.getValueInt("sex", -1);
		int relationshipStatus = pUserDataExtData.getValueInt("relstatus", -1);
		int after = pUserDataExtData.getValueInt("after", -1);
		int utcOffSet = pUserDataExtData.getValueInt("utc_offset", -1);
		int dobDay = pUserDataExtData.getValueInt("dob_d", -1);
		int dobMonth = pUserDataExtData.getValueInt("dob_m", -1);
		int dobYear = pUserDataExtData.getValueInt("dob_y", -1);
		int dobFlags = pUserDataExtData.getValueInt("dob_flags", -1);
		int lang = pUserDataExtData.getValueInt("lang", -1);

		// URLs
		MapData urlsData = pUserDataExtData.getValueDataMap("urls");
		String[] urls = null;
		if (urlsData != null)
		{
			// Array order follows the map's key order, which matches the "0", "1"… keys written by
			// sendExtendedProfileUpdate.
			urls = new String[urlsData.size()];
			for (int n = 0; n < urlsData.size(); n++)
			{
				String key = urlsData.getKeyAt(n);
				urls[n] = urlsData.getValueString(key);
			}
		}

		// Tags
		MapData tagsData = pUserDataExtData.getValueDataMap("tags");
		String[] tags = null;
		if (tagsData != null)
		{
			tags = new String[tagsData.size()];
			for (int n = 0; n < tagsData.size(); n++)
			{
				String key = tagsData.getKeyAt(n);
				tags[n] = tagsData.getValueString(key);
			}
		}

		// Home location
		Location homeLocation = null;
		// The dotted key reads the loc map nested under home, as written by
		// sendExtendedProfileUpdate.
		MapData homeLocationData = pUserDataExtData.getValueDataMap("home.loc");

		
		if (homeLocationData != null)
		{
			String name = homeLocationData.getValueString("name");
			String country = homeLocationData.getValueString("country");
			double lat = homeLocationData.getValueDouble("lat", DEFAULT_LONLAT_VALUE);
			double lon = homeLocationData.getValueDouble("lon", DEFAULT_LONLAT_VALUE);
			double accuracy = homeLocationData.getValueDouble("accuracy", DEFAULT_ACCURACY_VALUE);

			// The name is used both as the location name and as the area, the source and local
			// name are empty, and the time is 0.
			homeLocation = new Location("", lon, lat, name, accuracy, "", name, country, 0.0);
		}

		// assemble the extended profile class
		ContactExtendedProfile profile = new ContactExtendedProfile();

		profile.setFirstName(name1);
		profile.setMiddleName(name2);
		profile.setSurname(name3);

		profile.setAbout(about);
		profile.setUrls(urls);
		profile.setTags(tags);
		profile.setUtcOffset(utcOffSet);

		profile.setSex(sex);
		profile.setRelationshipStatus(relationshipStatus);
		profile.setAfter(after);
		profile.setDateOfBirth(dobDay, dobMonth, dobYear);
		profile.setDateOfBirthFlag(dobFlags);
		profile.setHomeLocation(homeLocation);
		profile.setSpokenLanguage(lang);

		pContact.setExtendedProfile(profile);
	}

	/**
	 * Creates an authorisation key for Facebook if none exists yet and sends
	 * it to the server.
	 * 
	 * @return <code>true</code> if a key already existed, <code>false</code> if a new one was sent.
	 */
	public boolean sendFacebookAuthorisationKey() 
	{
		// Returns true without sending when a key already exists. Otherwise a new key is
		// generated, sent ahead of queued packets as a pending value, stored locally, and false is
		// returned.
		String facebookKey = myAccount.getFacebookKey();

		if (facebookKey == null)
		{
			SecureRandom random = new SecureRandom();
			String key = "";
			String val;
			
			// Sixteen random bytes, each as two hex digits with a zero pad where needed. A byte of
			// 10 becomes "0a", giving a 32-character key.
			for (int n = 0; n < 16; n++)
			{
				val = Integer.toHexString(random.nextInt(256));
				if (val.length() < 2)
				{
					val = "0" + val;
				}
				
				key += val;
			}
			
			facebookKey = key;
			
			final Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("SUB PROFILE UPDATE");
			
			MapData mapDataToSend = new MapData();
			{
				MapData childData = new MapData();
				childData.add("f_req", facebookKey);
				mapDataToSend.add("user_data.extbridge.pending", childData);
			}
			
			packet.setBody(mapDataToSend.toByteData());
			connector.sendFirst(packet);
			
			myAccount.setFacebookKey(facebookKey);
			
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Checks whether Facebook granted the authorisation for the current key and,
	 * if so, registers the returned bridge fields. The pending key is cleared
	 * on the server afterwards.
	 * 
	 * @param pArgs The host followed by the request path.
	 * @return If we successfully authorised (and bridged) with Facebook.
	 */
	public boolean checkFacebookAuthorisationKey(final String pArgs) 
	{
		// Calls an HTTP endpoint with the stored key and subscriber id. On a 200 reply with
		// success=1, the encrypted body is registered as bridge fields. Afterwards the pending key
		// is cleared on the server and locally, whether or not it succeeded.
		boolean isSuccessful = false;
		
		String facebookKey = myAccount.getFacebookKey();
		
		if (facebookKey != null) 
		{
			// pArgs must contain a '/'. For example, "host.example/auth" splits into
			// "host.example" and "/auth".
			int indexOfSlash = pArgs.indexOf('/');
			String url = pArgs.substring(0, indexOfSlash);
			String page = pArgs.substring(indexOfSlash, pArgs.length());
			String arguments = "?client_key=" + facebookKey + "&sub_id=" + mSubscriberId;
			
			try
			{
				// Always uses port 80, with the key and subscriber id appended as query
				// parameters.
				HttpViaNorverexConnector httpConnector = new HttpViaNorverexConnector(url, page + arguments, 80);
				
				Log.d(TAG, "Get Facebook auth: " + url + page);
				
				HttpResponse response = httpConnector.getHttpResponseData();
		
				switch (response.getStatusCode())
				{
					case 200:
					{
						// Check the response for what the server tells us.
						String temp = response.getHeader("success");
						
						// Only a success header equal to "1", in any case, counts; any other 200
						// reply only logs a warning.
						if (temp != null && temp.equalsIgnoreCase("1"))
						{
							// Register the returned data as bridge fields.
							final Packet packet = packetFactory.getNewPacketInstance(true);
							packet.setCommand("BRIDGE REGISTER FIELDS");
					
							try
							{
								// The reply body is encrypted the same way as in
								// sendBridgeFieldsRegister, with IV giving the IV length.
								byte[] encryptedData = mSecurityManager.selfEncrypt(response.getBody());
								packet.setHeader("IV", mSecurityManager.getCurrentIV().length);
								packet.setBody(encryptedData);
					
							} catch (Exception e1)
							{
								Log.e(TAG, "sendBridgeFieldsRegister", e1);
							}
					
							registerAckPacket(packet);
							connector.send(packet);
							
							Log.d(TAG, "Facebook authorisation success.");
							
							isSuccessful = true;
						}
						else
						{
							Log.w(TAG, "Facebook wasn't authorised correctly.");
						}

					}
					break;
		
					default:
					{
						Log.w(TAG, "Facebook wasn't authorised correctly.");
					}
				}

			}
			catch (Exception e)
			{
				Log.e(TAG, "IO exception.", e);
			}		
			
			// Clear the pending key on the server.
			final Packet packet = packetFactory.getNewPacketInstance(true);
			packet.setCommand("SUB PROFILE UPDATE");
	
			MapData mapDataToSend = new MapData();
	
			{
				MapData childData = new MapData();
				childData.add("f_req", "");
				mapDataToSend.add("user_data.extbridge.pending", childData);
			}
	
			packet.setBody(mapDataToSend.toByteData());
			connector.send(packet);
	
			// The local key is dropped as well, so the next call to sendFacebookAuthorisationKey
			// generates a new one.
			NorverexControllers.getMyAccountController().setFacebookKey(null);
		}
		else 
		{
			Log.w(TAG, "No Facebook key was found.");
		}
		
		return isSuccessful;
	}

	public void enableCompression(final boolean b)
	{
		// Only takes effect through CAPABILITIES in the next LOGON.
		mCompressionEnabled = b;
	}
	
	public void sendAdvertImpression(final String theAdvertImpressionId)
	{
		// A null id is only logged. Otherwise an empty-bodied packet is sent with no state check
		// and no acknowledgement tracking.
		if (theAdvertImpressionId == null)
		{
			Log.w(TAG, "Advert impression null!!!");
			return;
		}
		
		Log.d(TAG, "Sending advert impression: " + theAdvertImpressionId);
		
		Packet packet = packetFactory.getNewPacketInstance(true);
		packet.setCommand("AD_ACTION");
		packet.setHeader("IMP-ID", theAdvertImpressionId);
		packet.setBody(new byte[0]);

		connector.send(packet);
	}

	public void onCreditBalance(Packet aPacket)
	{
		try
		{
			// A missing or unparsable BALANCE is logged, and the stored balance is left unchanged.
			int balance = aPacket.getHeaderInt("BALANCE");
			Log.d(TAG, "New balance of " + balance + " received from server.");
			NorverexControllers.getMyAccountController().setCreditBalance(balance);
		}
		catch (Exception e)
		{
			Log.e(TAG, "onCreditBalance: Failed to get balance header.", e);
		}
		
	}

	public void sendCreditBalanceQuery()
	{
		Log.d(TAG, "Sending credit balance query.");
		
		// Sent with no state check and not registered for acknowledgement; the answer arrives
		// through onCreditBalance.
		Packet packet = packetFactory.getNewPacketInstance(true);
		packet.setCommand("BALANCE QUERY");
		
		connector.send(packet);
	}

	public void sendUrlQuery(String aUrl, String aParameterString, String aHeaderArray[][], byte[] aBody, final UrlResponseListener aListener)
	{
		// Builds a data-map body from the URL and the optional parameters, headers and body. The
		// listener is registered under the packet's MESG-ID and gets the data from the URL reply.
		boolean parametersSet = aParameterString != null ? true : false;
		boolean headersSet = aHeaderArray != null ? true : false;
		boolean bodySet = aBody != null ? true : false;
		Log.d(TAG, "Sending URL query for '" + aUrl + "' with params '" + aParameterString + "'. Headers=" + headersSet + ". Body=" + bodySet);
		
		Packet packet = packetFactory.getNewPacketInstance(true);
		packet.setCommand("URL QUERY");
		
		// Body
		{
			MapData data = new MapData();
			
			data.add("url", aUrl);
			
			if (parametersSet)
			{
				data.add("parameters", aParameterString);
			}
			
			if (headersSet)
			{
				if (aHeaderArray.length >= 1)
				{
					MapData headerData = new MapData();
					for (int i = 0; i < aHeaderArray.length; i++)
					{
						// Rows that are not key/value pairs are skipped. If none remain, the
						// headers entry is left out.
						if (aHeaderArray[i].length != 2)
						{
							Log.e(TAG, "sendUrlQuery: Header " + i + " doesn't have a length of two, we need key/value pairs.");
							continue;
						}
						
						headerData.add(aHeaderArray[i][0], aHeaderArray[i][1]);
					}
					
					if (headerData.isEmpty() == false)
					{
						data.add("headers", headerData);
					}
				}
				else 
				{
					// An empty header array sends no headers and only logs an error.
					Log.e(TAG, "sendUrlQuery: Sepcified header array is < 1 !!! Pass null if you want no headers.");
				}
			}
			
			if (bodySet)
			{
				data.add("body", new ByteBufferArray(aBody));
			}
			
			packet.setBody(data.toByteData());
		}
		
		int messageId = packet.getHeaderInt("MESG-ID");
		
		addProxiedHttpListener(messageId, aListener);
		
		// A non-OK reply gives the listener null once and returns true. An OK reply returns false,
		// and the data arrives later through notifyUrlResponse.
		responseIntegrationListener.registerCustomInterpreter(messageId, new ResponseInterpreter.ICustomInterpreter()
		{
			public boolean onResponse(Packet aSentPacket, int what, int statusCode)
			{
				// A failed query delivers no data to the listener.
				if (statusCode != ResponseInterpreter.CODE_OK)
				{
					aListener.dataReceived(null);
					return true;
				}
				
				return false;
			}
		});
		
		registerAckPacket(packet);

		connector.send(packet);
	}
}
