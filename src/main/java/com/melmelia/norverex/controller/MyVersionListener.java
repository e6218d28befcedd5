package com.melmelia.norverex.controller;

/**
 * This interface is for new version of the application being available.
 */
public interface MyVersionListener {

	/**
	 * Fires when a new version is available.
	 * 
	 * @param version
	 *            The latest version available.
	 * @param downloadLocation
	 *            Where to download the new version.
	 * @param description
	 *            A description of the new version if there is one.
	 * @param isMandatory
	 *            Whether the new version is mandatory.
	 */
	public void newVersionAvailable(String version, String downloadLocation,
			String description, boolean isMandatory);

}
