/*
 * Carries a firmware image across a Parcel: writeToParcel writes the byte array, and CREATOR reads
 * it back into a new FirmwareFile in the same order.
 */
package app.beacon;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A downloaded OTA firmware file, handed on in a result bundle under "ValteNorSDK_BEACON_FIRMWARE".
 */
public class FirmwareFile implements Parcelable {
    public byte[] bytes;

    public FirmwareFile(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(bytes);
    }

    public static final Creator<FirmwareFile> CREATOR = new Creator<FirmwareFile>() {
        public FirmwareFile createFromParcel(Parcel in) {
            // createByteArray returns null when a null array was written, so bytes may be null
            // after unparcelling.
            return new FirmwareFile(in.createByteArray());
        }

        public FirmwareFile[] newArray(int size) {
            return new FirmwareFile[size];
        }
    };
}
