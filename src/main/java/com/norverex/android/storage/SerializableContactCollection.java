/*
 * Adds explicit stream save and load methods to the contact collection; it is not itself
 * Serializable, so callers pass in an ObjectOutputStream or ObjectInputStream. writeCollection
 * writes an int count and then each contact's fields, and readCollection reads that many contacts
 * back through readContact, which must follow writeContact's field order exactly, adding each with
 * putContact. A null stream makes either method do nothing.
 */
package com.norverex.android.storage;

import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.bridge.BridgeCollection;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.contact.DefaultContactCollection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;

public class SerializableContactCollection extends DefaultContactCollection
{

    /**
     * Initialize the object.
     * @param aBridges The bridges repo for this collection.
     */
    public SerializableContactCollection(BridgeCollection aBridges)
    {
        super(aBridges);
    }
    
    
    public void writeCollection(ObjectOutputStream aOutStream) throws IOException
    {
        if(aOutStream != null)
        {
            // Both maps are locked so the count and the enumerated contacts stay consistent while
            // writing.
            synchronized(this.mContacts)
            {
                synchronized(this.mBridgeUsernameMappings)
                {
                    final int size = this.mContacts.size();
                    aOutStream.writeInt(size);
                    final Enumeration<ContactData> contactKeys = this.mContacts.elements();
                    while(contactKeys.hasMoreElements())
                    {
                        final ContactData contactData = contactKeys.nextElement();
                        writeContact(aOutStream, contactData);
                    }
                }
            }
        }
    }
    
    private void writeContact(ObjectOutputStream aOutStream, ContactData aContact) throws IOException
    {
        aOutStream.writeLong(aContact.getId());
        
        //  Write the bridge
        final long bridgeID = aContact.getBridgeId();
        // Only the bridge id is stored, not the bridge itself; readContact turns it back into a
        // bridge object carrying just that id.
        aOutStream.writeLong(bridgeID);
        
        //  Contactable
        SerializableUtils.writeContactable(aOutStream, aContact);
        aOutStream.writeInt(aContact.getDeviceType());
        aOutStream.writeInt(aContact.getState());
        aOutStream.writeInt(aContact.getPriviliges());
        aOutStream.writeBoolean(aContact.isPersonalContact());
        aOutStream.writeBoolean(aContact.isBlocked());
        aOutStream.writeObject(aContact.getUsername());
        aOutStream.writeObject(aContact.getNickname());
        aOutStream.writeObject(aContact.getStatusString());
        // A null status is stored as offline so the reader's readInt always has a value.
        OnlineConstants.OnlineStatus onlineStatus = aContact.getOnlineStatus();
        if(onlineStatus == null)
        {
            // TODO .. ?!!
            onlineStatus = OnlineConstants.STATUS_OFFLINE; 
        }
        aOutStream.writeInt(onlineStatus.getServerValue());
    }
    
    private ContactData readContact(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException
    {
        ContactData contact;
        final long contactID = aInputStream.readLong();
        final long bridgeID = aInputStream.readLong();
        // An id of 0 or below marks a contact without a bridge, so no placeholder Bridge is built;
        // for example a stored 7 gives new Bridge(7) while 0 gives ContactData(contactID) alone.
        if(bridgeID > 0)
        {
            contact = new ContactData(contactID, new Bridge(bridgeID));
        }
        else
        {
            contact = new ContactData(contactID);
        }
        
        // Called at the same point where writeContact wrote the shared contactable fields, so the
        // primitive reads that follow line up.
        SerializableUtils.readContactable(aInputStream, contact);
        contact.setDeviceType(aInputStream.readInt());
        contact.setState(aInputStream.readInt());
        contact.setPriviliges(aInputStream.readInt());
        contact.setPersonalContact(aInputStream.readBoolean());
        contact.setBlocked(aInputStream.readBoolean());
        contact.setUsername((String)aInputStream.readObject());
        contact.setNickName((String)aInputStream.readObject());
        contact.setStatusMessage((String)aInputStream.readObject());
        contact.setOnlineStatus(OnlineConstants.get(aInputStream.readInt()));
        return contact;
    }
   
    public void readCollection(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException
    {
        if(aInputStream != null)
        {
            synchronized(this.mBridges)
            {
                synchronized(this.mBridgeUsernameMappings)
                {
                    int size = aInputStream.readInt();
                    // Post-decrement runs the body exactly size times, e.g. 3 gives passes at 3, 2
                    // and 1 and stops at 0; a zero or negative count reads no contacts.
                    while(size-- > 0)
                    {
                        this.putContact(readContact(aInputStream));
                    }
                }
            }
        }
    }
}
