/*
 * Plain holder pairing a list of beacon regions with an integer total, through public fields and
 * getters and setters that do no checks.
 */
package app.beacon;

import com.valtenor.sdk.BCBeaconRegion;

import java.util.List;

public class RegionBatch {
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<BCBeaconRegion> getRegions() {
        return regions;
    }

    public void setRegions(List<BCBeaconRegion> regions) {
        this.regions = regions;
    }

    public int total;
    public List<BCBeaconRegion> regions;
}
