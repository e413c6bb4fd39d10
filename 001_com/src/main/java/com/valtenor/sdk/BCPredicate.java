package com.valtenor.sdk;

/**
 * A test on one item, used to filter lists of beacons, sites, categories and custom values.
 */
public interface BCPredicate<T> {
    /**
     * True keeps the item in the filtered list.
     */
    boolean apply(T item);
}
