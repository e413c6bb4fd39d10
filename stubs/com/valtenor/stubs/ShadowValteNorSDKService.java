// Stand-in for ValteNorSDKService.nativeMagic, a native of the product's library valtenor_sdk (absent
// here): a Robolectric shadow (robolectric.properties: instrumentedPackages=com.valtenor.sdk,
// shadows=...). It reads only the public Apple iBeacon frame (AD type 0xFF, company 0x004C, 0x02 0x15,
// proximity UUID, major, minor, measured power) into the ad-data keys BeaconManagerInternal reads (an
// iBeacon frame with ValteNor's proximity UUID, the SDK's default region, is typed as a ValteNor
// iBeacon), and returns null for every other frame, ValteNor's own formats included: it decodes none.
package com.valtenor.stubs;

import com.valtenor.sdk.ValteNorSDKService;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(ValteNorSDKService.class)
public class ShadowValteNorSDKService extends ShadowService {

    /** The iBeacon fields of the advertisement bytes, or null when it holds no iBeacon frame. */
    @Implementation
    protected static Object nativeMagic(Object peripheral, Object beaconRegions) {
        byte[] b = (byte[]) peripheral;
        for (int i = 0; b != null && i + 1 < b.length && b[i] != 0; i += (b[i] & 0xFF) + 1) {
            int len = b[i] & 0xFF;
            if (len >= 26 && i + len < b.length && (b[i + 1] & 0xFF) == 0xFF && b[i + 2] == 0x4C && b[i + 3] == 0x00
                    && b[i + 4] == 0x02 && b[i + 5] == 0x15) {
                ByteBuffer frame = ByteBuffer.wrap(b, i + 6, 21);
                Map<String, String> adData = new HashMap<>();
                String uuid = new UUID(frame.getLong(), frame.getLong()).toString().toUpperCase();
                adData.put("BC_AD_DATA_TYPE_KEY", uuid.equals("61687109-905F-4436-91F8-E602F514C96D")
                        ? "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY" : "BC_AD_DATA_TYPE_APPLE_IBEACON_KEY");
                adData.put("BC_AD_DATA_PROXIMITY_UUID_STRING_KEY", uuid);
                adData.put("BC_AD_DATA_MAJOR_KEY", String.valueOf(frame.getShort() & 0xFFFF));
                adData.put("BC_AD_DATA_MINOR_KEY", String.valueOf(frame.getShort() & 0xFFFF));
                adData.put("BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY", String.valueOf(frame.get()));
                return adData;
            }
        }
        return null;
    }
}
