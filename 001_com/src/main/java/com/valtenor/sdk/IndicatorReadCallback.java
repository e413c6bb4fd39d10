/*
 * Handles the indicator read during login: a missing or short value fails the command; otherwise
 * it enables notifications on the UI thread and fires the pending login success callback.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGattCharacteristic;

public class IndicatorReadCallback implements BCBeaconCommand.ResultCallback {
    public final BCBeaconCommand command;

    public IndicatorReadCallback(BCBeaconCommand command) {
        this.command = command;
    }

    @Override
    public void onResult(Object result) {
        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)result;
        // At least two bytes are required because the first and second bytes are read below.
        if(characteristic == null || characteristic.getValue() == null || characteristic.getValue().length < 2) {
            command.failedWithErrorDescription("Error in data from indicator output.");
        }
        else {
            byte[] value = characteristic.getValue();
            byte run = value[0];
            byte loggedIn = value[1];
            command.mUiHandler.post(new IndicatorNotifyRunnable(this));

            command.mLoginCommandSuccessCallback.onResult(null);
            // Clearing the field after the call leaves no login success callback pending on the
            // command.
            command.mLoginCommandSuccessCallback = null;
            BCLog.Log.d("BCBeaconCommand", "mLoginStatusNotifiedCallback read indicator");
        }
    }
}
