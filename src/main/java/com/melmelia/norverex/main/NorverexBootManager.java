/*
 * Builds the application's shared connection object once, wires it into a simplex or duplex
 * connector, and hands it to the singleton controllers along with their fresh model collections.
 * The first bootNorverex call does all of this and later calls only report progress to the splash
 * controller. setLocator, setPhoneDetails and setServerAddress work on the connection and
 * connector that boot created. Subclasses supply the front end, business logic and pause/start
 * hooks.
 */
package com.melmelia.norverex.main;

import com.melmelia.norverex.controller.BridgeController;
import com.melmelia.norverex.controller.ContactListController;
import com.melmelia.norverex.controller.GroupController;
import com.melmelia.norverex.controller.MessageController;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.controller.NorverexControllers;
import com.melmelia.norverex.debug.Debug;
import com.melmelia.norverex.integration.jswitch.JSwitchConnection;
import com.melmelia.norverex.integration.jswitch.NorverexConnector;
import com.melmelia.norverex.integration.jswitch.NorverexDuplexConnector;
import com.melmelia.norverex.integration.jswitch.NorverexSimplexConnector;
import com.melmelia.norverex.integration.jswitch.ServerConnector;
import com.melmelia.norverex.integration.jswitch.packet.PacketDataFactory;
import com.melmelia.norverex.integration.jswitch.packet.PacketFactory;
import com.melmelia.norverex.location.Locator;
import com.melmelia.norverex.model.bridge.BridgeCollection;
import com.melmelia.norverex.model.bridge.BridgeTypeCollection;
import com.melmelia.norverex.model.bridge.DefaultBridgeCollection;
import com.melmelia.norverex.model.bridge.DefaultBridgeTypeCollection;
import com.melmelia.norverex.model.contact.ContactCollection;
import com.melmelia.norverex.model.contact.DefaultContactCollection;
import com.melmelia.norverex.model.group.DefaultGroupCollection;
import com.melmelia.norverex.model.group.DefaultGroupContactsCollection;
import com.melmelia.norverex.model.message.DefaultMessageCollectionFacade;
import com.melmelia.norverex.model.message.MessageCollectionFacade;
import com.melmelia.norverex.security.DefaultSecurityManager;
import com.melmelia.norverex.util.MemoryMonitor;

/**
 * Abstract class to handle starting up of the Norverex application.
 * 
 */
public abstract class NorverexBootManager {

	/**
	 * Created on the first bootNorverex call. setLocator, setPhoneDetails and setServerAddress
	 * depend on that call having run.
	 */
	protected JSwitchConnection jswitch = null;

	/**
	 * Chosen in bootNorverex from the isSimplex flag. It keeps the reference so setServerAddress
	 * can change the address later.
	 */
	private NorverexConnector connector;

	/**
	 * Set before any wiring happens, so a boot that throws partway is not retried by a later call.
	 */
	private boolean hasInit = false;

	protected void bootNorverex(BootController ctrl, ServerConnector serverConnector, String versionText, boolean isSimplex, boolean multimediaEnabled, boolean supportsAdverts)
			throws Exception {

		// The controller is optional. Every progress update in this method is guarded so a null
		// ctrl just skips splash reporting.
		if (ctrl != null) {
			ctrl.update(BootController.SPLASH_STATUS_WIRING_PHASE_ONE);
		}

		// The check comes after the first progress update, so a repeat boot still reports the
		// wiring phase to the splash screen before returning.
		if (hasInit) {
			// Don't repeat init on subsequent boots of Norverex.
			return;
		}

		hasInit = true;
		// One security manager instance is shared by the connection and, further down, by the new
		// account controller.
		com.melmelia.norverex.security.SecurityManager sm = new DefaultSecurityManager();

		jswitch = new JSwitchConnection(versionText, multimediaEnabled, supportsAdverts);
		jswitch.setSecurityManager(sm);
		// These progress updates are sent one after another with no work between them. Only the
		// order in which they reach the listener changes.
		if (ctrl != null) {
			ctrl.update(BootController.SPLASH_STATUS_CREATING_COMMANDS);

			ctrl.update(BootController.SPLASH_STATUS_CREATING_GUI);

			ctrl.update(BootController.SPLASH_STATUS_CREATING_CONNECTION_MANAGER_PHASE_ONE);
		}

		// The same packet factory is given to both the connector and the connection below.
		PacketFactory pf = new PacketDataFactory();

		if (ctrl != null) {
			ctrl.update(BootController.SPLASH_STATUS_CREATING_CONNECTION_MANAGER_PHASE_TWO);

			ctrl.update(BootController.SPLASH_STATUS_LOADING_IMAGES);

			ctrl.update(BootController.SPLASH_STATUS_CREATING_CONNECTION_MANAGER_PHASE_THREE);

			ctrl.update(BootController.SPLASH_STATUS_WIRING_PHASE_TWO);
		}

		/*
		 * Setup business logic layer
		 */
		BridgeController bc = BridgeController.getInstance();
		// This bridge collection instance is also passed to the contact collection, so the bridge
		// controller and contacts share the same bridges.
		BridgeCollection bridgeCollection = new DefaultBridgeCollection();
		BridgeTypeCollection bridgeTypes = new DefaultBridgeTypeCollection();
		bc.setBridgeCollection(bridgeCollection, bridgeTypes);

		ContactCollection cc = new DefaultContactCollection(bridgeCollection);
		MessageCollectionFacade mc = new DefaultMessageCollectionFacade();

		MessageController mesgController = NorverexControllers.getMessageController();
		MyAccountController meController = NorverexControllers.getMyAccountController();
		ContactListController contactController = NorverexControllers.getContactListController();
		GroupController groupController = NorverexControllers.getGroupController();

		String host;
		// The debug flag selects the server host. setServerAddress checks the same flag later.
		if (Debug.connectToDebugServer) {
			host = "alpha.chatservice.example";
		} else {

			host = "echo.chatservice.example";
		}

		// The port is a string because it is joined into a single "host:port" entry.
		String port = "38535";
		// Both connector types take the same connection and server connector. Only the class
		// differs.
		if (isSimplex) {
			connector = new NorverexSimplexConnector(jswitch, serverConnector);
		} else {
			connector = new NorverexDuplexConnector(jswitch, serverConnector);
		}

		connector.setPacketFactory(pf);
		// A one-element address array, for example {host + ":38535"}.
		connector.setServerAddress(new String[] { host + ":" + port });
		// The connection gets its contact, group and bridge providers from the objects built
		// above, so it uses the same collections as the controllers.
		jswitch.setContactProvider(cc);
		jswitch.setGroupProvider(groupController);
		jswitch.setBridgeProvider(bc);
		jswitch.setConnector(connector);
		jswitch.setPacketFactory(pf);

		// Each controller receives the same connection instance created in this boot.
		mesgController.setJswitch(jswitch);
		bc.setJswitch(jswitch);
		contactController.setJswitch(jswitch);
		meController.setJswitch(jswitch);
		NorverexControllers.getHttpProxyController().setJswitch(jswitch);

		mesgController.setMessageStore(mc);
		groupController.setJswitch(jswitch);
		contactController.setContactCollection(cc);
		groupController.setGroupCollections(new DefaultGroupCollection(), new DefaultGroupContactsCollection());
		NorverexControllers.getNewAccountController().setSecurityManager(sm);

		// Add ContactController as it's a memory listener.
		MemoryMonitor.getInstance().addMemoryListener(contactController);

	}

	/**
	 * Abstract hook for subclasses. No method in this class calls it.
	 */
	public abstract void bootFrontEnd();

	public abstract void bootBusinessLogic();

	/**
	 * A null locator is ignored. Calling this before bootNorverex passes a null jswitch to the
	 * locator.
	 */
	public void setLocator(Locator locator) {
		if (locator != null) {
			locator.setJswitch(jswitch);
			// The account controller gets the same locator that was just bound to the connection.
			NorverexControllers.getMyAccountController().setLocator(locator);
		}
	}

	/**
	 * Sets the server address(es) to connect to. Ignored when connecting to
	 * the debug server.
	 * 
	 * @param address
	 */
	protected void setServerAddress(String address[]) {
		// connector is null until bootNorverex has run. With the debug server, the address fixed
		// at boot is kept.
		if (!Debug.connectToDebugServer) {
			// The caller's array goes straight to the connector in place of the one-entry boot
			// address.
			connector.setServerAddress(address);
		}
	}

	/**
	 * jswitch must exist, which requires bootNorverex to have run. It is used here without a null
	 * check.
	 */
	protected void setPhoneDetails(String appType, String versionData, String appIdentifier, String operator, String xpaxId) {
		jswitch.setAppType(appType);
		jswitch.setVersionData(versionData);
		jswitch.setAppIdentifier(appIdentifier);
		jswitch.setOperator(operator);

		// The user id goes to the account controller, not to the connection.
		NorverexControllers.getMyAccountController().setXpaxUserId(xpaxId);
	}

	/**
	 * Application has been paused.
	 */
	public abstract void onApplicationPaused();

	/**
	 * Application has been started.
	 */
	public abstract void onApplicationStarted();

}
