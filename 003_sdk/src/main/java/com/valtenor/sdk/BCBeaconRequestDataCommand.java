/*
 * Sends one or more text requests to a beacon over GATT and collects one text response per
 * request. prepareForConnection connects and installs callbackSendRequest, which loads the next
 * queued request, turns on indications for the indicator characteristic and installs
 * callbackReadIndicatorCharacteristic. That second callback drives the rest. After the descriptor
 * write it writes the first request chunk to the control characteristic, and after each control
 * write it sends the next chunk. Each indication adds bytes to the current response, and the
 * command disconnects and finishes once every request has a response.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

@TargetApi(18)
public class BCBeaconRequestDataCommand extends BCBeaconCommand {

    private static final UUID UUID_INDICATOR = UUID.fromString("EB459771-C9D6-4841-8748-DF477740AC0B");
    private static final UUID UUID_CONTROL = UUID.fromString("67A29537-CA4A-4536-ABEC-8B5C0A5B425B");
    protected static final String TAG = "BCBeaconRequestDataCommand";

    /**
     * requestDataArray holds every request and is used for progress and completion counts, while
     * requestQueue is drained one request per exchange.
     */
    private List<String> requestDataArray;
    public List<Object> responseDataArray;
    private Queue<String> requestQueue;

    /**
     * Bytes of the request being sent; sendingBufferOffset counts how many have been written so
     * far.
     */
    private byte[] sendingBuffer;

    /**
     * Response being assembled; it is null between responses, so the next indication allocates a
     * fresh buffer.
     */
    private byte[] receivingBuffer;

    private int sendingBufferOffset;
    private int receivingBufferOffset;

    private BCBeaconCommandManagerCallback mgrCallback;

    private BluetoothGatt gatt;
    private BluetoothGattService service;

    /**
     * Attempts left to rediscover services when a characteristic is missing; it is reset to the
     * number of requests whenever a request is loaded.
     */
    private int retryCountForOneRequestData;

    public BCBeaconRequestDataCommand(BCBeacon beacon, String peripheralIdentifier) {
        super(beacon, peripheralIdentifier);
        this.requestDataArray = new ArrayList<>();
        this.requestQueue = new ConcurrentLinkedQueue<>();
        this.retryCount = 5;
    }

    public void setRequestData(List<String> reqData) {
        this.requestDataArray.clear();
        this.requestDataArray.addAll(reqData);
        // The queue is appended to, not cleared, while responseDataArray is replaced, so
        // completion counting starts again from zero.
        this.requestQueue.addAll(this.requestDataArray);

        this.responseDataArray = new ArrayList<Object>();
    }

    public void setRequestData(String reqData) {
        this.requestDataArray.clear();
        this.requestDataArray.add(reqData);
        this.requestQueue.addAll(this.requestDataArray);

        this.responseDataArray = new ArrayList<Object>();
    }

    public void setRetryCount(int count) {
        this.retryCount = count;
    }

    @Override
    public void prepareForConnection() {
        setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        this.connect();
        this.setBeaconCommandResultCallback(callbackSendRequest);
    }

    private boolean checkBluetoothGatt() {
        mgrCallback = this.getBeaconCommandManagerCallback();
        if (mgrCallback == null) return false;

        gatt = mgrCallback.getBluetoothGatt();
        if (gatt == null) return false;

        service = mgrCallback.getBluetoothGattService();
        if (service == null) return false;

        return true;
    }

    private boolean sendNextRequest() {
        // If the queue is empty, the command ends here without sending anything; otherwise the
        // head request becomes the sending buffer with its offset reset.
        this.retryCountForOneRequestData = this.requestDataArray.size();

        if (requestQueue.peek() == null) {
            disconnect();
            mBeacon.needsToRediscoverPeripheral();
            this.setProgress(100);
            this.finish();
            return false;
        }

        String currentRequest = requestQueue.poll();
        // getBytes uses the platform default charset, and the length written in the header is this
        // byte count.
        sendingBuffer = currentRequest.getBytes();
        sendingBufferOffset = 0;
        return true;
    }

    BCBeaconCommandResultCallback callbackSendRequest = new BCBeaconCommandResultCallback() {
        @Override
        public final void onSuccess(Object data) {
            BCBeaconRequestDataCommand.this.setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
            BCBeaconRequestDataCommand.this.setProgress(20);

            // The buffer is loaded only when none is pending, so a re-entry after service
            // rediscovery keeps the same request and its offset.
            if (sendingBuffer == null && !sendNextRequest()) {
                return;
            }

            if (!checkBluetoothGatt()) {
                failedWithErrorDescription("getBeaconCommandManagerCallback is null");
                return;
            }

            BluetoothGattCharacteristic readChar = service.getCharacteristic(UUID_INDICATOR);
            BluetoothGattCharacteristic writeChar = service.getCharacteristic(UUID_CONTROL);

            if (readChar == null || writeChar == null) {
                // A missing characteristic triggers service discovery and reinstalls this
                // callback, so it runs again on the next success result until the attempts run
                // out.
                if (retryCountForOneRequestData > 0) {
                    gatt.discoverServices();
                    BCBeaconRequestDataCommand.this.setBeaconCommandResultCallback(callbackSendRequest);

                    retryCountForOneRequestData--;
                    return;
                }
                BCBeaconRequestDataCommand.this.failedWithErrorDescription("missing read or write char in gatt service");
                return;
            }

            // Indications are enabled locally and then through the client configuration
            // descriptor, whose write result arrives in callbackReadIndicatorCharacteristic as a
            // descriptor.
            gatt.setCharacteristicNotification(readChar, true);
            BluetoothGattDescriptor descriptor = readChar.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            gatt.writeDescriptor(descriptor);

            BCBeaconRequestDataCommand.this.setBeaconCommandResultCallback(callbackReadIndicatorCharacteristic);
        }
    };

    protected BCBeaconCommandResultCallback callbackReadIndicatorCharacteristic = new BCBeaconCommandResultCallback() {
        @Override
        public final void onSuccess(Object data) {
            // A descriptor result means indications are on, so the first request chunk can go out.
            if (data instanceof BluetoothGattDescriptor) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID_CONTROL);
                writeNextDataPackageToChar(characteristic);
                BCBeaconRequestDataCommand.this.setProgress(25);
                return;
            }

            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) data;
            if (characteristic == null) {
                BCBeaconRequestDataCommand.this.failedWithErrorDescription("BluetoothGattCharacteristic from callbackReadIndicatorCharacteristic is null");
                return;
            }

            // Indicator values carry response bytes, and control results confirm a write, after
            // which the next chunk is sent while bytes remain.
            if (characteristic.getUuid().compareTo(UUID_INDICATOR) == 0) {
                byte[] packet = characteristic.getValue();
                if (packet == null || packet.length < 1) {
                    return;
                }

                // first byte of each indication holds the total response length
                byte lengthOfBackData = packet[0];
                // The length byte is signed, so a response can be at most 127 bytes, and a
                // negative value drops the partial response.
                if (lengthOfBackData < 0) {
                    receivingBuffer = null;
                    receivingBufferOffset = 0;
                    BCBeaconRequestDataCommand.this.failedWithErrorDescription("invalid response length in indicator characteristic");
                    return;
                }
                // Only the first indication of a response sizes the buffer; later length bytes are
                // used just for the completion check and the progress calculation.
                if (receivingBuffer == null) {
                    receivingBuffer = new byte[lengthOfBackData];
                    receivingBufferOffset = 0;
                }

                int lengthOfBackDataPackage = Math.min(19, packet.length - 1);
                // Each indication carries up to 19 payload bytes after the length byte, clamped to
                // the space left. Example: for a 25-byte response, the first indication copies 19
                // bytes and the second copies 6, even if it carries more.
                lengthOfBackDataPackage = Math.max(0, Math.min(lengthOfBackDataPackage, receivingBuffer.length - receivingBufferOffset));
                System.arraycopy(packet, 1, receivingBuffer, receivingBufferOffset, lengthOfBackDataPackage);
                receivingBufferOffset += lengthOfBackDataPackage;

                // Progress runs from 25 to 95 across all requests. Example: with 2 requests, 1
                // answered, and 10 of 20 bytes received, it is 25 + 35 + 17.5 = 77.5, shown as 77.
                float progress = 25 + responseDataArray.size() * 70.f / requestDataArray.size() +
                        receivingBufferOffset * 70.f / lengthOfBackData / requestDataArray.size();
                setProgress((int) progress);

                if (receivingBufferOffset >= lengthOfBackData) {
                    String backString = new String(receivingBuffer);
                    receivingBuffer = null;
                    receivingBufferOffset = 0;

                    responseDataArray.add(backString);

                    if (BCBeaconRequestDataCommand.this.getBeaconCommandCallback() != null) {
                        BCBeaconRequestDataCommand.this.getBeaconCommandCallback().onDidResponseData(backString);
                    }

                    // Completion is judged by the response count matching the request count, not
                    // by the queue being empty.
                    if (responseDataArray.size() == requestDataArray.size()) {
                        disconnect();
                        mBeacon.needsToRediscoverPeripheral();
                        setProgress(100);
                        finish();
                        return;
                    } else {
                        // The next request is loaded here and its first chunk is written below;
                        // its later chunks follow from the control write results.
                        sendNextRequest();
                    }

                    BluetoothGattCharacteristic characteristicControl = service.getCharacteristic(UUID_CONTROL);
                    writeNextDataPackageToChar(characteristicControl);
                }
            } else if (characteristic.getUuid().compareTo(UUID_CONTROL) == 0 && sendingBufferOffset < sendingBuffer.length) {
                writeNextDataPackageToChar(characteristic);
            }
        }
    };


    protected void writeNextDataPackageToChar(BluetoothGattCharacteristic writeChar) {
        // Requests are split into chunks of up to 17 bytes, so each write is at most 20 bytes with
        // the header. Example: a 40-byte request goes out as 17, 17 and 6 payload bytes.
        int length = Math.min(17, sendingBuffer.length - sendingBufferOffset);

        // header: opcode, 0xf0, total request length; then up to 17 payload bytes
        byte[] data = new byte[1 + 1 + 1 + length];

        data[0] = (byte) BCBeaconFirmware.BCBeaconOpcode.BC_BEACON_OPCODE_REQUEST_DATA.getValue();
        data[1] = (byte) 0xf0;
        // The total request length is cast to a byte, so it repeats in every chunk.
        data[2] = (byte) sendingBuffer.length;

        System.arraycopy(sendingBuffer, sendingBufferOffset, data, 3, length);

        writeChar.setValue(data);
        gatt.writeCharacteristic(writeChar);

        // The offset advances only after the write is issued, and the control branch above uses it
        // to decide whether another chunk remains.
        sendingBufferOffset += length;
    }


}
