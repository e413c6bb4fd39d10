/*
 * Decodes the Eddystone service data of a BLE scan record into a map of string keys and values.
 * parseServiceData looks up the bytes stored under serviceUuid, getFrameType picks the frame kind
 * from the first byte, and the matching parse method fills a frame object with a fill method and
 * then flattens it with a toMap method. When a fill method rejects its input it returns false, and
 * the parse method and parseServiceData then return null. The urlSchemes and urlExpansions tables
 * are static state that only urlToMap reads. Each fill step must run before its toMap step,
 * because the map builders read the arrays that fill wrote.
 */
package app.beacon;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Utilities to decode Eddystone data into a map of String/String key-value pairs.
 */
public class EddystoneParser {

    // 16-bit Eddystone service UUID 0xFEAA, given in little-endian byte order
    public static android.os.ParcelUuid serviceUuid = BeaconScanner.toParcelUuid(new byte[]{-86, -2});

    /**
     * Keyed by the scheme byte of a URL frame. urlToMap writes the matching prefix before the URL
     * body, and a key with no entry adds no prefix.
     */
    public static final SparseArray<String> urlSchemes = new SparseArray<String>() {{
        put(0x00, "http://www.");
        put(0x01, "https://www.");
        put(0x02, "http://");
        put(0x03, "https://");
        put(0x04, "urn:uuid:");
    }};

    /**
     * Keyed by a single byte of the URL body. A byte with an entry is replaced by its text, and
     * any other byte is appended as a character: body bytes 'a','b','c',0x07 give "abc.com".
     */
    public static final SparseArray<String> urlExpansions = new SparseArray<String>() {{
        put(0x00, ".com/");
        put(0x01, ".org/");
        put(0x02, ".edu/");
        put(0x03, ".net/");
        put(0x04, ".info/");
        put(0x05, ".biz/");
        put(0x06, ".gov/");
        put(0x07, ".com");
        put(0x08, ".org");
        put(0x09, ".edu");
        put(0x0a, ".net");
        put(0x0b, ".info");
        put(0x0c, ".biz");
        put(0x0d, ".gov");
    }};

    /**
     * Holds the first-byte code of each frame kind. getFrameType tests only UID, TELEMETRY and
     * URL, and returns UNKNOWN as its fallback.
     */
    public enum FrameType {
        UNKNOWN((byte) 0xFF),
        UID((byte) 0x00),
        URL((byte) 0x10),
        TELEMETRY((byte) 0x20);

        public byte code;

        FrameType(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * fillUid copies the 16 namespace bytes starting at offset 2.
     */
    public static class UidFrame {
        public byte frameType;
        public char txPower;
        public byte[] namespace = new byte[16];
        public byte[] instance = new byte[2];
    }

    public static class UrlFrame {
        public byte frameType;
        public char txPower;
        public byte scheme;
        public byte length;
        public byte[] urlBytes;
    }

    /**
     * Multi-byte fields stay as raw big-endian bytes, and telemetryToMap decodes them.
     */
    public static class TelemetryFrame {
        public byte frameType;
        public char version;
        public byte[] voltage = new byte[2];
        public byte[] temperature = new byte[2];
        public byte[] advCount = new byte[4];
        public byte[] uptime = new byte[4];
    }

    /**
     * Takes Eddystone format service data and returns a map of String/String values.
     *
     * @param serviceData the service data of the scan record, keyed by service UUID.
     * @return Map<String, String> or null if in invalid format.
     */
    public static Map<String/*key*/, String/*value*/> parseServiceData(Map<android.os.ParcelUuid, byte[]> serviceData)
    {
        // With no Eddystone entry the lookup yields null, getFrameType then returns UNKNOWN, and
        // the method returns null.
        byte[] rawEddystoneData = serviceData.get(serviceUuid);
        FrameType frameType = getFrameType(rawEddystoneData);

        if(frameType == FrameType.TELEMETRY) {
            return EddystoneParser.parseTelemetry(rawEddystoneData);
        } else if(frameType == FrameType.UID) {
            return EddystoneParser.parseUid(rawEddystoneData);
        } else if(frameType == FrameType.URL) {
            return EddystoneParser.parseUrl(rawEddystoneData);
        }
        return null;
    }

    public static FrameType getFrameType(byte[] serviceData)
    {
        // A payload needs at least two bytes, so null or one byte is UNKNOWN. The comparison is
        // between signed bytes, so a first byte of 0x20 matches TELEMETRY.
        if(serviceData != null && serviceData.length > 1) {
            if(serviceData[0] == FrameType.UID.getCode()) return FrameType.UID;
            if(serviceData[0] == FrameType.TELEMETRY.getCode()) return FrameType.TELEMETRY;
            if(serviceData[0] == FrameType.URL.getCode()) return FrameType.URL;
        }
        return FrameType.UNKNOWN;
    }

    public static Map<String/*key*/, String/*value*/> parseTelemetry(byte[] rawEddystoneData)
    {
        TelemetryFrame telemetryFrame = new TelemetryFrame();
        if(fillTelemetry(telemetryFrame, rawEddystoneData)) {
            return telemetryToMap(telemetryFrame);
        }
        return null;
    }

    public static Map<String/*key*/, String/*value*/> parseUid(byte[] rawEddystoneData)
    {
        UidFrame uidFrame = new UidFrame();
        if(fillUid(uidFrame, rawEddystoneData)) {
            return uidToMap(uidFrame);
        }
        return null;
    }

    public static Map<String/*key*/, String/*value*/> parseUrl(byte[] rawEddystoneData)
    {
        UrlFrame urlFrame = new UrlFrame();
        if(fillUrl(urlFrame, rawEddystoneData)) {
            return urlToMap(urlFrame);
        }
        return null;
    }

    public static boolean fillTelemetry(TelemetryFrame frame, byte[] data)
    {
        int p = 0;
        // A telemetry payload must be exactly 14 bytes: 1 type, 1 version, 2 voltage, 2
        // temperature, 4 count and 4 uptime. The offset p walks these fields in that order.
        if(data == null || data.length != 14) {
            return false;
        }
        if(data[p] != FrameType.TELEMETRY.getCode()) return false;
        frame.frameType = data[p++];
        frame.version = (char) data[p++];
        System.arraycopy(data, p, frame.voltage, 0, frame.voltage.length);
        p += frame.voltage.length;
        System.arraycopy(data, p, frame.temperature, 0, frame.temperature.length);
        p += frame.temperature.length;
        System.arraycopy(data, p, frame.advCount, 0, frame.advCount.length);
        p += frame.advCount.length;
        System.arraycopy(data, p, frame.uptime, 0, frame.uptime.length);
        return true;
    }

    public static boolean fillUid(UidFrame frame, byte[] data)
    {
        int p = 0;
        if(data == null || frame == null) return false;
        if(data[p] != FrameType.UID.getCode()) return false;
        // Accepts 20 bytes, or 18 bytes, which is 20 minus the 2-byte instance array.
        if(data.length != 20 &&
                data.length != 20 - frame.instance.length) return false;
        frame.frameType = data[p++];
        frame.txPower = (char) data[p++];
        // With an 18-byte payload the 16 bytes copied here are offsets 2 to 17, the end of the
        // array.
        System.arraycopy(data, p, frame.namespace, 0, frame.namespace.length);
        return true;
    }

    public static boolean fillUrl(UrlFrame frame, byte[] data)
    {
        int p = 0;
        if(data == null || frame == null) return false;
        if(data[p] != FrameType.URL.getCode()) return false;
        // The URL body is every byte after type, tx power and scheme, so a 3-byte payload gives
        // urlLen 0.
        int urlLen = data.length - 3;
        if(urlLen < 0) return false;
        frame.frameType = data[p++];
        frame.txPower = (char) data[p++];
        frame.scheme = data[p++];
        // urlBytes and length are set only when the body has at least two bytes. Otherwise length
        // stays 0, the loop in urlToMap does not run, and only the scheme prefix is emitted.
        if(urlLen > 1) {
            frame.urlBytes = new byte[urlLen];
            frame.length = (byte) urlLen;
            System.arraycopy(data, p, frame.urlBytes, 0, urlLen);
        }
        return true;
    }

    public static Map<String/*key*/, String/*value*/> telemetryToMap(TelemetryFrame frame)
    {
        // Temperature is signed 8.8 fixed point: the high byte keeps its sign and the low byte is
        // an unsigned fraction. For example, bytes 0x19,0x80 give 25 + 128/256 = 25.5.
        float temperature = frame.temperature[0] + (((int) frame.temperature[1] & 0xff) / 256.0f);
        // Voltage is an unsigned big-endian 16-bit value, and masking with 0xff stops sign
        // extension. For example, 0x0B,0xB8 give 3000, which the /1000f below reports as 3.0.
        int battVoltage = (((int) frame.voltage[0] & 0xff) << 8) | ((int) frame.voltage[1] & 0xff);
        // Uptime and advCount are unsigned big-endian 32-bit values. They are built in a long so
        // that values of 2^31 and above stay positive.
        long uptime = (((long) frame.uptime[0] & 0xff) << 24) | (((long) frame.uptime[1] & 0xff) << 16) |
                (((long) frame.uptime[2] & 0xff) << 8) | ((long) frame.uptime[3] & 0xff);
        long advCount = (((long) frame.advCount[0] & 0xff) << 24) | (((long) frame.advCount[1] & 0xff) << 16) |
                (((long) frame.advCount[2] & 0xff) << 8) | ((long) frame.advCount[3] & 0xff);

        Map<String, String> dict = new HashMap<String, String>();
        dict.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY");
        dict.put( "BC_AD_DATA_TEMP_KEY", String.valueOf(temperature));
        dict.put( "BC_AD_DATA_BATTERY_VOLTAGE_KEY", String.valueOf(battVoltage / 1000f));
        dict.put( "BC_AD_DATA_AD_COUNT_KEY", String.valueOf(advCount));
        // Integer division drops the remainder, so 12345 becomes 1234.
        dict.put( "BC_AD_DATA_UPTIME_IN_SECONDS_KEY", String.valueOf(uptime / 10));
        return dict;
    }

    public static Map<String/*key*/, String/*value*/> uidToMap(UidFrame frame)
    {
        String namespace = HexUtils.toHexString(frame.namespace, false);

        Map<String, String> dict = new HashMap<String, String>();
        dict.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY");
        // txPower was stored as a char widened from a signed byte. Casting back to byte restores
        // the signed value, so 0xEE reads as -18.
        dict.put( "BC_AD_DATA_TX_POWER_LEVEL_KEY", String.valueOf((byte) frame.txPower));
        dict.put( "BC_AD_DATA_EDDYSTONE_UID_STRING_KEY", namespace);
        return dict;
    }

    public static Map<String/*key*/, String/*value*/> urlToMap(UrlFrame frame)
    {
        // The scheme byte is widened with its sign, so a byte above 0x7F gives a negative key,
        // which has no entry in the table.
        int scheme = frame.scheme;
        String main = urlSchemes.get(scheme);

        StringBuilder urlBuilder = new StringBuilder();
        if(main != null) {
            urlBuilder.append(main);
        }

        for(int i = 0; i < frame.length; ++i) {
            // Each byte is looked up as an int. For example, 0x00 becomes ".com/" while 0x61 is
            // appended as 'a'.
            int code = (int) frame.urlBytes[i];
            String coded = urlExpansions.get(code);
            if(coded != null) {
                urlBuilder.append(coded);
            } else {
                urlBuilder.append((char) code);
            }
        }
        Map<String, String> dict = new HashMap<String, String>();
        dict.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY");
        dict.put( "BC_AD_DATA_EDDYSTONE_URL_STRING_KEY", urlBuilder.toString());
        // The scheme is reported as its signed numeric value, not as the prefix text.
        dict.put( "BC_AD_DATA_EDDYSTONE_URL_SCHEME_KEY", String.valueOf(scheme));
        return dict;
    }
}
