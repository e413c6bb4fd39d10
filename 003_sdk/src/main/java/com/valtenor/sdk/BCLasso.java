/*
 * Wraps one beacon and reads its redemption radius from the beacon's custom values, defaulting to
 * 0.1 when there is no beacon, no matching key or a value that does not parse. The constructor
 * fills the radius straight away, and getRadius falls back to 0.1 again if it is still unset. The
 * public key strings are shared with the LassoValueType enum, which pairs each key with a numeric
 * code exposed as a byte. The transaction and function enums likewise expose integer codes.
 */
package com.valtenor.sdk;

/**
 * Class representing the offers specified from a ValteNor Assistant.
 */

public class BCLasso {

    private static final String TAG = "BCLasso";

    /**
     * All Possible LASSO keys
     */
    public static final String BCK_LASSO_VALUE_TYPE_DEVICE_ID_KEY = "DeviceId";
    public static final String BCK_LASSO_VALUE_TYPE_TRANSACTION_KEY = "Transaction";    // Returns BCTransaction type as integer
    public static final String BCK_LASSO_VALUE_TYPE_AMOUNT_KEY = "Amount";
    public static final String BCK_LASSO_VALUE_TYPE_CODE_KEY = "Code";
    public static final String BCK_LASSO_VALUE_TYPE_OFFER_ID_KEY = "OfferId";
    public static final String BCK_LASSO_VALUE_TYPE_DEVICE_TIME_KEY = "DeviceTime";
    public static final String BCK_LASSO_VALUE_TYPE_REFERENCE_ID_KEY = "ReferenceId";
    public static final String BCK_LASSO_VALUE_TYPE_AUX_DATA_KEY = "AuxData";
    public static final String BCK_LASSO_VALUE_TYPE_ACCOUNT_UID_KEY = "AccountHolderUID";
    public static final String BCK_LASSO_VALUE_TYPE_DIGEST_KEY = "Digest";
    public static final String BCK_LASSO_VALUE_TYPE_FUNCTION_KEY = "Function";  // Returns type of function as integer
    public static final String BCK_LASSO_VALUE_TYPE_MESSAGE_KEY = "Message";
    public static final String BCK_LASSO_VALUE_TYPE_RESPONSE_CODE_KEY = "ResponseCode";

    // Offer Transaction Constants
    public static final String BCK_OFFER_TRANSACTION_TYPE_VALUE_KEY = "Value";
    public static final String BCK_OFFER_TRANSACTION_TYPE_CODE_KEY = "Code";
    public static final String BCK_OFFER_TRANSACTION_TYPE_DISCOUNT_KEY = "Discount";

    public static final String BCK_LASSO_RESPONSE_CODE_APPROVED = "00";
    public static final byte LASSO_DATA_TYPE_ALPHA = 0x01;

    /**
     * Compared against each custom value key on the beacon; the matching value must parse as a
     * Double, such as "0.25".
     */
    public static final String BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY = "LassoRedemptionRadius";
    /**
     * Lasso Value Types.
     */
    public enum LassoValueType {

        /**
         * Each constant pairs a numeric code with one of the key strings above: getByteValue
         * returns the code and getName returns the key.
         */
        LASSO_VALUE_TYPE_DEVICE_ID(0x20, BCK_LASSO_VALUE_TYPE_DEVICE_ID_KEY),
        LASSO_VALUE_TYPE_TRANSACTION(0x21, BCK_LASSO_VALUE_TYPE_TRANSACTION_KEY),
        LASSO_VALUE_TYPE_AMOUNT(0x22, BCK_LASSO_VALUE_TYPE_AMOUNT_KEY),
        LASSO_VALUE_TYPE_CODE(0x23, BCK_LASSO_VALUE_TYPE_CODE_KEY),
        LASSO_VALUE_TYPE_OFFER_ID(0x24, BCK_LASSO_VALUE_TYPE_OFFER_ID_KEY),
        LASSO_VALUE_TYPE_DEVICE_TIME(0x25, BCK_LASSO_VALUE_TYPE_DEVICE_TIME_KEY),
        LASSO_VALUE_TYPE_REFERENCE_ID(0x26, BCK_LASSO_VALUE_TYPE_REFERENCE_ID_KEY),
        LASSO_VALUE_TYPE_AUX_DATA(0x27, BCK_LASSO_VALUE_TYPE_AUX_DATA_KEY),
        LASSO_VALUE_TYPE_ACCOUNT_HOLDER_UID(0x28, BCK_LASSO_VALUE_TYPE_ACCOUNT_UID_KEY),
        LASSO_VALUE_TYPE_DIGEST(0x29, BCK_LASSO_VALUE_TYPE_DIGEST_KEY),
        LASSO_VALUE_TYPE_RESPONSE_CODE(0x2A, BCK_LASSO_VALUE_TYPE_RESPONSE_CODE_KEY), // 00 Approved
        LASSO_VALUE_TYPE_MESSAGE(0x2B, BCK_LASSO_VALUE_TYPE_MESSAGE_KEY),
        /**
         * Its code does not continue the consecutive run used by the constants above it.
         */
        LASSO_VALUE_TYPE_FUNCTION(4, BCK_LASSO_VALUE_TYPE_FUNCTION_KEY);

        /**
         * The cast keeps only the low 8 bits; every code here is at most 0x2B, below 0x80, so the
         * byte stays positive and equal to the int.
         */
        public byte getByteValue() {
            return (byte)mValue;
        }

        public String getName() { return mKey; }

        private int mValue = 0;
        private String mKey = null;

        private LassoValueType(int value, String keyName) {
            mValue = value;
            mKey = keyName;
        }
    }

    /**
     * Lasso Transaction Types.
     */
    public enum LassoTransactionType {

        LASSO_TRANSACTION_TYPE_UNKNOWN(0),
        LASSO_TRANSACTION_TYPE_VALUE(1),
        LASSO_TRANSACTION_TYPE_DISCOUNT(2),
        LASSO_TRANSACTION_TYPE_CODE(3);

        private int mValue = 0;

        private LassoTransactionType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum LassoFunctionType {

        LASSO_FUNCTION_TYPE_REDEEM(1),
        LASSO_FUNCTION_TYPE_QUERY(2);

        private int mValue = 0;

        private LassoFunctionType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public byte getByteValue() {
            return (byte) mValue;
        }
    }

    /**
     * A null beacon is accepted and gives the default radius.
     */
    public BCLasso(BCBeacon beacon) {
       mBeacon = beacon;

        setupPropertiesFromCustomValues();
    }

    protected void setupPropertiesFromCustomValues() {
        // The default is set before the null check, so every exit path leaves a radius, even with
        // no beacon or no matching key.
        mRedemptionRadius = 0.1;

        if (mBeacon == null) {
            return;
        }

        for (BCCustomValue customValue : mBeacon.getCustomValues()) {
            if (BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY.equals(customValue.getKey())) {
                try {
                    // If parsing fails, the catch only logs and mRedemptionRadius keeps the 0.1
                    // set above.
                    mRedemptionRadius = Double.valueOf(customValue.getValue());

                } catch (NumberFormatException e) {
                    BCLog.Log.d(TAG, "custom value " + BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY + " is not a valid Double value, use 0.1 by default.");
                }
                // Stops at the first matching key, even if its value failed to parse, so any later
                // entry with the same key is ignored.
                break;
            }
        }
    }

    public BCBeacon getBeacon() {
        return mBeacon;
    }

    private BCBeacon mBeacon;

    /**
     * The null check covers a subclass that overrides the protected setup method without setting
     * the radius; it then returns 0.1.
     */
    public double getRadius() {
        if (mRedemptionRadius == null) {
            mRedemptionRadius = 0.1;
        }

        return mRedemptionRadius;
    }

    /**
     * Boxed so that null can mean not yet set.
     */
    private Double mRedemptionRadius;

}
