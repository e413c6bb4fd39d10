/*
 * An error value pairing an integer status code and message with an optional map of string
 * details.
 */
package com.valtenor.sdk;

import java.util.Map;

public class BCError {

    /**
     * Leaves mUserInfo null.
     */
    public BCError(int statusCode, String message) {
        mStatusCode = statusCode;
        mMessage = message;
    }

    public BCError(int statusCode, String message, Map<String, String> userInfo) {
        mStatusCode = statusCode;
        mMessage = message;
        mUserInfo = userInfo;
    }

    public int mStatusCode;
    public String mMessage;
    public Map<String, String> mUserInfo;

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(int value) {
        mStatusCode = value;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String value) {
        mMessage = value;
    }

    public Map<String, String> getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(Map<String, String> value) {
        mUserInfo = value;
    }

    @Override
    public String toString() {
        // Status 404 with message "Not found" gives "404: Not found"; a null message prints as
        // "null".
        return mStatusCode + ": " + mMessage;
    }
}
