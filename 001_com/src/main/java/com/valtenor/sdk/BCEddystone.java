/*
 * Models an Eddystone beacon's identity and URL, splitting a 32-character UID into a 20-character
 * namespace and a 12-character instance. The namespace and instance setters rebuild uid from both
 * halves, while setUid accepts only a 32-character value and splits it. The encoded URL is held as
 * Base64 text and decoded on demand, and the optional scheme prefix crosses Parcels behind a
 * presence flag.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.util.Locale;

public final class BCEddystone implements Parcelable {
    public BCEddystone() {
    }

    /**
     * Reads the strings in writeToParcel order, followed by a presence flag and the scheme prefix int.
     */
    public BCEddystone(Parcel in) {
        // Assigns fields directly rather than through the setters, so the parcelled uid is
        // restored as written and is not rebuilt from the two halves.
        uid = in.readString();
        url = in.readString();
        namespaceID = in.readString();
        instanceID = in.readString();
        encodedUrl = in.readString();
        urlSchemePrefixID = in.readInt() != 0 ? in.readInt() : null;
    }

    public String uid;
    public String namespaceID;
    public String instanceID;
    public String encodedUrl;
    public String url;
    public Integer urlSchemePrefixID;

    public String getUid() {
        return uid;
    }

    public void setUid(String value) {
        // Any length other than 32, including null, leaves all three fields unchanged. For a
        // 32-character value each setter rebuilds uid, and the final assignment leaves it equal to
        // value because the halves rejoin to it.
        String[] namespaceIDAndInstanceID = getNamespaceIDAndInstanceIDFromUIDString(value);
        if (namespaceIDAndInstanceID != null && namespaceIDAndInstanceID.length == 2) {
            setNamespaceID(namespaceIDAndInstanceID[0]);
            setInstanceID(namespaceIDAndInstanceID[1]);
            uid = value;
        }
    }

    /**
     * Sets the UID value to upper case locale is US
     */
    public void setUidUpperCase() {
        if (uid != null) {
            // A fixed locale keeps the conversion independent of the device's default locale.
            uid = uid.toUpperCase(Locale.US);
        }
    }

    public String getNamespaceID() {
        return namespaceID;
    }

    public void setNamespaceID(String value) {
        namespaceID = value;
        uid = namespaceID + instanceID;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(String value) {
        instanceID = value;
        uid = namespaceID + instanceID;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String value) {
        url = value;
    }

    public String getEncodedUrl() {
        return encodedUrl;
    }

    public void setEncodedUrl(String value) {
        encodedUrl = value;
    }

    public Integer getUrlSchemePrefixID() {
        return urlSchemePrefixID;
    }

    public void setUrlSchemePrefixID(Integer value) {
        urlSchemePrefixID = value;
    }

    // Helper to retrieve encodedUrl data
    public byte[] getEncodedUrlData() {
        if (encodedUrl != null) {
            // Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
            return Base64.decode(encodedUrl, Base64.NO_WRAP);
        }
        return null;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(url);
        dest.writeString(namespaceID);
        dest.writeString(instanceID);
        dest.writeString(encodedUrl);
        // The flag lets a null prefix survive the round trip: 0 means no int follows, and 1 means
        // the prefix comes next.
        dest.writeInt(urlSchemePrefixID != null ? 1 : 0);
        if (urlSchemePrefixID != null) {
            dest.writeInt(urlSchemePrefixID);
        }
    }

    public static final Creator<BCEddystone> CREATOR = new Creator<BCEddystone>() {
        @Override
        public BCEddystone createFromParcel(Parcel in) {
            return new BCEddystone(in);
        }

        @Override
        public BCEddystone[] newArray(int size) {
            return new BCEddystone[size];
        }
    };

    public void copy(BCEddystone src) {
        if (src == null) {
            return;
        }
        setURL(src.getURL());
        setEncodedUrl(src.getEncodedUrl());
        setInstanceID(src.getInstanceID());
        setNamespaceID(src.getNamespaceID());
        // If src's uid is not 32 characters, setUid changes nothing, and uid keeps the
        // namespace-plus-instance value built by the two earlier setters.
        setUid(src.getUid());
        setUrlSchemePrefixID(src.getUrlSchemePrefixID());
    }

    public static String[] getNamespaceIDAndInstanceIDFromUIDString(String uid) {

        if (uid == null || uid.length() != 32) {
            return null;
        }

        return new String[]{uid.substring(0, 20), uid.substring(20)};
    }

}
