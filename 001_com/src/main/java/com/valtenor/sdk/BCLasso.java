/*
 * Holds the redemption radius for one beacon, along with the key names and numeric codes for lasso
 * values, transaction kinds and functions. The constructor casts the beacon to its internal type,
 * then scans the beacon's custom values to set the radius. When nothing usable is found, the
 * radius falls back to 0.25. getRadius restores that default if the field has been set to null.
 * The enums pair each kind with an int code, and getByteValue narrows that code to a byte.
 */
package com.valtenor.sdk;

/**
 * the lasso object for holding lasso specific information
 */

public class BCLasso {
    public static final String TAG = "BCLasso";
    /**
     * Key strings that name lasso value types. Each one is paired with a LassoValueType constant
     * below, which getName returns.
     */
    public static final String BCK_LASSO_VALUE_TYPE_DEVICE_ID_KEY = "DeviceId";

    public static final String BCK_LASSO_VALUE_TYPE_TRANSACTION_KEY = "Transaction";

    public static final String BCK_LASSO_VALUE_TYPE_AMOUNT_KEY = "Amount";

    public static final String BCK_LASSO_VALUE_TYPE_CODE_KEY = "Code";

    public static final String BCK_LASSO_VALUE_TYPE_OFFER_ID_KEY = "OfferId";

    public static final String BCK_LASSO_VALUE_TYPE_DEVICE_TIME_KEY = "DeviceTime";

    public static final String BCK_LASSO_VALUE_TYPE_REFERENCE_ID_KEY = "ReferenceId";

    public static final String BCK_LASSO_VALUE_TYPE_AUX_DATA_KEY = "AuxData";

    public static final String BCK_LASSO_VALUE_TYPE_ACCOUNT_UID_KEY = "AccountHolderUID";

    public static final String BCK_LASSO_VALUE_TYPE_DIGEST_KEY = "Digest";

    public static final String BCK_LASSO_VALUE_TYPE_FUNCTION_KEY = "Function";

    public static final String BCK_LASSO_VALUE_TYPE_MESSAGE_KEY = "Message";

    public static final String BCK_LASSO_VALUE_TYPE_RESPONSE_CODE_KEY = "ResponseCode";

    public static final String BCK_LASSO_VALUE_TYPE_SEQUENCE_KEY = "Sequence";

    public static final String BCK_LASSO_VALUE_TYPE_SHARED_SECRET_KEY = "SharedSecretKey";

    /**
     * Offer transaction keys. "Code" here is the same string as BCK_LASSO_VALUE_TYPE_CODE_KEY.
     */
    public static final String BCK_OFFER_TRANSACTION_TYPE_VALUE_KEY = "Value";

    public static final String BCK_OFFER_TRANSACTION_TYPE_CODE_KEY = "Code";

    public static final String BCK_OFFER_TRANSACTION_TYPE_DISCOUNT_KEY = "Discount";

    public static final String BCK_LASSO_RESPONSE_CODE_APPROVED = "00";

    public static final byte LASSO_DATA_TYPE_ALPHA = 1;

    public static final String BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY = "LassoRedemptionRadius";

    /**
     * Used when the beacon is null, when the radius key is absent, or when its value cannot be
     * parsed.
     */
    public static final double DEFAULT_REDEMPTION_RADIUS = 0.25;

    /**
     * A boxed Double so it can be null. getRadius replaces null with the default.
     */
    public Double mRedemptionRadius;
    public BCBeaconInternal mBeacon;

    /**
     * The beacon must be a BCBeaconInternal, or the cast throws ClassCastException. A null beacon
     * passes the cast and leaves the radius at its default.
     */
    public BCLasso(BCBeacon beacon) {
        mBeacon = (BCBeaconInternal) beacon;

        setupPropertiesFromCustomValues();
    }

    public BCBeacon getBeacon() {
        return mBeacon;
    }

    public void setupPropertiesFromCustomValues() {
        // Resetting first means every call starts from the default, and the null-beacon return
        // still leaves a radius set.
        mRedemptionRadius = DEFAULT_REDEMPTION_RADIUS;

        if (mBeacon == null) {
            return;
        }

        BCCustomValue[] customValues = ((BCBeaconApi) mBeacon).getCustomValues();

        // Only the first entry with the radius key counts. The break runs even when parsing fails,
        // so a later duplicate is never tried. For example, "0.5" sets 0.5, while "abc" logs and
        // keeps 0.25.
        for (BCCustomValue customValue : customValues) {
            if (BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY.equals(customValue.getKey())) {
                try {
                    mRedemptionRadius = Double.valueOf(customValue.getValue());
                } catch (NumberFormatException e) {
                    BCLog.Log.d(TAG, "custom value %s is not a valid Double value, use 0.1 by default.", BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY);
                }
                break;
            }
        }
    }

    public double getRadius() {
        // Restores the default if the field was set to null after construction.
        if (mRedemptionRadius == null) {
            mRedemptionRadius = DEFAULT_REDEMPTION_RADIUS;
        }

        return mRedemptionRadius;
    }


    /**
     * Each value type pairs a numeric code with its key string. The codes run from 32 to 44,
     * except FUNCTION, which uses 4.
     */
    public enum LassoValueType {
        LASSO_VALUE_TYPE_DEVICE_ID(32, BCK_LASSO_VALUE_TYPE_DEVICE_ID_KEY),
        LASSO_VALUE_TYPE_TRANSACTION(33, BCK_LASSO_VALUE_TYPE_TRANSACTION_KEY),
        LASSO_VALUE_TYPE_AMOUNT(34, BCK_LASSO_VALUE_TYPE_AMOUNT_KEY),
        LASSO_VALUE_TYPE_CODE(35, BCK_LASSO_VALUE_TYPE_CODE_KEY),
        LASSO_VALUE_TYPE_OFFER_ID(36, BCK_LASSO_VALUE_TYPE_OFFER_ID_KEY),
        LASSO_VALUE_TYPE_DEVICE_TIME(37, BCK_LASSO_VALUE_TYPE_DEVICE_TIME_KEY),
        LASSO_VALUE_TYPE_REFERENCE_ID(38, BCK_LASSO_VALUE_TYPE_REFERENCE_ID_KEY),
        LASSO_VALUE_TYPE_AUX_DATA(39, BCK_LASSO_VALUE_TYPE_AUX_DATA_KEY),
        LASSO_VALUE_TYPE_ACCOUNT_HOLDER_UID(40, BCK_LASSO_VALUE_TYPE_ACCOUNT_UID_KEY),
        LASSO_VALUE_TYPE_DIGEST(41, BCK_LASSO_VALUE_TYPE_DIGEST_KEY),
        LASSO_VALUE_TYPE_RESPONSE_CODE(42, BCK_LASSO_VALUE_TYPE_RESPONSE_CODE_KEY),
        LASSO_VALUE_TYPE_MESSAGE(43, BCK_LASSO_VALUE_TYPE_MESSAGE_KEY),
        LASSO_VALUE_TYPE_FUNCTION(4, BCK_LASSO_VALUE_TYPE_FUNCTION_KEY),
        LASSO_VALUE_TYPE_SEQUENCE(44, BCK_LASSO_VALUE_TYPE_SEQUENCE_KEY);

        public int mValue = 0x00;
        public String mKey = null;

        LassoValueType(int value, String key) {
            this.mValue = value;
            this.mKey = key;
        }

        /**
         * Every code in this enum is below 128, so the byte cast keeps its value unchanged.
         */
        public byte getByteValue() {
            return (byte) mValue;
        }

        public String getName() {
            return mKey;
        }
    }

    /**
     * Transaction kinds use codes 0 to 3, with UNKNOWN as 0. getValue returns the int form.
     */
    public enum LassoTransactionType {
        LASSO_TRANSACTION_TYPE_UNKNOWN(0x00),
        LASSO_TRANSACTION_TYPE_VALUE(0x01),
        LASSO_TRANSACTION_TYPE_DISCOUNT(0x02),
        LASSO_TRANSACTION_TYPE_CODE(0x03);

        public int mValue = 0x00;

        LassoTransactionType(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Function codes run from 1 to 3, and getByteValue gives the same number as a byte.
     */
    public enum LassoFunctionType {
        LASSO_FUNCTION_TYPE_REDEEM(0x01),
        LASSO_FUNCTION_TYPE_QUERY(0x02),
        LASSO_FUNCTION_TYPE_MESSAGE(0x03);

        public int mValue = 0x00;

        LassoFunctionType(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public byte getByteValue() {
            return (byte) mValue;
        }
    }

}
