/*
 * Data holder for a point placed on a map, identified only by its id for equality and hashing, and
 * parcelable for passing between Android components. The parcel order is id, mapID, mapName,
 * point, then modification time. This differs from the field declaration order, so the writer and
 * the reader must be changed together.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCMapPoint implements Parcelable {
    public String id;
    public String mapID;
    public BCPoint point;
    public Date modifiedAt;
    public String mapName;

    public BCMapPoint() { }
    
    public String getMapPointID() {
        return id;
    }
    public void setMapPointID(String id) {
        this.id = id;
    }
    public String getMapID() {
        return mapID;
    }
    public void setMapID(String mapID) {
        this.mapID = mapID;
    }
    public BCPoint getPoint() {
        return point;
    }
    public void setPoint(BCPoint point) {
        this.point = point;
    }
    public Date getModifiedAt() {
        return modifiedAt;
    }
    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }
    public String getMapName() {
        return mapName;
    }
    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    /** Make a copy of the object **/
    public BCMapPoint copy() {
        // The point is duplicated through its own copy method, so it must be non-null here; the
        // modification Date and the strings are shared with the original.
        BCMapPoint clone = new BCMapPoint();
        clone.setMapPointID(this.getMapPointID());
        clone.setMapID(this.getMapID());
        clone.setPoint(this.getPoint().copy());
        clone.setModifiedAt(this.getModifiedAt());
        clone.setMapName(this.getMapName());
        return clone;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // A null id hashes to 31, which matches equals treating two null ids as equal.
        return prime + ((id == null) ? 0 : id.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match: a subclass instance never compares equal.
        if (BCMapPoint.class != obj.getClass()) {
            return false;
        }

        BCMapPoint other = (BCMapPoint) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id))
            return false;

        return true;
    }

    /**
     * Parcelable
     */
    public static final Parcelable.Creator<BCMapPoint> CREATOR =
            new Parcelable.Creator<BCMapPoint>() {
                @Override
                public BCMapPoint createFromParcel(Parcel source) {
                    return new BCMapPoint(source);
                }

                @Override
                public BCMapPoint[] newArray(int size) {
                    return new BCMapPoint[size];
                }
            };

    /**
     * Must read in writeToParcel's order; mapName comes before point even though it is declared
     * last.
     */
    public BCMapPoint(Parcel in) {
        id = in.readString();
        mapID = in.readString();
        mapName = in.readString();

        point = in.readParcelable(BCPoint.class.getClassLoader());

        // A null value means no modification time was set, leaving modifiedAt null.
        Long tempModifiedAt = (Long)in.readValue(Long.class.getClassLoader());
        if (tempModifiedAt != null)
            modifiedAt = new Date(tempModifiedAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.mapID);
        dest.writeString(this.mapName);

        dest.writeParcelable(this.point, flags);

        // The milliseconds are boxed so a missing date is written as null and read back as null.
        Long tempModifiedAt = this.modifiedAt == null ? null : this.modifiedAt.getTime();
        dest.writeValue(tempModifiedAt);
    }
}
