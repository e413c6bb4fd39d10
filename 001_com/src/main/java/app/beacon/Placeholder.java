/*
 * Declares an empty class with no fields or methods.
 */
package app.beacon;

public class Placeholder {
}
