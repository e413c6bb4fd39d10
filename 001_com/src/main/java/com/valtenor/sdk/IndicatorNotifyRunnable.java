/*
 * Turns on local notifications for the indicator characteristic of a command's GATT service;
 * IndicatorReadCallback posts this to the command's UI handler after a good read.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

public class IndicatorNotifyRunnable implements Runnable {

    public final IndicatorReadCallback indicatorRead;

    public IndicatorNotifyRunnable(IndicatorReadCallback indicatorRead) {
        this.indicatorRead = indicatorRead;
    }

    @Override
    public void run() {
        try {
            if (indicatorRead.command.getBeaconCommandManagerCallback() != null) {
                BluetoothGatt mGatt = indicatorRead.command.getBeaconCommandManagerCallback().getGatt();
                BluetoothGattService service = indicatorRead.command.getBeaconCommandManagerCallback().getService();
                // Either the connection or the service may be absent; in that case nothing is
                // enabled.
                if(mGatt != null && service != null) {
                    mGatt.setCharacteristicNotification(service.getCharacteristic(BCBeaconCommand.CH_UUID_INDICATOR), true);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
