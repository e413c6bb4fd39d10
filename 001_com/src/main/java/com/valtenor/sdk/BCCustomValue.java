/*
 * A key/value pair with an optional ID that can be sent through an Android Parcel, always in the
 * order id, key, value. Equality and hashing depend on the ID alone.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCCustomValue implements Parcelable {
    public BCCustomValue() {

    }

    /**
     * Leaves id null, and under equals all null-id instances compare equal to each other whatever
     * their key or value.
     */
    public BCCustomValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public BCCustomValue(Parcel in) {
        id = in.readString();
        key = in.readString();
        value = in.readString();
    }

    public String id; //CustomValueID
    public String key;
    public String value;

    public String getCustomValueID() {
        return id;
    }

    public void setCustomValueID(String value) {
        id = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        key = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


    /**
     * Compares only id and ignores key and value, so ("a","1") and ("b","2") with the same id are
     * equal. An object whose runtime class is not exactly BCCustomValue, including a subclass, is
     * never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (BCCustomValue.class != obj.getClass())
            return false;
        BCCustomValue other = (BCCustomValue) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only id to stay consistent with equals: a null id gives 31, otherwise 31 plus the
        // id's hash.
        final int prime = 31;
        return prime + ((id == null) ? 0 : id.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(key);
        dest.writeString(value);
    }

    public static final Creator<BCCustomValue> CREATOR = new Creator<BCCustomValue>() {
        @Override
        public BCCustomValue createFromParcel(Parcel in) {
            return new BCCustomValue(in);
        }

        @Override
        public BCCustomValue[] newArray(int size) {
            return new BCCustomValue[size];
        }
    };
}
