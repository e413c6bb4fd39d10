/*
 * Runs a beacon settings update as a chain of ResultCallbacks. Each callback triggers a BLE action
 * and installs the next one with setBeaconCommandResultCallback. The chain is: connect, login,
 * status-opcode write, status read from the indicator, then an API fetch of settings using that
 * status. After that it writes either plaintext packets, or an IV, encrypted packets and a MAC,
 * and finally confirms with the API. The API reply arrives asynchronously and is reported through
 * lastError: Integer.MAX_VALUE means pending, 0 means success and any other code means failure.
 * While the reply is pending, the status opcode is rewritten so that new indicator results keep
 * re-running the check. iv, bulkData, mac, settingsBulk and packetIndex are filled by the API
 * success handler and consumed by the write callbacks.
 */
package app.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.valtenor.sdk.BCBeaconApi;
import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog.Log;
import com.valtenor.sdk.BCOperation;

import java.util.Locale;

/**
 *
 * This command will do a few things to make a settings update works.
 *   1. connect to beacon.
 *   2. read status value from beacon and request settings from API server.
 *   3. write settings to beacon.
 *   4. confirm the update with the API.
 *
 * */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SettingsUpdateCommand extends LegacySettingsUpdateCommand {

    private static final String TAG = "BCBeaconSettingsUpdateCommand";

    public GetObjectsOperation apiRequest = new GetObjectsOperation();
    /**
     * The code Integer.MAX_VALUE is a sentinel meaning no API reply yet. settingsWriteCallback
     * keeps polling while it holds.
     */
    public BCError lastError = new BCError(Integer.MAX_VALUE, "init");
    /**
     * iv, bulkData and mac are set only for the encrypted path. settingsBulk is set only for the
     * plaintext path.
     */
    public byte[] iv;
    public byte[] bulkData;
    public byte[] mac;
    public byte[] settingsBulk;
    public int packetIndex;

    /**
     * Instantiates a new Settings update command.
     *
     * @param beacon       the beacon
     * @param appInstallID the app install id
     */
    public SettingsUpdateCommand(BCBeaconInternal beacon, String appInstallID) {
        super(beacon, appInstallID);
        retryCount = 5;
    }


    @Override
    public void prepareForConnection() {
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);

        setOverallProgress(1, "Connecting...");

        connect();
        Log.d(TAG, "start connecting");
        // The next result, whatever it contains, is treated as the connection being made.
        setBeaconCommandResultCallback(connectCallback);
    }



    public ResultCallback connectCallback = new ResultCallback() {
        @Override
        public void onResult(Object results) {
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
            setOverallProgress(5, "Logging in...");
            Log.d(TAG, "start logging in");
            //write op, read status op
            login(statusRequestCallback);
        }
    };


    public ResultCallback statusRequestCallback = new ResultCallback() {
        @Override
        public void onResult(Object results) {
            Log.d(TAG, "logged in, start to write status op bytes.");

            //write status op
            byte[] b;
            // The opcode depends on whether the beacon supports unencrypted updates. The same
            // choice later decides which payload layout requestSettings expects.
            if (mBeacon.supportsUnencryptedBLESettingsUpdate())
                b = new byte[]{(byte)BCBeaconOpcode.BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS.getValue()};
            else
                b = new byte[]{(byte)BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue()};


            if (!writeCharacteristicData(b, CH_UUID_CONTROL)) {
                Log.d(TAG, "write status op fail.");
                failedWithErrorDescription("Write status OP failed.");
                return;
            }

            // readStatusCallback must be in place before results of the control write arrive.
            setBeaconCommandResultCallback(readStatusCallback);

            setOverallProgress(30, "Reading status...");
            // success , wait for read status result.
            Log.d(TAG, "start reading connecting");
        }
    };


    /**
     * The two flags let the control-write ack and the indicator value arrive in either order. It
     * proceeds only once both have been seen.
     */
    public ResultCallback readStatusCallback = new ResultCallback() {
        private boolean isControlCalled = false;
        private boolean isIndicatorCalled = false;
        private byte[] status = null;

        @Override
        public void onResult(Object results) {
            BluetoothGattCharacteristic chr = (BluetoothGattCharacteristic)results;

            if (chr.getUuid().compareTo(CH_UUID_CONTROL) == 0) {
                Log.d(TAG,"callbackReadStatus - uuid control called back, waiting for indicator.");

                isControlCalled = true;
            }
            else if (chr.getUuid().compareTo(CH_UUID_INDICATOR) == 0) {
                // read status result is here
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE);

                status = chr.getValue();
                // Copies the value so the stored status stays fixed if the characteristic's value
                // array changes on later notifications.
                status = status.clone();
                Log.d(TAG, "read status: %s", GsonProvider.getGson().toJson(status));

                isIndicatorCalled = true;
            }

            if (isControlCalled && isIndicatorCalled) {
                Log.d(TAG,"read status data.");

                setOverallProgress(40, "Getting settings...");

                Log.d(TAG, "callbackReadStatus - write status op to drive data out.");
                // Starts the asynchronous API fetch. The callback swap and the opcode rewrite
                // follow, so the indicator reply to that write is handled by
                // settingsWriteCallback.
                requestSettings(status);

                // wait for indicator data back
                setBeaconCommandResultCallback(settingsWriteCallback);

                byte[] b;
                if (mBeacon.supportsUnencryptedBLESettingsUpdate())
                    b = new byte[]{(byte)BCBeaconOpcode.BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS.getValue()};
                else
                    b = new byte[]{(byte)BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue()};

                if (!writeCharacteristicData(b, CH_UUID_CONTROL)) {
                    Log.d(TAG, "keep alive write status op fail.");
                    failedWithErrorDescription("Write status OP failed.");
                }
            }
        }
    };

    /**
     * Polls for the API result each time a control ack and an indicator result have both arrived.
     * For example, the indicator arrives while the code is MAX_VALUE, then the control ack
     * arrives. Both flags are set, so the opcode is rewritten and the flags are cleared. In a
     * later round the code is 0, so firstApiSuccess is set and the next ack starts the settings
     * write.
     */
    public ResultCallback settingsWriteCallback = new ResultCallback() {
        private boolean isControlCalled = false;
        private boolean isIndicatorCalled = false;
        private boolean firstApiSuccess = false;

        @Override
        public void onResult(Object results) {
            BluetoothGattCharacteristic chr = (BluetoothGattCharacteristic)results;

            // The command must still be in KEEP_ALIVE, which readStatusCallback sets. Any other
            // state fails the command.
            if (getState() != BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE) {
                getApiRequest().run();

                failedWithErrorDescription("Incorrect state.");

                setOverallProgress(0, "Fail: Incorrect state.");
                Log.d(TAG, "command state is %s", getState());
                return;
            }

            if (chr.getUuid().compareTo(CH_UUID_INDICATOR) == 0) {
                isIndicatorCalled = true;

                // lastError is read only on indicator results, so a failure set by the API is
                // reported at the next indicator notification.
                if (getLastError().getStatusCode() == 0) {
                    Log.d(TAG, "api returned with no error, go on writing settings sequence.");
                    firstApiSuccess = true;
                }
                else if (getLastError().getStatusCode() == Integer.MAX_VALUE) {
                    // initialized value, still waiting.
                }
                else{
                    Log.d(TAG, "error: api returned with error code :%d, %s",getLastError().getStatusCode(), getLastError().getMessage());
                    setOverallProgress(0, "Fail: API returned with error code.");
                    failedWithErrorDescription("API returned with error code :" + getLastError().getStatusCode() + " " + getLastError().getMessage());
                    return;
                }
            }
            else if (chr.getUuid().compareTo(CH_UUID_CONTROL) == 0) {
                Log.d(TAG,"date write on control.");

                isControlCalled = true;
            }

            Log.d(TAG, "isControlCalled && isIndicatorCalled:%s, %s ",isControlCalled, isIndicatorCalled);
            if (isControlCalled && isIndicatorCalled) {

                if (firstApiSuccess) {
                    Log.d(TAG, "writing settings.");
                    setOverallProgress(70, "Writing settings...");

                    // The branch must match the one requestSettings took: the plaintext path reads
                    // settingsBulk, the encrypted path reads iv, bulkData and mac.
                    if (mBeacon.supportsUnencryptedBLESettingsUpdate()) {
                        writeBulkStep();
                    } else {
                        writeIvStep();
                    }
                }
                else if (getLastError().getStatusCode() == Integer.MAX_VALUE) {
                    // waiting for initialized value.
                    // write status op again, indicator will notify the data
                    byte[] b;
                    // Pending case: rewrite the status opcode, then clear both flags so that only
                    // a fresh control ack plus indicator pair re-checks the API result.
                    if (mBeacon.supportsUnencryptedBLESettingsUpdate())
                        b = new byte[]{(byte)BCBeaconOpcode.BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS.getValue()};
                    else
                        b = new byte[]{(byte)BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue()};

                    if (!writeCharacteristicData(b, CH_UUID_CONTROL)) {
                        Log.d(TAG, "KAL write status op fail.");
                        failedWithErrorDescription("write status op fail.");
                        return;
                    }

                    // keep waiting for a successful result :
                    isIndicatorCalled = false;
                    isControlCalled = false;

                    Log.d(TAG, "callbackKeepAlive - write status op to drive data out 2. %s", chr.getUuid());


                }
            }
        }
    };



    /**
     * First step of the encrypted path. It writes the 16-byte iv from storeIv, and
     * BulkWriteCallback starts the encrypted packets when the beacon answers.
     */
    public void writeIvStep() {

        Log.d(TAG, "indicator notify disabled.");

        writeInitVector(iv);
        setBeaconCommandResultCallback(new BulkWriteCallback(SettingsUpdateCommand.this));
    }


    /**
     * Only step of the plaintext path. It sends settingsBulk in 18-byte packets, and
     * SettingsStringCallback handles the acks.
     */
    public void writeBulkStep() {
        writeBulkData(settingsBulk, 18);
        setBeaconCommandResultCallback(new SettingsStringCallback(SettingsUpdateCommand.this));
    }




    /**
     * Gets api request.
     *
     * @return the api request
     */
    protected GetObjectsOperation getApiRequest() {
        return apiRequest;
    }


    /**
     * Gets last error.
     *
     * @return the last error
     */
    protected BCError getLastError() {
        return lastError;
    }




    public void requestSettings(byte[] status) {
        // The status is Base64 without line breaks, then URI-encoded for the query. For example,
        // the single byte 0xFB becomes "+w==" and then "%2Bw%3D%3D".
        String statusStr = Uri.encode(Base64.encodeToString(status, Base64.NO_WRAP));

        // mBeacon must be a BCBeaconApi, or this cast throws ClassCastException.
        String path = String.format(Locale.US, "beacons/%s/versions/latest/settings?status=%s", ((BCBeaconApi)mBeacon).getBeaconID(), statusStr);
        Log.d(TAG, "api path:%s", path);
        getApiRequest().setEndpoint(path);
        getApiRequest().setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SETTINGS_WITH_STATUS);
        getApiRequest().execute(new OperationCallback() {
            @Override
            public void onOperationSuccess(BCOperation operation, Bundle result) {
                byte[] settings = result.getByteArray("ValteNorSDK_EXTRA_BEACON_SETTINGS_BYTES_ARRAY");

                // Beacons that support unencrypted updates accept any non-empty payload as
                // plaintext settings. Otherwise the payload must exceed 32 bytes: 16 bytes of IV,
                // then the encrypted body, then a 16-byte MAC. A 32-byte payload has no body and
                // falls to the error branch.
                if (settings != null && settings.length > 0 && mBeacon.supportsUnencryptedBLESettingsUpdate()) {
                    packetizeSettings(settings, 0, settings.length);
                    Log.d(TAG, String.format(Locale.US, "Unencrypted settings: %s", HexUtils.toSpacedHexString(settings)));
                    // The code is set to 0 only after the buffers are filled, because
                    // settingsWriteCallback starts writing once it sees 0.
                    getLastError().setStatusCode(0);
                    getLastError().setMessage("settings data:" + new String(settings));
                }
                else if (settings != null && settings.length > 32) {
                    // 0-16 = iv.
                    storeIv(settings, 0, 16);
                    // 16 - end - 16 .

                    packetizeBulk(settings, 16, settings.length -32);
                    // For a 64-byte payload: iv is bytes 0–15, the body is bytes 16–47 (32 bytes,
                    // two packets) and mac is bytes 48–63.
                    storeMac(settings, settings.length -16, 16);

                    Log.d(TAG, String.format(Locale.US, "settings: %s, iv: %s, bulk: %s, mac: %s", HexUtils.toSpacedHexString(settings), HexUtils.toSpacedHexString(getIv()), HexUtils.toSpacedHexString(getBulkData()), HexUtils.toSpacedHexString(getMac())));

                    getLastError().setStatusCode(0);
                    getLastError().setMessage("settings data:" + new String(settings));
                }
                else {
                    Log.d(TAG, "settings data is wrong length: %s", settings == null ? null : new String(settings));

                    // Any code other than 0 or MAX_VALUE makes settingsWriteCallback fail the
                    // command at its next indicator result.
                    getLastError().setStatusCode(-1);
                    getLastError().setMessage("settings data is wrong length.");
                }
            }

            @Override
            public void onOperationResult(BCOperation operation, Bundle result) {

            }

            @Override
            public void onOperationFailed(BCOperation operation, BCError error) {
                // Replaces the sentinel object with the API's error. Its code then decides the
                // outcome in settingsWriteCallback.
                lastError = error;
                Log.d(TAG, "status api error: %s %d", error.getMessage(), error.getStatusCode());
            }
        });
    }


    /**
     * System.arraycopy throws IndexOutOfBoundsException if offset plus length goes past the end of
     * settings.
     */
    public final void storeIv(byte[] settings, int offset, int length) {
        iv = new byte[length];
        System.arraycopy(settings, offset, iv, 0, length);
    }


    /**
     * Splits the encrypted body into 18-byte packets. Each packet holds the secure-bulk opcode,
     * the packet index as a byte and up to 16 data bytes.
     */
    public final void packetizeBulk(byte[] settings, int offset, int length) {
        int bulkSize = 16;

        // Rounds up, so a partial last chunk still gets a packet. For example, 40 bytes gives 2
        // full packets plus 1 packet for the remainder, so 3 packets.
        int packetCount = length / bulkSize;
        if (length % bulkSize != 0)
            packetCount ++;

        // New arrays are zero-filled, so a short last packet is padded with zeros. In the 40-byte
        // case, the third packet carries 8 data bytes followed by 8 zeros.
        bulkData = new byte[18 * packetCount];

        for (int i = 0; i < packetCount; i++) {
            int currentOffset = i * bulkSize;
            int currentSize = Math.min(bulkSize, length - currentOffset);

            int packetOffset = i * 18;
            // The (byte) cast keeps only the low 8 bits of the index.
            bulkData[packetOffset] = (byte)BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_BULK_DATA.getValue();
            bulkData[packetOffset + 1] = (byte)i;
            System.arraycopy(settings, currentOffset + offset, bulkData, packetOffset + 2, currentSize);
        }
    }


    /**
     * Same 18-byte layout as packetizeBulk but with the settings-string opcode. The data comes
     * from the plaintext payload.
     */
    public final void packetizeSettings(byte[] settings, int offset, int length) {
        int bulkSize = 16;

        int packetCount = length / bulkSize;
        if (length % bulkSize != 0)
            packetCount ++;

        settingsBulk = new byte[18 * packetCount];
        // Resetting packetIndex here makes SettingsStringCallback count from 0 for this payload.
        packetIndex = 0;

        for (int i = 0; i < packetCount; i++) {
            int currentOffset = i * bulkSize;
            int currentSize = Math.min(bulkSize, length - currentOffset);

            int packetOffset = i * 18;
            settingsBulk[packetOffset] = (byte)BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_SETTINGS_STRING_BULK.getValue();
            settingsBulk[packetOffset + 1] = (byte)i;
            System.arraycopy(settings, currentOffset + offset, settingsBulk, packetOffset + 2, currentSize);
        }
    }


    public final void storeMac(byte[] settings, int offset, int length) {
        mac = new byte[length];
        System.arraycopy(settings, offset, mac, 0, length);
    }





    /**
     * Gets iv.
     *
     * @return the iv
     */
    protected byte[] getIv() {
        return iv;
    }

    /**
     * Gets bulk data.
     *
     * @return the bulk data
     */
    protected byte[] getBulkData() {
        return bulkData;
    }

    /**
     * Gets mac.
     *
     * @return the mac
     */
    protected byte[] getMac() {
        return mac;
    }

    /**
     * Sets last error.
     *
     * @param lastError the last error
     */
    protected void setLastError(BCError lastError) {
        this.lastError = lastError;
    }

    /**
     * The 16-byte beacon response is sent to the API as proof of the update; beaconCallback
     * receives the outcome.
     */
    public final void confirmUpdate(byte[] status) {
        // Sets progress to 90. beaconCallback receives the outcome of the API confirmation.
        setOverallProgress(90, "Confirming...");
        ((BCBeaconApi)mBeacon).confirmBeaconUpdateWithStatusData(status, beaconCallback);
    }



    protected int getPacketIndex() {
        return packetIndex;
    }

    protected int nextPacketIndex() {
        // Returns the value before the increment. Callers use the call only for the increment.
        return packetIndex++;
    }

}
