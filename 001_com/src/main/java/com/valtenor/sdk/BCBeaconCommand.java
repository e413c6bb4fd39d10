/*
 * Drives one Bluetooth LE session with a beacon: connection state and timeouts, the login
 * handshake, and the framing of opcode, settings and stream data written to GATT characteristics.
 * A manager supplied through registerBeaconCommandManagerCallback provides the peripheral, GATT
 * handle and service, and is told when the command finishes or fails. Each GATT call is posted to
 * the main looper, and its completion is expected to come back through success(), which hands the
 * data to whichever ResultCallback is current in mCommandResultCallback. Login is a chain of such
 * callbacks, each step installing the next, so the order of setBeaconCommandResultCallback calls
 * is the protocol's order. Shared mutable fields (the bulk write cursor, milkData, statusData, the
 * pending login callback) hold the progress between those asynchronous steps.
 */
package com.valtenor.sdk;

import app.beacon.ServiceLocator;
import app.beacon.CommandPeripheral;
import app.beacon.GetObjectsOperation;
import app.beacon.GsonProvider;
import app.beacon.HexUtils;
import app.beacon.OperationCallback;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BCBeaconCommand
{

	public static final String TAG = "BCBeaconCommand";
	/**
	 * Ready-state limit used by timeoutForOperationState; it is also the default for every state
	 * without its own limit.
	 */
	public static final long BC_MAX_READY_TIME_INTERVAL_IN_MILLISECONDS = 30000L;

	public static final long BC_MAX_ALLOWED_CONNECTING_TIME_INTERVAL_IN_MILLISECONDS = 30000L;

	/**
	 * 360000 ms is six minutes.
	 */
	public static final long BC_MAX_ALLOWED_FIRMWARE_UPDATE_CONNECTED_TIME_INTERVAL_IN_MILLISECONDS = 360000L;

	public static final long BC_DEFAULT_MAX_ALLOWED_COMMAND_STATE_TIME_INTERVAL_IN_MILLISECONDS = BC_MAX_READY_TIME_INTERVAL_IN_MILLISECONDS;

	public static final UUID CH_UUID_INDICATOR = UUID.fromString("EB459771-C9D6-4841-8748-DF477740AC0B");

	public static final UUID CH_UUID_WATER = UUID.fromString("9993F233-AC1E-4139-84C2-62DB29EA081C");

	public static final UUID CH_UUID_MILK = UUID.fromString("233E302C-8BD5-42C7-9868-2F8D67555051");

	public static final UUID CH_UUID_CONTROL = UUID.fromString("67A29537-CA4A-4536-ABEC-8B5C0A5B425B");

	// Gravy channel
	public static final UUID CH_UUID_GRAVY = UUID.fromString("fc2bfb4c-bc72-4382-8dfc-91fe7d05c335");
	
	/**
	 * Standard Bluetooth client characteristic configuration descriptor; enableIndicator writes
	 * the indication enable or disable value into it.
	 */
	public static final UUID DESCRIPTOR_UUID_INDICATOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Block sizes below are byte counts per characteristic write; the 17-byte sizes are one opcode
	 * byte plus one CHUNK_SIZE payload, and the 18-byte sizes fit one two-byte header plus one
	 * CHUNK_SIZE chunk from getBulkDataBlocks.
	 */
	public static final int BULK_WRITE_FW_BLOCK_SIZE = 98;
	
	public static final int BULK_WRITE_DATA_BLOCK_SIZE = 18;

	public static final int SETTINGS_STR_WRITE_DATA_BLOCK_SIZE = 18;

	public static final int MAC_WRITE_DATA_BLOCK_SIZE = 17;

	/**
	 * Used by writeInitVector to size its frame: opcode byte plus 16 payload bytes.
	 */
	public static final int INIT_VECTORE_WRItE_DATA_BLOCK_SIZE = 17;
	
 	/**
 	 * Payload bytes per frame in getBulkDataBlocks, writeInitVector and writeMACData.
 	 */
 	public static final int CHUNK_SIZE = 16;

	public int mfirmwareBlockSize = 96;

	/**
	 * mValue is the byte sent first on the control characteristic; pairs such as SETTINGS_BULK and
	 * SETTINGS_STRING_BULK share one wire value, so reverse lookup by value cannot tell them
	 * apart.
	 */
	public static enum BCBeaconOpcode
	{
		BC_BEACON_OPCODE_ERASE_BLOCK_0("Erase Block 0", 0),
		BC_BEACON_OPCODE_ERASE_BLOCK_1("Erase Block 1", 1),
		BC_BEACON_OPCODE_ERASE_POINTER("Erase Pointer", 2),
		BC_BEACON_OPCODE_GO_DFU("Go DFU", 3),
		BC_BEACON_OPCODE_POWER_ON("Power On", 4),

		BC_BEACON_OPCODE_RESTART("Restart", 11),
		BC_BEACON_OPCODE_RESET("Reset", 12),
		BC_BEACON_OPCODE_WRITE_VERSION_LINE_1("Write Version Line 1", 13),
		BC_BEACON_OPCODE_WRITE_VERSION_LINE_2("Write Version Line 2", 14),
		BC_BEACON_OPCODE_WRITE_VERSION_LINE_3("Write Version Line 3", 15),
		BC_BEACON_OPCODE_GO_SECURE_MODE("Go Secure Mode", 16),

		BC_BEACON_OPCODE_GO_IBEACON_MODE("Go iBeacon Mode", 17),
		BC_BEACON_OPCODE_GO_IBEACON_PLUS_SECURE_MODE("Go iBeacon+Secure Mode", 18),
		BC_BEACON_OPCODE_REQUEST_DATA("Request Data", 19),
		BC_BEACON_OPCODE_RESPONSE_DATA("Response Data", 20),
		BC_BEACON_OPCODE_SECURE_SETTINGS_INITIALIZATION_VECTOR("Secure Settings Initialization Vector", 21),

		BC_BEACON_OPCODE_SECURE_SETTINGS_BULK_DATA("Secure Settings Bulk Data", 22),
		BC_BEACON_OPCODE_SECURE_SETTINGS_MAC("Secure Settings MAC", 23),
		BC_BEACON_OPCODE_SETTINGS_BULK("Settings Bulk", 24),
		BC_BEACON_OPCODE_SETTINGS_STRING_BULK("Settings String", 24),
		BC_BEACON_OPCODE_SETTINGS_BULK_END("Settings Bulk End", 25),

		BC_BEACON_OPCODE_SETTINGS_STRING_END("Settings String End", 25),
		BC_BEACON_OPCODE_PREPARE_FUTURE_SETTINGS_UPDATE("Prepare Future Settings Update", 26),
		BC_BEACON_OPCODE_PREPARE_OTA("Prepare OTA", 27),
		BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS("Get Unencrypted Status", 28),
		BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS("Get encrypted Status", 29),
		BC_BEACON_OPCODE_BIM_ERASE("Erase BIM", 30),
		BC_BEACON_OPCODE_OTA_HEADER_WRITE("OTA header write", 31),
		BC_BEACON_OPCODE_GET_CHALLENGE("Get challenge", 32);

		public String mDisplayName;
		public int mValue;

		private BCBeaconOpcode(final String displayName, final int value)
		{
			mDisplayName = displayName;
			mValue = value;
		}

		public String getDisplayName()
		{
			return mDisplayName;
		}

		public int getValue()
		{
			return mValue;
		}

	}

	public static enum BCBeaconCommandState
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

		BC_BEACON_COMMAND_STATE_CONTINUE_BLOCK_DATA("continue block data", 15),

		BC_BEACON_COMMAND_STATE_ENABLE_INDICATOR("enable indicator", 16),

		BC_BEACON_COMMAND_STATE_LOGIN_READ_STATUS("login read status", 17),
		BC_BEACON_COMMAND_STATE_LOGIN_READ_STATUS_INDICATOR("login read status indicator", 18),
		BC_BEACON_COMMAND_STATE_GET_MILK_FROM_API("get milk from api", 19),
		BC_BEACON_COMMAND_STATE_KEEP_ALIVE("keep alive", 20),
		BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE("write fw", 21),
		BC_BEACON_COMMAND_STATE_WAITING_FOR_STATUS("waiting for status", 22),
		;

		public String mDisplayName;
		public int mValue;

		private BCBeaconCommandState(final String displayName, final int value)
		{
			mDisplayName = displayName;
			mValue = value;
		}

		public String getDisplayName()
		{
			return mDisplayName;
		}

		public int getValue()
		{
			return mValue;
		}

	}

	/** Response values reported on the indicator characteristic */
	public static enum BCBeaconIndicatorResponse
	{
		LOGIN_RESULT_UNKNOWN(0x00),
		LOGIN_RESULT_SUCCESS(0x01),
		LOGIN_RESULT_FAILED(0x02),
		LOGIN_RESULT_DISABLED(0x03),
		SETTINGS_FORMAT_ERROR(0x04),
		OTA_RETRANS_REQ(0x0101),
		PACKET_SIZE_UPDATE(0x0102),
		OTA_ALIGN_ERROR(0x103),
		;

		public int mValue;

		private BCBeaconIndicatorResponse(final int value)
		{
			mValue = value;
		}

		public int getValue()
		{
			return mValue;
		}

		/**
		 * Only 0x01 to 0x04 map to named results; every other code, including the 0x01xx values
		 * declared above, comes back as LOGIN_RESULT_UNKNOWN.
		 */
		public static BCBeaconIndicatorResponse getType(final int type)
		{
			switch (type)
			{
				case 0x01: // Login Result Success
					return LOGIN_RESULT_SUCCESS;
				case 0x02: // Login Result Failed
					return LOGIN_RESULT_FAILED;
				case 0x03: // Login Result Disabled
					return LOGIN_RESULT_DISABLED;
				case 0x04: // Settings Format Error
					return SETTINGS_FORMAT_ERROR;
				default:
					return LOGIN_RESULT_UNKNOWN; // 0x00 Unknown
			}
		}
	}

	/**
	 * Receives the object passed to success(), which the login steps below treat as either a
	 * BluetoothGattDescriptor or a BluetoothGattCharacteristic.
	 */
	public static interface ResultCallback
	{
		public void onResult(Object obj);
	}

	/**
	 * Only stored and reported by this class; nothing here changes behaviour based on it.
	 */
	public boolean mImmediateCommand = false;
	public int retryCount;
	public BCBeaconInternal mBeacon;
	public String mPeripheralIdentifier;
	/**
	 * mState and mStateChangedAt together drive timeoutForOperationState; only setState updates
	 * the timestamp, so direct assignments to mState keep the previous timer running.
	 */
	public BCBeaconCommandState mState;
	public Date mStateChangedAt;
	public BluetoothDevice mPeripheral;
	public BCBeaconCommandCallback mBeaconCommandCallback;
	public CommandPeripheral mBeaconCommandManagerCallback;

	/**
	 * Guards mHasIndicator, which login sets and other threads may read through hasIndicator().
	 */
	public Object mHasIndicatorLock = new Object();
	public boolean mHasIndicator = false;

	// write with passcode
	public byte[] mPasscodeData;

	/**
	 * Raw value read from the indicator characteristic during login; waterCallback needs it
	 * non-null for the key-based security types.
	 */
	public byte[] statusData;

	/**
	 * Bound to the main looper so every GATT read, write and descriptor change below runs on the
	 * main thread regardless of the caller's thread.
	 */
	public Handler mUiHandler;

	/**
	 * Field initializers, including finishedCallback and the login callbacks, have already run
	 * when this body starts.
	 */
	public BCBeaconCommand(BCBeaconInternal beacon, String peripheralIdentifier)
	{
		// enable-indicator login step; created here but never registered
		new ResultCallback()
		{
			@Override
			public void onResult(Object bluetoothData)
			{
				if (bluetoothData instanceof BluetoothGattDescriptor)
				{
					if (!writeCharacteristicData(milkData, CH_UUID_MILK))
					{
						failedWithErrorDescription("Write milk failed.");
						return;
					}
					setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_WRITE_MILK);
					setBeaconCommandResultCallback(writeMilkCallback);
					BCLog.Log.d(TAG, "write milk");
				}
			}
		};
		mBeacon = beacon;
		mPeripheralIdentifier = peripheralIdentifier;
		// Created per command; each posted Runnable captures the gatt and service looked up at the
		// time of the call.
		mUiHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Copies the new identifier into the existing beacon object rather than into
	 * mPeripheralIdentifier; both beacons must be BCBeaconUpdates or the cast throws.
	 */
	public void updatePeripheralIdentifier(BCBeaconInternal beacon)
	{
		if (beacon != null && mBeacon != null)
		{
			((BCBeaconUpdates) mBeacon).setPeripheralIdentifier(((BCBeaconUpdates) beacon).getPeripheralIdentifier());
			BCLog.Log.d(TAG, "beacon peripheral changed: %s", ((BCBeaconUpdates) mBeacon).getPeripheralIdentifier());
		}
	}

	public void setImmediateCommand(boolean imm)
	{
		mImmediateCommand = imm;
	}

	public boolean isImmediateCommand()
	{
		return mImmediateCommand;
	}

	public byte[] getPasscodeData()
	{
		return mPasscodeData;
	}

	public void setPasscodeData(byte[] passcodeData)
	{
		mPasscodeData = passcodeData;
	}

	public String getPeripheralIdentifier()
	{
		return mPeripheralIdentifier;
	}

	public void setPeripheralIdentifier(String peripheralIdentifier)
	{
		mPeripheralIdentifier = peripheralIdentifier;
	}

	public BCBeaconCommandState getState()
	{
		return mState;
	}

	/**
	 * The timestamp moves only on a real change, so setting the same state again does not restart
	 * its timeout; the log line is written either way.
	 */
	public void setState(BCBeaconCommandState state)
	{
		BCBeaconCommandState oldState = mState;
		if (state != oldState)
		{
			mState = state;
			mStateChangedAt = new Date();
		}
		BCLog.Log.d(TAG, "Beacon command state changed from %s to %s", oldState == null ? "null" : oldState.getDisplayName(), state.getDisplayName());
	}

	public Date getStateChangedAt()
	{
		return mStateChangedAt;
	}

	public void setStateChangedAt(Date stateChangedAt)
	{
		mStateChangedAt = stateChangedAt;
	}

	public BluetoothDevice getPeripheral()
	{
		return mPeripheral;
	}

	public void setPeripheral(BluetoothDevice peripheral)
	{
		mPeripheral = peripheral;
	}

	public BCBeaconCommandCallback getBeaconCommandCallback()
	{
		return mBeaconCommandCallback;
	}

	public void setBeaconCommandCallback(BCBeaconCommandCallback beaconCommandCallback)
	{
		mBeaconCommandCallback = beaconCommandCallback;
	}

	public void registerBeaconCommandManagerCallback(CommandPeripheral beaconCommandManagerCallback)
	{
		mBeaconCommandManagerCallback = beaconCommandManagerCallback;
	}

	/**
	 * With both fields null the hash is the seed 31; a beacon present makes the identifier
	 * irrelevant, matching equals.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = prime;
		if (mBeacon != null)
		{
			// The hash follows equals: the beacon when present, otherwise the peripheral
			// identifier ignoring case.
			result = mBeacon.hashCode() + result;
		}
		else if (mPeripheralIdentifier != null)
		{
			result += mPeripheralIdentifier.toLowerCase(Locale.US).hashCode();
		}
		return result;
	}

	/**
	 * The beacon decides equality when this command has one; a command with a beacon never equals
	 * one without, even if both carry the same identifier.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof BCBeaconCommand))
		{
			return false;
		}
		BCBeaconCommand other = (BCBeaconCommand) obj;
		if (mBeacon != null)
		{
			if (other.mBeacon != null)
			{
				return mBeacon.equals(other.mBeacon);
			}
			else
			{
				return false;
			}
		}
		else
		{
			// beacon is null
			if (other.mBeacon != null)
			{
				return false;
			}
			else
			{
				if (mPeripheralIdentifier != null)
				{
					if (other.mPeripheralIdentifier != null)
					{
						return mPeripheralIdentifier.equalsIgnoreCase(other.mPeripheralIdentifier);
					}
					else
					{
						return false;
					}
				}
				else
				{
					// peripheral id is null
					if (other.mPeripheralIdentifier != null)
					{
						return false;
					}
					else
					{
						return true;
					}
				}
			}
		}
	}

	public CommandPeripheral getBeaconCommandManagerCallback()
	{
		return mBeaconCommandManagerCallback;
	}

	/**
	 * Builds a code -1 error whose userInfo key is "com.valtenor." followed by this class's fully
	 * qualified name.
	 */
	public BCError getErrorWithDescription(String errorString)
	{
		final String NSLocalizedDescriptionKey = "com.valtenor." + this.getClass().getName();
		Map<String, String> userInfo = new HashMap<String, String>();
		userInfo.put(NSLocalizedDescriptionKey, errorString);
		BCError error = new BCError(-1, errorString, userInfo);
		return error;
	}

	public void setOverallProgress(final int progress, final String statusMessage)
	{
		if (getBeaconCommandCallback() != null)
		{
			getBeaconCommandCallback().onDidUpdateProgress(256, progress, statusMessage);
		}
	}

	public void setDataTXProgress(final int progress, final String statusMessage)
	{
		if (getBeaconCommandCallback() != null)
		{
			getBeaconCommandCallback().onDidUpdateProgress(258, progress, statusMessage);
		}
	}

	public void setFirmwareProgress(final int progress, final String statusMessage)
	{
		if (getBeaconCommandCallback() != null)
		{
			getBeaconCommandCallback().onDidUpdateProgress(257, progress, statusMessage);
		}
	}

	public void updateFirmwareProgress()
	{
		if (getBeaconCommandCallback() != null)
		{
			getBeaconCommandCallback().onDidUpdateStatus();
		}
	}

	/**
	 * When the cache holds a matching beacon, both the beacon and the peripheral identifier are
	 * replaced from it; otherwise nothing changes.
	 */
	public void reloadCachedBeacon()
	{
		BCBeaconInternal cacheBeacon = ServiceLocator.getInstance().getBeaconCache().findCachedBeacon(mBeacon);
		if (cacheBeacon != null)
		{
			mBeacon = cacheBeacon;
			mPeripheralIdentifier = ((BCBeaconUpdates)cacheBeacon).getPeripheralIdentifier();
		}
	}

	/**
	 * Assigns mState directly, so the timestamp is not refreshed and the preparing timeout counts
	 * from the last setState call.
	 */
	public void prepareForConnection()
	{
		mState = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION;
	}

	/**
	 * Looks up the peripheral by the beacon's identifier, not mPeripheralIdentifier, and needs
	 * mBeacon to be a BCBeaconUpdates; without a manager the call does nothing and reports
	 * nothing.
	 */
	public void connect()
	{
		if (mBeaconCommandManagerCallback != null)
		{
			mPeripheral = mBeaconCommandManagerCallback.findPeripheral(((BCBeaconUpdates) mBeacon).getPeripheralIdentifier());
			if (mPeripheral != null)
			{
				setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING);
				mBeaconCommandManagerCallback.connectPeripheral(mPeripheral);
			}
			else
			{
				failedWithErrorDescription("Peripheral is null.");
			}
		}
	}

	/**
	 * Direct assignment: the state timer keeps the CONNECTING timestamp.
	 */
	public void connected()
	{
		mState = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED;
	}

	public void disconnect()
	{
		mState = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_DISCONNECTING;
		if (mBeaconCommandManagerCallback != null)
		{
			mBeaconCommandManagerCallback.disconnectPeripheral(mPeripheral);
		}
	}

	/**
	 * Reports to the manager, which owns what happens to the command next.
	 */
	public void finish()
	{
		mState = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
		if (mBeaconCommandManagerCallback != null)
		{
			mBeaconCommandManagerCallback.onCommandFinished(this);
		}
	}

	/**
	 * Sets FAILED without refreshing the timestamp and passes the error to the manager; with no
	 * manager the failure is only recorded in mState.
	 */
	public void failedWithError(BCError error)
	{
		mState = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
		if (mBeaconCommandManagerCallback != null)
		{
			mBeaconCommandManagerCallback.onCommandFailed(this, error);
		}
	}

	/**
	 * setState here refreshes the timestamp before failedWithError assigns FAILED again and
	 * notifies the manager.
	 */
	public void failedWithErrorDescription(String description)
	{
		setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
		BCError error = new BCError(-1, description);
		failedWithError(error);
	}

	/**
	 * Returns true once the current state has lasted longer than its limit; only READY,
	 * PREPARING_FOR_CONNECTION and CONNECTING also report an error to the command callback, every
	 * other state just logs. getStateChangedAt() must be non-null, which holds after any setState
	 * call.
	 */
	public boolean timeoutForOperationState()
	{
		boolean isInTimeoutState = false;
		if (BCBeaconCommandState.BC_BEACON_COMMAND_STATE_READY == getState())
		{
			long max_ms = BC_MAX_READY_TIME_INTERVAL_IN_MILLISECONDS;
			isInTimeoutState = (System.currentTimeMillis() - getStateChangedAt().getTime() > max_ms);
			if (isInTimeoutState)
			{
				BCLog.Log.d(TAG, "BeaconCommandM did canceling command with Ready timeout");
				if (getBeaconCommandCallback() != null)
				{
					BCError error = new BCError(-4, "command ready timeout(30s), check bluetooth.");
					getBeaconCommandCallback().onDidComplete(error);
				}
			}
		}
		else if (BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION == getState())
		{
			// preparing for connection
			long max_ms = BC_MAX_READY_TIME_INTERVAL_IN_MILLISECONDS;
			// Example: a state entered at time 1000 ms and checked at 31001 ms gives 30001 >
			// 30000, so it times out; at exactly 31000 ms it does not.
			isInTimeoutState = (System.currentTimeMillis() - getStateChangedAt().getTime() > max_ms);
			if (isInTimeoutState && getBeaconCommandCallback() != null)
			{
				getBeaconCommandCallback().onDidComplete(new BCError(-1, "preparing for connection timeout(30s)"));
			}
		}
		else if (BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING == getState())
		{
			// connecting bluetooth
			long max_ms = BC_MAX_ALLOWED_CONNECTING_TIME_INTERVAL_IN_MILLISECONDS;
			isInTimeoutState = (System.currentTimeMillis() - getStateChangedAt().getTime() > max_ms);
			if (isInTimeoutState)
			{
				BCLog.Log.d(TAG, "BeaconCommandM did canceling command with connecting timeout");
				if (getBeaconCommandCallback() != null)
				{
					BCError error = new BCError(-1, "connecting timeout(30s)");
					getBeaconCommandCallback().onDidComplete(error);
				}
			}
		}
		else
		{
			// Covers connected and login states alike with the same 30 s limit; the caller decides
			// what to do with the true result.
			long max_ms = BC_DEFAULT_MAX_ALLOWED_COMMAND_STATE_TIME_INTERVAL_IN_MILLISECONDS;
			isInTimeoutState = (System.currentTimeMillis() - getStateChangedAt().getTime() > max_ms);
			if (isInTimeoutState)
			{
				BCLog.Log.d(TAG, "BeaconCommandM did cancelling command with command state timeout");
			}
		}
		return isInTimeoutState;
	}

	/**
	 * Returns true as soon as the descriptor write is queued on the main thread, not when it
	 * completes; the completion is expected to arrive later through success(). A missing gatt,
	 * service or indicator characteristic sets FAILED without notifying the manager.
	 */
	public boolean enableIndicator(final boolean enable)
	{
		if (mBeaconCommandManagerCallback != null)
		{
			final BluetoothGatt gatt = mBeaconCommandManagerCallback.getGatt();
			if (gatt == null)
			{
				mState = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
				return false;
			}

			final BluetoothGattService gattService = mBeaconCommandManagerCallback.getService();
			if (gattService == null)
			{
				mState = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
				return false;
			}

			final BluetoothGattCharacteristic indicatorCharacteristic = gattService.getCharacteristic(CH_UUID_INDICATOR);
			if (indicatorCharacteristic == null)
			{
				mState = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
				return false;
			}

			// Notification must be switched on locally and the descriptor written to the beacon;
			// both happen in the posted task, and any exception there is only printed.
			mUiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						gatt.setCharacteristicNotification(indicatorCharacteristic, enable);
						// Disabling writes DISABLE_NOTIFICATION_VALUE, which turns off both
						// notifications and indications in the descriptor.
						BluetoothGattDescriptor descriptor = indicatorCharacteristic.getDescriptor(DESCRIPTOR_UUID_INDICATOR);
						descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
						BCLog.Log.d(TAG, "enable indicator %s", enable);
						gatt.writeDescriptor(descriptor);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			return true;
		}

		return false;
	}

	public boolean writeCharacteristicData(final byte[] characteristicData, final UUID characteristicUUID)
	{
		return writeCharacteristicDataBase(characteristicData, characteristicUUID, false);
	}

	public boolean writeCharacteristicDataNoResponse(final byte[] characteristicData, final UUID characteristicUUID)
	{
		return writeCharacteristicDataBase(characteristicData, characteristicUUID, true);

	}

	/**
	 * The characteristic is looked up inside the posted task, so a missing one shows up only as a
	 * printed exception after this method has already returned true.
	 */
	public boolean writeCharacteristicDataBase(final byte[] characteristicData, final UUID characteristicUUID, final boolean noRsp)
	{
		if (mBeaconCommandManagerCallback != null)
		{
			final BluetoothGatt gatt = mBeaconCommandManagerCallback.getGatt();
			if (gatt == null)
			{
				mState = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
				return false;
			}

			final BluetoothGattService gattService = mBeaconCommandManagerCallback.getService();
			if (gattService == null)
			{
				mState = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
				return false;
			}

			// setValue and writeCharacteristic run together on the main thread so the value cannot
			// be replaced between them by another posted write.
			mUiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicUUID);
						characteristic.setValue(characteristicData);
						// no-response write when requested, default write otherwise
						characteristic.setWriteType(noRsp ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
						gatt.writeCharacteristic(characteristic);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			// true means queued, not written; the write result arrives asynchronously.
			return true;
		}

		return false;
	}

	/**
	 * Unlike the write path, a null gatt returns false without changing state, while a null
	 * service sets FAILED.
	 */
	public boolean readCharacteristicData(final UUID characteristicUUID)
	{
		if (mBeaconCommandManagerCallback != null)
		{
			final BluetoothGatt gatt = mBeaconCommandManagerCallback.getGatt();
			if (gatt == null)
			{
				return false;
			}

			final BluetoothGattService gattService = mBeaconCommandManagerCallback.getService();
			if (gattService == null)
			{
				mState = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
				return false;
			}
			// Looked up before posting; a null result makes readCharacteristic fail inside the
			// task, where the exception is only printed.
			final BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicUUID);

			mUiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						gatt.readCharacteristic(characteristic);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * The payload bytes come from the native compositor; writeOpcode then prefixes the opcode
	 * byte.
	 */
	public void writeVersionLine1(final byte loudness, final int targetSpeedMS, final byte calibratedPowerAt1M, final byte beaconMode, final int major, final int minor,
			final int privacyDuration)
	{
		BCLog.Log.d(TAG, "loudness: %d,targetSpeedMs:%d,measuredPowerAt1Meter:%d,beaconMode:%d,major:%d,minor:%d", loudness, targetSpeedMS, calibratedPowerAt1M, beaconMode, major,
				minor);
		byte[] dataToWrite = (byte[]) SecurityUtils.nativeCompositor(loudness, targetSpeedMS, calibratedPowerAt1M, beaconMode, major, minor, privacyDuration, 10000);
		writeOpcode(BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_1, dataToWrite);
	}

	/**
	 * Frames a control write as the opcode byte followed by the value bytes; for example
	 * writeVersionLine3 with password 5 sends {0x0F, 0x05}, and a null value sends the opcode byte
	 * alone.
	 */
	public void writeOpcode(BCBeaconOpcode opcode, byte[] value)
	{
		BCLog.Log.d(TAG, "writeOpcode %s", opcode);
		byte opcodeData = (byte) opcode.getValue();
		byte[] dataToWrite;
		if (value != null)
		{
			dataToWrite = new byte[1 + value.length];
			dataToWrite[0] = opcodeData;
			System.arraycopy(value, 0, dataToWrite, 1, value.length);
		}
		else
		{
			dataToWrite = new byte[1];
			dataToWrite[0] = opcodeData;
		}

		if (!writeCharacteristicData(dataToWrite, CH_UUID_CONTROL))
		{
			failedWithErrorDescription("Write control data fail");
		}
	}

	/**
	 * A string that is not 32 hex digits after removing dashes gives an empty payload, so only the
	 * opcode byte is sent.
	 */
	public void writeVersionLine2(String proximityUUIDString)
	{
		byte[] proximityUUIDStringBytes = getDataFromHexString(proximityUUIDString);
		writeOpcode(BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_2, proximityUUIDStringBytes);
	}

	public void writeVersionLine3(byte privacyPassword)
	{
		byte[] dataToWrite = new byte[1];
		dataToWrite[0] = privacyPassword;
		writeOpcode(BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_3, dataToWrite);
	}

	/**
	 * Default step: the next success() just marks the command finished.
	 */
	public ResultCallback finishedCallback = new ResultCallback()
	{
		@Override
		public void onResult(Object bluetoothData)
		{
			mState = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
		}
	};

	/**
	 * Declared after finishedCallback so that field is already set when this initializer runs; in
	 * the reverse order the default would be null.
	 */
	public ResultCallback mCommandResultCallback = finishedCallback;

	public void setBeaconCommandResultCallback(ResultCallback callback)
	{
		mCommandResultCallback = callback;
	}

	/**
	 * Every asynchronous GATT result funnels through here to the current step; a step moves the
	 * chain forward by installing the next callback.
	 */
	public void success(Object bluetoothData)
	{
		if (mCommandResultCallback != null)
		{
			mCommandResultCallback.onResult(bluetoothData);
		}
	}

	/**
	 * Records whether the connected service exposes the indicator characteristic, as found by the
	 * last login.
	 */
	public boolean hasIndicator()
	{
		synchronized (mHasIndicatorLock)
		{
			return mHasIndicator;
		}
	}

	public void setHasIndicator(boolean hasIndicator)
	{
		synchronized (mHasIndicatorLock)
		{
			mHasIndicator = hasIndicator;
		}
	}

	/**
	 * Moves on only for the milk characteristic; any other characteristic is ignored and the step
	 * stays installed. The pending login callback is consumed, so a second milk result goes to
	 * whatever was installed instead.
	 */
	public ResultCallback writeMilkCallback = new ResultCallback()
	{

		@Override
		public void onResult(Object bluetoothData)
		{
			BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) bluetoothData;
			if (characteristic == null)
			{
				return;
			}

			if (characteristic.getUuid().compareTo(CH_UUID_MILK) == 0)
			{
				setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_WRITE_MILK);
				if (mLoginCommandSuccessCallback != null)
				{
					setBeaconCommandResultCallback(mLoginCommandSuccessCallback);
				}
				else
				{
					setBeaconCommandResultCallback(finishedCallback);
				}
				mLoginCommandSuccessCallback = null;
			}
		}
	};

	// login
	public void login(ResultCallback loginSuccessCallback)
	{
		// Two paths: with an indicator characteristic, login first enables indications and reads
		// the status (loginReadStatusCallback) before the water read; without it, the water read
		// starts at once. The success callback is kept in mLoginCommandSuccessCallback until the
		// milk step consumes it.
		if (mBeaconCommandManagerCallback != null)
		{
			final BluetoothGatt gatt = mBeaconCommandManagerCallback.getGatt();
			if (gatt == null)
			{
				setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
				failedWithErrorDescription("Read water failed.");
				return;
			}
			final BluetoothGattService gattService = mBeaconCommandManagerCallback.getService();
			if (gattService == null)
			{
				setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
				failedWithErrorDescription("Read water failed.");
				return;
			}

			BluetoothGattCharacteristic indicatorCharacteristic = gattService.getCharacteristic(CH_UUID_INDICATOR);
			BCLog.Log.d(TAG, "CH_UUID_INDICATOR is %s, mPasscode: %s", indicatorCharacteristic == null ? "null" : indicatorCharacteristic.getUuid().toString(), mPasscodeData == null ? "null" : "***");
			boolean hasIndicator = indicatorCharacteristic != null;
			setHasIndicator(hasIndicator);
			mLoginCommandSuccessCallback = loginSuccessCallback;
			// The next success() is expected to carry the descriptor written by enableIndicator.
			if (indicatorCharacteristic != null)
			{
				enableIndicator(true);
				setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_ENABLE_INDICATOR);
				setBeaconCommandResultCallback(loginReadStatusCallback);
			}
			else
			{
				BCLog.Log.d(TAG, "call legacy login 2.");
				loginLegacy(loginSuccessCallback);
			}
		}
		else
		{
			setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
			failedWithErrorDescription("Read water failed.");
			return;
		}

	}

	/**
	 * Maps 1, 2 and 3 to named results and any other value to UNKNOWN.
	 */
	public enum BCBeaconLoginResult
	{
		UNKNOWN(0),
		SUCCESS(1),
		FAILED(2),
		DISABLED(3);

		public int value;

		private BCBeaconLoginResult(int value)
		{
			this.value = value;
		}

		public static BCBeaconLoginResult getType(int value)
		{
			if (value == 1)
			{
				return SUCCESS;
			}
			else if (value == 2)
			{
				return FAILED;
			}
			else if (value == 3)
			{
				return DISABLED;
			}
			else
			{
				return UNKNOWN;
			}
		}
	}

	/**
	 * Last milk produced by writeMilkForLSFRWaterData; stays null on the other milk paths.
	 */
	public byte[] milkData = null;

	/**
	 * Decoded result of the last indicator response read by readIndicator.
	 */
	public BCBeaconIndicatorResponse mLoginResult;

	/**
	 * Installed by writeMilkDataForResponse when the service has an indicator; it receives both
	 * the milk write completion and the indicator response.
	 */
	public ResultCallback readIndicator = new ResultCallback()
	{
		// login completes once both the milk write and the indicator response have arrived
		public boolean milkWritten = false;
		public boolean indicatorReceived = false;

		@Override
		public void onResult(Object bluetoothData)
		{
			// Any other characteristic, or null, falls through to the final check without changing
			// either flag.
			BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) bluetoothData;

			if (characteristic != null && characteristic.getUuid().compareTo(CH_UUID_MILK) == 0)
			{
				milkWritten = true;
				BCLog.Log.d(TAG, "milk write done. waiting for indicator");
			}
			else if (characteristic != null && characteristic.getUuid().compareTo(CH_UUID_INDICATOR) == 0)
			{
				indicatorReceived = true;
				byte[] indicatorData = characteristic.getValue();
				BCLog.Log.d(TAG, "milk response from indicator. %s", GsonProvider.getGson().toJson(indicatorData));
				// The response code needs two bytes; shorter data fails the login and clears both
				// flags.
				if (indicatorData.length < 2)
				{
					milkWritten = false;
					indicatorReceived = false;
					failedWithErrorDescription("Unrecognized milk response 2.");
					return;
				}
				// Big-endian two-byte code built from signed bytes; for example {0x00, 0x01} gives
				// 1, which is LOGIN_RESULT_SUCCESS, and {0x00, 0x02} gives 2, which fails with
				// "Login Failed.".
				int loginResponse = (indicatorData[0] << 8) + (indicatorData[1]);
				BCLog.Log.d(TAG, "milk response: %s, result:%s", indicatorData.toString(), loginResponse);
				mLoginResult = BCBeaconIndicatorResponse.getType(loginResponse);
				// DISABLED is accepted like SUCCESS, so a beacon with login turned off still
				// completes.
				if (mLoginResult != BCBeaconIndicatorResponse.LOGIN_RESULT_SUCCESS && mLoginResult != BCBeaconIndicatorResponse.LOGIN_RESULT_DISABLED)
				{
					milkWritten = false;
					indicatorReceived = false;
					if (mLoginResult == BCBeaconIndicatorResponse.LOGIN_RESULT_FAILED)
					{
						failedWithErrorDescription("Login Failed.");
						return;
					}
					failedWithErrorDescription("Unrecognized milk response.");
					return;
				}
			}

			// Login completes only once both the milk write and the indicator response have
			// arrived, in either order. Both flags live on this one shared callback instance and
			// are reset once the login outcome is decided, so a later login starts afresh.
			if (indicatorReceived && milkWritten)
			{
				BCLog.Log.d(TAG, "milk done and indicator done.");
				milkWritten = false;
				indicatorReceived = false;
				mLoginCommandSuccessCallback.onResult(null);
			}
		}
	};

	/**
	 * Step after enableIndicator: the descriptor write triggers a read of the indicator, and the
	 * read result is stored in statusData before the legacy water login begins.
	 */
	public ResultCallback loginReadStatusCallback = new ResultCallback()
	{

		@Override
		public void onResult(Object bluetoothData)
		{
			BluetoothGattDescriptor descriptor;
			BluetoothGattCharacteristic characteristic;

			if (bluetoothData instanceof BluetoothGattDescriptor)
			{
				descriptor = (BluetoothGattDescriptor) bluetoothData;
				// If the read cannot be queued, control falls through to the failure below.
				if (readCharacteristicData(CH_UUID_INDICATOR))
				{
					setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_READ_STATUS);
					BCLog.Log.d(TAG, "reading status");
					return;
				}
			}
			else if (bluetoothData instanceof BluetoothGattCharacteristic)
			{
				characteristic = (BluetoothGattCharacteristic) bluetoothData;
				if (characteristic.getUuid().compareTo(CH_UUID_INDICATOR) == 0)
				{
					statusData = characteristic.getValue();
					BCLog.Log.d(TAG, "read status: %s", GsonProvider.getGson().toJson(statusData));
					loginLegacy(mLoginCommandSuccessCallback);
					return;
				}
			}
			// Reached for a null or unexpected object, a characteristic other than the indicator,
			// or a failed read request.
			setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
			failedWithErrorDescription("callbackLoginReadStatusIndicator failed.");
			return;
		}
	};

	// -- bulk write
	public int dataIndex;
	/**
	 * Shared cursor for both bulk and stream writes: writeData holds a private copy of the data,
	 * dataIndex is the next byte to send and writeDataBlockSize the maximum per packet.
	 */
	public int dataLength;
	public boolean waitingForNotify;
	public int writeDataBlockSize;
	public byte[] lastNotifiedData;
	public byte[] writeData;

	/**
	 * Always goes through the indicator-enable path of writeBlockData.
	 */
	public void writeBulkData(byte[] data, int blockSize)
	{
		writeBlockData(data, blockSize, true);
	}

	/**
	 * Resets the cursor and copies the data; with enableIndicator true no packet is sent here,
	 * only the indicator enable is requested, while false sends the first packet at once.
	 */
	public void writeBlockData(byte[] data, int blockSize, boolean enableIndicator)
	{
		dataIndex = 0;
		dataLength = data.length;
		writeDataBlockSize = blockSize;
		writeData = new byte[dataLength];
		System.arraycopy(data, 0, writeData, 0, dataLength);
		BCLog.Log.d(TAG, "bulk data to write: [%s]", HexUtils.toSpacedHexString(data));
		if (enableIndicator)
		{
			// enable indicator
			enableIndicator(enableIndicator);
		}
		else
		{
			// continue writing
			writeNextDataPacket();
		}
	}

	/**
	 * Sends one packet per call on the control characteristic; for 46 bytes with block size 18,
	 * three calls send 18, 18 and 10 bytes.
	 */
	public void writeNextDataPacket()
	{
		int blockLength = Math.min(writeDataBlockSize, dataLength - dataIndex);
		byte[] d = new byte[blockLength];
		System.arraycopy(writeData, dataIndex, d, 0, blockLength);
		BCLog.Log.d(TAG, "writing bulk data: [%s]", HexUtils.toSpacedHexString(d));
		if (!writeCharacteristicData(d, CH_UUID_CONTROL))
		{
			failedWithErrorDescription("Write bulk data failed.");
			return;
		}
		// Advanced only after the write is queued, so a failed write leaves the cursor on the same
		// block.
		dataIndex += blockLength;
	}

	/**
	 * Caller's login success step, held across the asynchronous login and cleared once it is
	 * handed on or installed.
	 */
	public ResultCallback mLoginCommandSuccessCallback;

	/**
	 * Splits the data into 16-byte chunks, each prefixed by the opcode byte and a chunk index; for
	 * 40 bytes with SETTINGS_BULK that is [24,0,16 bytes][24,1,16 bytes][25,2,8 bytes], 46 bytes
	 * in all. Empty input gives an empty array.
	 */
	public byte[] getBulkDataBlocks(final BCBeaconOpcode opcode, final byte[] bulkData)
	{
		int block_num = bulkData.length / CHUNK_SIZE;
		if (bulkData.length % CHUNK_SIZE != 0)
		{
			block_num += 1;
		}

		BCBeaconOpcode code = opcode;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		for (int i = 0; i < block_num; i++)
		{
			int startIdx = i * CHUNK_SIZE;
			int block_length = Math.min(CHUNK_SIZE, bulkData.length - startIdx);
			// Only the SETTINGS_BULK constant switches its last chunk to the end opcode;
			// SETTINGS_STRING_BULK has the same value but keeps it on every chunk.
			if (code == BCBeaconOpcode.BC_BEACON_OPCODE_SETTINGS_BULK && i == block_num - 1)
			{
				code = BCBeaconOpcode.BC_BEACON_OPCODE_SETTINGS_BULK_END;
			}
			outputStream.write(code.getValue());
			// ByteArrayOutputStream.write(int) keeps the low byte, so the index wraps to 0 after
			// 255 chunks.
			outputStream.write(i);

			outputStream.write(bulkData, startIdx, block_length);
		}
		return outputStream.toByteArray();
	}
	
	/**
	 * Sends the opcode plus the first 16 bytes of bulkData; fewer than 16 bytes makes
	 * System.arraycopy throw.
	 */
	public void writeInitVector(byte[] bulkData)
	{
		byte[] streamData = new byte[INIT_VECTORE_WRItE_DATA_BLOCK_SIZE];
		streamData[0] = (byte) BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_INITIALIZATION_VECTOR.getValue();
		System.arraycopy(bulkData, 0, streamData, 1, CHUNK_SIZE);
		
		writeCharacteristicData(streamData,  CH_UUID_CONTROL);
		BCLog.Log.d(TAG, "writing iv...[%s]", HexUtils.toSpacedHexString(streamData));
	}
	
	/**
	 * Same 17-byte framing as writeInitVector, with the MAC opcode; needs at least 16 input bytes.
	 */
	public void writeMACData(byte[] bulkData)
	{
		byte[] streamData = new byte[MAC_WRITE_DATA_BLOCK_SIZE];
		streamData[0] = (byte) BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_MAC.getValue();
		System.arraycopy(bulkData, 0, streamData, 1, CHUNK_SIZE);
		
		writeCharacteristicData(streamData,  CH_UUID_CONTROL);
		BCLog.Log.d(TAG, "writing mac data...[%s]", HexUtils.toSpacedHexString(streamData));
	}
	
	/**
	 * Only the low byte of sum is sent; a sum of 300 goes out as 44.
	 */
	public void writeSettingsStrEnd(int sum)
	{
		byte[] bulkData = new byte[2];
		bulkData[0] = (byte)BCBeaconOpcode.BC_BEACON_OPCODE_SETTINGS_STRING_END.getValue();
		bulkData[1] = (byte) (sum & 255);

		if (!writeCharacteristicData(bulkData, CH_UUID_CONTROL))
		{
			BCLog.Log.d(TAG, "Write settings string end opcode failed.");
			failedWithErrorDescription("Write settings string end opcode failed.");
			return;
		}
	}
	
	/**
	 * Only loads the cursor; nothing is sent until writeNextStreamDataPacket is called.
	 */
	public void writeStreamData(byte[] bulkData, int blockSize)
	{
		dataIndex = 0;
		dataLength = bulkData.length;
		writeDataBlockSize = blockSize;
		writeData = new byte[dataLength];
		System.arraycopy(bulkData, 0, writeData, 0, dataLength);

	}
	
	/**
	 * Stream packets go to the gravy characteristic as write-without-response, so each one is
	 * queued without waiting for an acknowledgement from the beacon.
	 */
	public void writeNextStreamDataPacket()
	{
		int blockLength = Math.min(writeDataBlockSize, dataLength - dataIndex);
		byte[] d = new byte[blockLength];
		System.arraycopy(writeData, dataIndex, d, 0, blockLength);
		BCLog.Log.d(TAG, "writing stream data: %s", HexUtils.toSpacedHexString(d));

		 if (!writeCharacteristicDataNoResponse(d, CH_UUID_GRAVY))
		 {
		 	failedWithErrorDescription("Write gravy data failed.");
		 	return;
		 }
		dataIndex += blockLength;
	}
	
	/**
	 * One-byte control write carrying the Go DFU opcode.
	 */
	public void writeDFUData()
	{
		byte[] dataToWrite = new byte[1];
		dataToWrite[0] = (byte) BCBeaconOpcode.BC_BEACON_OPCODE_GO_DFU.getValue();
		if (!writeCharacteristicData(dataToWrite, CH_UUID_CONTROL))
		{
			BCLog.Log.d(TAG, "DFU write status op fail.");
			failedWithErrorDescription("Write DFU OP failed.");
			return;
		}
	}

	/**
	 * Turns a dashed or plain 32-digit hex string into 16 bytes; any other length after removing
	 * dashes yields an empty array.
	 */
	public byte[] getDataFromHexString(String uuid)
	{
		String strippedUUIDString = uuid.replace("-", "");
		// Example: "00112233-4455-6677-8899-AABBCCDDEEFF" strips to 32 digits and passes; a
		// 30-digit string returns an empty array.
		if (strippedUUIDString.length() != 32)
			return new byte[] {};

		strippedUUIDString = strippedUUIDString.toUpperCase(Locale.US);
		final int len = 16;

		byte[] result = new byte[len];

		for (int i = 0; i < len; i++)
		{
			// Two digits per byte, high digit first: "AB" becomes 0xA0 | 0x0B, which is 0xAB.
			result[i] = (byte) (char2Hex(strippedUUIDString.charAt(i * 2)) << 4);
			result[i] |= char2Hex(strippedUUIDString.charAt(i * 2 + 1));
		}

		return result;
	}

	/**
	 * Expects upper-case input, which getDataFromHexString ensures by upper-casing first.
	 */
	public static byte char2Hex(char c)
	{
		if ('0' <= c && c <= '9')
		{
			return (byte) (c - '0');
		}
		else if ('A' <= c && c <= 'F')
		{
			return (byte) (c - 'A' + 10);
		}

		// Any other character counts as 0, so a non-hex digit silently becomes a zero nibble.
		return 0;
	}

	// -- login main
	// -- (1) read water
	public ResultCallback waterCallback = new ResultCallback()
	{
		// Handles the water read installed by loginLegacy and picks the milk method from the
		// data's length and security type.
		@Override
		public void onResult(Object bluetoothData)
		{

			// Assumes a characteristic; a descriptor or null here would throw.
			BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) bluetoothData;

			if (characteristic.getUuid().compareTo(CH_UUID_WATER) == 0)
			{
				byte[] waterData = characteristic.getValue();
				BCLog.Log.d(TAG, "water: %s", GsonProvider.getGson().toJson(waterData));
				// Lengths are tried in order: 4, then 8, then the framed range 5 to 18 excluding
				// those, and anything else (0 to 3 or over 18) is treated as disabled
				// authentication.
				if (waterData.length == 4)
				{
					// legacy without password
					writeMilkForLSFRWaterData(waterData, true);
				}
				else if (waterData.length == 8)
				{
					// legacy firmware with password.
					writeMilkForPasscodeWaterData(waterData);
				}
				else if ((waterData.length > 4) && waterData.length <= 18)
				{
					// Framed form: byte 0 is the security type, byte 1 the payload length, then
					// the payload; for 10 bytes the header length must be 8.
					byte secType = waterData[0];
					byte headerLength = waterData[1];
					// A header length that disagrees with the actual size fails the login rather
					// than truncating.
					if (waterData.length - 2 != headerLength)
					{
						setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
						failedWithErrorDescription("Water length does not match length in header.");
						return;
					}

					byte[] newData = new byte[headerLength];
					System.arraycopy(waterData, 2, newData, 0, headerLength);
					BCLog.Log.d(TAG, "secType: %d, waterData: %s", secType, GsonProvider.getGson().toJson(newData));
					// With no security the login succeeds straight away and no milk is written.
					if (secType == BCBeaconUpdates.BCBeaconSecurityType.NONE.getValue())
					{
						// no security data
						mLoginCommandSuccessCallback.onResult(null);
						mLoginCommandSuccessCallback = null;
					}
					else if (secType == BCBeaconUpdates.BCBeaconSecurityType.PASSCODE.getValue())
					{
						writeMilkForPasscodeWaterData(newData);
					}
					else if ((secType == BCBeaconUpdates.BCBeaconSecurityType.TRIPLE_KEY.getValue() || secType == BCBeaconUpdates.BCBeaconSecurityType.ONE_KEY.getValue()) && statusData != null)
					{
						// The key-based types need statusData, which only the indicator login path
						// fills; without it these types fall to the final failure branch.
						setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_GET_MILK_FROM_API);
						writeMilkForWaterData(newData, statusData);
					}
					else if (secType == BCBeaconUpdates.BCBeaconSecurityType.LEGACY_TWO_KEY.getValue() || secType == BCBeaconUpdates.BCBeaconSecurityType.LEGACY.getValue())
					{
						writeMilkForLSFRWaterData(newData);
					}
					else
					{
						BCLog.Log.d(TAG, "Security type not recognized or not valid");
						setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
						failedWithErrorDescription("Security type not recognized or not valid");
						return;
					}
				}
				else
				{
					// Four zero bytes stand in as the water, and isLegacy is false, so the
					// indicator path may still be used.
					BCLog.Log.d(TAG, "auth is probably disabled");
					writeMilkForLSFRWaterData(new byte[] { 0, 0, 0, 0 }, false);
				}
			}
			else if (characteristic.getUuid().compareTo(CH_UUID_INDICATOR) == 0)
			{
				byte[] indicatorData = characteristic.getValue();
				BCLog.Log.d(TAG, "indicator data druing writing milk: %s", GsonProvider.getGson().toJson(indicatorData));
			}
		}
	};

	//-- (2a) write milk mixed from water and passcode
	private void writeMilkForPasscodeWaterData(byte[] waterData)
	{
		// Water, passcode and IV are each sized to 16 bytes for the native transform, which yields
		// the 8 bytes written as milk.
		byte[] newWaterData = new byte[16];
		byte[] newPasscodeData = new byte[16];
		byte[] newIV = new byte[16];
		byte[] dataToWrite = new byte[8];
		// Only the first 8 water bytes are used; shorter water leaves the rest of the buffer zero.
		System.arraycopy(waterData, 0, newWaterData, 0, Math.min(8, waterData.length));
		if (mPasscodeData != null)
		{
			// Up to 16 passcode bytes are used; longer passcodes are cut at 16.
			System.arraycopy(mPasscodeData, 0, newPasscodeData, 0, Math.min(16, mPasscodeData.length));
		}

		BCLog.Log.d(TAG, "waterbytes: %s, passcodebytes:%s,iv:%s", GsonProvider.getGson().toJson(newWaterData), "***", GsonProvider.getGson()
				.toJson(newIV));
		byte[] milkWithPasscode = SecurityUtils.nativeTransform(newWaterData, newPasscodeData, newIV);
		BCLog.Log.d(TAG, "milk with passcode: %s, passcode: %s", GsonProvider.getGson().toJson(milkWithPasscode), "***");
		// A null result or fewer than 8 bytes fails the login instead of writing partial milk.
		if ((milkWithPasscode == null) || (milkWithPasscode.length < 8))
		{
			// computation error
			failedWithErrorDescription("writeMilkForPasscodeWaterData failed.");
			return;
		}
		// Only the first 8 bytes of the transform result are written, whatever its length.
		System.arraycopy(milkWithPasscode, 0, dataToWrite, 0, 8);
		BCLog.Log.d(TAG, "dataToWrite with milk:%s", GsonProvider.getGson().toJson(dataToWrite));
		writeMilkDataForResponse(dataToWrite);
	}

	// -- (2b) get milk from the server for water and state(current status)
	private void writeMilkForWaterData(final byte[] waterData, final byte[] stateData)
	{
		// Asks the server for milk; water and status are sent Base64-encoded as the "water" and
		// "status" parameters to beacons/<beacon id>/milk.
		String endPoint = String.format(Locale.US, "beacons/%s/milk", ((BCBeaconApi)mBeacon).getBeaconID());
		String waterToBase64 = new String(Base64.encode(waterData, Base64.NO_WRAP));
		String stateToBase64 = new String(Base64.encode(stateData, Base64.NO_WRAP));

		GetObjectsOperation op = new GetObjectsOperation();
		BCOperation o = op;
		op.setEndpoint(endPoint);
		op.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_MILK);

		final Map<String, String> params = new HashMap<String, String>();
		params.put("water", waterToBase64);
		params.put("status", stateToBase64);
		op.setParams(params);
		BCLog.Log.d(TAG, "get milk api:%s, path: %s", GsonProvider.getGson().toJson(params), o.getEndpoint());

		// The reply arrives asynchronously, so the state check below decides whether it still
		// belongs to this login.
		op.execute(new OperationCallback()
		{

			@Override
			public void onOperationSuccess(BCOperation operation, Bundle resultBundle)
			{
				byte[] milkFromBase64 = resultBundle.getByteArray("ValteNorSDK_EXTRA_BEACON_MILK_BYTES_ARRAY");
				BCLog.Log.d(TAG, "milk from api:%s, state: %s", GsonProvider.getGson().toJson(milkFromBase64), getState());
				// If the command left GET_MILK_FROM_API meanwhile, for example through a timeout
				// or failure, the reply is discarded and the command fails.
				if (milkFromBase64 == null || getState() != BCBeaconCommandState.BC_BEACON_COMMAND_STATE_GET_MILK_FROM_API)
				{
					setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
					failedWithErrorDescription("Failed to get milk from API.");
					return;
				}
				// The bundle holds Base64 text as bytes; it is decoded before being written to the
				// milk characteristic.
				byte[] decodedMilk = Base64.decode(milkFromBase64, Base64.NO_WRAP);
				writeMilkDataForResponse(decodedMilk);
			}

			// Intentionally empty; only success and failure drive the login.
			@Override
			public void onOperationResult(BCOperation operation, Bundle b)
			{
			}

			@Override
			public void onOperationFailed(BCOperation operation, BCError bcError)
			{
				setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
				failedWithErrorDescription("Failed to get milk from API (request failed).");
			}

		});
	}

	//-- (2e) write milk converted from water without secret id and secret key
	private void writeMilkForLSFRWaterData(final byte[] waterData)
	{
		// Framed legacy security types use this form, so the indicator path stays open.
		writeMilkForLSFRWaterData(waterData, false);
	}
	
	/**
	 * isLegacy true comes only from 4-byte water and forces the direct success path without
	 * waiting on the indicator.
	 */
	private void writeMilkForLSFRWaterData(final byte[] waterData, boolean isLegacy)
	{
		byte[] milkData = (byte[]) SecurityUtils.nativeConverter(waterData, "".getBytes());
		// Stored before the null check, so a failed conversion also clears the previous milkData.
		this.milkData = milkData;
		if (milkData == null)
		{
			failedWithErrorDescription("Milk is null.");
			return;
		}
		writeMilkDataForResponse(milkData, isLegacy);
		return;
	}
	
	//-- write milk common operations for various current/old firmware
	private void writeMilkDataForResponse(byte[] dataToWrite)
	{
		writeMilkDataForResponse(dataToWrite, false);
	}
	
	/**
	 * The manager is non-null below because writeCharacteristicData returns true only when it is.
	 */
	private void writeMilkDataForResponse(byte[] dataToWrite, boolean isLegacy)
	{
		if (!writeCharacteristicData(dataToWrite, CH_UUID_MILK))
		{
			// set fail
			failedWithErrorDescription("Milk mixed passcode fail.");
			return;
		}
		// Set after the write is queued; the completion reaches the callback installed next.
		setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_WRITE_MILK);
		// Waiting on the indicator needs both the non-legacy flag and the indicator
		// characteristic; otherwise the milk write completion itself ends the login.
		BluetoothGattService gattService = mBeaconCommandManagerCallback.getService();
		if (!isLegacy && gattService != null && gattService.getCharacteristic(CH_UUID_INDICATOR) != null)
		{
			// the login result comes back on the indicator
			setBeaconCommandResultCallback(readIndicator);
			BCLog.Log.d(TAG, "waiting for milk response.");
			return;
		}
		// The success step is installed and cleared, so it runs on the next success() call and not
		// again.
		setBeaconCommandResultCallback(mLoginCommandSuccessCallback);
		mLoginCommandSuccessCallback = null;
		BCLog.Log.d(TAG, "write milk.");
	}

	// -- (1) read water
	public void loginLegacy(ResultCallback loginSuccessCallback)
	{
		// First legacy step; the read result is handled by waterCallback, installed just after the
		// read is queued.
		if (!readCharacteristicData(CH_UUID_WATER))
		{
			failedWithErrorDescription("Read water failed.");
			return;
		}
		// State, callback and pending success step are all set before the read's result can be
		// handled, since that result arrives asynchronously.
		setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_READ_WATER);
		setBeaconCommandResultCallback(waterCallback);
		mLoginCommandSuccessCallback = loginSuccessCallback;
		BCLog.Log.d(TAG, "read water");
	}

}
