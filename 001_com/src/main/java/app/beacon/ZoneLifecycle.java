/*
 * Declares a two-method contract for starting and stopping a component.
 */
package app.beacon;

public interface ZoneLifecycle {

    void start();

    void stop();

}
