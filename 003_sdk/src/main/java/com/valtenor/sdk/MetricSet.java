/*
 * Collects signal-strength samples for one named, categorised time window, keeping one
 * RssiAverager per tag that is created on that tag's first sample. merge brings in another set's
 * averagers.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class MetricSet {
    private String name;
    private String category;
    private Date startDate;
    private Date endDate;
    private Map<String, RssiAverager> entries = new HashMap<String, RssiAverager>();

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Map<String, RssiAverager> getEntries() {
        return entries;
    }

    public MetricSet(String name, String category, Date startDate) {
        this.name = name;
        this.category = category;
        this.startDate = startDate;
    }

    public void addSample(String tag, int rssi) {
        // Holding the map's lock across the get and the put means two threads adding the first
        // sample for one tag end up sharing a single averager.
        synchronized (entries) {
            RssiAverager averager = entries.get(tag);
            if (averager == null) {
                averager = new RssiAverager();
                this.entries.put(tag, averager);
            }
            averager.addSample(tag, rssi);
        }
    }

    public void merge(MetricSet that) {
        synchronized (entries) {
            if (that != null) {
                Map<String, RssiAverager> other = that.getEntries();
                for (String key : other.keySet()) {
                    // For a tag present in both sets, this set's averager is replaced by one built
                    // from the other's, not combined with it; a null argument changes nothing.
                    this.entries.put(key, new RssiAverager(other.get(key)));
                }
            }
        }
    }
}
