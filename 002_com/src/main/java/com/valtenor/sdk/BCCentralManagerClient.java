/*
 * Declares the Bluetooth central-role operations (scanning, connecting, disconnecting, removing
 * bonds, power state) that a concrete Service subclass must supply. Bound clients in the same
 * process receive a LocalBinder and call getService on it to reach that service object directly.
 */
package com.valtenor.sdk;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

abstract class BCCentralManagerClient extends Service {

    public abstract void scanForPeripherals();
    public abstract void cancelScanForPeripherals();
    public abstract void restartScanForPeripherals();
    public abstract boolean isPeripheralScanningEnabled();
    public abstract boolean centralManagerIsPoweredOn();

    public abstract void connect(BluetoothDevice device, boolean autoReconnect);
    public abstract void disconnect(BluetoothDevice device);
    public abstract void removeBond(BluetoothDevice device);

    /**
     * Re-declared abstract, so every concrete subclass must supply its own onCreate.
     */
    public abstract void onCreate();

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The service field captures the enclosing instance when mBinder is built, so every bind gets
     * back this same service object.
     */
    public class LocalBinder extends Binder {
        private BCCentralManagerClient service = BCCentralManagerClient.this;

        public BCCentralManagerClient getService() {
            return service;
        }
    }

    abstract public void setCentralManagerClientHandler(Handler centralManagerClientHandler);

    private final IBinder mBinder = new LocalBinder();
}
