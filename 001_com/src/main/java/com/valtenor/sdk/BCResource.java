package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * BCResource represents an uploaded resource file.
 */
public class BCResource implements Parcelable {

	public String id;
	public String url;
	public String secureUrl;
	public String publicID;
	public String version;
	public String format;
	public String resourceType;
	public Date createdAt;
	public String createdBy;

	/**
	 * Constructs a BCResource from a Parcel.
	 * @param in A Parcel from which this instance should be constructed.
	 */
	public BCResource(final Parcel in) {
		// The read order must match writeToParcel field for field, including the createdAt value
		// between resourceType and createdBy.
		id = in.readString();
		url = in.readString();
		secureUrl = in.readString();
		publicID = in.readString();
		version = in.readString();
		format = in.readString();
		resourceType = in.readString();
		// The date is written as a nullable Long with writeValue, so a null createdAt survives the
		// round trip; the time is in epoch milliseconds.
		Long tempCreatedAt = (Long) in.readValue(Long.class.getClassLoader());
		if (tempCreatedAt != null) {
			createdAt = new Date(tempCreatedAt);
		}
		createdBy = in.readString();
	}

	/**
	 * Gets the resource ID.
	 * @return the resource ID.
	 */
	public String getResourceID() {
		return id;
	}

	/**
	 * Sets the resource ID.
	 * @param id the resource ID.
	 */
	public void setResourceID(final String id) {
		this.id = id;
	}

	/**
	 * Gets the resource full URL.
	 * @return the full URL.
	 */
	public String getURL() {
		return url;
	}

	/**
	 * Sets the resource full URL.
	 * @param resourceUrl the full URL.
	 */
	public void setURL(final String resourceUrl) {
		this.url = resourceUrl;
	}

	/**
	 * Gets the secure URL.
	 * @return the secure URL.
	 */
	public String getSecureURL() {
		return secureUrl;
	}

	/**
	 * Sets the secure URL.
	 * @param secureUrl the secure URL.
	 */
	public void setSecureURL(final String secureUrl) {
		this.secureUrl = secureUrl;
	}

	/**
	 * Gets the file upload public ID.
	 * @return the public ID.
	 */
	public String getPublicID() {
		return publicID;
	}

	/**
	 * Sets the file upload public id.
	 * @param publicID the public ID.
	 */
	public void setPublicID(final String publicID) {
		this.publicID = publicID;
	}

	/**
	 * Gets the version.
	 * @return the version.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Sets the version.
	 * @param version the version.
	 */
	public void setVersion(final String version) {
		this.version = version;
	}

	/**
	 * Gets the file upload format.
	 * @return the file upload format.
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * Sets the file upload format.
	 * @param format the file upload format.
	 */
	public void setFormat(final String format) {
		this.format = format;
	}

	/**
	 * Gets the resource type.
	 * @return the resource type.
	 */
	public String getResourceType() {
		return resourceType;
	}

	/**
	 * Sets the resource type.
	 * @param resourceType the resource type.
	 */
	public void setResourceType(final String resourceType) {
		this.resourceType = resourceType;
	}

	/**
	 * Gets the creation date of the resource.
	 * @return The creation date.
	 */
	public Date getCreatedAt() {
		return createdAt;
	}

	/**
	 * Sets the creation date of the resource.
	 * @param createdAt the creation date
	 */
	public void setCreatedAt(final Date createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * Gets the user who created the uploaded file.
	 * @return the user who created the uploaded file.
	 */
	public String getCreatedBy() {
		return createdBy;
	}

	/**
	 * Sets the user who created the uploaded file.
	 * @param createdBy the user who created the uploaded file.
	 */
	public void setCreatedBy(final String createdBy) {
		this.createdBy = createdBy;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (BCResource.class != obj.getClass()) {
			return false;
		}
		BCResource other = (BCResource) obj;
		// Identity is the id alone; two resources that both have a null id are equal.
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		}
		else if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash uses only id, to match equals.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	public static final Parcelable.Creator<BCResource> CREATOR = new Parcelable.Creator<BCResource>() {
		public BCResource createFromParcel(Parcel in) {
			return new BCResource(in);
		}

		@Override
		public BCResource[] newArray(int size) {
			return new BCResource[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(id);
		dest.writeString(url);
		dest.writeString(secureUrl);
		dest.writeString(publicID);
		dest.writeString(version);
		dest.writeString(format);
		dest.writeString(resourceType);
		// A null date is written as a null value, not as 0, so that reading back restores null.
		Long createdAtTemp = (createdAt == null) ? null : createdAt.getTime();
		dest.writeValue(createdAtTemp);
		dest.writeString(createdBy);
	}

}
