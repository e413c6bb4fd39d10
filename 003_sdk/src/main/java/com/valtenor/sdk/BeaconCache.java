/*
 * Keeps a SQLite cache of beacons, with their categories and custom values, and of beacon visits.
 * Each public read or write method first asks getReadableDatabase or getWritableDatabase for a
 * handle. That handle is null while the cache is disabled or before a service context exists, and
 * the method then does nothing, or returns null or an empty list. Otherwise the work runs inside
 * one transaction, so a beacon replace, a batch of visits or a multi-table beacon read completes
 * as a whole or is rolled back. Beacons span BCBeacon, BCBeaconCategory, BCCustomValue and the
 * link tables BCCustomValueBeacon and BCCustomValueCategory, which the private insert, query and
 * delete helpers keep in step, while each visit is one BCBeaconVisit row mapped by visitToValues
 * and cursorToVisit.
 */
package com.valtenor.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds no cached beacons or visits in memory apart from the helper and the flag; every call reads
 * or writes the database directly.
 */
class BeaconCache {

    /**
     * Set lazily by the two get*Database methods from DatabaseHelper.getInstance() and kept once
     * set; it stays null until ValteNorSDKService.getServiceContext() returns non-null.
     */
    private DatabaseHelper dbHelper;

    /**
     * Read from the settings once, when the instance is created; nothing in this class assigns it
     * again, so this instance keeps the value it started with.
     */
    private volatile Boolean enabled = ServiceLocator.getInstance().getSettings().isBeaconCacheEnabled();

    /**
     * Determines if the beacon cache is enabled.
     */
    public boolean isEnabled() {
        synchronized (enabled) {
            return enabled;
        }
    }

    /**
     * Opens the database to read from it, creating it if necessary.
     */
    private SQLiteDatabase getReadableDatabase() {
        // When the cache is disabled this returns null, which each caller treats as a signal to
        // skip its work.
        if (isEnabled()) {
            // The helper is only fetched once a service context exists; until then null is
            // returned and the next call tries again.
            if (dbHelper == null && ValteNorSDKService.getServiceContext() != null) {
                dbHelper = DatabaseHelper.getInstance();
            }
            if (dbHelper != null) {
                return dbHelper.getReadableDatabase();
            }
        }
        return null;
    }

    /**
     * Opens the database to read and write to it, creating it if necessary.
     */
    private SQLiteDatabase getWritableDatabase() {
        // Same gating as getReadableDatabase, but the handle is used for inserts, updates and
        // deletes.
        if (isEnabled()) {
            if (dbHelper == null && ValteNorSDKService.getServiceContext() != null) {
                dbHelper = DatabaseHelper.getInstance();
            }
            if (dbHelper != null) {
                return dbHelper.getWritableDatabase();
            }
        }
        return null;
    }

    /**
     * Replaces the given beacon in the cache. Any stored beacon with the same
     * beacon ID is deleted before the beacon is inserted.
     */
    public void replaceBeacon(BCBeacon bc, String beaconID) {
        SQLiteDatabase db = getWritableDatabase();

        if (db == null) {
            return;
        }

        // Delete and insert share one transaction: if insertBeacon throws, endTransaction runs
        // without setTransactionSuccessful and rolls the delete back, so the previously cached
        // beacon stays in place.
        db.beginTransaction();
        try {
            // Clearing first removes the beacon's old category, custom value and link rows, so the
            // insert starts from no rows for this beacon ID and categories or values absent from
            // the new beacon do not linger.
            deleteBeacon(bc, db);
            insertBeacon(bc, db);
            // Marked successful only after both steps return; reaching finally without this mark
            // discards every change made in the transaction.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the given beacon from the cache.
     */
    public void removeBeacon(BCBeacon bc) {
        SQLiteDatabase db = getWritableDatabase();

        if (db == null) {
            return;
        }

        // One transaction covers all the deletes deleteBeacon issues across five tables, so an
        // exception part way leaves none of them applied.
        db.beginTransaction();
        try {
            deleteBeacon(bc, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Gets a beacon from the cache by its iBeacon key.
     */
    public BCBeacon getBeaconByIBeaconKey(String iBeaconKey) {
        SQLiteDatabase db = getReadableDatabase();

        if (db == null) {
            return null;
        }

        // The read runs in a transaction so the beacon row and the category and custom value rows
        // that queryBeacon fetches after it are read from one state of the database.
        db.beginTransaction();
        try {
            // Null when no row matches; if several rows share the key, only the cursor's first row
            // is used.
            BCBeacon beacon = queryBeacon("iBeaconKey = ?", new String[]{iBeaconKey}, db);
            db.setTransactionSuccessful();
            return beacon;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Gets a beacon from the cache by its Bluetooth address.
     */
    public BCBeacon getBeaconByBluetoothAddress(String bluetoothAddress) {
        SQLiteDatabase db = getReadableDatabase();

        if (db == null) {
            return null;
        }

        db.beginTransaction();
        try {
            // Same lookup as getBeaconByIBeaconKey, matched on the bluetoothAddress column instead
            // of iBeaconKey.
            BCBeacon beacon = queryBeacon("bluetoothAddress = ?", new String[]{bluetoothAddress}, db);
            db.setTransactionSuccessful();
            return beacon;
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Saves the given beacon visit in the cache.
     */
    public void saveVisit(BCBeaconVisit visit) {
        SQLiteDatabase db = getWritableDatabase();

        if (db == null) {
            return;
        }

        // upsertVisit issues a query followed by an insert or an update; the transaction keeps
        // that pair together.
        db.beginTransaction();
        try {
            upsertVisit(db, visit);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Saves the given beacon visits in the cache.
     */
    public void saveVisits(List<BCBeaconVisit> visits) {
        SQLiteDatabase db = getWritableDatabase();

        if (db == null) {
            return;
        }

        // The whole batch commits together: an exception on any visit rolls back every visit
        // already written in this call. visits must be non-null; an empty list commits nothing.
        db.beginTransaction();
        try {
            for (BCBeaconVisit visit : visits) {
                upsertVisit(db, visit);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes beacon visits in the cache from before the given date.
     */
    public void deleteVisitsBefore(Date date) {

        SQLiteDatabase db = getWritableDatabase();

        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            // The cutoff is passed as the decimal text of its millisecond count, because selection
            // arguments are strings; a date whose getTime() is 5000 becomes "5000", compared with
            // the millisecond values visitToValues stores in beganAt. The test is a strict
            // less-than, so a visit beginning exactly at the cutoff is kept. date must be
            // non-null.
            db.delete("BCBeaconVisit",
                    "beganAt < ?",
                    new String[]{String.valueOf(date.getTime())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Queries for beacon visits in the cache.
     */
    public List<BCBeaconVisit> queryVisits(String selection, String[] selectionArgs) {
        SQLiteDatabase db = getReadableDatabase();

        if (db == null) {
            // A disabled or not-yet-ready cache reads as an empty list rather than null, so
            // callers can iterate the result directly.
            return new ArrayList<>();
        }

        db.beginTransaction();
        try {
            // selection may use ? placeholders bound from selectionArgs; a null selection matches
            // every visit row.
            List<BCBeaconVisit> visits = queryVisitList(selection, selectionArgs, db);
            db.setTransactionSuccessful();
            return visits;
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Queries for a beacon in the cache.
     */
    private BCBeacon queryBeacon(String selection, String[] selectionArgs, SQLiteDatabase db) {
        // The cursor getters below read by position in this order, so index 3 is major and 10 to
        // 12 are mapID, mapPointX and mapPointY; adding or moving a column means renumbering those
        // reads.
        Cursor cursor = db.query("BCBeacon",
                new String[]{
                        "beaconID",
                        "bluetoothAddress",
                        "iBeaconKey",
                        "major",
                        "minor",
                        "proximityUUIDString",
                        "siteID",
                        "siteName",
                        "name",
                        "serialNumber",
                        "mapID",
                        "mapPointX",
                        "mapPointY"
                },
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        if (cursor == null) {
            return null;
        }

        // moveToFirst returns false when no row matches; the cursor is closed before returning
        // null.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        BCBeacon bc = new BCBeacon();
        bc.setBeaconID(cursor.getString(0));
        bc.setBluetoothAddress(cursor.getString(1));
        // A NULL major or minor leaves the beacon's own default in place instead of calling getInt
        // on a NULL column.
        if (!cursor.isNull(3)) {
            bc.setMajor(cursor.getInt(3));
        }
        if (!cursor.isNull(4)) {
            bc.setMinor(cursor.getInt(4));
        }
        bc.setProximityUUIDString(cursor.getString(5));
        bc.setSiteID(cursor.getString(6));
        bc.setSiteName(cursor.getString(7));
        bc.setName(cursor.getString(8));
        bc.setSerialNumber(cursor.getString(9));

        // A map point is built only when all three columns are present; a row with a mapID but a
        // missing coordinate gets no map point at all.
        if (!(cursor.isNull(10) || cursor.isNull(11) || cursor.isNull(12))) {
            BCPoint point = new BCPoint();
            point.setX(cursor.getDouble(11));
            point.setY(cursor.getDouble(12));
            BCMapPoint mapPoint = new BCMapPoint();
            mapPoint.setMapID(cursor.getString(10));
            mapPoint.setPoint(point);
            bc.setMapPoint(mapPoint);
        }
        // The projection has no sync status column, so every beacon rebuilt here gets this status
        // regardless of what it had when stored.
        bc.setSyncStatus(BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_RESTORED);

        // The cursor is closed before the category and custom value lookups, which open their own
        // cursors on the same database.
        cursor.close();

        List<BCCategory> categories = queryCategories(bc.getBeaconID(), db);
        // An empty list gives a zero-length array, so setCategories receives an array from here
        // even when the beacon has no categories.
        bc.setCategories(categories.toArray(new BCCategory[categories.size()]));

        List<BCCustomValue> bcCustomValues = queryBeaconCustomValues(bc.getBeaconID(), db);
        bc.setCustomValues(bcCustomValues.toArray(new BCCustomValue[bcCustomValues.size()]));

        return bc;
    }


    /**
     * Queries for a single beacon visit in the cache.
     */
    private BCBeaconVisit queryVisit(String selection, String[] selectionArgs, SQLiteDatabase db) {
        // Same columns in the same order as queryVisitList, because both hand the cursor to
        // cursorToVisit, which reads by position.
        Cursor cursor = db.query("BCBeaconVisit",
                new String[]{
                        "beaconVisitID",
                        "SDKVersion",
                        "firmwareVersion",
                        "proximityUUIDString",
                        "bluetoothAddress",
                        "major",
                        "minor",
                        "serialNumber",
                        "siteID",
                        "deviceUUID",
                        "sessionUUID",
                        "beganAt",
                        "rssiWhenVisitBegan",
                        "endedAt",
                        "rssiWhenVisitEnded",
                        "batteryLevel",
                        "latitude",
                        "longitude",
                        "deviceWasClosestAt",
                        "cDist",
                        "rssiWhenDeviceWasClosest",
                        "enteredCProxAt",
                        "rssiWhenCProxEntered",
                        "exitedCProxAt",
                        "rssiWhenCProxExited",
                        "cProxID",
                        "verificationStatusID",
                        "lastRangedAt",
                        "lastPostedAt",
                        "beganInBackground",
                        "endedInBackground",
                        "version",
                        "beaconModeID",
                        "currentlyVisiting",
                },
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        // Only the cursor's first row is converted; upsertVisit uses the result purely to tell
        // whether a row with this beaconVisitID exists.
        BCBeaconVisit visit = cursorToVisit(cursor);
        cursor.close();
        return visit;
    }

    /**
     * Queries for beacon visits in the cache.
     */
    private List<BCBeaconVisit> queryVisitList(String selection, String[] selectionArgs, SQLiteDatabase db) {
        List<BCBeaconVisit> beaconVisits = new ArrayList<>();

        // Must stay in the same order as queryVisit's projection and cursorToVisit's indexes 0 to
        // 33.
        Cursor cursor = db.query("BCBeaconVisit",
                new String[]{
                        "beaconVisitID",
                        "SDKVersion",
                        "firmwareVersion",
                        "proximityUUIDString",
                        "bluetoothAddress",
                        "major",
                        "minor",
                        "serialNumber",
                        "siteID",
                        "deviceUUID",
                        "sessionUUID",
                        "beganAt",
                        "rssiWhenVisitBegan",
                        "endedAt",
                        "rssiWhenVisitEnded",
                        "batteryLevel",
                        "latitude",
                        "longitude",
                        "deviceWasClosestAt",
                        "cDist",
                        "rssiWhenDeviceWasClosest",
                        "enteredCProxAt",
                        "rssiWhenCProxEntered",
                        "exitedCProxAt",
                        "rssiWhenCProxExited",
                        "cProxID",
                        "verificationStatusID",
                        "lastRangedAt",
                        "lastPostedAt",
                        "beganInBackground",
                        "endedInBackground",
                        "version",
                        "beaconModeID",
                        "currentlyVisiting"
                },
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        // A null cursor yields null here rather than an empty list, and queryVisits returns that
        // value as is.
        if (cursor == null) {
            return null;
        }

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            beaconVisits.add(cursorToVisit(cursor));
            cursor.moveToNext();
        }

        cursor.close();
        return beaconVisits;
    }

    /**
     * Queries for beacon categories by beacon ID.
     */
    private List<BCCategory> queryCategories(String beaconID, SQLiteDatabase db) {
        List<BCCategory> categories = new ArrayList<>();

        // One row per category stored for this beacon; the category name is kept in this table,
        // next to the beacon ID.
        Cursor cursor = db.query("BCBeaconCategory",
                new String[]{"beaconID", "categoryID", "name"},
                "beaconID = ?",
                new String[]{beaconID},
                null,
                null,
                null
        );
        if (cursor == null) {
            return categories;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BCCategory bc = new BCCategory();
            bc.setCategoryID(cursor.getString(1));
            bc.setName(cursor.getString(2));
            categories.add(bc);

            // Each category needs one more query for its link rows plus one per linked value, so a
            // beacon with 3 categories of 2 values each costs 3 + 6 = 9 extra queries.
            List<BCCustomValue> bcCustomValues = queryCategoryCustomValues(bc.getCategoryID(), db);
            bc.setCustomValues(bcCustomValues.toArray(new BCCustomValue[bcCustomValues.size()]));

            cursor.moveToNext();
        }

        cursor.close();
        return categories;
    }

    /**
     * Queries for beacon custom values by beacon ID.
     */
    private List<BCCustomValue> queryBeaconCustomValues(String beaconID, SQLiteDatabase db) {
        List<BCCustomValue> customValues = new ArrayList<>();

        Cursor cursor = db.query("BCCustomValueBeacon",
                new String[]{"customValueID", "beaconID"},
                "beaconID = ?",
                new String[]{beaconID},
                null,
                null,
                null
        );
        if (cursor == null) {
            return customValues;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Each link row's customValueID is looked up in BCCustomValue; a link whose value row
            // is missing is skipped instead of adding null to the list.
            BCCustomValue bc = queryCustomValue(cursor.getString(0), db);
            if (bc != null) {
                customValues.add(bc);
            }
            cursor.moveToNext();
        }

        cursor.close();
        return customValues;
    }

    /**
     * Queries for custom values by category ID.
     */
    private List<BCCustomValue> queryCategoryCustomValues(String categoryID, SQLiteDatabase db) {
        List<BCCustomValue> customValues = new ArrayList<>();

        Cursor cursor = db.query("BCCustomValueCategory",
                new String[]{"customValueID", "categoryID"},
                "categoryID = ?",
                new String[]{categoryID},
                null,
                null,
                null
        );
        if (cursor == null) {
            return customValues;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Same resolution as for beacon links, here through BCCustomValueCategory rows keyed
            // by category ID.
            BCCustomValue bc = queryCustomValue(cursor.getString(0), db);
            if (bc != null) {
                customValues.add(bc);
            }
            cursor.moveToNext();
        }

        cursor.close();
        return customValues;
    }

    /**
     * Queries for a custom value by custom value ID.
     */
    private BCCustomValue queryCustomValue(String customValueID, SQLiteDatabase db) {
        Cursor cursor = db.query("BCCustomValue",
                new String[]{"customValueID", "key", "value"},
                "customValueID = ?",
                new String[]{customValueID},
                null,
                null,
                null
        );
        if (cursor == null) {
            return null;
        }

        // A missing value row returns null, which both link-resolving callers drop; if several
        // rows share the ID, only the first is used.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        BCCustomValue bc = new BCCustomValue();
        bc.setCustomValueID(cursor.getString(0));
        bc.setKey(cursor.getString(1));
        bc.setValue(cursor.getString(2));

        cursor.close();
        return bc;
    }

    /**
     * Inserts a beacon into the beacon cache database.
     */
    private void insertBeacon(BCBeacon beacon, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconID", beacon.getBeaconID());
        values.put("bluetoothAddress", beacon.getBluetoothAddress());
        values.put("iBeaconKey", beacon.getIBeaconKey());
        // major and minor are written as the getters return them; queryBeacon reads them back only
        // when the column isn't NULL.
        values.put("major", beacon.getMajor());
        values.put("minor", beacon.getMinor());
        values.put("proximityUUIDString", beacon.getProximityUUIDString());
        values.put("siteID", beacon.getSiteID());
        values.put("siteName", beacon.getSiteName());
        values.put("name", beacon.getName());
        values.put("serialNumber", beacon.getSerialNumber());
        // Without a map point the three map columns are left out of the insert and take the
        // table's default; when a map point is present its getPoint() must be non-null.
        if (beacon.getMapPoint() != null) {
            values.put("mapID", beacon.getMapPoint().getMapID());
            values.put("mapPointX", beacon.getMapPoint().getPoint().getX());
            values.put("mapPointY", beacon.getMapPoint().getPoint().getY());
        }

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, and the result isn't
        // checked, so a rejected row doesn't roll back the transaction.
        db.insert("BCBeacon", null, values);

        // getCategories and getCustomValues must return non-null arrays for these loops; an empty
        // array inserts nothing.
        for (BCCategory category : beacon.getCategories()) {
            insertCategory(beacon.getBeaconID(), category, db);
        }

        for (BCCustomValue customValue : beacon.getCustomValues()) {
            // The value row goes into BCCustomValue and a link row ties it to the beacon ID;
            // deleteBeacon later finds the value rows through these links.
            insertCustomValue(customValue, db);
            insertBeaconCustomValue(beacon.getBeaconID(), customValue, db);
        }
    }

    /**
     * Inserts a category into the beacon cache database.
     */
    private void insertCategory(String beaconID, BCCategory category, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconID", beaconID);
        values.put("categoryID", category.getCategoryID());
        values.put("name", category.getName());

        db.insert("BCBeaconCategory", null, values);

        // Category values are stored the same way as beacon values, linked through
        // BCCustomValueCategory by category ID rather than beacon ID.
        for (BCCustomValue customValue : category.getCustomValues()) {
            insertCustomValue(customValue, db);
            insertCategoryCustomValue(category.getCategoryID(), customValue, db);
        }
    }

    /**
     * Inserts a custom value into the beacon cache database.
     */
    private void insertCustomValue(BCCustomValue customValue, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("customValueID", customValue.getCustomValueID());
        values.put("key", customValue.getKey());
        values.put("value", customValue.getValue());
        // Used for both beacon and category values; the link row is written separately by the
        // caller.
        db.insert("BCCustomValue", null, values);
    }

    /**
     * Inserts a beacon-custom value pair into the beacon cache database.
     */
    private void insertBeaconCustomValue(String beaconID, BCCustomValue customValue, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconID", beaconID);
        values.put("customValueID", customValue.getCustomValueID());
        db.insert("BCCustomValueBeacon", null, values);
    }

    /**
     * Inserts a category-custom value pair into the beacon cache database.
     */
    private void insertCategoryCustomValue(String categoryID, BCCustomValue customValue, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("categoryID", categoryID);
        values.put("customValueID", customValue.getCustomValueID());
        db.insert("BCCustomValueCategory", null, values);
    }

    /**
     * Inserts the visit, or updates the stored row with the same visit ID.
     */
    private void upsertVisit(SQLiteDatabase db, BCBeaconVisit visit) {
        // The fetched visit is only tested for null; it decides between insert and update by
        // beaconVisitID.
        BCBeaconVisit match = queryVisit("beaconVisitID = ?", new String[]{visit.getBeaconVisitID()}, db);

        if (match == null) {
            db.insert("BCBeaconVisit", null, visitToValues(visit, db));
            return;
        }

        // The update rewrites every column from visitToValues, so a date that is null on the visit
        // replaces a stored time with NULL.
        db.update("BCBeaconVisit", visitToValues(visit, db), "beaconVisitID = ?", new String[]{visit.getBeaconVisitID()});
    }

    /**
     * Dates are stored as epoch milliseconds from Date.getTime: a Date whose getTime() is 1500 is
     * stored as 1500, and cursorToVisit rebuilds it with new Date(1500).
     */
    private ContentValues visitToValues(BCBeaconVisit visit, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconVisitID", visit.getBeaconVisitID());
        values.put("SDKVersion", visit.getSDKVersion());
        values.put("firmwareVersion", visit.getFirmwareVersion());
        values.put("proximityUUIDString", visit.getProximityUUIDString());
        values.put("bluetoothAddress", visit.getBluetoothAddress());
        values.put("major", visit.getMajor());
        values.put("minor", visit.getMinor());
        values.put("serialNumber", visit.getSerialNumber());
        values.put("siteID", visit.getSiteID());
        values.put("deviceUUID", visit.getDeviceUUID());
        values.put("sessionUUID", visit.getSessionUUID());
        // beganAt has no null branch, so getBeganAt() must be non-null or this throws
        // NullPointerException.
        values.put("beganAt", visit.getBeganAt().getTime());
        values.put("rssiWhenVisitBegan", visit.getRSSIWhenVisitBegan());
        // Optional dates are written as SQL NULL; cursorToVisit skips NULL columns, so they come
        // back unset.
        if (visit.getEndedAt() == null) {
            values.putNull("endedAt");
        } else {
            values.put("endedAt", visit.getEndedAt().getTime());
        }
        values.put("rssiWhenVisitEnded", visit.getRSSIWhenVisitEnded());
        values.put("batteryLevel", visit.getBatteryLevel());
        values.put("latitude", visit.getLatitude());
        values.put("longitude", visit.getLongitude());

        if (visit.getDeviceWasClosestAt() == null) {
            values.putNull("deviceWasClosestAt");
        } else {
            values.put("deviceWasClosestAt", visit.getDeviceWasClosestAt().getTime());
        }

        values.put("cDist", visit.getCDist());
        values.put("rssiWhenDeviceWasClosest", visit.getRSSIWhenDeviceWasClosest());

        if (visit.getEnteredCProxAt() == null) {
            values.putNull("enteredCProxAt");
        } else {
            values.put("enteredCProxAt", visit.getEnteredCProxAt().getTime());
        }

        values.put("rssiWhenCProxEntered", visit.getRSSIWhenCProxEntered());

        if (visit.getExitedCProxAt() == null) {
            values.putNull("exitedCProxAt");
        } else {
            values.put("exitedCProxAt", visit.getExitedCProxAt().getTime());
        }

        values.put("rssiWhenCProxExited", visit.getRSSIWhenCProxExited());
        values.put("cProxID", visit.getCProxID());
        values.put("verificationStatusID", visit.getVerificationStatusID());

        if (visit.getLastRangedAt() != null) {
            values.put("lastRangedAt", visit.getLastRangedAt().getTime());
        } else {
            values.putNull("lastRangedAt");
        }
        if (visit.getLastPostedAt() == null) {
            values.putNull("lastPostedAt");
        } else {
            values.put("lastPostedAt", visit.getLastPostedAt().getTime());
        }
        // Booleans are stored as 1 or 0; cursorToVisit turns them back with a comparison against
        // 1.
        values.put("beganInBackground", visit.getBeganInBackground() ? 1 : 0);
        values.put("endedInBackground", visit.getEndedInBackground() ? 1 : 0);

        values.put("version", visit.getVersion());
        values.put("beaconModeID", visit.getBeaconModeID());
        // Passed as a Boolean, which the database binds as 1 or 0, matching the getInt(33) == 1
        // read in cursorToVisit.
        values.put("currentlyVisiting", visit.isCurrentlyVisiting());
        return values;
    }

    /**
     * Deletes a beacon and its categories and custom values from the beacon cache database.
     */
    private void deleteBeacon(BCBeacon bc, SQLiteDatabase db) {
        // Categories, with their own values and links, are removed before the beacon's direct
        // custom values and the beacon row.
        deleteCategories(bc.getBeaconID(), db);

        // The BCCustomValue rows are deleted before the beacon-to-custom-value links, because the
        // links are needed to find which rows to delete.
        List<BCCustomValue> bcCustomValues = queryBeaconCustomValues(bc.getBeaconID(), db);
        for (BCCustomValue customValue : bcCustomValues) {
            db.delete("BCCustomValue",
                    "customValueID = ?",
                    new String[]{customValue.getCustomValueID()}
            );
        }
        db.delete("BCCustomValueBeacon",
                " beaconID = ?",
                new String[]{bc.getBeaconID()}
        );

        // The beacon row goes last; each step keys on bc.getBeaconID().
        db.delete("BCBeacon",
                "beaconID = ?",
                new String[]{bc.getBeaconID()}
        );
    }

    /**
     * Deletes all categories of a beacon, together with the categories' custom values,
     * from the beacon cache database.
     */
    private void deleteCategories(String beaconID, SQLiteDatabase db) {
        // A blank ID skips only the category cleanup; deleteBeacon still issues its other deletes
        // with that ID.
        if (Strings.isBlank(beaconID)) {
            return;
        }

        // The categories are read before anything is deleted because their IDs are needed to find
        // the linked custom values.
        List<BCCategory> categories = queryCategories(beaconID, db);

        for (BCCategory category : categories) {
            List<BCCustomValue> bcCustomValues = queryCategoryCustomValues(category.getCategoryID(), db);
            for (BCCustomValue customValue : bcCustomValues) {
                db.delete("BCCustomValue",
                        "customValueID = ?",
                        new String[]{customValue.getCustomValueID()}
                );

            }
            // The link rows go after the values they point to, because the values are found
            // through them.
            db.delete("BCCustomValueCategory",
                    "categoryID = ?",
                    new String[]{category.getCategoryID()}
            );
        }

        // The category rows are removed last, after the loop has used their IDs.
        db.delete("BCBeaconCategory",
                "beaconID = ?",
                new String[]{beaconID}
        );

    }

    /**
     * Constructs a beacon visit from the current cursor row.
     */
    private BCBeaconVisit cursorToVisit(Cursor cursor) {

        // Reads columns by position in the order of queryVisit's and queryVisitList's projections;
        // each nullable column is checked with isNull, so a NULL leaves the visit's default
        // instead of a getInt or getLong reading.
        BCBeaconVisit visit = new BCBeaconVisit();

        visit.setBeaconVisitID(cursor.getString(0));
        visit.setSDKVersion(cursor.getString(1));
        visit.setFirmwareVersion(cursor.getString(2));
        visit.setProximityUUIDString(cursor.getString(3));
        visit.setBluetoothAddress(cursor.getString(4));
        if (!cursor.isNull(5)) {
            visit.setMajor(cursor.getInt(5));
        }
        if (!cursor.isNull(6)) {
            visit.setMinor(cursor.getInt(6));
        }
        visit.setSerialNumber(cursor.getString(7));
        visit.setSiteID(cursor.getString(8));
        visit.setDeviceUUID(cursor.getString(9));
        visit.setSessionUUID(cursor.getString(10));
        if (!cursor.isNull(11)) {
            // The stored milliseconds become a Date again, so 1500 gives new Date(1500).
            visit.setBeganAt(new Date(cursor.getLong(11)));
        }
        if (!cursor.isNull(12)) {
            visit.setRSSIWhenVisitBegan(cursor.getInt(12));
        }
        if (!cursor.isNull(13)) {
            visit.setEndedAt(new Date(cursor.getLong(13)));
        }
        if (!cursor.isNull(14)) {
            visit.setRSSIWhenVisitEnded(cursor.getInt(14));
        }
        if (!cursor.isNull(15)) {
            visit.setBatteryLevel(cursor.getInt(15));
        }
        if (!cursor.isNull(16)) {
            visit.setLatitude(cursor.getDouble(16));
        }
        if (!cursor.isNull(17)) {
            visit.setLongitude(cursor.getDouble(17));
        }

        if (!cursor.isNull(18)) {
            visit.setDeviceWasClosestAt(new Date(cursor.getLong(18)));
        }

        if (!cursor.isNull(19)) {
            visit.setCDist(cursor.getDouble(19));
        }
        if (!cursor.isNull(20)) {
            visit.setRSSIWhenDeviceWasClosest(cursor.getInt(20));
        }

        if (!cursor.isNull(21)) {
            visit.setEnteredCProxAt(new Date(cursor.getLong(21)));
        }
        if (!cursor.isNull(22)) {
            visit.setRSSIWhenCProxEntered(cursor.getInt(22));
        }
        if (!cursor.isNull(23)) {
            visit.setExitedCProxAt(new Date(cursor.getLong(23)));
        }
        if (!cursor.isNull(24)) {
            visit.setRSSIWhenCProxExited(cursor.getInt(24));
        }
        if (!cursor.isNull(25)) {
            visit.setCProxID(cursor.getInt(25));
        }
        if (!cursor.isNull(26)) {
            visit.setVerificationStatusID(cursor.getInt(26));
        }
        if (!cursor.isNull(27)) {
            visit.setLastRangedAt(new Date(cursor.getLong(27)));
        }
        if (!cursor.isNull(28)) {
            visit.setLastPostedAt(new Date(cursor.getLong(28)));
        }
        if (!cursor.isNull(29)) {
            // Any stored value other than 1 reads as false.
            visit.setBeganInBackground(cursor.getInt(29) == 1);
        }
        if (!cursor.isNull(30)) {
            visit.setEndedInBackground(cursor.getInt(30) == 1);
        }

        // version is read with getString, so a NULL column comes back as null without a check.
        visit.setVersion(cursor.getString(31));
        if (!cursor.isNull(32)) {
            visit.setBeaconModeID(cursor.getInt(32));
        }
        if (!cursor.isNull(33)) {
            // Same 1-means-true rule as the background flags; a NULL leaves the visit's default.
            visit.setIsCurrentlyVisiting(cursor.getInt(33) == 1);
        }

        return visit;
    }


}
