package com.valtenor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.provider.Settings;

import com.valtenor.sdk.ScanTest.Advert;
import app.beacon.ServiceLocator;

import com.valtenor.stubs.ApiServer;
import com.valtenor.stubs.StandInBeacon;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Triggers and logged events, zone monitoring, lassos; beacons heard by the radio, described by the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * UUID is the same one ScanTest uses, so the region served in setUp matches the adverts built
     * by beacon.
     */
    static final String TOKEN = "token-1", UUID = ScanTest.VALTENOR_UUID;
    ApiServer api;
    Application app;
    // The SDK holds its callbacks weakly, so the app keeps them (and the zone monitor).
    final List<BCTriggeredEvent> fired = new CopyOnWriteArrayList<>();
    /**
     * The method reference stores every triggered event in the order it fired.
     */
    final BCEventManagerCallback eventCallback = fired::add;
    /**
     * Holds callback names in arrival order, so whole sequences can be compared with assertEquals.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    BCZoneMonitorCallback zoneCallback;
    BCZoneMonitor monitor;
    BCLassoManagerCallback lassoCallback;
    BCLassoManager lassos;

    @Before
    public void setUp() throws Exception {
        // Region R1 names UUID, so the scanner passes adverts carrying that proximity UUID.
        api = new ApiServer().start().addApp(TOKEN, "{\"id\":\"app-1\",\"name\":\"Demo\"}").put("apps/" + TOKEN + "/beaconRegions/R1",
                "{\"beaconRegion\":{\"regionIdentifier\":\"com.valtenor.ValteNor\",\"proximityUUID\":\"" + UUID + "\"}}");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // High-accuracy location mode and an enabled adapter are set up front for scanning.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        ValteNorSDK.stopPurring();
        api.stop();
    }

    /** The cloud's record of the iBeacon (UUID, 1, minor): serial SN<minor>, in site S1, with the given JSON fields. */
    void cloudBeacon(int minor, String fields) {
        // Each call replaces the single beacons/nearby answer, so a test registers the next beacon
        // only after the previous one is cached. fields is appended as is inside the beacon
        // object, so it must start with a comma.
        api.put("beacons/nearby", "{\"pagination\":{\"page\":1,\"pageCount\":1,\"perPage\":25,\"objectCount\":1},\"beacons\":[{\"id\":\"B" + minor
                + "\",\"serialNumber\":\"SN" + minor + "\",\"proximityUUID\":\"" + UUID + "\",\"major\":1,\"minor\":" + minor
                + ",\"siteID\":\"S1\",\"measuredPowerAt1Meter\":-59,\"createdAt\":\"2020-01-01T00:00:00Z\",\"networkAccess\":{\"ownership\":{\"id\":1}}"
                + fields + "}]}");
    }

    Advert beacon(int minor) {
        // minor also fills the last address byte, so minor 3 becomes 00:11:22:33:44:03.
        return ScanTest.radio(String.format("00:11:22:33:44:%02d", minor), ScanTest.iBeacon(UUID, 1, minor));
    }

    /** ScanTest.until, with the main looper's clock running along (the GATT writes are posted with delays). */
    static boolean until(BooleanSupplier condition, Advert... adverts) throws Exception {
        // At most 300 rounds, each with 100 ms of real sleep and 100 ms of looper time, so about
        // 30 s in all. ScanTest.until instead idles without moving the clock.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            for (Advert advert : adverts) advert.send();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return condition.getAsBoolean();
    }

    static boolean cached(String serialNumber) {
        return ServiceLocator.getInstance().getBeaconCache().getBeaconBySerialNumber(serialNumber) != null;
    }

    void start() throws InterruptedException {
        Map<String, String> map = new HashMap<>();
        map.put(ValteNorSDK.BC_OPTION_API_BASE_URL, api.baseUrl());
        // Scans of 1 s with 500 ms between them in high frequency, so entries and exits happen
        // within a few until rounds.
        map.put("BC_OPTION_SCAN_TIME", "1000");
        map.put("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY", "500");
        ValteNorSDK.setOptions(map);
        ValteNorSDK.didEnterForeground();
        ValteNorSDK.startPurringWithAppToken(app, TOKEN);
        StartTest.runService(app);
    }

    @Test
    public void triggerFiresForFilteredBeaconsUpToItsRepeatCountAndLoggedEventIsPosted() throws Exception {
        // Only beacon 1 carries the custom value key "shop", so the filter lets SN1 through and
        // drops SN2.
        cloudBeacon(1, ",\"categories\":[],\"customValues\":[{\"id\":\"CV1\",\"key\":\"shop\",\"value\":\"yes\"}]");
        start();
        Advert one = beacon(1);
        assertTrue(until(() -> cached("SN1"), one));
        // This replaces the nearby answer only once SN1 is cached, so beacon 2's lookup gets this
        // second record.
        cloudBeacon(2, ",\"categories\":[]");
        Advert two = beacon(2);
        assertTrue(until(() -> cached("SN2"), two));

        BCTrigger trigger = new BCTrigger("at-shop", Collections.<IBCEventFilter>singletonList(
                BCEventFilter.filterByCustomValuesWithKeys(Collections.singletonList("shop"))));
        // With a repeat count of 1, the test expects two firings before the trigger leaves the
        // monitored identifiers.
        trigger.setRepeatCount(1);
        BCEventManager.getInstance().monitorEventWithTrigger(trigger, eventCallback);

        // This result is not asserted; the size check below decides the test.
        until(() -> !BCEventManager.getInstance().getAllMonitoredEventIdentifiers().contains("at-shop"), one, two);
        assertEquals(2, fired.size());
        for (BCTriggeredEvent event : fired) {
            assertEquals(1, event.getFilteredMicroLocation().getBeacons().size());
            assertEquals("SN1", event.getFilteredMicroLocation().getBeacons().get(0).getSerialNumber());
        }

        BCEvent event = fired.get(1).getEvent();
        BCEventManager.getInstance().logEvent(event, BCEventManager.BCEventPriority.BC_EVENT_PRIORITY_HIGH);
        // Calling didEnterForeground again gives the upload another chance to run.
        ValteNorSDK.didEnterForeground(); // posted at once, or here if the last post was under 10 minutes ago
        assertTrue(until(() -> api.requests().contains("POST events")));
        // The stored events are queried with an SQL-style selection, and exactly one stored event
        // must carry the "at-shop" identifier.
        assertEquals(1, BCEventManager.getInstance().getStoredEventsForSelection("eventIdentifier = ?", new String[]{"at-shop"}).size());
    }

    @Test
    public void anEventLoggedBeforeTheStartIsPostedOnceTheServiceRuns() throws Exception {
        // The event is logged before the SDK starts; once it is posted it must have gained a
        // device UUID and a session UUID.
        BCEvent event = new BCEvent();
        event.setEventID("E1");
        BCEventManager.getInstance().logEvent(event, BCEventManager.BCEventPriority.BC_EVENT_PRIORITY_HIGH);
        start();
        ValteNorSDK.didEnterForeground();
        assertTrue(until(() -> api.requests().contains("POST events")));
        assertTrue(event.getDeviceUUID() != null && event.getSessionUUID() != null);
    }

    /** A beacon without categories matches no category filter, and filtering goes on. */
    @Test
    public void aBeaconWithoutCategoriesMatchesNoCategoryFilter() {
        BCEventFilterContext context = new BCEventFilterContext();
        // A fresh BCBeaconInternal has no categories, so the category filter must return an empty
        // list rather than fail.
        context.setBeaconsToFilter(Collections.singletonList(new BCBeaconInternal()));
        assertTrue(BCEventFilter.filterByCategoriesWithCustomValueKeys(Collections.singletonList("zone")).filterBeaconsForEvent(context).isEmpty());
    }

    @Test
    public void zoneMonitorReportsEnterDwellAndExit() throws Exception {
        // The site sets bc_lobby_dwelltime to 1, and the beacon's category sets zone to "Lobby".
        // The callbacks must report the zone in lower case, as "lobby".
        api.put("sites/S1", "{\"site\":{\"id\":\"S1\",\"name\":\"Shop\",\"customValues\":[{\"id\":\"CV2\",\"key\":\"bc_lobby_dwelltime\",\"value\":\"1\"}]}}");
        cloudBeacon(1, ",\"categories\":[{\"id\":\"C1\",\"name\":\"Zones\",\"customValues\":[{\"id\":\"CV3\",\"key\":\"zone\",\"value\":\"Lobby\"}]}]");
        zoneCallback = (BCZoneMonitorCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BCZoneMonitorCallback.class}, (proxy, method, args) -> {
                    // Only calls whose first argument is a zone are recorded, and ranging calls
                    // are skipped, so calls holds just the zone transitions.
                    if (args != null && args[0] instanceof BCZone && !method.getName().equals("didRangeBeacons")) calls.add(method.getName() + " " + ((BCZone) args[0]).getIdentifier());
                    // hashCode returns 1 because the SDK stores the callback under a key; every
                    // other method returns null.
                    return method.getDeclaringClass() == Object.class && method.getName().equals("hashCode") ? 1 : null;
                });
        monitor = new BCZoneMonitor(zoneCallback, Collections.singletonList("zone"));
        monitor.startMonitoringZones();
        System.gc(); // the service holds its callbacks under weakly held keys
        start();
        Advert one = beacon(1);

        // Adverts are sent only until the dwell call arrives. The next until sends none, so the
        // beacon ages out and exits.
        assertTrue(until(() -> calls.contains("didDwellInZone lobby"), one));
        assertTrue(until(() -> calls.contains("didExitZone lobby")));
        // The zone must be entered, then dwelt in, then exited, once each and in that order.
        assertEquals(Arrays.asList("didEnterZone lobby", "didDwellInZone lobby", "didExitZone lobby"), calls);
    }

    @Test
    public void lassoReportsEnterAndExitAndItsDataRequestReachesTheBeacon() throws Exception {
        // The cloud record's address matches the peer, 65536 is 1 << 16, and the lasso key is
        // "lasso" with a redemption radius of 3.
        cloudBeacon(3, ",\"bluetoothAddress\":\"AABBCCDDEE03\",\"featureBitmask\":65536,\"categories\":[],\"customValues\":["
                + "{\"id\":\"CV4\",\"key\":\"lasso\",\"value\":\"offer\"},{\"id\":\"CV5\",\"key\":\"LassoRedemptionRadius\",\"value\":\"3\"}]");
        final StandInBeacon peer = new StandInBeacon("AA:BB:CC:DD:EE:03", "status-of-beacon".getBytes());
        final byte[] request = "redeem offer".getBytes();
        // The proxy approves every redemption and supplies the request bytes that the GATT write
        // must deliver to the peer.
        lassoCallback = (BCLassoManagerCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BCLassoManagerCallback.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return method.getName().equals("hashCode") ? 1 : null;
                    if (!method.getName().equals("didRangeLasso")) calls.add(method.getName());
                    return method.getName().equals("shouldBeginRedemptionRequest") ? Boolean.TRUE
                            : method.getName().equals("getDataRequestForLasso") ? ByteBuffer.wrap(request) : null;
                });
        start();
        lassos = new BCLassoManager();
        lassos.registerLassoManagerCallback(lassoCallback);
        lassos.addLassoKeys(Collections.singletonList("lasso"));
        lassos.setEnabled(true);
        Advert advert = () -> {
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
                cb.onLeScan(peer.device, -65, ScanTest.iBeacon(UUID, 1, 3));
        };

        assertTrue(until(() -> calls.contains("didLassoResponse"), advert));
        assertArrayEquals(request, peer.requests.get(0));
        // With no more adverts fed, the beacon drops out and the lasso is exited.
        assertTrue(until(() -> calls.contains("didExitLasso")));
        // The full sequence runs enter, ask, build the request, response and exit, with ranging
        // calls left out.
        assertEquals(Arrays.asList("didEnterLasso", "shouldBeginRedemptionRequest", "getDataRequestForLasso", "didLassoResponse", "didExitLasso"), calls);
    }
}
