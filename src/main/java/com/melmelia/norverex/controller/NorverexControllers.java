package com.melmelia.norverex.controller;

/**
 * A collection of references to all instances of controllers used by the MVC model. Enables the client
 * to easily access the various MVC controllers directly.
 */
public class NorverexControllers {
		
	/**
	 * Stateless static pass-throughs. Each getter only delegates to that controller's
	 * getInstance().
	 */
	public static AvatarController getAvatarController() {
		return AvatarController.getInstance();
	}
	
	public static BridgeController getBridgeController() {
		return BridgeController.getInstance();
	}
	
	public static ContactListController getContactListController() {
		return ContactListController.getInstance();
	}
	
	public static GroupController getGroupController() {
		return GroupController.getInstance();
	}
	
	public static MessageController getMessageController() {
		return MessageController.getInstance();
	}
	
	public static MyAccountController getMyAccountController() {
		return MyAccountController.getInstance();
	}
    
    /**
     * The first call loads NewAccountController, whose eager instance then joins the sign-out
     * listeners.
     */
    public static NewAccountController getNewAccountController() {
        return NewAccountController.getInstance();
    }
	
	public static HttpProxyController getHttpProxyController() {
		return HttpProxyController.getInstance();
	}
}
