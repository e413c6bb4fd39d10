/*
 * Callback for the outcome of a BCOperation: Bundle data on a result or success, or a BCError on
 * failure.
 */
package app.beacon;

import android.os.Bundle;

import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCOperation;

public interface OperationCallback {

	public void onOperationResult(final BCOperation operation, final Bundle data);

	public void onOperationSuccess(final BCOperation operation, final Bundle data);

	public void onOperationFailed(final BCOperation operation, final BCError error);
}
