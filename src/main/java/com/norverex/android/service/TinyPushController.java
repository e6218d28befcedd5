/*
 * Maintains a lightweight push connection. connect opens a socket connector and starts a sending
 * thread and a receiving thread, and the receiver dispatches incoming packets by command. Login
 * runs as LOGON, then an AUTH challenge answered in plain text or SALSA20, then a RESPONSE whose
 * first body byte is the logon error code. Status moves from DISCONNECTED to CONNECTED, then to
 * LOGIN_OK or LOGIN_FAILURE, and back to DISCONNECTED when either thread exits or close runs.
 * Every status change notifies this object's monitor, which is what wakes loginSync. Callers must
 * call connect before loginSync, sendPing or sendBye, because all of them need the sender.
 */
package com.norverex.android.service;

import com.norverex.android.integration.SocketServerConnector;
import com.melmelia.norverex.Log;
import com.melmelia.norverex.integration.jswitch.ProtocolConstants;
import com.melmelia.norverex.integration.jswitch.ResponseInterpreter;
import com.melmelia.norverex.integration.jswitch.ServerConnector;
import com.melmelia.norverex.integration.jswitch.packet.Packet;
import com.melmelia.norverex.integration.jswitch.packet.PacketDataFactory;
import com.melmelia.norverex.integration.jswitch.packet.PacketFactory;
import com.melmelia.norverex.security.DefaultSecurityManager;
import com.melmelia.norverex.security.SecurityManager;
import com.melmelia.norverex.util.ByteBufferArray;
import com.melmelia.norverex.util.TimeUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class TinyPushController implements ProtocolConstants {
    private static final String TAG = TinyPushService.TAG;

    private static final int DISCONNECTED = 0;
    private static final int CONNECTED = 1;
    private static final int LOGIN_OK = 2;
    private static final int LOGIN_FAILURE = 3;

    private SocketServerConnector mConnector;
    private PacketFactory mPacketFactory = new PacketDataFactory();
    private DefaultSecurityManager mSecurityManager = new DefaultSecurityManager();

    private PacketReceivingThread mReceiver;
    private PacketSendingThread mSender;

    private int mStatus = DISCONNECTED;
    private String mUsername;
    private String mPassword;
    /**
     * Written by the receiver thread and read by the thread waiting in loginSync, hence volatile.
     * A value of -1 means no logon response has arrived.
     */
    private volatile int mLogonErrorCode = -1;

    private class PacketReceiver extends PacketReceivingThread {
        public PacketReceiver(ServerConnector serverConnector, PacketFactory packetFactory) {
            super(serverConnector, packetFactory);
        }

        @Override
        protected void onPacketReceived(Packet p) {
            super.onPacketReceived(p);

            String command = p.getCommand();
            if ("AUTH".equals(command)) {
                TinyPushController.this.onAuth(p);
            }
            else if ("MESG".equals(command)) {
                TinyPushController.this.onMesg(p);
            }
            else if ("P".equals(command)) {
                TinyPushController.this.onPingAcked(p);
            }
            else if ("RESPONSE".equals(command)) {
                TinyPushController.this.onResponse(p);
            }
            else {
                Log.w(TinyPushController.TAG, "Unknown packet received:" + p);
            }
        }

        @Override
        protected void onExitThread(Exception e) {
            super.onExitThread(e);
            TinyPushController.this.onConnectionClosed(e);
        }
    }

    private class PacketSender extends PacketSendingThread {
        public PacketSender(ServerConnector serverConnector) {
            super(serverConnector);
        }

        @Override
        protected void onExitThread(Exception e) {
            super.onExitThread(e);
            TinyPushController.this.onConnectionClosed(e);
        }
    }

    protected synchronized int getStatus() {
        return mStatus;
    }

    /**
     * notifyAll wakes any thread waiting in loginSync on this object, whatever the new status is.
     */
    private synchronized void setStatus(int aStatus) {
        mStatus = aStatus;
        notifyAll();
    }

    /**
     * Both checks need a live connector as well as the status. isConnected accepts any status
     * except DISCONNECTED, so a failed login still counts as connected.
     */
    public boolean isConnected() {
        return mConnector != null && mConnector.isConnected() && mStatus != DISCONNECTED;
    }

    public boolean isLoggedIn() {
        return mConnector != null && mConnector.isConnected() && mStatus == LOGIN_OK;
    }

    private Packet getPingPacket(int interval) {
        Packet p = mPacketFactory.getNewPacketInstance(false);
        p.setCommand("P");
        p.setHeader("I", interval);
        p.setHeader("PS", mReceiver.getPacketSequence());

        return p;
    }

    private Packet getByePacket(int stayConnected) {
        Packet p = mPacketFactory.getNewPacketInstance(false);
        // The connection is closed once this packet has been sent. STAY-CONNECTED passes along the
        // caller's value.
        p.setCloseConnectionAfterSend(true);
        p.setCommand("BYE");
        p.setHeader("PS", mReceiver.getPacketSequence());
        p.setHeader("STAY-CONNECTED", stayConnected);

        return p;
    }

    private Packet getLoginPacket() {
        Packet p = mPacketFactory.getNewPacketInstance(true);
        p.setCommand("LOGON");
        p.setHeader("APP-TYPE", "android");
        p.setHeader("PROTOCOL-VERSION", "2.0");
        p.setHeader("name", mUsername);
        p.setHeader("CAPABILITIES", ProtocolConstants.CAPS_TINY_PUSH_ENABLED);

        return p;
    }

    /**
     * Queues the LOGON packet and blocks for up to waitSecs seconds: 15 gives wait(15000), while 0
     * gives wait(0), which waits until notified. Any status change ends the wait early, including
     * DISCONNECTED from a thread exit. The result is the RESPONSE error code, 1 for an unreadable
     * response body, or -1 if no response came. -1 is also returned when there is no sender.
     */
    public int loginSync(String username, String password, int waitSecs) {
        Log.d(TAG, "loginSync - waitSecs:" + waitSecs);
        int ret = -1;
        mLogonErrorCode = -1;
        if (sendLogin(username, password)) {
            synchronized (this) {
                try {
                    wait(1000L*waitSecs);
                }
                catch (InterruptedException e) {
                }
            }
            Log.d(TAG, "loginSync - done");
            ret = mLogonErrorCode;
        }
        else {
            Log.w(TAG, "loginSync - sendLogin failed");
        }

        return ret;
    }

    private boolean sendLogin(String username, String password) {
        boolean result;
        Log.d(TAG, "sendLogin...");
        // The credentials are kept for onAuth, which answers the server's challenge after this
        // LOGON packet.
        mUsername = username;
        mPassword = password;
        if (mSender != null) {
            mSender.add(getLoginPacket());
            result = true;
        }
        else {
            Log.w(TAG, "sender is null");
            result = false;
        }
        return result;
    }

    protected void sendBye(int stayConnected) {
        Log.d(TAG, "sendBye...");
        if (mSender != null) {
            mSender.add(getByePacket(stayConnected));
        }
        else {
            Log.w(TAG, "sender is null");
        }
    }

    protected void sendPing(int interval) {
        Log.d(TAG, "sendPing...");
        if (mSender != null) {
            mSender.add(getPingPacket(interval));
        }
        else {
            Log.w(TAG, "sender is null");
        }
    }

    protected void onAuth(Packet p) {
        Log.d(TAG, "onAuth");
        ByteBufferArray body = p.getBody();

        // A TIMESTAMP of -1 is skipped. Any other value is turned from seconds into milliseconds,
        // so 1.5 becomes 1500.
        int encryptionType = p.getHeaderInt("ENCRYPTION-TYPE");
        double timeStampSeconds = p.getHeaderDouble("TIMESTAMP");
        if (timeStampSeconds != -1) {
            TimeUtil.setServerTime(timeStampSeconds * 1000);
        }

        // Only SALSA20 uses the challenge body. Any other encryption type falls back to sending
        // the password in plain text.
        if (encryptionType == SecurityManager.ENC_TYPE_SALSA20) {
            try {
                // Sign in using SALSA encryption
                Log.d(TAG, "onAuth - Signing in using encryption.");

                byte[] passwd = mPassword.getBytes("UTF-8");
                sendSALSAEncryptedAuth(body, passwd);
            }
            catch (UnsupportedEncodingException e) {
                Log.e(TAG, "onAuth", e);
            }
        }
        else {
            // Plain text authentication.
            Log.d(TAG, "onAuth - Using plain text authentication.");

            sendPlainTextAuth(mUsername, mPassword);
        }
    }

    private void sendPlainTextAuth(String aUsername, String aPassword) {
        // Null credentials only log an error, and no answer is sent.
        if (aUsername != null && aPassword != null) {
            Packet answer = mPacketFactory.getNewPacketInstance(true);
            answer.setCommand("AUTH");
            answer.setHeader("ENCRYPTION-TYPE", SecurityManager.ENC_TYPE_PLAINTEXT);
            answer.setHeader("NAME", aUsername);
            answer.setHeader("PS", mReceiver.getPacketSequence());
            answer.setBody(aPassword.getBytes());
            mSender.add(answer);
        }
        else {
            Log.e(TAG, "sendPlainTextAuth - Invalid user name or password.");
        }
    }

    private void sendSALSAEncryptedAuth(ByteBufferArray aChallenge, byte[] aPassword) {
        try {
            mSecurityManager.setEncryptionType(SecurityManager.ENC_TYPE_SALSA20);
            byte[] replyBody = null;
            // The security manager is called until it produces a reply body. Unlike the plain-text
            // answer, this reply carries no NAME or PS header.
            do {
                replyBody = mSecurityManager.authCommandReceived(aChallenge, aPassword);
                Log.d(TAG, "reply body generated");
            }
            while (replyBody == null);

            Packet encryptedResponse = mPacketFactory.getNewPacketInstance(false);
            encryptedResponse.setCommand("AUTH");
            encryptedResponse.setHeader("ENCRYPTION-TYPE", SecurityManager.ENC_TYPE_SALSA20);
            encryptedResponse.setBody(replyBody);
            mSender.add(encryptedResponse);
        }
        catch (Exception e) {
            Log.e(TAG, "sendEncryptedAuth", e);
        }
    }

    protected void onResponse(Packet p) {
        Log.d(TAG, "onResponse");
        // Only TYPE_CODE responses about LOGON are handled. Others are logged and leave the status
        // unchanged.
        if (p.getHeaderInt("TYPE") == ResponseInterpreter.TYPE_CODE && p.getHeaderInt("WHAT") == ResponseInterpreter.WHAT_LOGON) {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(p.getBody().toByteArray()));
            try {
                // The first body byte is the error code. An empty body throws, which is recorded
                // as code 1 and treated as a failed login.
                int errorCode = din.readUnsignedByte();
                Log.d(TAG, "errorCode:"+errorCode);
                mLogonErrorCode = errorCode;
                if (errorCode == ResponseInterpreter.CODE_OK) {
                    onLoginSuccessful();
                    return;
                }
            }
            catch (IOException e) {
                mLogonErrorCode = 1;
                Log.e(TAG, "onResponse:", e);
            }
            onLoginFailed(mLogonErrorCode);
        }
        else {
            Log.w(TAG, "unknown response:" + p);
        }
    }

    protected void onLoginSuccessful() {
        Log.d(TAG, "onLoginSuccessful");
        setStatus(LOGIN_OK);
    }

    protected void onLoginFailed(int aReason) {
        Log.d(TAG, "onLoginFailed");
        setStatus(LOGIN_FAILURE);
    }

    protected void onMesg(Packet p) {
        Log.d(TAG, "onMesg");
    }

    protected void onPingAcked(Packet p) {
        Log.d(TAG, "onPingAcked");
    }

    protected void onConnectionClosed(Exception aException) {
        // The status is changed, and waiters notified, only when it is not already DISCONNECTED,
        // since both threads and close can report the same closure.
        if (getStatus() != DISCONNECTED)
            setStatus(DISCONNECTED);
    }

    /**
     * Any previous connector is closed first. If connecting fails, the error is only logged, no
     * threads are created and the status stays as it was.
     */
    public void connect(String host, String port) {
        Log.d(TAG, "connect...");
        if (mConnector != null) {
            Log.w(TAG, "Another Connector is not closed.");
            try {
                mConnector.close();
            }
            catch (IOException e) {
                Log.w(TAG, e.getMessage());
            }
        }
        synchronized (this) {
            mConnector = new SocketServerConnector();
            try {
                mConnector.connect(host, port);
            }
            catch (IOException e) {
                Log.e(TAG, "connect", e);
            }

            if (mConnector.isConnected()) {
                mReceiver = new PacketReceiver(mConnector, mPacketFactory);
                mSender = new PacketSender(mConnector);

                // The sender starts before the receiver, and CONNECTED is set only after both are
                // running.
                mSender.start();
                mReceiver.start();

                setStatus(CONNECTED);
            }
            else {
                Log.w(TAG, "failed to connect at the moment");
            }
        }
        Log.d(TAG, "connect...done - status:" + getStatus());
    }

    /**
     * Input and output are shut down, then the sender and the receiver are each aborted and joined
     * for up to 5000 ms, so close can block for about 10 seconds. The connector is closed next,
     * and the status is set to DISCONNECTED.
     */
    public void close() {
        Log.d(TAG, "close...");
        final long entryTime = System.currentTimeMillis();
        if (mConnector != null && mConnector.isConnected()) {
            mConnector.shutdownInput();
            mConnector.shutdownOutput();

            if (mSender != null) {
                mSender.abort();
                try {
                    mSender.join(5000);
                }
                catch (InterruptedException e) {
                    Log.e(TAG, "close", e);
                }
                mSender = null;
            }

            if (mReceiver != null) {
                mReceiver.abort();
                try {
                    mReceiver.join(5000);
                }
                catch (InterruptedException e) {
                    Log.e(TAG, "close", e);
                }
                mReceiver = null;
            }

            try {
                mConnector.close();
            }
            catch (Exception e) {
                Log.w(TAG, "exception on closing connector:" + e.toString());
            }
            onConnectionClosed(null);
        }
        // The references are cleared even when no connection was live, so a later connect starts
        // with no leftover sender, receiver or connector.
        mSender = null;
        mReceiver = null;
        mConnector = null;

        Log.d(TAG, "close...done - elapsed:" + (System.currentTimeMillis() - entryTime));
    }

}
