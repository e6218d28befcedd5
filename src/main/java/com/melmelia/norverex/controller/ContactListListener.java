package com.melmelia.norverex.controller;

import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.group.GroupData;

import java.util.Vector;

/**
 * Receives contact list changes. Besides per-contact calls, allContactsRemoved lets a view reset
 * itself in one step instead of handling a removal for each contact.
 */
public interface ContactListListener {
    /**
     * Called when a contact is removed from the contact list
     * 
     * @param contact
     *            The user that represent the contact
     * @param aList
     *            The contact list
     */
    public void contactRemoved(ContactData contact, GroupData aList);

    /**
     * Called when the contacts of the list are updated
     * 
     * @param copyOfContacts
     *            The contacts of the list
     * @param aList
     *            The contact list
     */
    public void contactListUpdated(final Vector copyOfContacts, GroupData aList);

    /**
     * Called when all contacts are removed. Same effect as if contactRemoved is
     * called for all contacts, but gives cleaner way to reset the contact list.
     */
    public void allContactsRemoved();

    /**
     * Called when the controller gets notification for presence of a new user
     * that is not subscribed to the presence notifications
     * 
     * @param contact
     *            The user that is entering in the contact list
     */
    public void invitingContactReceived(ContactData contact);

    /**
     * Called when a group of contacts is received.
     * 
     * @param contacts
     *            The received contacts
     * @param list
     *            The contact list
     */
    public abstract void contactsReceived(Vector contacts, GroupData list);
}
