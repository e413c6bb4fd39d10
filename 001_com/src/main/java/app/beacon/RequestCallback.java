package app.beacon;

import android.os.Bundle;

import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCOperation;

/**
 * Hands each reply on to a shared OperationCallback after running restore, which sets the
 * callback and arguments of the request that the reply answers back on the object that made it.
 */
public class RequestCallback implements OperationCallback {
    public final Runnable restore;
    /**
     * May be shared by many requests; only restore differs between them.
     */
    public final OperationCallback target;

    public RequestCallback(Runnable restore, OperationCallback target) {
        this.restore = restore;
        this.target = target;
    }

    @Override
    public void onOperationResult(BCOperation operation, Bundle data) {
        // restore runs first, so that target reads the callback and arguments of the request being
        // answered, not those of a later request on the same object.
        restore.run();
        target.onOperationResult(operation, data);
    }

    @Override
    public void onOperationSuccess(BCOperation operation, Bundle data) {
        restore.run();
        target.onOperationSuccess(operation, data);
    }

    @Override
    public void onOperationFailed(BCOperation operation, BCError error) {
        restore.run();
        target.onOperationFailed(operation, error);
    }
}
