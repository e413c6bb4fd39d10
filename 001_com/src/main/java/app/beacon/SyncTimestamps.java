/*
 * Records when the data store last fetched, posted, refreshed and checked with the server, plus a
 * ready flag and a retry count, behind accessors synchronized on the instance. isFetchStale and
 * isPostStale compare the stored time with the current clock to tell whether the data is older
 * than a given age.
 */
package app.beacon;

import java.util.Date;

/**
 * A container to hold all of the server communication timestamps for the SDK data store. This class
 * can be useful for determining if our data is stale or not.
 */
public class SyncTimestamps {

    public boolean ready;

    public Date lastFetchTime;
    public Date lastPostTime;
    public Date lastRefreshTime;
    public Date lastCheckTime;

    public int retryCount;

    public synchronized boolean isReady() {
        return ready;
    }

    public synchronized void setReady(boolean isReady) {
        ready = isReady;
    }

    public synchronized Date getLastFetchTime() {
        return lastFetchTime;
    }

    public synchronized void setLastFetchTime(Date lastFetchTime) {
        this.lastFetchTime = lastFetchTime;
    }

    public synchronized Date getLastPostTime() {
        return lastPostTime;
    }

    public synchronized void setLastPostTime(Date lastPostTime) {
        this.lastPostTime = lastPostTime;
    }

    public synchronized Date getLastRefreshTime() {
        return lastRefreshTime;
    }

    public synchronized void setLastRefreshTime(Date lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    public synchronized Date getLastCheckTime() {
        return lastCheckTime;
    }

    public synchronized void setLastCheckTime(Date lastCheckTime) {
        this.lastCheckTime = lastCheckTime;
    }

    public synchronized int getRetryCount() {
        return retryCount;
    }

    public synchronized void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Stale when there has never been a fetch or when more than maxTime milliseconds have passed;
     * with maxTime 60000, a fetch 90 s ago is stale and one exactly 60 s ago is not.
     */
    public synchronized boolean isFetchStale(long maxTime) {
        return (lastFetchTime == null || System.currentTimeMillis() - lastFetchTime.getTime() > maxTime);
    }

    public synchronized boolean isPostStale(long maxTime) {
        return (lastPostTime == null || System.currentTimeMillis() - lastPostTime.getTime() > maxTime);
    }
}
