// Example app (runs under Robolectric): does an app's part only. It starts the REST API stand-in
// holding one app and its token, sets the API base URL option, starts the SDK with that token,
// lets Robolectric run the service the SDK asked for, prints the status and token verification;
// then the same with a wrong token; then stops the SDK and prints the stopped status.
// Run: mvn -B -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
package com.valtenor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valtenor.sdk.ValteNorSDK;
import com.valtenor.sdk.ValteNorSDKService;
import com.valtenor.stubs.ApiServer;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * Static so that deliverStops can destroy the service built in purr.
     */
    static ServiceController<ValteNorSDKService> service;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer api = new ApiServer().start().addApp("demo-token", "{\"id\":\"app-1\",\"name\":\"Demo app\"}");

        purr(app, api, "demo-token");
        // Stopped before the second start, so that run begins from scratch.
        ValteNorSDK.stopPurring();
        deliverStops(app);
        purr(app, api, "wrong-token");
        ValteNorSDK.stopPurring();
        deliverStops(app);
        System.out.println("after stopPurring: " + ValteNorSDK.getStatus());
        api.stop();
    }

    static void purr(Application app, ApiServer api, String token) throws InterruptedException {
        // Set before each start so that the SDK talks to the local ApiServer.
        ValteNorSDK.setOptions(Collections.singletonMap(ValteNorSDK.BC_OPTION_API_BASE_URL, api.baseUrl()));
        ValteNorSDK.startPurringWithAppToken(app, token);

        // Robolectric records service starts; here they are handed to the service, as Android would.
        service = Robolectric.buildService(ValteNorSDKService.class).create();
        // Drains every recorded start. startCommand(0, 1) passes flags 0 and start id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) service.withIntent(intent).startCommand(0, 1);
        // Waits at most 100 × 50 ms = 5 s. Idling the main looper runs whatever the SDK posted
        // there.
        for (int i = 0; i < 100 && ValteNorSDK.getAppTokenVerificationStatus()
                == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A rejected token makes the SDK ask to stop its service; that stop is applied here.
        deliverStops(app);

        System.out.println("token " + token + ": " + ValteNorSDK.getStatus() + ", " + ValteNorSDK.getAppTokenVerificationStatus()
                + " (network " + ValteNorSDK.isNetworkReachable(app) + ", location " + ValteNorSDK.isLocationAuthorized(app)
                + ", bluetooth " + ValteNorSDK.isBluetoothEnabled() + ", app " + (ValteNorSDK.getCurrentApp() == null ? null : ValteNorSDK.getCurrentApp().getName()) + ")");
    }

    /** Android destroys a service that was asked to stop (the SDK asks on stopPurring and on a 401); Robolectric only records it. */
    static void deliverStops(Application app) {
        while (shadowOf(app).getNextStoppedService() != null) {
            // Several recorded stops destroy the one service only once.
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
    }
}
