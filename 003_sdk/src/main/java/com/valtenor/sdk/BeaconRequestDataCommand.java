/*
 * Sends a list of request buffers to a beacon over GATT and collects one response per request,
 * reporting progress from 20 up to 100. After service discovery, discoverServicesCallback enables
 * indications on one characteristic and hands control to characteristicCallback. That handler
 * writes each request in chunks to another characteristic and reassembles length-prefixed
 * indications into response parts. currentRequest and requestOffset track the chunk being written,
 * and receiveBuffer and receivedLength the response being assembled. setRequestData must run
 * before connecting, and the command disconnects and finishes once the response count matches the
 * request count.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * command to write request data to the beacon and collect the response parts
 */

@TargetApi(18)
class BeaconRequestDataCommand extends BCBeaconCommand {

    /**
     * The indicate characteristic carries response data from the beacon, and the write
     * characteristic carries request chunks to it.
     */
    private static final UUID indicateCharacteristicUuid = UUID.fromString("EB459771-C9D6-4841-8748-DF477740AC0B");
    private static final UUID writeCharacteristicUuid = UUID.fromString("67A29537-CA4A-4536-ABEC-8B5C0A5B425B");

    // request
    private List<ByteBuffer> requestParts;
    /**
     * Requests not yet sent. requestParts keeps the full list, and its size gives the number of
     * responses to wait for.
     */
    private Queue<ByteBuffer> pendingRequests;
    private byte[] currentRequest;
    private int requestOffset;
    /**
     * Remaining service rediscoveries, reset by nextRequest to the request count.
     */
    private int retryCount;

    // response
    public List<Object> responseParts;

    private BluetoothGatt gatt;
    private BluetoothGattService gattService;
    private GattConnection connection;
    /**
     * Holds the response part being assembled, and is null between parts.
     */
    private byte[] receiveBuffer;
    private int receivedLength;

    public BeaconRequestDataCommand(BCBeacon bcBeacon, String beaconID) {
        super(bcBeacon, beaconID);
        this.requestParts = new ArrayList<>();
        this.pendingRequests = new ConcurrentLinkedQueue<>();
        this.commandTag = 5;
    }

    /**
     * pendingRequests is appended to and never cleared here, so each call adds its buffers to
     * whatever is still queued. A fresh responseParts list is also created, which the indication
     * handler needs.
     */
    public void setRequestData(List<ByteBuffer> requestDataParts) {
        this.requestParts.clear();
        this.requestParts.addAll(requestDataParts);
        this.pendingRequests.addAll(requestParts);
        this.responseParts = new ArrayList<>();
    }

    public void setRetryLimit(int retryLimit) {
        this.commandTag = retryLimit;
    }

    @Override
    public void prepareForConnection() {
        // Setting discoverServicesCallback as the handler makes the next result from the
        // connection count as service discovery finishing.
        this.setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        connect();
        setResponseHandler(discoverServicesCallback);
    }

    private boolean prepareGatt() {
        // Takes the delegate connection, its GATT and its service, and returns false if any of
        // them is null.
        this.connection = this.getDelegate();
        if (connection == null) {
            return false;
        }
        this.gatt = connection.getGatt();
        if (gatt == null) {
            return false;
        }
        this.gattService = connection.getService();
        if (gattService == null) {
            return false;
        }
        return true;
    }

    private boolean nextRequest() {
        // Each request gets as many rediscovery retries as there are request parts.
        retryCount = requestParts.size();
        // An empty queue means every request has been sent, so the command disconnects, marks the
        // peripheral for rediscovery, reports 100 and finishes.
        if (pendingRequests.peek() == null) {
            BCLog.Log.d("BCBeaconRequestDataCommand", "reqQueue is empty");
            disconnect();
            bcBeacon.needsToRediscoverPeripheral();
            notifyProgress(100, "Finished");
            this.finish();
            return false;
        } else {
            // array() returns the buffer's whole backing array, regardless of the buffer's
            // position or limit.
            currentRequest = pendingRequests.poll().array();
            requestOffset = 0;
            return true;
        }
    }

    ResultHandler discoverServicesCallback = new ResultHandler() {
        @Override
        public void handle(Object responseObj) {

            BCLog.Log.d("BCBeaconRequestDataCommand", "discoverService finished.");
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);

            notifyProgress(20, "Connected");
            // The first request is loaded here, and if none was queued the command has already
            // finished.
            if (currentRequest == null && !nextRequest()) {
                // all request parts have been handled
                return;
            }
            if (!prepareGatt()) {
                failWithMessage("getBeaconCommandManagerCallback is null");
                return;
            }
            BluetoothGattCharacteristic indicateCharacteristic = gattService.getCharacteristic(indicateCharacteristicUuid); // indicate
            BluetoothGattCharacteristic writeCharacteristic = gattService.getCharacteristic(writeCharacteristicUuid); // control write req
            // Indications are enabled by setting the local notification flag and writing
            // ENABLE_INDICATION_VALUE to the standard 0x2902 Client Characteristic Configuration
            // descriptor. Sending waits until that descriptor write comes back through
            // characteristicCallback.
            if (indicateCharacteristic != null && writeCharacteristic != null) {
                // set indicate receiver
                gatt.setCharacteristicNotification(indicateCharacteristic, true);
                BluetoothGattDescriptor indicateCharacteristicDescriptor =
                        indicateCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

                indicateCharacteristicDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                gatt.writeDescriptor(indicateCharacteristicDescriptor);

                setResponseHandler(characteristicCallback);
                BCLog.Log.d("BCBeaconRequestDataCommand", "set char notification and write control data");
                // in the descriptor callback we can assume the beacon is ready to be indicated.
            } else {
                // If either characteristic is missing, services are rediscovered up to retryCount
                // times before failing; with three request parts that is three rediscoveries.
                if (retryCount > 0) {
                    BCLog.Log.d("BCBeaconRequestDataCommand", "readChar and writeChar are null, re-discover service again");
                    gatt.discoverServices();
                    setResponseHandler(discoverServicesCallback);
                    retryCount--;
                } else {
                    failWithMessage("missing read or write char in gatt service");
                }
            }
        }
    };

    protected ResultHandler characteristicCallback = new ResultHandler() {

        @Override
        public void handle(Object responseObj) {

            // A descriptor result means indications are on, so the first chunk of the current
            // request is written.
            if (responseObj instanceof BluetoothGattDescriptor) {
                BCLog.Log.d("BCBeaconRequestDataCommand", "ondescriptorwrite called back");
                BluetoothGattCharacteristic c = gattService.getCharacteristic(writeCharacteristicUuid);
                sendNextPart(c);
                notifyProgress(25, "Sending");
                return;
            }

            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) responseObj;
            if (characteristic == null) {
                failWithMessage("BluetoothGattCharacteristic from callbackReadIndicatorCharacteristic is null");
                return;
            }

            BCLog.Log.d("BCBeaconRequestDataCommand", "callbackReadIndicatorCharacteristic is called with char uuid:" +
                    characteristic.getUuid().toString());

            if (characteristic.getUuid().compareTo(indicateCharacteristicUuid) == 0) {
                BCLog.Log.d("BCBeaconRequestDataCommand", "indicator read ");
                byte[] buffer = characteristic.getValue();
                if (buffer != null && buffer.length > 0) {
                    // Byte 0 of each indication is the unsigned total length of the response part,
                    // followed by up to 19 payload bytes. The buffer is sized from the first
                    // indication of each part.
                    int total = buffer[0] & 0xFF;
                    if (receiveBuffer == null) {
                        receiveBuffer = new byte[total];
                        receivedLength = 0;
                    }
                    // The copy is capped by the payload size and the space left; a 45-byte part
                    // fills with 19, 19 and then 7 bytes.
                    int offset = Math.min(Math.min(19, buffer.length - 1), receiveBuffer.length - receivedLength);

                    System.arraycopy(buffer, 1, receiveBuffer, receivedLength, offset);
                    receivedLength += offset;

                    // Progress spreads 70 points over the parts after the first 25. With two
                    // parts, one done and 19 of 45 bytes received, 25 + 35 + 70*19/45/2 truncates
                    // to 74.
                    float base = 25.0f + responseParts.size() * 70.0f / requestParts.size();
                    int progress = (int) (base + 70.0f * receivedLength / total / requestParts.size());
                    notifyProgress(progress, "Sending");

                    // A total of zero completes an empty part at once.
                    if (receivedLength >= total) {
                        // got one part
                        String msg = new String(receiveBuffer);
                        BCLog.Log.d("BCBeaconRequestDataCommand", receivedLength + " of " + total + " received. current part: " + msg);

                        // The callback gets its own copy of the bytes, because receiveBuffer is
                        // dropped right after.
                        if (getCallback() != null) {
                            byte[] bytes = new byte[receiveBuffer.length];
                            System.arraycopy(receiveBuffer, 0, bytes, 0, receiveBuffer.length);
                            ByteBuffer bb = ByteBuffer.wrap(bytes);
                            getCallback().onDidResponseData(Arrays.asList(bb));
                        }

                        receiveBuffer = null;
                        receivedLength = 0;
                        responseParts.add(msg);

                        // One response is expected per request. When the counts match, the command
                        // disconnects and finishes; otherwise the next request is loaded and its
                        // first chunk written.
                        if (responseParts.size() == requestParts.size()) {
                            // all parts returned
                            BCLog.Log.d("BCBeaconRequestDataCommand", "receive finished, responseDataArray.size: " + responseParts.size());

                            disconnect();
                            bcBeacon.needsToRediscoverPeripheral();
                            notifyProgress(100, "Finished");
                            finish();
                        } else {
                            // send next request
                            nextRequest();
                            BluetoothGattCharacteristic c = gattService.getCharacteristic(writeCharacteristicUuid);
                            sendNextPart(c);
                        }
                    }
                }
            } else if (characteristic.getUuid().compareTo(writeCharacteristicUuid) == 0) {
                // Each write result on the request characteristic sends the next chunk until
                // requestOffset reaches the request length. After the last chunk the command waits
                // for the indicated response.
                if (requestOffset < currentRequest.length) {
                    BCLog.Log.d("BCBeaconRequestDataCommand", requestOffset + " of " + currentRequest.length + " is sent, sending next part.");
                    sendNextPart(characteristic);
                }
            } else {
                BCLog.Log.d("BCBeaconRequestDataCommand", "unknown uuid:" + characteristic.getUuid().toString());
            }

        }
    };

    protected void sendNextPart(BluetoothGattCharacteristic characteristic) {
        // Each write frame is three header bytes (the opcode, 0xF0 and the request length, of
        // which only the low 8 bits are kept) followed by up to 17 payload bytes, 20 bytes at
        // most. A 40-byte request goes out as chunks of 17, 17 and 6.
        int len = Math.min(17, currentRequest.length - requestOffset);
        byte[] bytes = new byte[3 + len];

        bytes[0] = (byte) BCBeaconFirmware.BCBeaconOpcode.BC_BEACON_OPCODE_REQUEST_DATA.getValue();
        bytes[1] = (byte) 0xF0;
        bytes[2] = (byte) currentRequest.length;

        System.arraycopy(currentRequest, requestOffset, bytes, 3, len);

        BCLog.Log.d("BCBeaconRequestDataCommand", "total " + currentRequest.length +
                ",offset " + requestOffset +
                ",len " + len +
                ",real len " + bytes.length);

        characteristic.setValue(bytes);
        gatt.writeCharacteristic(characteristic);
        // The offset advances once the write is queued, and the write-result handler compares it
        // with the request length to decide whether to continue.
        requestOffset += len;
    }
}
