/*
 * Holds the API base URL and the shared request headers, each guarded by its own lock object. The
 * constructor reads the effective base URL from the config and then registers itself as a
 * listener, so onConfigChanged reapplies the URL whenever the config changes. setAuthToken and
 * setCredentials first wait on the send lock, then rebuild the Authorization, version,
 * installation and user-agent headers under the headers lock. getHeaders hands callers a copy of
 * that map inside a new ClientResource.
 */
package app.beacon;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Base64;

import com.valtenor.sdk.ValteNorSDKService;

import java.util.HashMap;
import java.util.Map;

public class ApiSession implements SdkConfig.ConfigListener {

    /**
     * Stored without trailing slashes and read through getBaseUrl under baseUrlLock.
     */
    public String baseUrl;

    /**
     * Null until updateHeaders first runs with API use enabled; the shown methods touch it only
     * under headersLock.
     */
    public Map<String, String> headers;
    /**
     * Only waitForSend synchronizes on this lock in the methods shown.
     */
    public final Object sendLock;
    public final Object baseUrlLock;
    public final Object headersLock;

    public ApiSession() {
        this.sendLock = new Object();
        this.baseUrlLock = new Object();
        this.headersLock = new Object();
        // The URL is set before the listener is added, so a config change that arrives later
        // replaces it rather than being replaced by it.
        setBaseUrl(ServiceLocator.getInstance().getConfig().getEffectiveApiBaseUrl());
        ServiceLocator.getInstance().getConfig().addListener(this);
    }

    public String getBaseUrl() {
        synchronized (baseUrlLock) {
            return baseUrl;
        }
    }

    public void setBaseUrl(String baseUrl) {
        String baseUrlValue = baseUrl;
        synchronized (this.baseUrlLock) {
            // The loop strips every trailing slash, so "host/api//" becomes "host/api". A null
            // value is stored as null.
            while (baseUrlValue != null && baseUrlValue.endsWith("/")) {
                baseUrlValue = baseUrlValue.substring(0, baseUrlValue.length() - 1);
            }
            this.baseUrl = baseUrlValue;
        }
    }

    /**
     * Returns a fresh ClientResource on each call with its own copy of the headers, made under the
     * headers lock so it never sees a half-written header set or a later change.
     */
    public ClientResource getHeaders() {
        synchronized (this.headersLock) {
            ClientResource apiClient = new ClientResource();
            apiClient.setHeaders(this.headers == null ? null : new HashMap<>(this.headers));
            return apiClient;
        }
    }

    public void setAuthToken(String token) {
        waitForSend();
        updateHeaders(token);
    }

    public void setCredentials(String appToken, String apiKey, String secret) {
        waitForSend();
        // The three parts are joined with colons, so ("a", "b", "c") gives "a:b:c" before
        // updateHeaders Base64-encodes it.
        updateHeaders(appToken + ":" + apiKey + ":" + secret);
    }

    public void clearHeaders() {
        synchronized (this.headersLock) {
            // The map is emptied in place rather than set to null, so getHeaders returns an empty
            // copy and the next updateHeaders reuses the same map.
            if (this.headers != null) {
                this.headers.clear();
            }
        }
    }

    @Override
    public void onConfigChanged() {
        setBaseUrl(ServiceLocator.getInstance().getConfig().getEffectiveApiBaseUrl());
    }

    public final void waitForSend() {
        // only waits until no other thread holds the send lock
        synchronized (this.sendLock) {
        }
    }

    public final void updateHeaders(String credentials) {
        synchronized (this.headersLock) {
            // When API use is off the map is left as it is, so any earlier headers remain.
            if (ServiceLocator.getInstance().getConfig().isUseApi()) {
                if (this.headers == null) {
                    this.headers = new HashMap<>();
                }
                // Base64.NO_WRAP keeps the token on one line as a header value requires; a null value
                // throws here.
                this.headers.put("Authorization", "ValteNor " + new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP)));
                this.headers.put("X-Api-Version", "3");
                this.headers.put("X-BC-InstallationID", getInstallationId());
                this.headers.put("X-BC-SDKVersion", "2.1.8-r1");
                // Runs while the headers lock is still held and writes into the map that was
                // created or reused above.
                setUserAgent();
            }
        }
    }

    public final String getInstallationId() {
        return ServiceLocator.getInstance().getNetworkClient().getInstallationId();
    }

    public final void setUserAgent() {
        String libraryUa = System.getProperty("http.agent");
        // With a null or blank platform agent, no User-Agent is written and any earlier one stays
        // in the map.
        if (BleUtils.isNullOrBlank(libraryUa)) {
            return;
        }
        Context applicationContext = ValteNorSDKService.getServiceContext();
        if (applicationContext == null) {
            return;
        }
        String pkg = applicationContext.getPackageName();
        String pkgVersion = "";
        try {
            PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(pkg, 0);
            if (packageInfo != null) {
                // If the lookup fails, pkgVersion stays empty and the agent still ends in "pkg/
                // (ValteNorSDK ...)".
                pkgVersion = packageInfo.versionName;
            }
        } catch (Exception e) {
        }
        // Produces a value such as "<http.agent> com.example.app/1.0 (ValteNorSDK 2.1.8-r1)".
        this.headers.put("User-Agent", new StringBuilder()
                .append(libraryUa)
                .append(' ')
                .append(pkg)
                .append('/')
                .append(pkgVersion)
                .append(" (")
                .append("ValteNorSDK ")
                .append("2.1.8-r1")
                .append(')')
                .toString());
    }
}
