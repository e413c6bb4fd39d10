package com.valtenor.sdk;

/**
 * The ValteNor Purring callback interface.
 */
interface IValteNorSDKServiceCallback {

  /**
   * Invoked when the ValteNor SDK Service has started.
   */
  void onDidStartService();

  /**
   * Invoked when the ValteNor SDK Service has stopped.
   */
  void onDidStopService();

  /**
   * Invoked when the ValteNor SDK has entered into background scanning mode.
   */
  void onDidEnterBackground();

  /**
   * Invoked when the ValteNor SDK has entered into foreground scanning mode.
   */
  void onDidEnterForeground();

  /**
   * Invoked when the ValteNor SDK has entered a Site.
   */
  void onDidEnterASite();

  /**
   * Invoked when the ValteNor SDK has exited all Sites.
   */
  void onDidExitAllSites();

  /**
   * Invoked when ValteNor SDK receives the scan start event.
   */
  void onScanStart(String uuid, long major);

  /**
   * Invoked when ValteNor SDK receives the scan stop event.
   */
  void onScanStop(String uuid, long major);

  /**
   * Invoked when ValteNor SDK receives a new scan response.
   *
   * @param response the scan response
   */
  void onScanResult(String response);

  /**
   * Invoked when a ValteNor SDK error occurs.
   *
   * @param error the ValteNor SDK Error
   */
  void onDidFailWithError(BCError error);

}
