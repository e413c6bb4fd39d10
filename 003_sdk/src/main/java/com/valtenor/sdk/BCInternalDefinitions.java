/*
 * Nests one enum naming four caching outcomes, including a combined cached-and-synced state.
 */
package com.valtenor.sdk;

public class BCInternalDefinitions {

public enum BCCachingStatus {
    BC_CACHING_STATUS_SKIPPED,
    BC_CACHING_STATUS_CACHED,
    BC_CACHING_STATUS_SYNCED,
    BC_CACHING_STATUS_CACHED_AND_SYNCED;
}
}
