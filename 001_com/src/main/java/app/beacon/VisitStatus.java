/*
 * Holds a mutable visit record made of a timestamp, a label, a count and an interval, with getters
 * and setters over public fields.
 */
package app.beacon;

import java.util.Date;

public class VisitStatus {

    /**
     * The fields are public, so callers can change them without the setters.
     */
    public Date timestamp;
    public int count;
    public String label;
    public int interval;

    /**
     * Both constructors start count at 0 and interval at 1. This one also leaves timestamp and
     * label null.
     */
    public VisitStatus() {
        this.count = 0;
        this.interval = 1;
    }

    public VisitStatus(Date timestamp, String label) {
        this.timestamp = timestamp;
        this.label = label;
        this.count = 0;
        this.interval = 1;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
}
