package com.norverex.android.storage;

import com.melmelia.norverex.model.bridge.BridgeType;
import com.melmelia.norverex.model.bridge.DefaultBridgeTypeCollection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;

/**
 * Stream format: an int count, then for each type its id, capabilities, name and description.
 */
public class SerializableBridgeTypeCollection extends DefaultBridgeTypeCollection implements Serializable
{
    private static final long serialVersionUID = 8139457835627332499L;

    /**
     * Custom {@link Serializable} write implementation. 
     */
    private void writeObject(java.io.ObjectOutputStream aOutStream) throws IOException
    {
        // Holding the lock keeps the written count equal to the number of types written.
        synchronized(mBridgeTypes)
        {
            // Write the size.. 
            final int size = mBridgeTypes.size();
            aOutStream.writeInt(size);
            
            final Enumeration<BridgeType> bridgeEnum = mBridgeTypes.elements();
            while(bridgeEnum.hasMoreElements())
            {
                final BridgeType bridgeType = bridgeEnum.nextElement();
                writeBridgeType(aOutStream, bridgeType);    
            }
        }
    }

    /**
     * Will write the BridgeType object to the object output stream.
     * @param aOutStream The stream to write to.
     */
    private void writeBridgeType(ObjectOutputStream aOutStream, BridgeType aBridge) throws IOException
    {
        //  Write self.!
        aOutStream.writeInt(aBridge.getId());
        // Read back second by readBridgeType, even though the BridgeType constructor takes it
        // last.
        aOutStream.writeInt(aBridge.getCapabilities());
        aOutStream.writeObject(aBridge.getName());
        aOutStream.writeObject(aBridge.getDescription());
    }

    /**
     * Custom {@link Serializable} read implementation. 
     */
    private void readObject(java.io.ObjectInputStream aInStream) throws IOException, ClassNotFoundException
    {
        //  Read the size of the stored data..!
        final int size = aInStream.readInt();
        synchronized(mBridgeTypes)
        {
            // A count of zero or less adds nothing.
            for(int i = 0; i < size; i++)
            {
                final BridgeType bridgeType = readBridgeType(aInStream);
                super.put(bridgeType);
            }
        }
    }
    
    /**
     * Will read the BridgeType object from the object input stream.
     * @param aInStream The stream to read from.
     */
    private BridgeType readBridgeType(ObjectInputStream aInStream) throws IOException, ClassNotFoundException
    {
        //  Read self.!
        final int id = aInStream.readInt();
        final int capabilities = aInStream.readInt();
        final String name = (String)aInStream.readObject();
        final String description =  (String)aInStream.readObject();
        // The constructor's argument order differs from the stream order; capabilities is read
        // second but passed last.
        return new BridgeType(id, name, description, capabilities);
    }
}
