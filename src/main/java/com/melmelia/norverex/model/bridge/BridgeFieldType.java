/*
 * Enumeration of bridge field kinds: a private constructor and six static instances, each tagged
 * with a one-letter code, so instances can be compared by reference. valueOf turns an incoming
 * code into one of these instances. When it does not recognise the code, it logs an error and
 * returns null.
 */
package com.melmelia.norverex.model.bridge;

import com.melmelia.norverex.Log;

/**
 * Enumeration of known Bridge Field Types.
 */
public final class BridgeFieldType
{
    private final String name;

    public static final BridgeFieldType STRING = new BridgeFieldType("s");
    public static final BridgeFieldType PASSWORD = new BridgeFieldType("p");
    public static final BridgeFieldType DROP_DOWN_LIST = new BridgeFieldType("l");
    public static final BridgeFieldType CHECKBOX = new BridgeFieldType("c");
    public static final BridgeFieldType RADIO_BUTTON = new BridgeFieldType("r");
    public static final BridgeFieldType HEADER = new BridgeFieldType("h");

    private static final String TAG = "BridgeFieldType";

    private BridgeFieldType(String aName)
    {
        name = aName;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Gets the enumeration type of the specified aFieldTypeNames if known. Otherwise returns null.
     *
     * @param aFieldTypeName The name of the field typeName to parse.
     * @return The enumeration type of the specified aFieldTypeNames if known. Otherwise returns null.
     */
    public static BridgeFieldType valueOf(String aFieldTypeName)
    {
        // Surrounding whitespace is trimmed first; a null argument throws a NullPointerException
        // here.
        String aFieldType = aFieldTypeName.trim();
        BridgeFieldType aResult = null;

        // The first three codes match regardless of case and the last three only exactly, so " P "
        // yields PASSWORD but "C" yields null.
        if (aFieldType.equalsIgnoreCase(BridgeFieldType.STRING.getName()))
        {
            aResult = BridgeFieldType.STRING;
        }
        else if (aFieldType.equalsIgnoreCase(BridgeFieldType.PASSWORD.getName()))
        {
            aResult = BridgeFieldType.PASSWORD;
        }
        else if (aFieldType.equalsIgnoreCase(BridgeFieldType.DROP_DOWN_LIST.getName()))
        {
            aResult = BridgeFieldType.DROP_DOWN_LIST;
        }
        else if (aFieldType.equals(BridgeFieldType.CHECKBOX.getName()))
        {
            aResult = BridgeFieldType.CHECKBOX;
        }
        else if (aFieldType.equals(BridgeFieldType.RADIO_BUTTON.getName()))
        {
            aResult = BridgeFieldType.RADIO_BUTTON;
        }
        else if (aFieldType.equals(BridgeFieldType.HEADER.getName()))
        {
            aResult = BridgeFieldType.HEADER;
        }
        else
        {
            // An unrecognised code is logged at error level, and the caller receives null.
            Log.e(
                TAG,
                "valueOf: Unable to parse unknown value for BridgeFieldType: '" + aFieldType
                        + "'.");
        }

        return aResult;
    }

}
