/*
 * Holds the SDK's account state and talks to the server through operations for app verification,
 * login and lookup lists. verifyAppWithToken first checks a one-day cache kept in memory and in a
 * private SharedPreferences file (the app as encrypted JSON, a timestamp and a status code). Only
 * when that cache is missing or expired does it start an operation, whose result then updates both
 * copies. verifyCredentials needs the service context: if it is absent, the callback is parked and
 * run from the service listener's onDidStartService. A successful login stores the person and
 * starts the five lookup-list loads, each replacing its own list on success; logOff clears the
 * person and the auth session.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain fields have unsynchronized accessors; only the lookup lists use volatile fields with
 * synchronized getters and setters.
 */
public class BCAccountManager {

	protected static final String TAG = "BCAccountManager";

	// SharedPreferences keys

	private static final String BC_CACHED_DATA_APP_VERIFIED_APP = "BC_CACHED_DATA_APP_VERIFIED_APP";

	private static final String BC_CACHED_DATA_APP_LAST_VERIFIED_AT = "BC_CACHED_DATA_APP_LAST_VERIFIED_AT";

	/**
	 * Stores the status as an int code: 0 not provided, 1 not verified, 2 verified, 3 invalid and
	 * -1 for anything else; restoreAppVerificationStatus maps the same codes back.
	 */
	private static final String BC_CACHED_DATA_APP_VERIFICATION_STATUS = "BC_CACHED_DATA_APP_VERIFICATION_STATUS";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the age past which isAppVerificationStatusExpired
	 * reports the cache stale.
	 */
	private static final long BC_CACHE_APP_VERIFICATION_EXPIRE_INTERVAL = 86400000; //1 day

	// APIs

	public static BCAccountManager getInstance() {
		// Delegates to BCDataManager, so callers get whatever instance that manager holds rather
		// than one created here.
		return BCDataManager.getInstance().getAccountManager();
	}

	/**
	 * Not read by verifyAppWithToken, which takes the token as a parameter instead.
	 */
	private String mAppToken;
	public String getAppToken() {
		return mAppToken;
	}
	public void setAppToken(String value) {
		mAppToken = value;
	}

	private String mUserName;
	public String getUserName() {
		return mUserName;
	}
	public void setUserName(String value) {
		mUserName = value;
	}

	private String mPassword;
	public String getPassword() {
		return mPassword;
	}
	public void setPassword(String value) {
		mPassword = value;
	}

	/**
	 * Non-null means logged in (see isLoggedIn); set only by a successful credential verification
	 * and cleared by logOff.
	 */
	private BCPerson mLoggedInPerson;
	public BCPerson getLoggedInPerson() {
		return mLoggedInPerson;
	}
	private void setLoggedInPerson(final BCPerson value) {
		mLoggedInPerson = value;
	}

	/**
	 * Set from a successful verify response or restored from preferences;
	 * clearAppVerificationStatus leaves it as it is.
	 */
	private BCApp mVerifiedApp;
	public BCApp getVerifiedApp() {
		return mVerifiedApp;
	}
	private void setVerifiedApp(final BCApp value) {
		mVerifiedApp = value;
	}

	private ValteNorSDK.BCAppTokenVerificationStatus mAppTokenStatus;
	public ValteNorSDK.BCAppTokenVerificationStatus getAppTokenStatus() {
		return mAppTokenStatus;
	}
	private void setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus value) {
		mAppTokenStatus = value;
	}

	/**
	 * Time of the last successful verification; null means no cached result, which both the cache
	 * check and the expiry check rely on, and it also gates saveAppVerificationStatus.
	 */
	private Date mAppVerifiedAt;

	/**
	 * The reference is swapped whole by the load callback and stays null until the first
	 * successful load.
	 */
	private volatile List<BCPlatformType> mPlatformTypes;
	public synchronized List<BCPlatformType> getPlatformTypes() {
		return mPlatformTypes;
	}
	private synchronized void setPlatformTypes(final List<BCPlatformType> value) {
		mPlatformTypes = value;
	}

	private volatile List<BCBeaconLoudness> mBeaconLoudnesses;
	public synchronized List<BCBeaconLoudness> getBeaconLoudnesses() {
		return mBeaconLoudnesses;
	}
	private synchronized void setBeaconLoudnesses(final List<BCBeaconLoudness> value) {
		mBeaconLoudnesses = value;
	}

	private volatile List<BCTargetSpeed> mTargetSpeeds;
	public synchronized List<BCTargetSpeed> getTargetSpeeds() {
		return mTargetSpeeds;
	}
	private synchronized void setTargetSpeeds(final List<BCTargetSpeed> value) {
		mTargetSpeeds = value;
	}

	private volatile List<BCSiteAccessType> mSiteAccessTypes;
	public synchronized List<BCSiteAccessType> getSiteAccessTypes() {
		return mSiteAccessTypes;
	}
	private synchronized void setSiteAccessTypes(final List<BCSiteAccessType> value) {
		mSiteAccessTypes = value;
	}

	private volatile List<BCBeaconMode> mBeaconModes;
	public synchronized List<BCBeaconMode> getBeaconModes() {
		return mBeaconModes;
	}
	private synchronized void setBeaconModes(final List<BCBeaconMode> value) {
		mBeaconModes = value;
	}

	public boolean isLoggedIn() {
		return mLoggedInPerson != null;
	}

	/**
	 * If the SDK service has no context yet, the callback is parked and the request runs once the
	 * service reports it started; otherwise the request starts at once.
	 */
	public void verifyCredentials(final BCAccountManagerCallback callback) {
		BCLog.Log.d(TAG, "verifyCredentials");

		if (ValteNorSDKService.getServiceContext() == null) {
			BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
			// Only one pending callback is kept, so a second call before the service starts
			// replaces the first.
			mVerifyCredentialsCallback = callback;
			ValteNorSDKService.registerValteNorSDKServiceCallback(BCAccountManager.this.getClass().getName(), mValteNorSDKServiceCallback);
		} else {
			doOperationForVerifyingCredentials(callback);
		}
	}

	/**
	 * Returns true if a verification time is in memory or can be restored from preferences;
	 * restoring also fills mVerifiedApp and mAppTokenStatus as a side effect.
	 */
	private boolean isAppVerificationStatusCached() {

		boolean result = false;

		//read from memory
		if (mAppVerifiedAt == null) {
			//read from SharedPreferences
			restoreAppVerificationStatus();
			if (mAppVerifiedAt != null) {
				result = true;
			}

		} else {
			result = true;
		}

		return result;
	}

	//Return true if the cached setting is missing or older than the expire interval
	private boolean isAppVerificationStatusExpired() {

		// A missing timestamp counts as expired.
		if (mAppVerifiedAt == null) {
			return true;
		}

		final long currentTime = new java.util.Date().getTime();
		// Example: verified at 1,000 ms and now at 86,401,001 ms gives 86,400,001 > 86,400,000, so
		// expired; an entry exactly one day old is still fresh.
		if (currentTime - mAppVerifiedAt.getTime() > BC_CACHE_APP_VERIFICATION_EXPIRE_INTERVAL) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Persists the verified app, timestamp and status so that restoreAppVerificationStatus can
	 * rebuild them after a restart.
	 */
	private void saveAppVerificationStatus(final ValteNorSDK.BCAppTokenVerificationStatus verificationStatus, final BCApp app) {

		// Nothing is written without a verification time, because the restore path treats a
		// missing timestamp as no cache.
		if (mAppVerifiedAt == null) return;

		final Context service = ValteNorSDKService.getServiceContext();
		if (service == null) {
			BCLog.Log.d(TAG, "saveAppVerificationStatus - service is null");
			return;
		}

		// Uses a private preferences file named after the host package; save, clear and restore
		// all read and write this same file.
		final SharedPreferences sharedPref = service.getSharedPreferences(
				service.getPackageName(), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPref.edit();

		final String appJsonStr = GsonProvider.getGson().toJson(app, BCApp.class);
		// The timestamp and status are written only alongside the app JSON, so the three keys are
		// stored together.
		if (appJsonStr != null) {
			//edit write app json
			editor.putString(BC_CACHED_DATA_APP_VERIFIED_APP,
					AesCrypto.encrypt(appJsonStr));

			//edit write verified at
			editor.putLong(BC_CACHED_DATA_APP_LAST_VERIFIED_AT,
					mAppVerifiedAt.getTime());

			//edit write verification status
			if (verificationStatus == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED) {
				// These codes must stay in step with the switch in restoreAppVerificationStatus.
				editor.putInt(BC_CACHED_DATA_APP_VERIFICATION_STATUS, 0);

			} else if (verificationStatus == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED) {
				editor.putInt(BC_CACHED_DATA_APP_VERIFICATION_STATUS, 1);

			} else if (verificationStatus == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
				editor.putInt(BC_CACHED_DATA_APP_VERIFICATION_STATUS, 2);

			} else if (verificationStatus == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID) {
				editor.putInt(BC_CACHED_DATA_APP_VERIFICATION_STATUS, 3);

			} else {
				editor.putInt(BC_CACHED_DATA_APP_VERIFICATION_STATUS, -1);
			}
		}
		// Commit the changes
		editor.commit();
		BCLog.Log.d(TAG, "saveAppVerificationStatus - saved");
	}

	/**
	 * Drops the in-memory timestamp first, so the cache reads as absent even when the service
	 * context is missing and preferences cannot be cleared.
	 */
	public void clearAppVerificationStatus() {

		mAppVerifiedAt = null;

		final Context service = ValteNorSDKService.getServiceContext();
		if (service == null) {
			BCLog.Log.d(TAG, "clearAppVerificationStatus - service is null");
			return;
		}

		final SharedPreferences sharedPref = service.getSharedPreferences(
				service.getPackageName(), Context.MODE_PRIVATE);

		final SharedPreferences.Editor editor = sharedPref.edit();

		editor.remove(BC_CACHED_DATA_APP_VERIFIED_APP);
		editor.remove(BC_CACHED_DATA_APP_LAST_VERIFIED_AT);
		editor.remove(BC_CACHED_DATA_APP_VERIFICATION_STATUS);

		editor.commit();

		BCLog.Log.d(TAG, "clearAppVerificationStatus - cleared");
	}

	/**
	 * Rebuilds the cached state from preferences in order: timestamp, then the decrypted app JSON,
	 * then the status code.
	 */
	private void restoreAppVerificationStatus() {

		// Restore preferences
		final Context service = ValteNorSDKService.getServiceContext();
		if (service == null) {
			BCLog.Log.d(TAG, "restoreAppVerificationStatus-service is null");
			return;
		}

		final SharedPreferences sharedPref = service.getSharedPreferences(
				service.getPackageName(), Context.MODE_PRIVATE);

		long lastVerifiedAt = sharedPref.getLong(BC_CACHED_DATA_APP_LAST_VERIFIED_AT, 0);
		// 0 is the default for an absent key, so it means nothing was saved.
		if (lastVerifiedAt == 0) {
			BCLog.Log.d(TAG, "restoreAppVerificationStatus - no data restored");
			return;
		}

		mAppVerifiedAt = new Date(lastVerifiedAt);

		final String appJsonStr = sharedPref.getString(BC_CACHED_DATA_APP_VERIFIED_APP, null);

		// Any exception while decrypting or parsing is logged and leaves mVerifiedApp unchanged,
		// while the timestamp and status are still restored.
		try {
			String theAppJsonStr = AesCrypto.decrypt(appJsonStr);

			final JsonParser parser = new JsonParser();
			final JsonElement element = parser.parse(theAppJsonStr);

			setVerifiedApp(GsonProvider.getGson().fromJson(element, BCApp.class));

		} catch (Exception ex) {
			BCLog.Log.d(TAG, "restore bcapp fail." + ex.toString());
		}

		// An unknown or absent code (default -1) clears mAppVerifiedAt, so
		// isAppVerificationStatusCached reports no cache and the caller verifies again.
		switch (sharedPref.getInt(BC_CACHED_DATA_APP_VERIFICATION_STATUS, -1)) {
			case 0:
				setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus
						.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED);
				break;
			case 1:
				setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus
						.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED);
				break;
			case 2:
				setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus
						.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
				break;
			case 3:
				setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus
						.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID);
				break;
			default:
				mAppVerifiedAt = null;
				BCLog.Log.d(TAG, "restoreAppVerificationStatus - BC_APP_VERIFICATION_STATUS is invalid.");
				break;
		}

		BCLog.Log.d(TAG, "restoreAppVerificationStatus - done");
	}

	/**
	 * On a cache hit it returns with no network call and no callback; otherwise it runs an
	 * operation on apps/<token> and updates the cached state from the outcome.
	 */
	public void verifyAppWithToken(final String appToken, final BCAccountManagerCallback callback) {
		BCLog.Log.d(TAG, "verifyAppWithToken");

		// The cache check must run first, because it may load from preferences the timestamp that
		// the expiry check reads.
		if (isAppVerificationStatusCached() && !isAppVerificationStatusExpired()) {
			//use cached result
			return;
		}

		final CreateSiteOperation operation = new CreateSiteOperation();
		operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN);
		operation.setPath("apps/" + appToken);

		operation.start(new OperationListener() {

			@Override
			public void onOperationSuccess(BCOperation sender, Bundle info) {
				BCLog.Log.d(TAG, "Operation succeeded for " + sender.getType() + ".");
				// Read from the operation's Bundle under the key ValteNorSDK_APP.
				final BCApp results = info.getParcelable("ValteNorSDK_APP");

				// The timestamp is set before saving, because saveAppVerificationStatus writes
				// nothing while it is null.
				mAppVerifiedAt = new Date();
				setVerifiedApp(results);
				setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);

				saveAppVerificationStatus(getAppTokenStatus(), getVerifiedApp());

				if (callback != null) {

					callback.onDidVerifyApp(getVerifiedApp());
				}
			}

			@Override
			public void onOperationProgress(BCOperation sender, Bundle info) {
			}

			@Override
			public void onOperationError(BCOperation sender, BCError error) {
				BCLog.Log.d(TAG, "Operation failed with error " + error.toString() + ".");

				// A 401 marks the token invalid and clears the in-memory timestamp, so the save
				// below writes nothing.
				if (error.getStatusCode() == 401) {
					setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID);
					mAppVerifiedAt = null;
				} else {
					setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
				}

				// For errors other than 401 the existing timestamp is kept, so the save rewrites
				// the cache with it if one exists.
				saveAppVerificationStatus(getAppTokenStatus(), getVerifiedApp());

				if (callback != null) {

					callback.onDidFailWithError(error);
				}
			}

		});

	}

	/**
	 * Clears the person and the BCDataManager auth session before notifying; app verification and
	 * the lookup lists are left in place.
	 */
	public void logOff(final BCAccountManagerCallback callback) {
		BCLog.Log.d(TAG, "logOff");

		mLoggedInPerson = null;
		BCDataManager.getInstance().getAuthSession().clear();

		if (callback != null) {
			callback.onDidLogOff();
		}
	}

	/**
	 * Starts five independent operations; each list is replaced only when its own request
	 * succeeds, and on error the previous list is kept.
	 */
	public void reloadLookupModels() {
		loadPlatformTypes();

		loadBeaconLoudnesses();

		loadTargetSpeeds();

		loadSiteAccessTypes();

		loadBeaconModes();
	}

	/**
	 * Fetches the platformtypes path; success replaces the list and failure is ignored.
	 */
	public void loadPlatformTypes() {
		final CreateSiteOperation operation = new CreateSiteOperation();
		operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_PLATFORM_TYPES);
		operation.setPath("platformtypes");

		operation.start(new OperationListener() {

			@Override
			public void onOperationSuccess(BCOperation sender, Bundle info) {
				// A missing Bundle key yields null, which then replaces the stored list.
				final ArrayList<BCPlatformType> results = info.getParcelableArrayList("ValteNorSDK_PLATFORM_TYPES");
				setPlatformTypes(results);
			}

			@Override
			public void onOperationProgress(BCOperation sender, Bundle info) {
			}

			@Override
			public void onOperationError(BCOperation sender, BCError error) {
			}

		});
	}

	/**
	 * Same pattern as loadPlatformTypes for beaconloudnesses, using the Bundle key
	 * ValteNorSDK_BEACON_LOUDNESSES.
	 */
	public void loadBeaconLoudnesses() {
		final CreateSiteOperation operation = new CreateSiteOperation();
		operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES);
		operation.setPath("beaconloudnesses");

		operation.start(new OperationListener() {

			@Override
			public void onOperationSuccess(BCOperation sender, Bundle info) {
				final ArrayList<BCBeaconLoudness> results = info.getParcelableArrayList("ValteNorSDK_BEACON_LOUDNESSES");
				setBeaconLoudnesses(results);
			}

			@Override
			public void onOperationProgress(BCOperation sender, Bundle info) {
			}

			@Override
			public void onOperationError(BCOperation sender, BCError error) {
			}

		});
	}

	/**
	 * Same pattern for targetspeeds, using the Bundle key ValteNorSDK_TARGET_SPEEDS.
	 */
	public void loadTargetSpeeds() {
		final CreateSiteOperation operation = new CreateSiteOperation();
		operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TARGET_SPEEDS);
		operation.setPath("targetspeeds");

		operation.start(new OperationListener() {

			@Override
			public void onOperationSuccess(BCOperation sender, Bundle info) {
				final ArrayList<BCTargetSpeed> results = info.getParcelableArrayList("ValteNorSDK_TARGET_SPEEDS");
				setTargetSpeeds(results);
			}

			@Override
			public void onOperationProgress(BCOperation sender, Bundle info) {
			}

			@Override
			public void onOperationError(BCOperation sender, BCError error) {
			}

		});
	}

	/**
	 * Same pattern for siteaccesstypes, using the Bundle key ValteNorSDK_SITE_ACCESS_TYPES.
	 */
	public void loadSiteAccessTypes() {
		final CreateSiteOperation operation = new CreateSiteOperation();
		operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES);
		operation.setPath("siteaccesstypes");

		operation.start(new OperationListener() {

			@Override
			public void onOperationSuccess(BCOperation sender, Bundle info) {
				final ArrayList<BCSiteAccessType> results = info.getParcelableArrayList("ValteNorSDK_SITE_ACCESS_TYPES");
				setSiteAccessTypes(results);
			}

			@Override
			public void onOperationProgress(BCOperation sender, Bundle info) {
			}

			@Override
			public void onOperationError(BCOperation sender, BCError error) {
			}

		});
	}

	/**
	 * Same pattern for beaconmodes, using the Bundle key ValteNorSDK_BEACON_MODES.
	 */
	public void loadBeaconModes() {
		final CreateSiteOperation operation = new CreateSiteOperation();
		operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES);
		operation.setPath("beaconmodes");

		operation.start(new OperationListener() {
			@Override
			public void onOperationSuccess(BCOperation sender, Bundle info) {
				final ArrayList<BCBeaconMode> results = info.getParcelableArrayList("ValteNorSDK_BEACON_MODES");
				setBeaconModes(results);
			}

			@Override
			public void onOperationProgress(BCOperation sender, Bundle info) {
			}

			@Override
			public void onOperationError(BCOperation sender, BCError error) {
			}
		});
	}

	public void loadBeaconWithBeaconID(final String beaconID, final int version) {
		final CreateSiteOperation operation = new CreateSiteOperation();
		operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES);
		String path = "beacons/" + beaconID;
		operation.setPath(path);
		Map<String,String> queryMap = new HashMap<>();
		// The int version is sent as its decimal string, so 3 becomes "3" in the version query
		// parameter.
		queryMap.put("version", String.valueOf(version));
		operation.setQueryParams(queryMap);

		operation.start(new OperationListener() {
			@Override
			public void onOperationSuccess(BCOperation sender, Bundle info) {
			}

			@Override
			public void onOperationProgress(BCOperation sender, Bundle info) {
			}

			@Override
			public void onOperationError(BCOperation sender, BCError error) {
			}
		});
	}

	/**
	 * Runs the account/verifycredentials operation. On success it stores the person, starts the
	 * lookup loads and then notifies the callback; on error it only notifies.
	 */
	private void doOperationForVerifyingCredentials(final BCAccountManagerCallback callback) {

		final CreateSiteOperation operation = new CreateSiteOperation();
		operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS);
		operation.setPath("account/verifycredentials");

		operation.start(new OperationListener() {

			@Override
			public void onOperationSuccess(BCOperation sender, Bundle info) {

				final BCPerson results = info.getParcelable("ValteNorSDK_PERSON");
				BCAccountManager.this.setLoggedInPerson(results);

				// The callback below is invoked right after the loads are started.
				BCAccountManager.this.reloadLookupModels();

				if (callback != null) {
					callback.onDidLogInPerson(results);
				}
			}

			@Override
			public void onOperationProgress(BCOperation sender, Bundle info) {
			}

			@Override
			public void onOperationError(BCOperation sender, BCError error) {
				BCLog.Log.d(TAG, "Response operation failed with error " + error.toString() + ".");

				if (callback != null) {
					callback.onDidFailWithError(error);
				}
			}

		});
	}

	/**
	 * Holds the callback deferred by verifyCredentials; it is never cleared here, so each
	 * onDidStartService delivered to the listener runs the verification again.
	 */
	private BCAccountManagerCallback mVerifyCredentialsCallback;
	/**
	 * Registered with the service only by verifyCredentials; only onDidStartService does any work,
	 * and the other events are ignored.
	 */
	private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
		@Override
		public void onDidStartService() {
			BCLog.Log.d(TAG, "onDidStartService");
			if (mVerifyCredentialsCallback != null) {
				doOperationForVerifyingCredentials(mVerifyCredentialsCallback);
			}
		}

		@Override
		public void onDidStopService() {

		}

		@Override
		public void onDidEnterBackground() {
		}

		@Override
		public void onDidEnterForeground() {
		}

		@Override
		public void onScanStart(final String scanID, final long timestamp) {
		}

		@Override
		public void onScanStop(final String scanID, final long timestamp) {
		}

		@Override
		public void onScanResult(final String scanResult) {

		}

		@Override
		public void onDidEnterASite() {
		}

		@Override
		public void onDidExitAllSites() {
		}

		@Override
		public void onDidFailWithError(BCError error) {
		}
	};

}
