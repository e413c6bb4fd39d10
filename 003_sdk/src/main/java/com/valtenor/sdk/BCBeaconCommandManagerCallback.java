/*
 * Lets a beacon command reach its manager: it turns a peripheral identifier into a device, asks
 * for connection and disconnection, reports success or failure, and supplies the current GATT
 * connection and service.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

interface BCBeaconCommandManagerCallback {
    // this is needed to convert peripheral identifier to BluetoothDevice
    BluetoothDevice getPeripheralForIdentifier(String peripheralIdentifier);

    void connectPeripheral(BluetoothDevice peripheral);
    void disconnectPeripheral(BluetoothDevice peripheral);


    void onBeaconCommandDidFinish(BCBeaconCommand command);
    void onDidFailToFinishWithError(BCBeaconCommand command, BCError error);

    BluetoothGatt getBluetoothGatt();
    BluetoothGattService getBluetoothGattService();
}
