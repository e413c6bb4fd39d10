/*
 * Callback pair for a call that yields either a string or a BCError.
 */
package app.beacon;

import com.valtenor.sdk.BCError;

public interface StringResultListener {
	
	void onResult(String result);

	void onDidFailWithError(BCError error);
}
