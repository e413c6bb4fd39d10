/*
 * Reports that an operation succeeded without a value, or failed with a BCError.
 */
package com.valtenor.sdk;

interface OperationCallback {
    void onSuccess();
    void onError(BCError error);
}
