package app.beacon;

import android.os.Bundle;

import com.valtenor.sdk.BCOperation;

/**
 * Operation handler — maps operation types to codes and bundles, and runs operations.
 */
public interface OperationHandler {

    /**
     * Maps an SDK operation type to an integer code used when building bundles.
     */
    public int getOperationCode(BCOperation.BCOperationType type);

    public Bundle buildOperationBundle(int operationCode, BCOperation.BCOperationType type);


    /**
     * Runs the given SDK operation.
     */
    public void executeOperation(BCOperation op);
}
