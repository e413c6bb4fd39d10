/*
 * Performs one HTTPS request with a JSON content type against a set URL and keeps the outcome for
 * the caller to read. Each verb method opens a connection through createConnection, writes a body
 * for POST and PUT, and hands the connection to handleResponse. handleResponse records the status
 * and, on success, the body. Any exception in these steps is caught and stored as a result with
 * code -1 and the exception text instead of being thrown, so callers read getResponse after the
 * call.
 */
package com.valtenor.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class ClientResource {
	private String url;
	private Map<String, String> headers;
	/**
	 * Starts as code -1 with no message, so a resource that has run no request reads as failed.
	 */
	private HttpResult response = new HttpResult(-1, null);
	/**
	 * Assigned only when a response reports success; a failed request leaves any earlier value in
	 * place.
	 */
	private String responseBody;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}
	
	public HttpResult getResponse() {
		return this.response;
	}

	public String getResponseBody() {
		return this.responseBody;
	}
	
	
	public ClientResource(){
		
	}

	public void delete(){
		HttpsURLConnection urlConnection = null;
		try {
			BCLog.Log.d("BCClientResource","DELETE "+url);
			urlConnection = this.createConnection();
			urlConnection.setRequestMethod("DELETE");
			urlConnection.setUseCaches(false);
			this.handleResponse(urlConnection);

		} catch (Exception e) {
			BCLog.Log.e("BCClientResource", "failed for "+url+" "+e.toString());
			this.response = new HttpResult(-1, e.toString());
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

	}

	public void get() {
		HttpsURLConnection urlConnection = null;
		try {
			BCLog.Log.d("BCClientResource","GET "+url);
			urlConnection = this.createConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setUseCaches(false);
			this.handleResponse(urlConnection);

		} catch (Exception e) {
			BCLog.Log.e("BCClientResource", "failed for "+url+" "+e.toString());
			this.response = new HttpResult(-1, e.toString());
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	public void post(JSONObject content){
		HttpsURLConnection urlConnection = null;
		try {
			BCLog.Log.d("BCClientResource","POST: " + url);
			urlConnection = this.createConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			String strJson = content.toString();
			// The fixed length is the byte count of the encoded JSON, not its character count, and
			// it must equal what is written below. setDoOutput must come before getOutputStream.
			urlConnection.setFixedLengthStreamingMode(strJson.getBytes().length);
			DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream() );
			out.write(strJson.getBytes());
			out.flush();
			out.close();
			this.handleResponse(urlConnection);
		} catch (Exception e) {
			BCLog.Log.e("BCClientResource", "failed for "+url+" "+e.toString());
			this.response = new HttpResult(-1, e.toString());
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	public void put(JSONObject content){
		HttpsURLConnection urlConnection = null;
		try {
			
			BCLog.Log.d("BCClientResource","PUT "+url);
			urlConnection = this.createConnection();						
			urlConnection.setRequestMethod("PUT");
			urlConnection.setDoOutput(true);
			String strJson = content.toString();
		
			urlConnection.setFixedLengthStreamingMode(strJson.getBytes().length);

			DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream() );
			out.write(strJson.getBytes());
			out.flush();
			out.close();
			this.handleResponse(urlConnection);

		} catch (Exception e) {
			BCLog.Log.e("BCClientResource", "failed for "+url+" "+e.toString());
			this.response = new HttpResult(-1, e.toString());
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}



	/**
	 * The connect timeout is 3 * 60 * 1000 = 180000 ms, three minutes. Content-Type is set before
	 * the loop, so a Content-Type entry in headers replaces it. If headers is null the loop
	 * throws, and the calling verb method records that as a -1 result.
	 */
	private HttpsURLConnection createConnection() throws IOException {
		
			URL server = new URL(this.url);
			HttpsURLConnection urlConnection = (HttpsURLConnection) server.openConnection();
			urlConnection.setConnectTimeout(3 * 60 * 1000);

			urlConnection.setRequestProperty("Content-Type","application/json");
			
			for(Map.Entry<String, String> entry : this.headers.entrySet()) {
				urlConnection.setRequestProperty(entry.getKey(),entry.getValue());
			}		
	
			return urlConnection;
	}

	/**
	 * Records the status code and message first. isSuccess on that result decides whether the body
	 * is read.
	 */
	private void handleResponse(HttpsURLConnection urlConnection) {
		try {
			this.response = new HttpResult(urlConnection.getResponseCode(), urlConnection.getResponseMessage());
			BCLog.Log.d("BCClientResource","reponse code: "+this.response.getCode()+", "+this.response.getMessage()+": "+this.url);
			if (this.response.isSuccess()) {
				this.responseBody = readStream(urlConnection.getInputStream());
			} else {
				// an unauthorized request stops the SDK
				if (this.response.getCode() == 401) {
					Log.e("BCClientResource","Error: Unauthorized request causes SDK stopped: "+url);
					ValteNorSDK.stopPurring();
				}
				BCLog.Log.d("BCClientResource",""+this.response.getCode()+" "+this.response.getMessage()+": "+url);
			}

		} catch (Exception e) {
			BCLog.Log.e("BCClientResource", "failed for "+url+" "+e.toString());
			this.response = new HttpResult(-1, e.toString());
		} finally {
			urlConnection.disconnect();
		}
	}

	/**
	 * Joins lines with no separator, so a body with lines a and b comes back as ab. On a read
	 * error the text gathered so far is returned.
	 */
	private String readStream(InputStream in) {
		BufferedReader reader = null;
		StringBuffer response = new StringBuffer();
		try {
			reader = new BufferedReader(new InputStreamReader(in));
			String line = "";
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
		} catch (Exception e) {
			BCLog.Log.e("BCClientResource",e.toString());
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				BCLog.Log.e("BCClientResource",e.toString());
			}
		}

		return response.toString();
	}
	
}
