/*
 * Declares the outgoing commands a client issues: sign-in, sign-up and sign-out, its own presence,
 * personal and bridge contacts, bridge setup, groups and admin actions, messages and history,
 * location, stats, adverts, Facebook authorisation, and raw URL or HTTP proxy requests. Most calls
 * return nothing, and the URL and proxy calls take a UrlResponseListener for their response bytes.
 * A few calls return a boolean, and the bridge fields request returns a long.
 */
package com.melmelia.norverex.integration.jswitch;

import com.melmelia.norverex.constants.GroupAdminConstants;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.integration.UrlResponseListener;
import com.melmelia.norverex.location.CellInfo;
import com.melmelia.norverex.location.GPSInfo;
import com.melmelia.norverex.location.IsoCountry;
import com.melmelia.norverex.model.contact.ContactExtendedProfile;
import com.melmelia.norverex.model.message.MessageData;

import java.util.Hashtable;

public interface ClientFacingJSwitch {

	public void sendAdvertImpression(String key);

	public void sendBridgeDisabled(long bridgeId);

	public void sendBridgeEnabled(long bridgeId);

	public void sendBridgeFieldsRegister(Hashtable fieldsAndData, long id);

	/**
	 * This is the only call here that returns a long;
	 * BridgeIntegrationListener.bridgeFieldsReceived delivers fields together with a long request
	 * id.
	 */
	public long sendBridgeFieldsRequest(long id);

	public void sendBridgeIdentity(long bridgeId, String nickname, String statusMessage);

	public void sendAddBridgeContact(long bridgeId, String remoteId, String inviteMessage);

	public void sendDeleteBridge(long bridgeId);

	public void sendAcceptBridgeContactInvitation(long contactId, long bridgeId);

	public void sendDeclineBridgeContactInvitation(long contactId, long bridgeId);

	public void sendBridgePresence(long bridgeId, OnlineConstants.OnlineStatus onlineStatus);

	public void sendBridgeRegisterAbort();

	/**
	 * Overloaded to invite either by account name or by a known remote contact id.
	 */
	public void sendAddPersonalContact(String accountName, String inviteMessage);

	public void sendAddPersonalContact(long remoteContactId, String inviteMessage);

	public void sendAcceptContactInvitation(long contactId);

	public void sendDeclineContactInvitation(long contactId);

	public void sendCreditBalanceQuery();

	public void sendDeletePersonalContact(long contactToDeleteId);

	public void sendExtendedProfileRequest(long contactId);

	public void sendExtendedProfileUpdate(ContactExtendedProfile contactToUpdate);

	public void sendGroupCreate(String name, String description);

	public void sendGroupJoinRequest(String groupName);

	/**
	 * Makes the same request as the one-argument form, plus a password.
	 */
	public void sendGroupJoinRequest(String groupName, String password);

	public void sendGroupLeft(long groupId);

	public void sendGroupMessageHistoryRequest(long groupId, int numOfMessares, double timestamp);

	public void sendLocationInfo(CellInfo[] cells, GPSInfo gps);

	public void sendMessage(MessageData message);

	public void sendMyLocationAccessControl(boolean allowContacts, boolean allowGroups, boolean allowEveryone);

	public void sendMyLocationServiceDisabled();

	public void sendMyLocationManual(IsoCountry iso3166Alpha2, String region);

	/**
	 * Sets nickname, online status and status text together; the next three calls each set only
	 * one of them.
	 */
	public void sendMyPresence(String name, OnlineConstants.OnlineStatus onlineStatus, String statusText);

	public void sendMyPresenceNickname(String name);

	public void sendMyPresenceOnlineStatus(OnlineConstants.OnlineStatus onlineStatus);

	public void sendMyPresenceStatusMessage(String statusText);

	public void sendPersonalMessageHistoryRequest(long remoteContactId, int numOfMessages, double timestamp);

	public void sendSignInRequest(String username, String password, OnlineConstants.OnlineStatus onlineStatus, String paxUserId, boolean enableSpamFilter, boolean enableBridgeSpamFilter);

	public void sendSignOut(int keepAliveTime);

	public void sendSignUpRequest(String username, String password, String nickname, String displayname);

	public void sendStat(String category, String event, int value);

	/**
	 * Block and unblock return a boolean result, unlike most commands here.
	 */
	public boolean sendBlockContact(long contactId);

	public boolean sendUnBlockContact(long contactId);

	public void closeConnection();

	public boolean checkFacebookAuthorisationKey(String hostAndPath);

	public boolean sendFacebookAuthorisationKey();

	/**
	 * The call itself returns nothing, so the response can only reach the caller through
	 * listener.dataReceived.
	 */
	public void sendUrlQuery(String url, String parameters, String[][] headers, byte[] body, UrlResponseListener listener);

	/**
	 * Like sendUrlQuery, the result comes back only through the supplied listener.
	 */
	public void sendHttpProxyRequest(String url, byte[] body, UrlResponseListener listener);

	void sendGroupMemberAdminAction(long contactId, long groupId, GroupAdminConstants.GroupAdminStatus adminStatus);

	/**
	 * Initiates an association of list of contacts with a group
	 * 
	 * @param groupId
	 *            a group ID to invite contacts to
	 * @param contacts
	 *            a list of contact IDs. Can not be <code>null</code>
	 * @param invitationText
	 *            a message to attach
	 * @exception NullPointerException
	 *                is thrown if contacts is null
	 */
	void sendInviteContactsToGroup(long groupId, long[] contacts, String invitationText) throws NullPointerException;
}
