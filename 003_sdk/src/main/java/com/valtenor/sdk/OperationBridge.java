/*
 * Runs an operation and maps operation types and result codes to request codes and Bundles.
 */
package com.valtenor.sdk;

import android.os.Bundle;

interface OperationBridge {
    void execute(BCOperation operation);
    int getRequestCode(BCOperation.BCOperationType operationType);
    Bundle createBundle(int resultCode, BCOperation.BCOperationType operationType);
}
