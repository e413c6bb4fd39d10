/*
 * Holds a site type's numeric id, name and display name as a mutable bean that can be passed
 * between Android components as a Parcelable. Equality and hash code depend only on the id. The
 * parcel layout is id, then name, then display name, and the private Parcel constructor reads the
 * fields back in that same order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

/**
 * A site type of a {@link BCSite}, identified by its id, with a name and a display name.
 */
public class BCSiteType implements Parcelable {

  private int id;

  private String name;

  private String displayName;

  public int getSiteTypeID() {
    return this.id;
  }

  public void setSiteTypeID(int id) {
    this.id = id;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDisplayName() {
    return this.displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof BCSiteType)) {
      return false;
    }
    BCSiteType otherSiteType = (BCSiteType) other;
    // Both ints are boxed and compared, and the names are ignored, so id 3 named "mall" equals id
    // 3 named "store".
    return Objects.equal(id, otherSiteType.getSiteTypeID());
  }

  @Override
  public int hashCode() {
    // Hashes only the id, which keeps it consistent with equals.
    return Objects.hashCode(id);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This write order must match the reads in the private constructor; swapping either side would
    // put the name and display name into the wrong fields.
    dest.writeInt(id);
    dest.writeString(name);
    dest.writeString(displayName);
  }

  /**
   * Implements the Parcelable model.
   */
  public static final Parcelable.Creator<BCSiteType> CREATOR = new Parcelable.Creator<BCSiteType>() {
    @Override
    public BCSiteType createFromParcel(Parcel source) {
      return new BCSiteType(source);
    }

    @Override
    public BCSiteType[] newArray(int size) {
      return new BCSiteType[size];
    }
  };

  /**
   * Implements the Parcelable model.
   */
  private BCSiteType(Parcel in) {
    id = in.readInt();
    name = in.readString();
    displayName = in.readString();
  }

}
