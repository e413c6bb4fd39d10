/*
 * Turns one batch of grouped ranging results into averaged beacons on a background thread and
 * posts them as message 13 to the monitor's location manager handler. Each map entry pairs a
 * beacon with the RSSI sum and sample count collected by BCBeaconRangerTask. The average RSSI
 * yields a distance estimate and a proximity band, both set on the beacon object itself.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.Map;

class BCBeaconRangerAsyncTask extends AsyncTask<Map<BCBeacon, Map.Entry<Integer, Integer>>, Void, Void> {

    private BCBeaconRangerTask rangerTask;

    BCBeaconRangerAsyncTask(BCBeaconRangerTask task) {
        super();
        this.rangerTask = task;
    }

    @Override
    protected Void doInBackground(Map<BCBeacon, Map.Entry<Integer, Integer>>... maps) {
        // Only the first map is read, and an empty map posts nothing.
        Map<BCBeacon, Map.Entry<Integer, Integer>> rangingResultsDictionary = maps[0];

        if (rangingResultsDictionary.size() <= 0) {
            return null;
        }

        ArrayList<BCBeacon> beaconsToDeliver = new ArrayList<>();
        for (Map.Entry<BCBeacon, Map.Entry<Integer, Integer>> entry : rangingResultsDictionary.entrySet()) {
            BCBeacon beacon = entry.getKey();
            Map.Entry<Integer, Integer> beaconMetadata = entry.getValue();

            // Integer division truncates toward zero: a sum of -205 over 3 samples gives -68. The
            // count starts at 1 in BCBeaconRangerTask, so it is never zero.
            int averageRSSI = beaconMetadata.getKey() / beaconMetadata.getValue();
            beacon.setRSSI(averageRSSI);

            double accuracy;

            int txPower = beacon.getTXPower();

            // A signal weaker than or equal to txPower gives 1 + |difference| / 6. With RSSI -71
            // and txPower -59 that is 1 + 12 / 6 = 3.0, which falls in FAR.
            if (beacon.getRSSI() <= txPower) {
                accuracy = Math.abs(beacon.getRSSI() - txPower);
                accuracy /= 6.0;
                accuracy += 1.0;
            } else {
                // A stronger signal gives 1 - |difference| / 12. RSSI -53 against -59 gives 1 -
                // 0.5 = 0.5, which falls in IMMEDIATE.
                accuracy = Math.abs(beacon.getRSSI() - txPower);
                accuracy /= 2.0;
                accuracy /= 6.0;
                accuracy = 1.0 - accuracy;
            }


            beacon.setAccuracy(accuracy);

            // Bands: below 1.0 is immediate, below 3.0 is near, and anything else is far.
            if (accuracy < 1.0) {
                beacon.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE);
            } else if (accuracy < 3.0) {
                beacon.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_NEAR);
            } else {
                beacon.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_FAR);
            }

            beaconsToDeliver.add(beacon);
        }

        Bundle data = new Bundle();
        data.putParcelableArrayList("ValteNorSDK_BEACONS", beaconsToDeliver);
        Message callbackMessage = Message.obtain(this.rangerTask.monitor.locationManagerHandler, 13);
        callbackMessage.setData(data);
        callbackMessage.sendToTarget();

        return null;
    }
}
