/*
 * Caches beacon metadata, sites, beacon visits, events, event summaries, visit statuses and sync
 * timestamps in an SQLite database reached through a CacheDatabaseHelper, which is created lazily
 * while the config's local-storage flag is on. The synchronized save, find, prune, delete and
 * clear methods each open the database through openReadableDatabase or openWritableDatabase and do
 * their work inside a transaction. When the database is null they do nothing or return null or an
 * empty result. Row mapping uses paired helpers: insert… or …ToValues on the way in, and query… or
 * cursorTo… on the way out. The readers address cursor columns by their position in the static
 * column arrays. Custom values for beacons, categories and sites share one table keyed by
 * parentID, so beacon and site deletes clear those child rows before removing the parent.
 */
package app.beacon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valtenor.sdk.BCAddress;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCBeaconVisit;
import com.valtenor.sdk.BCCategory;
import com.valtenor.sdk.BCCustomValue;
import com.valtenor.sdk.BCEddystone;
import com.valtenor.sdk.BCEvent;
import com.valtenor.sdk.BCEventSummary;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.BCMap;
import com.valtenor.sdk.BCMapPoint;
import com.valtenor.sdk.BCNetworkAccess;
import com.valtenor.sdk.BCNetworkAccessOwnerShip;
import com.valtenor.sdk.BCNetworkAccessRole;
import com.valtenor.sdk.BCPoint;
import com.valtenor.sdk.BCSiteAccessType;
import com.valtenor.sdk.BCSiteInternal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * SQLite-backed cache for beacons, sites, visits, events, event summaries, visit statuses and cache states.
 */
public class LocalStorageManager implements SdkConfig.ConfigListener {
    /**
     * Projection for BCBeacon reads. queryBeacon reads the cursor by index, so position matters: 0
     * is beaconID, 12 to 14 are the map point, 15 to 18 are network access, 19 and 20 are
     * Eddystone, and 21 is the wireframe URL. Inserting or reordering a name here means updating
     * every numeric index in queryBeacon. The syncStatus column is written by insertBeacon and
     * used in the finders' filters, but it is not part of this projection.
     */
    public static String[] beaconColumns;
    /**
     * Order must match cursorToVisit, which reads positions 0 to 32 one-to-one with this array;
     * for example index 11 is beganAt and 27 is lastPostedAt. visitToValues writes under the same
     * names, so renaming a column means changing all three places.
     */
    public static String[] visitColumns;
    /**
     * querySite reads by index: 0 is beaconCount, 1 to 3 are timestamps, 4 is siteID, 5 to 8 are
     * optional scalars and 9 to 11 are JSON strings decoded with Gson.
     */
    public static String[] siteColumns;
    /**
     * readCacheState reads indexes 0 to 5 into a SyncTimestamps and returns index 6, cacheTypeKey,
     * as the map key. The column names differ from the SyncTimestamps accessors they feed, so the
     * pairing is fixed only by cacheStateToValues and readCacheState.
     */
    public static String[] cacheStateColumns;
    /**
     * queryCategories reads only indexes 1 and 2; index 0 is the column it filters on.
     */
    public static String[] categoryColumns;
    /**
     * parentID holds the ID of the beacon, category or site a value belongs to; queryCustomValues
     * reads indexes 0 to 2.
     */
    public static String[] customValueColumns;
    /**
     * cursorToEvent reads indexes 0 to 23 in this order, with 11 and 12 the begin and end times
     * and 23 lastPostedAt.
     */
    public static String[] eventColumns;
    /**
     * cursorToEventSummary reads indexes 0 to 4 in this order.
     */
    public static String[] eventSummaryColumns;
    /**
     * VisitStatus fields are stored under these names: label in serialNumber, interval in status,
     * count in missesCounter and timestamp in lastRangedAt.
     */
    public static String[] visitStatusColumns;

    static {
        beaconColumns = new String[] { "beaconID", "bluetoothAddress", "iBeaconKey", "major", "minor", "proximityUUIDString", "siteID", "siteName", "name", "serialNumber", "syncedAt", "measuredPowerAt1Meter", "mapID", "mapPointX", "mapPointY", "networkAccessOwnershipID", "networkAccessPermittedRoleIDs", "networkAccessBeginsAt", "networkAccessEndsAt", "eddystoneUID", "eddystoneURL", "wireframeURL" };
        visitColumns = new String[] { "beaconVisitID", "SDKVersion", "firmwareUID", "proximityUUIDString", "bluetoothAddress", "major", "minor", "serialNumber", "siteID", "deviceUUID", "sessionUUID", "beganAt", "rssiWhenVisitBegan", "endedAt", "rssiWhenVisitEnded", "batteryLevel", "latitude", "longitude", "deviceWasClosestAt", "cDist", "rssiWhenDeviceWasClosest", "enteredCProxAt", "rssiWhenCProxEntered", "exitedCProxAt", "rssiWhenCProxExited", "cProxID", "lastRangedAt", "lastPostedAt", "beganInBackground", "endedInBackground", "version", "beaconModeID", "currentlyVisiting" };
        siteColumns = new String[] { "beaconCount", "createdAt", "modifiedAt", "cachedAt", "siteID", "name", "teamID", "notes", "syncedAt", "siteAccessTypeInJson", "mapsInJson", "addressInJson" };
        cacheStateColumns = new String[] { "isUnauthorized", "lastCompletedFullSync", "lastCompletedRefresh", "latestModifiedAt", "lastValidatedWithNoActionRequired", "objectCountAfterLastSync","cacheTypeKey" };
        categoryColumns = new String[] { "beaconID", "categoryID", "name" };
        customValueColumns = new String[] { "customValueID", "ckey", "value", "parentID" };
        eventColumns = new String[] { "eventID", "eventIdentifier", "eventName", "customDeviceIdentifier", "sessionUUID", "siteID", "siteName", "beaconID", "beaconName", "categoryID", "categoryName", "beganAt", "endedAt", "rssi", "accuracy", "mapID", "mapX", "mapY", "beganInBackground", "endedInBackground", "value1", "value2", "value3", "lastPostedAt" };
        eventSummaryColumns = new String[] { "eventIdentifier", "eventName", "triggeredCount", "firstTriggeredAt", "lastTriggeredAt" };
        visitStatusColumns = new String[] { "serialNumber", "status", "missesCounter", "lastRangedAt" };
    }
    /**
     * Snapshot of the config's local-storage flag, taken when the instance is built and refreshed
     * only by onConfigChanged. While it is false, openReadableDatabase and openWritableDatabase
     * return null, and every public operation treats that as storage being off.
     */
    public volatile Boolean storageEnabled = ServiceLocator.getInstance().getConfig().isUseLocalStorage();
    /**
     * Created lazily by the constructor, onConfigChanged or the open methods once storage is
     * enabled and a context exists. close sets it back to null, so the next open builds a new one.
     */
    public CacheDatabaseHelper dbHelper = null;
    /**
     * Needed to build the helper; with a null context no database is ever opened and every
     * operation returns early.
     */
    public Context context = null;

    /**
     * Registers for config changes first, so a later change of the local-storage flag reaches
     * onConfigChanged even when storage starts disabled and no helper is built here.
     */
    public LocalStorageManager(Context context) {
        ServiceLocator.getInstance().getConfig().addListener(this);
        this.context = context;
        if (context != null && isEnabled()) {
            this.dbHelper = new CacheDatabaseHelper(this.context);
        }
    }

    public boolean isEnabled() {
        synchronized (this.storageEnabled) {
            return this.storageEnabled;
        }
    }

    /**
     * Drops the helper reference after closing it rather than keeping a closed helper. Any later
     * call that opens the database then makes a fresh CacheDatabaseHelper, provided storage is
     * enabled.
     */
    public synchronized void close() {
        if (this.dbHelper != null) {
            this.dbHelper.close();
            this.dbHelper = null;
        }
    }

    /**
     * Deletes, then inserts, inside one transaction. The old category, custom-value and beacon
     * rows for the beacon's ID are removed first, then the current object is written with its
     * children. If any step throws, setTransactionSuccessful is skipped and endTransaction rolls
     * everything back, so the previous rows stay in place.
     */
    public synchronized void replaceBeacon(BCBeaconInternal beacon, String syncStatus) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) return;
        db.beginTransaction();
        try {
            deleteBeaconRows(beacon, db);
            insertBeacon(beacon, db);
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            // The failure is printed and swallowed; the rollback itself happens in the finally
            // block.
            e.printStackTrace();
        }
        finally {
            try {
                // endTransaction commits only if setTransactionSuccessful ran, otherwise it rolls
                // back. Its own exceptions are swallowed, so a failing commit never leaves this
                // method.
                db.endTransaction();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Removes the beacon row together with its categories and every custom value attached to the
     * beacon or to its categories, all in one transaction.
     */
    public synchronized void deleteBeacon(BCBeaconInternal beacon) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) return;
        db.beginTransaction();
        try {
            deleteBeaconRows(beacon, db);
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Looks up a cached beacon by iBeaconKey and skips rows whose stored syncStatus equals the
     * UNAUTHORIZED code. Returns null when storage is off, when nothing matches, or when the query
     * or the mapping throws, because queryBeacon reports its own failures as null.
     */
    public synchronized BCBeaconInternal findBeaconByIBeaconKey(String iBeaconKey) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) return null;
        // The read runs inside a transaction so the beacon row and the category and custom-value
        // rows that queryBeacon fetches afterwards all come from one state of the database.
        db.beginTransaction();
        try {
            BCBeaconInternal beacon = queryBeacon("iBeaconKey = ? and not syncStatus = ?",
                    new String[] { iBeaconKey, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue()) },
                    db);
            db.setTransactionSuccessful();
            return beacon;
        }
        catch (Exception e) {
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex2) {}
        }
        return null;
    }

    /**
     * Uses the same filter and result rules as findBeaconByIBeaconKey, matched on
     * bluetoothAddress. queryBeacon maps only the first row the cursor returns, so when several
     * rows share an address just one of them comes back.
     */
    public synchronized BCBeaconInternal findBeaconByAddress(String address) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) return null;
        db.beginTransaction();
        try {
            BCBeaconInternal beacon = queryBeacon("bluetoothAddress = ? and not syncStatus = ?",
                    new String[] { address, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue()) },
                    db);
            db.setTransactionSuccessful();
            return beacon;
        }
        catch (Exception e) {
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex2) {}
        }
        return null;
    }

    /**
     * Same lookup as the other finders, matched on the stored eddystoneUID column.
     */
    public synchronized BCBeaconInternal findBeaconByEddystoneUid(String eddystoneUid) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) return null;
        db.beginTransaction();
        try {
            BCBeaconInternal beacon = queryBeacon("eddystoneUID = ? and not syncStatus = ?",
                    new String[] { eddystoneUid, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue()) },
                    db);
            db.setTransactionSuccessful();
            return beacon;
        }
        catch (Exception e) {
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex2) {}
        }
        return null;
    }

    /**
     * Matches on serialNumber with the same UNAUTHORIZED filter. This finder has no catch block,
     * so an exception from opening the database or from beginTransaction reaches the caller after
     * endTransaction has run in finally.
     */
    public synchronized BCBeaconInternal findBeaconBySerial(String serial) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) return null;
        db.beginTransaction();
        try {
            BCBeaconInternal beacon = queryBeacon("serialNumber = ? and not syncStatus = ?",
                    new String[] { serial, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue()) },
                    db);
            db.setTransactionSuccessful();
            return beacon;
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex2) {}
        }
    }

    /**
     * Inserts or updates one visit, keyed by beaconVisitID, through upsertVisit. An exception
     * while opening the database is swallowed and handled like disabled storage, so the open step
     * never throws out of this method.
     */
    public synchronized void saveVisit(BCBeaconVisit visit) {
        SQLiteDatabase db = null;
        try {
            db = openWritableDatabase();
        }
        catch (Exception ex) {}
        if (db == null) return;
        db.beginTransaction();
        try {
            upsertVisit(visit, db);
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex2) {}
        }
    }

    /**
     * Writes the whole list in one transaction: either every visit is stored or, if any upsert
     * throws, none are. A null or empty list returns before a transaction starts, although the
     * database has already been opened.
     */
    public synchronized void saveVisits(List<BCBeaconVisit> visits) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null || visits == null || visits.size() <= 0) return;
        db.beginTransaction();
        try {
            for (BCBeaconVisit visit : visits) {
                upsertVisit(visit, db);
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Works in two independent passes, each with its own transaction, so the first can commit even
     * if the second fails. Pass one removes visits that began before notPostedSince, have ended,
     * and were posted at or after their end. Pass two runs only for a positive maxPostedVisits and
     * caps the number of remaining ended-and-posted visits.
     */
    public synchronized void pruneVisits(Date notPostedSince, int maxPostedVisits) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) return;
        db.beginTransaction();
        try {
            // Times are stored as epoch milliseconds, so the cutoff is passed as getTime() in
            // string form. A null cutoff throws here, and the first pass is printed and rolled
            // back.
            db.delete("BCBeaconVisit", "beganAt < ? and endedAt is not null and lastPostedAt is not null and lastPostedAt >= endedAt", new String[] { String.valueOf(notPostedSince.getTime()) });
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex) {}
        }
        // A limit of zero or less turns the cap pass off entirely.
        if (maxPostedVisits > 0) {
            db.beginTransaction();
            try {
                // Example: 120 counted rows and a limit of 100 give deleteCount 20, and the
                // subquery removes the 20 rows with the earliest beganAt. With 100 rows or fewer
                // nothing is deleted.
                int rows = countRows("BCBeaconVisit", "endedAt is not null and lastPostedAt is not null and lastPostedAt > endedAt", db);
                int deleteCount = rows - maxPostedVisits;
                // The count is formatted into the SQL text with Locale.US, so the LIMIT value is
                // written in ASCII digits whatever the device locale.
                if (rows > maxPostedVisits) {
                    // drop the oldest posted visits beyond the limit
                    int deleted = db.delete(
                            "BCBeaconVisit",
                            String.format(
                                    Locale.US,
                                    "beaconVisitID in (select beaconVisitID from BCBeaconVisit where endedAt is not null and lastPostedAt is not null and lastPostedAt > endedAt order by beganAt asc limit %d)",
                                    deleteCount),
                            null);
                    BCLog.Log.d("BCLocalStorageManager", "BCBeaconVisit deleted %d rows", deleted);
                }
                db.setTransactionSuccessful();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    db.endTransaction();
                }
                catch (Exception ex2) {}
            }
        }
    }

    /**
     * where and args go straight to SQLiteDatabase.query as the selection and its arguments, and a
     * null where returns every visit. Returns an empty list when storage is off or an exception is
     * thrown. It returns null when queryVisits could not run its query.
     */
    public synchronized List<BCBeaconVisit> findVisits(String where, String[] args) {
        SQLiteDatabase db = null;
        try {
            db = openReadableDatabase();
        }
        catch (Exception ex) {}
        if (db == null) return new ArrayList<BCBeaconVisit>();
        db.beginTransaction();
        try {
            List<BCBeaconVisit> visits = queryVisits(where, args, db);
            db.setTransactionSuccessful();
            return visits;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex2) {}
        }
        return new ArrayList<BCBeaconVisit>();
    }

    /**
     * Replaces the site the same way replaceBeacon replaces a beacon. The site's custom values and
     * row are deleted, then the current object is inserted, and any failure rolls back.
     */
    public synchronized void saveSite(BCSiteInternal site) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) return;
        db.beginTransaction();
        try {
            deleteSiteRows(site, db);
            insertSite(site, db);
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Returns null when storage is off, when the site is missing or stored as UNAUTHORIZED, or
     * when querySite fails, for example on malformed JSON in one of the JSON columns.
     */
    public synchronized BCSiteInternal findSiteById(String siteID) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) return null;
        db.beginTransaction();
        try {
            BCSiteInternal site = querySite("siteID = ? and not syncStatus = ?",
                    new String[] { siteID, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue()) },
                    db);
            db.setTransactionSuccessful();
            return site;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex2) {}
        }
        return null;
    }

    /**
     * Accepts cache types 0 through 3 only. Any other type, a null map or disabled storage returns
     * without writing. Each entry becomes one row tagged with cacheType. db.replace runs SQLite's
     * INSERT OR REPLACE, so a row that conflicts under the table's constraints is replaced instead
     * of failing the insert.
     */
    public synchronized void saveCacheStates(Map<String, SyncTimestamps> states, int cacheType) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null || states == null || cacheType > 3 || cacheType < 0) return;
        db.beginTransaction();
        try {
            for (String typeKey : states.keySet()) {
                ContentValues values = cacheStateToValues(typeKey, states.get(typeKey));
                values.put("cacheType", cacheType);
                db.replace("BCCacheState", null, values);
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Builds a map from cacheTypeKey to SyncTimestamps for one cache type. An out-of-range type or
     * disabled storage gives an empty map, and rows whose key column is NULL are skipped. If a
     * failure occurs partway through, the entries read so far are still returned.
     */
    public synchronized Map<String, SyncTimestamps> loadCacheStates(int cacheType) {
        HashMap<String, SyncTimestamps> states = new HashMap<String, SyncTimestamps>();
        if (cacheType > 3 || cacheType < 0) return states;
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) return states;
        db.beginTransaction();
        try {
            Cursor cursor = db.query("BCCacheState", cacheStateColumns, "cacheType = ?", new String[] { String.valueOf(cacheType) }, null, null, null);
            if (cursor != null) {
                // On an empty cursor moveToFirst leaves it after the last row, so the loop body
                // never runs and the map stays empty.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    SyncTimestamps cacheState = new SyncTimestamps();
                    String typeKey = readCacheState(cacheState, cursor);
                    if (typeKey != null) {
                        states.put(typeKey, cacheState);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                db.setTransactionSuccessful();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex) {}
        }
        return states;
    }

    /**
     * Deletes only the rows of one cache type, with the same 0 to 3 range check as
     * saveCacheStates.
     */
    public synchronized void deleteCacheStates(int cacheType) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null || cacheType > 3 || cacheType < 0) return;
        db.beginTransaction();
        try {
            db.delete("BCCacheState", " cacheType = ?", new String[] { String.valueOf(cacheType) });
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Passing null as the where clause deletes the rows of every cache type at once.
     */
    public synchronized void clearCacheStates() {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) return;
        db.beginTransaction();
        try {
            db.delete("BCCacheState", null, null);
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * An event needs a non-blank eventID, which upsertEvent uses to choose between update and
     * insert. A null event or a blank ID is ignored.
     */
    public synchronized void saveEvent(BCEvent event) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null || event == null || BleUtils.isNullOrBlank(event.getEventID())) return;
        db.beginTransaction();
        try {
            upsertEvent(event, db);
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Stores the list in one transaction. A null element throws inside upsertEvent, so the whole
     * batch rolls back and the error is only printed.
     */
    public synchronized void saveEvents(List<BCEvent> events) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) return;
        db.beginTransaction();
        try {
            for (BCEvent event : events) {
                upsertEvent(event, db);
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Uses the same two-pass scheme as pruneVisits. Here an event counts as posted once it has
     * ended and has any lastPostedAt; there is no comparison with endedAt.
     */
    public synchronized void pruneEvents(Date notPostedSince, int maxPostedEvents) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) return;
        db.beginTransaction();
        try {
            // Example: with a cutoff of 5,000 ms, an event that began at 1,000 ms and has both
            // endedAt and lastPostedAt set is deleted. One that began at 6,000 ms survives this
            // pass.
            db.delete("BCEvent", "beganAt < ? and endedAt is not null and lastPostedAt is not null", new String[] { String.valueOf(notPostedSince.getTime()) });
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex) {}
        }
        if (maxPostedEvents > 0) {
            db.beginTransaction();
            try {
                // Counts with the same filter as the delete above, but without the cutoff, so the
                // events that survived the first pass are counted.
                int rows = countRows("BCEvent", "endedAt is not null and lastPostedAt is not null", db);
                // Example: 250 posted events with a cap of 200 delete the 50 earliest by beganAt.
                // Here the excess is passed as a bound argument to LIMIT rather than formatted
                // into the text.
                if (rows > maxPostedEvents) {
                    int deleted = db.delete("BCEvent",
                            "eventID in (select eventID from BCEvent where endedAt is not null and lastPostedAt is not null order by beganAt asc limit ?)",
                            new String[] { String.valueOf(rows - maxPostedEvents) });
                    BCLog.Log.d("BCLocalStorageManager", "BCEvent deleted %d rows", deleted);
                }
                db.setTransactionSuccessful();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    db.endTransaction();
                }
                catch (Exception ex2) {}
            }
        }
    }

    /**
     * Passes where and args to queryEvents, and a null where returns all events. Storage being off
     * or an exception yields an empty list.
     */
    public synchronized List<BCEvent> findEvents(String where, String[] args) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) return new ArrayList<BCEvent>();
        db.beginTransaction();
        try {
            List<BCEvent> events = queryEvents(where, args, db);
            db.setTransactionSuccessful();
            return events;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex) {}
        }
        return new ArrayList<BCEvent>();
    }

    /**
     * Summaries are keyed by eventIdentifier. A null summary or a blank identifier is ignored.
     */
    public synchronized void saveEventSummary(BCEventSummary summary) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null || summary == null || BleUtils.isNullOrBlank(summary.getEventIdentifier())) return;
        db.beginTransaction();
        try {
            upsertEventSummary(summary, db);
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Returns a summary only when the filter matches exactly one row. Zero or several matches,
     * storage being off, or an exception all give null.
     */
    public synchronized BCEventSummary findEventSummary(String where, String[] args) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) return null;
        db.beginTransaction();
        try {
            List<BCEventSummary> summaries = queryEventSummaries(where, args, db);
            db.setTransactionSuccessful();
            if (summaries.size() == 1) {
                return summaries.get(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex2) {}
        }
        return null;
    }

    /**
     * Visit statuses are keyed by their label, which is stored in the serialNumber column. A null
     * status or a blank label is ignored.
     */
    public synchronized void saveVisitStatus(VisitStatus status) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null || status == null || BleUtils.isNullOrBlank(status.getLabel())) return;
        db.beginTransaction();
        try {
            upsertVisitStatus(status, db);
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Deletes by label. There is no catch block, so an exception from the delete reaches the
     * caller after the transaction has ended without being marked successful.
     */
    public synchronized void deleteVisitStatus(VisitStatus status) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null || status == null || BleUtils.isNullOrBlank(status.getLabel())) return;
        db.beginTransaction();
        try {
            db.delete("BCVisitStatus", "serialNumber = ?", new String[] { status.getLabel() });
            db.setTransactionSuccessful();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Same contract as findVisits: the selection is passed through, and storage being off or an
     * exception gives an empty list.
     */
    public synchronized List<VisitStatus> findVisitStatuses(String where, String[] args) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) return new ArrayList<VisitStatus>();
        db.beginTransaction();
        try {
            List<VisitStatus> statuses = queryVisitStatuses(where, args, db);
            db.setTransactionSuccessful();
            return statuses;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex) {}
        }
        return new ArrayList<VisitStatus>();
    }

    /**
     * Removes every stored visit status in one delete with no where clause.
     */
    public synchronized void clearVisitStatuses() {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) return;
        db.beginTransaction();
        try {
            db.delete("BCVisitStatus", null, null);
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Removes the site row and the custom values whose parentID is the site ID.
     */
    public synchronized void deleteSite(BCSiteInternal site) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) return;
        db.beginTransaction();
        try {
            deleteSiteRows(site, db);
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Re-reads the local-storage flag and, when storage is on, builds the helper if none exists.
     * Turning storage off does not close an open helper; it only makes the open methods return
     * null from then on.
     */
    @Override
    public synchronized void onConfigChanged() {
        this.storageEnabled = ServiceLocator.getInstance().getConfig().isUseLocalStorage();
        if (this.context != null && isEnabled() && this.dbHelper == null) {
            this.dbHelper = new CacheDatabaseHelper(this.context);
        }
    }

    /**
     * Copies the helper into a local first, so the check and the call use the same object, and
     * creates the helper lazily when storage is enabled and a context exists. Returns null when
     * storage is off. The method is not synchronized itself, but every caller in this class
     * already holds the instance lock.
     */
    public final SQLiteDatabase openReadableDatabase() {
        SQLiteOpenHelper helper = this.dbHelper;
        if (isEnabled() && helper == null && this.context != null) {
            helper = this.dbHelper = new CacheDatabaseHelper(this.context);
        }
        if (isEnabled() && helper != null) {
            return helper.getReadableDatabase();
        }
        return null;
    }

    /**
     * Follows the same lazy-creation and enabled checks as openReadableDatabase, but hands out the
     * writable database.
     */
    public final SQLiteDatabase openWritableDatabase() {
        SQLiteOpenHelper helper = this.dbHelper;
        if (isEnabled() && helper == null && this.context != null) {
            helper = this.dbHelper = new CacheDatabaseHelper(this.context);
        }
        if (isEnabled() && helper != null) {
            return helper.getWritableDatabase();
        }
        return null;
    }

    /**
     * Maps the first matching BCBeacon row to a BCBeaconInternal, then loads its categories, each
     * with their own custom values, and its custom values by beaconID. Any exception, including
     * one from queryCategories, makes the whole result null. The cursor is closed in finally in
     * every case.
     */
    public final BCBeaconInternal queryBeacon(String where, String[] args, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query("BCBeacon", beaconColumns, where, args, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                BCBeaconInternal beacon = new BCBeaconInternal();
                beacon.setBeaconID(cursor.getString(0));
                beacon.setBluetoothAddress(cursor.getString(1));
                // Numeric columns are copied only when not NULL, so the object keeps its defaults
                // otherwise.
                if (!cursor.isNull(3)) beacon.setMajor(cursor.getInt(3));
                if (!cursor.isNull(4)) beacon.setMinor(cursor.getInt(4));
                beacon.setProximityUUIDString(cursor.getString(5));
                beacon.setSiteID(cursor.getString(6));
                beacon.setSiteName(cursor.getString(7));
                beacon.setName(cursor.getString(8));
                beacon.setSerialNumber(cursor.getString(9));
                if (!cursor.isNull(10)) beacon.setSyncedAt(new Date(cursor.getLong(10)));
                if (!cursor.isNull(11)) beacon.setMeasuredPowerAt1Meter(Integer.valueOf(cursor.getInt(11)));
                // Objects read from the cache are marked RESTORED; the stored syncStatus is used
                // only in the finders' where clauses.
                beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
                // A map point is rebuilt only when mapID, x and y are all present; a row with just
                // two of them gets no map point.
                if (!cursor.isNull(12) && !cursor.isNull(13) && !cursor.isNull(14)) {
                    BCPoint point = new BCPoint();
                    point.setX(cursor.getDouble(13));
                    point.setY(cursor.getDouble(14));
                    BCMapPoint mapPoint = new BCMapPoint();
                    mapPoint.setMapID(cursor.getString(12));
                    mapPoint.setPoint(point);
                    beacon.setMapPoint(mapPoint);
                }
                // Network access needs both an ownership ID and a role list. If the role string
                // fails to parse, the whole network access is dropped, including its begin and end
                // dates.
                if (!cursor.isNull(15) && !cursor.isNull(16)) {
                    BCNetworkAccess networkAccess = new BCNetworkAccess();
                    BCNetworkAccessOwnerShip ownership = new BCNetworkAccessOwnerShip();
                    ownership.setId(cursor.getInt(15));
                    networkAccess.setOwnership(ownership);
                    BCNetworkAccessRole[] roles = parseRoles(cursor.getString(16));
                    if (roles != null) {
                        networkAccess.setPermittedRoles(roles);
                        if (!cursor.isNull(17)) networkAccess.setBeginsAt(new Date(cursor.getLong(17)));
                        if (!cursor.isNull(18)) networkAccess.setEndsAt(new Date(cursor.getLong(18)));
                        beacon.setNetworkAccess(networkAccess);
                    }
                }
                // An Eddystone object is created if either the UID or the URL is stored, and only
                // the fields that are present get set.
                if (!cursor.isNull(19) || !cursor.isNull(20)) {
                    BCEddystone eddystone = new BCEddystone();
                    if (!cursor.isNull(19)) eddystone.setUid(cursor.getString(19));
                    if (!cursor.isNull(20)) eddystone.setURL(cursor.getString(20));
                    beacon.setEddystone(eddystone);
                }
                if (!cursor.isNull(21)) beacon.setWireframeURLString(cursor.getString(21));
                beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
                List<BCCategory> categoryList = queryCategories(beacon.getBeaconID(), db);
                beacon.setCategories(categoryList.toArray(new BCCategory[categoryList.size()]));
                List<BCCustomValue> customValueList = queryCustomValues(beacon.getBeaconID(), db);
                beacon.setCustomValues(customValueList.toArray(new BCCustomValue[customValueList.size()]));
                return beacon;
            }
            return null;
        }
        catch (Exception e) {
            return null;
        }
        finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Reverses joinRoleIds: "3,7" gives two roles with IDs 3 and 7. Any part that is not an
     * integer makes the method return null, and this includes the single empty part produced by
     * splitting "". A string of only commas splits into zero parts, because String.split drops
     * trailing empty strings, and that also returns null.
     */
    public final BCNetworkAccessRole[] parseRoles(String roleString) {
        String[] roleParts = roleString.split(",");
        if (roleParts.length <= 0) return null;
        BCNetworkAccessRole[] roles = new BCNetworkAccessRole[roleParts.length];
        int i = 0;
        for (String parseable : roleParts) {
            BCNetworkAccessRole role = new BCNetworkAccessRole();
            try {
                role.setId(Integer.valueOf(parseable));
                roles[i++] = role;
            }
            catch (NumberFormatException e) {
                BCLog.Log.d("BCLocalStorageManager", e.toString());
                return null;
            }
        }
        return roles;
    }

    /**
     * Reads every matching visit into a list via cursorToVisit. A query that throws is swallowed
     * and reported as null rather than as an empty list, and upsertVisit returns without writing
     * when it sees that null.
     */
    public final List<BCBeaconVisit> queryVisits(String where, String[] args, SQLiteDatabase db) {
        ArrayList<BCBeaconVisit> visits = new ArrayList<BCBeaconVisit>();
        Cursor cursor = null;
        try {
            cursor = db.query("BCBeaconVisit", visitColumns, where, args, null, null, null);
        }
        catch (Exception ex) {}
        if (cursor == null) return null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BCBeaconVisit visit = cursorToVisit(cursor);
            visits.add(visit);
            cursor.moveToNext();
        }
        cursor.close();
        return visits;
    }

    /**
     * Reads the first matching row into a BCSiteInternal. Access type, maps and address are stored
     * as JSON and decoded with the shared Gson instance; a NULL column or a null decode leaves the
     * field unset. Custom values are loaded by siteID, and any exception makes the result null.
     */
    public final BCSiteInternal querySite(String where, String[] args, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query("BCSite", siteColumns, where, args, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                BCSiteInternal site = new BCSiteInternal();
                site.setBeaconCount(cursor.getInt(0));
                if (!cursor.isNull(1)) site.setCreatedAt(new Date(cursor.getLong(1)));
                if (!cursor.isNull(2)) site.setModifiedAt(new Date(cursor.getLong(2)));
                if (!cursor.isNull(3)) site.setCachedAt(new Date(cursor.getLong(3)));
                site.setSiteID(cursor.getString(4));
                if (!cursor.isNull(5)) site.setName(cursor.getString(5));
                if (!cursor.isNull(6)) site.setTeamID(cursor.getString(6));
                if (!cursor.isNull(7)) site.setNotes(cursor.getString(7));
                if (!cursor.isNull(8)) site.setSyncedAt(new Date(cursor.getLong(8)));
                if (!cursor.isNull(9)) {
                    BCSiteAccessType access = GsonProvider.getGson().fromJson(cursor.getString(9), BCSiteAccessType.class);
                    if (access != null) site.setSiteAccessType(access);
                }
                if (!cursor.isNull(10)) {
                    BCMap[] maps = GsonProvider.getGson().fromJson(cursor.getString(10), BCMap[].class);
                    if (maps != null) site.setMaps(maps);
                }
                if (!cursor.isNull(11)) {
                    BCAddress address = GsonProvider.getGson().fromJson(cursor.getString(11), BCAddress.class);
                    if (address != null) site.setAddress(address);
                }
                site.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
                List<BCCustomValue> customValueList = queryCustomValues(site.getSiteID(), db);
                site.setCustomValues(customValueList.toArray(new BCCustomValue[customValueList.size()]));
                return site;
            }
            return null;
        }
        catch (Exception e) {
            return null;
        }
        finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Each category row also triggers a queryCustomValues call keyed by categoryID, so category
     * custom values live in the same table as those of beacons and sites. Exceptions are not
     * caught here, but the cursor is still closed in finally.
     */
    public final List<BCCategory> queryCategories(String beaconID, SQLiteDatabase db) {
        List<BCCategory> categories = new ArrayList<BCCategory>();
        Cursor cursor = null;
        try {
            cursor = db.query("BCBeaconCategory", categoryColumns, "beaconID = ?", new String[] { beaconID }, null, null, null);
            if (cursor == null) return categories;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BCCategory category = new BCCategory();
                category.setCategoryID(cursor.getString(1));
                category.setName(cursor.getString(2));
                categories.add(category);
                List<BCCustomValue> customValueList = queryCustomValues(category.getCategoryID(), db);
                category.setCustomValues(customValueList.toArray(new BCCustomValue[customValueList.size()]));
                cursor.moveToNext();
            }
        }
        finally {
            if (cursor != null) cursor.close();
        }
        return categories;
    }

    /**
     * A fresh cursor sits before the first row, so moveToNext both advances and tests for the end.
     * Errors are printed, and whatever was read before them is returned. parentID is selected but
     * not copied onto the values.
     */
    public final List<BCCustomValue> queryCustomValues(String parentID, SQLiteDatabase db) {
        List<BCCustomValue> customValues = new ArrayList<BCCustomValue>();
        Cursor cursor = null;
        try {
            cursor = db.query("BCCustomValue", customValueColumns, "parentID = ?", new String[] { parentID }, null, null, null);
            if (cursor == null) return customValues;
            while (cursor.moveToNext()) {
                BCCustomValue value = new BCCustomValue();
                value.setCustomValueID(cursor.getString(0));
                value.setKey(cursor.getString(1));
                value.setValue(cursor.getString(2));
                customValues.add(value);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) cursor.close();
        }
        return customValues;
    }

    /**
     * Unlike queryVisits, this method does not catch exceptions from db.query; they propagate to
     * the caller.
     */
    public final List<BCEvent> queryEvents(String where, String[] args, SQLiteDatabase db) {
        ArrayList<BCEvent> events = new ArrayList<BCEvent>();
        Cursor cursor = db.query("BCEvent", eventColumns, where, args, null, null, null);
        if (cursor == null) return null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BCEvent event = cursorToEvent(cursor);
            events.add(event);
            cursor.moveToNext();
        }
        cursor.close();
        return events;
    }

    /**
     * Collects every matching summary; the cursor is closed in finally even if mapping a row
     * throws.
     */
    public final List<BCEventSummary> queryEventSummaries(String where, String[] args, SQLiteDatabase db) {
        ArrayList<BCEventSummary> summaries = new ArrayList<BCEventSummary>();
        Cursor cursor = null;
        try {
            cursor = db.query("BCEventSummary", eventSummaryColumns, where, args, null, null, null);
            if (cursor == null) return null;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BCEventSummary summary = cursorToEventSummary(cursor);
                summaries.add(summary);
                cursor.moveToNext();
            }
        }
        finally {
            if (cursor != null) cursor.close();
        }
        return summaries;
    }

    /**
     * Collects every matching status via cursorToVisitStatus. A query exception is not caught
     * here.
     */
    public final List<VisitStatus> queryVisitStatuses(String where, String[] args, SQLiteDatabase db) {
        ArrayList<VisitStatus> statuses = new ArrayList<VisitStatus>();
        Cursor cursor = db.query("BCVisitStatus", visitStatusColumns, where, args, null, null, null);
        if (cursor == null) return null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            VisitStatus status = cursorToVisitStatus(cursor);
            statuses.add(status);
            cursor.moveToNext();
        }
        cursor.close();
        return statuses;
    }

    /**
     * Writes the beacon row, then one BCBeaconCategory row per category and one BCCustomValue row
     * per beacon custom value, with the beaconID as parent. Dates become epoch milliseconds.
     * Nullable dates, the status and nested objects are left out when absent, so those columns
     * take the table's default.
     */
    public final void insertBeacon(BCBeaconInternal beacon, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconID", beacon.getBeaconID());
        values.put("bluetoothAddress", beacon.getBluetoothAddress());
        values.put("iBeaconKey", beacon.getIBeaconKey());
        values.put("major", beacon.getMajor());
        values.put("minor", beacon.getMinor());
        values.put("proximityUUIDString", beacon.getProximityUUIDString());
        values.put("siteID", beacon.getSiteID());
        values.put("siteName", beacon.getSiteName());
        values.put("name", beacon.getName());
        values.put("serialNumber", beacon.getSerialNumber());
        if (beacon.getSyncedAt() != null) {
            values.put("syncedAt", beacon.getSyncedAt().getTime());
        }
        if (beacon.getSyncStatus() != null) {
            values.put("syncStatus", beacon.getSyncStatus().getValue());
        }
        // An explicit measured power wins; otherwise the value comes from the beacon loudness.
        // With neither, the column is left unset.
        if (beacon.getMeasuredPowerAt1Meter() != null) {
            values.put("measuredPowerAt1Meter", beacon.getMeasuredPowerAt1Meter().intValue());
        }
        else if (beacon.getBeaconLoudness() != null) {
            values.put("measuredPowerAt1Meter", beacon.getBeaconLoudness().getMeasuredPowerAt1Meter());
        }
        // When a map point is set, its getPoint() must not be null, because the coordinates are
        // read from it without a check.
        if (beacon.getMapPoint() != null) {
            values.put("mapID", beacon.getMapPoint().getMapID());
            values.put("mapPointX", beacon.getMapPoint().getPoint().getX());
            values.put("mapPointY", beacon.getMapPoint().getPoint().getY());
        }
        if (beacon.getNetworkAccess() != null) {
            if (beacon.getNetworkAccess().getOwnerShip() != null) {
                values.put("networkAccessOwnershipID", beacon.getNetworkAccess().getOwnerShip().getId());
            }
            // Role IDs are stored as one comma-joined string, which queryBeacon turns back into
            // roles through parseRoles.
            if (beacon.getNetworkAccess().getPermittedRoles() != null) {
                values.put("networkAccessPermittedRoleIDs", joinRoleIds(beacon.getNetworkAccess().getPermittedRoles()));
            }
            if (beacon.getNetworkAccess().getBeginsAt() != null) {
                values.put("networkAccessBeginsAt", beacon.getNetworkAccess().getBeginsAt().getTime());
            }
            if (beacon.getNetworkAccess().getEndsAt() != null) {
                values.put("networkAccessEndsAt", beacon.getNetworkAccess().getEndsAt().getTime());
            }
        }
        if (beacon.getEddystone() != null) {
            if (beacon.getEddystone().getUid() != null) {
                values.put("eddystoneUID", beacon.getEddystone().getUid());
            }
            if (beacon.getEddystone().getURL() != null) {
                values.put("eddystoneURL", beacon.getEddystone().getURL());
            }
        }
        if (beacon.getWireframeURLString() != null) {
            values.put("wireframeURL", beacon.getWireframeURLString());
        }
        // The beacon row goes in before its categories and custom values, and all of them share
        // the caller's transaction.
        db.insert("BCBeacon", null, values);
        if (beacon.getCategories() != null) {
            for (BCCategory category : beacon.getCategories()) {
                insertCategory(beacon.getBeaconID(), category, db);
            }
        }
        if (beacon.getCustomValues() != null) {
            for (BCCustomValue customValue : beacon.getCustomValues()) {
                insertCustomValue(customValue, beacon.getBeaconID(), db);
            }
        }
    }

    /**
     * Example: roles with IDs 3 and 7 give "3,7". An empty array gives "", which parseRoles later
     * turns into null.
     */
    public final String joinRoleIds(BCNetworkAccessRole[] roles) {
        StringBuilder roleIds = new StringBuilder();
        for (BCNetworkAccessRole role : roles) {
            if (roleIds.length() != 0) {
                roleIds.append(',');
            }
            roleIds.append(role.getId());
        }
        return roleIds.toString();
    }

    /**
     * Stores the category under its beacon, then stores its custom values with the categoryID as
     * parent. deleteBeaconCategories relies on that parent link to find them again.
     */
    public final void insertCategory(String beaconID, BCCategory category, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconID", beaconID);
        values.put("categoryID", category.getCategoryID());
        values.put("name", category.getName());
        db.insert("BCBeaconCategory", null, values);
        for (BCCustomValue customValue : category.getCustomValues()) {
            insertCustomValue(customValue, category.getCategoryID(), db);
        }
    }

    /**
     * parentID is the beacon, category or site ID the value belongs to; the row records nothing
     * about which kind of owner that is.
     */
    public final void insertCustomValue(BCCustomValue customValue, String parentID, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("customValueID", customValue.getCustomValueID());
        values.put("ckey", customValue.getKey());
        values.put("value", customValue.getValue());
        values.put("parentID", parentID);
        db.insert("BCCustomValue", null, values);
    }

    /**
     * Looks the visit up by beaconVisitID within the caller's transaction. Exactly one match is
     * updated in place; no match, or more than one, leads to an insert. A null from queryVisits
     * means the lookup failed, and then nothing is written.
     */
    public final void upsertVisit(BCBeaconVisit visit, SQLiteDatabase db) {
        ContentValues values = visitToValues(visit, db);
        List<BCBeaconVisit> existingVisits = queryVisits("beaconVisitID = ?", new String[] { visit.getBeaconVisitID() }, db);
        if (existingVisits == null) return;
        if (existingVisits.size() == 1) {
            db.update("BCBeaconVisit", values, "beaconVisitID = ?", new String[] { visit.getBeaconVisitID() });
        }
        else {
            db.insert("BCBeaconVisit", null, values);
        }
    }

    /**
     * Writes every column, with nullable dates put as explicit NULLs. That matters on update: a
     * key missing from ContentValues would leave the old value, while putNull clears it, so a
     * visit whose endedAt became null really loses its stored end time. beganAt must be non-null,
     * or getTime throws.
     */
    public final ContentValues visitToValues(BCBeaconVisit visit, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconVisitID", visit.getBeaconVisitID());
        values.put("SDKVersion", visit.getSDKVersion());
        values.put("firmwareUID", visit.getFirmwareUID());
        values.put("proximityUUIDString", visit.getProximityUUIDString());
        values.put("bluetoothAddress", visit.getBluetoothAddress());
        values.put("major", visit.getMajor());
        values.put("minor", visit.getMinor());
        values.put("serialNumber", visit.getSerialNumber());
        values.put("siteID", visit.getSiteID());
        values.put("deviceUUID", visit.getDeviceUUID());
        values.put("sessionUUID", visit.getSessionUUID());
        values.put("beganAt", visit.getBeganAt().getTime());
        values.put("rssiWhenVisitBegan", visit.getRSSIWhenVisitBegan());
        if (visit.getEndedAt() == null) {
            values.putNull("endedAt");
        }
        else {
            values.put("endedAt", visit.getEndedAt().getTime());
        }
        values.put("rssiWhenVisitEnded", visit.getRSSIWhenVisitEnded());
        values.put("batteryLevel", visit.getBatteryLevel());
        values.put("latitude", visit.getLatitude());
        values.put("longitude", visit.getLongitude());
        if (visit.getDeviceWasClosestAt() == null) {
            values.putNull("deviceWasClosestAt");
        }
        else {
            values.put("deviceWasClosestAt", visit.getDeviceWasClosestAt().getTime());
        }
        values.put("cDist", visit.getCDist());
        values.put("rssiWhenDeviceWasClosest", visit.getRSSIWhenDeviceWasClosest());
        if (visit.getEnteredCProxAt() == null) {
            values.putNull("enteredCProxAt");
        }
        else {
            values.put("enteredCProxAt", visit.getEnteredCProxAt().getTime());
        }
        values.put("rssiWhenCProxEntered", visit.getRSSIWhenCProxEntered());
        if (visit.getExitedCProxAt() == null) {
            values.putNull("exitedCProxAt");
        }
        else {
            values.put("exitedCProxAt", visit.getExitedCProxAt().getTime());
        }
        values.put("rssiWhenCProxExited", visit.getRSSIWhenCProxExited());
        values.put("cProxID", visit.getCProxID());
        if (visit.getLastRangedAt() != null) {
            values.put("lastRangedAt", visit.getLastRangedAt().getTime());
        }
        else {
            values.putNull("lastRangedAt");
        }
        if (visit.getLastPostedAt() == null) {
            values.putNull("lastPostedAt");
        }
        else {
            values.put("lastPostedAt", visit.getLastPostedAt().getTime());
        }
        // Booleans are stored as 1 or 0, matching the == 1 tests in cursorToVisit.
        values.put("beganInBackground", visit.getBeganInBackground() ? 1 : 0);
        values.put("endedInBackground", visit.getEndedInBackground() ? 1 : 0);
        values.put("version", visit.getVersion());
        values.put("beaconModeID", visit.getBeaconModeID());
        // Put as a Boolean. The binding layer stores it as 1 or 0, which cursorToVisit reads back
        // with getInt(32) == 1.
        values.put("currentlyVisiting", visit.isCurrentlyVisiting());
        return values;
    }

    /**
     * Order matters. Categories are removed first, because deleteBeaconCategories must still read
     * the category rows to find the custom values attached to each categoryID. Only then do the
     * beacon's own custom values and the beacon row go.
     */
    public final void deleteBeaconRows(BCBeaconInternal beacon, SQLiteDatabase db) {
        deleteBeaconCategories(beacon.getBeaconID(), db);
        db.delete("BCCustomValue", "parentID = ?", new String[] { beacon.getBeaconID() });
        db.delete("BCBeacon", "beaconID = ?", new String[] { beacon.getBeaconID() });
    }

    /**
     * A blank beaconID returns at once and leaves category rows untouched, while deleteBeaconRows
     * still runs its own two deletes with that ID.
     */
    public final void deleteBeaconCategories(String beaconID, SQLiteDatabase db) {
        if (BleUtils.isNullOrBlank(beaconID)) return;
        List<BCCategory> categories = queryCategories(beaconID, db);
        for (BCCategory category : categories) {
            db.delete("BCCustomValue", "parentID = ?", new String[] { category.getCategoryID() });
        }
        db.delete("BCBeaconCategory", "beaconID = ?", new String[] { beaconID });
    }

    /**
     * Reads positions in visitColumns order. Nullable columns are checked with isNull, so absent
     * dates stay null and numeric fields keep their defaults. String columns are copied exactly as
     * getString returns them.
     */
    public final BCBeaconVisit cursorToVisit(Cursor cursor) {
        BCBeaconVisit visit = new BCBeaconVisit();
        visit.setBeaconVisitID(cursor.getString(0));
        visit.setSDKVersion(cursor.getString(1));
        visit.setFirmwareUID(cursor.getString(2));
        visit.setProximityUUIDString(cursor.getString(3));
        visit.setBluetoothAddress(cursor.getString(4));
        if (!cursor.isNull(5)) visit.setMajor(cursor.getInt(5));
        if (!cursor.isNull(6)) visit.setMinor(cursor.getInt(6));
        visit.setSerialNumber(cursor.getString(7));
        visit.setSiteID(cursor.getString(8));
        visit.setDeviceUUID(cursor.getString(9));
        visit.setSessionUUID(cursor.getString(10));
        if (!cursor.isNull(11)) visit.setBeganAt(new Date(cursor.getLong(11)));
        if (!cursor.isNull(12)) visit.setRSSIWhenVisitBegan(cursor.getInt(12));
        if (!cursor.isNull(13)) visit.setEndedAt(new Date(cursor.getLong(13)));
        if (!cursor.isNull(14)) visit.setRSSIWhenVisitEnded(cursor.getInt(14));
        if (!cursor.isNull(15)) visit.setBatteryLevel(cursor.getInt(15));
        if (!cursor.isNull(16)) visit.setLatitude(cursor.getDouble(16));
        if (!cursor.isNull(17)) visit.setLongitude(cursor.getDouble(17));
        if (!cursor.isNull(18)) visit.setDeviceWasClosestAt(new Date(cursor.getLong(18)));
        if (!cursor.isNull(19)) visit.setCDist(cursor.getDouble(19));
        if (!cursor.isNull(20)) visit.setRSSIWhenDeviceWasClosest(cursor.getInt(20));
        if (!cursor.isNull(21)) visit.setEnteredCProxAt(new Date(cursor.getLong(21)));
        if (!cursor.isNull(22)) visit.setRSSIWhenCProxEntered(cursor.getInt(22));
        if (!cursor.isNull(23)) visit.setExitedCProxAt(new Date(cursor.getLong(23)));
        if (!cursor.isNull(24)) visit.setRSSIWhenCProxExited(cursor.getInt(24));
        if (!cursor.isNull(25)) visit.setCProxID(cursor.getInt(25));
        if (!cursor.isNull(26)) visit.setLastRangedAt(new Date(cursor.getLong(26)));
        if (!cursor.isNull(27)) visit.setLastPostedAt(new Date(cursor.getLong(27)));
        if (!cursor.isNull(28)) visit.setBeganInBackground(cursor.getInt(28) == 1);
        if (!cursor.isNull(29)) visit.setEndedInBackground(cursor.getInt(29) == 1);
        visit.setVersion(cursor.getString(30));
        if (!cursor.isNull(31)) visit.setBeaconModeID(cursor.getInt(31));
        if (!cursor.isNull(32)) visit.setIsCurrentlyVisiting(cursor.getInt(32) == 1);
        return visit;
    }

    /**
     * Removes only the site's own custom values. Maps, address and access type live in JSON
     * columns of the site row and are deleted with it.
     */
    public final void deleteSiteRows(BCSiteInternal site, SQLiteDatabase db) {
        db.delete("BCCustomValue", "parentID = ?", new String[] { site.getSiteID() });
        db.delete("BCSite", "siteID = ?", new String[] { site.getSiteID() });
    }

    /**
     * Optional fields are left out when null, and maps also when the array is empty, so an empty
     * maps array reads back as no maps. Access type, maps and address are serialized with Gson
     * into the JSON columns that querySite decodes. Custom values follow, with siteID as their
     * parent.
     */
    public final void insertSite(BCSiteInternal site, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconCount", site.getBeaconCount());
        if (site.getCreatedAt() != null) values.put("createdAt", site.getCreatedAt().getTime());
        if (site.getModifiedAt() != null) values.put("modifiedAt", site.getModifiedAt().getTime());
        if (site.getCachedAt() != null) values.put("cachedAt", site.getCachedAt().getTime());
        values.put("siteID", site.getSiteID());
        values.put("name", site.getName());
        if (site.getTeamID() != null) values.put("teamID", site.getTeamID());
        if (site.getNotes() != null) values.put("notes", site.getNotes());
        if (site.getSyncedAt() != null) values.put("syncedAt", site.getSyncedAt().getTime());
        if (site.getSyncStatus() != null) values.put("syncStatus", site.getSyncStatus().getValue());
        if (site.getSiteAccessType() != null) {
            values.put("siteAccessTypeInJson", GsonProvider.getGson().toJson(site.getSiteAccessType()));
        }
        if (site.getMaps() != null && site.getMaps().length > 0) {
            values.put("mapsInJson", GsonProvider.getGson().toJson(site.getMaps()));
        }
        if (site.getAddress() != null) {
            values.put("addressInJson", GsonProvider.getGson().toJson(site.getAddress()));
        }
        db.insert("BCSite", null, values);
        for (BCCustomValue customValue : site.getCustomValues()) {
            insertCustomValue(customValue, site.getSiteID(), db);
        }
    }

    /**
     * Fills the given SyncTimestamps from columns 0 to 5 and returns the cacheTypeKey from column
     * 6 as the map key. For column 0 any positive value means ready, which matches the 1 or 0 that
     * cacheStateToValues writes. Column 5 feeds the retry count.
     */
    public final String readCacheState(SyncTimestamps cacheState, Cursor cursor) {
        if (!cursor.isNull(0)) {
            cacheState.setReady(cursor.getInt(0) > 0);
        }
        if (!cursor.isNull(1)) cacheState.setLastFetchTime(new Date(cursor.getLong(1)));
        if (!cursor.isNull(2)) cacheState.setLastPostTime(new Date(cursor.getLong(2)));
        if (!cursor.isNull(3)) cacheState.setLastRefreshTime(new Date(cursor.getLong(3)));
        if (!cursor.isNull(4)) cacheState.setLastCheckTime(new Date(cursor.getLong(4)));
        if (!cursor.isNull(5)) cacheState.setRetryCount(cursor.getInt(5));
        return cursor.getString(6);
    }

    /**
     * Inverse of readCacheState. Absent dates are left out, so if the replace in saveCacheStates
     * removes a conflicting row, those columns take their default instead of keeping the earlier
     * time.
     */
    public final ContentValues cacheStateToValues(String typeKey, SyncTimestamps cacheState) {
        ContentValues values = new ContentValues();
        values.put("cacheTypeKey", typeKey);
        values.put("isUnauthorized", cacheState.isReady() ? 1 : 0);
        if (cacheState.getLastFetchTime() != null) {
            values.put("lastCompletedFullSync", cacheState.getLastFetchTime().getTime());
        }
        if (cacheState.getLastPostTime() != null) {
            values.put("lastCompletedRefresh", cacheState.getLastPostTime().getTime());
        }
        if (cacheState.getLastRefreshTime() != null) {
            values.put("latestModifiedAt", cacheState.getLastRefreshTime().getTime());
        }
        if (cacheState.getLastCheckTime() != null) {
            values.put("lastValidatedWithNoActionRequired", cacheState.getLastCheckTime().getTime());
        }
        values.put("objectCountAfterLastSync", cacheState.getRetryCount());
        return values;
    }

    /**
     * Uses the same find-then-update-or-insert pattern as upsertVisit, keyed by eventID. Because
     * eventToValues leaves out null dates and flags, an update keeps the stored beganAt, endedAt,
     * background flags and lastPostedAt when the new event lacks them.
     */
    public final void upsertEvent(BCEvent event, SQLiteDatabase db) {
        ContentValues values = eventToValues(event, db);
        List<BCEvent> events = queryEvents("eventID = ?", new String[] { event.getEventID() }, db);
        if (events.size() == 1) {
            db.update("BCEvent", values, "eventID = ?", new String[] { event.getEventID() });
        }
        else {
            db.insert("BCEvent", null, values);
        }
    }

    /**
     * Dates are epoch milliseconds. The background flags are object values that may be null, so
     * they are written as 1 or 0 only when set.
     */
    public final ContentValues eventToValues(BCEvent event, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("eventID", event.getEventID());
        values.put("eventIdentifier", event.getEventIdentifier());
        values.put("eventName", event.getEventName());
        values.put("customDeviceIdentifier", event.getCustomDeviceIdentifier());
        values.put("sessionUUID", event.getSessionUUID());
        values.put("siteID", event.getSiteID());
        values.put("siteName", event.getSiteName());
        values.put("beaconID", event.getBeaconID());
        values.put("beaconName", event.getBeaconName());
        values.put("categoryID", event.getCategoryID());
        values.put("categoryName", event.getCategoryName());
        if (event.getBeganAt() != null) values.put("beganAt", event.getBeganAt().getTime());
        if (event.getEndedAt() != null) values.put("endedAt", event.getEndedAt().getTime());
        values.put("rssi", event.getRSSI());
        values.put("accuracy", event.getAccuracy());
        values.put("mapID", event.getMapID());
        values.put("mapX", event.getMapX());
        values.put("mapY", event.getMapY());
        if (event.getBeganInBackground() != null) values.put("beganInBackground", event.getBeganInBackground() ? 1 : 0);
        if (event.getEndedInBackground() != null) values.put("endedInBackground", event.getEndedInBackground() ? 1 : 0);
        values.put("value1", event.getValue1());
        values.put("value2", event.getValue2());
        values.put("value3", event.getValue3());
        if (event.getLastPostedAt() != null) values.put("lastPostedAt", event.getLastPostedAt().getTime());
        return values;
    }

    /**
     * Index order follows eventColumns; a background flag is true only when the stored value is 1.
     */
    public final BCEvent cursorToEvent(Cursor cursor) {
        BCEvent event = new BCEvent();
        event.setEventID(cursor.getString(0));
        event.setEventIdentifier(cursor.getString(1));
        event.setEventName(cursor.getString(2));
        event.setCustomDeviceIdentifier(cursor.getString(3));
        event.setSessionUUID(cursor.getString(4));
        event.setSiteID(cursor.getString(5));
        event.setSiteName(cursor.getString(6));
        event.setBeaconID(cursor.getString(7));
        event.setBeaconName(cursor.getString(8));
        event.setCategoryID(cursor.getString(9));
        event.setCategoryName(cursor.getString(10));
        if (!cursor.isNull(11)) event.setBeganAt(new Date(cursor.getLong(11)));
        if (!cursor.isNull(12)) event.setEndedAt(new Date(cursor.getLong(12)));
        if (!cursor.isNull(13)) event.setRSSI(cursor.getInt(13));
        if (!cursor.isNull(14)) event.setAccuracy(cursor.getDouble(14));
        event.setMapID(cursor.getString(15));
        if (!cursor.isNull(16)) event.setMapX(cursor.getDouble(16));
        if (!cursor.isNull(17)) event.setMapY(cursor.getDouble(17));
        if (!cursor.isNull(18)) event.setBeganInBackground(cursor.getInt(18) == 1);
        if (!cursor.isNull(19)) event.setEndedInBackground(cursor.getInt(19) == 1);
        event.setValue1(cursor.getString(20));
        event.setValue2(cursor.getString(21));
        event.setValue3(cursor.getString(22));
        if (!cursor.isNull(23)) event.setLastPostedAt(new Date(cursor.getLong(23)));
        return event;
    }

    /**
     * Keyed by eventIdentifier. On update, a missing firstTriggeredAt or lastTriggeredAt on the
     * new summary leaves the stored time unchanged, because eventSummaryToValues omits null dates.
     */
    public final void upsertEventSummary(BCEventSummary summary, SQLiteDatabase db) {
        ContentValues values = eventSummaryToValues(summary, db);
        List<BCEventSummary> summaries = queryEventSummaries("eventIdentifier = ?", new String[] { summary.getEventIdentifier() }, db);
        if (summaries.size() == 1) {
            db.update("BCEventSummary", values, "eventIdentifier = ?", new String[] { summary.getEventIdentifier() });
        }
        else {
            db.insert("BCEventSummary", null, values);
        }
    }

    public final ContentValues eventSummaryToValues(BCEventSummary summary, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("eventIdentifier", summary.getEventIdentifier());
        values.put("eventName", summary.getEventName());
        values.put("triggeredCount", summary.getTriggeredCount());
        if (summary.getFirstTriggeredAt() != null) values.put("firstTriggeredAt", summary.getFirstTriggeredAt().getTime());
        if (summary.getLastTriggeredAt() != null) values.put("lastTriggeredAt", summary.getLastTriggeredAt().getTime());
        return values;
    }

    public final BCEventSummary cursorToEventSummary(Cursor cursor) {
        BCEventSummary summary = new BCEventSummary();
        summary.setEventIdentifier(cursor.getString(0));
        summary.setEventName(cursor.getString(1));
        if (!cursor.isNull(2)) summary.setTriggeredCount(cursor.getInt(2));
        if (!cursor.isNull(3)) summary.setFirstTriggeredAt(new Date(cursor.getLong(3)));
        if (!cursor.isNull(4)) summary.setLastTriggeredAt(new Date(cursor.getLong(4)));
        return summary;
    }

    /**
     * Keyed by the status label in the serialNumber column. On update, a null timestamp keeps the
     * stored lastRangedAt.
     */
    public final void upsertVisitStatus(VisitStatus status, SQLiteDatabase db) {
        ContentValues values = visitStatusToValues(status, db);
        List<VisitStatus> statuses = queryVisitStatuses("serialNumber = ?", new String[] { status.getLabel() }, db);
        if (statuses.size() == 1) {
            db.update("BCVisitStatus", values, "serialNumber = ?", new String[] { status.getLabel() });
        }
        else {
            db.insert("BCVisitStatus", null, values);
        }
    }

    /**
     * Pairs label with serialNumber, interval with status, count with missesCounter and timestamp
     * with lastRangedAt. cursorToVisitStatus reads them back by position in the same order.
     */
    public final ContentValues visitStatusToValues(VisitStatus status, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("serialNumber", status.getLabel());
        values.put("status", status.getInterval());
        values.put("missesCounter", status.getCount());
        if (status.getTimestamp() != null) values.put("lastRangedAt", status.getTimestamp().getTime());
        return values;
    }

    public final VisitStatus cursorToVisitStatus(Cursor cursor) {
        VisitStatus status = new VisitStatus();
        status.setLabel(cursor.getString(0));
        if (!cursor.isNull(1)) status.setInterval(cursor.getInt(1));
        if (!cursor.isNull(2)) status.setCount(cursor.getInt(2));
        if (!cursor.isNull(3)) status.setTimestamp(new Date(cursor.getLong(3)));
        return status;
    }

    /**
     * The table name and where clause are formatted directly into the SQL text, so they must be
     * complete SQL fragments without placeholders; the prune methods pass fixed strings. Returns 0
     * when the cursor is null or has no row. Exceptions from rawQuery go to the caller's catch.
     */
    public final int countRows(String table, String where, SQLiteDatabase db) throws Exception {
        Cursor cursor = db.rawQuery(String.format(Locale.US, "select count(*) from %s where %s", table, where), null);
        if (cursor == null) return 0;
        int count = 0;
        if (cursor.moveToFirst()) count = cursor.getInt(0);
        cursor.close();
        return count;
    }
}
