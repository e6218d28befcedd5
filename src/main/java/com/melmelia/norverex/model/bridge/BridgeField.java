package com.melmelia.norverex.model.bridge;

/**
 * One field of a bridge's account form. It holds the server-side name, its position, a validation
 * regex and a current value.
 */
public class BridgeField
{
    private BridgeFieldType mFieldType;
    private String mFieldName;
    private boolean mRequiredField;
    private String mFieldDefaultValue;
    private String mValue;
    private String mRegex;
    private int mPosition;
    private String mFieldSentToServer;

    public BridgeField(BridgeFieldType aFieldType, String aFieldName, boolean aRequiredField, String aFieldDefaultValue,
            String aValue, String aRegex, int aPosition, String aFieldSentToServer)
    {
        mFieldType = aFieldType;
        mFieldName = aFieldName;
        mRequiredField = aRequiredField;
        mFieldDefaultValue = aFieldDefaultValue;
        mValue = aValue;
        mRegex = aRegex;
        mPosition = aPosition;
        mFieldSentToServer = aFieldSentToServer;
    }

    /**
     * Deep clone constructor.
     *
     * @param aSrcField The source instance to copy.
     */
    public BridgeField(BridgeField aSrcField)
    {
        // Every String field of aSrcField must be non-null, because new String(null) throws
        // NullPointerException. The field type is shared, since each type is a single constant.
        this.mFieldType = aSrcField.mFieldType;
        this.mFieldName = new String(aSrcField.mFieldName);
        this.mRequiredField = aSrcField.mRequiredField;
        this.mFieldDefaultValue = new String(aSrcField.mFieldDefaultValue);
        this.mValue = new String(aSrcField.mValue);
        this.mRegex = new String(aSrcField.mRegex);
        this.mPosition = aSrcField.mPosition;
        this.mFieldSentToServer = new String(aSrcField.mFieldSentToServer);
    }

    public BridgeFieldType getFieldType()
    {
        return mFieldType;
    }

    public String getValue()
    {
        return mValue;
    }

    public String getRegex()
    {
        return mRegex;
    }

    public int getPosition()
    {
        return mPosition;
    }

    public String getServerFieldName()
    {
        return mFieldSentToServer;
    }

    public String getFieldName()
    {
        return mFieldName;
    }

    public boolean isRequiredField()
    {
        return mRequiredField;
    }

    public void setFieldDefaultValue(String aValue)
    {
        mFieldDefaultValue = aValue;
    }

    public String getFieldDefaultValue()
    {
        return mFieldDefaultValue;
    }

    public String toString()
    {
        return mFieldName + " " + mRequiredField;
    }

    /**
     * Determines whether the field should be masked in the UI such as a password.
     * <p/>
     * A field is determined to require masking if either:
     * <ul>
     * <li>
     * Its field type is a password; or
     * </li>
     * <li>
     * Its name is "password".
     * </li>
     * </ul>
     *
     * @return true if the field should be masked in the UI; otherwise false.
     */
    public boolean requiresMasking()
    {
        // A null field type throws NullPointerException. The name is matched ignoring case, so
        // "Password" also masks the field.
        return mFieldType.equals(BridgeFieldType.PASSWORD) || "password".equalsIgnoreCase(mFieldName);
    }
}
