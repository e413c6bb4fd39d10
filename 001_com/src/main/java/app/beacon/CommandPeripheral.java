/*
 * Defines what a beacon command needs from the connection layer: finding the device for a serial,
 * connecting and disconnecting it, reaching the open GATT and its service, and reporting the
 * command's end as finished or failed.
 */
package app.beacon;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCError;

public interface CommandPeripheral {
	BluetoothDevice findPeripheral(String serial);
	/** Connects the peripheral identified by the provided BluetoothDevice */
	void connectPeripheral(BluetoothDevice device);
	/** Disconnects the provided BluetoothDevice */
	void disconnectPeripheral(BluetoothDevice device);
	BluetoothGatt getGatt();
	void onCommandFinished(BCBeaconCommand bcBeaconCommand);

	BluetoothGattService getService();

	void onCommandFailed(BCBeaconCommand bcBeaconCommand, BCError bcError);
}
