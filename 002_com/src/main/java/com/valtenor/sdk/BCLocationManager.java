package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Provides access to location updates and beacon region monitoring and ranging.
 */
class BCLocationManager {


    /**
     * Static, yet it is set by every constructor and start call. The static checks use it and fail
     * if no instance has set it yet.
     */
    private static LocationManager locationManager;

    public enum BCAuthorizationStatus {
        AUTHORIZED, NOT_DETERMINED
    }

    private Handler clientHandler;
    private double distanceFilter;


    //bluetooth
    private volatile BLEClient bleClient;
    // flag indicating whether a scan should start once Bluetooth is powered on
    private volatile boolean scanPending;

    private BCBeaconMonitor beaconMonitor;
    private volatile Set<BCBeaconRegion> rangedRegions;

    public double getDistanceFilter() {
        return distanceFilter;
    }

    public void setDistanceFilter(double value) {
        distanceFilter = value;
    }


    private synchronized Set<BCBeaconRegion> currentRangedRegions() {
        return  rangedRegions;
    }


    /**
     * Constructs a new BCLocationManager instance.
     */
    public BCLocationManager() {
        Context appContext = BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
        if(appContext != null) {
            locationManager = (LocationManager) appContext.
                    getSystemService(Context.LOCATION_SERVICE);
        }

        scanPending = false;
        // Samsung devices below API 18 get the Samsung client; every other device uses the
        // platform BLE client.
        bleClient = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equals("samsung") && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                ?new BLESamsungClient()
                :new BLEAndroidClient();
        bleClient.setLocationManagerHandler(beaconScanHandler);

        rangedRegions=new HashSet<>();
        beaconMonitor = new BCBeaconMonitor();
        beaconMonitor.setLocationManagerHandler(regionEventHandler);
    }



    /**
     * Sets the handler that receives location and region messages.
     */
    public void setLocationManagerClientHandler(Handler handler) {
        clientHandler = handler;

    }



    /**
     * Defines whether the device can use any geolocation-powered services (such as geofencing).
     */
    public BCAuthorizationStatus getAuthorizationStatus() {
        // Only the network provider being enabled counts; permission is not checked here.
        boolean isLocationAuthorized = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
           return isLocationAuthorized? BCAuthorizationStatus.AUTHORIZED: BCAuthorizationStatus.NOT_DETERMINED;
    }

    /**
     * Defines whether the device can use any geolocation-powered services (such as geofencing).
     */
    public static boolean isLocationServicesEnabled() {
        Context appContext = BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
        if (appContext != null) {
            PackageManager pm = appContext.getPackageManager();
            return ((pm.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, appContext.getPackageName()) == PackageManager.PERMISSION_GRANTED)
                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        }

        return false;
    }

    /**
     * Defines whether the device can use geolocation functionality with iBeacons.
     */
    public static boolean isMonitoringAvailable() {
        return true;
    }

    /**
     * Defines whether the device can use any geolocation functionality with iBeacons.
     */
    public static boolean isRangingAvailable() {
        return true;
    }


    /**
     * The most recently updated location received by the location manager.
     */
    public Location getLocation() {

        return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }


    /**
     * Defines whether the device is capable of coarse location updates via a change in connectivity.
     */
    public boolean isSignificantLocationChangeMonitoringAvailable() {
        return false;
    }

    /**
     * The most recently updated regions being monitored by the location manager.
     */
    public synchronized Map<BCBeaconRegion,BCBeaconRegionState> getMonitoredRegions() {
        return beaconMonitor.getMonitoredRegions();
    }

    /**
     * The most recently updated regions being ranged by the location manager.
     */
    public synchronized Set<BCBeaconRegion> getRangedRegions() {
        // This returns the live set, not a copy.
        return rangedRegions;
    }

    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Called on every state change: scanning resumes when the radio powers on, and if the
            // radio goes off mid-scan the scan is marked pending.
            if (bleClient.isPoweredOn()) {
                if (scanPending) {

                    bleClient.startScanning();
                    scanPending = false;
                }
            } else if (bleClient.isPeripheralScanningEnabled()) {
                bleClient.stopScanning();
                scanPending = true;
            }
        }
    };


    /**
     * Starts network location updates and listens for Bluetooth state changes.
     */
    public void startMonitoringSignificantLocationChanges(){
        // Updates come with a minimum of 0 ms between them and 1000 m of distance; the distance
        // filter is not used.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 1000,
                locationListener);
        Context appContext = BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
        if(appContext != null) {
            locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            // Calling this twice, or together with startUpdatingLocation, registers the same
            // receiver more than once.
            appContext.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    /**
     * Starts network location updates and listens for Bluetooth state changes.
     */
    public void startUpdatingLocation(){
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 1000,
                locationListener);
        Context appContext = BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
        if(appContext != null) {
            locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            appContext.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    /**
     * Stops coarse location updates.
     */
    public void stopMonitoringSignificantLocationChanges(){
        locationManager.removeUpdates(locationListener);
        Context appContext = BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
        if(appContext != null) {
            // The other stop method may have unregistered the receiver already.
            try {
                appContext.unregisterReceiver(bluetoothStateReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Stops fine location updates.
     */
    public void stopUpdatingLocation() {
        locationManager.removeUpdates(locationListener);
        Context appContext = BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
        if(appContext != null) {
            try {
                appContext.unregisterReceiver(bluetoothStateReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }


    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {

            final Bundle bundle = new Bundle();
            bundle.putParcelable("ValteNorSDK_LOCATION", location);
            // Message 5 carries the Location under "ValteNorSDK_LOCATION".
            Message message = Message.obtain(clientHandler, 5);
            message.setData(bundle);
            message.sendToTarget();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        public void onProviderEnabled(String provider) {
            // Enabling or disabling a provider both send code 1, so the client must check the
            // status again itself.
            Message message = Message.obtain(clientHandler,
                    1);
            message.sendToTarget();
        }

        public void onProviderDisabled(String provider) {
            Message message = Message.obtain(clientHandler,
                    1);
            message.sendToTarget();
        }
    };





    /**
     * Registers to receive location updates and iBeacon ranging updates for a region. Also begins the scan
     * process if necessary.
     */
    public synchronized void startMonitoringForRegion(BCBeaconRegion region) {
        // Removing and re-adding a region resets any state it had for the region.
        if (beaconMonitor.getMonitoredRegions().containsKey(region)) {
            beaconMonitor.removeMonitoredRegion(region);
        }
        beaconMonitor.addMonitoredRegion(region);


        if (bleClient.isPoweredOn()) {
            bleClient.startScanning();
        } else {
            // The scan is deferred until the Bluetooth receiver sees the radio power on.
            scanPending = true;
        }

        beaconMonitor.startMonitoringBeacons();

    }


    //The handler that receives scan results from the BLE client
    private final BCHandler<BCLocationManager> beaconScanHandler = new BCHandler<BCLocationManager>(this) {
        @Override
        public void handleMessage(Message inputMessage) {
            BCLocationManager locationManager = mReference.get();
            if (locationManager == null) {
                //The manager was garbage collected.
                return;
            }

            Bundle extras = inputMessage.getData();
            switch (inputMessage.what) {
                case 51:
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    int rssi = extras.getInt(BluetoothDevice.EXTRA_RSSI);
                    byte[] scanRecord = extras.getByteArray("ValteNorSDK_SCAN_RECORD");
                    BCBeacon beacon = new BCBeacon(bluetoothDevice.getName(), rssi, scanRecord);

                    // Each beacon updates only the first monitored region it matches, because the
                    // loop breaks on a hit.
                    for (Map.Entry<BCBeaconRegion, BCBeaconRegionState> entry : beaconMonitor.getMonitoredRegions().entrySet()) {
                        BCBeaconRegion monitoredRegion = entry.getKey();
                        if (beacon.beaconIsInRegion(beacon, monitoredRegion) ) {
                            beaconMonitor.updateMonitoredRegionState(monitoredRegion);

                            // The beacon is ranged only if the region is also ranged, not just
                            // monitored.
                            if(currentRangedRegions().contains(monitoredRegion)) {
                                //update ranging for the region
                                beaconMonitor.putRangedBeacon(new Date(),beacon);
                            }
                            break;
                        }
                    }
                    break;

            }
        }
    };

    private final BCHandler<BCLocationManager> regionEventHandler = new BCHandler<BCLocationManager>(this) {
        @Override
        public void handleMessage(Message inputMessage) {
            BCLocationManager locationManager = mReference.get();
            if (locationManager == null) {
                //The manager was garbage collected.
                return;
            }

            Bundle extras = inputMessage.getData();
            switch (inputMessage.what) {
                case 7:
                    BCBeaconRegion beaconRegion = extras.getParcelable("ValteNorSDK_BEACON_REGION");

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("ValteNorSDK_BEACON_REGION",
                            beaconRegion);

                    Message message = Message.obtain(clientHandler, 7);
                    message.setData(bundle);
                    message.sendToTarget();
                    break;
                case 8:
                    beaconRegion = extras.getParcelable("ValteNorSDK_BEACON_REGION");
                    boolean scanForMoreRegions = false;
                    // The exit report is held back while any entry equal to this region still
                    // reads as in-region.
                    for (Map.Entry<BCBeaconRegion, BCBeaconRegionState> entry : getMonitoredRegions().entrySet()) {
                        BCBeaconRegion region=entry.getKey();
                        BCBeaconRegionState regionState=entry.getValue();
                        if(region.equals(beaconRegion) && regionState!=null && regionState.IsInRegion()) {
                            scanForMoreRegions = true;
                            break;
                        }


                    }

                    // only report the exit when the region is no longer entered
                    if(!scanForMoreRegions) {
                        // Code 11 is sent with no data, so the client is not told which region was
                        // left.
                        message = Message.obtain(clientHandler, 11);
                        message.sendToTarget();
                    }
                    break;
                case 13:
                    ArrayList<BCSite> bcSites = extras.getParcelableArrayList("ValteNorSDK_BEACONS");

                    bundle = new Bundle();
                    bundle.putParcelableArrayList("ValteNorSDK_BEACONS", bcSites);

                    message = Message.obtain(clientHandler, 13);
                    message.setData(bundle);
                    message.sendToTarget();
                    break;
                }
        }
    };


    /**
     * Begin ranging iBeacons with identifiers matching the supplied region.
     */
    public synchronized void startRangingBeaconsInRegion(BCBeaconRegion region) {

        // Removing before adding replaces the stored instance with the caller's equal one.
        if(rangedRegions.contains(region)) {
           rangedRegions.remove(region);
        }
        rangedRegions.add(region);
    }



    /**
     * Unregisters to receive any scan results for a given region
     *
     * @param region The region to stop monitoring. This should match a region
     *               that was previously registered using startMonitoringForRegion().
     */
    public synchronized void stopMonitoringForRegion(BCBeaconRegion region) {
        beaconMonitor.removeMonitoredRegion(region);
        // Scanning stops only when no monitored regions are left; the pending flag is cleared too,
        // so Bluetooth power-on will not restart it.
        if (beaconMonitor.getMonitoredRegions().size() == 0) {
            bleClient.stopScanning();
            beaconMonitor.stopMonitoringBeacons();
            scanPending = false;
        }
    }

    /**
     * Stop ranging iBeacons in the given region.
     */
    public synchronized void stopRangingBeaconsInRegion(BCBeaconRegion region) {
      rangedRegions.remove(region);
        //Remove also already ranged beacons for this region
        beaconMonitor.removeRangedBeaconsInRegion(region);
    }


}
