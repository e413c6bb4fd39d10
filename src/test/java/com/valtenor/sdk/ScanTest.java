package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.provider.Settings;

import com.valtenor.stubs.ApiServer;

import java.util.ArrayList;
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

/** Jobs 6-9: scanning and ranging, the external scan feed, region monitoring, sites and micro-location. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    static final String TOKEN = "token-1", VALTENOR_UUID = "61687109-905F-4436-91F8-E602F514C96D";
    static final String UID = "61687109E602F514C96D000000000002", OTHER_UUID = "11111111-2222-3333-4444-555555555555";
    ApiServer api;
    Application app;
    final BCBeaconManager manager = new BCBeaconManager();
    final List<BCBeacon> ranged = new CopyOnWriteArrayList<>();
    final List<String> entered = new CopyOnWriteArrayList<>(), exited = new CopyOnWriteArrayList<>(), sites = new CopyOnWriteArrayList<>();
    final BCBeaconManagerCallback callback = new BCBeaconManagerCallback() {
        @Override public void didRangeBeacons(List<BCBeacon> beacons) { ranged.clear(); ranged.addAll(beacons); }
        @Override public void didEnterBeacons(List<BCBeacon> beacons) { for (BCBeacon b : beacons) entered.add(b.getSerialNumber()); }
        @Override public void didExitBeacons(List<BCBeacon> beacons) { for (BCBeacon b : beacons) exited.add(b.getSerialNumber()); }
        @Override public void didEnterSite(BCSite site) { sites.add("enter " + site.getSiteID()); }
        @Override public void didExitSite(BCSite site) { sites.add("exit " + site.getSiteID()); }
    };

    @Before
    public void setUp() throws Exception {
        api = new ApiServer().start().addApp(TOKEN, "{\"id\":\"app-1\",\"name\":\"Demo\"}");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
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
        api.put(path, "{\"pagination\":{\"page\":1,\"pageCount\":1,\"perPage\":25,\"objectCount\":1},\"beacons\":[{" + fields
                + ",\"measuredPowerAt1Meter\":-59,\"createdAt\":\"2020-01-01T00:00:00Z\",\"networkAccess\":{\"ownership\":{\"id\":1}}}]}");
    }

    /** Starts the SDK in the foreground, with short scan cycles. */
    void start(String... options) throws InterruptedException {
        Map<String, String> map = new HashMap<>();
        map.put(ValteNorSDK.BC_OPTION_API_BASE_URL, api.baseUrl());
        map.put("BC_OPTION_SCAN_TIME", "1000");
        map.put("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY", "500");
        for (int i = 0; i < options.length; i += 2) map.put(options[i], options[i + 1]);
        ValteNorSDK.setOptions(map);
        ValteNorSDK.didEnterForeground();
        ValteNorSDK.startPurringWithAppToken(app, TOKEN);
        StartTest.runService(app);
    }

    /** An advertisement heard from a device, fed in by the test. */
    interface Advert { void send() throws Exception; }

    /** The radio hears bytes from address: through the LE scan callbacks the scanner registered. */
    static Advert radio(String address, byte[] bytes) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        return () -> {
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                cb.onLeScan(device, -65, bytes);
            }
        };
    }

    /** Feeds the adverts every 100 ms until the condition holds (false after 30 s). */
    static boolean until(BooleanSupplier condition, Advert... adverts) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            for (Advert advert : adverts) advert.send();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    static byte[] iBeacon(String uuid, int major, int minor) {
        java.util.UUID u = java.util.UUID.fromString(uuid);
        return java.nio.ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
    }

    static byte[] eddystoneUid(String uid, int txPower) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(31).put(new byte[]{2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE, 23, 0x16, (byte) 0xAA, (byte) 0xFE, 0, (byte) txPower});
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
            assertEquals(-65, (int) beacon.getRSSI());
            assertEquals(1.995, beacon.getAccuracy(), 0.001);
            assertEquals(BCBeacon.BCProximity.BC_PROXIMITY_NEAR, beacon.getProximity());
        }
        assertTrue(entered.contains("SN1") && entered.contains("SN2"));

        assertTrue(until(() -> exited.contains("SN2"), a));
        assertFalse(exited.contains("SN1"));
    }
}
