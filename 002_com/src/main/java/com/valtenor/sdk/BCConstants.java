/*
 * Fixed identifiers for the SDK: the beacon proximity UUID and region identifier, custom and
 * standard Bluetooth GATT service and characteristic UUIDs, the SDK version string, the production
 * and stage API base URLs, and a site distance in meters.
 */
package com.valtenor.sdk;

class BCConstants {

    public static final String BC_BEACON_PROXIMITY_UUID_STRING = "61687109-905F-4436-91F8-E602F514C96D";
    public static final String BC_BEACON_REGION_IDENTIFIER = "com.valteNor.beaconRegion1";
    public static final String BC_SERVICE_UUID_STRING_BLUE_CATS = "DDBFBA71-9C58-4B5F-BE23-E5FDEEF11EF4";
    /**
     * The four-character values are 16-bit short forms of Bluetooth SIG assigned UUIDs; the others
     * are full 128-bit UUID strings.
     */
    public static final String BC_SERVICE_UUID_STRING_BATTERY = "180F";
    public static final String BC_SERVICE_UUID_STRING_TX_POWER = "1804";
    public static final String BC_SERVICE_UUID_STRING_DEVICE_INFORMATION = "180A";

    public static final String BC_CHARACTERISTIC_UUID_STRING_BEACON_LOUDNESS = "B4C646F4-BDF2-4C82-9AD4-AD988E5673A4";
    public static final String BC_CHARACTERISTIC_UUID_STRING_TARGET_SPEED = "E24B538B-A715-4445-A160-A0C4BECFB021";
    /**
     * Unlike the other 128-bit UUIDs these two are lower case; java.util.UUID.fromString accepts
     * either case, but a plain string comparison would not match across cases.
     */
    public static final String BC_CHARACTERISTIC_UUID_STRING_MAJOR = "bef5086e-70a2-47de-8477-e184ad763ff8";
    public static final String BC_CHARACTERISTIC_UUID_STRING_MINOR = "226be94b-741e-4776-9333-89d1dd647339";
    public static final String BC_CHARACTERISTIC_UUID_STRING_BATTERY_LEVEL = "2A19";
    public static final String BC_CHARACTERISTIC_UUID_STRING_TX_POWER_LEVEL = "2A07";
    public static final String BC_CHARACTERISTIC_UUID_STRING_M_FR_NAME = "2A29";

    public static final String BC_SDK_VERSION = "0.1.0";
    public static final String BC_API_BASE_URL = "https://api.valtenor.com";
    public static final String BC_STAGE_API_BASE_URL = "https://stage.api.valtenor.com";
    public static final int BC_DISTANCE_FROM_SITE_IN_METERS = 3219;

}
