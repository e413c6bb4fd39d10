/*
 * A single callback that delivers a list of strings.
 */
package com.valtenor.sdk;

import java.util.List;

interface StringsListener {
    void onStringsReceived(List<String> strings);
}
