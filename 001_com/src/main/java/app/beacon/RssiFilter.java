package app.beacon;

/**
 * Smooths raw RSSI readings, weighting the seed from a previous filter when one is given. A
 * smoothedRssi of 0 means no reading yet, because accepted readings are always negative.
 */
public class RssiFilter
{
    public int seedRssi = 0;

    public int reportedRssi = 0;
    public int smoothedRssi;

    /**
     * Create an instance of RssiFilter
     *
     * @param filter the RssiFilter whose smoothed rssi seeds this one
     */
    public RssiFilter(RssiFilter filter)
    {
        seedRssi = smoothedRssi = 0;
        if (filter != null) {
            // Only seed and reported values are copied, so smoothedRssi stays 0 and the first
            // update blends in the seed.
            seedRssi = reportedRssi = filter.getSmoothedRssi();
        }
    }

    /**
     * Create an instance of RssiFilter
     */
    @SuppressWarnings("WeakerAccess")
    public RssiFilter()
    {
        seedRssi = smoothedRssi = 0;
    }

    /**
     * Get the smoothed rssi value.
     *
     * @return the smoothed rssi value
     */
    @SuppressWarnings("WeakerAccess")
    public int getSmoothedRssi()
    {
        return smoothedRssi;
    }

    /**
     * Get the reported rssi value.
     *
     * @return the reported rssi value
     */
    public int getReportedRssi()
    {
        return reportedRssi;
    }

    public void updateRssi(String address, int latestRssi)
    {
        // Ignore readings outside the range [-100, 0)
        if (latestRssi < -100 || latestRssi >= 0) {
            return;
        }

        if (ServiceLocator.getInstance().getConfig().isUseRssiSmoothing()) {
            //  No smoothed value yet, so start from the latest rssi.
            if (0 == smoothedRssi) {
                smoothedRssi = latestRssi;

                // Update with the seed value
                if (seedRssi < 0) {
                    // The seed weighs twice the first reading, e.g. latest -70, seed -60: (-70 -
                    // 120) / 3 = -63.33, rounded to -63.
                    smoothedRssi = Math.round((latestRssi + 2 * seedRssi) / 3.0f);
                }
            }
            else {
                // Rising signals are followed faster than falling ones, e.g. smoothed -70 and
                // latest -60 give -70 + 0.3 * 10 = -67.
                float smoothingFactor = (latestRssi > smoothedRssi) ? 0.3f : 0.2f;
                smoothedRssi = Math.round(smoothedRssi + smoothingFactor * (latestRssi - smoothedRssi));
            }
            reportedRssi = smoothedRssi;
        } else {
            smoothedRssi = latestRssi;
            reportedRssi = latestRssi;
        }
    }
}
