package com.melmelia.norverex.model.bridge;

import com.melmelia.norverex.constants.OnlineConstants;

/**
 * Represents a Norverex Bridge Type information for a particular Bridge such as
 * FaceBook, AOL, MSN, etc.
 */
public class BridgeType
{
    /**
     * Equality and hash use only the ID. Two types with the same ID but different names are equal.
     */
    private final int id;
    private final String name;
    private final String description;
    private final int capabilities;
    private OnlineConstants.OnlineStatus[] notSupported = null;

    /**
     * Bridge ID value for the AOL network.
     */
    public static final int BRIDGE_TYPE_ID_AOL = 3;

    public static final int BRIDGE_TYPE_ID_EMAIL = 10;

    /**
     * Bridge ID value for the FaceBook network.
     */
    public static final int BRIDGE_TYPE_ID_FACEBOOK = 8;

    public static final int BRIDGE_TYPE_ID_GTALK = 13;
    /**
     * Bridge ID value for the GG network.
     */
    public static final int BRIDGE_TYPE_ID_GG = 4;

    public static final int BRIDGE_TYPE_ID_ICAL = 12;
    /**
     * Bridge ID value for the ICQ network.
     */
    public static final int BRIDGE_TYPE_ID_ICQ = 5;

    public static final int BRIDGE_TYPE_ID_ICHAT = 15;

    public static final int BRIDGE_TYPE_ID_ORKUT = 14;

    public static final int BRIDGE_TYPE_ID_QQ = 7;

    public static final int BRIDGE_TYPE_ID_SKYPE = 11;

    public static final int BRIDGE_TYPE_ID_TWITTER = 9;

    /**
	 * The odnoklassniki BridgeType.
	 */
    public static final int BRIDGE_TYPE_ID_ODNOKLASSNIKI = 16;  
    
    
    public static final int BRIDGE_TYPE_ID_VKONTAKTE = 17;

    /**
     * Bridge type ID value for the <i>Windows Live Messenger</i> network.
     */
    public static final int BRIDGE_TYPE_ID_WLM = 1;

    public static final int BRIDGE_TYPE_ID_XMPP = 6;

    /**
     * Bridge type ID value for the Yahoo! network.
     */
    public static final int BRIDGE_TYPE_ID_YAHOO = 2;

    public BridgeType(int aId, String aBridgeName, String aBridgeTypeDescription, int aBridgeCapabilities)
    {
        id = aId;
        name = aBridgeName;
        description = aBridgeTypeDescription;
        capabilities = aBridgeCapabilities;
    }

    public int getId()
    {
        return id;
    }

    public int getCapabilities()
    {
        return capabilities;
    }

    public boolean canEditNickname()
    {
        // A set 0x8 bit forbids editing. A capabilities value of 0 allows every edit.
        return ((capabilities & 0x8) == 0);
    }

    public boolean canEditStatus()
    {
        // A set 0x10 bit forbids editing the status.
        return ((capabilities & 0x10) == 0);
    }

    public boolean canAddContacts()
    {
        // Decided by the name, ignoring case, not by the ID. A null name throws
        // NullPointerException.
        return !name.equalsIgnoreCase("facebook");
    }

    public boolean supportsStatus(OnlineConstants.OnlineStatus aOnlineStatus)
    {
        // While no unsupported list is set, every status counts as supported.
        if (notSupported != null)
        {
            for (int i = 0; i < notSupported.length; i++)
            {
                if (notSupported[i] == aOnlineStatus)
                {
                    return false;
                }
            }

            return true;
        }
        else
        {
            return true;
        }
    }

    /**
     * Gets the bridge's name.
     *
     * @return The name of the bridge.
     */

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    @Override
    public int hashCode()
    {
        final int aPrime = 31;
        int aResult = 1;
        // For example, ID 8 gives 31 + 8 = 39.
        aResult = aPrime * aResult + id;
        return aResult;
    }

    @Override
    public boolean equals(Object aObject)
    {
        boolean aIsEquals = false;

        if (this == aObject)
        {
            aIsEquals = true;
        }
        else if (aObject != null && aObject instanceof BridgeType)
        {
            BridgeType aOther = (BridgeType) aObject;

            aIsEquals = (id == aOther.id);
        }

        return aIsEquals;
    }
}
