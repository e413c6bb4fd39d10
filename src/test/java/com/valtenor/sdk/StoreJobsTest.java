package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Base64;

import app.beacon.LocalStorageManager;
import app.beacon.ServiceLocator;

import com.valtenor.stubs.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 17 (local notifications), 18 (beacon visits) and 19 (local storage). */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    static BCCategory category(String name) {
        BCCategory category = new BCCategory();
        category.setCategoryID(name);
        category.setName(name);
        category.setCustomValues(new BCCustomValue[0]);
        return category;
    }

    static BCBeaconInternal beacon(String serial, String siteID) {
        BCBeaconInternal beacon = new BCBeaconInternal();
        beacon.setBeaconID("b-" + serial);
        beacon.setSerialNumber(serial);
        beacon.setSiteID(siteID);
        beacon.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_NEAR);
        beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
        beacon.setCategories(new BCCategory[] { category("coffee") });
        return beacon;
    }

    static BCSiteInternal site(String siteID) {
        BCSiteInternal site = new BCSiteInternal();
        site.setSiteID(siteID);
        site.setName("Shop " + siteID);
        site.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
        site.setCustomValues(new BCCustomValue[0]);
        return site;
    }

    ApiServer api;

    @Before
    public void startSdk() throws Exception {
        api = new ApiServer().start().addApp(StartTest.TOKEN, "{\"id\":\"app-1\",\"name\":\"Demo\"}");
        Map<String, String> options = new HashMap<>();
        options.put(ValteNorSDK.BC_OPTION_API_BASE_URL, api.baseUrl());
        options.put(ValteNorSDK.BC_OPTION_USE_LOCAL_STORAGE, "true");
        options.put(ValteNorSDK.BC_OPTION_BEACON_VISIT_TRACKING_ENABLED, "true");
        ValteNorSDK.setOptions(options);
        ValteNorSDK.startPurringWithAppToken(RuntimeEnvironment.getApplication(), StartTest.TOKEN);
        StartTest.runService(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopSdk() {
        ValteNorSDK.stopPurring();
        api.stop();
    }

    @Test
    public void job17_scheduledNotificationShowsWhenItsBeaconRangesAndCancelledOneNever() throws Exception {
        ValteNorSDK.stopPurring();
        startSdk();
        BCLocalNotificationManager manager = BCLocalNotificationManager.getInstance();
        List<BCLocalNotification> fired = new ArrayList<>();
        BCLocalNotificationManagerCallback callback = fired::add;
        manager.registerLocalNotificationManagerCallback(1, callback);
        for (int id : new int[] { 7, 8 }) {
            BCLocalNotification notification = new BCLocalNotification(id);
            notification.setFireInCategories(Collections.singletonList(category("coffee")));
            notification.setAlertContentTitle("Coffee " + id);
            manager.scheduleLocalNotification(notification);
        }
        manager.cancelLocalNotification(8);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(Collections.singleton("7"), app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getStringSet("BCLocalNotification_LocalNotificationsSet", null));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        app.beacon.SiteManager sites = ServiceLocator.getInstance().getSettings();
        sites.cacheSite(site("s1"), true);
        sites.beaconCallback.onBeaconsLost(Collections.singletonList(beacon("SN1", "s1")));
        sites.beaconCallback.onBeaconsLost(Collections.singletonList(beacon("SN1", "s1")));

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Coffee 7", shadowOf(notifications).getNotification(7).extras.getString("android.title"));
        assertEquals(1, fired.size());
        assertTrue(manager.getScheduledLocalNotifications().isEmpty());
    }

    @Test
    public void job18_aBeaconThatEntersAndLeavesGivesOneVisitStoredAndUploaded() throws Exception {
        BCBeaconInternal beacon = beacon("SN1", "s1");
        BCNetworkAccessRole visitRole = new BCNetworkAccessRole();
        visitRole.setId(1);
        BCNetworkAccess access = new BCNetworkAccess();
        access.setPermittedRoles(new BCNetworkAccessRole[] { visitRole });
        beacon.setNetworkAccess(access);
        app.beacon.BeaconManagerInternal beacons = ServiceLocator.getInstance().getBeaconCache();
        beacons.cacheBeaconOptionally(beacon, true);

        beacons.rangingListener.onBeaconsRanged(Collections.singletonList(beacon));
        List<BCBeaconVisit> visits = ServiceLocator.getInstance().getBleScanner().queryVisits("serialNumber = ?", new String[] { "SN1" });
        assertEquals(1, visits.size());
        assertEquals(null, visits.get(0).getEndedAt());

        for (int i = 0; i < 45; i++) beacons.rangingListener.onBeaconsRanged(Collections.<BCBeacon>emptyList());
        for (int i = 0; i < 100 && !api.requests().contains("POST beaconvisits"); i++) Thread.sleep(50);
        visits = ServiceLocator.getInstance().getBleScanner().queryVisits("serialNumber = ?", new String[] { "SN1" });
        assertEquals(1, visits.size());
        assertTrue(visits.get(0).getEndedAt() != null);
        HttpURLConnection stored = (HttpURLConnection) new URL(api.baseUrl() + "/beaconvisits").openConnection();
        stored.setRequestProperty("Authorization", "ValteNor " + Base64.encodeToString(StartTest.TOKEN.getBytes(), Base64.NO_WRAP));
        assertTrue(new String(stored.getInputStream().readAllBytes()).contains("\"serialNumber\":\"SN1\""));
    }

    @Test
    public void job19_beaconsSitesVisitsAndEventsAreReadBackAfterARestart() throws Exception {
        LocalStorageManager store = ServiceLocator.getInstance().getBeaconCache().getCacheStore();
        ServiceLocator.getInstance().getBeaconCache().cacheBeaconOptionally(beacon("SN1", "s1"), true);
        ServiceLocator.getInstance().getSettings().cacheSite(site("s1"), true);
        BCBeaconVisit visit = new BCBeaconVisit();
        visit.setBeaconVisitID("v1");
        visit.setSerialNumber("SN1");
        visit.setBeganAt(new Date(1000));
        store.saveVisit(visit);
        BCEvent event = new BCEvent();
        event.setEventID("e1");
        event.setEventIdentifier("entered");
        BCEventManager.getInstance().logEvent(event, BCEventManager.BCEventPriority.BC_EVENT_PRIORITY_NORMAL);

        ValteNorSDK.stopPurring();
        startSdk();
        ServiceLocator managers = ServiceLocator.getInstance();
        assertEquals("coffee", managers.getBeaconCache().restoreBySerialNumber("SN1").getCategories()[0].getName());
        assertEquals("Shop s1", managers.getSettings().restoreSite("s1").getName());
        assertEquals(1000, managers.getBleScanner().queryVisits("serialNumber = ?", new String[] { "SN1" }).get(0).getBeganAt().getTime());
        assertEquals("entered", BCEventManager.getInstance().getStoredEventsForSelection("eventID = ?", new String[] { "e1" }).get(0).getEventIdentifier());
    }
}
