/*
 * Gives the bridge collection a custom Java serialization form: an int count followed by each
 * bridge's fields in a fixed order, which readBridge consumes in exactly the same order and
 * re-adds through the parent's put. Any change to the field order or types in the writer must be
 * mirrored in the reader, or the stream no longer lines up.
 */
package com.norverex.android.storage;

import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.bridge.DefaultBridgeCollection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;

public class SerializableBridgeCollection extends DefaultBridgeCollection implements Serializable
{
    /**
     * Java serialization compares this value on read, so changing it makes previously written
     * streams throw InvalidClassException.
     */
    private static final long serialVersionUID = -4204950613009884264L;

    /**
     * Custom {@link Serializable} write implementation. 
     */
    private void writeObject(java.io.ObjectOutputStream aOutStream) throws IOException
    {
        // Locked so no put or remove can change the map between writing the count and enumerating
        // its elements, which would leave the reader expecting a different number of bridges.
        synchronized(mBridges)
        {
            // Write the size.. 
            final int size = mBridges.size();
            aOutStream.writeInt(size);
            
            final Enumeration<Bridge> bridgeEnum = mBridges.elements();
            while(bridgeEnum.hasMoreElements())
            {
                final Bridge bridge = bridgeEnum.nextElement();
                writeBridge(aOutStream, bridge);    
            }
        }
    }

    /**
     * Will write the Bridge object to the object output stream.
     * @param aOutStream The stream to write to.
     */
    private void writeBridge(ObjectOutputStream aOutStream, Bridge aBridge) throws IOException
    {
        //  Write self.!
        aOutStream.writeLong(aBridge.getId());
        aOutStream.writeInt(aBridge.getBridgeTypeId());
        aOutStream.writeObject(aBridge.getNickname());
        aOutStream.writeObject(aBridge.getUsername());
        aOutStream.writeObject(aBridge.getDomain());
        aOutStream.writeObject(aBridge.getErrorMessage());
        aOutStream.writeObject(aBridge.getStatusMessage());
        
        // A null status is stored as offline because an int must always be written for the
        // reader's readInt.
        OnlineConstants.OnlineStatus onlineStatus = aBridge.getStatus();
        if(onlineStatus == null)
        {
            // TODO .. ?!!
            onlineStatus = OnlineConstants.STATUS_OFFLINE; 
        }
        aOutStream.writeInt(onlineStatus.getServerValue());
        aOutStream.writeBoolean(aBridge.isEnabled());
    }

    /**
     * Custom {@link Serializable} read implementation. 
     */
    private void readObject(java.io.ObjectInputStream aInStream) throws IOException, ClassNotFoundException
    {
        //  Read the size of the stored data..!
        final int size = aInStream.readInt();
        synchronized(mBridges)
        {
            // Reads exactly the stored count; zero bridges leaves the collection unchanged.
            for(int i = 0; i < size; i++)
            {
                final Bridge bridge = readBridge(aInStream);
                // Calling super.put means any override of put in a subclass is bypassed while
                // loading.
                super.put(bridge);
            }
        }
    }
    
    /**
     * Will read the Bridge object from the object input stream.
     * @param aInStream The stream to read from.
     */
    private Bridge readBridge(ObjectInputStream aInStream) throws IOException, ClassNotFoundException
    {
        //  Read self.!
        final Bridge bridge = new Bridge(aInStream.readLong());
        bridge.setBridgeTypeId(aInStream.readInt());
        bridge.setNickname((String)aInStream.readObject());
        bridge.setUsername((String)aInStream.readObject());
        bridge.setDomain((String)aInStream.readObject());
        bridge.setErrorMessage((String)aInStream.readObject());
        bridge.setStatusMessage((String)aInStream.readObject());
        // The server value written by writeBridge is mapped back to a status object through
        // OnlineConstants.get.
        bridge.setStatus(OnlineConstants.get(aInStream.readInt()));
        bridge.setEnabled(aInStream.readBoolean());
        return bridge;
    }
}
