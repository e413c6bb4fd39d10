/*
 * Runs a beacon firmware update over BLE as a chain of result callbacks, where each step installs
 * the next handler with setBeaconCommandResultCallback. The chain is connect, log in, write a
 * status opcode to the control characteristic, collect the status reply from the indicator, and
 * then loop on keep-alive writes until the server work tracked in lastError succeeds or fails.
 * Subclasses supply the download, firmware and settings writing through the abstract hooks, and
 * read shared state such as statusData, firmwareBytes, iv, mac and bulkData. The update is
 * confirmed either by the legacy server confirm call or by polling advertisement data once a
 * second, and both paths end in refreshBeacon and then finish().
 */
package app.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.util.Base64;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconApi;
import com.valtenor.sdk.BCBeaconCallback;
import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCBeaconInsights;
import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCBeaconLoudness;
import com.valtenor.sdk.BCBeaconMode;
import com.valtenor.sdk.BCBeaconRegion;
import com.valtenor.sdk.BCBeaconUpdates;
import com.valtenor.sdk.BCBeaconVersion;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.BCOperation;
import com.valtenor.sdk.BCOperation.BCOperationType;
import com.valtenor.sdk.BCTargetSpeed;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Requires API level 18, where the BluetoothGatt classes this command handles are available.
 */
@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BeaconFirmwareUpdateCommand extends BCBeaconCommand {
    
    /**
     * Drives pollStatus once a second; it is null when no polling was started, and it is cancelled
     * and set to null on failure.
     */
    public Timer statusTimer;
    
    /**
     * Holds the raw status bytes from the indicator, Base64-encoded without line breaks, and is
     * sent to the server by requestFutureSettings.
     */
    public String statusData;

    public BeaconFirmwareUpdateCommand(BCBeaconInternal beacon, String description) {
    	super(beacon, description);
    	this.retryCount = 0;
    }
    
    /**
     * Clears both buffers and stops any polling timer before the base class marks the command
     * failed, so no timer tick or half-filled buffer outlives the failure.
     */
    @Override
    public void failedWithErrorDescription(String desc) {
        firmwareBuffer.clear();
        settingsBuffer.clear();
        
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
        super.failedWithErrorDescription(desc);
    }
    
    // ------------------------------------------------- //
    // ---- contract to subclasses ---- //
    
    public String firmwareVersion = "latest";
    
    /**
     * The default "latest" is used both in the future-settings request and in the legacy confirm
     * endpoint path, so any other version must be set before those steps run.
     */
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
    
    /**
     * Called once, after both the control write event and the indicator value have arrived, when
     * statusData is already set.
     */
    public abstract void onStatusRead();
    
    /**
     * Called after the download has stored headerLength and firmwareBytes on this command.
     */
    public abstract void onFirmwareReady();
    
    /**
     * When true, writeStatusCallback fails at once on a beacon without an indicator
     * characteristic.
     */
    public abstract boolean needsIndicator();
    
    /**
     * The connect result is routed to loginCallback, which is why connected() is empty.
     */
    @Override
	public void prepareForConnection() {
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        setOverallProgress(1, "Connecting...");
        connect();
        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "start connecting");
        setBeaconCommandResultCallback(loginCallback);
    }
    
    @Override
	public void connected() {
        // continued in loginCallback
    };

    /**
     * Long transfer states (CONNECTED, KEEP_ALIVE, WRITE_FIRMWARE) time out 450000 ms (7.5 min)
     * after the last state change, CONNECTING and DISCONNECTING after 10000 ms, and all others use
     * the base rule. For example, 12 s spent in CONNECTING has timed out, while 12 s in KEEP_ALIVE
     * leaves 438 s.
     */
    @Override
    public boolean timeoutForOperationState() {
        // long-running transfer states get a longer timeout
        if (getState() != BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED
                && getState() != BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE
                && getState() != BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE) {
            if (getState() != BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING
                    && getState() != BCBeaconCommandState.BC_BEACON_COMMAND_STATE_DISCONNECTING) {
                return super.timeoutForOperationState();
            }
            return System.currentTimeMillis() - getStateChangedAt().getTime() > 10000L;
        }
        return System.currentTimeMillis() - getStateChangedAt().getTime() > 450000L;
    }

    /**
     * Runs when the connection completes, marks the command CONNECTED and logs in, with
     * writeStatusCallback as the continuation.
     */
    public BCBeaconCommand.ResultCallback loginCallback = new BCBeaconCommand.ResultCallback() {
        @Override
        public void onResult(Object args) {
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
            setOverallProgress(5, "Logging in...");
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "start logging in");
            login(writeStatusCallback);
        }
    };

    /**
     * First step after login: it asks the beacon for its status, and readStatusCallback then
     * receives the write confirmation and the indicator reply.
     */
    public BCBeaconCommand.ResultCallback writeStatusCallback = new BCBeaconCommand.ResultCallback() {

        @Override
        public void onResult(Object args) {
        	
        	if (needsIndicator() && !hasIndicator()) {
        		failedWithErrorDescription("Firmware update needs indicator characteristic.");
        		return; // cannot start firmware update without indicator!!
        	}
	        	
            byte[] bytes;
            // The opcode depends on whether the beacon accepts unencrypted settings updates; the
            // same choice is repeated wherever the status opcode is rewritten.
            if (mBeacon.supportsUnencryptedBLESettingsUpdate()) {
                bytes = new byte[1];
                bytes[0] = (byte)BCBeaconOpcode.BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS.getValue();
            } else {
                bytes = new byte[1];
                bytes[0] = (byte)BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue();
            }

            boolean canWrite = writeCharacteristicData(bytes, CH_UUID_CONTROL);
            if (! canWrite) {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "write status op fail.");
                failedWithErrorDescription("Write status OP failed.");
                return;
            }
            setBeaconCommandResultCallback(readStatusCallback);
            setOverallProgress(30, "Reading status...");
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "start reading status");
        }
    };
    
    /**
     * Waits for two events in either order, the control write and the indicator value. The flags
     * live in this instance and are not reset, so both must have been seen before the hand-off
     * runs.
     */
    public BCBeaconCommand.ResultCallback readStatusCallback = new BCBeaconCommand.ResultCallback() {
        private boolean controlReceived = false;
        private boolean indicatorReceived = false;

        @Override
        public void onResult(Object o) {
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic)o;
            if (ch.getUuid().compareTo(CH_UUID_CONTROL) == 0) {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "callbackReadStatus - uuid control called back, waiting for indicator.");
                controlReceived = true;
            } else if (ch.getUuid().compareTo(CH_UUID_INDICATOR) == 0) {
                // Entering KEEP_ALIVE gives the long timeout, and keepAliveCallback rejects any
                // event outside this state.
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE);
                // Copies the value so the stored status does not depend on the characteristic's
                // own buffer.
                byte[] data = (byte[])ch.getValue().clone();
                statusData = Base64.encodeToString(data, Base64.NO_WRAP);
                indicatorReceived = true;
            }

            // Hands off to the subclass, switches to keepAliveCallback, then writes the status
            // opcode again so the beacon keeps producing events that drive the keep-alive loop.
            if (controlReceived && indicatorReceived) {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "read status data.");
                setOverallProgress(40, "Downloading firmware...");
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "callbackReadStatus - write status op to drive data out.");
                onStatusRead();
                setBeaconCommandResultCallback(keepAliveCallback);

                byte[] bytes;
                if (mBeacon.supportsUnencryptedBLESettingsUpdate()) {
                    bytes = new byte[1];
                    bytes[0] = (byte)BCBeaconOpcode.BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS.getValue();
                } else {
                    bytes = new byte[1];
                    bytes[0] = (byte)BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue();
                }
                boolean canWrite = writeCharacteristicData(bytes, CH_UUID_CONTROL);
                if (!canWrite) {
                    BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "keep alive write status op fail.");
                    failedWithErrorDescription("Write status OP failed.");
                    return;
                }
            }
        }
    };

    /**
     * Keep-alive loop. Each round needs one control event and one indicator event. lastError's
     * code works as a three-way signal: Integer.MAX_VALUE means the server work is still pending
     * (the initial value), 0 means success, and anything else is an error.
     */
    public BCBeaconCommand.ResultCallback keepAliveCallback = new BCBeaconCommand.ResultCallback() {
        private boolean apiReturnedOk = false;
        private boolean controlWritten = false;
        private boolean indicatorWritten = false;

        @Override
        public void onResult(Object o) {
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) o;
            //check if fails
            if (getState() != BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE) {
            	firmwareBuffer.clear();
            	settingsBuffer.clear();
                failedWithErrorDescription("Incorrect state.");
                setOverallProgress(0, "Fail: incorrect state.");
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "command state is %s", getState());
                return;
            }

            // The server result is checked only on indicator events. A 0 is remembered in
            // apiReturnedOk, a real error code fails at once, and MAX_VALUE keeps the loop
            // waiting.
            if (ch.getUuid().compareTo(CH_UUID_INDICATOR) == 0) {
            	indicatorWritten = true;
            	if (lastError.getStatusCode() == 0) {
                    BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "api returned with no error, go on writing fw and settings sequence.");
                    apiReturnedOk = true;
                } else if (lastError.getStatusCode() != Integer.MAX_VALUE) {
                    BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "error: api returned with error code :%d %s", lastError.getStatusCode(), lastError.getMessage());
                    setOverallProgress(0, "FAIL: API returned with error code.");
                    failedWithErrorDescription("API returned with error code: " + lastError.getStatusCode() + " " + lastError.getMessage() + ".");
                    return;
                }
            } else if (ch.getUuid().compareTo(CH_UUID_CONTROL) == 0) {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "data write on control.");
                controlWritten = true;
            }

            // With both events in: if the server work succeeded, the firmware write starts. If it
            // is still pending, the opcode is rewritten and both flags are reset, so the next pair
            // of events starts a new round. Rounds repeat until the code changes or the 450 s
            // state timeout hits.
            if (controlWritten && indicatorWritten) {
                if (apiReturnedOk) { 
                    BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "writing firmwares.");
                    setOverallProgress(70, "Firmware downloaded.");
                    writeFirmware();
                }
                else if (lastError.getStatusCode() == Integer.MAX_VALUE) {
	                byte[] bytes;
	                if (mBeacon.supportsUnencryptedBLESettingsUpdate()) {
	                    bytes = new byte[1];
	                    bytes[0] = (byte)BCBeaconOpcode.BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS.getValue();
	                } else {
	                    bytes = new byte[1];
	                    bytes[0] = (byte)BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue();
	                }
	
	                boolean canWrite = writeCharacteristicData(bytes, CH_UUID_CONTROL);
	                if (! canWrite) {
	                    BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "KAL write status op fail.");
	                    failedWithErrorDescription("Write status op fail.");
	                    return;
	                }
	                indicatorWritten = false;
	                controlWritten = false;
	                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "callbackKeepAlive - write status op to drive data out 2. %s", ch.getUuid());
	            }
            }
        }
    };

    /**
     * One listener serves every server operation and branches on the operation type. Late results,
     * other than the confirm, that arrive after the command finished or failed are dropped, and
     * lastError is set to -1.
     */
    public OperationCallback operationDidGetLatestFirmwareListener = new OperationCallback() {
        @Override
        public void onOperationSuccess(BCOperation operation, Bundle results) {
            if (operation.getType() != BCOperationType.BC_OPERATION_TYPE_FIRMWARE_CONFIRM) {
                if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED || getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED) {
                    BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "onDidGetFirmware called back when command has finished.");
                    lastError.setStatusCode(-1);
                    lastError.setMessage("command has finished.");
                    return;
                }
            }
            if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE ||
                    operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE) {
                // Stores the header length and raw firmware bytes on the command before
                // onFirmwareReady, so the subclass can read them there.
                int headerLength = results.getInt("ValteNorSDK_EXTRA_FIRMWARE_HEADER_LEN");
                byte[] firmwareBytes = results.getByteArray("ValteNorSDK_EXTRA_FIRMWARE_HEX_BYTES_ARRAY");
                BeaconFirmwareUpdateCommand.this.headerLength = headerLength;
                BeaconFirmwareUpdateCommand.this.firmwareBytes = firmwareBytes;
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "%d bytes have been downloaded. header length %d", firmwareBytes.length, headerLength);
                setOverallProgress(50, "Firmware downloading done.");
                onFirmwareReady();
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_FIRMWARE_CONFIRM) {
            	// A successful confirm only refreshes the beacon; onDidRefreshBeacon then finishes
            	// the command.
            	BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "firmware confirm: %s", results.get("ValteNorSDK_JSON_DATA")); // json
            	((BCBeaconApi) mBeacon).refreshBeacon(beaconCallback);
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_FUTURE_SETTINGS) {
                // Expects JSON with a Base64 string under "settings". On a parse error,
                // futureSettingsValid records the failure, while the status code 0 still ends the
                // keep-alive wait.
                try {
                    String extra = results.getString("ValteNorSDK_JSON_DATA");
                    JsonObject jobj = new JsonParser().parse(extra).getAsJsonObject();
                    String settings = jobj.get("settings").getAsString();
                    parseFutureSettings(settings);
                } catch (Exception e) {
                    BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "fail to get future settings. %s", e);
                    futureSettingsValid = false;
                    lastError.setStatusCode(0);
                }
            }
        }

        @Override
        public void onOperationResult(BCOperation operation, Bundle results) {
        }

        @Override
        public void onOperationFailed(BCOperation operation, BCError error) {
            // The error is copied into lastError first, so keep-alive code that reads it sees the
            // server's code and message.
            lastError.setStatusCode(error.getStatusCode());
            lastError.setMessage(error.getMessage());
            if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_FIRMWARE_CONFIRM) {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "firmware confirm api fails: %s %d", error.getMessage(), error.getStatusCode());
                failedWithErrorDescription("Firmware confirm API failed: " + error.getMessage() + ".");
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE ||
                    operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE) {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "hex fw api error: %s %d", error.getMessage(), error.getStatusCode());
                failedWithErrorDescription("Firmware download failed: " + error.getMessage() + ".");
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_FUTURE_SETTINGS) {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "get future settings error: %s %d", error.getMessage(), error.getStatusCode());
                failedWithErrorDescription("Future settings download failed: " + error.getMessage() + ".");
            } else {
                failedWithErrorDescription(error.getMessage() + ".");
            }
        }
    };

    /**
     * Only the confirm, refresh, latest-beacon and failure callbacks act; the rest are empty.
     */
    public BCBeaconCallback beaconCallback = new BCBeaconCallback() {
        public void onDidGetBeaconVersion(BCBeaconVersion beaconVersion) {
        }

        // Non-legacy path: a confirmed status leads to a refresh, and the refresh completes the
        // command.
        public void onDidConfirmBeaconVersion() {
        	((BCBeaconApi) mBeacon).refreshBeacon(beaconCallback);
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "update comfirmed");
        }

        // Any failure reported by the beacon API ends the command with the API's message.
        public void onDidFailWithError(BCError error) {
            failedWithErrorDescription("BeaconAPI callback failed: " + error.getMessage() + ".");
        }

        public void onDidGetBeaconModes(BCBeaconMode[] beaconModes) {
        }

        public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] beaconLoudnesses) {
        }

        public void onDidGetBeaconRegions(BCBeaconRegion[] beaconRegions) {
        }

        public void onDidUpdateBeacon() {
        }

        public void onDidUpdateMeasurementData(BCBeacon bcBeacon) {
        }

        public void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds) {
        }

        public void onDidGetLatestBeaconVersion(BCBeaconVersion beaconVersionResponse) {
        }
        
		@Override
		public void onDidGetLatestBeacon(BCBeacon msg) {
			// For example, beacon ID X with version "latest" gives
			// "beacons/X/firmware/latest/confirm". It is posted with an empty JSON body, and the
			// result returns to the shared listener as FIRMWARE_CONFIRM.
			String endpoint = "beacons/" + msg.getBeaconID() + "/firmware/" + firmwareVersion + "/confirm";
		    
		    BeaconOperation operation = new BeaconOperation();
		    operation.setType(BCOperationType.BC_OPERATION_TYPE_FIRMWARE_CONFIRM);
		    operation.setEndpoint(endpoint);
		    
		    JSONObject json = new JSONObject();
		    operation.setBody(json);
		    
		    operation.execute(operationDidGetLatestFirmwareListener);
		}

		// Last step of both confirm paths.
		@Override
		public void onDidRefreshBeacon() {
			finish();
			BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "refresh beacon done");
			}

		@Override
		public void onDidLoadBeaconInsights(BCBeaconInsights beaconInsights) {
		}
    };

    /**
     * Expects the decoded data laid out as a 16-byte iv, the bulk payload, then a 16-byte mac, so
     * more than 32 bytes are needed for a non-empty payload. For example, 80 bytes give iv 0–15,
     * payload 16–63 (48 bytes) and mac 64–79. Every outcome sets lastError's code, which ends the
     * keep-alive wait.
     */
    public void parseFutureSettings(String settingsStr) {
    	if (settingsStr == null || settingsStr.isEmpty()) {
        	futureSettingsValid = false;
        	lastError.setStatusCode(-1);
        	lastError.setMessage("futue settings is null.");
        	return;
    	}
        byte[] data = Base64.decode(settingsStr, Base64.NO_WRAP);
        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "parseFutureSettings, len: %d", data.length);
        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "parseFutureSettings, base64: %s", settingsStr);
        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "parseFutureSettings, data: %s", HexUtils.toSpacedHexString(data));
        if (data.length > 32) {
        	BeaconFirmwareUpdateCommand.this.iv = new byte[16];
            System.arraycopy(data, 0, BeaconFirmwareUpdateCommand.this.iv, 0, 16);
            
            BeaconFirmwareUpdateCommand.this.buildBulkData(data, 16, data.length - 32);
            
            BeaconFirmwareUpdateCommand.this.mac = new byte[16];
            System.arraycopy(data, data.length - 16, BeaconFirmwareUpdateCommand.this.mac, 0, 16);
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "iv: %s", HexUtils.toSpacedHexString(BeaconFirmwareUpdateCommand.this.iv));
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "bulkData: %s", HexUtils.toSpacedHexString(BeaconFirmwareUpdateCommand.this.bulkData));
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "mac: %s", HexUtils.toSpacedHexString(BeaconFirmwareUpdateCommand.this.mac));
            
            lastError.setStatusCode(0);
            BeaconFirmwareUpdateCommand.this.futureSettingsValid = true;
        } else {
        	lastError.setStatusCode(-1);
        	lastError.setMessage("Settings Data is wrong length " + data.length);
        	futureSettingsValid = false;
        }
    }
    
    /**
     * Needs statusData from the status read. The answer arrives in the shared listener as
     * GET_FUTURE_SETTINGS and is handed to parseFutureSettings.
     */
    public void requestFutureSettings() {
        setOverallProgress(55, "Downloading settings...");
        ((BCBeaconUpdates)mBeacon).downloadFutureSettings(firmwareVersion, statusData, operationDidGetLatestFirmwareListener);
    }

    public abstract void writeFirmware();
    public abstract void writeSettings();
    
    /**
     * Starts the legacy chain: getLatestBeacon, then onDidGetLatestBeacon posts the confirm, then
     * a refresh, then finish.
     */
    public void confirmFirmwareLegacy() {
        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "Confirm firmware update legacy.");
        setOverallProgress(98, "Confirming...");
    	((BCBeaconApi) mBeacon).getLatestBeacon(beaconCallback);
    };
    
    /**
     * java.util.Timer runs pollStatus on its own thread, first after 1 s and then every 1 s.
     * Because the count is reset here and checked before each increment, polls with counts 0 to 90
     * run and the 92nd tick fails the command, about 92 s after start.
     */
    public void startStatusPolling() {
		statusTimer = new Timer("repeatCheckingStatus");
		statusPollCount = 0;
		statusTimer.scheduleAtFixedRate(new TimerTask() {
		    @Override
		    public void run() {
		        pollStatus();
		    }
		}, 1000L, 1000L);
    };
    
    public int statusPollCount;

    /**
     * Reads the encrypted status from the latest cached advertisement data. While the value is
     * still null the timer keeps polling; once a hex string appears, polling stops and the decoded
     * bytes go to the server for confirmation.
     */
    public void pollStatus() {
    	ArrayList<String> keys = new ArrayList<String>();
        keys.add("BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY");
        BCBeaconUpdates beacon = ServiceLocator.getInstance().getBeaconCache().findCachedBeacon(mBeacon);
        if (beacon == null && statusTimer != null) {
        	statusTimer.cancel();
        	statusTimer = null;
        	failedWithErrorDescription("Cached beacon is null.");
        	return;
    	} else if (statusPollCount > 90) {
    		failedWithErrorDescription("Timed out waiting for status.");
    		return;
    	}
    	statusPollCount++;

        String code = beacon.getStringFromLatestAdDataForKey("BC_AD_DATA_ENCRYPTED_STATUS_KEY", keys);

        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "check status: %s", code);

        if (code != null) {
        	BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "check status: %s %s", code, Base64.encodeToString(HexUtils.fromHexString(code), Base64.NO_WRAP));
            // Cancelling before confirming stops later ticks from sending the status again.
            statusTimer.cancel();
            byte[] statusData = getDataFromHexString(code);
            confirmWithStatusData(statusData);
        }
    }

    /**
     * The server's answer comes back to beaconCallback: onDidConfirmBeaconVersion refreshes, and
     * the refresh finishes the command.
     */
    public void confirmWithStatusData(byte[] statusData) {
        setOverallProgress(98, "Confirming...");
        ((BCBeaconApi) mBeacon).confirmBeaconUpdateWithStatusData(statusData, beaconCallback);
    }

	/**
	 * Both buffers are cleared whenever the command fails.
	 */
	public FirmwareBuffer firmwareBuffer = new FirmwareBuffer();
	public FirmwareBuffer settingsBuffer = new FirmwareBuffer();
	/**
	 * Integer.MAX_VALUE marks "no server result yet" for the keep-alive loop; 0 and the other
	 * codes are set by the listener and parseFutureSettings.
	 */
	public BCError lastError = new BCError(Integer.MAX_VALUE, "init");
    /**
     * Starts true and is set to false only when fetching or parsing the future settings fails.
     */
    public boolean futureSettingsValid = true;

    /**
     * Both are filled from the download result just before onFirmwareReady.
     */
    public int headerLength;
    public byte[] firmwareBytes;

    /**
     * The iv, mac and bulkData are filled only by a successful parseFutureSettings.
     */
    public byte[] iv;
    public byte[] mac;
    public byte[] bulkData;

    /**
     * Turns on indicator events and routes the next results to FirmwareInitCallback for this
     * command.
     */
    public void startIndicatorWait() {
        enableIndicator(true);
        setBeaconCommandResultCallback(new FirmwareInitCallback(this));
    }

    public int pendingCount;

	/**
	 * Packs j bytes starting at encstart[i] into 18-byte frames: the bulk-data opcode, the block
	 * index as its low 8 bits, then 16 data bytes. For example, j=40 gives 3 blocks and 54 bytes
	 * in all, with frame 2 at offset 36 holding bytes i+32 to i+39 and its last 8 bytes left at
	 * Java's default of zero.
	 */
	public final void buildBulkData(byte[] encstart, int i, int j) {
	    final int blockSize = 16;
	    int blocks = j / blockSize;
	    if (j % blockSize != 0) {
	        blocks++;
	    }
	    BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "getBulkData blocks:%d", blocks);
	    int allBytes = blocks * (blockSize + 2);
	    this.bulkData = new byte[allBytes];
	    for (int n = 0; n < blocks; n++) {
	        int remain = j - n * blockSize;
	        int read = Math.min(blockSize, remain);
	        int offset = n * (blockSize + 2);
	        bulkData[offset] = (byte)BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_BULK_DATA.getValue();
	        bulkData[offset + 1] = (byte)n;
	        System.arraycopy(encstart, i + n * blockSize, bulkData, offset + 2, read);
	    }
	}
}
