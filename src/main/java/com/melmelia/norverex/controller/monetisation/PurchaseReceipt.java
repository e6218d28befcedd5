/*
 * Immutable result of one purchase call: credits deducted, which are 0 unless the server reported
 * success.
 */
package com.melmelia.norverex.controller.monetisation;

public class PurchaseReceipt {
	
	public PurchaseReceipt(int creditCost, boolean wasSuccessful) {
		mCreditCost = creditCost;
		mSuccessfull = wasSuccessful;
	}
	
	public int getCreditCost() {
		return mCreditCost;
	}
	
	public boolean wasSuccessful() {
		return mSuccessfull;
	}

	private final int mCreditCost;
	private final boolean mSuccessfull;
}
