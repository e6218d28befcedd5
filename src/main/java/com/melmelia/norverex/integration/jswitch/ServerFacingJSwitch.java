/*
 * Package-private callback interface for events from the server connection. Most methods receive
 * one parsed Packet for a single kind of incoming message, such as auth, messages, contacts,
 * groups, logon results and bridge traffic. Three take no packet and report connection lost,
 * reestablished and timed out. Its onResponse takes the packet itself, unlike
 * ResponseInterpreter.onResponse.
 */
package com.melmelia.norverex.integration.jswitch;

import com.melmelia.norverex.integration.jswitch.packet.Packet;

interface ServerFacingJSwitch {

    void onAuth(Packet aPacket);
    void onSessionEnd(Packet aPacket);
    void onGhosted(Packet aPacket);
    void onURL(Packet aPacket);
    void onMesg(Packet aPacket);
    void onResponse(Packet aPacket);
    void onContactAdd(Packet aPacket);
    void onReg(Packet aPacket);
    void onCreditBalance(Packet aPacket);
    void onContactDetail(Packet aPacket);
    void onGroupInvite(Packet aPacket);
    void onGroupUpdate(Packet aPacket);
    void onGroupAdmin(Packet aPacket);
    void onLogonSuccessful(Packet aPacket);
    void onLogonFailed(Packet aPacket);
    void onSubProfileQuery(Packet aPacket);
    void onIcon(Packet aPacket);
    void onP(Packet aPacket);
    void onConnectionLost();
    void onBridgeMesg(Packet aPacket);
    void onSubProfile(Packet aPacket);
    void onBridge(Packet aPacket);
    void onBridgeContact(Packet aPacket);
    void onBridgeChatContact(Packet aPacket);
    void onBridgeChatEnd(Packet aPacket);
    void onBridgeIMEnd(Packet aPacket);
    void onBridgeRegister(Packet aPacket);
    void onBridgeContactAdd(Packet aPacket);
    void onBridgeOn(Packet aPacket);
    void onBridgeOff(Packet aPacket);
    void connectionReestablished();
    void serverConnectionTimedOut();

}
