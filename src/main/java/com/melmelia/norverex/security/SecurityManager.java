package com.melmelia.norverex.security;

import com.melmelia.norverex.util.ByteBufferArray;

public interface SecurityManager {
    /**
     * The ENC_TYPE_* values are the int codes used by getEncryptionType, setEncryptionType and the
     * enctype argument of subProfileCommandReceived.
     */
    int ENC_TYPE_PLAINTEXT = 0x00;
    int ENC_TYPE_SALSA20 = 0x01;
    int ENC_TYPE_OLD_PASSWORD = 0x02;

    String getPublicKey();
    byte[] getCurrentIV();

    int getEncryptionType();
    String getSharedPrime();
    byte[] getEncryptedPassword(byte sharedId[], byte userId[], String theirPublicKey) throws Exception;

    boolean isEncryptionEnabled();
    void setEncryptionType(int type);
    void setPlainReconnectionKey(byte key[]);

    byte[] authCommandReceived(ByteBufferArray command, byte iv[]) throws Exception;

    void subProfileCommandReceived(ByteBufferArray command, int enctype) throws Exception;

    byte[] getReconnectionKey(ByteBufferArray iv);

    byte[] selfEncrypt(byte enctype[]) throws Exception;

}
