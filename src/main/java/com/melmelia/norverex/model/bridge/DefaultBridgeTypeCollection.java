/*
 * Keeps bridge types in a hashtable keyed by each type's integer id, so storing a type whose id is
 * already present replaces the earlier one. Each access locks the table, which also keeps the
 * enumeration in toArray from seeing concurrent changes.
 */
package com.melmelia.norverex.model.bridge;

import java.util.Enumeration;
import java.util.Hashtable;

public class DefaultBridgeTypeCollection 
implements BridgeTypeCollection {
	
	protected Hashtable mBridgeTypes = 
		new Hashtable();
	
	public void clear() {
		synchronized (mBridgeTypes) {
			mBridgeTypes.clear();
		}
	}

	public BridgeType get(int aBridgeTypeId) {
		synchronized (mBridgeTypes) {
			return (BridgeType)mBridgeTypes.get(new Integer(aBridgeTypeId));
		}
	}

	/**
	 * A null type is ignored and returned as given.
	 */
	public BridgeType put(BridgeType aBridgeType) {
		if (aBridgeType != null) {
			synchronized (mBridgeTypes) {
				mBridgeTypes.put(new Integer(aBridgeType.getId()), aBridgeType);
			}
		}
		return aBridgeType;
	}

	public BridgeType remove(int aBridgeTypeId) {
		synchronized (mBridgeTypes) {
			return (BridgeType)mBridgeTypes.remove(new Integer(aBridgeTypeId));
		}
	}

	/**
	 * Returns null rather than an empty array when nothing is stored; element order follows the
	 * hashtable's enumeration and is not sorted.
	 */
	public BridgeType[] toArray() {
		BridgeType[] 	result = null;
		synchronized (mBridgeTypes) {
			if (!mBridgeTypes.isEmpty()) {
				result = new BridgeType[mBridgeTypes.size()];
				Enumeration typesEnum = mBridgeTypes.elements();
				int index = 0;
				while (typesEnum.hasMoreElements()) {
					result[index++] = (BridgeType)typesEnum.nextElement();
				}
			}
		}
		return result;
	}
	

}
