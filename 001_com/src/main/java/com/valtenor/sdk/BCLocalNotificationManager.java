package com.valtenor.sdk;

import app.beacon.BeaconListUtils;
import app.beacon.RangeListener;
import app.beacon.ServiceLocator;
import app.beacon.SiteManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class manages a List of BCLocalNotifications for an application.
 */

public class BCLocalNotificationManager
{
    public static final String TAG = "BCLocalNotificationManager";

    // singleton design pattern
    public static class InstanceHolder
    {
        /**
         * The holder-class idiom creates the shared instance lazily on first getInstance call,
         * with thread safety guaranteed by JVM class initialization.
         */
        public static final BCLocalNotificationManager instance = new BCLocalNotificationManager();
    }

    public static BCLocalNotificationManager getInstance()
    {
        return InstanceHolder.instance;
    }

    /**
     * @return An initialized BCLocalNotificationManager (NOT singleton)
     */
    public static BCLocalNotificationManager newInstance()
    {
        // Every instance built here or through the public constructor replaces the site manager's
        // range listener with its own, so the last one created receives ranging.
        return new BCLocalNotificationManager();
    }


    /**
     * Stores the notifications that can be triggered if the application is registered
     */
    public static Map<Context, Map.Entry<Integer,Notification>> mApplicationNotifications;

    /**
     * Returns null until the first registerForBackgroundNotifications call.
     */
    public static Map<Context, Map.Entry<Integer,Notification>> getApplicationNotifications() {
        return mApplicationNotifications;
    }

    public SiteManager mSiteManagerInternal;
    /**
     * The weak keys are boxed Integers; each registered key object is also held strongly in
     * mCallbackKeys, so an entry stays until it is removed with its key.
     */
    public WeakHashMap<Integer, BCLocalNotificationManagerCallback> mLocalNotificationManagerCallbacks;
    private final Set<Integer> mCallbackKeys = new HashSet<Integer>();
    public Map<Integer, BCLocalNotification> mLocalNotifications;

    public BCLocalNotificationManager()
    {
        this.mLocalNotificationManagerCallbacks = new WeakHashMap<Integer, BCLocalNotificationManagerCallback>();
        // Concurrent map, so the snapshot copies and the iteration in cancelAllLocalNotifications
        // tolerate concurrent schedule or cancel calls without ConcurrentModificationException.
        this.mLocalNotifications = new ConcurrentHashMap<Integer, BCLocalNotification>();
        mSiteManagerInternal = ServiceLocator.getInstance().getSettings();
        // The listener field is initialized before the constructor body runs, because field
        // initializers execute first, so it is non-null here.
        mSiteManagerInternal.setRangeListener(mLocalNotificationManagerCallback);
        // a service start after a stop makes a new site manager, which gets the listener again
        ValteNorSDKService.registerValteNorSDKServiceCallback(BCLocalNotificationManager.class.getName(), mValteNorSDKServiceCallback);
    }

    public RangeListener mLocalNotificationManagerCallback = new RangeListener() {
        @Override
        public void onSiteRanged(BCSiteInternal rangedSite, List<BCBeaconInternal> rangedBeacons) {
            BCLocalNotification localNotification = findFirstLocalNotificationForBeacons(rangedBeacons, rangedSite);
            Context context = ValteNorSDKService.getServiceContext();
            if (localNotification == null || context == null) return;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, TAG);
            }
            builder.setContentTitle(localNotification.getAlertContentTitle()).setContentText(localNotification.getAlertContentText()).setAutoCancel(true)
                    .setSmallIcon(localNotification.getAlertSmallIcon() != null ? localNotification.getAlertSmallIcon() : context.getApplicationInfo().icon);
            if (localNotification.getAlertSound() != null) builder.setSound(localNotification.getAlertSound());
            if (localNotification.getContentIntent() != null) builder.setContentIntent(PendingIntent.getActivity(context, localNotification.getID(), localNotification.getContentIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            BCLog.Log.d(TAG, "showing local notification %s", String.valueOf(localNotification.getID()));
            notificationManager.notify(localNotification.getID(), builder.build());
            cancelLocalNotification(localNotification.getID());
            List<BCLocalNotificationManagerCallback> callbacks;
            synchronized (mLocalNotificationManagerCallbacks) {
                callbacks = new ArrayList<BCLocalNotificationManagerCallback>(mLocalNotificationManagerCallbacks.values());
            }
            for (BCLocalNotificationManagerCallback callback : callbacks) {
                callback.didFireLocalNotification(localNotification);
            }
        }
    };

    public final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback()
    {
        @Override
        public void onDidStartService()
        {
            BCLog.Log.d(TAG, "onDidStartService");
            mSiteManagerInternal = ServiceLocator.getInstance().getSettings();
            mSiteManagerInternal.setRangeListener(mLocalNotificationManagerCallback);
            // Notifications scheduled before the service existed were only kept in memory; this
            // saves all of them once the service context becomes available.
            if (mLocalNotifications != null)
                saveLocalNotificationsToStorage(new ArrayList<>(mLocalNotifications.values()));
        }

        @Override
        public void onDidStopService()
        {
        }


        @Override
        public void onScanStart(String error, long millis) {}

        @Override
        public void onScanStop(String error, long millis) {}

        @Override
        public void onScanResult(String error) {}

        @Override
        public void onDidFailWithError(BCError error)
        {
        }
    };

    /**
     * Register an application context to manage background notifications
     * @param applicationContext
     * @param notificationId Notification for a campaign, assign a notificationID for the action you want to be triggered.
     */
    public static void registerForBackgroundNotifications(Context applicationContext, int notificationId, Notification notification) {
        // The lazy creation is not synchronized, so two first calls racing on different threads
        // could each create a map and one set of registrations would be lost.
        if(mApplicationNotifications == null){
            mApplicationNotifications = new ConcurrentHashMap<>();
        }

        AbstractMap.SimpleEntry notificationEntry = new AbstractMap.SimpleEntry<>(notificationId,notification);
        // One entry per context: registering again with the same context replaces the earlier ID
        // and notification.
        mApplicationNotifications.put(applicationContext, notificationEntry);
    }

    public static void removeBackgroundNotification(Context activityContext) {
        if(mApplicationNotifications != null) {
            mApplicationNotifications.remove(activityContext);
        }
    }

    private void saveLocalNotificationsToStorage(List<BCLocalNotification> localNotifications)
    {
        BCLog.Log.d(TAG, "storeLocalNotifications");
        if (ValteNorSDKService.getServiceContext() == null) return;
        String packageName = ValteNorSDKService.getServiceContext().getPackageName();
        SharedPreferences preferences = ValteNorSDKService.getServiceContext().getSharedPreferences(packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // copy the stored set, since the instance returned by the preferences must not be modified
        Set<String> localNotificationsSet = new HashSet<String>(preferences.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>()));
        for (BCLocalNotification localNotification : localNotifications)
        {
            localNotificationsSet.add(String.valueOf(localNotification.getID()));

            if (localNotification.getFireInSite() != null)
            {
                editor.putString(String.format(Locale.US, "BCLocalNotification_%s_FireInSiteID", String.valueOf(localNotification.getID())), localNotification.getFireInSite().getSiteID());
                editor.putString(String.format(Locale.US, "BCLocalNotification_%s_FireInSiteName", String.valueOf(localNotification.getID())), localNotification.getFireInSite().getName());
            }
            if (localNotification.getFireAfter() != null)
            {
                editor.putLong(String.format(Locale.US, "BCLocalNotification_%s_FireAfter", String.valueOf(localNotification.getID())), localNotification.getFireAfter().getTime());
            }
            if (localNotification.getFireInCategories() != null)
            {
                Set<String> categoriesNames = new HashSet<String>();
                for (BCCategory category : localNotification.getFireInCategories())
                {
                    categoriesNames.add(category.getName());
                }
                editor.putStringSet(String.format(Locale.US, "BCLocalNotification_%s_FireInCategories", String.valueOf(localNotification.getID())), categoriesNames);
            }
            if (localNotification.getFireInProximity() != null)
            {
                editor.putString(String.format(Locale.US, "BCLocalNotification_%s_FireInProximity", String.valueOf(localNotification.getID())), localNotification.getFireInProximity().toString());
            }
            if (localNotification.getAlertContentTitle() != null)
            {
                editor.putString(String.format(Locale.US, "BCLocalNotification_%s_AlertContentTitle", String.valueOf(localNotification.getID())), localNotification.getAlertContentTitle());
            }
            if (localNotification.getAlertContentText() != null)
            {
                editor.putString(String.format(Locale.US, "BCLocalNotification_%s_AlertContentText", String.valueOf(localNotification.getID())), localNotification.getAlertContentText());
            }
            if (localNotification.getAlertSmallIcon() != null)
            {
                editor.putString(String.format(Locale.US, "BCLocalNotification_%s_AlertSmallIcon", String.valueOf(localNotification.getID())), localNotification.getAlertSmallIcon().toString());
            }
            if (localNotification.getAlertSound() != null)
            {
                editor.putString(String.format(Locale.US, "BCLocalNotification_%s_AlertSound", String.valueOf(localNotification.getID())), localNotification.getAlertSound().toString());
            }
            if (localNotification.getContentIntent() != null) {
                // getComponent() returns null for an implicit intent, so no class name is stored
                // for such an intent.
                if (localNotification.getContentIntent().getComponent() != null)
                    editor.putString(String.format(Locale.US, "BCLocalNotification_%s_ContentIntentClassName", String.valueOf(localNotification.getID())), localNotification.getContentIntent().getComponent().getClassName());
            }
            BCLog.Log.d(TAG, "Stored localNotification %s", String.valueOf(localNotification.getID()));
        }
        editor.putStringSet("BCLocalNotification_LocalNotificationsSet", localNotificationsSet);
        // commit writes synchronously and blocks the calling thread until the preferences are on
        // disk.
        editor.commit();
    }

    private void removeLocalNotificationFromStorage(BCLocalNotification localNotification)
    {
        try
        {
            if (ValteNorSDKService.getServiceContext() != null)
            {
                String packageName = ValteNorSDKService.getServiceContext().getPackageName();
                SharedPreferences preferences = ValteNorSDKService.getServiceContext().getSharedPreferences(packageName, Context.MODE_PRIVATE);
                String localNotificationID = String.valueOf(localNotification.getID());

                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_FireInSiteID", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_FireInSiteName", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_FireAfter", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_FireInCategories", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_FireInProximity", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_AlertContentTitle", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_AlertContentText", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_AlertSmallIcon", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_AlertSound", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_ContentIntentClassName", localNotificationID));
                Set<String> localNotificationsSet = new HashSet<String>(preferences.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>()));
                localNotificationsSet.remove(localNotificationID);
                editor.putStringSet("BCLocalNotification_LocalNotificationsSet", localNotificationsSet);
                editor.commit();
            }
        }
        catch (Exception ex)
        {
        }
    }

    private BCLocalNotification findFirstLocalNotificationForBeacons(List<BCBeaconInternal> rangedBeacons, BCSite ranginedSite)
    {
        // Beacons: when a beacon range succeeds, look for notifications to schedule
        // First we check if the scanned beacon's and filteredBeacon's site match the local notifcation's site
        // And then we check to see if the filteredBeacon's category names match any of the local notification's categories
        // And then we check to see if the filteredBeacon's scanned proximity matches the local notification's requested proximity
        BCLocalNotification firstLocalNotification = null;

        if (mLocalNotifications.size() <= 0)
        {
            return null;
        }

        if (rangedBeacons != null && rangedBeacons.size() > 0)
        {
            if (ranginedSite == null)
            {
                return null;
            }

            Date currentDate = new Date();
            // Narrows candidates to those whose site matches and whose fire date has passed;
            // iteration order of a concurrent map is unspecified, so which match counts as first
            // is not stable.
            List<BCLocalNotification> notificationsWithinFireDate = BeaconListUtils.filterByFireInSite(new ArrayList<>(mLocalNotifications.values()), ranginedSite, currentDate);
            if (notificationsWithinFireDate.size() <= 0)
            {
                return null;
            }

            // PRECONDITION 1A: Only notifications matching the ranged site and current date are checked
            for (BCLocalNotification localNotification : notificationsWithinFireDate)
            {
                // PRECONDITION 1B: LocalNotification must have fireInCategories configured
                if (localNotification.getFireInCategories() != null && localNotification.getFireInCategories().size() > 0)
                {
                    for (BCBeaconInternal filteredBeacon : rangedBeacons)
                    {
                        // PRECONDITION 1C: Beacon must have categories configured
                        if (filteredBeacon.getCategories() != null && filteredBeacon.getCategories().length > 0)
                        {
                            // PRECONDITION 1D: Compare notification's configured BCProximity with scanned BCProximity
                            if (shouldNotifyForRequestedProximity(localNotification.getFireInProximity(), filteredBeacon.getProximity()))
                            {
                                // First match wins: returns on the first beacon category name
                                // equal to a notification category name, and names are compared
                                // case-sensitively.
                                for (BCCategory filteredBeaconCategory : filteredBeacon.getCategories())
                                {
                                    for (BCCategory localNotificationCategory : localNotification.getFireInCategories())
                                    {
                                        if (localNotificationCategory.getName().equals(filteredBeaconCategory.getName()))
                                        {

                                            firstLocalNotification = localNotification;
                                            BCLog.Log.d(TAG, "found first local notification for beacons");
                                            return firstLocalNotification;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }
        return null;
    }

    private boolean shouldNotifyForRequestedProximity(BCBeacon.BCProximity requestedProximity, BCBeacon.BCProximity rangedProximity)
    {
        // A null requested proximity is treated as unknown.
        switch (requestedProximity != null ? requestedProximity : BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN)
        {
            case BC_PROXIMITY_UNKNOWN:
                return true;

            case BC_PROXIMITY_IMMEDIATE:
                // Proximities form a widening scale: a request for a farther zone also accepts any
                // nearer ranged proximity. For example, a FAR request matches IMMEDIATE, NEAR or
                // FAR, and never UNKNOWN.
                return (rangedProximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE);

            case BC_PROXIMITY_NEAR:
                return (rangedProximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE || rangedProximity == BCBeacon.BCProximity.BC_PROXIMITY_NEAR);

            case BC_PROXIMITY_FAR:
                return (rangedProximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE || rangedProximity == BCBeacon.BCProximity.BC_PROXIMITY_NEAR || rangedProximity == BCBeacon.BCProximity.BC_PROXIMITY_FAR);

            default:
                BCLog.Log.d(TAG, "should not notify for requested proximity");
                break;
        }
        return false;
    }

    /**
     * Registers a class instance with the BCLocalNotificationManagerCallback protocol
     * to receive the notification delegate method callbacks. Class instances can be
     * unregistered by calling removeValteNorSDKCallback
     * with the same key.
     *
     * @param key      An integer to identify a class implementing BCLocalNotificationManagerCallback
     * @param callback A class implementing the BCLocalNotificationManagerCallback protocol.
     */
    public void registerLocalNotificationManagerCallback(int key, BCLocalNotificationManagerCallback callback)
    {
        if (callback == null)
        {
            return;
        }

        synchronized (mLocalNotificationManagerCallbacks)
        {
            // A second registration under the same key replaces the first callback.
            Integer boxedKey = key;
            mLocalNotificationManagerCallbacks.put(boxedKey, callback);
            mCallbackKeys.add(boxedKey);
        }
    }

    /**
     * Removes a registered BCLocalNotificationManagerCallback with the given int key.
     *
     * @param key An integer to identify a class implementing BCLocalNotificationManagerCallback
     */
    public void removeValteNorSDKCallback(int key)
    {
        synchronized (mLocalNotificationManagerCallbacks)
        {
            mLocalNotificationManagerCallbacks.remove(key);
            mCallbackKeys.remove(key);
        }
    }

    /**
     * Adds a local notification to be scheduled and stores it in the shared preferences.
     * If the local notification has no fire date, it is set to the current date.
     *
     * @param localNotification A BCLocalNotification to schedule.
     */
    public void scheduleLocalNotification(BCLocalNotification localNotification)
    {
        scheduleLocalNotification(localNotification, true);
    }

    /**
     * Adds a local notification to be scheduled. If the local notification has no fire date,
     * it is set to the current date. The persistent parameter indicates whether the local
     * notification will be stored in the shared preferences.
     *
     * @param localNotification A BCLocalNotification to schedule.
     */
    public void scheduleLocalNotification(BCLocalNotification localNotification, boolean persistent)
    {
        BCLog.Log.d(TAG, "scheduleLocalNotification");

        // Mutates the caller's object: a missing fire date becomes the scheduling time, so it
        // fires from now on.
        if (localNotification.getFireAfter() == null)
        {
            localNotification.setFireAfter(new Date());
        }

        // An existing notification with the same ID is replaced in memory.
        mLocalNotifications.put(localNotification.getID(), localNotification);

        if (persistent)
        {
            // Store the local notification's data in the shared preferences; if the service
            // has not started yet, all scheduled notifications are stored once it starts
            if (ValteNorSDKService.getServiceContext() == null)
            {
                BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
                // Returns without saving; the service callback saves every in-memory notification
                // when the service starts, including this one.
                ValteNorSDKService.registerValteNorSDKServiceCallback(BCLocalNotificationManager.class.getName(), mValteNorSDKServiceCallback);
                return;
            }

            List<BCLocalNotification> listActiveNotification = new ArrayList<BCLocalNotification>();
            listActiveNotification.add(localNotification);
            saveLocalNotificationsToStorage(listActiveNotification);
        }
    }

    /**
     * To cancel a scheduled or active local notification with the given notificationId parameter.
     *
     * @param notificationId A notification ID to identify a specific BCLocalNotification
     */
    public void cancelLocalNotification(int notificationId)
    {
        BCLog.Log.d(TAG, "cancelLocalNotification");

        if (mLocalNotifications.containsKey(notificationId))
        {
            removeLocalNotificationFromStorage(mLocalNotifications.get(notificationId));
            // Removed from storage before removal from memory; a storage failure is swallowed, so
            // the in-memory removal always happens.
            mLocalNotifications.remove(notificationId);
        }
    }

    /**
     * To cancel all scheduled and active local notifications.
     */
    public void cancelAllLocalNotifications()
    {
        BCLog.Log.d(TAG, "cancelAllLocalNotifications");

        for (BCLocalNotification localNotification : mLocalNotifications.values())
        {
            removeLocalNotificationFromStorage(localNotification);
        }
        mLocalNotifications.clear();
    }

    /**
     * Returns all scheduled local notifications currently in existence in the application.
     * Each element of the returned list will be a BCLocalNotification.
     *
     * @return A list of the scheduled local notifications
     */
    public List<BCLocalNotification> getScheduledLocalNotifications()
    {
        return new ArrayList<BCLocalNotification>(mLocalNotifications.values());
    }
}
