/*
 * Reports success with a String value, or failure with a BCError.
 */
package com.valtenor.sdk;

interface ResultListener {
    void onSuccess(String value);

    void onError(BCError error);
}
