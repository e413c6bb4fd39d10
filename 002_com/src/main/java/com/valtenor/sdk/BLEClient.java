package com.valtenor.sdk;

import android.os.Handler;

/**
 * Client to handle BLE peripheral scanning.
 */
interface BLEClient {
  /**
   * Sets the timeout for the BLE Peripheral scanner.
   */
  long BC_SCAN_TIME = 1300L;

  /**
   * Sets the rate for the scanning whenever the app is in the background.
   */
  long BC_TIME_BETWEEN_SCANS_BACKGROUND = 30000L;

  /**
   * Sets the rate for the scanning whenever the app is in the foreground, but not in a site.
   */
  long BC_TIME_BETWEEN_SCANS_NOT_IN_A_SITE = 5000L;

  /**
   * Sets the rate for the scanning whenever the app is in the foreground, and in a site.
   */
  long BC_TIME_BETWEEN_SCANS_IN_A_SITE = 300L;

  /**
   * True if the client is currently scanning for BLE peripherals.
   *
   * @return true if scanning is enabled or restarting.
   */
  boolean isPeripheralScanningEnabled();

  /**
   * Start scanning.
   */
  void startScanning();

  /**
   * Stops scanning.
   */
  void stopScanning();

  /**
   * Returns the BlueTooth Status, whether it is turned on or not.
   *
   * @return true if BlueTooth is powered on and enabled.
   */
  boolean isPoweredOn();

  /**
   * Sets the handler which receives the scan results of the client.
   *
   * @param locationManagerHandler LocationManagerHandler to set as the locationManagerHandler.
   */
  void setLocationManagerHandler(Handler locationManagerHandler);

  /**
   * Returns whether or not the scanning is in the process of restarting.
   *
   * @return true if Scanning is restarting.
   */
  boolean isRestartingScan();
}
