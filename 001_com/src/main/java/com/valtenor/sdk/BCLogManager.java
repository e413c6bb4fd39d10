/*
 * Holds the SDK's log configuration as a single shared instance. Each tag is classified into one
 * of the type bit flags by its membership in the three class-name lists, and each type maps to a
 * level in a sparse array. setLogLevel writes levels for every type bit in a mask, while
 * levelForTag and levelForType answer the lookups that BCLog uses to decide whether a message is
 * emitted.
 */
package com.valtenor.sdk;

import android.util.SparseIntArray;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class BCLogManager {
    /** Debug Level **/
    public static final int BC_LOG_LEVEL_NONE        = 0;
    public static final int BC_LOG_LEVEL_LESS        = 1;
    public static final int BC_LOG_LEVEL_MEDIUM      = 2;
    public static final int BC_LOG_LEVEL_MORE        = 3;

    public static final int BC_LOG_TYPE_UNKNOWN      = 0;
    /**
     * Types are single bits, so several can be combined into one mask for setLogLevel.
     */
    public static final int BC_LOG_TYPE_SCANNER      = (1 << 0);
    public static final int BC_LOG_TYPE_NETWORK      = (1 << 1);
    public static final int BC_LOG_TYPE_RANGER       = (1 << 2);
    public static final int BC_LOG_TYPE_MAGIC        = (1 << 12);

    /** Class Names that belong to different categories (Scanner, Ranger, Network) */
    public static final List<String> mScannerClasses = Arrays.asList(
            "ValteNorSDK", "ValteNorSDKService", "ValteNorBLEScheduledScanner",
            "ValteNorBLEScanner", "ValteNorBLEScannerJellyBean", "ValteNorBLEScannerScheduledLollipop");

    public static final List<String> mRangerClasses = Arrays.asList(
            "BCBeaconRanger","BCBeaconManagerInternal");

    public static final List<String> mNetworkClasses = Arrays.asList(
            "BCClientResourceManager","BCClientResource");



    /**
     * The holder class is initialized on first access, so the instance is created lazily on the
     * first call.
     */
    public static BCLogManager getInstance() {
        return BCLogManager.InstanceHolder.instance;
    }

    public BCLogManager() {
        // Every type starts at level 0, so no leveled logging is emitted until setLogLevel raises
        // a type.
        mTypeArray = new SparseIntArray(BCLogManager.BC_LOG_TYPE_RANGER);
        mTypeArray.put(BCLogManager.BC_LOG_TYPE_UNKNOWN, BCLogManager.BC_LOG_LEVEL_NONE);
        mTypeArray.put(BCLogManager.BC_LOG_TYPE_NETWORK, BCLogManager.BC_LOG_LEVEL_NONE);
        mTypeArray.put(BCLogManager.BC_LOG_TYPE_SCANNER, BCLogManager.BC_LOG_LEVEL_NONE);
        mTypeArray.put(BCLogManager.BC_LOG_TYPE_RANGER, BCLogManager.BC_LOG_LEVEL_NONE);
        mTypeArray.put(BCLogManager.BC_LOG_TYPE_MAGIC, BCLogManager.BC_LOG_LEVEL_NONE);


        mTagsForLevel = new ConcurrentHashMap<>();
    }

    public static class InstanceHolder {
        public static BCLogManager instance = new BCLogManager();
    }



    public SparseIntArray mTypeArray;
    public ConcurrentHashMap<String, Integer> mTagsForLevel;

    /**
     * Returns a type flag and caches it per tag in mTagsForLevel. The lists are checked in the
     * order scanner, network, ranger, and a tag found in none of them maps to BC_LOG_TYPE_MAGIC,
     * so BC_LOG_TYPE_UNKNOWN is never returned. A null tag makes the ConcurrentHashMap lookup
     * throw.
     */
    public int levelForTag(String tag) {

        Integer level = mTagsForLevel.get(tag);
        if (level != null) return level;

        if (mScannerClasses.contains(tag)) {
            mTagsForLevel.put(tag, BCLogManager.BC_LOG_TYPE_SCANNER);
            return BCLogManager.BC_LOG_TYPE_SCANNER;
        }

        if (mNetworkClasses.contains(tag)) {
            mTagsForLevel.put(tag, BCLogManager.BC_LOG_TYPE_NETWORK);
            return BCLogManager.BC_LOG_TYPE_NETWORK;
        }

        if (mRangerClasses.contains(tag)) {
            mTagsForLevel.put(tag, BCLogManager.BC_LOG_TYPE_RANGER);
            return BCLogManager.BC_LOG_TYPE_RANGER;
        }


        mTagsForLevel.put(tag, BCLogManager.BC_LOG_TYPE_MAGIC);
        return BCLogManager.BC_LOG_TYPE_MAGIC;
    }

    /**
     * Sets the log level for the given log types
     * @param logType bit mask of log types, see BC_LOG_TYPE_xxx
     * @param level log level, see BC_LOG_LEVEL_xxx
     */
    public void setLogLevel(int logType, int level) {
        // Each bit is tested on its own, so a mask of 3 (scanner plus network) updates both
        // entries; bits that match no type are ignored.
        if ((logType & BC_LOG_TYPE_NETWORK) == BC_LOG_TYPE_NETWORK) {
            mTypeArray.put(BCLogManager.BC_LOG_TYPE_NETWORK, level);
        }

        if ((logType & BC_LOG_TYPE_SCANNER) == BC_LOG_TYPE_SCANNER) {
            mTypeArray.put(BCLogManager.BC_LOG_TYPE_SCANNER, level);
        }

        if ((logType & BC_LOG_TYPE_RANGER) == BC_LOG_TYPE_RANGER) {
            mTypeArray.put(BCLogManager.BC_LOG_TYPE_RANGER, level);
        }


        if ((logType & BC_LOG_TYPE_MAGIC) == BC_LOG_TYPE_MAGIC) {
            mTypeArray.put(BCLogManager.BC_LOG_TYPE_MAGIC, level);
        }
    }

    public int levelForType(int type) {
        // A type with no entry, such as a combined mask, reads as level 0.
        return mTypeArray.get(type, BCLogManager.BC_LOG_LEVEL_NONE);
    }
}
