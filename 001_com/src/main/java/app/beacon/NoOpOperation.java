/*
 * Provides a BCOperation subclass whose run method does nothing.
 */
package app.beacon;

import com.valtenor.sdk.BCOperation;

public class NoOpOperation extends BCOperation {
    @Override
    public void run() {

    }
}
