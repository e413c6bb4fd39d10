/*
 * A BCOperation whose run has no effect and touches no state.
 */
package com.valtenor.sdk;

class NoOpOperation extends BCOperation {
    public NoOpOperation() {
    }

    @Override
    void run() {
        // Do nothing
    }
}
