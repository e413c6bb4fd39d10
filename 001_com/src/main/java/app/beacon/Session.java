/*
 * Holds one session's id, name and start time, plus a map from string key to RssiFilter.
 * recordCount creates a filter the first time a key is seen and passes each reading to it.
 * mergeFrom copies another session's filters into this map. Both lock this session's map while
 * they work.
 */
package app.beacon;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Session with an id, a name, a start time and an RssiFilter per key.
 */
public class Session {


    public String id;


    public String name;


    public Date startedAt;


    public Map<String, RssiFilter> counters = new HashMap<String, RssiFilter>();


    public Session(String id, String name, Date startedAt) {
        this.id = id;
        this.name = name;
        this.startedAt = startedAt;
    }


    public String getId() {
        return id;
    }


    public String getName() {
        return name;
    }


    public Date getStartedAt() {
        return startedAt;
    }


    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }


    public Map<String, RssiFilter> getCounters() {
        return counters;
    }


    /**
     * The first reading for a key creates its filter, and each later reading goes to that same
     * filter, under the map lock.
     */
    public void recordCount(String uuid, int rssi) {

        synchronized (counters) {

            RssiFilter alias = counters.get(uuid);

            if (alias == null) {

                alias = new RssiFilter();

                counters.put(uuid, alias);
            }

            alias.updateRssi(uuid, rssi);
        }
    }


    /**
     * Copies each source filter through the RssiFilter copy constructor and replaces any entry
     * with the same key. A null session is ignored. Only this session's map is locked, not the
     * source's.
     */
    public void mergeFrom(Session session) {

        synchronized (counters) {

            if (session != null) {

                for (Map.Entry<String, RssiFilter> entry : session.getCounters().entrySet()) {
                    counters.put(entry.getKey(), new RssiFilter(entry.getValue()));
                }
            }
        }
    }
}
