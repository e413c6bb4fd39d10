package com.valtenor.sdk;

/**
 * tracks an average RSSI value
 * a typical use case would be to track beacon RSSI values over time
 */
class RssiAverager {
    private int initialAverage;
    private int average;
    private int rssiSum;
    private int sampleCount;
    private int smoothedRssi = 0;

    /**
     * Returns the average Rssi value over the sampling period.
     *
     * @return Average Rssi value for the beacon tracked by this RssiAverager.
     */
    public int getAverage() {
        return average;
    }

    public int getSmoothedRssi() {
        return smoothedRssi;
    }

    /**
     * Creates an RssiAverager seeded with the average of another one.
     *
     * @param initialAverage A RssiAverager containing an initial average value.
     */

    public RssiAverager(RssiAverager initialAverage) {
        // Only the other averager's average is taken, as the seed. Its sum and count are not
        // carried over, and a null argument gives an unseeded averager.
        this.initialAverage = 0;
        this.average = 0;
        this.rssiSum = 0;
        this.sampleCount = 0;
        if (initialAverage != null) {
            this.initialAverage = initialAverage.getAverage();
            this.smoothedRssi = this.initialAverage;
        }
    }

    /**
     * Constructor, creates an empty RssiAverager
     */
    public RssiAverager() {
        this.initialAverage = 0;
        this.average = 0;
        this.rssiSum = 0;
        this.sampleCount = 0;
    }

    /**
     * Add a RSSI sample to the internal sample sum. This will update the average value.
     *
     * @param beaconID The beacon ID for this sample.
     * @param rssi     The RSSI corresponding to beacon with beaconID.
     */
    public void addSample(String beaconID, int rssi) {
        // Samples outside -100..-30 leave every value unchanged. Example: -25 and -105 are both
        // dropped.
        if (rssi < -100 || rssi > -30) {
            return;
        }
        if (ServiceLocator.getInstance().getConfigurator().isUseRssiSmoothing()) {
            this.sampleCount++;
            this.rssiSum += rssi;
            this.average = (int) Math.round((double) this.rssiSum / this.sampleCount);
            /*
            *  get lpf with init value, the proportion of the initial value is 25%
            */
            if (initialAverage < 0) {
                // Low-pass filter: the seed weighs 1/4 and the running mean 3/4. Example: seed -80
                // and mean -60 give (-80 - 180) / 4 = -65. Integer division truncates toward zero.
                // A seed of 0 or above counts as no seed.
                smoothedRssi = (initialAverage + 3 * getAverage()) / 4;
            } else {
                smoothedRssi = average;
            }
        } else {
            // Without smoothing, only the latest sample counts and any seed is ignored.
            this.sampleCount = 1;
            this.rssiSum = rssi;
            this.average = rssi;
            this.smoothedRssi = rssi;
        }

    }

}
