package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

import java.util.Date;

/**
 * This class represents a file that is associated with a given Marker.
 */
public class BCResource implements Parcelable {
    private String resourceID;
    /**
     * Gets the ID for the Resource.
     * @return the Resource ID
     */
    public String getResourceID() { return resourceID; }

    /**
     * Sets the ID for the Resource.
     * @param value the Resource ID to set
     */
    public void setResourceID(String value) { resourceID = value; }

    private String url;
    /**
     * Gets the URL to find the Resource in HTTP.
     * @return the Resource url
     */
    public String getURL() { return url; }

    /**
     * Sets the URL to find the Resource in HTTP.
     * @param value the Resource url to set
     */
    public void setURL(String value) { url = value; }

    private String secureUrl;
    /**
     * Gets the URL to find the Resource in HTTPS.
     * @return the Resource secure url
     */
    public String getSecureURL() { return secureUrl; }

    /**
     * Sets the URL to find the Resource in HTTPS.
     * @param value the Resource secure url to set
     */
    public void setSecureURL(String value) { secureUrl = value; }

    private String publicID;
    /**
     * Gets the public ID to find the Resource
     * @return the Resource public ID
     */
    public String getPublicID() { return publicID; }

    /**
     * Sets the public ID to find the Resource
     * @param value the Resource public ID to set
     */
    public void setPublicID(String value) { publicID = value; }

    private String version;
    /**
     * Gets the current version of the Resource.
     * @return the Resource version
     */
    public String getVersion() { return version; }

    /**
     * Sets the current version of the Resource.
     * @param value the Resource version to set
     */
    public void setVersion(String value) { version = value; }

    private String format;
    /**
     * Gets the format of the Resource.
     * @return the Resource format
     */
    public String getFormat() { return format; }

    /**
     * Sets the format of the Resource.
     * @param value the Resource format to set
     */
    public void setFormat(String value) { format = value; }

    private String resourceType;
    /**
     * Gets the type of the Resource.
     * @return the Resource type
     */
    public String getResourceType() { return resourceType; }

    /**
     * Sets the type of the Resource.
     * @param value the Resource type to set
     */
    public void setResourceType(String value) { resourceType = value; }

    private Date createdAt;
    /**
     * Gets the Date the Resource was created.
     * @return the Resource creation Date
     */
    public Date getCreatedAt() { return createdAt; }

    /**
     * Sets the Date the Resource was created.
     * @param value the Resource creation Date to set
     */
    public void setCreatedAt(Date value) { createdAt = value; }

    private String createdBy;
    /**
     * Gets the creator of the Resource.
     * @return the Resource creator
     */
    public String getCreatedBy() { return createdBy; }

    /**
     * Sets the creator of the Resource.
     * @param value the Resource creator to set
     */
    public void setCreatedBy(String value) { createdBy = value; }

    /**
     * Compares the Resource with another.
     * @param object the object to compare
     * @return True if the object is equal to this object. False otherwise.
     * @category Equality
     */
    public boolean equals(Object object) {
        // Equality uses only resourceID. Two resources with the same ID but different URLs or
        // versions are equal, and two with null IDs are equal.
        if (!(object instanceof BCResource)) {
            return false;
        }

        BCResource compareResource = (BCResource)object;
        return Objects.equal(resourceID, compareResource.getResourceID());
    }

    public int hashCode() {
        return Objects.hashCode(resourceID);
    }

    /* Parcelable stuff */
    public int describeContents() {
        return 0;
    }

    /**
     * The order of this write sequence must match the private Parcel constructor field for field,
     * or every later field is read wrongly.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(resourceID);
        out.writeString(url);
        out.writeString(secureUrl);
        out.writeString(publicID);
        out.writeString(version);
        out.writeString(format);
        out.writeString(resourceType);
        // -1 marks a missing date so the reader stays aligned
        out.writeLong(createdAt != null ? createdAt.getTime() : -1L);
        out.writeString(createdBy);
    }

    public static final Parcelable.Creator<BCResource> CREATOR = new Parcelable.Creator<BCResource>() {
        public BCResource createFromParcel(Parcel in) {
            return new BCResource(in);
        }

        public BCResource[] newArray(int size) {
            return new BCResource[size];
        }
    };

    private BCResource(Parcel in) {
        resourceID = in.readString();
        url = in.readString();
        secureUrl = in.readString();
        publicID = in.readString();
        version = in.readString();
        format = in.readString();
        resourceType = in.readString();
        long createdTime = in.readLong();
        // The -1 sentinel is turned back into null, matching writeToParcel.
        createdAt = createdTime != -1L ? new Date(createdTime) : null;
        createdBy = in.readString();
    }
}
