/*
 * Holds the SDK's account state (app token, user name and password, verified app, token status,
 * logged-in person and five lookup lists) and fills it from server requests. Each request builds a
 * GetObjectsOperation with an operation type and endpoint; its callback stores the result through
 * a private setter and then notifies the caller's BCAccountManagerCallback. Credential
 * verification needs the SDK service: if it isn't running, the callback is parked and the request
 * resumes from the service-start listener. A verified app is cached in shared preferences as
 * encrypted JSON whose verification code is the SHA-256 hex of the token, so
 * attemptAppRestoreAndVerifyWithToken can restore it before the server answers.
 */
package com.valtenor.sdk;

import app.beacon.GetObjectsOperation;
import app.beacon.BleUtils;
import app.beacon.ServiceLocator;
import app.beacon.GsonProvider;
import app.beacon.OperationCallback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.valtenor.sdk.ValteNorSDK.BCAppTokenVerificationStatus;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_PLATFORM_TYPES;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TARGET_SPEEDS;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS;

/**
 *  Account manager of the app.
 *  Use this when verifying credentials and the app token, logging in and off,
 *  and loading lookup models.
 */
public class BCAccountManager
{
    public static final String TAG = "BCAccountManager";
    /**
     * Key for the encrypted verified-app JSON in the SharedPreferences file named after the app's
     * package; shared by save, restore and clear.
     */
    public static final String BC_CACHED_DATA_APP_VERIFIED_APP = "BC_CACHED_DATA_APP_VERIFIED_APP";
    /**
     * Set either from a server response in verifyAppWithToken or from the cache in
     * attemptAppRestoreAndVerifyWithToken; its verification code is what later tokens are matched
     * against.
     */
    public BCAppInternal mVerifiedApp;
    /**
     * Moved between NOT_VERIFIED, VERIFIED and INVALID by the two app-verification paths; null
     * until one of them runs.
     */
    public BCAppTokenVerificationStatus mAppTokenStatus;
    public BCPerson mLoggedInPerson;
    public String mAppToken;
    public String mUserName;
    public String mPassword;
    /**
     * Each list is null until its first successful load and is then replaced as a whole by its
     * synchronized setter from an operation callback, never edited in place.
     */
    public volatile List<BCPlatformType> mPlatformTypes;
    public volatile List<BCBeaconLoudness> mBeaconLoudnesses;
    public volatile List<BCTargetSpeed> mTargetSpeeds;
    public volatile List<BCSiteAccessType> mSiteAccessTypes;
    public volatile List<BCBeaconMode> mBeaconModes;
    /**
     * Parked by verifyCredentials while the service is not running and read back by
     * onDidStartService; it is only assigned on that path.
     */
    public BCAccountManagerCallback mVerifyCredentialsCallback;
    /**
     * Registered with the service only while credential verification waits; of its events, only
     * the service start does anything.
     */
    public final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback()
    {
        @Override
        public void onDidStartService()
        {
            BCLog.Log.d(TAG, "onDidStartService");

            // Did start the service; continue pending operations
            if (getVerifyCredentialsCallback() != null)
            {
                // Resumes the parked verification now that the service context exists.
                doOperationForVerifyingCredentials(getVerifyCredentialsCallback());
            }
        }

        @Override
        public void onDidStopService()
        {

        }

        @Override
        public void onScanStart(String uuid, long major)
        {

        }

        @Override
        public void onScanStop(String uuid, long minor)
        {

        }

        @Override
        public void onScanResult(String sighting)
        {

        }

        @Override
        public void onDidFailWithError(BCError error)
        {

        }
    };

    /**
     * Singleton access
     *
     * @return {@link BCAccountManager} instance
     */
    public static BCAccountManager getInstance()
    {
        // The single instance is owned by ServiceLocator rather than created here.
        return ServiceLocator.getInstance().getAccountManager();
    }

    // region properties
    private void setLoggedInPerson(BCPerson loggedInPerson)
    {
        mLoggedInPerson = loggedInPerson;
    }

    private void setVerifiedApp(BCAppInternal verifiedApp)
    {
        mVerifiedApp = verifiedApp;
    }

    private void setAppTokenStatus(BCAppTokenVerificationStatus appTokenStatus)
    {
        mAppTokenStatus = appTokenStatus;
    }

    /**
     * These setters and the matching getters lock this object, so a reader always sees a complete
     * list reference from a finished load.
     */
    private synchronized void setPlatformTypes(List<BCPlatformType> platformTypes)
    {
        mPlatformTypes = platformTypes;
    }

    private synchronized void setBeaconLoudnesses(List<BCBeaconLoudness> loudnesses)
    {
        mBeaconLoudnesses = loudnesses;
    }

    private synchronized void setTargetSpeeds(List<BCTargetSpeed> targetSpeeds)
    {
        mTargetSpeeds = targetSpeeds;
    }

    private synchronized void setSiteAccessTypes(List<BCSiteAccessType> siteAccessTypes)
    {
        mSiteAccessTypes = siteAccessTypes;
    }

    private synchronized void setBeaconModes(List<BCBeaconMode> beaconModes)
    {
        mBeaconModes = beaconModes;
    }

    /**
     * Writes nothing when there is no service context. Otherwise the app is serialized with Gson
     * as BCAppInternal, encrypted, and stored under the cache key. commit writes synchronously, so
     * the entry is in place before this returns.
     */
    private void saveCachedApp(BCAppInternal app)
    {
        Context context = ValteNorSDKService.getServiceContext();

        if (null == context)
        {
            BCLog.Log.d(TAG, "saveCachedApp - service is null");
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String encodedApp = SecurityUtils.encrypt(GsonProvider.getGson().toJson(app, BCAppInternal.class));
        editor.putString(BC_CACHED_DATA_APP_VERIFIED_APP, encodedApp);
        editor.commit();

        BCLog.Log.d(TAG, "saveCachedApp - saved");
    }

    /**
     * Returns null when there is no service context. With no stored entry, null is passed to
     * decrypt; any exception from decrypting, parsing or mapping is caught and logged, and null is
     * returned, which the caller treats as a cache miss.
     */
    private BCAppInternal restoreCachedApp()
    {
        Context context = ValteNorSDKService.getServiceContext();

        if (null == context)
        {
            BCLog.Log.d(TAG, "restoreAppVerificationStatus-service is null");
            return null;
        }

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String encryptedApp = prefs.getString(BC_CACHED_DATA_APP_VERIFIED_APP, null);

        try
        {
            String appJSON = SecurityUtils.decrypt(encryptedApp);
            JsonElement jsonElement = new JsonParser().parse(appJSON);
            return GsonProvider.getGson().fromJson(jsonElement, BCAppInternal.class);
        }
        catch (Exception e)
        {
            BCLog.Log.d(TAG, "restore bcapp fail. %s", e);
            return null;
        }
    }
    // endregion

    /**
     * Verifies the account credentials and, on success, stores the logged-in person
     * and reloads the lookup models. Results are reported through the callback.
     *
     * @param callback notified of {@link BCPerson} credential verifications.
     */
    private void doOperationForVerifyingCredentials(final BCAccountManagerCallback callback)
    {
        // With the API option off, the callback is failed with code -1 and no request is built.
        if (!ServiceLocator.getInstance().getConfig().isUseApi())
        {
            if (callback != null)
            {
                callback.onDidFailWithError(new BCError(-1, "API optoin is disabled."));
            }
            return;
        }

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BC_OPERATION_TYPE_VERIFY_CREDENTIALS);
        operation.setEndpoint("account/verifycredentials");
        operation.execute(new OperationCallback()
        {
            @Override
            public void onOperationResult(BCOperation operation, Bundle result)
            {
                // no op
            }

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle result)
            {
                // The person is stored before the callback runs, so isLoggedIn is already true
                // inside onDidLogInPerson.
                BCPerson verifiedPerson = result.getParcelable("ValteNorSDK_PERSON");
                setLoggedInPerson(verifiedPerson);
                if (callback != null)
                {
                    callback.onDidLogInPerson(verifiedPerson);
                }

                // Runs after the caller is notified: reloads platform and site access types, then
                // refreshes beacon regions.
                reloadLookupModels();
                ServiceLocator.getInstance().getBeaconRegionManager().refreshBeaconRegions();
            }

            @Override
            public void onOperationFailed(BCOperation operation, BCError error)
            {
                BCLog.Log.d(TAG, "Response operation failed with error %s.", error.toString());
                if (callback != null)
                {
                    callback.onDidFailWithError(error);
                }
            }
        });
    }

    // region properties
    /**
     * App token held by this account manager.
     *
     * @return app token
     */
    public String getAppToken()
    {
        return mAppToken;
    }

    /**
     * Set the app token.
     *
     * @param appToken application token
     */
    public void setAppToken(String appToken)
    {
        mAppToken = appToken;
    }

    /**
     * Account's user name
     *
     * @return user name
     */
    public String getUserName()
    {
        return mUserName;
    }

    /**
     * Set the user name for the account.
     *
     * @param userName user name
     */
    public void setUserName(String userName)
    {
        mUserName = userName;
    }

    /**
     * Account user's password.
     *
     * @return password
     */
    public String getPassword()
    {
        return mPassword;
    }

    /**
     * Assign user password.
     *
     * @param password user password
     */
    public void setPassword(String password)
    {
        mPassword = password;
    }

    /**
     * Get the information about the account verified through
     * {@link #verifyCredentials(BCAccountManagerCallback)}.
     *
     * @return {@link BCPerson} for the verified account
     */
    public BCPerson getLoggedInPerson()
    {
        return mLoggedInPerson;
    }

    /**
     * Gets the verified app info.
     *
     * @return {@link BCApp} based on verified app token
     */
    public BCApp getVerifiedApp()
    {
        return mVerifiedApp;
    }

    /**
     * Gets the app token verification status
     *
     * @return {@link BCAppTokenVerificationStatus} of the app
     */
    public BCAppTokenVerificationStatus getAppTokenStatus()
    {
        return mAppTokenStatus;
    }

    /**
     * Each getter returns the stored reference, which is null before a successful load or when a
     * response lacked the list.
     */
    public synchronized List<BCPlatformType> getPlatformTypes()
    {
        return mPlatformTypes;
    }

    public synchronized List<BCBeaconLoudness> getBeaconLoudnesses()
    {
        return mBeaconLoudnesses;
    }

    public synchronized List<BCTargetSpeed> getTargetSpeeds()
    {
        return mTargetSpeeds;
    }

    public synchronized List<BCSiteAccessType> getSiteAccessTypes()
    {
        return mSiteAccessTypes;
    }

    public synchronized List<BCBeaconMode> getBeaconModes()
    {
        return mBeaconModes;
    }
    // endregion

    /**
     * Indicates whether or not a user account has been successfully logged-in
     *
     * @return true if the account is logged in successfully; false otherwise.
     */
    public boolean isLoggedIn()
    {
        // Depends only on mLoggedInPerson, which successful credential verification sets and
        // logOff clears.
        return mLoggedInPerson != null;
    }

    //region Credentials Verification

    /**
     * Requests to authenticate the account credentials. If the SDK service is not running yet,
     * the request is started once the service has started.
     *
     * @param callback for invocation back for login results.
     */
    public void verifyCredentials(BCAccountManagerCallback callback)
    {
        BCLog.Log.d(TAG, "verifyCredentials");

        // A null service context is taken to mean the service is not running yet.
        if (ValteNorSDKService.getServiceContext() == null)
        {
            BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");

            // valtenor service is not running; wait until it starts
            mVerifyCredentialsCallback = callback;
            // The listener is registered under this class's name.
            ValteNorSDKService.registerValteNorSDKServiceCallback(BCAccountManager.class.getName(), mValteNorSDKServiceCallback);
        }
        else
        {
            // valtenor service is running; start operation immediately
            doOperationForVerifyingCredentials(callback);
        }
    }

    private BCAccountManagerCallback getVerifyCredentialsCallback()
    {
        return mVerifyCredentialsCallback;
    }

    /**
     * Delete the cached verified app.
     */
    public void clearCachedApp()
    {
        Context context = ValteNorSDKService.getServiceContext();

        if (null == context)
        {
            BCLog.Log.d(TAG, "clearCacheApp - service is null");
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // After removal, restoreCachedApp finds no entry and returns null.
        editor.remove(BC_CACHED_DATA_APP_VERIFIED_APP);
        editor.commit();

        BCLog.Log.d(TAG, "clearCacheApp - cleared");
    }

    /**
     * Try to restore a previous app verification by token that was cached.  If the token does
     * not match, the cache is cleared.  If the token matches, the cached app is restored
     * and marked as verified.
     *
     * @param appToken to be matched against the cached verification.
     */
    public void attemptAppRestoreAndVerifyWithToken(String appToken)
    {
        // A null or blank token leaves both the cache and the token status untouched.
        if (BleUtils.isNullOrBlank(appToken))
        {
            return;
        }

        BCAppInternal verifiedApp = restoreCachedApp();
        // Restores only when the cached code equals the SHA-256 hex of this token, ignoring case;
        // a different token, or a cache without a code, falls through and clears the cache.
        if (verifiedApp != null
                && verifiedApp.getVerificationCode() != null
                && verifiedApp.getVerificationCode().equalsIgnoreCase(SecurityUtils.sha256Hex(appToken)))
        {
            // An app already held is updated in place with copyApiPropertiesFromApp, so references
            // already returned by getVerifiedApp stay current.
            if (getVerifiedApp() == null)
            {
                setVerifiedApp(verifiedApp);
            }
            else
            {
                getVerifiedApp().copyApiPropertiesFromApp(verifiedApp);
            }
            setAppTokenStatus(BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
        }
        else
        {
            clearCachedApp();
        }
    }

    /**
     * Asynchronously verifies an app token with the server.
     *
     * @param appToken for the app needed to communicate with the server.
     * @param callback to be invoked for any token verifications responses.
     */
    public void verifyAppWithToken(final String appToken, final BCAccountManagerCallback callback)
    {
        // Unlike credential verification, a disabled API returns here without calling the
        // callback.
        if (!ServiceLocator.getInstance().getConfig().isUseApi()) return;

        BCLog.Log.d(TAG, "verifyAppWithToken");

        // Sets a provisional status from the in-memory app before the request: VERIFIED when its
        // code matches this token's hash, NOT_VERIFIED otherwise. The server response then
        // overwrites it.
        if (getVerifiedApp() != null
                && getVerifiedApp().getVerificationCode() != null
                && getVerifiedApp().getVerificationCode().equalsIgnoreCase(SecurityUtils.sha256Hex(appToken)))
        {
            setAppTokenStatus(BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
        }
        else
        {
            setAppTokenStatus(BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED);
        }

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN);
        // The token itself forms the request path, for example apps/<token>.
        operation.setEndpoint(String.format("apps/%s", appToken));
        operation.execute(new OperationCallback()
        {
            @Override
            public void onOperationResult(BCOperation operation, Bundle result)
            {
                // no op
            }

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle result)
            {
                BCLog.Log.d(TAG, "Operation succeeded for %s.", operation.getType());

                // Stamps the app with the token hash and the current time before storing it, so
                // the cached copy can be matched by attemptAppRestoreAndVerifyWithToken later.
                BCAppInternal verifiedApp = result.getParcelable("ValteNorSDK_APP");
                verifiedApp.setVerificationCode(SecurityUtils.sha256Hex(appToken));
                verifiedApp.setVerifiedAt(new Date());

                setVerifiedApp(verifiedApp);
                setAppTokenStatus(BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
                saveCachedApp(verifiedApp);

                // Server-side options from the verified app are merged into the SDK config before
                // the caller is notified, so the callback sees the reconfigured state.
                ServiceLocator.getInstance().getConfig().mergeOptionsAndReconfigure(verifiedApp.getRemoteOptions());

                if (callback != null)
                {
                    callback.onDidVerifyApp(getVerifiedApp());
                }
            }

            @Override
            public void onOperationFailed(BCOperation operation, BCError error)
            {
                BCLog.Log.d(TAG, "Operation failed with error %s.", error.toString());

                // A 401 marks the token INVALID and flags the service; any other failure marks it
                // NOT_VERIFIED. Both paths clear the cache but leave mVerifiedApp in memory.
                if (error.getStatusCode() == 401)
                {
                    setAppTokenStatus(BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID);

                    ValteNorSDKService.setAppTokenInvalid(true);
                }
                else
                {
                    setAppTokenStatus(BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED);
                }

                clearCachedApp();

                if (callback != null)
                {
                    callback.onDidFailWithError(error);
                }
            }
        });
    }

    /**
     * Logs off the current person, clears the session and invokes
     * <code>onDidLogOff()</code> on the callback.
     *
     * @param callback notified once logged off.
     */
    public void logOff(BCAccountManagerCallback callback)
    {
        // Works locally: it drops the person and the session headers without a server request.
        BCLog.Log.d(TAG, "logOff");
        this.mLoggedInPerson = null;

        ServiceLocator.getInstance().getSession().clearHeaders();

        if (callback != null)
        {
            callback.onDidLogOff();
        }
    }
    //endregion

    /**
     * Reloads the platform types and the site access types.
     */
    public void reloadLookupModels()
    {
        // Loads only these two lists; beacon loudnesses, target speeds and beacon modes load only
        // when their own methods are called.
        loadPlatformTypes();
        loadSiteAccessTypes();
    }

    /**
     * Load {@link BCPlatformType} from platformtypes manually.
     */
    public void loadPlatformTypes()
    {
        // Each load method returns silently when the API option is off.
        if (!ServiceLocator.getInstance().getConfig().isUseApi()) return;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BC_OPERATION_TYPE_GET_PLATFORM_TYPES);
        operation.setEndpoint("platformtypes");
        operation.execute(new OperationCallback()
        {
            @Override
            public void onOperationResult(BCOperation operation, Bundle result)
            {
                // no op
            }

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle result)
            {
                // Bundle returns null for a missing key, so a response without the list sets the
                // field to null.
                ArrayList<BCPlatformType> platformTypes = result.getParcelableArrayList("ValteNorSDK_PLATFORM_TYPES");
                setPlatformTypes(platformTypes);
            }

            // Failures are ignored and the previously loaded list stays in place.
            @Override
            public void onOperationFailed(BCOperation operation, BCError error)
            {

            }
        });
    }

    /**
     * Load {@link BCBeaconLoudness} from beaconloudnesses manually.
     */
    public void loadBeaconLoudnesses()
    {
        if (!ServiceLocator.getInstance().getConfig().isUseApi()) return;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES);
        operation.setEndpoint("beaconloudnesses");
        operation.execute(new OperationCallback()
        {
            @Override
            public void onOperationResult(BCOperation operation, Bundle result)
            {
                // no op
            }

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle result)
            {
                // Replaces the whole list; a missing key leaves it null.
                ArrayList<BCBeaconLoudness> beaconLoudnesses = result.getParcelableArrayList("ValteNorSDK_BEACON_LOUDNESSES");
                setBeaconLoudnesses(beaconLoudnesses);
            }

            @Override
            public void onOperationFailed(BCOperation operation, BCError error)
            {

            }
        });
    }

    /**
     * Load {@link BCTargetSpeed} from targetspeeds manually.
     */
    public void loadTargetSpeeds()
    {
        if (!ServiceLocator.getInstance().getConfig().isUseApi()) return;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BC_OPERATION_TYPE_GET_TARGET_SPEEDS);
        operation.setEndpoint("targetspeeds");
        operation.execute(new OperationCallback()
        {
            @Override
            public void onOperationResult(BCOperation operation, Bundle result)
            {
                // no op
            }

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle result)
            {
                // Replaces the whole list; a missing key leaves it null.
                ArrayList<BCTargetSpeed> targetSpeeds = result.getParcelableArrayList("ValteNorSDK_TARGET_SPEEDS");
                setTargetSpeeds(targetSpeeds);
            }

            @Override
            public void onOperationFailed(BCOperation operation, BCError error)
            {

            }
        });
    }

    /**
     * Load {@link BCSiteAccessType} from siteaccesstypes manually.
     */
    public void loadSiteAccessTypes()
    {
        if (!ServiceLocator.getInstance().getConfig().isUseApi()) return;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES);
        operation.setEndpoint("siteaccesstypes");
        operation.execute(new OperationCallback()
        {
            @Override
            public void onOperationResult(BCOperation operation, Bundle result)
            {
                // no op
            }

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle result)
            {
                // Replaces the whole list; a missing key leaves it null.
                ArrayList<BCSiteAccessType> siteAccessTypes = result.getParcelableArrayList("ValteNorSDK_SITE_ACCESS_TYPES");
                setSiteAccessTypes(siteAccessTypes);
            }

            @Override
            public void onOperationFailed(BCOperation operation, BCError error)
            {
            }
        });
    }

    /**
     * Load {@link BCBeaconMode} from beaconmodes manually.
     */
    public void loadBeaconModes()
    {
        if (!ServiceLocator.getInstance().getConfig().isUseApi()) return;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BC_OPERATION_TYPE_GET_BEACON_MODES);
        operation.setEndpoint("beaconmodes");
        operation.execute(new OperationCallback()
        {
            @Override
            public void onOperationResult(BCOperation operation, Bundle result)
            {
                // no op
            }

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle result)
            {
                // Replaces the whole list; a missing key leaves it null.
                ArrayList<BCBeaconMode> beaconModes = result.getParcelableArrayList("ValteNorSDK_BEACON_MODES");
                setBeaconModes(beaconModes);
            }

            @Override
            public void onOperationFailed(BCOperation operation, BCError error)
            {

            }
        });
    }

    /**
     * Requests <code>beacons/{beaconID}</code> with the given version as a parameter.
     * The result is not used.
     */
    public void loadBeaconWithBeaconID(String beaconID, int version)
    {
        if (!ServiceLocator.getInstance().getConfig().isUseApi()) return;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID);
        // The beacon ID becomes part of the path, for example beacons/<id>.
        operation.setEndpoint(String.format("beacons/%s", beaconID));

        Map<String, String> params = new HashMap<>();
        // The version goes out as a string parameter; for example, 3 becomes "3".
        params.put("version", String.valueOf(version));
        operation.setParams(params);

        operation.execute(new OperationCallback()
        {
            @Override
            public void onOperationResult(BCOperation operation, Bundle result)
            {

            }

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle result)
            {

            }

            @Override
            public void onOperationFailed(BCOperation operation, BCError error)
            {

            }
        });
    }
}
