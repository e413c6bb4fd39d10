/*
 * Drives one configuration session with a BLE beacon through a GattConnection delegate. connect
 * looks up the device and asks the delegate to connect. readWaterLevel and the response handlers
 * then run a two-step login, and the write helpers send opcode-prefixed payloads to a control
 * characteristic. Results come back through handleResponse, which passes them to whichever
 * ResultHandler is current. Failures go through fail to the delegate's onCommandError, and
 * failWithMessage also asks the beacon to rediscover its peripheral.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

@TargetApi(18)
class BCBeaconCommand
{
    /**
     * Provides device lookup, connection, and the BluetoothGatt and service used for reads and
     * writes. While it is null, connect does nothing, and readCharacteristic and
     * writeCharacteristic return false.
     */
    private GattConnection delegate;

    public int commandTag;
    protected String peripheralIdentifier;
    /**
     * Set by connect from the delegate's lookup and later passed to delegate.disconnect; it stays
     * null until connect finds a device.
     */
    protected BluetoothDevice peripheral;

    protected BCBeacon beacon;

    public String getPeripheralIdentifier()
    {
        return peripheralIdentifier;
    }

    /**
     * The numeric values run 0 to 15 in declaration order, so getValue equals ordinal(); of the
     * steps 8 to 15, this class itself sets only the two login states.
     */
    public enum BCBeaconCommandState
    {
        BC_BEACON_COMMAND_STATE_UNKNOWN("Unknown", 0),
        BC_BEACON_COMMAND_STATE_READY("Ready", 1),
        BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION("Preparing For Connection", 2),
        BC_BEACON_COMMAND_STATE_CONNECTING("Connecting", 3),
        BC_BEACON_COMMAND_STATE_CONNECTED("Connected", 4),
        BC_BEACON_COMMAND_STATE_DISCONNECTING("Disconnected", 5),
        BC_BEACON_COMMAND_STATE_FINISHED("Finished", 6),
        BC_BEACON_COMMAND_STATE_FAILED("Failed", 7),

        BC_BEACON_COMMAND_STATE_LOGIN_READ_WATER("login read water", 8),
        BC_BEACON_COMMAND_STATE_LOGIN_WRITE_MILK("login write milk", 9),
        BC_BEACON_COMMAND_STATE_WRITE_CONTROL_DATA("write control data", 10),
        BC_BEACON_COMMAND_STATE_WRITE_UUID("write uuid", 11),
        BC_BEACON_COMMAND_STATE_WRITE_VERSION("write version", 12),
        BC_BEACON_COMMAND_STATE_CONFIRM_VERSION("confirm version", 13),
        BC_BEACON_COMMAND_STATE_REFRESH_BEACON("refresh beacon", 14),
        BC_BEACON_COMMAND_STATE_CONTINUE_BLOCK_DATA("continue block data", 15),;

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

    protected BCBeaconCommandState state;

    public BCBeaconCommandState getState()
    {
        return state;
    }

    /**
     * Updates stateChangedAt only on a real change, but logs on every call, including same-state
     * calls; a null state throws in the log line.
     */
    public void setState(BCBeaconCommandState state)
    {
        BCBeaconCommandState oldState = this.state;
        if(state != this.state){
            this.state = state;
            stateChangedAt = new Date();
        }
        
        BCLog.Log.d("BCBeaconCommand", "Beacon command state changed from "
                +(oldState==null?"null" : oldState.getDisplayName())
                +" to "
                +state.getDisplayName());
    }

    /**
     * Only setState writes this, so the direct assignments to state elsewhere in this class leave
     * it at the time of the last setState change.
     */
    protected Date stateChangedAt;

    public Date getStateChangedAt()
    {
        return stateChangedAt;
    }

    private BCBeaconCommandCallback callback;

    public BCBeaconCommandCallback getCallback()
    {
        return callback;
    }

    public void setCallback(BCBeaconCommandCallback callback)
    {
        this.callback = callback;
    }

    public BCBeaconCommand(BCBeacon _beacon, String peripheralIdentifier)
    {
        beacon = _beacon;
        this.peripheralIdentifier = peripheralIdentifier;
    }

    public void setDelegate(GattConnection delegate)
    {
        this.delegate =  delegate;
    }

    public GattConnection getDelegate()
    {
        return delegate;
    }

    /**
     * Forwards to the callback's onDidUpdateProgress and does nothing when no callback is set.
     */
    protected void notifyProgress(int progressInPercent, String status)
    {
        if(getCallback() != null)
        {
            getCallback().onDidUpdateProgress(progressInPercent, status);
        }
    }

    /**
     * Assigns the field directly, so unlike setState it neither logs nor updates stateChangedAt.
     */
    public void prepareForConnection()
    {
        state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION;
    }

    /**
     * Looks the device up by the beacon's identifier, not by this command's peripheralIdentifier
     * field. A found device moves the state to CONNECTING before the delegate connects; a missing
     * one fails the command with code -1 and flags the beacon for rediscovery.
     */
    public void connect()
    {
        if (delegate != null)
        {
            peripheral = delegate.findDevice(beacon.getPeripheralIdentifier());
            if (peripheral != null)
            {
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING);
                delegate.connect(peripheral);
            }else
                failWithMessage("Peripheral is null");
        }
    }

    /**
     * Sets DISCONNECTING before asking the delegate to drop peripheral, which is still null if
     * connect never found a device.
     */
    public void disconnect()
    {
        state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_DISCONNECTING;
        if (delegate != null)
            delegate.disconnect(peripheral);
    }

    /**
     * Marks the command FINISHED first, then hands it to the delegate's send.
     */
    public void finish()
    {
        state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
        if (delegate != null)
            delegate.send(this);
    }

    /**
     * Sets FAILED and reports the error to the delegate's onCommandError; the callback is not
     * called here.
     */
    public void fail(BCError error)
    {
        state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
        if (delegate != null)
        {
            delegate.onCommandError(this, error);
        }
    }

    /**
     * Wraps the message in a BCError with code -1, fails the command, then asks the beacon to
     * rediscover its peripheral.
     */
    public void failWithMessage(String msg)
    {
        fail(new BCError(-1, msg));
        beacon.needsToRediscoverPeripheral();
    }

    /**
     * A true result means only that the write was issued through BluetoothGatt. A missing gatt or
     * service sets FAILED directly without calling fail, so callers such as writeControlData
     * report the failure themselves.
     */
    public boolean writeCharacteristic(byte[] buffer, String charateristicUUID)
    {
        if (delegate != null)
        {
            BluetoothGatt gatt = delegate.getGatt();
            if (gatt == null)
            {
                this.state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                return false;
            }
            BluetoothGattService service = delegate.getService();
            if (service == null)
            {
                this.state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                return false;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(charateristicUUID));
            characteristic.setValue(buffer);
            gatt.writeCharacteristic(characteristic);
            return true;
        }
        return false;
    }

    /**
     * Unlike writeCharacteristic, a null gatt returns false without touching the state, while a
     * null service still sets FAILED. readWaterLevel expects the value to come back as a
     * BluetoothGattCharacteristic passed to handleResponse.
     */
    public boolean readCharacteristic(String charateristicUUID)
    {
        if (delegate != null)
        {
            BluetoothGatt gatt = delegate.getGatt();
            if (gatt != null)
            {
                BluetoothGattService service = delegate.getService();
                if (service == null)
                {
                    this.state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                    return false;
                }
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(charateristicUUID));
                gatt.readCharacteristic(characteristic);
                return true;
            }
        }
        return false;
    }

    /**
     * The native compositor builds the payload from these settings plus the fixed last argument,
     * and the payload is sent under WRITE_VERSION_LINE_1; txPower goes into the payload but not
     * into the log line.
     */
    public void writeCompositeData(byte loudness, int targetSpeedMs, byte measuredPowerAt1Meter, byte beaconMode, int major, int minor, int txPower)
    {
        BCLog.Log.d("BCBeaconCommand", "loudness:" + loudness
                + ",targetSpeedMs:" + targetSpeedMs
                + ",measuredPowerAt1Meter:" + measuredPowerAt1Meter
                + ",beaconMode:" + beaconMode
                + ",major:" + major
                + ",minor:" + minor);
        byte[] readBuffer = (byte[])nativeCompositor(loudness, targetSpeedMs, measuredPowerAt1Meter, beaconMode, major, minor, txPower, 10000);
        writeControlData(BCBeaconFirmware.BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_1, readBuffer);
    }

    /**
     * Prefixes the payload with the opcode's value as one byte and writes the result to the
     * control characteristic. For example, a 16-byte payload with WRITE_VERSION_LINE_2 (0xe)
     * becomes 17 bytes that start with 0x0e. A failed write fails the command and flags the beacon
     * for rediscovery.
     */
    public void writeControlData(BCBeaconFirmware.BCBeaconOpcode opcode, byte[] buffer)
    {
        byte[] writeBuffer = new byte[buffer.length+1];
        writeBuffer[0] = (byte)(opcode.getValue());
        System.arraycopy(buffer, 0, writeBuffer, 1, buffer.length);
        if (!writeCharacteristic(writeBuffer, "67A29537-CA4A-4536-ABEC-8B5C0A5B425B"))
        {
            failWithMessage("Write control data fail");
        }
    }

    /**
     * A string that is not 32 hex digits after the dashes are removed yields an empty payload, so
     * only the opcode byte is written.
     */
    public void writeUuid(String commandUuidString)
    {
        byte[] writeBuffer = this.uuidToBytes(commandUuidString);
        writeControlData(BCBeaconFirmware.BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_2, writeBuffer);
    }

    /**
     * Sends one value byte after the opcode byte, a two-byte write in total.
     */
    public void writeVersionLine3(byte valueLine3)
    {
        byte[] writeBuffer = new byte[1];
        writeBuffer[0] = valueLine3;
        writeControlData(BCBeaconFirmware.BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_3, writeBuffer);
    }

    /**
     * The default handler marks any response as FINISHED by direct assignment, so there is no log
     * entry and no timestamp.
     */
    ResultHandler finishHandler = new ResultHandler()
    {
        @Override
        public void handle(Object response)
        {
            BCBeaconCommand.this.state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
        }
    };

    /**
     * Second login step: it converts the value read by readWaterLevel with the native converter
     * and writes the result to a second characteristic. On success it sets LOGIN_WRITE_MILK and
     * makes the stashed handler current; a null characteristic or converter result leaves this
     * handler in place and the state unchanged.
     */
    ResultHandler readWaterHandler = new ResultHandler()
    {
        @Override
        public void handle(Object response)
        {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)response;
            if (characteristic != null)
            {
                byte[] buffer = characteristic.getValue();
                byte[] outBuffer = (byte[])nativeConverter(buffer);
                
                if (outBuffer!=null) 
                {
                    if (!BCBeaconCommand.this.writeCharacteristic(outBuffer, "233E302C-8BD5-42C7-9868-2F8D67555051"))
                    {
                        BCBeaconCommand.this.failWithMessage("Write milk fail");
                    }else
                    {
                        BCBeaconCommand.this.setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_WRITE_MILK);
                        // If readWaterLevel was given null, responseHandler becomes null here, and
                        // handleResponse then drops every later response.
                        BCBeaconCommand.this.setResponseHandler(BCBeaconCommand.this.pendingHandler);
                        BCBeaconCommand.this.pendingHandler = null;
                        BCLog.Log.d("BCBeaconCommand", "write milk");
                    }
                }
            }
        }
    };

    interface ResultHandler
    {
        void handle(Object response);
    }

    /**
     * This initializer must stay below finishHandler's declaration, because field initializers run
     * in textual order and an earlier one would copy null.
     */
    protected ResultHandler responseHandler = finishHandler;

    public void setResponseHandler(ResultHandler handler)
    {
        this.responseHandler = handler;
    }

    /**
     * Passes each result to the current handler and ignores it when none is set.
     */
    public void handleResponse(Object response)
    {
        if (this.responseHandler!=null)
        {
            responseHandler.handle(response);
        }
    }

    /**
     * The handler to install once the login write succeeds; it is held only between readWaterLevel
     * and readWaterHandler.
     */
    private ResultHandler pendingHandler = null;

    /**
     * First login step: it issues the read and, only if the read was issued, sets
     * LOGIN_READ_WATER, routes the next response to readWaterHandler and stores the caller's
     * handler for use after the write.
     */
    public void readWaterLevel(ResultHandler pendingHandler)
    {
        if (!readCharacteristic("9993F233-AC1E-4139-84C2-62DB29EA081C"))
        {
            failWithMessage("Read water fail");
        }else
        {
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_READ_WATER);
            setResponseHandler(readWaterHandler);
            this.pendingHandler = pendingHandler;
            BCLog.Log.d("BCBeaconCommand", "read water");
        }
    }

    /**
     * Maps '0'–'9' to 0–9 and 'A'–'F' to 10–15; any other character, lowercase included, gives 0.
     */
    private static byte hexDigitValue(char d) {
        if ((((int)'0') <= (int)d) && ((int)d <= ((int)'9'))) {
            return (byte)((int)d - (int)'0');
        }

        if ((((int)'A') <= (int)d) && ((int)d <= ((int)'F'))) {
            return (byte)(((int)d - (int)'A') + 10);
        }

        return (byte)0;
    }

    /**
     * Turns 32 hex digits, with or without dashes, into 16 bytes, two digits per byte, high nibble
     * first.
     */
    private byte[] uuidToBytes(String value) {
        // here is only input common uuid string, NOT bluetooth GATT uuid string.
        String hexString = value.replace("-", "");

        // Any other length returns an empty array rather than throwing.
        if (hexString.length() != 32) {

            return new byte[0];
        }

        // Uppercasing with Locale.US stops lowercase digits from mapping to 0 and avoids
        // locale-specific case rules.
        hexString = hexString.toUpperCase(Locale.US);
        byte[] bytes = new byte[16];

        for (int index = 0; index < bytes.length; index++) {
            // For example, the digits "F3" give 15 << 4 = 240, which casts to byte 0xF0, and OR
            // with 3 then yields 0xF3.
            bytes[index] = (byte)(hexDigitValue(hexString.charAt(index * 2)) << 4);
            bytes[index] |= hexDigitValue(hexString.charAt(index * 2 + 1));
        }

        return bytes;
    }

    // Native helper that builds the encoded control payload for version line 1.
    private native java.lang.Object nativeCompositor(byte loudness, 
                                                           int targetSpeedMs,
                                                           byte measuredPowerAt1Meter,
                                                           byte beaconMode,
                                                           int major,
                                                           int minor,
                                                           int txPower,
                                                           int magicNumber1);
    // Native helper that turns the read login value into the value to write back.
    private native java.lang.Object nativeConverter(Object param);
}
