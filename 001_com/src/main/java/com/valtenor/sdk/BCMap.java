/*
 * Plain data holder for a map record that can travel between Android components as a Parcelable.
 * Identity is the id field alone: equals and hashCode ignore every other field. writeToParcel and
 * the Parcel constructor must visit the fields in the same order, because a Parcel carries no
 * field names. The CREATOR object is what Android uses to rebuild instances from that stream.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCMap implements Parcelable {
    public String id;
    public String name;
    public String siteID;
    public BCResource mapResource;
    public Date createdAt;
    public String createdBy;
    /**
     * Unlike the boxed fields, this count is a primitive that defaults to 0 and is parcelled with
     * writeInt, so it can never be null.
     */
    public int mapPointCount = 0;
    /**
     * The scale values are boxed Doubles, so an unset value stays null; they are parcelled with
     * writeValue, which preserves that null.
     */
    public Double scaleX;
    public Double scaleY;
    public Double scaleMarkerAx;
    public Double scaleMarkerAy;
    public Double scaleMarkerBx;
    public Double scaleMarkerBy;

    public BCMap() { }

    public String getMapID() {
        return id;
    }
    public void setMapID(String id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getSiteID() {
        return siteID;
    }
    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }
    public BCResource getMapResource() {
        return mapResource;
    }
    public void setMapResource(BCResource mapResource) {
        this.mapResource = mapResource;
    }
    public Date getCreatedAt() {
        return createdAt;
    }
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
    public String getCreatedBy() {
        return createdBy;
    }
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }
    public int getMapPointCount() {
        return mapPointCount;
    }
    public void setMapPointCount(int mapPointCount) {
        this.mapPointCount = mapPointCount;
    }
    public Double getScaleX() {
        return scaleX;
    }

    public void setScaleX(Double scaleX) {
        this.scaleX = scaleX;
    }

    public Double getScaleY() {
        return scaleY;
    }

    public void setScaleY(Double scaleY) {
        this.scaleY = scaleY;
    }

    public Double getScaleMarkerAx() {
        return scaleMarkerAx;
    }

    public void setScaleMarkerAx(Double scaleMarkerAx) {
        this.scaleMarkerAx = scaleMarkerAx;
    }

    public Double getScaleMarkerAy() {
        return scaleMarkerAy;
    }

    public void setScaleMarkerAy(Double scaleMarkerAy) {
        this.scaleMarkerAy = scaleMarkerAy;
    }

    public Double getScaleMarkerBx() {
        return scaleMarkerBx;
    }

    public void setScaleMarkerBx(Double scaleMarkerBx) {
        this.scaleMarkerBx = scaleMarkerBx;
    }

    public Double getScaleMarkerBy() {
        return scaleMarkerBy;
    }

    public void setScaleMarkerBy(Double scaleMarkerBy) {
        this.scaleMarkerBy = scaleMarkerBy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        // Comparing exact classes rather than using instanceof means a subclass instance never
        // equals a BCMap with the same id.
        if (BCMap.class != o.getClass())
            return false;

        BCMap other = (BCMap) o;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Consistent with equals, only the id contributes to the hash; a null id hashes to 31.
        return prime + ((id == null) ? 0 : id.hashCode());
    }

    /**
     * Parcelable
     */
    public static final Parcelable.Creator<BCMap> CREATOR =
            new Parcelable.Creator<BCMap>() {
                @Override
                public BCMap createFromParcel(Parcel source) {
                    return new BCMap(source);
                }

                @Override
                public BCMap[] newArray(int size) {
                    return new BCMap[size];
                }
            };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; adding or reordering a field
     * on one side only would shift every later read.
     */
    public BCMap(Parcel in) {
        id = in.readString();
        name = in.readString();
        siteID = in.readString();
        mapResource = in.readParcelable(BCResource.class.getClassLoader());

        // The creation time travels as epoch milliseconds or null; a null leaves createdAt unset
        // rather than creating a Date.
        Long tempCreatedAt = (Long)in.readValue(Long.class.getClassLoader());
        if (tempCreatedAt != null)
            createdAt = new Date(tempCreatedAt);

        createdBy = in.readString();
        mapPointCount = in.readInt();
        scaleX = (Double)in.readValue(Double.class.getClassLoader());
        scaleY = (Double)in.readValue(Double.class.getClassLoader());
        scaleMarkerAx = (Double)in.readValue(Double.class.getClassLoader());
        scaleMarkerAy = (Double)in.readValue(Double.class.getClassLoader());
        scaleMarkerBx = (Double)in.readValue(Double.class.getClassLoader());
        scaleMarkerBy = (Double)in.readValue(Double.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(siteID);
        // The flags are passed on so the nested resource is written under the same write rules as
        // this object.
        dest.writeParcelable(mapResource, flags);
        // A Date is not written directly; its millisecond value is boxed so that a missing date
        // can be written as null.
        Long tempCreatedAt = this.createdAt == null ? null : this.createdAt.getTime();
        dest.writeValue(tempCreatedAt);
        dest.writeString(createdBy);
        dest.writeInt(mapPointCount);
        dest.writeValue(scaleX);
        dest.writeValue(scaleY);
        dest.writeValue(scaleMarkerAx);
        dest.writeValue(scaleMarkerAy);
        dest.writeValue(scaleMarkerBx);
        dest.writeValue(scaleMarkerBy);
    }
}
