/*
 * Sends each of a list of request payloads to a beacon over BLE GATT and collects one
 * length-prefixed response per payload. startRequest queues the parts; prepareForConnection
 * connects and installs DiscoverCallback, which loads a part and posts EnableNotifyTask, and that
 * task hands later results to indicationCallback. Payloads go out in chunks through
 * writeNextChunk, with the next chunk sent after each reported write. Indications feed
 * handleResponseBytes, which assembles a response and then sends the next part or disconnects and
 * finishes. The static accessors share the GATT, service, offset and payload state with those
 * classes.
 */
package app.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A simple request-response model where we send an opcode and receive a bounded amount of response
 * bytes led off by a length byte.
 * <p/>
 * For use with BTLE-based beacon commands.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BeaconDataRequestCommand extends BCBeaconCommand {
    static final String TAG = "BCBeaconRequestDataCommand";

    public BluetoothGatt gatt;
    public CommandPeripheral managerCallback;
    public BluetoothGattService gattService;
    /**
     * Holds the response being assembled; null between responses.
     */
    public byte[] responseBuffer;
    /**
     * All parts of the current request; their count tells when every response has arrived.
     * requestQueue holds the same parts and is drained one per loadNextPart call.
     */
    public List<ByteBuffer> pendingParts;
    public byte[] currentPayload;
    public int sentOffset;
    public Queue<ByteBuffer> requestQueue;
    public int receivedBytes;

    /**
     * totalBytes is the summed capacity of all parts and sentBytes the payload bytes written so
     * far; their ratio is the transmit progress.
     */
    public int totalBytes = 0;
    public int sentBytes = 0;

    /**
     * Reset to the part count by loadNextPart and decremented by DiscoverCallback on each service
     * rediscovery, so it also bounds those retries.
     */
    public int totalParts;
    /**
     * One decoded String per completed response; created by startRequest, which must run before
     * any response arrives.
     */
    public List<Object> responseParts;

    /**
     * SERVICE_UUID also names the characteristic that delivers responses by indication;
     * CHARACTERISTIC_UUID names the one requests are written to.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("EB459771-C9D6-4841-8748-DF477740AC0B");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("67A29537-CA4A-4536-ABEC-8B5C0A5B425B");
    public ResultCallback discoverCallback = new DiscoverCallback(this);

    public BeaconDataRequestCommand(BCBeaconInternal beacon, String macAddress) {
        super(beacon, macAddress);
        this.pendingParts = new ArrayList<>();
        this.requestQueue = new ConcurrentLinkedQueue<>();
        this.retryCount = 5;
    }

    public static boolean checkGatt(BeaconDataRequestCommand r) {
        return r.checkBluetoothGatt();
    }

    public static UUID getServiceUuid() {
        return SERVICE_UUID;
    }

    public static BluetoothGattService getGattService(BeaconDataRequestCommand r) {
        return r.gattService;
    }

    public static UUID getCharacteristicUuid() {
        return CHARACTERISTIC_UUID;
    }

    public static BluetoothGatt getGatt(BeaconDataRequestCommand r) {
        return r.gatt;
    }

    public static int getTotalParts(BeaconDataRequestCommand r) {
        return r.totalParts;
    }

    public static int decrementTotalParts(BeaconDataRequestCommand r) {
        return r.totalParts--;
    }

    public static void sendCharacteristic(BeaconDataRequestCommand r, BluetoothGattCharacteristic characteristic) {
        r.writeNextChunk(characteristic);
    }

    public static int getSentOffset(BeaconDataRequestCommand r) {
        return r.sentOffset;
    }

    public static byte[] getCurrentPayload(BeaconDataRequestCommand r) {
        return r.currentPayload;
    }

    public static int advanceSentOffset(BeaconDataRequestCommand r, int offset) {
        return r.sentOffset += offset;
    }

    /**
     * Replaces pendingParts but appends to requestQueue, and resets responseParts and the byte
     * totals.
     */
    public void startRequest(List<ByteBuffer> parts) {
        pendingParts.clear();
        pendingParts.addAll(parts);
        requestQueue.addAll(pendingParts);
        responseParts = new ArrayList<>();
        computeTotalBytes();
    }

    /**
     * Times out after 15000 ms preparing or 10000 ms connecting, counted from the last state
     * change, reporting error -1 to the command callback and returning true; otherwise the
     * superclass decides. Example: 16000 ms spent preparing times out, 12000 ms does not.
     */
    @Override
    public boolean timeoutForOperationState() {
        if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION) {
            long offset = System.currentTimeMillis() - getStateChangedAt().getTime();
            if (offset > 15000L) {
                if (getBeaconCommandCallback() != null) {
                    getBeaconCommandCallback().onDidComplete(new BCError(-1, "connecting timeout(10s)"));
                }
                return true;
            }
        } else if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING) {
            long offset = System.currentTimeMillis() - getStateChangedAt().getTime();
            if (offset > 10000L) {
                BCLog.Log.d(TAG, "BeaconCommandM did canceling command with connecting timeout");
                if (getBeaconCommandCallback() != null) {
                    getBeaconCommandCallback().onDidComplete(new BCError(-1, "connecting timeout(10s)"));
                }
                return true;
            }
        }
        return super.timeoutForOperationState();
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public void prepareForConnection() {
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        connect();
        setBeaconCommandResultCallback(discoverCallback);
    }

    /**
     * Also resets totalParts to the part count. The next buffer's whole backing array becomes the
     * payload, whatever its position or limit.
     */
    public boolean loadNextPart() {
        totalParts = pendingParts.size();
        if (requestQueue.peek() != null) {
            currentPayload = requestQueue.poll().array();
        } else {
            // An empty queue means every part was sent: the command disconnects, reports 100 and
            // finishes, and false stops DiscoverCallback from writing.
            BCLog.Log.d(TAG, "reqQueue is empty");
            disconnect();
            setOverallProgress(100, "Finished");
            finish();
            return false;
        }
        sentOffset = 0;
        return true;
    }

    /**
     * Each indication holds a length byte, the total response size read unsigned as 0 to 255,
     * followed by up to 19 response bytes.
     */
    public void handleResponseBytes(byte[] response) {
        if (response == null || response.length == 0) {
            return;
        }
        // Example: a first byte 0xC8 is -56 as a Java byte and becomes 200 after adding 256.
        int totalResponseSize = response[0];
        if (totalResponseSize < 0) {
            totalResponseSize += 256;
        }
        // The buffer is sized from the first indication of a response; the completion check below
        // uses the length byte of the current one.
        if (responseBuffer == null) {
            responseBuffer = new byte[totalResponseSize];
            receivedBytes = 0;
        }

        // Example: with a total of 45, 38 received and a 20-byte indication, min(19, 19, 7) = 7
        // bytes are copied; the outer max keeps the count from going negative.
        int length = Math.max(0, Math.min(Math.min(19, response.length - 1), responseBuffer.length - receivedBytes));
        System.arraycopy(response, 1, responseBuffer, receivedBytes, length);
        receivedBytes += length;
        // A zero length counts as fully received, so it completes at once as an empty part.
        float receivedFraction = totalResponseSize > 0 ? (float) receivedBytes / totalResponseSize : 1.0f;
        // Progress spans 25 to 95: each finished part adds 70 divided by the part count, plus the
        // current part's received fraction of that share. With 2 parts, one done and half the next
        // received: 35 + 25 + 17.5 = 77.5, reported as 77.
        setOverallProgress((int) (responseParts.size() * 70.0f / pendingParts.size() + 25.0f + 70.0f * receivedFraction / pendingParts.size()), "Sending");
        if (receivedBytes >= totalResponseSize) {
            // Decoded with the platform default charset; the callback gets a copy of the raw
            // bytes.
            String newPart = new String(responseBuffer);
            BCLog.Log.d(TAG, "%d of %d received. current part: %s", receivedBytes, totalResponseSize, newPart);
            if (getBeaconCommandCallback() != null) {
                byte[] data = new byte[responseBuffer.length];
                System.arraycopy(responseBuffer, 0, data, 0, responseBuffer.length);
                getBeaconCommandCallback().onDidResponseData(Arrays.asList(ByteBuffer.wrap(data)));
            }

            responseBuffer = null;
            receivedBytes = 0;
            responseParts.add(newPart);
            // One response per part: when the counts match the exchange ends, otherwise the next
            // part is loaded and its first chunk written.
            if (responseParts.size() == pendingParts.size()) {
                BCLog.Log.d(TAG, "receive finished, responseDataArray.size: %d", responseParts.size());
                disconnect();
                setOverallProgress(100, "Finished");
                finish();
            } else {
                loadNextPart();
                writeNextChunk(gattService.getCharacteristic(CHARACTERISTIC_UUID));
            }
        }
    }

    public void readResponse() {
        writeNextChunk(getGattService(this).getCharacteristic(CHARACTERISTIC_UUID));
    }

    public final void computeTotalBytes() {
        totalBytes = 0;
        for (ByteBuffer b : pendingParts) {
            totalBytes += b.capacity();
        }
        sentBytes = 0;
        BCLog.Log.d(TAG, "total bytes: %d", totalBytes);
    }

    /**
     * A descriptor result means the indication setting was written, so the first chunk goes out;
     * characteristic results are routed by UUID.
     */
    public ResultCallback indicationCallback = new ResultCallback() {
        @Override
        public void onResult(Object result) {

            if (result instanceof BluetoothGattDescriptor) {
                BCLog.Log.d(TAG, "ondescriptorwrite called back");
                BluetoothGattCharacteristic readChar = getGattService(BeaconDataRequestCommand.this).getCharacteristic(getCharacteristicUuid());
                sendCharacteristic(BeaconDataRequestCommand.this, readChar);
                setOverallProgress(25, "Sending...");
            } else {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) result;
                // A null result fails instanceof, lands in this branch and fails the command.
                if (characteristic == null) {
                    failedWithErrorDescription("BluetoothGattCharacteristic from callbackReadIndicatorCharacteristic is null.");
                    return;
                }
                BCLog.Log.d(TAG, "callbackReadIndicatorCharacteristic is called with char uuid:%s", characteristic.getUuid());

                if (characteristic.getUuid().compareTo(getServiceUuid()) == 0) {
                    BCLog.Log.d(TAG, "indicator read ");
                    byte[] rawData = characteristic.getValue();
                    handleResponseBytes(rawData);
                } else if (characteristic.getUuid().compareTo(getCharacteristicUuid()) == 0) {
                    // keep writing until the whole current payload is sent
                    if (getSentOffset(BeaconDataRequestCommand.this) < getCurrentPayload(BeaconDataRequestCommand.this).length) {
                        BCLog.Log.d(TAG, "%d of %d is sent, sending next part.", getSentOffset(BeaconDataRequestCommand.this), getCurrentPayload(BeaconDataRequestCommand.this).length);
                        BeaconDataRequestCommand.this.writeNextChunk(characteristic);
                    }
                } else {
                    BCLog.Log.d(TAG, "unknown uuid:%s", characteristic.getUuid());
                }
            }
        }
    };

    public final boolean checkBluetoothGatt() {
        managerCallback = getBeaconCommandManagerCallback();
        if (managerCallback == null) {
            return false;
        }

        gatt = managerCallback.getGatt();
        if (gatt == null) {
            return false;
        }

        gattService = managerCallback.getService();
        if (gattService == null) {
            return false;
        }
        return true;
    }

    /**
     * Payload bytes per write; with three header bytes each write is at most 20 bytes.
     */
    final static int MAX_LENGTH = 17;

    //Output channel 0xF
    public final void writeNextChunk(BluetoothGattCharacteristic characteristic) {
        // Runs on mUiHandler after 20 ms; offset and length are read when it runs, not when it is
        // scheduled.
        mUiHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    // Example: a 40-byte payload goes out as chunks of 17, 17 and 6 bytes at
                    // offsets 0, 17 and 34.
                    int lengthToWrite = Math.min(MAX_LENGTH, getCurrentPayload(BeaconDataRequestCommand.this).length - getSentOffset(BeaconDataRequestCommand.this));
                    byte[] part = new byte[lengthToWrite + 3];
                    byte channelByte = (byte) 0xF0;
                    part[0] = (byte) BCBeaconOpcode.BC_BEACON_OPCODE_REQUEST_DATA.getValue(); // packetID
                    part[1] = channelByte;
                    // The third header byte is the whole payload's length, not this chunk's.
                    part[2] = (byte) getCurrentPayload(BeaconDataRequestCommand.this).length;
                    System.arraycopy(getCurrentPayload(BeaconDataRequestCommand.this), getSentOffset(BeaconDataRequestCommand.this), part, 3, lengthToWrite);
                    BCLog.Log.d(TAG, "[%s] total %d,offset %d,len %d,real len %d", HexUtils.toSpacedHexString(getCurrentPayload(BeaconDataRequestCommand.this)), getCurrentPayload(BeaconDataRequestCommand.this).length, getSentOffset(BeaconDataRequestCommand.this), lengthToWrite, part.length);
                    characteristic.setValue(part);
                    getGatt(BeaconDataRequestCommand.this).writeCharacteristic(characteristic);
                    // The offset advances right after the write is issued, so the write-completion
                    // callback sees the updated offset when deciding whether another chunk
                    // follows.
                    advanceSentOffset(BeaconDataRequestCommand.this, lengthToWrite);

                    sentBytes += lengthToWrite;
                    float scaledSent = sentBytes * 100.0f;
                    // Example: 17 of 45 total bytes sent gives 1700 / 45 = 37.7, truncated to 37.
                    int progress = (int) (scaledSent / totalBytes);
                    setDataTXProgress(progress, "Sending...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 20);
    }
}
