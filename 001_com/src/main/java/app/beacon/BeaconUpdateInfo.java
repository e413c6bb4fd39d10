/*
 * Mutable holder for one beacon update: an enabled flag, a name, the identifier type, an update
 * time, a description, a count, the affected beacons and a dirty flag, each with a plain getter
 * and setter. Nothing is validated; setBeacons stores the list reference it is given and
 * getBeacons returns that same reference.
 */
package app.beacon;

import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCBeaconUpdates;

import java.util.Date;
import java.util.List;

/**
 * Holds the details of an update to a set of beacons.
 */
public class BeaconUpdateInfo {

    /**
     * Backing field for isEnabled and setEnabled, whatever its name suggests.
     */
    public boolean name;
    /**
     * Backing field for getName and setName; it holds whatever name was set.
     */
    public String uuid;
    public BCBeaconUpdates.BCBeaconIdentifierType identifierType;
    public Date updatedAt;
    public String description;
    public int count;
    public List<BCBeaconInternal> beacons;
    /**
     * Only stored and reported here; nothing in this class sets it when other fields change.
     */
    public boolean dirty;

    public boolean isEnabled() {
        return name;
    }

    public void setEnabled(boolean enabled) {
        name = enabled;
    }

    public String getName() {
        return uuid;
    }

    public void setName(String name) {
        uuid = name;
    }

    public void setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType type) {
        this.identifierType = type;
    }

    public BCBeaconUpdates.BCBeaconIdentifierType getIdentifierType() {
        return this.identifierType;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<BCBeaconInternal> getBeacons() {
        return beacons;
    }

    public void setBeacons(List<BCBeaconInternal> beacons) {
        this.beacons = beacons;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return this.dirty;
    }
}
