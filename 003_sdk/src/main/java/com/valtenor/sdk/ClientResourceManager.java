/*
 * Keeps the authentication header map that API requests use and hands out resources carrying those
 * headers. authenticate and authenticateWithToken Base64-encode a credential string into the
 * Authorization header. They also set API version, installation ID and SDK version headers. Token,
 * credentials and headers each have their own lock, and the header map is only touched under
 * headersLock.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Builds the shared auth headers and hands a copy of them to every resource it creates.
 */
class ClientResourceManager {
	private final Object tokenLock = new Object();
	private String accessToken;
	private void setAccessToken(String accessToken) {
		synchronized (tokenLock) {
			this.accessToken = accessToken;
		}
	}

	private final Object credentialsLock = new Object();
	private String credentials;
	public String getCredentials() {
		synchronized (credentialsLock) {
			return credentials;
		}
	}

	public void setCredentials(String credentials) {
		synchronized (credentialsLock) {
			this.credentials = credentials;
		}
	}

	private final Object headersLock = new Object();
	private Map<String, String> headers;


	public ClientResource createResource() {
		synchronized (headersLock) {
			ClientResource res = new ClientResource();
			// Each resource gets its own copy, so later buildHeaders or clearHeaders calls cannot
			// change the map while a request reads it.
			res.setHeaders(headers == null ? null : new HashMap<String, String>(headers));
			return res;
		}
	}

	public void authenticateWithToken(String token) {
		setAccessToken(token);
		buildHeaders(token);
	}
	
	/**
	 * Joins the three values with colons before encoding. Token t, app ID a and secret s give
	 * t:a:s, which is sent as dDphOnM=.
	 */
	public void authenticate(String token, String appId, String appSecret) {
		setAccessToken(token);
		String creds = token;
		creds += ":";
		creds += appId;
		creds += ":";
		creds += appSecret;
		buildHeaders(creds);
	}

	/**
	 * Empties the map but keeps it, so later resources get an empty header map rather than null.
	 */
	public void clearHeaders() {
		synchronized (headersLock) {
			if(headers!=null){
				headers.clear();
			}
		}
	}
	
	/**
	 * Creates the map on first use. Later calls overwrite the same keys, so re-authenticating
	 * replaces the Authorization value.
	 */
	private void buildHeaders(String credentials) {
		synchronized (headersLock) {
			
			if (headers== null) {
				headers = new HashMap<String, String>();
			}
			
			headers.put("Authorization", "ValteNor " + new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP)));
			headers.put("X-Api-Version", "2");
			headers.put("X-BC-InstallationID", this.getInstallationId());
			headers.put("X-BC-SDKVersion", "1.13.9-b");
			
		}
	}


	private String installationId = null;

	/**
	 * Cached in memory after the first lookup. Otherwise it is read from the app's private
	 * preferences, or generated as a random UUID and committed there when absent, so it stays the
	 * same across launches. If the lookup throws, the current value is returned, which may be
	 * null.
	 */
	private String getInstallationId() {
		try {
			if (Strings.isBlank(installationId)) {
				Context context = ValteNorSDKService.getServiceContext();
				SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
				installationId = settings.getString("BC_CACHED_DATA_INSTALLATION_ID", null);

				if (Strings.isBlank(installationId)) {
					SharedPreferences.Editor editor = settings.edit();
					installationId = UUID.randomUUID().toString();
					editor.putString("BC_CACHED_DATA_INSTALLATION_ID", installationId);
					editor.commit();
				}
			}
		}
		catch (Exception e) {
			BCLog.Log.d("BCClientResourceManager","getInstallationId fail: "+e.toString());
		}

		return installationId;
	}

}
