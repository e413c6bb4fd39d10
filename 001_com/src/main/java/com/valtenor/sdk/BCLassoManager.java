/*
 * Tracks beacons that carry registered lasso keys and runs a tap-to-redeem data exchange with
 * them. Once the SDK service has started, or is already running at construction, and the manager
 * is enabled with at least one key, an in-range trigger on the event manager reports the closest
 * matching beacon. A newly seen beacon replaces any current lasso and gets its own tap trigger. A
 * tap calls requestData, which gets raw bytes or a string mapping from the registered callback,
 * encodes the mapping as a length-prefixed packet, sends it to the beacon and parses the reply
 * into a map. The isRedeeming flag is shared by the event handlers and the command callbacks, so
 * lasso switches and new taps are ignored while an exchange runs.
 */
package com.valtenor.sdk;

import app.beacon.ServiceLocator;
import app.beacon.BeaconListCallback;
import app.beacon.BleUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <h1>Lasso Manager</h1>
 * <p>This class manages lasso creation and redemption</p>
 */
public class BCLassoManager {
    public static final String TAG = "BCLassoManager";

    /**
     * Event identifiers used both to register and remove the two triggers and to tell them apart
     * in mEventManagerCallback.
     */
    public static final String triggerTapLasso = "triggerTapLasso";
    public static final String triggerInRangeLasso = "triggerInRangeLasso";

    /**
     * Byte length of a SHA-256 digest.
     */
    public static final byte CC_SHA256_DIGEST_LENGTH = 32;
    public static final String SHARED_SECRET_KEY = "SHARED_SECRET_KEY";

    // Unique tag under which the service callback is registered
    public String uniqueTag = UUID.randomUUID().toString();

    /**
     * Stays null until initLassoManager runs, so every use of it sits behind the isInitialized
     * check or runs after initialization.
     */
    public BCEventManager mEventMgr;
    /**
     * Set to true only at the end of initLassoManager, after mEventMgr is assigned, so
     * setupRegisterEventFilters and setEnabled never reach a null event manager.
     */
    public volatile Boolean isInitialized = false;
    /**
     * A weak reference, so the manager does not keep the app's callback alive; every use calls
     * get() and skips the call when it returns null.
     */
    public WeakReference<BCLassoManagerCallback> mLassoManagerCallback = new WeakReference<>(null);
    public boolean isEnabled;

    // tap command related
    public boolean isRedeeming;

    // enum for data types that can be used in a lasso
    public enum LassoDataType {
        LASSO_DATA_TYPE_ASCII(1),
        LASSO_DATA_TYPE_INTEGER(2),
        LASSO_DATA_TYPE_DATA(3),
        LASSO_DATA_TYPE_DATE(4);

        public int mValue = 0;

        LassoDataType(int val) {
            mValue = val;
        }
    }

    // default implementation for beacon monitoring
    public BeaconListCallback mExitMonitorCallback = new BeaconListCallback() {

        @Override
        public void onBeaconsEntered(List<BCBeacon> beacons) {
            // do nothing
        }

        @Override
        public void onBeaconsExited(List<BCBeacon> beacons) {
            // Beacons without a serial number are skipped, because lassos are keyed and matched by
            // serial.
            List<String> lostSerialNumbers = new ArrayList<>();
            for (BCBeacon beacon : beacons) {
                if (beacon.getSerialNumber() != null) {
                    lostSerialNumbers.add(beacon.getSerialNumber());
                }
            }
            exitLassoForSerialNumbers(lostSerialNumbers);
        }

        @Override
        public boolean isScanning() {
            // Always reports false.
            return false;
        }
    };
    public BCEventManagerCallback mEventManagerCallback = new BCEventManagerCallback() {
        @Override
        public void onTriggeredEvent(BCTriggeredEvent event) {
            // Only the first beacon of the filtered micro-location is used. The in-range trigger
            // ends with a closest-beacon filter, and the tap trigger is bound to a single serial
            // number.
            BCBeaconInternal beaconInternal = (BCBeaconInternal) event.getFilteredMicroLocation().getBeacons().get(0);
            if (beaconInternal == null) return;
            if (beaconInternal.getPeripheralIdentifier() == null) return;

            // A new BCLasso is built on every event, so didRangeLasso receives a fresh object
            // rather than the one stored in the map.
            BCLasso lasso = new BCLasso(beaconInternal);
            if (triggerInRangeLasso.equals(event.getEvent().getEventIdentifier())) {
                // Held across the check, the exit and the insert, so an exit from the beacon
                // listener cannot interleave with the replacement.
                synchronized (mLassoMapForSerialNumber) {
                    BCLassoManagerCallback callback = mLassoManagerCallback.get();

                    // Replacement happens only for a serial number not already stored and only
                    // when no redemption is running. Every stored lasso is exited first, with
                    // didExitLasso fired for each one found, before the new one is added.
                    if (!mLassoMapForSerialNumber.containsKey(beaconInternal.getSerialNumber()) && !isRedeeming) {
                        // del all old lasso
                        List<String> serialsToDelete = new ArrayList<>(mLassoMapForSerialNumber.keySet());
                        exitLassoForSerialNumbers(serialsToDelete);

                        // add new lasso serial number
                        mLassoMapForSerialNumber.put(beaconInternal.getSerialNumber(), lasso);

                        if (callback != null) {
                            callback.didEnterLasso(lasso);
                        }

                        // change redemption event for this lasso
                        setupRedemptionEventFilterForLasso(lasso);

                    }

                    // Fired on every in-range event, including repeats for the lasso already
                    // stored and events that arrive during a redemption.
                    if (callback != null) {
                        callback.didRangeLasso(lasso);
                    }
                }
            } else // Tap lasso
            if (!isRedeeming && triggerTapLasso.equals(event.getEvent().getEventIdentifier())) {
                requestData(lasso, false);
            }
        }
    };
    /**
     * Serial number to entered lasso. A ConcurrentHashMap, yet compound updates still lock on it.
     */
    public Map<String, BCLasso> mLassoMapForSerialNumber;
    public Set<String> mLassoRegisterKeySet; // <String> is "lasso key"
    /**
     * Service lifecycle hook. Only a service start is acted on; every other event is ignored.
     */
    public IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidFailWithError(BCError error) {

        }

        @Override
        public void onDidStartService() {
            BCLog.Log.d(TAG, "onDidStartService");
            // Initialization must come before the filter setup, because setupRegisterEventFilters
            // returns early until isInitialized is true.
            initLassoManager();
            setupRegisterEventFilters();
        }

        @Override
        public void onDidStopService() {

        }

        @Override
        public void onScanResult(String customHash) {

        }

        @Override
        public void onScanStart(String readableDeadline, long deadline) {

        }

        @Override
        public void onScanStop(String readableDeadline, long deadline) {

        }
    };

    /**
     * <p>BCLassoManager is the class that manages lasso creation and redemption.</p>
     */
    public BCLassoManager() {
        // Initialized here, before any callback is registered, because the service callback and
        // the event handlers read these collections.
        mLassoMapForSerialNumber = new ConcurrentHashMap<>();
        mLassoRegisterKeySet = Collections.synchronizedSet(new HashSet<String>());

        // init mEventMgr when started service
        if (ValteNorSDKService.getServiceContext() != null) {
            initLassoManager();
        }

        // Registered under uniqueTag, so each manager instance gets its own registration.
        ValteNorSDKService.registerValteNorSDKServiceCallback(uniqueTag, mValteNorSDKServiceCallback);
    }

    private void initLassoManager() {
        mEventMgr = BCEventManager.getInstance();

        // register for beacon exit monitoring.
        ServiceLocator instance = ServiceLocator.getInstance();
        // Listener is keyed by the class name.
        instance.getCommandRunner().addListener(BCLassoManager.class.getName(), mExitMonitorCallback);

        synchronized (isInitialized) {
            isInitialized = true;
        }
    }

    /**
     * Rebuilds the in-range trigger from the current key set. It is called on service start, on
     * key changes while enabled, and when the manager is enabled.
     */
    private void setupRegisterEventFilters() {
        if (!isEnabled) {
            return;
        }

        if (!isInitialized) {
            return; // not set yet
        }

        // The old trigger is removed before any early return. A rebuild therefore replaces rather
        // than duplicates the trigger, and an empty key set leaves no in-range trigger at all.
        mEventMgr.removeMonitoredEvent(triggerInRangeLasso);

        List<String> keys;
        synchronized (mLassoRegisterKeySet) {
            // Works on a snapshot copied under the set's lock, so later key changes do not affect
            // this trigger.
            keys = new ArrayList<>(mLassoRegisterKeySet);
        }

        if (keys.size() == 0) {
            BCLog.Log.d(TAG, "mLassoRegisterKeySet is empty.");
            return; // no need to add trigger
        }

        List<IBCEventFilter> triggerInRangeLassoFilters = new ArrayList<IBCEventFilter>();

        // setup default filters in order to use all type of lasso
        triggerInRangeLassoFilters.add(BCEventFilter.filterByCustomValuesWithKeys(keys)); // find BCLasso
        // The filters apply in this order: beacons carrying any registered key, then accuracy
        // smoothed over 5000 ms, then only the closest beacon.
        triggerInRangeLassoFilters.add(BCEventFilter.filterApplySmoothedAccuracyOverTimeInterval(5000L));
        triggerInRangeLassoFilters.add(BCEventFilter.filterByClosestBeacon());

        BCTrigger triggerInRangeLassoTrigger = new BCTrigger(triggerInRangeLasso, triggerInRangeLassoFilters);
        // Integer.MAX_VALUE repeats keep the trigger firing for as long as it stays registered.
        triggerInRangeLassoTrigger.setRepeatCount(Integer.MAX_VALUE);

        mEventMgr.monitorEventWithTrigger(triggerInRangeLassoTrigger, mEventManagerCallback);

        BCLog.Log.d(TAG, "triggerInRangeLasso is setup"); // for debug
    }

    // setup tap trigger for lasso
    private void setupRedemptionEventFilterForLasso(BCLasso lasso) {
        if (lasso == null) return;
        final String lassoSerialNumber = lasso.getBeacon().getSerialNumber();

        mEventMgr.removeMonitoredEvent(triggerTapLasso);

        List<IBCEventFilter> tapTriggerFilters = new ArrayList<>();
        tapTriggerFilters.add(BCEventFilter.filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                String serialNumber = beacon.getSerialNumber();
                return (serialNumber != null) && serialNumber.equals(lassoSerialNumber);
            }
        }));
        // The tap fires when the beacon's accuracy falls between 0 and the lasso's radius; 0.1 is
        // the upper bound used when the lasso has no beacon.
        tapTriggerFilters.add(BCEventFilter.filterByAccuracyRangeFrom(0, lasso != null && lasso.getBeacon() != null ? lasso.getRadius() : 0.1));

        BCTrigger tapTrigger = new BCTrigger(triggerTapLasso, tapTriggerFilters);
        tapTrigger.setRepeatCount(Integer.MAX_VALUE);

        // for tap redemption
        mEventMgr.monitorEventWithTrigger(tapTrigger, mEventManagerCallback);

        BCLog.Log.d(TAG, "triggerTapLasso is setup"); // for debug
    }

    // stream (Lasso Data Packet) to map; value types without a key are skipped
    private Map<String, Object> BCKLassoParseData(ByteBuffer value) {
        Map<String, Object> receivedPackets = new HashMap<String, Object>();

        // Only array-backed buffers are read. Indexes are absolute positions in the backing array.
        if (value == null || !value.hasArray()) return receivedPackets;

        // Reads are capped at both the limit and the array length, and parsing stops at whichever
        // is smaller of that and the declared packet length.
        int available = Math.min(value.limit(), value.array().length);
        if (available < 2) return receivedPackets;

        int index = 0;
        int packetSize = value.array()[index++] & 0x00ff; // also length
        byte packetType = value.array()[index++];
        int unprocessedSize = Math.min(packetSize, available);

        // The packet type byte is stored under "DataType" as a Byte.
        receivedPackets.put("DataType", packetType);

        while (index < unprocessedSize) {
            int valueSize = value.array()[index++] & 0x00ff; // include typeByte size not includes sizeByte
            // A zero size, or an entry that would run past the readable bytes, ends parsing and
            // keeps the entries read so far.
            if (valueSize < 1 || index + valueSize > available) break;
            byte valueType = value.array()[index];

            String key = BCKLassoValueTypeKeyForEnum(valueType);
            Object data = BCKDecodeDataForValueType(valueType, value, ++index, valueSize - 1);

            // Entries with an unknown type get a null key and are dropped, but index still
            // advances past them, so later entries are still read.
            if (!BleUtils.isNullOrBlank(key)) receivedPackets.put(key, data);

            index += valueSize - 1; // move index as valueByteSize
        }

        return receivedPackets;
    }

    // currently handles dates as seconds since 1970.
    private Object BCKDecodeDataForValueType(byte type, ByteBuffer value, int index, int valSizeInBytes) {
        // Amount, sequence and device time need at least 4 data bytes; shorter values of those
        // types fall through to raw bytes.
        if ((type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_AMOUNT.getByteValue() || type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_SEQUENCE.getByteValue()) && valSizeInBytes >= 4) {
            return value.getInt(index); // return Int(UInt32) type object for an amount
        } else if (type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_TIME.getByteValue() && valSizeInBytes >= 4) {
            // value holds unix seconds since 1970
            long timeInterval = value.getInt(index) * 1000L;

            return new Date(timeInterval);
        } else if (type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_OFFER_ID.getByteValue() || type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_REFERENCE_ID.getByteValue() || type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_CODE.getByteValue() || type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_RESPONSE_CODE.getByteValue() || type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_MESSAGE.getByteValue()
                || type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_ID.getByteValue()) {
            return new String(value.array(), index, valSizeInBytes, Charset.forName("US-ASCII"));
        }

        // Copies the data, so the returned buffer does not share the source array.
        byte[] bytes = new byte[valSizeInBytes];
        System.arraycopy(value.array(), index, bytes, 0, valSizeInBytes);
        return ByteBuffer.wrap(bytes);
    }

    // enum to key(string)
    private String BCKLassoValueTypeKeyForEnum(byte value) {
        // Maps a wire type byte to its key name. Bytes not listed here return null.
        switch (value) {
            case 4:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_FUNCTION.getName();
            case 32:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_ID.getName();
            case 33:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_TRANSACTION.getName();
            case 34:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_AMOUNT.getName();
            case 35:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_CODE.getName();
            case 36:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_OFFER_ID.getName();
            case 37:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_TIME.getName();
            case 38:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_REFERENCE_ID.getName();
            case 39:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_AUX_DATA.getName();
            case 40:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_ACCOUNT_HOLDER_UID.getName();
            case 41:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_DIGEST.getName();
            case 42:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_RESPONSE_CODE.getName();
            case 43:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_MESSAGE.getName();
            default: {
                BCLog.Log.d(TAG, "Unknown Lasso Value Type(id:%d)", value);
                return null;
            }
        }
    }

    // map to stream(Lasso Data Packet)
    private ByteBuffer BCKLassoPacketData(Map<String, Object> dictionary) {
        if (dictionary == null) return null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        String vAmount;
        // Values are cast to String; requestData builds this map from a Map<String, String>.
        if (!BleUtils.isNullOrBlank(vAmount = (String) dictionary.get("Amount"))) // for Amount of Value type
        {
            try {
                // A non-numeric Amount throws before anything is written, so the entry is left out
                // and encoding goes on.
                int amount = Integer.parseInt(vAmount);

                // Size byte 5 covers the type byte plus the 4-byte integer that follows.
                byte[] header = {5, BCLasso.LassoValueType.LASSO_VALUE_TYPE_AMOUNT.getByteValue()};
                bos.write(header);

                ByteBuffer buff = ByteBuffer.allocate(4);
                // The amount and the device time are both written little-endian.
                buff.order(ByteOrder.LITTLE_ENDIAN);
                buff.putInt(amount);
                bos.write(buff.array());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String vTransaction;
        if (!BleUtils.isNullOrBlank(vTransaction = (String) dictionary.get("Transaction"))) // for Offer type
        {
            // An unrecognised Transaction string is encoded as LASSO_TRANSACTION_TYPE_UNKNOWN
            // rather than skipped.
            BCLasso.LassoTransactionType value = BCKLassoTransactionTypeForKey(vTransaction);

            // Size 2 covers the type byte plus one transaction-type byte.
            byte[] header = {2, BCLasso.LassoValueType.LASSO_VALUE_TYPE_TRANSACTION.getByteValue(), (byte) (value.getValue())};

            try {
                bos.write(header);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String strCode;
        if (!BleUtils.isNullOrBlank(vTransaction) && vTransaction.equals("Code") && !BleUtils.isNullOrBlank(strCode = (String) dictionary.get("Code"))) {
            byte[] ascii = strCode.getBytes(Charset.forName("US-ASCII"));

            // String entries use a size byte of ASCII length plus one, for the type byte.
            byte[] header = {(byte) (ascii.length + 1), BCLasso.LassoValueType.LASSO_VALUE_TYPE_CODE.getByteValue()};
            try {
                bos.write(header);
                bos.write(ascii);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String vOfferId;
        if (!BleUtils.isNullOrBlank(vOfferId = (String) dictionary.get("OfferId"))) {
            byte[] ascii = vOfferId.getBytes(Charset.forName("US-ASCII"));

            byte[] header = {(byte) (ascii.length + 1), BCLasso.LassoValueType.LASSO_VALUE_TYPE_OFFER_ID.getByteValue()};

            try {
                bos.write(header);
                bos.write(ascii);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String vReferenceId;
        if (!BleUtils.isNullOrBlank(vReferenceId = (String) dictionary.get("ReferenceId"))) // for ReferenceId type
        {
            byte[] ascii = vReferenceId.getBytes(Charset.forName("US-ASCII"));

            byte[] header = {(byte) (ascii.length + 1), BCLasso.LassoValueType.LASSO_VALUE_TYPE_REFERENCE_ID.getByteValue()};

            try {
                bos.write(header);
                bos.write(ascii);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // add Function
        byte[] functionHeader = {2, BCLasso.LassoValueType.LASSO_VALUE_TYPE_FUNCTION.getByteValue(), BCLasso.LassoFunctionType.LASSO_FUNCTION_TYPE_REDEEM.getByteValue()};
        try {
            bos.write(functionHeader);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] header = {5, BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_TIME.getByteValue()};
        // Device time is in whole seconds, written as a signed 32-bit value, so a count above
        // Integer.MAX_VALUE aborts the encoding with a RuntimeException.
        long timeInterval = System.currentTimeMillis() / 1000L;

        if (timeInterval > Integer.MAX_VALUE) {
            throw new RuntimeException("second value is greater than 32 bits");
        }

        try {
            ByteBuffer buff = ByteBuffer.allocate(4);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.putInt((int) timeInterval);
            bos.write(header);
            bos.write(buff.array());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Packet header: a length byte of body size plus one, then packet type 1. The whole packet
        // is this header followed by the body.
        byte[] dateHeader = {(byte) (bos.size() + 1), 1};
        ByteArrayOutputStream retData = new ByteArrayOutputStream();
        try {
            retData.write(dateHeader);
            retData.write(bos.toByteArray());
            BCLog.Log.d(TAG, "data body size:%d, len:%d, retdata size:%d", bos.size(), bos.toByteArray().length, retData.size());
        } catch (IOException e) {
            e.printStackTrace();
        }

        BCLog.Log.d(TAG, "return data len:%d", retData.toByteArray().length);
        return ByteBuffer.wrap(retData.toByteArray());
    }

    // keyForEnum
    private BCLasso.LassoTransactionType BCKLassoTransactionTypeForKey(String transkey) {
        if (BleUtils.isNullOrBlank(transkey)) return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_UNKNOWN;

        if (transkey.equals("Discount")) return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_DISCOUNT;
        if (transkey.equals("Value")) return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_VALUE;
        if (transkey.equals("Code")) return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_CODE;

        return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_UNKNOWN;
    }

    private void exitLassoForSerialNumbers(List<String> lostSerialNumberList) {
        // Matching lassos are collected first and removed after the loop. didExitLasso fires once
        // per matching stored lasso, while the lock is held.
        synchronized (mLassoMapForSerialNumber) {
            List<String> deletedLassoSerialNumbers = new ArrayList<String>();
            for (BCLasso lasso : mLassoMapForSerialNumber.values()) {
                if (lostSerialNumberList.contains(lasso.getBeacon().getSerialNumber())) {
                    deletedLassoSerialNumbers.add(lasso.getBeacon().getSerialNumber());
                    BCLassoManagerCallback callback = mLassoManagerCallback.get();

                    if (callback != null) {
                        callback.didExitLasso(lasso);
                    }
                }
            }

            for (String serialNumber : deletedLassoSerialNumbers)
                mLassoMapForSerialNumber.remove(serialNumber);
        }
    }

    /**
     * Shared by user calls (fromUser true) and tap events. Only user calls report a missing lasso,
     * a missing cached beacon or a refused redemption back through didLassoResponse.
     */
    private void requestData(BCLasso lasso, boolean fromUser) {
        BCLassoManagerCallback callback = mLassoManagerCallback.get();

        if (fromUser) {
            if (lasso == null) {
                if (callback != null) {
                    callback.didLassoResponse(lasso, null, new BCError(-1, "Beacon is not found."));
                }
                return;
            }
        }

        // The cached beacon is used for the command; a beacon that is no longer cached stops the
        // request.
        BCBeaconInternal beaconInternal = ServiceLocator.getInstance().getBeaconCache().findCachedBeacon((BCBeaconInternal) lasso.getBeacon());

        if (beaconInternal == null) {
            if (fromUser) {
                if (callback != null) {
                    callback.didLassoResponse(lasso, null, new BCError(-1, "Beacon is not found."));
                }
                return;
            } else {
                // do nothing
                return;
            }
        }

        isRedeeming = true; // set true when calling shouldBeginRedemptionRequest.
        // call shouldBeginRedemptionRequest
        boolean shouldRequestData = false;
        if (callback != null) {
            shouldRequestData = callback.shouldBeginRedemptionRequest(lasso);
        }

        if (shouldRequestData) {
            ByteBuffer data = null;

            if (callback != null) {
                // A raw request from the callback takes priority; the mapping is used only when
                // this returns null or a zero-capacity buffer.
                data = callback.getDataRequestForLasso(lasso);
            }

            if (data == null || data.capacity() < 1) {
                Map<String, String> mapping = null;

                if (callback != null) {
                    mapping = callback.getMappingForLasso(lasso);
                }

                if (mapping == null || mapping.size() < 1) {
                    isRedeeming = false;

                    if (callback != null)
                        callback.didLassoResponse(lasso, null, new BCError(-1, "No data request or mapping implemented."));

                    return;
                }

                // Copied into a Map<String, Object> because the packet encoder takes that type.
                Map<String, Object> mappingExpanded = new HashMap<String, Object>();
                for (Map.Entry<String, String> entry : mapping.entrySet()) {
                    mappingExpanded.put(entry.getKey(), entry.getValue());
                }

                data = BCKLassoPacketData(mappingExpanded);
            }

            if (data != null && data.capacity() >= 1) {
                BCLog.Log.d(TAG, "tap command initialized."); // for debug
                // Sent as a one-element list. The exchange then completes in onDidComplete or
                // onDidResponseData, which clear isRedeeming.
                beaconInternal.requestDataForLasso(Arrays.asList(data), new BCBeaconCommandCallback() {
                    @Override
                    public void onDidUpdateStatus() {
                    }

                    @Override
                    public void onDidUpdateProgress(int level, int progress, String message) {
                        Object[] args = new Object[3];
                        args[0] = level;
                        args[1] = progress;
                        args[2] = message;
                        BCLog.Log.d(TAG, "type: %d progress: %d %s", args);
                    }

                    @Override
                    public void onDidComplete(BCError error) {
                        // Reports an error response only if onDidResponseData has not already
                        // cleared the flag, so an exchange that returned data gets no second
                        // response.
                        if (isRedeeming) {
                            isRedeeming = false; // only when did not get data.

                            BCLassoManagerCallback callback = mLassoManagerCallback.get();
                            if (callback != null) {
                                callback.didLassoResponse(lasso, null, error);
                            }
                        }
                    }

                    @Override
                    public void onDidResponseData(List<ByteBuffer> list) {
                        isRedeeming = false;

                        Map<String, Object> receivedDataDict = new HashMap<String, Object>();
                        if (list != null && list.size() > 0) {
                            // Only the first returned buffer is parsed; a null or empty list
                            // yields an empty map.
                            receivedDataDict = BCKLassoParseData(list.get(0));
                        }

                        BCLassoManagerCallback callback = mLassoManagerCallback.get();
                        if (callback != null) {
                            callback.didLassoResponse(lasso, receivedDataDict, null);
                        }
                    }
                });
            } else {
                if (callback != null) {
                    callback.didLassoResponse(lasso, null, new BCError(-1, "No data request or mapping implemented."));
                }
                isRedeeming = false;
            }
        } else {
            // The redemption was refused or no callback is registered, so the flag is cleared.
            // Only user-initiated requests are told why.
            isRedeeming = false;

            if (fromUser && callback != null) {
                callback.didLassoResponse(lasso, null, new BCError(-1, "callback.shouldBeginRedemptionRequest returns false."));
            }
        }
    }

    /**
     * Registers a callback to receive {@link BCLassoManagerCallback methods}
     *
     * @param callback - {@link BCLassoManagerCallback}
     */
    public void registerLassoManagerCallback(BCLassoManagerCallback callback) {
        // Replaces any previous callback; the reference is weak, so the caller must keep the
        // callback alive.
        mLassoManagerCallback = new WeakReference<BCLassoManagerCallback>(callback);
    }

    /**
     * Adds lasso keys to register
     *
     * @param keys - List<String>
     */
    public void addLassoKeys(List<String> keys) {
        // Duplicate keys collapse in the set. The trigger is rebuilt only while enabled.
        synchronized (mLassoRegisterKeySet) {
            mLassoRegisterKeySet.addAll(keys);
        }

        if (isEnabled) setupRegisterEventFilters();
    }

    /**
     * Remove lasso keys
     *
     * @param keys - List<String>
     */
    public void removeLassoKeys(List<String> keys) {
        // Keys not in the set are ignored. Removing the last key while enabled removes the
        // in-range trigger.
        synchronized (mLassoRegisterKeySet) {
            for (String key : keys) {
                mLassoRegisterKeySet.remove(key);
            }
        }

        if (isEnabled) setupRegisterEventFilters();
    }

    /**
     * Enables/Disables monitoring for Lassos. By default, the manager stays off.
     *
     * @param value - boolean
     */
    public void setEnabled(boolean value) {
        // Key count is read under the set's lock to decide whether enabling can install the
        // trigger.
        int size = 0;
        synchronized (mLassoRegisterKeySet) {
            // if no key, do not set enabled.
            size = mLassoRegisterKeySet.size();
        }

        // The trigger is installed only on a change from disabled to enabled with at least one
        // key.
        if (value && !isEnabled && size > 0) {
            // then get going with sending all requests
            isEnabled = value;
            setupRegisterEventFilters();
        } else if (!value) {
            // Disabling clears stored lassos without calling didExitLasso and removes both
            // triggers once initialized.
            mLassoMapForSerialNumber.clear();

            synchronized (isInitialized) {
                if (isInitialized) {
                    // remove trigger
                    mEventMgr.removeMonitoredEvent(triggerTapLasso);
                    mEventMgr.removeMonitoredEvent(triggerInRangeLasso);
                }
            }
        }

        // Set in every branch, so enabling with no keys still marks the manager enabled; a later
        // addLassoKeys then installs the trigger.
        isEnabled = value;
    }

    /**
     * Requests data from a lasso, building the request from {@link BCLassoManagerCallback#getDataRequestForLasso}
     * or {@link BCLassoManagerCallback#getMappingForLasso}.
     *
     * @param lasso - Lasso to request data from
     */
    public void requestData(BCLasso lasso) {
        // A null lasso is reported back as "Beacon is not found." instead of being sent.
        requestData(lasso, true);
    }

}
