package com.melmelia.norverex.constants;

import java.util.Vector;

public final class OnlineConstants {

    /**
     * This must stay above the status constants. Each constructor appends to it during static
     * initialisation, which runs in text order.
     */
    private static final Vector all = new Vector();

	private OnlineConstants() {
	}

	/**
	 * Contact status = offline
	 */
	public static final OnlineStatus STATUS_OFFLINE = new OnlineStatus(0x00, "offline"); //$NON-NLS-1$
	
	/**
	 * Contact status = online
	 */
	public static final OnlineStatus STATUS_ONLINE = new OnlineStatus(0x01, "online"); //$NON-NLS-1$

	/**
	 * Contact status = away
	 */
	public static final OnlineStatus STATUS_AWAY = new OnlineStatus(0x02, "away"); //$NON-NLS-1$

	/**
	 * Contact status = invisible
	 */
	public static final OnlineStatus STATUS_INVISIBLE = new OnlineStatus(0x03, "invisible"); //$NON-NLS-1$

	/**
	 * Contact status = busy
	 */
	public static final OnlineStatus STATUS_BUSY = new OnlineStatus(0x05, "busy"); //$NON-NLS-1$
	
	/**
	 * Contact status = connecting
	 */
	public static final OnlineStatus STATUS_CONNECTING = new OnlineStatus(0x11, "connecting"); //$NON-NLS-1$
	
	/** Looks up the status with the given server value, or null if there is none. */
    public static OnlineStatus get(int aServerValue) {
        OnlineStatus ret;
        
        // This is a linear scan where the first match wins. Values without a status, such as 0x04,
        // return null.
        for (int i = 0;  i < all.size(); i++) {
            if ((ret = ((OnlineStatus)all.elementAt(i))).getServerValue() == aServerValue) {
            	return ret;
            }
        }

        return null;
    }

	public static final class OnlineStatus {
		private int mServerValue;
		private String mDebugName;
	
		protected OnlineStatus(int serverValue, String debugName) {
			mServerValue = serverValue;
			mDebugName = debugName;
			all.addElement(this);
		}
	
		public int getServerValue() {
			return mServerValue;
		}
	
		/**
		 * Only the server value is hashed, which matches equals. The debug name is ignored by
		 * both.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + mServerValue;
			
			return result;
		}
	
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			
			if ((obj == null) || (obj.getClass() != this.getClass())) {
				return false;
			}
			OnlineStatus other = (OnlineStatus) obj;
			
			return (mServerValue == other.mServerValue);
		}
		
		/**
		 * non-human readable for debug only
		 */
		public String toString() {
			// The value is printed in hex without a prefix. For example, STATUS_CONNECTING prints
			// "11 connecting".
			return Integer.toHexString(mServerValue) + " " + mDebugName; //$NON-NLS-1$
		}
	}
}
