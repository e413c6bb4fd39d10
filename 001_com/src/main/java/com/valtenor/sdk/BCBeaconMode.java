package com.valtenor.sdk;

import app.beacon.BleUtils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable value for a beacon mode; only id, name and displayName travel through a parcel, in
 * that order.
 */
public class BCBeaconMode implements Parcelable
{
    public int id;
    public String name;
    public String displayName;

    public BCBeaconMode(int beaconModeID)
    {
        this.id = beaconModeID;
    }

    public BCBeaconMode() {}

    //region Default mode IDs

    /**
     * Secure mode
     */
    public static final int BC_BEACON_MODE_ID_SECURE = 1;

    /**
     * iBeacon mode
     */
    public static final int BC_BEACON_MODE_ID_IBEACON = 2;

    /**
     * iBeacon Plus Secure mode
     */
    public static final int BC_BEACON_MODE_ID_IBEACON_PLUS_SECURE = 3;

    /**
     * Eddystone Mode UID
     */
    public static final int BC_BEACON_MODE_ID_UID = 4;

    /**
     * Eddystone Mode URL
     */
    public static final int BC_BEACON_MODE_ID_URL = 5;

    /**
     * New born Mode
     */
    public static final int BC_BEACON_MODE_ID_NEW_BORN = 6;

    /**
     * iBeacon Plus UID mode
     */
    public static final int BC_BEACON_MODE_ID_IBEACON_PLUS_UID = 7;

    /**
     * Custom mode
     */
    public static final int BC_BEACON_MODE_ID_CUSTOM = 8;

    /**
     * Returns true iff the given ID is a valid defined beacon mode ID
     * @param modeID ID of the mode to test
     * @return true iff the given ID matches a defined mode constant
     */
    public static boolean isValidBeaconModeID(int modeID)
    {
        // Accepts exactly the eight constants 1 through 8; 0, negatives and 9 or above are
        // rejected.
        return modeID == BC_BEACON_MODE_ID_SECURE ||
                modeID == BC_BEACON_MODE_ID_IBEACON ||
                modeID == BC_BEACON_MODE_ID_IBEACON_PLUS_SECURE ||
                modeID == BC_BEACON_MODE_ID_UID ||
                modeID == BC_BEACON_MODE_ID_URL ||
                modeID == BC_BEACON_MODE_ID_NEW_BORN ||
                modeID == BC_BEACON_MODE_ID_IBEACON_PLUS_UID ||
                modeID == BC_BEACON_MODE_ID_CUSTOM;
    }

    //endregion

    @SuppressWarnings("unused")
    public BCBeaconMode(Parcel in)
    {
        this.id = in.readInt();
        this.name = in.readString();
        this.displayName = in.readString();
    }

    /**
     * The beacon mode ID
     * @return the beacon mode ID
     */
    public int getBeaconModeID() {
        return id;
    }

    public void setBeaconModeID(int beaconModeID) {
        this.id = beaconModeID;
    }

    /**
     * The name of the beacon mode
     * @return the name of the beacon mode
     */
    public String getName() { return name; }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The display name of the beacon mode
     * @return the display name of the beacon mode
     */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Gets the description of the beacon mode
     * @return the description of the beacon mode
     */
    public String getDescription()
    {
        // displayName wins whenever it is not null or blank; otherwise name is returned as is,
        // which may itself be null.
        if (!BleUtils.isNullOrBlank(displayName)) {
            return displayName;
        } else {
            return name;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format read back by the Parcel constructor; keep the two in
        // step.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(displayName);
    }

    public static final Parcelable.Creator<BCBeaconMode> CREATOR = new Parcelable.Creator<BCBeaconMode>() {
        @Override
        public BCBeaconMode createFromParcel(Parcel in) {
            return new BCBeaconMode(in);
        }

        @Override
        public BCBeaconMode[] newArray(int size) {
            return new BCBeaconMode[size];
        }
    };

}
