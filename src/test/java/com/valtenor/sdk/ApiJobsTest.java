package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.valtenor.stubs.ApiServer;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.beacon.GsonProvider;
import app.beacon.ServiceLocator;
import app.beacon.TimeZoneUtils;

/** Account and lookups, the BC*Api facades, and the background cache sync, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest {
    static final String TOKEN = "token-1";
    /**
     * Shared by every proxy that callback makes, so calls from all callbacks of a test come back
     * in arrival order.
     */
    final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
    ApiServer api;
    Application app;

    @Before
    public void setUp() throws Exception {
        api = new ApiServer().start().addApp(TOKEN, "{\"id\":\"app-1\",\"name\":\"Demo\"}")
                .put("account/verifycredentials", "{\"user\":{\"id\":\"u1\",\"userName\":\"ann\"}}")
                .put("teams/T1", "{\"team\":{\"id\":\"T1\",\"name\":\"Home\"}}")
                .put("beacons/B1", "{\"beacon\":{\"id\":\"B1\",\"name\":\"Door\",\"teamID\":\"T1\",\"siteID\":\"S1\",\"site\":{\"id\":\"S1\",\"name\":\"Shop\"},\"bluetoothAddress\":\"00:11:22:33:44:55\",\"networkAccess\":{\"permittedRoles\":[{\"id\":2}]}}}")
                .put("sites/S1", "{\"site\":{\"id\":\"S1\",\"name\":\"Shop\",\"teamID\":\"T1\",\"customValues\":[]}}")
                .put("apps/" + TOKEN + "/beaconRegions/R1", "{\"beaconRegion\":{\"id\":\"R1\",\"regionIdentifier\":\"Hall\",\"proximityUUID\":\"12345678-1234-1234-1234-123456789012\"}}");
        app = RuntimeEnvironment.getApplication();
        Map<String, String> options = new HashMap<>();
        options.put(ValteNorSDK.BC_OPTION_API_BASE_URL, api.baseUrl());
        // Turns on the background sync that fills the beacon, site and region caches checked in
        // backgroundSyncFillsBeaconSiteAndRegionCaches.
        options.put(ValteNorSDK.BC_OPTION_CACHE_ALL_BEACONS_FOR_APP, "true");
        ValteNorSDK.setOptions(options);
        ValteNorSDK.startPurringWithAppToken(app, TOKEN);
        StartTest.runService(app);
    }

    @After
    public void tearDown() {
        ValteNorSDK.stopPurring();
        api.stop();
    }

    /** A callback of the given type that queues each call as {method name, first argument}. */
    <T> T callback(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    // Object methods such as toString and hashCode are answered by the queue
                    // itself, so they never appear as calls.
                    if (method.getDeclaringClass() == Object.class) return method.invoke(calls, args);
                    // Only the first argument is kept; a call with no arguments records null.
                    calls.add(new Object[]{method.getName(), args == null ? null : args[0]});
                    return null;
                }));
    }

    /** The first argument of the next call named name; fails on an error call or after 10 s. */
    Object await(String name) throws InterruptedException {
        // Calls are taken strictly in order, so an unexpected call in between, such as
        // onDidFailWithError, fails the name check instead of being skipped.
        Object[] call = calls.poll(10, TimeUnit.SECONDS);
        assertNotNull("no " + name, call);
        // The message carries the received argument, so a failure shows the error object that came
        // instead.
        assertEquals(name + " " + call[1], name, call[0]);
        return call[1];
    }

    BCPerson logIn() throws InterruptedException {
        // Credentials are set before verifyCredentials, which sends them in the Authorization
        // header checked in the first test.
        ValteNorSDK.setCredentialsWithUserName("ann", "secret");
        BCAccountManager.getInstance().verifyCredentials(callback(BCAccountManagerCallback.class));
        return (BCPerson) await("onDidLogInPerson");
    }

    @Test
    public void verifyCredentialsLoadsLookupsAndLogsOff() throws Exception {
        api.put("platformtypes", "{\"platformTypes\":[{\"id\":1,\"name\":\"Android\"}]}")
                .put("siteaccesstypes", "{\"siteAccessTypes\":[{\"id\":2,\"name\":\"Public\"}]}")
                .put("beaconloudnesses", "{\"beaconLoudnesses\":[{\"id\":3,\"name\":\"Loud\"}]}")
                .put("targetspeeds", "{\"targetSpeeds\":[{\"id\":4,\"name\":\"Fast\"}]}")
                .put("beaconmodes", "{\"beaconModes\":[{\"id\":5,\"name\":\"Eddystone\"}]}");
        assertEquals("ann", logIn().getUserName());
        // The header is the scheme word, a space, and Base64 of token, user name and password
        // joined by colons: here token-1:ann:secret.
        assertEquals("ValteNor " + Base64.encodeToString((TOKEN + ":ann:secret").getBytes(), Base64.NO_WRAP), api.lastAuthorization());
        BCAccountManager account = BCAccountManager.getInstance();
        account.loadBeaconLoudnesses();
        account.loadTargetSpeeds();
        account.loadBeaconModes();
        // Polls up to 400 times 50 ms, 20 s in all; platform and site access types get no load
        // call here, so the test expects the login to fetch them.
        for (int i = 0; i < 400 && (account.getBeaconModes() == null || account.getTargetSpeeds() == null || account.getBeaconLoudnesses() == null
                || account.getSiteAccessTypes() == null || account.getPlatformTypes() == null); i++) Thread.sleep(50);
        assertEquals("Android", account.getPlatformTypes().get(0).getName());
        assertEquals("Public", account.getSiteAccessTypes().get(0).getName());
        assertEquals("Loud", account.getBeaconLoudnesses().get(0).getName());
        assertEquals("Fast", account.getTargetSpeeds().get(0).getName());
        assertEquals(5, account.getBeaconModes().get(0).getBeaconModeID());
        account.logOff(callback(BCAccountManagerCallback.class));
        await("onDidLogOff");
        assertFalse(account.isLoggedIn());
    }

    @Test
    public void facadesGetCreateUpdateAndDeleteInTheStore() throws Exception {
        BCPerson person = logIn();
        BCPersonCallback pcb = callback(BCPersonCallback.class);
        BCTeamCallback tcb = callback(BCTeamCallback.class);
        person.getTeams(false, pcb);
        // The team listed first is kept as home for the beacon update near the end.
        BCTeam home = (BCTeam) ((List<?>) await("onDidLoadTeams")).get(0);
        BCTeam team = new BCTeam();
        team.setName("Away");
        person.createTeam(team, pcb);
        team = (BCTeam) await("onDidCreateTeam");
        team.setName("Abroad");
        team.updateTeam(team, tcb);
        await("onDidUpdateTeam");
        assertTrue(api.get("teams/" + team.getTeamID()).contains("Abroad"));

        BCSiteInternal site = new BCSiteInternal();
        // A non-ASCII name checks that the request body keeps the é through to the stored JSON.
        site.setName("Caf\u00e9");
        site.setCustomValues(new BCCustomValue[0]);
        team.createSite(site, tcb);
        site = (BCSiteInternal) await("onDidCreateSite");
        team.getSites(false, tcb);
        assertEquals(site.getSiteID(), ((BCSiteApi) ((List<?>) await("onDidLoadSites")).get(0)).getSiteID());
        site.setName("Caf\u00e9 2");
        site.updateSite(site, callback(BCSiteCallback.class));
        await("onDidUpdateSite");
        assertTrue(api.get("sites/" + site.getSiteID()).contains("Caf\u00e9 2"));
        team.deleteSite(site, tcb);
        await("onDidDeleteSite");
        assertNull(api.get("sites/" + site.getSiteID()));

        BCAppInternal app = new BCAppInternal();
        app.setName("Till");
        team.createApp(app, tcb);
        app = (BCAppInternal) await("onDidCreateApp");
        app.setName("Till 2");
        app.updateApp(app, callback(BCAppCallback.class));
        await("onDidUpdateApp");
        assertTrue(api.get("apps/" + app.getAppID()).contains("Till 2"));
        team.deleteApp(app, tcb);
        await("onDidDeleteApp");
        assertNull(api.get("apps/" + app.getAppID()));

        BCCategory category = new BCCategory();
        category.setName("Food");
        team.createCategory(category, tcb);
        category = (BCCategory) await("onDidCreateCategory");
        category.setName("Drink");
        category.updateCategory(category, callback(BCCategoryCallback.class));
        await("onDidUpdateCategory");
        assertTrue(api.get("categories/" + category.getCategoryID()).contains("Drink"));
        team.deleteCategory(category, tcb);
        await("onDidDeleteCategory");
        assertNull(api.get("categories/" + category.getCategoryID()));

        // home comes from the first team list, made before Away existed, so its beacons come from
        // the B1 seeded in setUp.
        home.getBeacons(false, tcb);
        BCBeaconInternal beacon = (BCBeaconInternal) ((List<?>) await("onDidLoadBeacons")).get(0);
        beacon.setName("Gate");
        beacon.updateBeacon(callback(BCBeaconCallback.class));
        await("onDidUpdateBeacon");
        assertTrue(api.get("beacons/B1").contains("Gate"));

        // Deleting the team last keeps it available for the site, app and category steps above.
        person.deleteTeam(team, pcb);
        await("onDidDeleteTeam");
        assertNull(api.get("teams/" + team.getTeamID()));
    }

    @Test
    public void backgroundSyncFillsBeaconSiteAndRegionCaches() throws Exception {
        ServiceLocator locator = ServiceLocator.getInstance();
        // Waits up to 400 times 100 ms, 40 s in all, for the background sync; the UUID is
        // upper-cased because that is the form looked up in the region manager's set.
        for (int i = 0; i < 400 && (locator.getSettings().getSite("S1") == null || locator.getSettings().getSite("S1").getName() == null
                || !locator.getBeaconRegionManager().getProximityUUIDs().contains("12345678-1234-1234-1234-123456789012".toUpperCase())); i++) Thread.sleep(100);
        assertEquals("Door", locator.getBeaconCache().getBeaconByBluetoothAddress("00:11:22:33:44:55").getName());
        assertEquals("Shop", locator.getSettings().getSite("S1").getName());
        assertTrue(locator.getBeaconRegionManager().getProximityUUIDs().contains("12345678-1234-1234-1234-123456789012".toUpperCase()));
    }

    /** Site insights arrive under their own key, and a site's team switch answers onDidSwitchToTeam. */
    @Test
    public void siteInsightsAndTeamSwitchReachTheirCallbacks() throws Exception {
        // The insights path is under team T1 and site S1, and T2 is added so the site can be moved
        // to a second team.
        api.put("teams/T1/sites/S1/insights", "{\"siteInsights\":{\"siteID\":\"S1\"}}").put("teams/T2", "{\"team\":{\"id\":\"T2\",\"name\":\"Away\"}}");
        BCPerson person = logIn();
        person.getTeams(false, callback(BCPersonCallback.class));
        List<?> teams = (List<?>) await("onDidLoadTeams");
        ((BCTeam) teams.get(1)).getSites(false, callback(BCTeamCallback.class));
        BCSiteInternal site = (BCSiteInternal) ((List<?>) await("onDidLoadSites")).get(0);
        BCSiteCallback callback = callback(BCSiteCallback.class);
        site.getSiteInsightsForEndDate(new Date(), BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY, 7, callback);
        // The stub's insights JSON has no duration, so the 7 has to come from the count given to
        // the call.
        assertEquals(7L, ((BCSiteInsights) await("onDidLoadSiteInsights")).getDuration());
        site.getSiteInsightsForEndDate(new Date(), BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_WEEK, 4, callback);
        await("onDidLoadSiteInsights");
        // requests() records each request as method, space, then path with query; this checks that
        // some insights request carried period=24.
        assertTrue(api.requests().stream().anyMatch(request -> request.startsWith("GET teams/T1/sites/S1/insights") && request.contains("period=24")));
        site.switchToTeam(site, (BCTeam) teams.get(0), callback);
        assertEquals("S1", ((BCSiteApi) await("onDidSwitchToTeam")).getSiteID());
        assertTrue(api.get("sites/S1").contains("\"teamID\":\"T2\""));
    }

    /** Dates and the UTC offset sent to the API keep ASCII digits under a locale with its own digits. */
    @Test
    public void datesAndTheUtcOffsetKeepAsciiDigitsUnderAnyLocale() {
        Locale locale = Locale.getDefault();
        // Arabic for Egypt is a locale whose number formatting can use non-ASCII digits; the
        // finally restores the default so later tests run unaffected.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            // Date 0 is the epoch, serialized in UTC as 1970-01-01T00:00:00Z whatever the locale.
            assertEquals("\"1970-01-01T00:00:00Z\"", GsonProvider.getGson().toJson(new Date(0)));
            // A sign and four ASCII digits, such as +0000 or +0530.
            assertTrue(TimeZoneUtils.getUtcOffset().matches("[+-][0-9]{4}"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
