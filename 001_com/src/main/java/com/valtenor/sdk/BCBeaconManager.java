/*
 * Adapts the SDK's internal beacon, visit, site and exit-monitor services to one app-facing
 * BCBeaconManagerCallback, and posts each forwarded event onto the main thread. init fetches the
 * shared services from ServiceLocator and subscribes the adapter listeners to them. It runs in
 * registerCallback when the SDK service already has a context, and otherwise when the service
 * callback reports that the service started. Region monitoring requests made before init are held
 * in a pending map and replayed into the region manager during init. The app callback is held only
 * weakly and is looked up again each time a posted Runnable runs, so clearing it also stops
 * deliveries that are already queued.
 */
package com.valtenor.sdk;

import app.beacon.BeaconListCallback;
import app.beacon.BeaconListUtils;
import app.beacon.BeaconListener;
import app.beacon.BeaconManagerInternal;
import app.beacon.ExitMonitor;
import app.beacon.ServiceLocator;
import app.beacon.SiteListener;
import app.beacon.SiteManager;
import app.beacon.BleUtils;
import app.beacon.VisitTracker;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BCBeaconManager {
  public static final String TAG = "BCBeaconManager";
  public WeakReference<BCBeaconManagerCallback> mBeaconManagerCallback;//keep the weak reference here so it can be cleared when this callback is unregistered

  /**
   * Holds regions requested while mBeaconRegionManager is still null, keyed by identifier, so a
   * second request with the same identifier replaces the first; getBeaconRegionsForMonitoring
   * creates it lazily.
   */
  public Map<String, BCBeaconRegion> mBeaconRegionsForMonitoring;
  public Object mBeaconRegionsForMonitoringLock = new Object();
  /**
   * The lock guards only the map's creation and handout; callers then use the returned HashMap
   * directly.
   */
  private Map<String, BCBeaconRegion> getBeaconRegionsForMonitoring() {
    synchronized (mBeaconRegionsForMonitoringLock) {
      if (mBeaconRegionsForMonitoring == null) {
        mBeaconRegionsForMonitoring = new HashMap<>();
      }
      return mBeaconRegionsForMonitoring;
    }
  }

  public BeaconManagerInternal mBeaconManagerInternal;
  /**
   * These adapter instances are created once with the manager, so the same listener objects are
   * registered again each time init runs.
   */
  public BeaconListener mBeaconManagerInternalCallback = new InternalCallbackAdapter(this);
  public SiteListener mMicroLocationManagerCallback = new MicroLocationCallbackAdapter(this);

  /**
   * Bound to the main looper, so runAsync delivers every app callback on the main thread,
   * whichever thread raised the event.
   */
  public Handler mHandler = new Handler(Looper.getMainLooper());
  public BCBeaconRegionManager mBeaconRegionManager;
  public VisitTracker mVisitTracker;
  public SiteManager mSiteManagerInternal;
  public ExitMonitor mExitMonitor;
  public BeaconListCallback mExitMonitorCallback = new ExitMonitorCallbackAdapter(this);
  /**
   * Random for each instance, so several managers can register separate listeners with the
   * services that are keyed by tag; VisitTracker and SiteManager are keyed by this instead.
   */
  public String uniqueTag = UUID.randomUUID().toString();
  /**
   * Set true by init and false by cleanUp or onDidStopService; onDidStartService checks it so init
   * does not run again while attached.
   */
  public Boolean bAttached = false;

  /**
   * Must run before any method that uses mBeaconManagerInternal, mVisitTracker,
   * mSiteManagerInternal or mBeaconRegionManager, because those fields are assigned only here.
   */
  private void init() {
    mBeaconManagerInternal = ServiceLocator.getInstance().getBeaconCache();
    mBeaconRegionManager = ServiceLocator.getInstance().getBeaconRegionManager();
    mVisitTracker = ServiceLocator.getInstance().getBleScanner();
    mSiteManagerInternal = ServiceLocator.getInstance().getSettings();
    mExitMonitor = ServiceLocator.getInstance().getCommandRunner();

    mBeaconManagerInternal.addListener(uniqueTag, mBeaconManagerInternalCallback);
    // The same MicroLocationCallbackAdapter is subscribed to both VisitTracker and SiteManager, so
    // site events from either one reach the app.
    mVisitTracker.addListener(this, mMicroLocationManagerCallback);
    mSiteManagerInternal.addListener(this, mMicroLocationManagerCallback);
    mExitMonitor.addListener(uniqueTag, mExitMonitorCallback);

    bAttached = true;

    // Replays the regions queued by startMonitoringBeaconRegion while mBeaconRegionManager was
    // null; for example, a region with identifier "lobby" requested before the service started is
    // cached here with the same true flag that a direct call would pass.
    for (BCBeaconRegion region: getBeaconRegionsForMonitoring().values()){
      mBeaconRegionManager.cacheBeaconRegion(region, true);
    }
  }

  /**
   * Unsubscribes each service listener that init registered and skips any service that was never
   * fetched, so it can run before init without failing. The pending region map and the service
   * callback registered in registerCallback are left as they are.
   */
  private void cleanUp() {
    if (null != mBeaconManagerInternal) {
      mBeaconManagerInternal.removeListener(uniqueTag);
    }
    if (null != mVisitTracker) {
      mVisitTracker.removeListener(this);
    }
    if (null != mSiteManagerInternal) {
      mSiteManagerInternal.removeListener(this);
    }
    if (null != mExitMonitor) {
      mExitMonitor.removeListener(uniqueTag);
    }
    bAttached = false;
  }

  /**
   * @param bluetoothAddress: The bluetooth address of the beacon
   */
  public void checkBeaconPermissionWithBluetoothAddress(String bluetoothAddress, BCBeaconCommandCallback cb) {
    // Forwards straight to mBeaconManagerInternal.resetBeacon with the caller's callback; the
    // outcome arrives through cb, not through BCBeaconManagerCallback.
    mBeaconManagerInternal.resetBeacon(bluetoothAddress, cb);
  }

  /**
   * Register a callback to receive BCBeaconManagerCallback callbacks.
   * @param callback
   */
  public void registerCallback(BCBeaconManagerCallback callback){
    // Replaces any earlier callback. Only a weak reference is kept, so the app must hold its own
    // strong reference, or deliveries stop once the object is garbage-collected.
    mBeaconManagerCallback = new WeakReference<>(callback);

    // init when ValteNorSDK already attached, if not let mValteNorSDKServiceCallback do the init
    if (ValteNorSDKService.getServiceContext() != null) {
      init();
    }

    // Registered under uniqueTag in both cases, so a later service start can run init if it has
    // not happened yet.
    ValteNorSDKService.registerValteNorSDKServiceCallback(uniqueTag, mValteNorSDKServiceCallback);
  }

  /**
   * unregister from receiving callbacks
   * @param callback
   */
  public void unregisterCallback(BCBeaconManagerCallback callback){
    // Detaches from the services first, then clears whatever callback is currently registered; the
    // argument itself is not consulted. The registration with ValteNorSDKService remains, so a
    // later onDidStartService can attach again.
    cleanUp();
    if(mBeaconManagerCallback != null) {
      synchronized (mBeaconManagerCallback) {
        mBeaconManagerCallback.clear();
      }
    }
  }

  /**
   * Returns null when no callback was registered, after unregisterCallback, or once the referent
   * has been collected; every notifier checks for null before calling.
   */
  private BCBeaconManagerCallback getBeaconManagerCallback(){
    if(mBeaconManagerCallback != null) {
      synchronized (mBeaconManagerCallback) {
        return mBeaconManagerCallback.get();
      }
    }
    return null;
  }

  /**
   * The flag is true only between init and either cleanUp or a service stop.
   */
  public boolean isAttached(){
    boolean temp = false;
    synchronized (bAttached) {
      temp = bAttached;
    }
    return temp;
  }

  /**
   * Start monitoring BCBeaconRegion.
   * @param beaconRegion
   */
  public void startMonitoringBeaconRegion(BCBeaconRegion beaconRegion){
    // Invalid requests are dropped silently: a null region, a proximity UUID that BleUtils
    // rejects, or a blank identifier produces no error and no callback.
    if (beaconRegion == null ||
        !(beaconRegion instanceof BCBeaconRegion) ||
        !BleUtils.isValidUuid(beaconRegion.getProximityUUIDString()) ||
        BleUtils.isNullOrBlank(beaconRegion.getIdentifier())) {
      return;
    }

    // Marks the region as app-owned, which is the flag getMonitoredBeaconRegions filters on.
    beaconRegion.setIsAppManaged(true);

    // Before init, the region is queued by identifier and handed to the region manager later, in
    // init.
    if (mBeaconRegionManager == null){
      getBeaconRegionsForMonitoring().put(beaconRegion.getIdentifier(), beaconRegion);
      return;
    }

    mBeaconRegionManager.cacheBeaconRegion(beaconRegion, true);
  }

  /**
   * Stop monitoring BCBeaconRegion
   * @param beaconRegion
   */
  public void stopMonitoringBeaconRegion(BCBeaconRegion beaconRegion){
    // Unlike the start method, this one does no UUID or identifier validation.
    if (beaconRegion == null) {
      return;
    }

    // Before init, only the queued entry with the same identifier is removed; a region that was
    // never queued makes this a no-op.
    if (mBeaconRegionManager == null){
      getBeaconRegionsForMonitoring().remove(beaconRegion.getIdentifier());
      return;
    }

    mBeaconRegionManager.removeBeaconRegion(beaconRegion, true);
  }

  /**
   * @return the cached BCBeacon with the given bluetooth address
   */
  public BCBeacon getCachedBeaconWithBluetoothAddress(String bluetoothAddress){
    // Requires init to have run; returns whatever the internal cache holds for that address.
    return mBeaconManagerInternal.getBeaconByBluetoothAddress(bluetoothAddress);
  }

  /**
   *@return the monitored BCBeaconRegion list.
   */
  public List<BCBeaconRegion> getMonitoredBeaconRegions(){
    // Returns only regions flagged as app-managed, so regions the region manager holds for other
    // reasons are hidden. Requires mBeaconRegionManager to be set.
    return BeaconListUtils.filterByAppManaged(mBeaconRegionManager.getBeaconRegionList(), true);
  }

  /**
   * Request a general state determination for a specific BCSite.
   * @param site
   */
  public void requestStateForSite(BCSite site) {
    // A null site or one without an ID is ignored; otherwise the request goes to the site manager,
    // and nothing is returned here.
    if (site == null || BleUtils.isNullOrBlank(site.getSiteID())) {
      return;
    }

    mSiteManagerInternal.notifySiteState(site);
  }

  /**
   * Request a general state determination for a specific BCBeacon.
   * @param beacon
   */
  public void requestStateForBeacon(final BCBeacon beacon) {
    if (beacon == null) {
      return;
    }

    // Looks the beacon up in the internal cache by serial number, ignoring case, using a
    // one-element serial list.
    List<BCBeaconInternal> beaconList = mBeaconManagerInternal.filterBeacons(
        getPredicateForFilteringBySerialNumber(Arrays.asList(beacon.getSerialNumber())));

    // Example: no cached beacon with that serial gives UNKNOWN, a cached beacon with no visit
    // recorded in VisitTracker gives OUTSIDE, and one with a visit gives INSIDE.
    BCBeacon.BCBeaconState state = BCBeacon.BCBeaconState.BC_BEACON_STATE_UNKNOWN;
    if (beaconList != null && beaconList.size() > 0) {
      if (mVisitTracker.getVisit(beacon.getSerialNumber()) == null) {
        state = BCBeacon.BCBeaconState.BC_BEACON_STATE_OUTSIDE;
      } else {
        state = BCBeacon.BCBeaconState.BC_BEACON_STATE_INSIDE;
      }
    }

    final BCBeacon.BCBeaconState finalState = state;
    // The state is computed on the calling thread but delivered through the handler, so
    // didDetermineState arrives on the main thread after this method has returned.
    runAsync(new Runnable() {
      @Override
      public void run() {
        BCBeaconManagerCallback callback = callbackFor(BCBeaconManager.this);
        if (callback != null) {
          callback.didDetermineState(finalState, beacon);
        }
      }
    });
  }

  /**
   * Returns null for a null or empty list. For example, the serials ["ab12"] match a beacon whose
   * serial is "AB12", and an empty string in the list never matches anything.
   */
  private BCPredicate<BCBeaconInternal> getPredicateForFilteringBySerialNumber(final List<String> serialNumbers) {
    if (serialNumbers != null && serialNumbers.size() > 0) {
      return new BCPredicate<BCBeaconInternal>() {
        @Override
        public boolean apply(BCBeaconInternal beacon) {
          for (String serialNumber : serialNumbers) {
            if (!serialNumber.isEmpty() && serialNumber.equalsIgnoreCase(beacon.getSerialNumber())) {
              return true;
            }
          }
          return false;
        }
      };
    }
    return null;
  }

  /**
   * The Runnable runs later on the main thread, so state it reads reflects the moment it runs, not
   * the moment it was posted.
   */
  private void runAsync(Runnable runnable){
    mHandler.post(runnable);
  }

  /**
   * Turns each non-empty BeaconListener event into one posted notifier; null or empty lists are
   * dropped before anything is posted.
   */
  private class InternalCallbackAdapter extends BeaconListener {
    private final BCBeaconManager manager;

    protected InternalCallbackAdapter(BCBeaconManager manager) {
      super();
      this.manager = manager;
    }

    @Override
    public void onBeaconsRanged(List<? extends BCBeacon> beacons) {
      if (beacons == null || beacons.size() <= 0) {
        return;
      }

      // The list is copied before posting, so later changes the producer makes to its own list do
      // not alter what the app receives.
      final List<? extends BCBeacon> beaconsCopy = new ArrayList<>(beacons);
      runAsync(new RangedBeaconsNotifier(this, beaconsCopy));
    }

    @Override
    public void onBeaconsLost(List<? extends BCBeacon> beacons) {
      if (beacons == null || beacons.size() <= 0) {
        return;
      }

      final List<? extends BCBeacon> beaconsCopy = new ArrayList<>(beacons);
      // Lost beacons reach the app through didRangeValteNorBeacons.
      runAsync(new ValteNorBeaconsNotifier(this, beaconsCopy));
    }

    @Override
    public void onBeaconFound(BCBeacon beacon) {
      if(beacon != null){
        // A callback is produced only for beacons that have a discovered Eddystone URL frame and a
        // non-null Eddystone payload; other found beacons are ignored.
        if(beacon.hasDiscoveredEddystoneURLFrame()) {
          if(beacon.getEddystone() != null){
            try {
              final URL url = new URL(beacon.getEddystone().getURL());
              runAsync(new EddystoneUrlNotifier(this, url));
            } catch (MalformedURLException e) {
              // A URL string that java.net.URL cannot parse is logged at debug level and dropped,
              // so the app never receives it.
              BCLog.Log.d(TAG, "%s, url: %s", e, beacon.getEddystone().getURL());
            }
          }
        }
      }
    }

    @Override
    public void onRangeChanged(final List<? extends BCBeacon> beacons) {

      if (beacons != null && beacons.size() > 0) {
        // Unlike ranged or lost beacons, this list is posted without a copy and is delivered as
        // didRangeNewbornBeacons.
        runAsync(new NewbornBeaconsNotifier(this, beacons));
      }
    }

    @Override
    public void onRegionExited(final List<? extends BCBeacon> beacons) {
      if (beacons != null && beacons.size() > 0) {
        // Beacons reported as exiting a region are delivered through didRangeIBeacons, with the
        // list passed on without a copy.
        runAsync(new IBeaconsNotifier(this, beacons));
      }
    }

    @Override
    public void onRegionEntered(final List<? extends BCBeacon> beacons) {
      if (beacons != null && beacons.size() > 0) {
        // Beacons reported as entering a region are delivered through didRangeEddystoneBeacons,
        // also without a copy.
        runAsync(new EddystoneBeaconsNotifier(this, beacons));
      }
    }

    @Override
    public void onMeasurementDerivedBeaconsFound(List<? extends BCBeacon> beacons) {
      if (beacons != null && beacons.size() > 0) {
        final List<? extends BCBeacon> beaconsCopy = new ArrayList<>(beacons);
        runAsync(new MeasurementsNotifier(this, beaconsCopy));
      }
    }

    @Override
    public void onStop() {
        // Removes only this adapter's registration with the internal beacon service; the other
        // listeners and the bAttached flag stay as they are.
        if(BCBeaconManager.this.mBeaconManagerInternal != null) {
            BCBeaconManager.this.mBeaconManagerInternal.removeListener(uniqueTag);
        }
    }

    /**
     * Each notifier looks up the callback when it runs rather than when it is posted, so a
     * callback cleared in between receives nothing.
     */
    class RangedBeaconsNotifier implements Runnable {
      private final List<? extends BCBeacon> beacons;
      private final BCBeaconManager.InternalCallbackAdapter adapter;

      public RangedBeaconsNotifier(BCBeaconManager.InternalCallbackAdapter adapter, List<? extends BCBeacon> beaconsCopy) {
        this.adapter = adapter;
        beacons = beaconsCopy;
      }

      @Override
      public void run() {
        BCBeaconManagerCallback callback = callbackFor(adapter.manager);
        if (callback != null) {
          callback.didRangeBeacons((List<BCBeacon>) beacons);
        }
      }
    }
    
    class ValteNorBeaconsNotifier implements Runnable {
        private final List<? extends BCBeacon> beacons;
        private final BCBeaconManager.InternalCallbackAdapter adapter;

        public ValteNorBeaconsNotifier(BCBeaconManager.InternalCallbackAdapter adapter, List<? extends BCBeacon> beacons) {
            this.adapter = adapter;
            this.beacons = beacons;
        }

        @Override
        public void run() {
            BCBeaconManagerCallback callback = callbackFor(adapter.manager);
            if (callback != null) {
                callback.didRangeValteNorBeacons((List<BCBeacon>) beacons);
            }
        }
    }

    class MeasurementsNotifier implements Runnable {
      private final List<? extends BCBeacon> beacons;
      private final BCBeaconManager.InternalCallbackAdapter adapter;

      public MeasurementsNotifier(BCBeaconManager.InternalCallbackAdapter adapter, List<? extends BCBeacon> beacons) {
        this.adapter = adapter;
        this.beacons = beacons;
      }

      @Override
      public void run() {
        BCBeaconManagerCallback callback = callbackFor(adapter.manager);
        if (callback != null) {
          callback.didDiscoverMeasurements((List<BCBeacon>) beacons);
        }
      }
    }

    class NewbornBeaconsNotifier implements Runnable {
      private final List<? extends BCBeacon> beacons;
      private final BCBeaconManager.InternalCallbackAdapter adapter;

      public NewbornBeaconsNotifier(BCBeaconManager.InternalCallbackAdapter adapter, List<? extends BCBeacon> beacons) {
        this.adapter = adapter;
        this.beacons = beacons;
      }

      @Override
      public void run() {
        BCBeaconManagerCallback callback = callbackFor(adapter.manager);
        if (callback != null) {
          callback.didRangeNewbornBeacons((List<BCBeacon>) beacons);
        }
      }
    }

    class EddystoneUrlNotifier implements Runnable {
      private final URL url;
      private final BCBeaconManager.InternalCallbackAdapter adapter;

      public EddystoneUrlNotifier(BCBeaconManager.InternalCallbackAdapter adapter, URL url) {
        this.adapter = adapter;
        this.url = url;
      }

      @Override
      public void run() {
        BCBeaconManagerCallback callback = callbackFor(adapter.manager);
        if (callback != null) {
          callback.didDiscoverEddystoneURL(url);
        }
      }
    }

    class IBeaconsNotifier implements Runnable {
      private final List<? extends BCBeacon> beacons;
      private final BCBeaconManager.InternalCallbackAdapter adapter;

      public IBeaconsNotifier(BCBeaconManager.InternalCallbackAdapter adapter, List<? extends BCBeacon> beacons) {
        this.adapter = adapter;
        this.beacons = beacons;
      }

      @Override
      public void run() {
        BCBeaconManagerCallback callback = callbackFor(adapter.manager);
        if (callback != null) {
          callback.didRangeIBeacons((List<BCBeacon>) beacons);
        }
      }
    }

    class EddystoneBeaconsNotifier implements Runnable {
      private final List<? extends BCBeacon> beacons;
      private final BCBeaconManager.InternalCallbackAdapter adapter;

      public EddystoneBeaconsNotifier(BCBeaconManager.InternalCallbackAdapter adapter, List<? extends BCBeacon> beacons) {
        this.adapter = adapter;
        this.beacons = beacons;
      }

      @Override
      public void run() {
        BCBeaconManagerCallback callback = callbackFor(adapter.manager);
        if (callback != null) {
          callback.didRangeEddystoneBeacons((List<BCBeacon>) beacons);
        }
      }
    }
  }

  /**
   * Forwards only single-site enter, exit and state-change events; location, region, bulk-site and
   * ranging events are ignored. The one instance listens to both VisitTracker and SiteManager, so
   * either service can trigger these callbacks.
   */
  private class MicroLocationCallbackAdapter implements SiteListener {
    private final BCBeaconManager manager;

    protected MicroLocationCallbackAdapter(BCBeaconManager manager) {
      this.manager = manager;
    }

    @Override
    public void onLocationUpdated(Location location) {
      // ignore.
    }

    @Override
    public void onSitesEntered(List<BCSiteInternal> mCMSites) {
      // ignore
    }

    @Override
    public void onRegionsEntered(List<String> regionIds) {
      // ignore
    }

    @Override
    public void onRegionsExited(List<String> regionIds) {
      // ignore
    }

    @Override
    public void onBeaconsRanged(List<BCSiteInternal> sites, Map<String, List<BCBeaconInternal>> perSiteBeacons) {
      // ignore.
    }

    @Override
    public void onSiteExited(final BCSiteInternal site) {
      // The internal site object is passed on to the app as a BCSite.
      runAsync(new SiteExitNotifier(this, site));
    }

    @Override
    public void onSitesExited(List<BCSiteInternal> mCMSites) {
    }

    @Override
    public void onSiteEntered(final BCSiteInternal site) {
      runAsync(new SiteEnterNotifier(this, site));
    }

    @Override
    public void onSiteStateChanged(final BCSite.BCSiteState state, final BCSite site) { runAsync(new SiteStateNotifier(this, state, site)); }

    class SiteExitNotifier implements Runnable {
      private final BCBeaconManager.MicroLocationCallbackAdapter adapter;
      private final BCSite site;

      public SiteExitNotifier(BCBeaconManager.MicroLocationCallbackAdapter adapter, BCSite site) {
        this.adapter = adapter;
        this.site = site;
      }

      @Override
      public void run() {
        BCBeaconManagerCallback callback = callbackFor(adapter.manager);
        if (callback != null) {
          callback.didExitSite(site);
        }
      }
    }

    class SiteEnterNotifier implements Runnable {
      private final BCBeaconManager.MicroLocationCallbackAdapter adapter;
      private final BCSite site;

      public SiteEnterNotifier(BCBeaconManager.MicroLocationCallbackAdapter adapter, BCSite site) {
        this.adapter = adapter;
        this.site = site;
      }

      @Override
      public void run() {
        BCBeaconManagerCallback callback = callbackFor(adapter.manager);
        if (callback != null) {
          callback.didEnterSite(site);
        }
      }
    }

    class SiteStateNotifier implements Runnable {
      private final BCBeaconManager.MicroLocationCallbackAdapter adapter;
      private final BCSite.BCSiteState state;
      private final BCSite site;

      public SiteStateNotifier(BCBeaconManager.MicroLocationCallbackAdapter adapter, BCSite.BCSiteState state, BCSite site) {
        this.adapter = adapter;
        this.state = state;
        this.site = site;
      }

      @Override
      public void run() {
        BCBeaconManagerCallback callback = callbackFor(adapter.manager);
        if (callback != null) {
          callback.didDetermineState(state, site);
        }
      }
    }
  }

  /**
   * Forwards the exit monitor's enter and exit lists as didEnterBeacons and didExitBeacons; null
   * or empty lists are dropped, and non-empty ones are copied before posting.
   */
  private class ExitMonitorCallbackAdapter implements BeaconListCallback {
    private final BCBeaconManager manager;

    protected ExitMonitorCallbackAdapter(BCBeaconManager manager) {
      this.manager = manager;
    }

    /**
     * Beacons entered by the exit monitor's count are delivered to the app as didEnterBeacons.
     */
    @Override
    public void onBeaconsEntered(final List<BCBeacon> beacons) {
      if (beacons == null || beacons.isEmpty()) {
        return;
      }

      final List<BCBeacon> beaconsCopy = new ArrayList<>(beacons);
      runAsync(new BeaconsEnterNotifier(this, beaconsCopy));
    }

    /**
     * Beacons exited by the exit monitor's count are delivered to the app as didExitBeacons.
     */
    @Override
    public void onBeaconsExited(final List<BCBeacon> beacons) {
      if (beacons == null || beacons.isEmpty()) {
        return;
      }

      final List<BCBeacon> beaconsCopy = new ArrayList<>(beacons);
      runAsync(new BeaconsExitNotifier(this, beaconsCopy));
    }

    /**
     * Reports scanning as active to the exit monitor in every case, whatever the manager's own
     * state.
     */
    @Override
    public boolean isScanning() {
      return true;
    }

    class BeaconsEnterNotifier implements Runnable {
      private final List<BCBeacon> beacons;
      private final BCBeaconManager.ExitMonitorCallbackAdapter adapter;

      public BeaconsEnterNotifier(BCBeaconManager.ExitMonitorCallbackAdapter adapter, List<BCBeacon> beaconsCopy) {
        this.adapter = adapter;
        beacons = beaconsCopy;
      }

      @Override
      public void run() {
        BCBeaconManagerCallback callback = callbackFor(adapter.manager);
        if (callback != null) {
          callback.didEnterBeacons(beacons);
        }
      }
    }

    class BeaconsExitNotifier implements Runnable {
      private final List<BCBeacon> beacons;
      private final BCBeaconManager.ExitMonitorCallbackAdapter adapter;

      public BeaconsExitNotifier(BCBeaconManager.ExitMonitorCallbackAdapter adapter, List<BCBeacon> beacons) {
        this.adapter = adapter;
        this.beacons = beacons;
      }

      @Override
      public void run() {
        BCBeaconManagerCallback callback = callbackFor(adapter.manager);
        if (callback != null) {
          callback.didExitBeacons(beacons);
        }
      }
    }
  }
  
  /**
   * Lets the SDK service drive attachment: a start runs init only when the manager is not
   * attached, and a stop just clears bAttached. Because a stop leaves the service listeners
   * registered, the next start calls init again, which fetches the services again and registers
   * the same adapters under the same tag and owner. Scan and error events are ignored.
   */
  public final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
    @Override
    public void onScanStart(String uniqueTag, long timestamp) {}

    @Override
    public void onScanStop(String uniqueTag, long timestamp) {}

    @Override
    public void onScanResult(String uniqueTag) {}

    @Override
    public void onDidStartService() {
      synchronized (bAttached) {
        if (!bAttached) {
          init();
        }
      }
    }

    @Override
    public void onDidStopService() {
      synchronized (bAttached) {
        bAttached = false;
      }
    }

    @Override
    public void onDidFailWithError(BCError bcError) {}
  };

  /**
   * Static, so the nested notifiers reach the callback through the manager reference their adapter
   * stored rather than through an enclosing instance.
   */
  private static BCBeaconManagerCallback callbackFor(BCBeaconManager manager) {
    return manager.getBeaconManagerCallback();
  }

}
