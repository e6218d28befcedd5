package com.melmelia.norverex.model.message;

/**
 * Subscribed to a MessageCollectionFacade through MessageController.registerMessageCollectionFacadeListener.
 */
public interface MessageCollectionFacadeListener {
}
