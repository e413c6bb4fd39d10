/*
 * Watches for beacons tied to registered lasso keys, reports entering and leaving them, and runs a
 * tap-to-redeem exchange with the beacon. Once the SDK service is up, an in-range trigger matches
 * synced beacons filtered by the registered keys. The first hit for each serial number stores a
 * BCLasso, notifies the callback and replaces the single tap trigger with one bound to that
 * beacon's serial number and radius. A tap asks the callback whether to redeem and for a string
 * map. That map is packed into a length-prefixed entry packet with a SHA-256 digest and sent to
 * the beacon's USB host endpoint, and the reply is parsed back into a map. Site exits drop stored
 * lassos and report them.
 */
package com.valtenor.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A single instance, reached through getInstance, holds all lasso state; the private constructor
 * keeps other code from making a second one.
 */
public class BCLassoManager {

    //Begin Public Declares
    public enum LassoDataType {
        /**
         * The four data types carry the numbers 1 to 4, kept in mValue through the constructor.
         */
        LASSO_DATA_TYPE_ASCII(1),
        LASSO_DATA_TYPE_INTEGER(2),
        LASSO_DATA_TYPE_DATA(3),
        LASSO_DATA_TYPE_DATE(4);

        LassoDataType(int n) {
            mValue = n;
        }
        private int mValue = 0x00;
    }
    //End Public Declares

    private final static String TAG = "BCLassoManager";

    /**
     * Held weakly, so the host must keep its own strong reference; once the callback is collected,
     * get() returns null, every notification is skipped and no redemption is sent, because the
     * mapping comes back null.
     */
    private WeakReference<BCLassoManagerCallback> mLassoManagerCallback = new WeakReference<>(null);
    /**
     * Keys handed to the in-range filter; every read or change here locks on the set itself, and
     * the filter gets a copy rather than the set.
     */
    private Set<String> mLassoRegisterKeySet;
    /**
     * Keyed by beacon serial number; an entry exists from the first in-range event for that beacon
     * until a site exit lists its serial number or lasso is disabled.
     */
    private Map<String, BCLasso> mLassoMapForSerialNumber; // sn => lasso object mapping
    /**
     * Set by setEnabled; while false, key changes and setupRegisterEventFilters leave the triggers
     * untouched.
     */
    private boolean isEnabled;
    /**
     * Becomes true only in initLassoManager, after mEventMgr is set; trigger setup and the
     * removals in setEnabled check it, since both need the event manager.
     */
    private volatile Boolean isInitialized = false;

    /**
     * These identifiers are used to register and remove the two triggers and, in onTriggeredEvent,
     * to tell which one fired.
     */
    private final static String triggerTapLasso = "triggerTapLasso";
    private final static String triggerInRangeLasso = "triggerInRangeLasso";
    private BCEventManager mEventMgr;
    /**
     * True while one tap redemption is in flight; further tap events are ignored until a decline,
     * an empty mapping, a response or completion clears it.
     */
    private boolean isRedeeming;
    /**
     * Length of a SHA-256 digest in bytes, counted in the packet size byte.
     */
    private final static byte CC_SHA256_DIGEST_LENGTH     = 32;

    // for calculation with CC_SHA256
    private final static String SHARED_SECRET_KEY = "SHARED_SECRET_KEY";

    /**
     * The JVM initializes this holder once, on the first getInstance call, so the constructor runs
     * once and only when first needed.
     */
    private static class InstanceHolder {
        final static BCLassoManager INSTANCE = new BCLassoManager();
    }

    public static BCLassoManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * With a service context the event manager is wired at once; otherwise the service callback
     * does it on start. In the immediate case the triggers are set up only when setEnabled is
     * called.
     */
    private BCLassoManager() {
        mLassoMapForSerialNumber = new ConcurrentHashMap();
        mLassoRegisterKeySet = Collections.synchronizedSet(new HashSet());

        if (ValteNorSDKService.getServiceContext() != null) {
            this.initLassoManager();
        } else {
            ValteNorSDKService.registerValteNorSDKServiceCallback(this.getClass().getName(),
                    mValteNorSDKServiceCallback);
        }
    }

    /**
     * Must run before any trigger work: it sets mEventMgr, registers for site exits that clear
     * stored lassos, and only then marks the manager initialized.
     */
    private void initLassoManager() {
        this.mEventMgr = BCEventManager.getInstance();
        ServiceLocator.getInstance().getSiteManager().addExitCallback(
                this.getClass().getName(), mExitMonitorCallback);
        synchronized (this.isInitialized) {
            this.isInitialized = true;
        }
    }

    /**
     * Only the service start is acted on; every other notification is ignored.
     */
    private IValteNorSDKServiceCallback mValteNorSDKServiceCallback
            = new IValteNorSDKServiceCallback() {
        @Override
        public void onScanResult(String scanResult) {
            //nothing
        }

        @Override
        public void onDidStopService() {
            //nothing
        }

        @Override
        public void onDidStartService() {
            BCLog.Log.d(TAG, "onDidStartService");
            // setupRegisterEventFilters returns at once while isInitialized is false, so running
            // it before this would set up nothing.
            BCLassoManager.this.initLassoManager();
            //must be called after initLassoManager function
            BCLassoManager.this.setupRegisterEventFilters();
        }

        @Override
        public void onDidFailWithError(BCError error) {
            //nothing
        }

        @Override
        public void onDidEnterASite() {
            //nothing
        }

        @Override
        public void onDidEnterForeground() {
            //nothing
        }

        @Override
        public void onDidEnterBackground() {
            //nothing
        }

        @Override
        public void onDidExitAllSites() {
            //nothing
        }

        @Override
        public void onScanStop(String scanID, long timestamp) {
            //nothing
        }

        @Override
        public void onScanStart(String scanID, long timestamp) {
            //nothing
        }
    };

    /**
     * Replaces any earlier callback; only the newest one is notified.
     */
    public void registerLassoManagerCallback(BCLassoManagerCallback callback) {
        mLassoManagerCallback = new WeakReference<>(callback);
    }

    /**
     * Duplicate keys collapse in the set. When enabled, the in-range trigger is rebuilt with the
     * full key set, so new keys apply at once.
     */
    public void addLassoKeys(List<String> keys) {
        synchronized (mLassoRegisterKeySet) {
            mLassoRegisterKeySet.addAll(keys);
        } // setup the events below if this is enabled
        if (isEnabled) setupRegisterEventFilters(); //add In-Range event when the lasso key changed
    }

    /**
     * Keys not in the set are ignored. Removing the last key while enabled leaves no in-range
     * trigger, because the old one is removed before the empty check.
     */
    public void removeLassoKeys(List<String> keys) {
        synchronized (mLassoRegisterKeySet) {
            for (String key : keys) {
                mLassoRegisterKeySet.remove(key);
            }
        }
        // setup the events below if this is enabled
        if (isEnabled) setupRegisterEventFilters (); //add In-Range event when the lasso key changed
    }

    /**
     * Enabling sets up the trigger only when the flag flips from false to true with at least one
     * key. With no keys the flag still ends up true, so a later addLassoKeys sets it up. Disabling
     * forgets every stored lasso without calling didExitLasso and removes both triggers.
     */
    public void setEnabled(boolean b) {
        int size;
        synchronized (mLassoRegisterKeySet) {
            size = mLassoRegisterKeySet.size();
        }
        if (b && !isEnabled && size > 0)  {
            isEnabled = true;
            setupRegisterEventFilters ();
        } else if (!b) { //disable lasso -> clear the lasso map and the monitored events
            mLassoMapForSerialNumber.clear();
            synchronized (isInitialized) {
                if (isInitialized) {
                    mEventMgr.removeMonitoredEvent(triggerTapLasso);
                    mEventMgr.removeMonitoredEvent(triggerInRangeLasso);
                }
            }
        }
        // Runs in every branch, so a repeated setEnabled(true) keeps the flag but does not rebuild
        // the trigger.
        isEnabled = b;
    }

    //BCEvent for In-Range event
    private void setupRegisterEventFilters() {
        // Keys may change before the service starts or while disabled; in both cases nothing is
        // set up, and setEnabled or onDidStartService calls this again later.
        if (!isEnabled) return;
        if (!isInitialized) return;
        // Removed first so at most one in-range trigger exists, and so an empty key set leaves
        // none.
        mEventMgr.removeMonitoredEvent(triggerInRangeLasso);
        List<String> lassoKeySet; // caution : (new ArrayList<KeyType>(set)) doesn't make a separate clone.
        // just copy the reference to the elements, not each element
        synchronized (mLassoRegisterKeySet) {
            // Taken under the lock, so the filter gets a snapshot; later key changes reach the
            // filter only through another call here.
            lassoKeySet = new ArrayList<>(mLassoRegisterKeySet); // shallowCopy
        }
        if (lassoKeySet.size() == 0) {
            BCLog.Log.d(TAG, "mLassoRegisterKeySet is empty.");
            return;
        }

        List<BCEventFilter> filters = new ArrayList<BCEventFilter>();
        // A beacon passes only if its sync status is present and equals synced; a null status
        // fails the filter rather than throwing.
        filters.add(BCEventFilter.filterByPredicate( new BCPredicate() {
            public boolean isSynced(BCBeacon beacon) {
                return (null != beacon.getSyncStatus() && beacon.getSyncStatus().getValue()
                        == BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_SYNCED.getValue());
            }
            @Override
            public boolean apply(Object o) { return isSynced((BCBeacon)o); }
        }));
        filters.add(BCEventFilter.filterByCustomValuesWithKeys(lassoKeySet));
        BCTrigger trigger = new BCTrigger(triggerInRangeLasso, filters);
        // Set to Integer.MAX_VALUE so the number of repeats is not limited by a small count;
        // repeated hits for a stored serial number are ignored in onTriggeredEvent.
        trigger.setRepeatCount(Integer.MAX_VALUE);
        mEventMgr.monitorEventWithTrigger(trigger, mEventManagerCallback);
        BCLog.Log.d(TAG, "triggerInRangeLasso is setup");
    }

    //BCEvent for Tap-Event
    private void setupRedemptionEventFilterForLasso(BCLasso lasso)  {
        // Only one tap trigger exists at a time: each newly entered lasso replaces the previous
        // one, so taps are matched only against the most recently entered beacon.
        if (lasso == null) return;
        mEventMgr.removeMonitoredEvent(triggerTapLasso);
        List<BCEventFilter> filters = new ArrayList<>();
        filters.add(BCEventFilter.filterByPredicate( new BCPredicate() {
            // A beacon without a serial number never matches.
            public boolean matchesSerialNumber(BCBeacon beacon) {
                String sn = beacon.getSerialNumber();
                return (sn != null && sn.equals(lasso.getBeacon().getSerialNumber()));
            }
            @Override
            public boolean apply(Object o) {return matchesSerialNumber((BCBeacon)o); }
        }));
        // Fallback upper bound when the lasso has no beacon; otherwise the lasso's radius sets how
        // near the beacon must be, from 0 up to that radius.
        double radius = .1;
        if (lasso != null && lasso.getBeacon() != null) radius = lasso.getRadius();
        filters.add(BCEventFilter.filterByAccuracyRangeFrom(0, radius));
        BCTrigger trigger = new BCTrigger(triggerTapLasso, filters);
        trigger.setRepeatCount(Integer.MAX_VALUE);
        mEventMgr.monitorEventWithTrigger(trigger, mEventManagerCallback);
        BCLog.Log.d(TAG, "triggerTapLasso is setup");
    }


    // packet layout: size byte, data type byte, then entries of (length, value type, value)
    private Map<String, Object> BCKLassoParseData(ByteBuffer packet_buffer) {
        // Keys are the value type names from BCKLassoValueTypeKeyForEnum, plus "DataType" for the
        // second byte; a buffer under two bytes yields an empty map.
        Map<String, Object> data = new HashMap<>();
        byte[] buffer = packet_buffer.array();
        if (buffer.length < 2) {
            return data;
        }
        byte size = buffer[0];
        data.put("DataType", new Byte(buffer[1]));
        // Walks entries from index 2 while inside both the declared size and the array. Example:
        // an amount entry 5, type, then four bytes at index 2 reads length and type, decodes
        // indices 4 to 7 and moves offset to 8.
        for (int offset = 2; offset < size && offset + 1 < buffer.length; ) {
            byte value_size = buffer[offset];
            offset++;
            byte value_type = buffer[offset];
            offset++;
            // A length below one, or a value that would run past the array, stops parsing; entries
            // already read are kept.
            if (value_size < 1 || offset + value_size - 1 > buffer.length) {
                break;
            }
            // An unknown type gives a null key: the value is still decoded and skipped over, but
            // not stored.
            String key = BCKLassoValueTypeKeyForEnum(value_type);

            Object value = BCKDecodeDataForValueType(value_type, packet_buffer, offset, value_size - 1);
            // The length byte counts the type byte, so the value spans value_size - 1 bytes.
            offset += (value_size - 1);
            if (!Strings.isBlank(key)) {
                data.put(key, value);
            }
        }
        return data;
    }



    /**
     * Amounts and device times need four bytes and return null when short. The five text types
     * decode as ASCII, and any other type comes back as a ByteBuffer wrapping a copy of its bytes.
     */
    private Object BCKDecodeDataForValueType(byte type, ByteBuffer buffer, int offset, int value_size) {

        if (type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_AMOUNT.getByteValue()) {
            if (value_size < 4 || offset + 4 > buffer.limit()) {
                return null;
            }
            // Absolute read in the buffer's own byte order; the buffer's position is left
            // unchanged.
            return buffer.getInt(offset);
        } else if (type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_TIME.getByteValue()) {
            if (value_size < 4 || offset + 4 > buffer.limit()) {
                return null;
            }
            // Seconds since the epoch, widened to long before multiplying so large values don't
            // overflow int. Example: 1000 seconds become a Date 1,000,000 ms after the epoch.
            long milliseconds = (long)buffer.getInt(offset) * 1000l;
            return new Date(milliseconds);
        } else if (type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_OFFER_ID.getByteValue()
                || type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_REFERENCE_ID.getByteValue()
                || type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_CODE.getByteValue()
                || type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_RESPONSE_CODE.getByteValue()
                || type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_MESSAGE.getByteValue()) {
            byte[] retBuffer = buffer.array();
            return new String(retBuffer, offset, value_size, StandardCharsets.US_ASCII);
        } else {
            // Copied so the returned buffer does not share the packet's array.
            byte[] ret = new byte[value_size];
            byte[] bdata = buffer.array();
            System.arraycopy(bdata, offset, ret, 0, value_size);
            return ByteBuffer.wrap(ret);
        }
    }

    // maps a value type byte to the key name used in the parsed data
    private String BCKLassoValueTypeKeyForEnum(byte type) {
        // Each known type byte maps to its LassoValueType name, which becomes the key in the
        // parsed map; unknown bytes are logged and give null.
        switch (type) {
            case 39:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_AUX_DATA.getName();
            case 33:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_TRANSACTION.getName();
            case 34:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_AMOUNT.getName();
            case 32:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_ID.getName();
            case 42:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_RESPONSE_CODE.getName();
            case 36:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_OFFER_ID.getName();
            case 38:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_REFERENCE_ID.getName();
            case 35:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_CODE.getName();
            case 43:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_MESSAGE.getName();
            case 37:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_TIME.getName();
            case 4:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_FUNCTION.getName();
            case 40:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_ACCOUNT_HOLDER_UID.getName();
            case 41:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_DIGEST.getName();
            default:
                BCLog.Log.d(TAG, "Unknown Lasso Value Type(id:" + type + ")");
                return null;
        }
    }

    /**
     * Entries follow a fixed order: amount, transaction, code, offer ID, reference ID, function,
     * device time, and last a digest. Each length byte counts the type byte plus the value. Blank
     * or absent map values are left out, while function and device time are always written. A null
     * map returns null.
     */
    private ByteBuffer BCKLassoPacketData(Map<String, String> data) {
        // check argument
        if (data == null)
            return null;

        ByteArrayOutputStream value_buffer = new ByteArrayOutputStream();

        String offer_amount_string = data.get("Amount");
        if (!Strings.isBlank(offer_amount_string)) {

            try {

                // parseInt runs before any write, so a non-numeric amount adds no partial entry;
                // the error is only printed.
                int offer_amount = Integer.parseInt(offer_amount_string);
                value_buffer.write(new byte[]{
                        5, BCLasso.LassoValueType.LASSO_VALUE_TYPE_AMOUNT.getByteValue()
                });

                // Written least significant byte first. Example: 300 becomes 2C 01 00 00 after the
                // 5 and type bytes.
                ByteBuffer BufferAmount = ByteBuffer.allocate(4);
                BufferAmount.order(ByteOrder.LITTLE_ENDIAN);
                BufferAmount.putInt(offer_amount);

                value_buffer.write(BufferAmount.array());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String transaction_type_string = data.get("Transaction");
        if (!Strings.isBlank(transaction_type_string)) {
            // Unrecognized names map to the unknown transaction type, and the entry is still
            // written.
            BCLasso.LassoTransactionType type = BCKLassoTransactionTypeForKey(transaction_type_string);
            byte[] TransactionBuffer = {
                    2, BCLasso.LassoValueType.LASSO_VALUE_TYPE_TRANSACTION.getByteValue(), (byte) type.getValue()
            };

            try {
                value_buffer.write(TransactionBuffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // add code to value if "Code"
        if (!Strings.isBlank(transaction_type_string) && transaction_type_string.equals("Code")) {

            String code_string = data.get("Code");
            if (!Strings.isBlank(code_string)) {
                byte[] code_bytes = code_string.getBytes(StandardCharsets.US_ASCII);

                byte[] CodeBuffer = {
                        (byte) (code_bytes.length + 1), BCLasso.LassoValueType.LASSO_VALUE_TYPE_CODE.getByteValue()
                };
                try {
                    value_buffer.write(CodeBuffer);
                    value_buffer.write(code_bytes);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        // Offer ID
        String offer_id_string = data.get("OfferId");
        if (!Strings.isBlank(offer_id_string)) {
            byte[] offer_id_bytes = offer_id_string.getBytes(StandardCharsets.US_ASCII);
            byte[] OfferIDBuffer = {
                    (byte) (offer_id_bytes.length + 1), BCLasso.LassoValueType.LASSO_VALUE_TYPE_OFFER_ID.getByteValue()
            };
            try {
                value_buffer.write(OfferIDBuffer);
                value_buffer.write(offer_id_bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reference ID
        String reference_id_string = data.get("ReferenceId");
        if (!Strings.isBlank(reference_id_string)) {
            byte[] reference_id_bytes = reference_id_string.getBytes(StandardCharsets.US_ASCII);
            byte[] ReferenceIDBuffer = {
                    (byte) (reference_id_bytes.length + 1), BCLasso.LassoValueType.LASSO_VALUE_TYPE_REFERENCE_ID.getByteValue()
            };
            try {
                value_buffer.write(ReferenceIDBuffer);
                value_buffer.write(reference_id_bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Function
        byte[] FunctionBuffer = {
                2, BCLasso.LassoValueType.LASSO_VALUE_TYPE_FUNCTION.getByteValue(), BCLasso.LassoFunctionType.LASSO_FUNCTION_TYPE_REDEEM.getByteValue()
        };
        // Every request carries the redeem function entry, whatever the map holds.
        try {
            value_buffer.write(FunctionBuffer);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Device Time
        byte[] DeviceTimeBuffer = {
                5, BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_TIME.getByteValue()
        };

        // Seconds since the epoch must fit a signed 32-bit value; beyond that the method throws
        // instead of writing a wrapped time.
        long seconds = System.currentTimeMillis() / 1000;
        if (seconds > 0x7fffFFFF) {
            throw new RuntimeException("second value is greater than 32 bits");
        }

        try {
            ByteBuffer bf_second = ByteBuffer.allocate(4);
            bf_second.order(ByteOrder.LITTLE_ENDIAN);
            bf_second.putInt((int) seconds);
            value_buffer.write(DeviceTimeBuffer);
            value_buffer.write(bf_second.array());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // START TO SHA256

        // header
        byte[] header_carray = {
                (byte) (CC_SHA256_DIGEST_LENGTH + value_buffer.size() + 2 + 1),
                1,
        };

        // The size byte counts every byte after itself: the data type byte, the body, the two-byte
        // digest entry header and the 32 digest bytes, so body + 35. Example: a body of only
        // function (3) and device time (6) gives 44, in a 45-byte packet.
        ByteArrayOutputStream retData = new ByteArrayOutputStream();
        try {
            retData.write(header_carray);
            retData.write(value_buffer.toByteArray());

            BCLog.Log.d(TAG, "data body size:" + value_buffer.size() + ", len:" + value_buffer.toByteArray().length +
                    ", retdata size:" + retData.size());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // first, XOR the data
        byte[] value4hash;
        // Only the digest input is XORed; the packet itself keeps the plain header and body.
        byte[] key = SHARED_SECRET_KEY.getBytes(StandardCharsets.US_ASCII);
        value4hash = retData.toByteArray();
        int key_size = key.length;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The key repeats over the data: byte i uses key[i % key length], so with a 4-byte key
        // byte 5 uses key[1].
        for (int i = 0; i < retData.size(); i++) {
            int b2 = (key[i % key_size]);
            byte xor = (byte) (value4hash[i] ^ b2);
            output.write(xor);
        }
        // If SHA-256 is unavailable, the exception is only printed and the packet goes out without
        // a digest entry.
        MessageDigest input_digest = null;
        try {
            input_digest = MessageDigest.getInstance("SHA-256");
            // The 32 digest bytes are appended as an entry whose length byte is 33.
            byte[] input_result = input_digest.digest(output.toByteArray());
            BCLog.Log.d(TAG, "SHA-256: " + new String(input_result));

            byte[] DigestBuffer = {
                    (byte) (input_result.length + 1), BCLasso.LassoValueType.LASSO_VALUE_TYPE_DIGEST.getByteValue()
            };

            retData.write(DigestBuffer);
            retData.write(input_result);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        BCLog.Log.d(TAG, "return data len:" + retData.toByteArray().length);
        return ByteBuffer.wrap(retData.toByteArray());
    }


    /**
     * Exact, case-sensitive match on Discount, Value or Code; anything else, or blank, is the
     * unknown type.
     */
    private BCLasso.LassoTransactionType BCKLassoTransactionTypeForKey(String type) {
        if (Strings.isBlank(type))
            return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_UNKNOWN;

        if (type.equals("Discount")) {
            return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_DISCOUNT;
        }

        if (type.equals("Value")) {
            return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_VALUE;
        }

        if (type.equals("Code")) {
            return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_CODE;
        }

        return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_UNKNOWN;
    }


    /**
     * Receives serial numbers of exited beacons. Matching lassos are reported through didExitLasso
     * and then removed, so a later in-range event for that beacon counts as a new entry.
     */
    private StringsListener mExitMonitorCallback = new StringsListener() {
        @Override
        public void onStringsReceived(List<String> strings) {

            synchronized (mLassoMapForSerialNumber) {
                List<String> exitedSns = new ArrayList();
                for (BCLasso lasso : mLassoMapForSerialNumber.values()) {
                    if (strings.contains(lasso.getBeacon().getSerialNumber())) {
                        exitedSns.add(lasso.getBeacon().getSerialNumber());
                        BCLassoManagerCallback mCallback = mLassoManagerCallback.get();
                        if (mCallback != null) {
                            mCallback.didExitLasso(lasso);
                        }
                    }
                }
                // Removal happens after the loop over the values has finished.
                for (String sn : exitedSns) {
                    mLassoMapForSerialNumber.remove(sn);
                }
            }
        }
    };

    /**
     * Handles both triggers. An in-range hit stores and reports a lasso only the first time its
     * serial number appears, then points the tap trigger at it. A tap hit, when no redemption is
     * in flight, runs one request and response exchange with the beacon.
     */
    private BCEventManagerCallback mEventManagerCallback = new BCEventManagerCallback() {
        @Override
        public void onTriggeredEvent(BCTriggeredEvent triggeredEvent) {

            // Only the first beacon of the filtered location is used.
            BCBeacon beacon = (BCBeacon) triggeredEvent.getFilteredMicroLocation().getBeacons().get(0);
            if (beacon == null) {
                return;
            }
            // A new BCLasso is built on every event; for taps it is not the instance stored in the
            // map.
            final BCLasso lasso = new BCLasso(beacon);
            if (triggerInRangeLasso.equals(triggeredEvent.getEvent().getEventIdentifier())) { // when triggerEvent is the InRange one
                synchronized (mLassoMapForSerialNumber) {
                    // Repeated in-range events for a stored serial number do nothing until the
                    // exit callback removes it.
                    if (!mLassoMapForSerialNumber.containsKey(beacon.getSerialNumber())) {
                        mLassoMapForSerialNumber.put(beacon.getSerialNumber(), lasso);
                        BCLassoManagerCallback mCallback = mLassoManagerCallback.get();
                        if (mCallback != null) {
                            mCallback.didEnterLasso(lasso);
                        }
                        // A bound BCEvent just make the Tap-Event setup --> start to monitor ASAP
                        BCLassoManager.this.setupRedemptionEventFilterForLasso(lasso);
                    }
                }
            } else if (!isRedeeming && triggerTapLasso.equals(triggeredEvent.getEvent().getEventIdentifier())) {

                // mark that lasso is being redeemed
                isRedeeming = true;

                // The flag is already set, so taps arriving meanwhile are ignored. Without a
                // callback redemption defaults to allowed, but the mapping stays null and the
                // request is cancelled below.
                boolean shouldRedeem = true;
                BCLassoManagerCallback mCallback = mLassoManagerCallback.get();
                if (mCallback != null) shouldRedeem = mCallback.shouldBeginRedemptionRequest(lasso);

                if (shouldRedeem) {
                    Map<String, String> mapping = null;

                    if (mCallback != null) mapping = mCallback.getMappingForLasso(lasso);
                    // A null or empty mapping cancels the request and clears the flag so the next
                    // tap can redeem.
                    if (mapping == null || mapping.size() < 1) {
                        isRedeeming = false;
                        return;
                    }

                    // The packet is sent as a single-element list to the USB host endpoint.
                    ByteBuffer data = BCLassoManager.this.BCKLassoPacketData(mapping); // ConvertLassoData to ByteBuffer
                    beacon.requestDataArrayFromBeaconEndpoint(
                            BCBeaconUpdates.BCBeaconEndpoint.BC_BEACON_ENDPOINT_USB_HOST,
                            Arrays.asList(data),
                            new BCBeaconCommandCallback() {
                                @Override
                                public void onDidUpdateStatus() { }

                                @Override
                                public void onDidUpdateProgress(int progress, String operation) {
                                    BCLog.Log.d(TAG, "progress: " + progress + " " + operation);
                                }

                                @Override
                                public void onDidComplete(BCError error) {
                                    // If onDidResponseData ran first it already cleared the flag,
                                    // so no second report follows; here the data passed is null.
                                    if (isRedeeming) { // didResponse wasn't called before
                                        isRedeeming = false;

                                        BCLassoManagerCallback mCallback = mLassoManagerCallback.get();
                                        if (mCallback != null) {
                                            mCallback.didLassoResponse(lasso, null, error);
                                        }
                                    }
                                }

                                @Override
                                public void onDidResponseData(List<ByteBuffer> dataList) {
                                    // Only the first buffer is parsed; with no data the callback
                                    // still gets an empty map and no error.
                                    isRedeeming = false;

                                    Map<String, Object> data = new HashMap();
                                    if (dataList != null && dataList.size() > 0) {

                                        data = BCLassoManager.this.BCKLassoParseData(dataList.get(0));
                                    }

                                    BCLassoManagerCallback mCallback = mLassoManagerCallback.get();
                                    if (mCallback != null) {
                                        mCallback.didLassoResponse(lasso, data, null);
                                    }
                                }
                            });
                } else {
                    // A declined redemption clears the flag without sending anything.
                    isRedeeming = false;
                }
            }
        }
    };
}
