package com.valtenor.sdk;

/**
 * Reports either a string result or an error.
 */
interface StringCallback {
    void onSuccess(String value);

    void onError(BCError error);
}
