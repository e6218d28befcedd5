/*
 * Holds one cell observation in final fields: country, network, area and tower codes plus signal
 * strength, where -1 marks an unknown code. equals and hashCode cover all five fields, while
 * hasAllCellInformation looks only at the four codes, so the same cell read at two strengths is
 * complete both times yet not equal.
 */
package com.melmelia.norverex.location;

/**
 * Hold the mobile network code, mobile country code, location area code,
 * cell tower id, and signal strength
 *
 */
public class CellInfo
{
    protected final long mMobileCountryCode;
    protected final long mMobileNetworkCode;

    protected final long mLocationAreaCode;
    protected final long mCellTowerId;
    
    protected final long mSignalStrength;

    public CellInfo(final long mobileCountryCode, final long mobileNetworkCode,
                    final long locationAreaCode, final long cellTowerId,
                    final long aSignalStrength)
    {
        this.mMobileCountryCode = mobileCountryCode;
        this.mMobileNetworkCode = mobileNetworkCode;
        this.mLocationAreaCode = locationAreaCode;
        this.mCellTowerId = cellTowerId;
        this.mSignalStrength = aSignalStrength;
    }

    public boolean hasAllCellInformation()
    {
        // Signal strength is not checked, so MCC 310, MNC 260, LAC 1234, CID 7 with strength -1
        // counts as complete, while a CID of -1 does not.
        return ((mMobileCountryCode != -1) &&
                (mMobileNetworkCode != -1) &&
                (mLocationAreaCode != -1) &&
                (mCellTowerId != -1));
    }
    
    public long getCellTowerId() { return mCellTowerId; }

    public long getLocationAreaCode() { return mLocationAreaCode; }

    public long getMobileCountryCode() { return mMobileCountryCode; }

    public long getMobileNetworkCode() { return mMobileNetworkCode; }
    
    public long getSignalStrength() { return mSignalStrength; }

    @Override
    public String toString() { return super.toString() + " [CID=" + mCellTowerId
                                      + ", LAC=" + mLocationAreaCode
                                      + ", MCC=" + mMobileCountryCode
                                      + ", MNC=" + mMobileNetworkCode
                                      + ", mSignalStrength=" + mSignalStrength
                                      + "]"; }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Each long folds to an int by XORing its upper 32 bits into the lower ones, and the terms
        // combine with multiplier 31; for a tower id of 5 this first step gives 31 * 1 + 5 = 36.
        result = prime * result + (int) (mCellTowerId ^ (mCellTowerId >>> 32));
        result = prime * result + (int) (mLocationAreaCode ^ (mLocationAreaCode >>> 32));
        result = prime * result + (int) (mMobileCountryCode ^ (mMobileCountryCode >>> 32));
        result = prime * result + (int) (mMobileNetworkCode ^ (mMobileNetworkCode >>> 32));
        result = prime * result + (int) (mSignalStrength ^ (mSignalStrength >>> 32));
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // instanceof also accepts subclasses, which then compare on these five fields alone.
        if ((obj == null) || !(obj instanceof CellInfo))
        {
            return false;
        }
        final CellInfo other = (CellInfo) obj;
        return (mCellTowerId == other.mCellTowerId)
                && (mLocationAreaCode == other.mLocationAreaCode)
                && (mMobileCountryCode == other.mMobileCountryCode)
                && (mMobileNetworkCode == other.mMobileNetworkCode) 
                && (mSignalStrength == other.mSignalStrength);
    }
}
