/*
 * Content provider that serves a local SQLite table of stations, a favorites table and live
 * predictions. query matches the URI to a code. Most codes run SQL on stations or favorites with
 * an order chosen by getOrder. The prediction code loads one station row, rebuilds a StationRef,
 * asks the harmonics file singleton for a tide or current, and returns a one-row MatrixCursor.
 * insert and delete handle favorites and station removal, and update edits the stations table.
 */
package com.weltevo.targets.app.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.weltevo.app.Consts;
import com.weltevo.app.HarmonicsFileSI;
import com.weltevo.library.ICurrent;
import com.weltevo.library.ICurrent.CurrentSample;
import com.weltevo.library.ITide;
import com.weltevo.library.ITide.TideSample;
import com.weltevo.library.StationRef;
import com.weltevo.targets.app.Defines;

import java.util.List;

public class StationContentProvider extends ContentProvider {

	/**
	 * Base URI built from the shared authority.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://"+ Defines.AUTHORITY);

	/**
	 * Codes returned by the matcher for the patterns registered below; query, getType, insert,
	 * delete and update switch on them.
	 */
	public static final int STATIONS_CODE                    =  1;
	public static final int TIDES_CODE                       =  2;
	public static final int CURRENTS_CODE                    =  3;
	public static final int RECORDNO_CODE                    =  4;
	public static final int SEARCH_NAME_CODE                 =  5;
	public static final int SEARCH_LATLON_CODE               =  6;
	public static final int SEARCH_SUGGEST_CODE              =  7;
	public static final int GETPREDICT_CODE                  =  8;
	public static final int DELETE_STATION_CODE              =  9;
	public static final int ADD_TO_FAVORITES_CODE            = 10;
	public static final int DELETE_FAVORITE_CODE             = 11;
	public static final int GET_FAVORITES_CODE               = 12;
	public static final int IS_FAVORITE_CODE                 = 13;
	public static final int UPDATE_CODE 					  = 14;

	/**
	 * Column positions in a stations row fetched with a null projection, matching the table order
	 * _id, recordNumber, name, lat, lng, timeZone, isReference, isCurrent in StationDBOpenHelper.
	 */
	public static final int RECORDNUMBER_INDEX               =  1;
	public static final int NAME_INDEX                       =  2;
	public static final int LAT_INDEX                        =  3;
	public static final int LNG_INDEX                        =  4;
	public static final int TIMEZONE_INDEX                   =  5;
	public static final int ISREFERENCE_INDEX                =  6;
	public static final int ISCURRENT_INDEX                  =  7;

	static {
		// Registers every pattern on the shared matcher, where '#' matches a number and '*' any
		// text. Later code reads path segments by position, so for "station/12/prediction/500"
		// get(1) is "12" and get(3) is "500".
		Defines.MATCHER.addURI(Defines.AUTHORITY, "stations", STATIONS_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "tides", TIDES_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "currents", CURRENTS_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "station/#", RECORDNO_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "station/#/prediction/#", GETPREDICT_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "station/#/is_favorite", IS_FAVORITE_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "stations/search/name/*", SEARCH_NAME_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "stations/search/latlon/*/*/*/*", SEARCH_LATLON_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "search_suggest_query", SEARCH_SUGGEST_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "station/#/delete", DELETE_STATION_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "favorites", GET_FAVORITES_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "favorites/add/#", ADD_TO_FAVORITES_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "favorites/del/#", DELETE_FAVORITE_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "station/update", UPDATE_CODE);
	}
	
	@Override
	public boolean onCreate() {
		// Only builds the helper; the database opens on the first getReadableDatabase or
		// getWritableDatabase, which runs the helper's onCreate or onUpgrade.
		mHelper = new StationDBOpenHelper(this.getContext(), "harmonics.db", null, Defines.DBCurrentVersion);
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,	String[] selectionArgs, String sortOrder) {
		Log.i("QUERY", "query uri = "+uri);
		SQLiteDatabase db = mHelper.getReadableDatabase();
		
		Cursor cursor = null;
		
		// Any caller order other than "DISTANCE" is discarded, so every query is sorted by
		// distance or by name.
		sortOrder = getOrder(sortOrder);
		
		// An unmatched URI hits no case and returns a null cursor.
		switch (Defines.MATCHER.match(uri)) {
		case STATIONS_CODE:
			cursor = db.query("stations", projection, null, null, null, null, sortOrder);
			break;
		case TIDES_CODE:
			if ( selection == null ) {
				// Tide listing is every station whose isCurrent flag is false.
				cursor = db.query("stations", projection, "NOT isCurrent", null, null, null, sortOrder);
			}
			else {
				// The caller's selection is parenthesised, so an OR inside it cannot bypass the
				// added AND.
				cursor = db.query("stations", projection, "("+selection+") AND NOT isCurrent", selectionArgs, null, null, sortOrder);
			}
			break;

		case CURRENTS_CODE:
			if ( selection == null ) {
				cursor = db.query("stations", projection, "isCurrent", null, null, null, sortOrder);
			}
			else {
				// Same wrapping as the tide case, keeping only current stations.
				cursor = db.query("stations", projection, "("+selection+") AND isCurrent", selectionArgs, null, null, sortOrder);
			}
			break;

		case SEARCH_NAME_CODE:
			// The term is bound as a parameter and wrapped in % wildcards by SQL concatenation.
			// For "stations/search/name/bay", segment 3 is "bay" and the pattern becomes '%bay%'.
			cursor = db.query("stations", projection, "name LIKE '"+"%'||?||'%'", new String[] {uri.getPathSegments().get(3) }, null, null, sortOrder);
			break;

		case SEARCH_LATLON_CODE:
			List<String> args = uri.getPathSegments();
			// parsing rejects non-numeric bounds before querying
			float latFrom = Float.parseFloat( args.get(3) );
			float lonFrom = Float.parseFloat( args.get(4) );
			float latTo   = Float.parseFloat( args.get(5) );
			float lonTo   = Float.parseFloat( args.get(6) );
			// Binds the original strings, ignores the projection and sortOrder, and orders by
			// latitude then longitude.
			cursor = db.query("stations", null, "lat >= ? AND lng >= ? AND lat <= ? AND lng <= ?", new String[] { args.get(3), args.get(4), args.get(5), args.get(6) }, null, null, "lat, lng ASC");
			break;

		case RECORDNO_CODE:
			// Segment 1 is the record number in "station/#".
			cursor = db.query("stations", null, "recordNumber = ?", new String[] { uri.getPathSegments().get(1) }, null, null, sortOrder);
			break;

		case SEARCH_SUGGEST_CODE:
			// the icon column picks one of two drawable resource ids depending on isCurrent
			String[] suggestColumns = new String[] {
					BaseColumns._ID,
					"name AS "+SearchManager.SUGGEST_COLUMN_TEXT_1,
					"recordNumber AS "+SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
					"isCurrent*2130837664 + (1-isCurrent)* 2130837666 AS "+SearchManager.SUGGEST_COLUMN_ICON_1 };

			// The caller's selection and arguments apply unchanged to these aliased columns.
			cursor = db.query("stations", suggestColumns, selection, selectionArgs, null, null, sortOrder);
			break;
			
		case GETPREDICT_CODE:
			List<String> segments = uri.getPathSegments();
			// A null projection is required here so the index constants line up with the row.
			cursor = db.query("stations", null, "recordNumber = ?", new String[] {segments.get(1)}, null, null, sortOrder);
 			if ( cursor != null && cursor.getCount() >= 1 ) {
				cursor.moveToFirst();
				// Rebuilds a native station from the row so predictions can be asked of it.
				StationRef station = new StationRef( HarmonicsFileSI.getInstance().getFilePath(), cursor.getInt(RECORDNUMBER_INDEX),
									                                                cursor.getString(NAME_INDEX),        // name index
									                                                cursor.getFloat(LAT_INDEX),         // lat index
									                                                cursor.getFloat(LNG_INDEX),         // lng index
									                                                cursor.getString(TIMEZONE_INDEX),        // timezone index
									                                                cursor.getInt(ISREFERENCE_INDEX)>0,   // isreference
									                                                cursor.getInt(ISCURRENT_INDEX)>0 ); // iscurrent
				// The row cursor is closed before being replaced by the result cursor.
				cursor.close();
				cursor = null;
				
				// One-row result; a current fills value and bearing, a tide fills value, minvalue
				// and maxvalue.
				MatrixCursor matrixCursor = new MatrixCursor(new String[] {BaseColumns._ID, "isCurrent", "value", "bearing", "minvalue", "maxvalue" }, 1);
 				if ( station.isCurrent() ) {
					ICurrent current = HarmonicsFileSI.getInstance().getCurrent(station);
					// Segment 3 is the prediction time; speed becomes value and direction becomes
					// bearing, with min and max left at zero.
					CurrentSample cSample = current._getPrediction( Long.parseLong(segments.get(3)));
					matrixCursor.addRow( new Object[] {station.getRecordNumber(), 1, new Float(cSample.speed), new Float(cSample.direction), 0.0f, 0.0f } );
					cursor = matrixCursor;
				}
				else {
					ITide tide = HarmonicsFileSI.getInstance().getTide(station);

					TideSample[][] events = tide._getDailyEvents(Long.parseLong(segments.get(3)));
					
					float value = tide._getPrediction(Long.parseLong(segments.get(3)));
					TideSample[] highEvents = events[ITide.HIGH_LEVEL_EVENTS];
					TideSample[] lowEvents  = events[ITide.LOW_LEVEL_EVENTS];
					// Min and max start from the level at the requested time, so they cover it
					// too. With level 1.2, highs 1.8 and 2.1, and lows 0.3 and 0.5, max is 2.1 and
					// min is 0.3; with no events both stay 1.2.
					float maxValue = value;
					for (TideSample tideSample : highEvents) {
						if (tideSample.value> maxValue) maxValue = tideSample.value;
					}
					float minValue = value;
					for (TideSample tideSample : lowEvents) {
						if (tideSample.value<minValue) minValue = tideSample.value;
					}
								
					matrixCursor.addRow( new Object[] { station.getRecordNumber(), 0, value, 0.0f, minValue, maxValue } );
					cursor = matrixCursor;
				}
				
				// Break is reached only when the station row exists; otherwise control falls to
				// closing the cursor and returning null.
				break;
 			}
 			if ( cursor != null ) cursor.close();
 			return null;

		case GET_FAVORITES_CODE:
			Log.i("QUERY", "favorites code");
			// Each projected column is quoted and prefixed with the table. For {"name","lat"} this
			// gives stations."name", stations."lat" once the trailing ", " is cut off.
			String wsel = "";
			if ( projection != null ) {
				for (int i=0; i<projection.length; i++) {
					wsel += "stations."+quoteIdentifier(projection[i])+", ";
				}
				wsel = wsel.substring(0, wsel.length() - 2);
			}
			else {
				wsel = "\tstations.* ";
			}
			if ( selectionArgs == null ) {
				// The join returns one stations row per matching favorites row.
				cursor = db.rawQuery("SELECT "+wsel+" FROM \tstations, favorites WHERE  stations.recordNumber = favorites.recordNumber;", null);
			}
			else {
				// With selectionArgs it returns the chosen station only if it has a favorites row.
				cursor = db.rawQuery("SELECT "+wsel+" FROM \tstations, favorites WHERE  stations.recordNumber = favorites.recordNumber AND stations._id = ?", new String[] { selectionArgs[0] });
			}
			break; 
			
		case IS_FAVORITE_CODE:
			// A non-empty cursor means the record number has at least one favorites row.
			cursor = db.query("favorites", null, "recordNumber = ?", new String[] { uri.getPathSegments().get(1) }, null, null, null);
			break;
			
		}
		
		return cursor;
	}
	
	/**
	 * Embedded quotes are doubled, so a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * A null caller order falls back to the LISTING_ORDER preference, which defaults to
	 * "DISTANCE". Distance sorting needs Consts.latitude to be non-zero and sums the absolute
	 * latitude and longitude differences. For 40 and -70 this gives
	 * "(abs(lat-(40.0))+abs(lng-(-70.0))) ASC", and the inner parentheses keep the minus signs
	 * apart. Every other case sorts by name.
	 */
	private String getOrder(String sortOrder) {
		if (sortOrder != null) {
			if (!sortOrder.equals("DISTANCE")) sortOrder=null;
		}
		else {
			SharedPreferences preferences = this.getContext().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
	        sortOrder = preferences.getString("LISTING_ORDER", "DISTANCE");
		}
		
		if ( sortOrder != null && sortOrder.equals("DISTANCE") && (Consts.latitude!=0)) 
			sortOrder = "(abs(lat-("+Consts.latitude+"))+abs(lng-("+Consts.longitude+"))) ASC";
		else
			sortOrder = "name ASC";
		
		return sortOrder;
	}

	@Override
	public String getType(Uri uri) {
		// List codes give a dir type and single-row codes an item type; the favorite add and
		// delete codes and unmatched URIs return null.
		String result = null;
		
		switch (Defines.MATCHER.match(uri)) {
		case STATIONS_CODE:
		case TIDES_CODE:
		case CURRENTS_CODE:
		case SEARCH_NAME_CODE:
		case SEARCH_SUGGEST_CODE:
 		case SEARCH_LATLON_CODE:
 		case GET_FAVORITES_CODE:
			result = "vnd.android.cursor.dir/vnd.weltevo.stationref";
			break;

		case GETPREDICT_CODE:
			result = "vnd.android.cursor.item/vnd.weltevo.stationref.prediction";
			break;

		case RECORDNO_CODE:
		case DELETE_STATION_CODE:
		case UPDATE_CODE:
			result = "vnd.android.cursor.item/vnd.weltevo.stationref";
			break;
		case IS_FAVORITE_CODE:
			result = "vnd.android.cursor.item/vnd.weltevo.isfavorite";
			break;
		}
		
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result = null;
		
		SQLiteDatabase db = mHelper.getWritableDatabase();
		
		switch (Defines.MATCHER.match(uri)) {
			case ADD_TO_FAVORITES_CODE:
				int recordNumber = Integer.parseInt(uri.getPathSegments().get(2));
				ContentValues cv = new ContentValues();
				cv.put("recordNumber", recordNumber);
				db.insert("favorites", null, cv);
				result = uri;
				break;
		}
		
		return result;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result = 0;
		
		SQLiteDatabase db = mHelper.getWritableDatabase();
		
		switch (Defines.MATCHER.match(uri)) {
			case DELETE_STATION_CODE:
				result = db.delete("stations", "recordNumber = ?", new String[]{uri.getPathSegments().get(1)});
				break;
			case DELETE_FAVORITE_CODE:
				result = db.delete("favorites", "recordNumber = ?", new String[]{uri.getPathSegments().get(2)});
				break;
		}
		
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int result = 0;
		
		SQLiteDatabase db = mHelper.getWritableDatabase();
		
		switch (Defines.MATCHER.match(uri)) {
		case UPDATE_CODE:
			result = db.update("stations", values, selection, selectionArgs);
			break;
		}
		
		return result;
	}
	
	/**
	 * Created in onCreate and used by every query and write.
	 */
	private StationDBOpenHelper mHelper;
	
}
