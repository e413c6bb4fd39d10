/*
 * Contract for a Bluetooth GATT link. It looks up a device by MAC address, connects or disconnects
 * it, sends beacon commands, reports command errors, and exposes the current GATT and service.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

interface GattConnection {
    BluetoothDevice findDevice(String macAddress);
    void connect(BluetoothDevice device);
    void disconnect(BluetoothDevice device);
    void send(BCBeaconCommand command);
    void onCommandError(BCBeaconCommand command, BCError e);

    BluetoothGatt getGatt();
    BluetoothGattService getService();
}
