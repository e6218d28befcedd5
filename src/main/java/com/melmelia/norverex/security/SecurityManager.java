/*
 * Declares what a security component offers: a public key, shared prime and current IV for key
 * exchange, an encryption mode from the ENC_TYPE_* codes, password encryption, handling of
 * received auth and sub-profile commands, reconnection keys and self-encryption.
 */
package com.melmelia.norverex.security;

import com.melmelia.norverex.util.ByteBufferArray;

public interface SecurityManager {
    /**
     * The ENC_TYPE_* values are the int codes used by getEncryptionType and setEncryptionType.
     */
    int ENC_TYPE_PLAINTEXT = 0x00;
    int ENC_TYPE_SALSA20 = 0x01;
    int ENC_TYPE_OLD_PASSWORD = 0x02;

    String getPublicKey();
    byte[] getCurrentIV();

    int getEncryptionType();
    String getSharedPrime();
    byte[] getEncryptedPassword(byte iv[], byte password[], String theirPublicKey) throws Exception;

    boolean isEncryptionEnabled();
    /**
     * Takes one of the three ENC_TYPE_* codes declared above.
     */
    void setEncryptionType(int type);
    void setPlainReconnectionKey(byte key[]);

    byte[] authCommandReceived(ByteBufferArray command, byte password[]) throws Exception;

    void subProfileCommandReceived(ByteBufferArray command, int rkLength) throws Exception;

    byte[] getReconnectionKey(ByteBufferArray salt);

    byte[] selfEncrypt(byte data[]) throws Exception;

}
