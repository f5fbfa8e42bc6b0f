/*
 * Builds the local station database from the harmonics file. Creation makes the stations table and
 * its indexes, then fills them by pulling references from the native file until it returns null.
 * The favorites table is created after that. An upgrade from version 1 drops stations and runs the
 * same creation again.
 */
package com.weltevo.targets.app.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weltevo.app.HarmonicsFileSI;
import com.weltevo.library.HarmonicsFile;
import com.weltevo.library.StationRef;

public class StationDBOpenHelper extends SQLiteOpenHelper {
	
	public StationDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,	int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		createTables(db);
	}

	/**
	 * execSQL runs a single statement, so createTables runs each ";"-separated part on its own.
	 */
	private static final String createStationsTableSQL =
			"CREATE TABLE stations ("+
					"\t_id          INTEGER         PRIMARY KEY AUTOINCREMENT,"+
					"\trecordNumber INT             NOT NULL UNIQUE,"+
					"\tname         VARCHAR( 100 ),"+
					"\tlat          REAL            DEFAULT ( 0 ),"+
					"\tlng          REAL            DEFAULT ( 0 ),"+
					"\ttimeZone     VARCHAR( 20 ),"+
					"\tisReference  BOOLEAN,"+
					"\tisCurrent    BOOLEAN"+
					");"+
					"CREATE INDEX stations_name_index ON stations ("+
					"\tname COLLATE NOCASE ASC"+
					");"+
					"CREATE INDEX stations_recordNumber_index ON stations ("+
					"\trecordNumber ASC"+
					");";

	private static final String createFavoritesTableSQL =
			"CREATE TABLE favorites ("+
					"\t_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
					"\trecordNumber INTEGER NOT NULL"+
					");"+
					"CREATE INDEX \"favorite_recordNumber_index\" on favorites (recordNumber ASC);";

	
	/**
	 * Pulls references from the shared harmonics file until it returns null and copies each into a
	 * row. Duplicate record numbers break the UNIQUE constraint, so SQLiteDatabase.insert skips
	 * them and returns -1.
	 */
	private void fetchStationsFromTCD(SQLiteDatabase db) {
		HarmonicsFile harmonicsFile = HarmonicsFileSI.getInstance();
		while (true) {
			StationRef ref = harmonicsFile.getNextStationRef();
			if (ref != null) {
				ContentValues cv = new ContentValues();
				cv.put("recordNumber", ref.getRecordNumber());
				cv.put("name", ref.getName());
				cv.put("lat", ref.getLatitude());
				cv.put("lng", ref.getLongitude());
				cv.put("timeZone", ref.getTimeZone());
				cv.put("isReference", ref.isReference());
				cv.put("isCurrent", ref.isCurrent());
				db.insert("stations", null, cv);
			} else {
				break;
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps one version at a time, and only version 1 has an action. From 1 to 4, the 1 to 2
		// rebuild runs once and versions 2 and 3 do nothing; from 2 or later, nothing changes.
		int currVersion = oldVersion;
		
		while( currVersion < newVersion ) {
			switch(currVersion) {
				case 1: upgradFromVer1ToVer2( db ); break;
			}
			currVersion++;
		}
		
	}

	/** Upgrading database from version 1 to version 2, that contains TCD file
	 * database tables
	 */
	private void upgradFromVer1ToVer2(SQLiteDatabase db) {
		db.execSQL("DROP TABLE stations");
		createTables(db);
	}

	private void createTables(SQLiteDatabase db) {
		// String.split drops the trailing empty piece after the last ";", so no empty statement is
		// executed. The stations table must exist before it is filled, and favorites are created
		// last.
		for (String sql : createStationsTableSQL.split(";")) db.execSQL(sql);
		fetchStationsFromTCD(db);
		for (String sql : createFavoritesTableSQL.split(";")) db.execSQL(sql);
	}
}
