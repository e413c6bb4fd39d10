/*
 * Provides one shared SQLite helper for the SDK, built from the service context with schema
 * version 10. On first open it creates six tables in one transaction: beacons, beacon categories,
 * beacon visits, custom values and two custom-value link tables. Any version change drops all six
 * tables and recreates them, so stored rows are discarded rather than migrated. The database file
 * name is prefixed with the host app's package name when the service context is available.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;

    /**
     * The helper is built on the first call from whatever ValteNorSDKService.getServiceContext
     * returns at that moment; every later call returns that same instance.
     */
    public static DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(ValteNorSDKService.getServiceContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        // A null cursor factory selects the default one; raising the version number above 10 makes
        // the next open call onUpgrade, which wipes every table.
        super(context, buildDatabaseName(), null, 10);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are not read: an upgrade from any version takes the same
        // drop-and-recreate path.
        upgradeTables(db);
    }

    /**
     * Prefixing the host package name keeps databases of different apps embedding this SDK apart,
     * e.g. "com.example.app.valtenor.SQLite.db".
     */
    private static String buildDatabaseName() {
        String dbName = "valtenor.SQLite.db";
        // Without a service context the name stays unprefixed, as "valtenor.SQLite.db".
        if (ValteNorSDKService.getServiceContext() != null) {
            dbName = String.format("%s.%s", ValteNorSDKService.getServiceContext().getPackageName(), dbName);
        }
        return dbName;
    }

    private void createTables(SQLiteDatabase database) {
        BCLog.Log.d("BCSQLiteOpenHelper", "createBCDatabase");
        database.beginTransaction();
        // If any CREATE statement throws, setTransactionSuccessful is skipped and endTransaction
        // rolls back the tables made so far, so this step never leaves a partly built schema.
        try {
            createBeaconTable(database);
            createBeaconCategoryTable(database);
            createBeaconVisitTable(database);
            createCustomValueTables(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private void upgradeTables(SQLiteDatabase database) {
        BCLog.Log.d("BCSQLiteOpenHelper", "upgradeBCDatabase");
        database.beginTransaction();
        // IF EXISTS lets the same DROP statements run whether or not the earlier schema had each
        // table.
        try {
            database.execSQL("DROP TABLE IF EXISTS BCBeacon;");
            database.execSQL("DROP TABLE IF EXISTS BCBeaconCategory;");
            database.execSQL("DROP TABLE IF EXISTS BCBeaconVisit;");
            database.execSQL("DROP TABLE IF EXISTS BCCustomValue;");
            database.execSQL("DROP TABLE IF EXISTS BCCustomValueBeacon;");
            database.execSQL("DROP TABLE IF EXISTS BCCustomValueCategory;");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Recreation runs after the drop transaction ends, through the same path onCreate uses, so
        // upgraded databases get the same tables as fresh ones.
        createTables(database);
    }

    private void createBeaconTable(SQLiteDatabase database) {
        // No table declares a primary key, uniqueness rule or foreign key, so the schema itself
        // accepts duplicate or dangling IDs.
        String createCommand = "CREATE TABLE BCBeacon ( " +
                "beaconID TEXT, " +
                "bluetoothAddress TEXT, " +
                "iBeaconKey TEXT, " +
                "major INTEGER, " +
                "minor INTEGER, " +
                "proximityUUIDString TEXT, " +
                "siteID TEXT, " +
                "siteName TEXT, " +
                "name TEXT, " +
                "serialNumber TEXT, " +
                "mapID TEXT, " +
                "mapPointX REAL, " +
                "mapPointY REAL " +
                ");";
        database.execSQL(createCommand);
    }

    private void createBeaconCategoryTable(SQLiteDatabase database) {
        String createCommand = "CREATE TABLE BCBeaconCategory ( " +
                "beaconID TEXT, " +
                "categoryID TEXT, " +
                "name TEXT " +
                ");";
        database.execSQL(createCommand);
    }

    private void createBeaconVisitTable(SQLiteDatabase database) {
        String createCommand = "CREATE TABLE BCBeaconVisit ( " +
                "beaconVisitID TEXT, " +
                "SDKVersion TEXT, " +
                "firmwareVersion TEXT, " +
                "proximityUUIDString TEXT, " +
                "bluetoothAddress TEXT, " +
                "major INTEGER, " +
                "minor INTEGER, " +
                "serialNumber TEXT, " +
                "siteID TEXT, " +
                "deviceUUID TEXT, " +
                "sessionUUID TEXT, " +
                "beganAt INTEGER, " +
                "rssiWhenVisitBegan INTEGER, " +
                "endedAt INTEGER, " +
                "rssiWhenVisitEnded INTEGER, " +
                "batteryLevel REAL, " +
                "latitude REAL, " +
                "longitude REAL, " +
                "deviceWasClosestAt INTEGER, " +
                "cDist REAL, " +
                "rssiWhenDeviceWasClosest INTEGER, " +
                "enteredCProxAt INTEGER, " +
                "rssiWhenCProxEntered INTEGER, " +
                "exitedCProxAt INTEGER, " +
                "rssiWhenCProxExited INTEGER, " +
                "cProxID INTEGER, " +
                "verificationStatusID INTEGER, " +
                "lastRangedAt INTEGER, " +
                "lastPostedAt INTEGER, " +
                "beganInBackground INTEGER, " +
                "endedInBackground INTEGER, " +
                "version INTEGER, " +
                "beaconModeID INTEGER, " +
                "currentlyVisiting INTEGER " +
                ");";
        database.execSQL(createCommand);
    }

    private void createCustomValueTables(SQLiteDatabase database) {
        // The two link tables below hold only ID pairs, connecting a customValueID to either a
        // beaconID or a categoryID.
        String createCommand = "CREATE TABLE BCCustomValue ( " +
                "customValueID TEXT, " +
                "key TEXT, " +
                "value TEXT " +
                ");";
        database.execSQL(createCommand);

        createCommand = "CREATE TABLE BCCustomValueBeacon ( " +
                "customValueID TEXT, " +
                "beaconID TEXT " +
                ");";
        database.execSQL(createCommand);

        createCommand = "CREATE TABLE BCCustomValueCategory ( " +
                "customValueID TEXT, " +
                "categoryID TEXT " +
                ");";
        database.execSQL(createCommand);
    }
}
