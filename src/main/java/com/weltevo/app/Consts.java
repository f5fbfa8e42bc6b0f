/*
 * Values that the screens, the widgets and the station provider share: the device's last location
 * fix and the name of the preferences file of the station lists.
 */
package com.weltevo.app;

public class Consts {
	/**
	 * The last fix, written by the location listeners; a latitude of 0.0 means that no fix has
	 * arrived yet.
	 */
	public static double latitude = 0.0;
	public static double longitude = 0.0;

	/**
	 * Preferences file in which the station list screens keep their tab and their selections.
	 */
	public static final String SETTINGS = "SETTINGS";
}
