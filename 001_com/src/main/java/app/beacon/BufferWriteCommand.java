/*
 * Sends the bytes of a buffer, from offset up to its capacity, to a beacon over Bluetooth.
 * prepareForConnection connects and routes the next result to connectedCallback. That callback
 * copies the bytes, starts the stream and hands over to streamCallback. streamCallback sends one
 * more packet for each confirmed write on the gravy characteristic; after the last packet it
 * disconnects and finishes. buffer and offset must be set before the connection completes.
 */
package app.beacon;

import android.bluetooth.BluetoothGattCharacteristic;

import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCBeaconInternal;

import java.nio.ByteBuffer;

/**
 * Transports a raw buffer to the beacon: once connected, the bytes from the offset on are streamed
 * on the gravy channel in 16-byte packets, one per write confirmation; then the command finishes.
 */
public class BufferWriteCommand extends BCBeaconCommand {
    public ByteBuffer buffer;
    public int offset;

    public BufferWriteCommand(BCBeaconInternal beacon, String peripheralIdentifier) {
        super(beacon, peripheralIdentifier);
    }

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public void prepareForConnection() {
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        connect();
        setBeaconCommandResultCallback(connectedCallback);
    }

    public ResultCallback connectedCallback = new ResultCallback() {
        @Override
        public void onResult(Object result) {
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
            setOverallProgress(20, "Connected...");
            // An offset above the capacity makes the array size negative and throws;
            // buffer.array() needs a buffer backed by an array.
            byte[] data = new byte[buffer.capacity() - offset];
            System.arraycopy(buffer.array(), offset, data, 0, data.length);
            writeStreamData(data, CHUNK_SIZE);
            // Switched before the first packet goes out, so that packet's write confirmation
            // reaches streamCallback.
            setBeaconCommandResultCallback(streamCallback);
            writeNextStreamDataPacket();
        }
    };

    public ResultCallback streamCallback = new ResultCallback() {
        @Override
        public void onResult(Object result) {
            // Results that are not a write confirmation on the gravy characteristic leave the
            // stream waiting for the next one.
            if (!(result instanceof BluetoothGattCharacteristic) || ((BluetoothGattCharacteristic) result).getUuid().compareTo(CH_UUID_GRAVY) != 0) {
                return;
            }
            if (dataIndex < dataLength) {
                // Integer percent: 32 of 80 bytes sent gives 32 * 100 / 80 = 40.
                setDataTXProgress(dataIndex * 100 / dataLength, "Sending...");
                writeNextStreamDataPacket();
            } else {
                setDataTXProgress(100, "Sent");
                disconnect();
                finish();
            }
        }
    };
}
