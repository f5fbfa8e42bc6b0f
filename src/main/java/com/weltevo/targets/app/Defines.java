/*
 * Constants shared by the station provider: the authority, the URI matcher and the database
 * version.
 */
package com.weltevo.targets.app;

import android.content.UriMatcher;

/**
 * This class describes constants
 * that define some targets
 *
 */
public class Defines {

	public static final boolean isFreeApp = true;
	public static String SHOW_STATION_INTENT_ACTION = "com.weltevo.app.SHOW_STATION";

	public final static String AUTHORITY = "com.weltevo.app.stationprovider";

	/**
	 * Starts empty with NO_MATCH as the default; StationContentProvider registers its URI patterns
	 * here.
	 */
	public static final UriMatcher MATCHER		   			   = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Passed to StationDBOpenHelper, so raising it runs onUpgrade on existing databases.
	 */
	public static final int DBCurrentVersion = 4;
}
