/*
 * Reports an operation's success, its progress with a Bundle, or its failure with a BCError.
 */
package com.valtenor.sdk;

import android.os.Bundle;

interface OperationListener {
    void onOperationSuccess(BCOperation operation, Bundle bundle);
    void onOperationProgress(BCOperation operation, Bundle bundle);
    void onOperationError(BCOperation operation, BCError error);
}
