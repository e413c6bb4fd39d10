package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.provider.Settings;

import app.beacon.BeaconListUtils;
import com.valtenor.stubs.ApiServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Scanning and ranging, the external scan feed, region monitoring, sites and micro-location. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    static final String TOKEN = "token-1", VALTENOR_UUID = "61687109-905F-4436-91F8-E602F514C96D";
    /**
     * UID is 32 hex digits, which makes 16 bytes. setUp serves its first 20 digits as the region's
     * namespaceID, and eddystoneUid writes all 16 bytes.
     */
    static final String UID = "61687109E602F514C96D000000000002", OTHER_UUID = "11111111-2222-3333-4444-555555555555";
    ApiServer api;
    Application context;
    /**
     * A fresh manager for each test instance, with callback registered in setUp before the SDK
     * starts.
     */
    final BCBeaconManager manager = new BCBeaconManager();
    final List<BCBeacon> ranged = new CopyOnWriteArrayList<>();
    /**
     * These lists record serial numbers and site transitions in order, and are thread-safe for
     * callbacks that arrive off the test thread.
     */
    final List<String> entered = new CopyOnWriteArrayList<>(), exited = new CopyOnWriteArrayList<>(), sites = new CopyOnWriteArrayList<>();
    final AtomicInteger rangings = new AtomicInteger();
    final BCBeaconManagerCallback callback = new BCBeaconManagerCallback() {
        // ranged is replaced on every ranging, so it always holds the latest result; rangings
        // counts how many there have been.
        @Override public void didRangeBeacons(List<BCBeacon> beacons) { rangings.incrementAndGet(); ranged.clear(); ranged.addAll(beacons); }
        @Override public void didEnterBeacons(List<BCBeacon> beacons) { for (BCBeacon b : beacons) entered.add(b.getSerialNumber()); }
        @Override public void didExitBeacons(List<BCBeacon> beacons) { for (BCBeacon b : beacons) exited.add(b.getSerialNumber()); }
        @Override public void didEnterSite(BCSite site) { sites.add("enter " + site.getSiteID()); }
        @Override public void didExitSite(BCSite site) { sites.add("exit " + site.getSiteID()); }
        @Override public void didDetermineState(BCSite.BCSiteState state, BCSite site) { sites.add(state + " " + site.getSiteID()); }
    };

    @Before
    public void setUp() throws Exception {
        // The region gives both a proximity UUID and an Eddystone namespace, so iBeacon and
        // Eddystone frames can both pass.
        api = new ApiServer().start().addApp(TOKEN, "{\"id\":\"app-1\",\"name\":\"Demo\"}").put("apps/" + TOKEN + "/beaconRegions/R1",
                "{\"beaconRegion\":{\"regionIdentifier\":\"com.valtenor.ValteNor\",\"proximityUUID\":\"" + VALTENOR_UUID + "\",\"namespaceID\":\"" + UID.substring(0, 20) + "\"}}");
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager.registerCallback(callback);
    }

    @After
    public void tearDown() {
        ValteNorSDK.stopPurring();
        api.stop();
    }

    /** The cloud's record of a beacon, answered to the SDK's nearby lookup at path. */
    void cloudBeacon(String path, String fields) {
        // fields opens the beacon object and must not end with a comma; the measured power of -59
        // and the ownership fields are added after it.
        api.put(path, "{\"pagination\":{\"page\":1,\"pageCount\":1,\"perPage\":25,\"objectCount\":1},\"beacons\":[{" + fields
                + ",\"measuredPowerAt1Meter\":-59,\"createdAt\":\"2020-01-01T00:00:00Z\",\"networkAccess\":{\"ownership\":{\"id\":1}}}]}");
    }

    /** Starts the SDK in the foreground, with short scan cycles in every state. */
    void start(String... options) throws InterruptedException {
        Map<String, String> map = new HashMap<>();
        map.put(ValteNorSDK.BC_OPTION_API_BASE_URL, api.baseUrl());
        map.put("BC_OPTION_SCAN_TIME", "1000");
        map.put("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY", "500");
        map.put(ValteNorSDK.BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY, "false");
        // Extra options come as key/value pairs, so their count must be even. They can override
        // the defaults set above, as the test with 8000 ms between scans does.
        for (int i = 0; i < options.length; i += 2) map.put(options[i], options[i + 1]);
        ValteNorSDK.setOptions(map);
        ValteNorSDK.didEnterForeground();
        ValteNorSDK.startPurringWithAppToken(context, TOKEN);
        StartTest.runService(context);
    }

    /** An advertisement heard from a device, fed in by the test. */
    interface Advert { void send() throws Exception; }

    /** The radio hears bytes from address: through the LE scan callbacks the scanner registered. */
    static Advert radio(String address, byte[] bytes) {
        // The device is resolved once, and the returned Advert sends the same bytes from it on
        // every call.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        return () -> {
            // The callback list is copied first so the scanner can register or drop callbacks
            // while this loop runs. Every advert arrives with an RSSI of -65.
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                cb.onLeScan(device, -65, bytes);
            }
        };
    }

    /** The app's own scanner hears bytes from address and hands them to ValteNorSDK.onBLEScanResult. */
    static Advert external(String address, byte[] bytes) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Sent with an RSSI of -70 and the frame as a hex string, taking the external path into
        // the same pipeline.
        return () -> ValteNorSDK.onBLEScanResult(device, null, -70, app.beacon.HexUtils.toHexString(bytes, false));
    }

    /** Feeds the adverts every 100 ms until the condition holds (false after 30 s). */
    static boolean until(BooleanSupplier condition, Advert... adverts) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            for (Advert advert : adverts) advert.send();
            Thread.sleep(100);
            // idle() runs the tasks that are due without moving the looper clock forward.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    static byte[] iBeacon(String uuid, int major, int minor) {
        java.util.UUID u = java.util.UUID.fromString(uuid);
        // A flags structure (2, 1, 6) comes first. Then a 26-byte manufacturer-specific structure
        // (type 0xFF) holds a two-byte company identifier, type 2 and length 0x15, then the 16
        // UUID bytes, big-endian major and minor, and a tx power of -59. That is 9 + 16 + 2 + 2 +
        // 1 = 30 bytes.
        return java.nio.ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
    }

    static byte[] eddystoneUid(String uid, int txPower) {
        // Flags, then the complete 16-bit service list holding 0xFEAA, then 23 bytes of service
        // data: type 0x16, 0xFEAA, frame type 0 and tx power. The cast keeps two's complement, so
        // -18 is stored as 0xEE.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(31).put(new byte[]{2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE, 23, 0x16, (byte) 0xAA, (byte) 0xFE, 0, (byte) txPower});
        // Two hex digits become one byte, so the 32-digit UID fills 16 bytes; two zero bytes pad
        // the total to 31.
        for (int i = 0; i < 32; i += 2) b.put((byte) Integer.parseInt(uid.substring(i, i + 2), 16));
        return b.put(new byte[]{0, 0}).array();
    }

    @Test
    public void rangesIBeaconAndEddystoneAndReportsEnterThenExit() throws Exception {
        cloudBeacon("beacons/nearby", "\"id\":\"B1\",\"serialNumber\":\"SN1\",\"proximityUUID\":\"" + VALTENOR_UUID + "\",\"major\":1,\"minor\":2");
        cloudBeacon("beacons/" + UID + "/nearby", "\"id\":\"B2\",\"serialNumber\":\"SN2\",\"eddystone\":{\"uid\":\"" + UID + "\"}");
        start();
        Advert a = radio("00:11:22:33:44:01", iBeacon(VALTENOR_UUID, 1, 2)), b = radio("00:11:22:33:44:02", eddystoneUid(UID, -18));

        assertTrue(until(() -> ranged.size() == 2 && entered.size() == 2, a, b));
        for (BCBeacon beacon : ranged) {
            // Both beacons, iBeacon and Eddystone alike, must come out with the same RSSI,
            // accuracy and proximity.
            assertEquals(-65, (int) beacon.getRSSI());
            assertEquals(1.995, beacon.getAccuracy(), 0.001);
            assertEquals(BCBeacon.BCProximity.BC_PROXIMITY_NEAR, beacon.getProximity());
        }
        assertTrue(entered.contains("SN1") && entered.contains("SN2"));

        // Only a is still fed, so b ages out and exits while a stays.
        assertTrue(until(() -> exited.contains("SN2"), a));
        assertFalse(exited.contains("SN1"));
    }

    @Test
    public void accuracySortDescendingPutsUnknownFirstThenTheFarthest() {
        List<BCBeacon> beacons = new ArrayList<>();
        // With accuracies 0.5, -1 and 2 and descending order, the unknown -1 must come first, then
        // 2, then 0.5.
        for (double accuracy : new double[] {0.5, -1, 2}) {
            BCBeaconInternal beacon = new BCBeaconInternal();
            beacon.setAccuracy(accuracy);
            beacons.add(beacon);
        }
        BeaconListUtils.sortByAccuracy(beacons, false);
        assertEquals("[-1.0, 2.0, 0.5]", beacons.stream().map(BCBeacon::getAccuracy).collect(Collectors.toList()).toString());
    }

    @Test
    public void externalScanResultsReachTheSamePipeline() throws Exception {
        cloudBeacon("beacons/nearby", "\"id\":\"B1\",\"serialNumber\":\"SN1\",\"proximityUUID\":\"" + VALTENOR_UUID + "\",\"major\":1,\"minor\":2");
        start();
        assertTrue(until(() -> ranged.size() == 1 && entered.contains("SN1"), external("00:11:22:33:44:01", iBeacon(VALTENOR_UUID, 1, 2))));
        assertEquals(-70, (int) ranged.get(0).getRSSI());
        // At an RSSI of -70 the beacon counts as FAR, where the -65 from radio gave NEAR.
        assertEquals(BCBeacon.BCProximity.BC_PROXIMITY_FAR, ranged.get(0).getProximity());
    }

    @Test
    public void aMonitoredRegionOnlyLetsItsBeaconsThrough() throws Exception {
        // The stranger below uses the same major and minor under another UUID, so only the UUID
        // separates it from SN3.
        cloudBeacon("beacons/nearby", "\"id\":\"B3\",\"serialNumber\":\"SN3\",\"proximityUUID\":\"" + OTHER_UUID + "\",\"major\":7,\"minor\":8");
        start();
        BCBeaconRegion region = new BCBeaconRegion(OTHER_UUID, "app.region");
        manager.startMonitoringBeaconRegion(region);
        assertEquals("app.region", manager.getMonitoredBeaconRegions().get(0).getIdentifier());

        String stranger = "22222222-3333-4444-5555-666666666666";
        assertTrue(until(() -> ranged.size() == 1 && entered.contains("SN3"),
                radio("00:11:22:33:44:03", iBeacon(OTHER_UUID, 7, 8)), radio("00:11:22:33:44:04", iBeacon(stranger, 7, 8))));
        assertEquals("SN3", ranged.get(0).getSerialNumber());
        assertEquals(1, entered.size());
        // The stranger must be dropped before any lookup, so its UUID never appears in a logged
        // request.
        for (String request : api.requests()) assertFalse(request.contains(stranger));

        manager.stopMonitoringBeaconRegion(region);
        assertTrue(manager.getMonitoredBeaconRegions().isEmpty());
    }

    @Test
    public void sitesFromTheApiAreEnteredAndExitedWithTheirStateAndUpdateTheMicroLocation() throws Exception {
        cloudBeacon("beacons/nearby", "\"id\":\"B1\",\"serialNumber\":\"SN1\",\"siteID\":\"S1\",\"proximityUUID\":\"" + VALTENOR_UUID + "\",\"major\":1,\"minor\":2");
        api.put("sites/S1", "{\"site\":{\"id\":\"S1\",\"name\":\"Shop\"}}");
        List<String> micro = new CopyOnWriteArrayList<>();
        BCMicroLocationManagerCallback microCallback = new BCMicroLocationManagerCallback() {
            public void onDidEnterSite(BCSite site) { micro.add("enter " + site.getSiteID()); }
            public void onDidExitSite(BCSite site) { micro.add("exit " + site.getSiteID()); }
            public void onDidUpdateMicroLocation(List<BCMicroLocation> locations) {
                BCMicroLocation last = locations.get(locations.size() - 1);
                List<BCBeacon> inShop = last.getBeaconsForSiteID().get("S1");
                if (!last.getSites().isEmpty() && inShop != null) micro.add("at " + last.getSites().get(0).getName() + " " + inShop.size());
            }
            public void onDidRangeBeaconsForSiteID(BCSite site, List<BCBeacon> beacons) {}
            public void onDidUpdateNearbySites(List<BCSite> nearbySites) {}
            public void didBeginVisitForBeaconsWithSerialNumbers(List<String> serialNumbers) {}
            public void didEndVisitForBeaconsWithSerialNumbers(List<String> serialNumbers) {}
        };
        BCMicroLocationManager.getInstance().startUpdatingMicroLocation(microCallback);
        start();
        // Ranging alone gives no fix, so getLocation must stay null.
        assertNull("no location before a fix", BCMicroLocationManager.getInstance().getLocation());

        Advert beacon = radio("00:11:22:33:44:01", iBeacon(VALTENOR_UUID, 1, 2));
        assertTrue(until(() -> sites.contains("enter S1") && micro.contains("at Shop 1"), beacon));
        assertTrue(micro.contains("enter S1"));
        BCSiteInternal shop = new BCSiteInternal();
        shop.setSiteID("S1");
        // A site with only its ID set is enough for a state request.
        manager.requestStateForSite(shop);
        assertTrue(until(() -> sites.contains("BC_SITE_STATE_INSIDE S1")));

        // With no adverts fed, the beacon ages out and the site is exited on both the manager and
        // micro-location callbacks.
        assertTrue(until(() -> sites.contains("exit S1") && micro.contains("exit S1")));
        BCMicroLocationManager.getInstance().stopUpdatingMicroLocation(microCallback);
    }

    /** Without the API, a beacon that keeps advertising keeps its fresh RSSI and is not exited. */
    @Test
    public void withoutTheApiAKnownBeaconKeepsBeingRanged() throws Exception {
        start(ValteNorSDK.BC_OPTION_USE_API, "false");
        Advert near = radio("00:11:22:33:44:01", iBeacon(VALTENOR_UUID, 1, 2));
        assertTrue(until(() -> entered.size() == 1, near));
        // The beacon is fed for 10 s, long enough for an exit if it went stale; none may come, and
        // ranged must still show the fresh RSSI of -65.
        long end = System.currentTimeMillis() + 10000;
        until(() -> !exited.isEmpty() || System.currentTimeMillis() > end, near);
        assertTrue(exited.isEmpty());
        assertEquals(-65, (int) ranged.get(0).getRSSI());
    }

    /** Between two scans the beacons of the last scan keep being ranged once a second. */
    @Test
    public void betweenScansTheLastScanKeepsBeingRanged() throws Exception {
        // With 8 s between scans, the 5 s window below lies mostly between scans, yet at least 4
        // rangings must happen, about one a second.
        start(ValteNorSDK.BC_OPTION_USE_API, "false", "BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY", "8000");
        assertTrue(until(() -> entered.size() == 1, radio("00:11:22:33:44:01", iBeacon(VALTENOR_UUID, 1, 2))));
        int before = rangings.get();
        long end = System.currentTimeMillis() + 5000;
        until(() -> System.currentTimeMillis() > end);
        assertTrue(rangings.get() - before >= 4);
        assertEquals(1, ranged.size());
    }

    /** A 15-byte name starting with "BC" is cut to 9 bytes, and the frame after it still parses. */
    @Test
    public void aLongBeaconNameIsCutAndTheFrameAfterItStillParses() {
        byte[] frame = eddystoneUid(UID, -18);
        // The name structure has length byte 16 and type 9, followed by 15 name bytes, so 2 + 15 =
        // 17 bytes come before the Eddystone frame.
        byte[] bytes = java.nio.ByteBuffer.allocate(17 + frame.length).put(new byte[]{16, 9}).put("BC1234567890123".getBytes()).put(frame).array();
        app.beacon.ScanRecord record = new app.beacon.ScanRecord(null, null, null, null, -60, bytes);
        assertEquals("BC1234567", record.getName());
        assertEquals("-18", app.beacon.EddystoneParser.parseServiceData(record.getServiceData()).get("BC_AD_DATA_TX_POWER_LEVEL_KEY"));
    }

    /** Block data sent in eleven fragments is joined in the order of their indices. */
    @Test
    public void blockDataInElevenFragmentsIsJoinedInIndexOrder() {
        BCBeaconInternal beacon = new BCBeaconInternal();
        // The indices run from 0 to 10, so a join ordered by the index strings would put "10"
        // after "1"; the expected "abcdefghijk" needs numeric order.
        for (int i = 0; i < 11; i++) {
            Map<String, String> fragment = new HashMap<>();
            fragment.put(BCBeaconUpdates.BC_BLOCK_DATA_IDENTIFIER_KEY, "7");
            fragment.put(BCBeaconUpdates.BC_BLOCK_DATA_COUNT_KEY, "11");
            fragment.put(BCBeaconUpdates.BC_BLOCK_DATA_INDEX_KEY, String.valueOf(i));
            fragment.put(BCBeaconUpdates.BC_BLOCK_DATA_KEY, String.valueOf((char) ('a' + i)));
            beacon.setAdData(fragment, BCBeaconUpdates.BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY);
        }
        assertEquals("abcdefghijk", beacon.getReassembledBlockData().get(0).get(BCBeaconUpdates.BC_BLOCK_DATA_KEY));
    }

    @Test
    public void eddystoneTxPowerIsSigned() {
        app.beacon.ScanRecord record = new app.beacon.ScanRecord(null, null, null, null, -60, eddystoneUid(UID, -18));
        // 0xEE must be read back as -18, not 238.
        assertEquals("-18", app.beacon.EddystoneParser.parseServiceData(record.getServiceData()).get("BC_AD_DATA_TX_POWER_LEVEL_KEY"));
    }

    /** Bluetooth going off stops the beacon command session, and coming back on starts it again. */
    @Test
    public void bluetoothComingBackOnRestartsTheCommandSession() throws Exception {
        start();
        // The intent carries the state; after each broadcast the command queue must be
        // disconnected for STATE_OFF and connected again for STATE_ON.
        for (int state : new int[] { BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON }) {
            context.sendBroadcast(new android.content.Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(state == BluetoothAdapter.STATE_ON, ServiceLocator.getInstance().getBeaconManager().commandQueue.isConnected());
        }
    }
}
