package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A key-value app option stored remotely.
 */
public class BCAppSdkOption implements Parcelable {

    public String id;
    public String optionValue;
    public String optionKey;

    /**
     * Key comes before value here and in writeToParcel, while the fields are declared in the
     * opposite order; keep the parcel order, not the declaration order.
     */
    public BCAppSdkOption(Parcel source) {
        id = source.readString();
        optionKey = source.readString();
        optionValue = source.readString();
    }

    /**
     * Sets the value of the {@link com.valtenor.sdk.BCAppSdkOption}.
     * @param optionValue
     *          - value of the {@link com.valtenor.sdk.BCAppSdkOption}
     */

    public void setOptionValue(String optionValue) {
        this.optionValue = optionValue;
    }

    /**
     * Returns the value of the {@link com.valtenor.sdk.BCAppSdkOption}
     * @return optionValue
     */

    public String getOptionValue() {
        return optionValue;
    }

    /**
     * Returns the key of the {@link com.valtenor.sdk.BCAppSdkOption}.
     * @return String optionKey
     */

    public String getOptionKey() {
        return optionKey;
    }

    /**
     * Sets the key of the {@link com.valtenor.sdk.BCAppSdkOption}
     * @param key
     *          - The key of the {@link com.valtenor.sdk.BCAppSdkOption}
     */

    public void setOptionKey(String key) {
        this.optionKey = key;
    }

    public String getAppSdkOptionID() {
        return id;
    }

    public void setAppSdkOptionID(String id) {
         this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the constructor's read order: id, optionKey, optionValue.
        dest.writeString(id);
        dest.writeString(optionKey);
        dest.writeString(optionValue);
    }

    public final static Parcelable.Creator<BCAppSdkOption> CREATOR = new Parcelable.Creator<BCAppSdkOption>() {
        @Override public BCAppSdkOption createFromParcel(Parcel source) {return new BCAppSdkOption(source);}
        @Override public BCAppSdkOption[] newArray(int size) {return new BCAppSdkOption[size];}
    };
}
