/*
 * Holds one position fix, longitude, latitude and accuracy, in final doubles, with equals and
 * hashCode comparing their exact bit patterns.
 */
package com.melmelia.norverex.location;

/**
 * The GPS information
 * 
 */
public class GPSInfo {
    private final double accuracy;

    private final double latitude;

    private final double longitude;

    /**
     * Takes longitude before latitude; since all three are doubles, swapped arguments compile and
     * store a wrong position.
     */
    public GPSInfo(final double longitude, final double latitude, final double accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        // Bit patterns keep hashCode consistent with equals: NaN equals NaN, while 0.0 and -0.0
        // differ, unlike with ==.
        temp = Double.doubleToLongBits(this.accuracy);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.latitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.longitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || !(obj instanceof GPSInfo)) {
            return false;
        }
        final GPSInfo other = (GPSInfo) obj;
        return (Double.doubleToLongBits(this.accuracy) == Double.doubleToLongBits(other.accuracy))
            && (Double.doubleToLongBits(this.latitude) == Double.doubleToLongBits(other.latitude))
            && (Double.doubleToLongBits(this.longitude) == Double.doubleToLongBits(other.longitude));
    }

    @Override
    public String toString() {
        // Prints latitude before longitude, the reverse of the constructor's argument order.
        return "GPSInfo [Acc=" + accuracy + ", Lat=" + latitude + ", Lon=" + longitude + "]";
    }
}
