/*
 * Holds one immutable place record: optional geographic coordinates alongside names, source,
 * accuracy and time. distanceTo gives the great-circle distance with the haversine formula on a
 * sphere of radius 6371 km. Its arctangent comes from local atan2 and atan helpers that reduce the
 * argument and apply a rational approximation instead of calling Math.atan.
 */
package com.melmelia.norverex.model.contact;

public class Location {
	public static final double SQRT3 = 1.7320508075688772; // Math.sqrt(3.0) see atan2()

	private final String mArea;
	private final double mLon;
	private final double mLat;
	private final String mCountry;
	private final String mName;
	private final String mSource;
	private final double mAccuracy;
	private final double mTime;
	private final String mLocalname;

	private final boolean bHasGeoCoords;

    /**
     * Lon and lat of 1000.0 and accuracy of -1.0 mark missing data; coordinates count as present
     * if any one of the three differs from its marker.
     */
    public Location(String src, double lon, double lat, String name, double accuracy, String localname, String area, String country, double time) { 
		// TODO: message validation? 
    	
    	bHasGeoCoords = lon != 1000.0 || lat != 1000.0 || accuracy != -1.0;
    	
        mSource = src;
        mLon = lon;
        mName = name;
        mArea = area;
        mCountry = country;
        mTime = time;
        mAccuracy = accuracy;
        mLat = lat;
        mLocalname = localname;
        
    }
    
    public boolean hasGeographicCoordinates() {
    	return bHasGeoCoords;
    }
    
    public String getSrc() {
        return mSource;
    }

    public double getLon() {
        return mLon;
    }
    
    public String getName() {
        return mName;
    }

    public String getArea() {
        return mArea;
    }

    public String getCountry() {
        return mCountry;
    }

    public double getTime() {
        return mTime;
    }
    
    public double getAccuracy() {
        return mAccuracy;
    }

    public double getLat() {
        return mLat;
    }
    
    public boolean isManual() {
    	return mSource.equalsIgnoreCase("manual");
    }

    public String getLocalname() {
        return mLocalname;
    }
    
    /**
     * Returns the distance between two locations in Km
     */
    public double distanceTo(Location to) {
    	return distanceTo(to.getLon(), to.getLat(), this.getLon(), this.getLat());
    } 
    
    /**
     * Example: two equator points one degree of longitude apart give dLat 0, dLon 0.017453, a
     * about 7.615e-5, c about 0.017453 rad, so about 111.19 km.
     */
    private static double distanceTo(double lon1, double lat1, double lon2, double lat2) {
    	double a;
    	double earthRadius = 6371; // in KM
    	double dLat = Math.toRadians(lat2-lat1);
    	double dLon = Math.toRadians(lon2-lon1);
    	double c;
    	a = Math.sin(dLat/2) * Math.sin(dLat/2) +
    	Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
    	Math.sin(dLon/2) * Math.sin(dLon/2);
    	c = 2 * atan2(Math.sqrt(a), Math.sqrt(1-a));
    	return earthRadius * c;
    }
    
/**
 * Picks the quadrant from the signs of x and y, e.g. y=1, x=-1 gives PI - atan(1) = 3PI/4; both
 * zero returns 0, and x=0 returns PI/2 signed like y.
 */
private static double atan2(double y, double x) {
	if (y == 0 && x == 0)
		return 0;
	else if (x > 0)
		return atan(y / x);
	else if (x < 0) {
		if (y < 0)
			return -(Math.PI - atan(y / x));
		else
			return Math.PI - atan(-y / x);
	} else if (y < 0) {
		return -(Math.PI / 2);
	} else {
		return (Math.PI / 2);
		}
	}

// arctangent approximation computed without Math.atan
private static double atan(double x) {
	boolean bInvert = false, bNeg = false;
	int iSubinv = 0;

	// Because atan is odd, a negative input is flipped here and negated at the end; above 1,
	// atan(x) = PI/2 - atan(1/x) keeps the rest on [0,1].
	if (x < 0.0) { x = -x; bNeg = !bNeg; }
	if (x > 1.0) { x = 1.0 / x; bInvert = !bInvert; }
    // Each pass applies the tangent subtraction identity with tan(PI/6) = 1/SQRT3, shrinking the
    // angle by PI/6 and counting steps in iSubinv.
    while (x > 0.2617993877991494) // tan(pi/12)
    { iSubinv++; x = (SQRT3 * x - 1.0) / (SQRT3 + x); }

    // Rational approximation of arctan in [0,tan(pi/12)].
    double x2 = x * x;
    x = (x * (0.55913709 / (1.4087812 + x2) + 0.60310579 - (0.05160454 * x2)));

	// Undoes the reductions in reverse order: the PI/6 steps first, then the inversion, then the
	// sign.
	while (iSubinv > 0)
	{--iSubinv; x += 0.5235987755982988; } // PI/6
	if (bInvert) x = (Math.PI / 2) - x;
	if (bNeg) x = -x;
	return x;
}

@Override
public String toString() {
return super.toString() + " [accuracy=" + mAccuracy + ", area="
		+ mArea + ", country=" + mCountry + ", hasGeoCoords="
		+ bHasGeoCoords + ", lat=" + mLat + ", localname=" + mLocalname
		+ ", lon=" + mLon + ", name=" + mName + ", src=" + mSource
		+ ", time=" + mTime + "]";
}
}
