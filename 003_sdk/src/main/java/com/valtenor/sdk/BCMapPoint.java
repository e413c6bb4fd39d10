package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The entity representing a location on a map.
 */
public class BCMapPoint implements Parcelable {

    /**
     * Identity of the map point; equals and hashCode depend only on this id.
     */
    private String id;
    private String mapID;
    private BCPoint point;
    private Date modifiedAt;
    private String mapName;

    /**
     * @return the unique id of the map point.
     */
    public String getMapPointID() {
        return id;
    }

    /**
     * Sets the unique id of this map point.
     * @param id The unique id to set.
     */
    public void setMapPointID(String id) {
        this.id = id;
    }

    /**
     * @return the unique id of the map on which the map point resides.
     */
    public String getMapID() {
        return mapID;
    }

    /**
     * Sets the unique id of the map on which this point resides.
     * @param mapID The id of the map where this point exists.
     */
    public void setMapID(String mapID) {
        this.mapID = mapID;
    }

    /**
     * @return the BCPoint specifying the location of this point.
     */
    public BCPoint getPoint() {
        return point;
    }

    /**
     * Sets the BCPoint specifying the location of this point.
     * @param point the BCPoint to be set.
     */
    public void setPoint(BCPoint point) {
        this.point = point;
    }

    /**
     * @return the date/time that this map point was last edited.
     */
    public Date getModifiedAt() {
        return modifiedAt;
    }

    /**
     * Sets the date/time that this map point was last edited.
     * @param modifiedAt the new modification date.
     */
    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    /**
     * @return the name of the map on which this map point resides.
     */
    public String getMapName() {
        return mapName;
    }

    /**
     * Sets the name of the map on which this map point resides.
     * @param mapName the new map name to be set.
     */
    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    /**
     * BCMapPoint constructor.
     */
    public BCMapPoint() {
    }

    /**
     * A copy of the map point with a copied BCPoint.
     *
     * @return the map point clone.
     */
    public BCMapPoint copy() {
        // Shallow copy except for point; modifiedAt shares the same Date instance with the
        // original.
        BCMapPoint mapPoint = new BCMapPoint();
        mapPoint.setMapPointID(this.getMapPointID());
        mapPoint.setMapID(this.getMapID());
        // Throws NullPointerException when this map point has no point set.
        mapPoint.setPoint(this.getPoint().copy());
        mapPoint.setModifiedAt(this.getModifiedAt());
        mapPoint.setMapName(this.getMapName());
        return mapPoint;
    }

    // ----------------------------------------------------------------------
    // Standard
    // ----------------------------------------------------------------------

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Kept in step with equals, which compares only id; a null id hashes to 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BCMapPoint other = (BCMapPoint) obj;
        // Map points with null ids are equal to each other.
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }



    // ----------------------------------------------------------------------
    // Parcelable
    // ----------------------------------------------------------------------

    public int describeContents() {
        return 0;
    }

    /**
     * Order here is id, mapID, mapName, point, modifiedAt, which differs from the getter order;
     * BCMapPoint(Parcel) must read in this same order.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(this.mapID);
        out.writeString(this.mapName);
        out.writeParcelable(this.point, flags);
        // Boxed Long so a null modifiedAt round-trips as null.
        out.writeValue(this.modifiedAt == null ? null : this.modifiedAt.getTime());
    }

    public static final Parcelable.Creator<BCMapPoint> CREATOR = new Creator<BCMapPoint>() {

        public BCMapPoint createFromParcel(Parcel in) {
            return new BCMapPoint(in);
        }

        public BCMapPoint[] newArray(int size) {
            return new BCMapPoint[size];
        }
    };

    /**
     * Must mirror writeToParcel's field order exactly.
     */
    private BCMapPoint(Parcel in) {
        this.id = in.readString();
        this.mapID = in.readString();
        this.mapName = in.readString();
        this.point = in.readParcelable(BCPoint.class.getClassLoader());
        Long tmpModifiedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (tmpModifiedAt != null)
            this.modifiedAt = new Date(tmpModifiedAt.longValue());
    }
}
