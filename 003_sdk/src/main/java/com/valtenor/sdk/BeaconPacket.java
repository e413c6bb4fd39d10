/*
 * Holds one beacon reading: a UUID key, a timestamp, a label, an integer code and a byte payload,
 * all fixed at construction.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.UUID;

class BeaconPacket {

    private UUID uuid;
    private Date date;
    private String label;
    private int code;
    private byte[] data;

    public UUID getUuid() {
        return uuid;
    }

    public String getLabel() {
        return label;
    }

    public int getCode() {
        return code;
    }

    public byte[] getData() {
        return data;
    }

    public BeaconPacket(UUID iBeaconKey, Date date, String label, int code, byte[] data) {
        this.uuid = iBeaconKey;
        this.date = date;
        this.label = label;
        this.code = code;
        // Cloning keeps the caller's later writes to its own array out of this packet; a null data
        // argument throws NullPointerException here.
        this.data = data.clone();
    }
}
