package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The entity representing a floor/map within a site.
 */
public class BCMap implements Parcelable {
    
    /**
     * Identity of the map; equals and hashCode compare only this field.
     */
    private String id;
    private String name;
    private String siteID;
    private BCResource mapResource;
    private Date createdAt;
    private String createdBy;
    private int mapPointCount;
    private Double scaleX;
    private Double scaleY;
    private Double scaleMarkerAx;
    private Double scaleMarkerAy;
    private Double scaleMarkerBx;
    private Double scaleMarkerBy;

    /**
     * @return the unique map id.
     */
    public String getMapID() {
        return id;
    }
    
    /**
     * Set the unique id of the map.
     * @param value the map id.
     */
    public void setMapID(String value) {
        this.id = value;
    }

    /**
     * @return the name of the map.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of the map.
     * @param value the map name.
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * @return the siteID that the map belongs to
     */
    public String getSiteID() {
        return siteID;
    }
    
    /**
     * Set the siteID that the map belongs to.
     * @param value the site id to set.
     */
    public void setSiteID(String value) {
        this.siteID = value;
    }

    /**
     * Gets the resource of the map background.
     * @return a BCResource.
     */
    public BCResource getMapResource() {
        return mapResource;
    }

    /**
     * Sets the resource of the map background.
     * @param mapResource the BCResource to set
     */
    public void setMapResource(BCResource mapResource) {
        this.mapResource = mapResource;
    }

    /**
     * @return the date that the map was created.
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Sets the createdAt date for the map.
     * @param createdAt The created at date.
     */
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * @return the id of the user who created the map
     */
    public String getCreatedBy() {
        return createdBy;
    }
    
    /**
     * Set the id of the user who created the map.
     * @param createdBy The user id who created the map
     */
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }
    
    /**
     * @return the number of mapPoints a map contains.
     */
    public int getMapPointCount() {
        return mapPointCount;
    }
    
    /**
     * Sets the number of mapPoints that are contained in a map.
     * @param mapPointCount the number of map points.
     */
    public void setMapPointCount(int mapPointCount) {
        this.mapPointCount = mapPointCount;
    }

    /**
     * @return the scaleX
     */
    public Double getScaleX() {
        return scaleX;
    }

    /**
     * @param scaleX the scaleX to set
     */
    public void setScaleX(Double scaleX) {
        this.scaleX = scaleX;
    }

    /**
     * @return the scaleY
     */
    public Double getScaleY() {
        return scaleY;
    }

    /**
     * @param scaleY the scaleY to set
     */
    public void setScaleY(Double scaleY) {
        this.scaleY = scaleY;
    }

    /**
     * @return the scaleMarkerAx
     */
    public Double getScaleMarkerAx() {
        return scaleMarkerAx;
    }

    /**
     * @param scaleMarkerAx the scaleMarkerAx to set
     */
    public void setScaleMarkerAx(Double scaleMarkerAx) {
        this.scaleMarkerAx = scaleMarkerAx;
    }

    /**
     * @return the scaleMarkerAy
     */
    public Double getScaleMarkerAy() {
        return scaleMarkerAy;
    }

    /**
     * @param scaleMarkerAy the scaleMarkerAy to set
     */
    public void setScaleMarkerAy(Double scaleMarkerAy) {
        this.scaleMarkerAy = scaleMarkerAy;
    }

    /**
     * @return the scaleMarkerBx
     */
    public Double getScaleMarkerBx() {
        return scaleMarkerBx;
    }

    /**
     * @param scaleMarkerBx the scaleMarkerBx to set
     */
    public void setScaleMarkerBx(Double scaleMarkerBx) {
        this.scaleMarkerBx = scaleMarkerBx;
    }

    /**
     * @return the scaleMarkerBy
     */
    public Double getScaleMarkerBy() {
        return scaleMarkerBy;
    }

    /**
     * @param scaleMarkerBy the scaleMarkerBy to set
     */
    public void setScaleMarkerBy(Double scaleMarkerBy) {
        this.scaleMarkerBy = scaleMarkerBy;
    }

    /**
     * BCMap constructor.
     */
    public BCMap()
    {
        // Starts at zero so an unset count reads as no map points.
        mapPointCount = 0;
    }

    // ----------------------------------------------------------------------
    // Standard
    // ----------------------------------------------------------------------
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCMap other = (BCMap) obj;
        // Two maps with null ids compare equal, so unsaved maps collide in sets and as map keys.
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
        int result = 1;
        // Must hash the same field equals compares; with prime 31 and start 1, a null id gives 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    // ----------------------------------------------------------------------
    // Parcelable
    // ----------------------------------------------------------------------

    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match BCMap(Parcel) read order exactly; adding or moving a field means
     * changing both places together.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.id);
        out.writeString(this.name);
        out.writeString(this.siteID);
        // mapResource must be Parcelable to be written here and is read back with BCResource's
        // class loader.
        out.writeParcelable(this.mapResource, flags);
        // The date travels as a boxed epoch-millisecond Long so null survives the round trip;
        // writeLong could not carry null.
        out.writeValue(this.createdAt == null ? null : this.createdAt.getTime());
        out.writeString(this.createdBy);
        out.writeInt(this.mapPointCount);
        // writeValue keeps null Doubles distinct from 0.0, which writeDouble would lose.
        out.writeValue(this.scaleX);
        out.writeValue(this.scaleY);
        out.writeValue(this.scaleMarkerAx);
        out.writeValue(this.scaleMarkerAy);
        out.writeValue(this.scaleMarkerBx);
        out.writeValue(this.scaleMarkerBy);
    }

    public static final Parcelable.Creator<BCMap> CREATOR = new Creator<BCMap>() {

        public BCMap createFromParcel(Parcel in) {
            return new BCMap(in);
        }

        public BCMap[] newArray(int size) {
            return new BCMap[size];
        }
    };

    /**
     * Reads fields in the same order writeToParcel wrote them.
     */
    private BCMap(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.siteID = in.readString();
        this.mapResource = in.readParcelable(BCResource.class.getClassLoader());
        // A null here means createdAt was null when written, so the field stays null.
        Long tmpCreatedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (tmpCreatedAt != null)
            this.createdAt = new Date(tmpCreatedAt.longValue());
        this.createdBy = in.readString();
        this.mapPointCount = in.readInt();
        this.scaleX = (Double) in.readValue(Double.class.getClassLoader());
        this.scaleY = (Double) in.readValue(Double.class.getClassLoader());
        this.scaleMarkerAx = (Double) in.readValue(Double.class.getClassLoader());
        this.scaleMarkerAy = (Double) in.readValue(Double.class.getClassLoader());
        this.scaleMarkerBx = (Double) in.readValue(Double.class.getClassLoader());
        this.scaleMarkerBy = (Double) in.readValue(Double.class.getClassLoader());
    }
}
