/*
 * Parses the raw bytes of a Bluetooth LE advertisement, right in the constructor, into a local
 * name, a map of service data and the manufacturer data. The bytes are a series of structures: a
 * length byte, a type byte, then length-1 data bytes. Unknown types are skipped, a zero length
 * ends the parse, and a truncated structure stops parsing through the caught exception. Fields
 * filled before the failure are kept. getName prefers the advertised local name to the name of the
 * Bluetooth device.
 */
package app.beacon;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.valtenor.sdk.BCLog;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public
class ScanRecord {
    public UUID uuid;
    public byte[] bytes;
    public BluetoothDevice device;
    public String deviceName;
    public int rssi;
    public String localName;
    public Map<ParcelUuid, byte[]> serviceData;
    public byte[] manufacturerData;

    public
    ScanRecord(BluetoothDevice device, UUID uuid, Date scanDate, String deviceName, int rssi, byte[] bytes) {
        this.device = device;
        this.uuid = uuid;
        this.deviceName = deviceName;
        this.rssi = rssi;
        this.bytes = bytes;
        // Must exist before parse runs, because parse puts service entries into it.
        this.serviceData = new HashMap<>();
        this.manufacturerData = null;
        parse();
    }

    public
    UUID getUuid() {
        return uuid;
    }

    public
    int getRssi() {
        return rssi;
    }

    public
    byte[] getBytes() {
        return bytes;
    }

    public
    Map<ParcelUuid, byte[]> getServiceData() {
        return serviceData;
    }

    public
    String getName() {
        // A blank or missing advertised name falls back to the deviceName passed to the
        // constructor.
        return BleUtils.isNullOrBlank(localName) ? deviceName : localName;
    }

    public
    byte[] getManufacturerData() {
        return manufacturerData;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Parses the advertisement data structures of the scan record.
     */
    public
    void parse() {
        // With no bytes, the name, service data and manufacturer data stay at their initial
        // values.
        if (bytes == null) {
            return;
        }
        int currentPos = 0;
        try {
            while (currentPos < bytes.length) {
                // first byte: length of the structure, counting the type byte
                int length = (int) bytes[currentPos++] & 0xFF;
                // A zero length marks the end of useful data, such as trailing padding, so any
                // later bytes are ignored.
                if (length == 0) {
                    break;
                }

                // Example: bytes 02 01 06 give length 2, type 0x01, one data byte, and currentPos
                // then moves to the next structure.
                int dataLength = length - 1;
                // second byte: data type
                int fieldName = (int) bytes[currentPos++] & 0xFF;

                switch (fieldName) {
                    case 0x01:// Flags
                        final byte flags = this.bytes[currentPos];
                        break;
                    case 0x0A:// Tx Power Level
                        final byte txPower = this.bytes[currentPos];
                        break;
                    case 0x16: {// Service Data
                        // The first two data bytes are a 16-bit service UUID and the rest is its
                        // value. For length 5 that is 2 UUID bytes and 2 value bytes. A second
                        // entry with the same UUID replaces the first.
                        ParcelUuid serviceUuid = BeaconScanner.toParcelUuid(copyBytes(bytes, currentPos, 2));
                        byte[] value = copyBytes(bytes, currentPos + 2, dataLength - 2);
                        serviceData.put(serviceUuid, value);
                        break;
                    }
                    case 0x08:// Short Local Name
                    case 0x09:// Complete Local Name
                        int nameLength = dataLength;
                        if (dataLength == 15
                                && bytes[currentPos] == (byte) 0x42 /*B*/
                                && bytes[currentPos + 1] == (byte) 0x43 /*C*/)
                            nameLength = 9;// names starting with "BC" are cut to 9 bytes
                        // Decoded with the platform default charset.
                        localName = new String(bytes, currentPos, nameLength);
                        break;
                    case 0xFF:// Manufacturer Specific Data
                        final byte manufacturerByte1 = this.bytes[currentPos + 1];
                        final byte manufacturerByte0 = this.bytes[currentPos];
                        // The copy keeps the whole payload, including the two leading bytes read
                        // above. A later 0xFF structure overwrites it.
                        manufacturerData = copyBytes(bytes, currentPos, dataLength);
                        break;
                    default:
                        break;
                }
                // Every structure is skipped by its declared length, whatever its type.
                currentPos += dataLength;
            }
        } catch (Exception e) {
            BCLog.Log.e("BCScanRecord", "unable to parse scan record: %s", new Object[]{Arrays.toString(bytes)});
        }
    }


    @Override
    public
    String toString() {
        return String.format("%s, %s, %d, %s", getName(), device.getAddress(), getRssi(), HexUtils.toSpacedHexString(getBytes()));
    }

    /**
     * extract bytes from an array at offset for given length
     *
     * @return extracted bytes
     */
    public final
    byte[] copyBytes(byte[] bytes, int from, int length) {
        // A negative length or a range past the array end throws. parse relies on this to stop at
        // malformed data.
        byte[] mBytesCopy = new byte[length];
        System.arraycopy(bytes, from, mBytesCopy, 0, length);
        return mBytesCopy;
    }

}
