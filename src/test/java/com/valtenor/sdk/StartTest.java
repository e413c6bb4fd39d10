/*
 * Drives the SDK's lifecycle against a local ApiServer. Each test starts the SDK through start(),
 * which sets the API base URL option and calls startPurringWithAppToken. It then replays every
 * start intent Robolectric recorded into a newly created ValteNorSDKService and waits until token
 * verification leaves NOT_VERIFIED. setUp grants location permissions, sets high-accuracy location
 * mode and enables Bluetooth, so requirement checks pass unless a test changes one. tearDown stops
 * purring and the server. Several tests wait for the regions fetch that follows a verified start,
 * so its reply does not arrive during a later test.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.valtenor.sdk.ValteNorSDK.BCAppTokenVerificationStatus;
import com.valtenor.sdk.ValteNorSDK.BCStatus;
import com.valtenor.stubs.ApiServer;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Start, stop, options and credentials, status queries, foreground/background, boot restart. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The only token the server holds an app for; requests carrying any other token are answered
     * 401.
     */
    static final String TOKEN = "token-1";
    ApiServer api;
    Application app;

    @Before
    public void setUp() throws Exception {
        // addApp makes TOKEN accepted and makes GET apps/token-1 answer
        // {"app":{"id":"app-1","name":"Demo"}}, which is where getCurrentApp's name "Demo" comes
        // from.
        api = new ApiServer().start().addApp(TOKEN, "{\"id\":\"app-1\",\"name\":\"Demo\"}");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        ValteNorSDK.stopPurring();
        api.stop();
    }

    /** The app's part: base URL option, then the start; Robolectric then runs the service it asked for. */
    void start(String token) throws InterruptedException {
        ValteNorSDK.setOptions(Collections.singletonMap(ValteNorSDK.BC_OPTION_API_BASE_URL, api.baseUrl()));
        ValteNorSDK.startPurringWithAppToken(app, token);
        runService(app);
    }

    /** Runs the service with the start requests made so far and waits for the token verification. */
    static void runService(Application app) throws InterruptedException {
        ServiceController<ValteNorSDKService> service = Robolectric.buildService(ValteNorSDKService.class).create();
        // Robolectric records startService calls without running them, so each queued intent is
        // drained in order and passed to startCommand; the loop ends when getNextStartedService
        // returns null.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) service.withIntent(intent).startCommand(0, 1);
        // Verification needs the server's reply, so the status is polled instead of being read
        // once.
        await(() -> ValteNorSDK.getAppTokenVerificationStatus() != BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED);
    }

    /**
     * Polls up to 400 times at 50 ms, about 20 seconds, idling the main looper each round so
     * posted callbacks run; on timeout it returns quietly and leaves the failure to the next
     * assertion.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startVerifiesTokenAndPurrs() throws Exception {
        start(TOKEN);
        assertEquals(BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED, ValteNorSDK.getAppTokenVerificationStatus());
        assertEquals(BCStatus.BC_STATUS_PURRING, ValteNorSDK.getStatus());
        assertEquals("Demo", ValteNorSDK.getCurrentApp().getName());
        // The regions request for page 1 follows verification, so it is awaited before being
        // asserted.
        await(() -> api.requests().contains("GET apps/" + TOKEN + "/beaconRegions?page=1"));
        assertTrue(api.requests().contains("GET apps/" + TOKEN + "/beaconRegions?page=1"));
    }

    @Test
    public void stopTearsTheServiceDown() throws Exception {
        start(TOKEN);
        ValteNorSDK.stopPurring();
        assertEquals(BCStatus.BC_STATUS_STOPPED_PURRING, ValteNorSDK.getStatus());
        assertFalse(ValteNorSDKService.hasStarted());
        // A stop must clear the service's started flag and also issue a stopService for
        // ValteNorSDKService, which Robolectric records.
        assertEquals(ValteNorSDKService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void credentialsGiveTheAuthorizationHeaderAndATokenChangeClearsCaches() throws Exception {
        start(TOKEN);
        ValteNorSDK.setCredentialsWithUserName("key-1", "secret-1");
        BCAccountManager.getInstance().verifyCredentials(null);
        await(() -> api.requests().contains("GET account/verifycredentials"));
        // The header is "ValteNor " followed by Base64, without line wrapping, of
        // "token-1:key-1:secret-1"; the server takes the part before the first colon as the app
        // token.
        assertEquals("ValteNor " + Base64.encodeToString((TOKEN + ":key-1:secret-1").getBytes(), Base64.NO_WRAP), api.lastAuthorization());

        // The verified app is cached in the package-named preferences, and setting a different
        // token removes that entry.
        assertTrue(prefs().contains(BCAccountManager.BC_CACHED_DATA_APP_VERIFIED_APP));
        ValteNorSDK.setAppToken("token-2");
        assertFalse(prefs().contains(BCAccountManager.BC_CACHED_DATA_APP_VERIFIED_APP));
    }

    @Test
    public void statusNamesUnmetRequirementsAndInvalidTokens() throws Exception {
        // Checked before any start, when no token has been given yet.
        assertEquals(BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED, ValteNorSDK.getAppTokenVerificationStatus());
        // With Bluetooth off, the SDK still purrs but reports PURRING_WITH_ERRORS, while the
        // network and location checks still pass.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start(TOKEN);
        assertEquals(BCStatus.BC_STATUS_PURRING_WITH_ERRORS, ValteNorSDK.getStatus());
        assertFalse(ValteNorSDK.isBluetoothEnabled());
        assertTrue(ValteNorSDK.isNetworkReachable(app) && ValteNorSDK.isLocationAuthorized(app));

        ValteNorSDK.stopPurring();
        // The server answers GET apps/wrong-token with 401, which leads to INVALID and to no
        // current app.
        start("wrong-token");
        assertEquals(BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID, ValteNorSDK.getAppTokenVerificationStatus());
        assertEquals(null, ValteNorSDK.getCurrentApp());
    }

    @Test
    public void aHeldTokenAfterAnUnknownOneIsVerified() throws Exception {
        // An unknown token marks verification INVALID; after a stop, a start with the held token
        // must still reach VERIFIED and PURRING.
        start("tok-nobody");
        assertEquals(BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID, ValteNorSDK.getAppTokenVerificationStatus());
        ValteNorSDK.stopPurring();
        start(TOKEN);
        assertEquals(BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED, ValteNorSDK.getAppTokenVerificationStatus());
        assertEquals(BCStatus.BC_STATUS_PURRING, ValteNorSDK.getStatus());
        await(() -> api.requests().contains("GET apps/" + TOKEN + "/beaconRegions?page=1")); // the fetch that follows, as below
    }

    @Test
    public void foregroundAndBackgroundSwitchTheScanMode() throws Exception {
        start(TOKEN);
        ValteNorSDK.didEnterForeground();
        // Foreground sets application state 1. After entering the background, the main looper is
        // idled for 10 seconds of its clock so delayed work runs before background mode and state
        // 0 are checked.
        assertEquals(1, ValteNorSDKService.getValteNorBLEScanner().getApplicationState());
        ValteNorSDK.didEnterBackground();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(ValteNorSDKService.getValteNorBLEScanner().isInBackground());
        assertEquals(0, ValteNorSDKService.getValteNorBLEScanner().getApplicationState());
    }

    @Test
    public void bootRestartsTheSdkWithTheStoredTokenAndOptions() throws Exception {
        start(TOKEN);
        ValteNorSDK.stopPurring();
        // Drops the start intents of the first start, so runService replays only those the boot
        // receiver issues.
        shadowOf(app).clearStartedServices();
        // The receiver is called directly with BOOT_COMPLETED. The VERIFIED status that follows
        // shows it restarted from the token and base URL stored by the earlier start.
        new ValteNorSDKServiceReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        runService(app);
        assertEquals(BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED, ValteNorSDK.getAppTokenVerificationStatus());
        assertTrue(ValteNorSDKService.hasStarted());
        // the restarted SDK fetches its regions again; waited for so that no answer lands in the next test
        await(() -> Collections.frequency(api.requests(), "GET apps/" + TOKEN + "/beaconRegions?page=1") == 2);
    }

    /**
     * The private preferences file named after the package, where the cached verified app is
     * looked for.
     */
    android.content.SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }
}
