package com.valtenor.sdk;

import java.util.Date;

/**
 * Timestamp of a scan together with whether the beacon was seen.
 */
class ScanTimestamp {
    private boolean seen;
    private Date timestamp;

    /**
     * @param t Timestamp
     * @param s Boolean value indicating whether this beacon has been scanned.
     */
    public ScanTimestamp(Date t, boolean s) {
        this.timestamp = t;
        this.seen = s;
    }

    /**
     * Create a ScanTimestamp with a null date and seen = false
     */
    public ScanTimestamp() {
        // The timestamp stays null, so readers must handle a missing date.
        this.seen = false;
    }
}
