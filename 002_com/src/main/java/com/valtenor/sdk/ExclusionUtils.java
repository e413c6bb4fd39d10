/*
 * Gson exclusion strategy that drops values whose class is in a given set, while never skipping a
 * field by its attributes.
 */
package com.valtenor.sdk;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.util.Set;

public class ExclusionUtils implements ExclusionStrategy {

    private Set<Class<?>> excludedClasses;

    public ExclusionUtils(Set<Class<?>> excludedClasses) {
        this.excludedClasses = excludedClasses;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        boolean skipClass = false;

        for (Class<?> excludedClass : excludedClasses) {
            // Uses equals on Class objects, so only exact matches are skipped; a subclass of an
            // excluded class is still serialized.
            if (excludedClass.equals(clazz)) {
                skipClass = true;
                break;
            }
        }

        return skipClass;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return false;
    }
}
