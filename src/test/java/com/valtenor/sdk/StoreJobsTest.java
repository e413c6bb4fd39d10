/*
 * Exercises the SDK's storage-backed jobs on top of a ScanTest object. Each test starts the SDK
 * with local storage and beacon visit tracking enabled and defines beacon SN1 (major 1, minor 2)
 * of site S1 on the ApiServer. It then passes radio adverts to ScanTest.until until a condition
 * holds. The tests cover notifications fired by a beacon's category, and visits that open while a
 * beacon ranges and close and upload once it falls silent. They also cover reading beacons, sites,
 * visits and events back from storage after a stop and restart, and pruning old posted events at
 * start.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Base64;

import app.beacon.LocalStorageManager;
import app.beacon.ServiceLocator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Local notifications, beacon visits and local storage, on ScanTest's radio and API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
    final ScanTest scan = new ScanTest();
    /**
     * An advert from one radio address carrying an iBeacon frame with the SDK's UUID, major 1 and
     * minor 2, the values of cloud beacon SN1.
     */
    final ScanTest.Advert beacon = ScanTest.radio("00:11:22:33:44:01", ScanTest.iBeacon(ScanTest.VALTENOR_UUID, 1, 2));

    @Before
    public void startSdk() throws Exception {
        scan.setUp();
        // Options are passed as name/value pairs; visit tracking and local storage are what the
        // visit and restore tests depend on.
        scan.start(ValteNorSDK.BC_OPTION_USE_LOCAL_STORAGE, "true", ValteNorSDK.BC_OPTION_BEACON_VISIT_TRACKING_ENABLED, "true");
    }

    @After
    public void stopSdk() {
        scan.tearDown();
    }

    /** The cloud's record of beacon SN1 of site S1, in category "coffee", with the given network roles, then the other beacons given. */
    void cloudBeacon(String roles, String... others) {
        scan.api.put("sites/S1", "{\"site\":{\"id\":\"S1\",\"name\":\"Shop\",\"customValues\":[]}}");
        // The single page's objectCount is 1 plus the number of extra beacons, so it matches the
        // array. roles is spliced raw into permittedRoles, for example "" for none or {"id":1}.
        scan.api.put("beacons/nearby", "{\"pagination\":{\"page\":1,\"pageCount\":1,\"perPage\":25,\"objectCount\":" + (1 + others.length) + "},\"beacons\":[{\"id\":\"B1\",\"serialNumber\":\"SN1\",\"siteID\":\"S1\",\"proximityUUID\":\"" + ScanTest.VALTENOR_UUID
                + "\",\"major\":1,\"minor\":2,\"measuredPowerAt1Meter\":-59,\"createdAt\":\"2020-01-01T00:00:00Z\",\"categories\":[{\"id\":\"C1\",\"name\":\"coffee\",\"customValues\":[]}],"
                + "\"networkAccess\":{\"ownership\":{\"id\":1},\"permittedRoles\":[" + roles + "]}}" + (others.length > 0 ? "," : "") + String.join(",", others) + "]}");
    }

    static BCCategory coffee() {
        BCCategory category = new BCCategory();
        category.setName("coffee");
        return category;
    }

    @Test
    public void scheduledNotificationShowsWhenItsBeaconRangesAndCancelledOneNever() throws Exception {
        ValteNorSDK.stopPurring();
        startSdk();
        cloudBeacon("");
        BCLocalNotificationManager manager = BCLocalNotificationManager.getInstance();
        List<BCLocalNotification> fired = new ArrayList<>();
        // Each fired notification is appended to the list, so its size counts firings.
        BCLocalNotificationManagerCallback callback = fired::add;
        manager.registerLocalNotificationManagerCallback(1, callback);
        for (int id : new int[] { 7, 8 }) {
            BCLocalNotification notification = new BCLocalNotification(id);
            notification.setFireInCategories(Collections.singletonList(coffee()));
            notification.setAlertContentTitle("Coffee " + id);
            manager.scheduleLocalNotification(notification);
        }
        // Both notifications fire in category coffee; 8 is cancelled before any beacon ranges, so
        // the stored id set holds only "7" and nothing has been posted yet.
        manager.cancelLocalNotification(8);
        Context app = scan.context;
        assertEquals(Collections.singleton("7"), app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getStringSet("BCLocalNotification_LocalNotificationsSet", null));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // Ranging SN1 enters site S1, and its coffee category fires notification 7.
        assertTrue(ScanTest.until(() -> scan.sites.contains("enter S1") && fired.size() > 0, beacon));
        // Keeps the beacon ranging three more seconds, so a repeat of 7 or a late 8 would show up.
        // Exactly one notification titled "Coffee 7" is then expected, with the schedule empty.
        long end = System.currentTimeMillis() + 3000;
        ScanTest.until(() -> System.currentTimeMillis() > end, beacon);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Coffee 7", shadowOf(notifications).getNotification(7).extras.getString("android.title"));
        assertEquals(1, fired.size());
        assertTrue(manager.getScheduledLocalNotifications().isEmpty());
    }

    @Test
    public void aBeaconThatEntersAndLeavesGivesOneVisitStoredAndUploaded() throws Exception {
        // beside SN1 ranges a beacon of the app without a serial number: it gets no visit and ranging goes on
        cloudBeacon("{\"id\":1}", "{\"id\":\"B3\",\"siteID\":\"S1\",\"proximityUUID\":\"" + ScanTest.VALTENOR_UUID + "\",\"major\":1,\"minor\":3,\"measuredPowerAt1Meter\":-59,"
                + "\"createdAt\":\"2020-01-01T00:00:00Z\",\"categories\":[],\"networkAccess\":{\"ownership\":{\"id\":1},\"permittedRoles\":[{\"id\":1}]}}");
        ScanTest.Advert noSerial = ScanTest.radio("00:11:22:33:44:03", ScanTest.iBeacon(ScanTest.VALTENOR_UUID, 1, 3));
        // The scanner from the locator is queried as a VisitTracker, with a where clause and its
        // arguments.
        app.beacon.VisitTracker visits = ServiceLocator.getInstance().getBleScanner();
        String[] sn1 = { "SN1" };
        // Waits until SN1 has one visit and both beacons have ranged; B3 has no serial number, so
        // it gets no visit, yet ranging of both continues.
        assertTrue(ScanTest.until(() -> visits.queryVisits("serialNumber = ?", sn1).size() == 1 && scan.ranged.size() == 2, beacon, noSerial));
        // Two more rangings still leave a single visit without an end time, so repeated sightings
        // keep the open visit.
        scan.ranged.clear();
        assertTrue(ScanTest.until(() -> scan.ranged.size() == 2, beacon, noSerial));
        assertEquals(1, visits.queryVisits("1", null).size());
        assertEquals(null, visits.queryVisits("serialNumber = ?", sn1).get(0).getEndedAt());

        // With no adverts passed, the beacons fall silent. The wait ends once the visit has
        // lastPostedAt, and it must then have an end time while staying the only SN1 row.
        assertTrue(ScanTest.until(() -> visits.queryVisits("serialNumber = ? and lastPostedAt is not null", sn1).size() == 1));
        assertEquals(1, visits.queryVisits("serialNumber = ?", sn1).size());
        assertTrue(visits.queryVisits("serialNumber = ?", sn1).get(0).getEndedAt() != null);
        // Reads the server's beaconvisits collection directly. A header carrying only the Base64
        // token is accepted, since the server keeps the part before the first colon.
        HttpURLConnection stored = (HttpURLConnection) new URL(scan.api.baseUrl() + "/beaconvisits").openConnection();
        stored.setRequestProperty("Authorization", "ValteNor " + Base64.encodeToString(ScanTest.TOKEN.getBytes(), Base64.NO_WRAP));
        assertTrue(new String(stored.getInputStream().readAllBytes()).contains("\"serialNumber\":\"SN1\""));
    }

    @Test
    public void beaconsSitesVisitsAndEventsAreReadBackAfterARestart() throws Exception {
        cloudBeacon("");
        assertTrue(ScanTest.until(() -> scan.sites.contains("enter S1"), beacon));
        BCBeaconVisit visit = new BCBeaconVisit();
        visit.setBeaconVisitID("v1");
        visit.setSerialNumber("SN1");
        visit.setBeganAt(new Date(1000));
        // The visit goes straight into the local store without scanning, while the event is logged
        // through the event manager.
        LocalStorageManager store = ServiceLocator.getInstance().getBeaconCache().getCacheStore();
        store.saveVisit(visit);
        BCEvent event = new BCEvent();
        event.setEventID("e1");
        event.setEventIdentifier("entered");
        BCEventManager.getInstance().logEvent(event, BCEventManager.BCEventPriority.BC_EVENT_PRIORITY_NORMAL);

        ValteNorSDK.stopPurring();
        // Restarted without options, yet the category, the site name, the visit's begin time of
        // 1000 ms and the event identifier are all expected back from storage.
        scan.start();
        ServiceLocator managers = ServiceLocator.getInstance();
        assertEquals("coffee", managers.getBeaconCache().restoreBySerialNumber("SN1").getCategories()[0].getName());
        assertEquals("Shop", managers.getSettings().restoreSite("S1").getName());
        assertEquals(1000, managers.getBleScanner().queryVisits("serialNumber = ?", new String[] { "SN1" }).get(0).getBeganAt().getTime());
        assertEquals("entered", BCEventManager.getInstance().getStoredEventsForSelection("eventID = ?", new String[] { "e1" }).get(0).getEventIdentifier());
    }

    /** On start, ended and posted events beyond the cap of 2000 are deleted, oldest first. */
    @Test
    public void postedEventsBeyondTheCapArePrunedOldestFirstOnStart() throws Exception {
        // 2005 events one second apart, starting an hour ago, each ended 500 ms after it began and
        // posted now, so all count as ended and posted.
        List<BCEvent> events = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 2005; i++) {
            BCEvent event = new BCEvent();
            event.setEventID("e" + i);
            event.setBeganAt(new Date(now - 3600000 + i * 1000L));
            event.setEndedAt(new Date(now - 3600000 + i * 1000L + 500));
            event.setLastPostedAt(new Date(now));
            events.add(event);
        }
        // Saved before the restart, so the pruning done at start sees all 2005.
        ServiceLocator.getInstance().getBeaconCache().getCacheStore().saveEvents(events);

        ValteNorSDK.stopPurring();
        scan.start();
        BCEventManager manager = BCEventManager.getInstance();
        // Five over the cap are removed, e0 to e4 with the earliest beginnings, which leaves e5 as
        // the oldest kept.
        assertTrue(ScanTest.until(() -> manager.getStoredEventsForSelection("1", null).size() == 2000));
        assertTrue(manager.getStoredEventsForSelection("eventID = ?", new String[] { "e4" }).isEmpty());
        assertEquals(1, manager.getStoredEventsForSelection("eventID = ?", new String[] { "e5" }).size());
    }
}
