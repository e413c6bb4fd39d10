/*
 * Opens the SDK's local SQLite cache through SQLiteOpenHelper at schema version 21, naming the
 * file after the host package when a service context exists. A new database gets all twelve tables
 * created in one transaction. Any version change, up or down, drops those twelve tables and
 * recreates them, so cached rows are discarded rather than migrated. The open and close overrides
 * only add log lines around the base behavior.
 */
package app.beacon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.ValteNorSDKService;

import java.util.Locale;

public class CacheDatabaseHelper extends SQLiteOpenHelper {

	public CacheDatabaseHelper(Context context) {
		// Changing the version passed here triggers onUpgrade or onDowngrade, and both of these
		// wipe every table.
		super(context, buildDatabaseName(), null, 21);
	}

	/**
	 * Prefixes the file name with the host package name when a service context exists, so
	 * "com.example.app.valtenor.SQLite.db"; without one the bare name is used.
	 */
	public static String buildDatabaseName() {
		String dbName = "valtenor.SQLite.db";
		if (ValteNorSDKService.getServiceContext() != null) {
			// A fixed Locale.US keeps the formatted name independent of the device locale.
			dbName = String.format(Locale.US, "%s.%s", new Object[] { ValteNorSDKService.getServiceContext()
					.getPackageName(), dbName });
		}
		return dbName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// There is no migration: every table is dropped and rebuilt, so cached beacons, visits and
		// events are lost on upgrade.
		dropAndRecreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Overriding this replaces SQLiteOpenHelper's default, which throws on a version decrease;
		// here the database is wiped and rebuilt instead.
		dropAndRecreate(db);
	}

	@Override
	public synchronized void close() {
		BCLog.Log.e("BCSQLiteOpenHelper", "valtenor.SQLite.db closed.");
		super.close();
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		BCLog.Log.e("BCSQLiteOpenHelper", "valtenor.SQLite.db open.");
	}

	public final void createTables(SQLiteDatabase db) {
		BCLog.Log.d("BCSQLiteOpenHelper", "createBCDatabase");
		// All-or-nothing: if any CREATE throws, endTransaction runs without
		// setTransactionSuccessful, the partial tables are rolled back and the exception
		// propagates to the helper.
		db.beginTransaction();
		try {
			createBeaconTable(db);
			createBeaconCategoryTable(db);
			createBeaconVisitTable(db);
			createSiteTable(db);
			createCustomValueTables(db);
			createCacheStateTable(db);
			createEventTable(db);
			createEventSummaryTable(db);
			createVisitStatusTable(db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * SQLiteOpenHelper already wraps onUpgrade and onDowngrade in a transaction, so this
	 * transaction and the one in createTables are nested inside it and commit together with it.
	 */
	public final void dropAndRecreate(SQLiteDatabase db) {
		BCLog.Log.d("BCSQLiteOpenHelper", "upgradeBCDatabase");
		db.beginTransaction();
		try {
			// IF EXISTS lets the drops run against any older schema, even one where some of these
			// tables were never created.
			db.execSQL("DROP TABLE IF EXISTS BCBeacon;");
			db.execSQL("DROP TABLE IF EXISTS BCBeaconCategory;");
			db.execSQL("DROP TABLE IF EXISTS BCBeaconVisit;");
			db.execSQL("DROP TABLE IF EXISTS BCSite;");
			db.execSQL("DROP TABLE IF EXISTS BCCustomValue;");
			db.execSQL("DROP TABLE IF EXISTS BCCustomValueBeacon;");
			db.execSQL("DROP TABLE IF EXISTS BCCustomValueCategory;");
			db.execSQL("DROP TABLE IF EXISTS BCCustomValueSite;");
			db.execSQL("DROP TABLE IF EXISTS BCCacheState");
			db.execSQL("DROP TABLE IF EXISTS BCEvent");
			db.execSQL("DROP TABLE IF EXISTS BCEventSummary");
			db.execSQL("DROP TABLE IF EXISTS BCVisitStatus");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Must follow the drops, because the CREATE TABLE statements have no IF NOT EXISTS and
		// would fail on tables that still exist.
		createTables(db);
	}

	public final void createBeaconTable(SQLiteDatabase db) {
		// No primary key or unique constraint, so the database itself does not reject duplicate
		// beacon rows.
		db.execSQL("CREATE TABLE BCBeacon ( beaconID TEXT, bluetoothAddress TEXT, iBeaconKey TEXT, major INTEGER, minor INTEGER, proximityUUIDString TEXT, siteID TEXT, siteName TEXT, name TEXT, serialNumber TEXT, syncedAt INTEGER, syncStatus INTEGER, measuredPowerAt1Meter INTEGER, mapID TEXT, mapPointX REAL, mapPointY REAL, networkAccessOwnershipID INTEGER, networkAccessPermittedRoleIDs TEXT, networkAccessBeginsAt INTEGER, networkAccessEndsAt INTEGER, eddystoneUID TEXT, eddystoneURL TEXT, wireframeURL TEXT);");
	}

	public final void createBeaconCategoryTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE BCBeaconCategory ( beaconID TEXT, categoryID TEXT, name TEXT );");
	}

	public final void createBeaconVisitTable(SQLiteDatabase db) {
		// Flags such as beganInBackground and currentlyVisiting are stored as INTEGER, since
		// SQLite has no boolean column type.
		db.execSQL("CREATE TABLE BCBeaconVisit ( beaconVisitID TEXT, SDKVersion TEXT, firmwareUID TEXT, proximityUUIDString TEXT, bluetoothAddress TEXT, major INTEGER, minor INTEGER, serialNumber TEXT, siteID TEXT, deviceUUID TEXT, sessionUUID TEXT, beganAt INTEGER, rssiWhenVisitBegan INTEGER, endedAt INTEGER, rssiWhenVisitEnded INTEGER, batteryLevel REAL, latitude REAL, longitude REAL, deviceWasClosestAt INTEGER, cDist REAL, rssiWhenDeviceWasClosest INTEGER, enteredCProxAt INTEGER, rssiWhenCProxEntered INTEGER, exitedCProxAt INTEGER, rssiWhenCProxExited INTEGER, cProxID INTEGER, lastRangedAt INTEGER, lastPostedAt INTEGER, beganInBackground INTEGER, endedInBackground INTEGER, version INTEGER, beaconModeID INTEGER, currentlyVisiting INTEGER );");
	}

	public final void createSiteTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE BCSite ( beaconCount INTEGER, createdAt INTEGER, modifiedAt INTEGER, cachedAt INTEGER, siteID TEXT, name TEXT, teamID TEXT, notes TEXT, syncedAt INTEGER, syncStatus INTEGER, siteAccessTypeInJson TEXT, mapsInJson TEXT, addressInJson TEXT );");
	}

	public final void createCustomValueTables(SQLiteDatabase db) {
		// BCCustomValue holds key/value rows; the three link tables that follow tie a
		// customValueID to a beacon, category or site ID.
		db.execSQL("CREATE TABLE BCCustomValue ( customValueID TEXT, ckey TEXT, value TEXT, parentID TEXT );");
		db.execSQL("CREATE TABLE BCCustomValueBeacon ( customValueID TEXT, beaconID TEXT );");
		db.execSQL("CREATE TABLE BCCustomValueCategory ( customValueID TEXT, categoryID TEXT );");
		db.execSQL("CREATE TABLE BCCustomValueSite ( customValueID TEXT, siteID TEXT );");
	}

	public final void createCacheStateTable(SQLiteDatabase db) {
		// The composite primary key allows one row per (cacheType, cacheTypeKey) pair, and both
		// columns must be non-null.
		db.execSQL("CREATE TABLE BCCacheState ( isUnauthorized INTEGER, lastCompletedFullSync INTEGER, lastCompletedRefresh INTEGER, latestModifiedAt INTEGER, lastValidatedWithNoActionRequired INTEGER, objectCountAfterLastSync INTEGER, cacheTypeKey TEXT NOT NULL, cacheType INTEGER NOT NULL, PRIMARY KEY(cacheType, cacheTypeKey) );");
	}

	public final void createEventTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE BCEvent ( eventID TEXT, eventIdentifier TEXT,eventName TEXT,customDeviceIdentifier TEXT,sessionUUID TEXT,siteID TEXT,siteName TEXT, beaconID TEXT, beaconName TEXT, categoryID TEXT ,categoryName TEXT, beganAt INTEGER, endedAt INTEGER, rssi INTEGER, accuracy REAL, mapID TEXT, mapX REAL, mapY REAL, beganInBackground INTEGER, endedInBackground INTEGER, value1 TEXT, value2 TEXT, value3 TEXT, lastPostedAt INTEGER );");
	}

	public final void createEventSummaryTable(SQLiteDatabase db) {
		// One row per event identifier is not enforced; triggeredCount and the first and last
		// trigger times are kept by whatever code writes here.
		db.execSQL("CREATE TABLE BCEventSummary ( eventIdentifier TEXT, eventName TEXT, triggeredCount INTEGER, firstTriggeredAt INTEGER, lastTriggeredAt INTEGER );");
	}

	public final void createVisitStatusTable(SQLiteDatabase db) {
		// serialNumber carries no constraint, so several status rows can exist for the same
		// beacon.
		db.execSQL("CREATE TABLE BCVisitStatus ( serialNumber TEXT, status INTEGER, missesCounter INTEGER, lastRangedAt INTEGER );");
	}
}
