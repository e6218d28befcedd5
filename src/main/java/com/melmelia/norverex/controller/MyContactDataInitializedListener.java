package com.melmelia.norverex.controller;

import com.melmelia.norverex.model.contact.ContactData;

/**
 * This simple interface describes an object that is notified whenever the
 * MyAccountController's contact data is set.
 */
public interface MyContactDataInitializedListener {
	
	/**
	 * Called when the account ContactData is initialized.
	 */
	public void contactDataInitialized(ContactData accountDetails);

	
}
