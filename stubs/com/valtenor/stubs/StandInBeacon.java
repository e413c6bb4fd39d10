// Stand-in for a ValteNor BLE beacon, the GATT peer of the SDK's beacon commands (no device can be
// had here). Robolectric's Bluetooth shadows are the host: on each connection to its device the
// beacon takes the place of the SDK's GATT callback (ShadowBluetoothGatt.setGattCallback), hands
// every host event on to it and answers what is written the way the commands' protocol wants
// (shared/notes/gatt.md §5): a status opcode with a status indication; settings frames, after the
// end or MAC frame, with a 16-byte proof (the MD5 of the settings bytes); a data request with its
// bytes echoed back in indication frames; an empty control write (shutdown) with {2,1}. It keeps
// what was written (settings, version lines, firmware header and image, the gravy stream, data
// requests) for a run to read back; it can lose one OTA block and ask for it again. Login: the water
// value names security type NONE.
package com.valtenor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInBeacon extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public final BluetoothDevice device;
    /** The status the beacon reports on its indicator and for each status opcode. */
    public final byte[] status;
    public final List<byte[]> control = new ArrayList<>();
    public final List<byte[]> requests = new ArrayList<>();
    public final byte[][] versionLines = new byte[3][];
    public final ByteArrayOutputStream settings = new ByteArrayOutputStream(), header = new ByteArrayOutputStream(),
            image = new ByteArrayOutputStream(), gravy = new ByteArrayOutputStream();
    public byte[] iv, mac;
    public volatile boolean futureSettings, dfu, shutdown;
    /** An OTA block that the beacon loses once and then asks for again: indication 1, 1 and its number. */
    public volatile int lose = -1;

    private final BluetoothGattService service = new BluetoothGattService(UUID.fromString("DDBFBA71-9C58-4B5F-BE23-E5FDEEF11EF4"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic indicator = add("EB459771-C9D6-4841-8748-DF477740AC0B", BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private final TreeMap<Integer, byte[]> blocks = new TreeMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback host;
    private boolean indicating;

    public StandInBeacon(String address, byte[] status) {
        this.status = status;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this);
        indicator.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        indicator.setValue(status);
        add("67A29537-CA4A-4536-ABEC-8B5C0A5B425B", BluetoothGattCharacteristic.PROPERTY_WRITE);
        add("9993F233-AC1E-4139-84C2-62DB29EA081C", BluetoothGattCharacteristic.PROPERTY_READ).setValue(new byte[] {0, 3, 0, 0, 0});
        add("233E302C-8BD5-42C7-9868-2F8D67555051", BluetoothGattCharacteristic.PROPERTY_WRITE);
        add("fc2bfb4c-bc72-4382-8dfc-91fe7d05c335", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    }

    private BluetoothGattCharacteristic add(String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        service.addCharacteristic(c);
        return c;
    }

    /** The header and the image as the beacon took them in: the firmware file it was given. */
    public byte[] firmware() {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(header.toByteArray());
        file.writeBytes(image.toByteArray());
        blocks.values().forEach(file::writeBytes);
        return file.toByteArray();
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        host = shadow.getGattCallback();
        indicating = false;
        shadow.setGattCallback(this);
        shadow.addDiscoverableService(service);
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) { host.onConnectionStateChange(g, status, newState); }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) { host.onServicesDiscovered(g, status); }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { host.onCharacteristicRead(g, c, status); }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        indicating = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        host.onDescriptorWrite(g, d, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] v = c.getValue();
        host.onCharacteristicWrite(g, c, status);
        if (c.getUuid().toString().equalsIgnoreCase("fc2bfb4c-bc72-4382-8dfc-91fe7d05c335")) {
            gravy.writeBytes(v);
            // After an OTA header each stream packet carries a 2-byte block number before its data.
            int block = ((v[0] & 0xFF) << 8) | (v[1] & 0xFF);
            if (header.size() == 0) image.writeBytes(v);
            else if (block != lose) blocks.put(block, Arrays.copyOfRange(v, 2, v.length));
            else {
                lose = -1;
                indicate(new byte[] {1, 1, v[0], v[1]});
            }
        } else if (c.getUuid().toString().equalsIgnoreCase("67A29537-CA4A-4536-ABEC-8B5C0A5B425B")) {
            onControl(v);
        }
    }

    private void onControl(byte[] v) {
        control.add(v);
        if (v.length == 0) {
            shutdown = true;
            indicate(new byte[] {2, 1});
            return;
        }
        int op = v[0] & 0xFF;
        if (op >= 13 && op <= 15) versionLines[op - 13] = Arrays.copyOfRange(v, 1, v.length);
        else if (op == 19) {
            request.write(v, 3, v.length - 3);
            if (request.size() >= (v[2] & 0xFF)) {
                byte[] req = request.toByteArray();
                request.reset();
                requests.add(req);
                for (int i = 0; i < req.length; i += 19) {
                    byte[] frame = new byte[1 + Math.min(19, req.length - i)];
                    frame[0] = (byte) req.length;
                    System.arraycopy(req, i, frame, 1, frame.length - 1);
                    indicate(frame);
                }
            }
        } else if (op == 21) iv = Arrays.copyOfRange(v, 1, v.length);
        else if (op == 22 || op == 24) settings.write(v, 2, v.length - 2);
        else if (op == 23) {
            mac = Arrays.copyOfRange(v, 1, v.length);
            if (!futureSettings) indicate(proof());
        } else if (op == 25) indicate(proof());
        else if (op == 26) futureSettings = true;
        else if (op == 28 || op == 29) indicate(status);
        else if (op == 31) header.write(v, 2, v.length - 2);
        else if (op == 3) dfu = true;
    }

    private byte[] proof() {
        try {
            return MessageDigest.getInstance("MD5").digest(settings.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One indication per looper turn, as the radio delivers them, only once the host enabled them. */
    private void indicate(byte[] value) {
        if (!indicating) return;
        main.post(() -> {
            indicator.setValue(value);
            host.onCharacteristicChanged(gatt, indicator, value);
        });
    }
}
