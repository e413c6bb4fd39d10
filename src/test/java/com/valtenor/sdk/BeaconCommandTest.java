package com.valtenor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import app.beacon.ServiceLocator;

import com.valtenor.stubs.ApiServer;
import com.valtenor.stubs.StandInBeacon;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Beacon commands over GATT, each against the stand-in beacon, to its callback. */
@RunWith(RobolectricTestRunner.class)
public class BeaconCommandTest {
    /**
     * ADDRESS is the peer's address without colons, which is the form the cache lookups and API
     * records use. The peer itself is built with the colon form.
     */
    static final String TOKEN = "token-1", ADDRESS = "AABBCCDDEE01";
    static final byte[] STATUS = "status-of-beacon".getBytes();
    ApiServer api;
    StandInBeacon peer;
    /**
     * Thread-safe, so a proxy can append from whatever thread the SDK calls back on while await
     * scans the list.
     */
    final List<Object> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The token's app is registered before the SDK starts, so the start-up lookup for TOKEN
        // gets an answer.
        api = new ApiServer().start().addApp(TOKEN, "{\"id\":\"app-1\",\"name\":\"Demo\"}");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        ValteNorSDK.setOptions(Collections.singletonMap(ValteNorSDK.BC_OPTION_API_BASE_URL, api.baseUrl()));
        ValteNorSDK.startPurringWithAppToken(app, TOKEN);
        StartTest.runService(app);
        peer = new StandInBeacon("AA:BB:CC:DD:EE:01", STATUS);
    }

    @After
    public void tearDown() {
        // Each test starts both the SDK and the server again, so both are stopped here.
        ValteNorSDK.stopPurring();
        api.stop();
    }

    /** Records each call on the callback: its name, then its arguments. */
    @SuppressWarnings("unchecked")
    <T> T record(Class<T> type) {
        // Calls declared on Object are answered without recording: equals by identity, hashCode as
        // 1, anything else as "callback". This lets the SDK hash or compare the proxy without
        // adding noise to events.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? 1 : "callback";
            events.add(m.getName());
            // Arguments are flattened after the name, so a callback's first argument sits right
            // after its name in events.
            if (args != null) events.addAll(Arrays.asList(args));
            return null;
        });
    }

    /** Runs the main looper until the callback named has been called; returns its first argument. */
    Object await(String name) throws InterruptedException {
        // The loop runs at most 3000 rounds, each adding 20 ms of looper time and 20 ms of real
        // sleep. That gives delayed main-thread posts and background work about a minute to
        // produce the call.
        for (int i = 0; i < 3000 && !events.contains(name); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(name + " not called: " + events, events.contains(name));
        // indexOf finds the first call of that name, which is why tests clear events between
        // phases. A callback with no arguments that is also the last entry gives null.
        int at = events.indexOf(name);
        return at + 1 < events.size() ? events.get(at + 1) : null;
    }

    /** The beacon advertises (as the scanner hands its decoded frame on) and is synced from the API. */
    BCBeaconInternal discover(int featureBitmask) throws InterruptedException {
        String beacon = "{\"beacon\":{\"id\":\"B1\",\"bluetoothAddress\":\"" + ADDRESS + "\",\"featureBitmask\":" + featureBitmask + "}}";
        // The same record is served under both the id path and the address path, so a lookup by
        // either one finds featureBitmask.
        api.put("beacons/B1", beacon).put("beacons/" + ADDRESS, beacon);
        // The first advert creates the cache entry under ADDRESS, and the lookup on the next line
        // needs that entry.
        advertise(Collections.singletonMap("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY"));
        ServiceLocator.getInstance().getBeaconCache().getBeaconByBluetoothAddress(ADDRESS).refreshBeacon(record(BCBeaconCallback.class));
        await("onDidRefreshBeacon");
        // Cleared so the refresh's own events can't satisfy a later await.
        events.clear();
        // A second advert after the sync gives the entry a fresh timestamp before the test issues
        // its command.
        advertise(Collections.singletonMap("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY"));
        return ServiceLocator.getInstance().getBeaconCache().getBeaconByBluetoothAddress(ADDRESS);
    }

    void advertise(Map<String, String> frame) {
        // The frame is copied because callers pass an immutable singletonMap. Each advert adds the
        // address and the current time, and reports an RSSI of -60.
        Map<String, String> ad = new HashMap<>(frame);
        ad.put("BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY", ADDRESS);
        ad.put("BC_AD_DATA_TIMESTAMP_NAME_KEY", Long.toString(System.currentTimeMillis()));
        ServiceLocator.getInstance().getBeaconCache().onBluetoothDeviceDiscovered(peer.device, ad, -60, "scan-1");
    }

    void assertCompleted() throws InterruptedException {
        BCError error = (BCError) await("onDidComplete");
        // A status code of 0 is the success that every command test expects. The error's message
        // becomes the failure text.
        assertEquals(error.getMessage(), 0, error.getStatusCode());
    }

    /**
     * NO_WRAP keeps the base64 on one line so it can sit inside a JSON string or a query
     * parameter.
     */
    static String b64(byte[] bytes) { return Base64.encodeToString(bytes, Base64.NO_WRAP); }

    @Test
    public void legacySettingsUpdateWritesTheLatestVersionInThreeLines() throws Exception {
        BCBeaconInternal beacon = discover(1 << 10);
        // Version 7 carries the UUID, major 1, minor 2, loudness level 5, target speed 100 and
        // mode 3.
        api.put("beacons/B1/versions/latest", "{\"version\":{\"version\":7,\"proximityUUID\":\"11223344-5566-7788-99AA-BBCCDDEEFF00\",\"major\":1,"
                + "\"minor\":2,\"beaconLoudness\":{\"level\":5},\"targetSpeed\":{\"milliseconds\":100},\"beaconMode\":{\"id\":3}}}");
        beacon.updateSettingsInBeacon(beacon, record(BCBeaconCommandCallback.class));
        assertCompleted();
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99, (byte) 0xAA, (byte) 0xBB,
                (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF, 0}, peer.versionLines[1]);
        assertArrayEquals(new byte[] {7}, peer.versionLines[2]);
        assertEquals(5, peer.versionLines[0][0]);
        assertTrue(api.requests().contains("PUT beacons/B1/versions/7/confirm"));

        // A latest version without loudness, target speed or mode fails the next update at line 1.
        events.clear();
        // Version 8 lacks loudness, target speed and mode. The only other changes are the new
        // version number and the missing UUID.
        api.put("beacons/B1/versions/latest", "{\"version\":{\"version\":8,\"major\":1,\"minor\":2}}");
        advertise(Collections.singletonMap("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY"));
        beacon.updateSettingsInBeacon(beacon, record(BCBeaconCommandCallback.class));
        assertNotEquals(0, ((BCError) await("onDidComplete")).getStatusCode());
        // "Writing 1..." is an argument of a recorded callback, and it lands in events because
        // arguments are flattened.
        assertTrue(events.contains("Writing 1..."));
    }

    @Test
    public void settingsUpdateWritesTheApiSettingsAndConfirmsWithTheBeaconsProof() throws Exception {
        // The two settings tests differ only in this bitmask and in the API paths that are
        // answered.
        BCBeaconInternal beacon = discover(1 << 11 | 1 << 25);
        byte[] settings = "the settings of the beacon, version 8".getBytes();
        api.put("beacons/B1/versions/latest/settings", "{\"settings\":\"" + b64(settings) + "\"}");
        beacon.updateSettingsInBeacon(beacon, record(BCBeaconCommandCallback.class));
        assertCompleted();
        // Only the first settings.length bytes are compared, since the peer's buffer may be
        // longer. The MD5 proof below is taken over the whole buffer.
        assertArrayEquals(settings, Arrays.copyOf(peer.settings.toByteArray(), settings.length));
        byte[] proof = MessageDigest.getInstance("MD5").digest(peer.settings.toByteArray());
        // Base64 can contain '+', '/' and '=', so the proof is URI-encoded before it is matched
        // against the logged query.
        assertTrue(api.requests().contains("PUT beacons/B1/versions/confirm?status=" + Uri.encode(b64(proof))));
    }

    @Test
    public void firmwareUpdateStreamsTheWholeFileAndConfirmsTheStatusTheBeaconAdvertisesAfter() throws Exception {
        BCBeaconInternal beacon = discover(1 << 15);
        // The file is 40 + 96 * 130 + 50 = 12570 bytes. Filling it with i * 7, cut to a byte,
        // makes a block written out of place show up in the final compare.
        byte[] file = new byte[40 + 96 * 130 + 50];
        for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 7);
        // Sixty-four bytes of 9; the peer's iv must end up as the first 16 of them.
        byte[] future = new byte[64];
        Arrays.fill(future, (byte) 9);
        api.putFile("beacons/B1/firmware/latest/hex", file, 40)
                .put("beacons/B1/versions/latest/futuresettings", "{\"settings\":\"" + b64(future) + "\"}");
        peer.lose = 129; // block 0x0081: the beacon asks for it again, and the stream goes on from there
        beacon.updateFirmwareInBeacon(beacon, record(BCBeaconCommandCallback.class));
        // This waits up to about a minute for the peer to report its dfu state, because the status
        // advert only counts after that.
        for (int i = 0; i < 3000 && !peer.dfu; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        Map<String, String> status = new HashMap<>();
        status.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY");
        status.put("BC_AD_DATA_ENCRYPTED_STATUS_KEY", "00112233445566778899AABBCCDDEEFF");
        // These 75 rounds run about 1.5 s of looper time before the peer advertises its new
        // status.
        for (int i = 0; i < 75; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        advertise(status);
        assertCompleted();
        assertArrayEquals(file, peer.firmware());
        assertArrayEquals(Arrays.copyOf(future, 16), peer.iv);
        assertTrue(api.requests().contains("PUT beacons/B1/versions/confirm?status=ABEiM0RVZneImaq7zN3u%2Fw%3D%3D"));
    }

    @Test
    public void shutdownEndsWhenTheBeaconReportsItDone() throws Exception {
        BCBeaconInternal beacon = discover(1 << 28);
        beacon.shutdownInBeacon(beacon, record(BCBeaconCommandCallback.class));
        assertCompleted();
        assertTrue(peer.shutdown);
    }

    @Test
    public void dataRequestGetsTheWholeAnswerOfEachPart() throws Exception {
        BCBeaconInternal beacon = discover(1 << 16);
        byte[] request = "a request to the beacon, forty bytes long".getBytes();
        beacon.requestDataArrayFromBeaconEndpoint(null, Collections.singletonList(ByteBuffer.wrap(request)), record(BCBeaconCommandCallback.class));
        assertCompleted();
        assertArrayEquals(request, peer.requests.get(0));
        assertArrayEquals(request, ((ByteBuffer) ((List<?>) await("onDidResponseData")).get(0)).array());
    }

    @Test
    public void bufferTransportStreamsTheBuffer() throws Exception {
        // A bitmask of 0: the buffer transport is expected to work with no feature bits set.
        BCBeaconInternal beacon = discover(0);
        byte[] buffer = "a buffer transported to the beacon in 16-byte packets".getBytes();
        beacon.transportDataArrayForBeacon(ByteBuffer.wrap(buffer), record(BCBeaconCommandCallback.class));
        assertCompleted();
        // peer.gravy must hold the whole buffer in order, with nothing lost or repeated.
        assertArrayEquals(buffer, peer.gravy.toByteArray());
    }
}
