/*
 * Receives each new credit balance stored by MonetisationHelper.setCreditBalance.
 */
package com.melmelia.norverex.controller.monetisation;

public interface CreditUpdateListener {
	public void balanceUpdate(int newBalance);
}
