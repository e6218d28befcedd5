/*
 * Callbacks for an incoming contact invitation with its message, and for a Vector of contact
 * details.
 */
package com.melmelia.norverex.integration;

import com.melmelia.norverex.model.contact.ContactData;

import java.util.Vector;

public interface ContactIntegrationListener {

	public void contactInvitationReceived(ContactData contact, String message);

	public void contactDetailsReceived(Vector contacts);

}
