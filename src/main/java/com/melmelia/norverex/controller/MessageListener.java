package com.melmelia.norverex.controller;

import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.message.MessageData;

public interface MessageListener {

	boolean messageReceived(int totalUnreadMessages, int contactUnreadMessages,
			MessageData m);
	
	void messagesRead(int totalUnreadMessages, int contactUnreadMessages, 
					  Contactable aContactable);
	
	void endOfMessageStored();
	
}
