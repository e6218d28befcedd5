package com.melmelia.norverex.constants;

import com.melmelia.norverex.util.ClassUtil;

import java.util.Vector;

public final class GroupAdminConstants {
	/**
	 * This must stay above the status constants. Static initialisers run in text order, and each
	 * GroupAdminStatus constructor adds itself here, so declaring it later would leave it null and
	 * make class loading fail.
	 */
	private static final Vector all = new Vector();

	public static final GroupAdminStatus GROUP_ACTION_NORMAL_MEMBER = new GroupAdminStatus(0x00000000, "normal"); //$NON-NLS-1$
	public static final GroupAdminStatus GROUP_ACTION_ADMIN_MEMBER = new GroupAdminStatus(0x00000001, "admin"); //$NON-NLS-1$
	public static final GroupAdminStatus GROUP_ACTION_MODERATE_MEMBER = new GroupAdminStatus(0x00000002, "mod"); //$NON-NLS-1$
	public static final GroupAdminStatus GROUP_ACTION_BAN_MEMBER = new GroupAdminStatus(0x00000004, "ban"); //$NON-NLS-1$
	public static final GroupAdminStatus GROUP_ACTION_SILENCE_MEMBER = new GroupAdminStatus(0x00000008, "silence"); //$NON-NLS-1$
	public static final GroupAdminStatus GROUP_ACTION_KICK_MEMBER = new GroupAdminStatus(0x00000010, "kick"); //$NON-NLS-1$
	/**
	 * Join and leave are plain ints, not GroupAdminStatus instances, so get never returns them.
	 */
	public static final int GROUP_ACTION_JOIN = 0x01;
	public static final int GROUP_ACTION_LEAVE = 0x00;

	private GroupAdminConstants() {
	}

	// Looks up the status with the given server value, or null if there is none.
	public static GroupAdminStatus get(int i) {
		GroupAdminStatus ret;
		
        // The scan runs in creation order and the first match wins, so a later status with a
        // duplicate server value would never be found.
        for (int j = 0; j < all.size(); j++) {
        	ret = (GroupAdminStatus) all.elementAt(j);

            if (((GroupAdminStatus) all.elementAt(j)).getServerValue() == i) {
                return ret;
            }
        }

        return null;
    }

	public static final class GroupAdminStatus {
		private int mServerValue;
		private String mStatus;
		
		/**
		 * Every construction registers the instance in the shared list. Creating extra instances
		 * therefore grows the list that get searches.
		 */
		protected GroupAdminStatus(int serverValue, String status) {
			this.mServerValue = serverValue;
			this.mStatus = status;
			all.addElement(this);
		}
	
		public int getServerValue() {
			return mServerValue;
		}

		/**
		 * Display for human consumption only!
		 * @return Generic display string for human consumption e.g. "admin", "normal", etc
		 */
		public String toString() {
			return mStatus;
		}
		
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + mServerValue;
			// A null status adds nothing to the hash. Equals compares the same two fields, so the
			// two stay consistent.
			if (mStatus != null) {
				result = prime * result + mStatus.hashCode();
			}
			
			return result;
		}
		
		/**
		 * Compare 2 GroupAdminStatus for the purposes of ordering.
		 * 
		 * @param first First of the instances being compared.
		 * @param second Second of the instances being compared.
		 * @return -1 if 1st instance is 'larger', 1 if 2nd instance is 'larger', 0 if both are 'equal'.
		 */
		public static int compare(GroupAdminStatus first, GroupAdminStatus second) {
			// NPE safe checks.
			if ((first == null) && (second == null)) {
				return 0;
			}
			// If one is null, the other is larger/greater..
			if (first == null) {
				// Null ranks below any status, so an ascending sort with this method puts nulls
				// last.
				return 1;
			}
			if (second == null) {
				return -1;
			}
			
			// If both have same (logical) identify they are equal.
			if (first.equals(second)) {
				return 0;
			}
			
			// If either is a admin they have the greater/larger status; if both are admins they must be equal..
			if (first == GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER) {
				// This is an identity check. Only the shared admin constant ranks here, not a
				// separately built instance that is equal to it.
				return -1;
			}
			if (second == GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER) {
				return 1;
			}
			
			// If either is a moderator they have the greater/larger status; if both are moderators they must be equal..
			if (first == GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER) {
				return -1;
			}
			if (second == GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER) {
				return 1;
			}
			
			// If either is a banned they have the SMALLER/lessor status; if both are banned they must be equal..
			if (first == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
				// The full order is admin, moderator, then normal, silence and kick tied, then
				// ban. For example, compare(BAN, NORMAL) is 1.
				return 1;
			}
			if (second == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
				return -1;
			}
			
			// Any other combination is equal order wise (even if not logically equal).
			return 0;
		}

		// Equal when both the server value and the status string match.
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			
			if ((obj == null) || (obj.getClass() != this.getClass())) {
				return false;
			}
			
			GroupAdminStatus other = (GroupAdminStatus) obj;

			return (mServerValue == other.mServerValue)
					&& ClassUtil.areObjectsEqual(mStatus, other.mStatus);
		}
	}
}
