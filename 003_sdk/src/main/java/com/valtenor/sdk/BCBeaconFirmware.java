/*
 * Defines the one-byte opcodes that prefix control writes, plus a command-state enum with display
 * names. BCBeaconCommand.writeControlData places an opcode's value in the first byte of each
 * control payload. The state enum here has the same eight names and values as the first eight
 * constants of BCBeaconCommand.BCBeaconCommandState, but it is a separate type, so the two are not
 * interchangeable.
 */
package com.valtenor.sdk;

class BCBeaconFirmware
{
    /**
     * The values are not contiguous and jump from 0x4 to 0xb; all of them fit in one byte, so the
     * (byte) cast in writeControlData keeps them intact.
     */
    public enum BCBeaconOpcode
    {
        BC_BEACON_OPCODE_ERASE_BLOCK_0("Erase Block 0", 0x0),
        BC_BEACON_OPCODE_ERASE_BLOCK_1("Erase Block 1", 0x1),
        BC_BEACON_OPCODE_ERASE_POINTER("Erase Pointer", 0x2),
        BC_BEACON_OPCODE_GO_DFU("Go DFU", 0x3),
        BC_BEACON_OPCODE_POWER_ON("Power On", 0x4),
        BC_BEACON_OPCODE_RESTART("Restart", 0xb),
        BC_BEACON_OPCODE_RESET("Reset", 0xc),
        BC_BEACON_OPCODE_WRITE_VERSION_LINE_1("Write Version Line 1", 0xd),
        BC_BEACON_OPCODE_WRITE_VERSION_LINE_2("Write Version Line 2", 0xe),
        BC_BEACON_OPCODE_WRITE_VERSION_LINE_3("Write Version Line 3", 0xf),
        BC_BEACON_OPCODE_GO_SECURE_MODE("Go Secure Mode", 0x10),
        BC_BEACON_OPCODE_GO_IBEACON_MODE("Go iBeacon Mode", 0x11),
        BC_BEACON_OPCODE_GO_IBEACON_PLUS_SECURE_MODE("Go iBeacon+Secure Mode", 0x12),
        BC_BEACON_OPCODE_REQUEST_DATA("Request Data", 0x13),
        BC_BEACON_OPCODE_RESPONSE_DATA("Response Data", 0x14),;

        private String mDisplayName;
        private int mValue;

        public String getDisplayName()
        {
            return mDisplayName;
        }

        public int getValue()
        {
            return mValue;
        }

        BCBeaconOpcode(String displayName, int value)
        {
            mDisplayName = displayName;
            mValue = value;
        }
    };

    public enum BCBeaconCommandState
    {
        BC_BEACON_COMMAND_STATE_UNKNOWN("Unknown", 0),
        BC_BEACON_COMMAND_STATE_READY("Ready", 1),
        BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION("Preparing For Connection", 2),
        BC_BEACON_COMMAND_STATE_CONNECTING("Connecting", 3),
        BC_BEACON_COMMAND_STATE_CONNECTED("Connected", 4),
        BC_BEACON_COMMAND_STATE_DISCONNECTING("Disconnected", 5),
        BC_BEACON_COMMAND_STATE_FINISHED("Finished", 6),
        BC_BEACON_COMMAND_STATE_FAILED("Failed", 7),;

        private String mDisplayName;
        private int mValue;

        public String getDisplayName()
        {
            return mDisplayName;
        }

        public int getValue()
        {
            return mValue;
        }

        BCBeaconCommandState(String displayName, int value)
        {
            mDisplayName = displayName;
            mValue = value;
        }
    }
}
