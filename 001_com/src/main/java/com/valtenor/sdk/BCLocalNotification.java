package com.valtenor.sdk;

import android.content.Intent;
import android.net.Uri;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * An object representing the parameters to schedule a local notification.
 */
public class BCLocalNotification
{
    /**
     * Identity key: equals and hashCode use only this field, and the manager stores notifications
     * in a map keyed by it, so two objects with the same ID replace each other.
     */
    public int mID;
    public BCSite mFireInSite;
    public List<BCCategory> mFireInCategories;
    /**
     * Never null after construction; BC_PROXIMITY_UNKNOWN makes the proximity check match any
     * ranged proximity. Setting null here would make the manager's switch on it throw.
     */
    public BCBeacon.BCProximity mFireInProximity;
    /**
     * Null until scheduled; the manager fills in the scheduling time when it is still null, so an
     * unset value means fire from scheduling onward.
     */
    public Date mFireAfter;
    public TimeZone mTimeZone;
    public String mAlertContentTitle;
    public String mAlertContentText;
    public Integer mAlertSmallIcon;
    public Uri mAlertSound;
    /**
     * When persisted, only the component class name of this intent is stored, so the intent needs
     * an explicit component; extras and actions are not saved.
     */
    public Intent mContentIntent;

    /**
     * Constructs a new BCLocalNotification
     *
     * @param ID - ID for identification in BCLocalNotificationCallback.
     *
     */
    public BCLocalNotification(int ID)
    {
        // Fields other than ID and proximity start null, and persistence skips null fields, so
        // unset values are simply absent from storage.
        this.mID = ID;
        this.mFireInProximity = BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
    }


    /**
     * Gets the ID for this notification.
     *
     * @return The ID of the notification
     */
    public int getID()
    {
        return mID;
    }

    /**
     * Sets the ID for this notification.
     * @param iD The new notificaiton ID
     */
    public void setID(int iD) {
        mID = iD;
    }

    /**
     * Gets the site where the notification will be fired in.
     *
     * @return BCSite fired in
     */
    public BCSite getFireInSite() {
        return mFireInSite;
    }

    /**
     * Sets the site where the notification will be fired in.
     * @param fireInSite
     */
    public void setFireInSite(BCSite fireInSite) {
        mFireInSite = fireInSite;
    }


    /**
     * Gets the categories where the notification will be fired.
     * @return List<BCCategory>. List of categories that will fire the notification.
     */
    public List<BCCategory> getFireInCategories() {
        return mFireInCategories;
    }

    /**
     * Sets the categories where the notification will be fired.
     * @param fireInCategories List of categories that will fire the notification.
     */
    public void setFireInCategories(List<BCCategory> fireInCategories) {
        this.mFireInCategories = fireInCategories;
    }

    /**
     * Gets the proximity where the notification will be fired.
     * @return BC_PROXIMITY_UNKNOWN, BC_PROXIMITY_IMMEDIATE, BC_PROXIMITY_NEAR, BC_PROXIMITY_FAR
     */
    public BCBeacon.BCProximity getFireInProximity() {
        return mFireInProximity;
    }

    /**
     * Sets the proximity where the notification will be fired.
     * @param fireInProximity BC_PROXIMITY_UNKNOWN, BC_PROXIMITY_IMMEDIATE, BC_PROXIMITY_NEAR, BC_PROXIMITY_FAR
     */
    public void setFireInProximity(BCBeacon.BCProximity fireInProximity) {
        this.mFireInProximity = fireInProximity;
    }

    /**
     * Gets the date at which to fire the notification.
     * @return Date, Date when the notification will be fired
     */
    public Date getFireAfter() {
        return mFireAfter;
    }

    /**
     * Sets the date at which to fire the notification.
     * @param fireAfter
     */
    public void setFireAfter(Date fireAfter) {
        this.mFireAfter = fireAfter;
    }

    /**
     * Gets the time zone of the local notification.
     *
     * @return TimeZone.
     */
    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    /**
     * Sets the time zone of the local notification.
     *
     * @param timeZone
     */
    public void setTimeZone(TimeZone timeZone) {
        this.mTimeZone = timeZone;
    }

    /**
     * Gets the content title for the notification to be fired.
     *
     * @return String, this will MAIN text in the notification
     */
    public String getAlertContentTitle() {
        return mAlertContentTitle;
    }

    /**
     * Sets the alert content title for the notification to be fired.
     *
     * @param alertContentTitle
     */
    public void setAlertContentTitle(String alertContentTitle) {
        this.mAlertContentTitle = alertContentTitle;
    }

    /**
     * Gets the text for the notification to be fired.
     *
     * @return String, this will subtitle text in the notification
     */
    public String getAlertContentText() {
        return mAlertContentText;
    }

    /**
     * Sets the text for the notification to be fired.
     *
     * @param alertContentText
     */
    public void setAlertContentText(String alertContentText) {
        this.mAlertContentText = alertContentText;
    }

    /**
     * Gets the local notification's custom intent see {@link Notification}
     */
    public Intent getContentIntent() {
        return this.mContentIntent;
    }

    /**
     * Sets the local notification's custom intent see {@link Notification}
     *
     * @param contentIntent start an intent when notification clicked
     */
    public void setContentIntent(Intent contentIntent) {
        this.mContentIntent = contentIntent;
    }

    /**
     * Gets the local notification's custom icon see {@link Notification}
     */
    public Integer getAlertSmallIcon() {
        return mAlertSmallIcon;
    }

    /**
     * Sets the local notification's custom icon see {@link Notification}
     *
     * @param alertSmallIcon
     */
    public void setAlertSmallIcon(Integer alertSmallIcon) {
        this.mAlertSmallIcon = alertSmallIcon;
    }

    /**
     * Gets the sound URI when notification fires
     *
     * @return Uri, Sound when notification fires
     */
    public Uri getAlertSound() {
        return mAlertSound;
    }

    /**
     * Sets the sound URI when notification fires
     *
     * @param sound
     */
    public void setAlertSound(Uri sound) {
        this.mAlertSound = sound;
    }

    @Override
    public int hashCode() {
        // The hash depends on mID alone, matching equals; changing the ID while the object sits in
        // a hash-based collection makes it unfindable there.
        final int prime = 31;
        int result = 1;
        result = prime * result + mID;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class check rather than instanceof, so a subclass instance never equals a base
        // instance with the same ID, keeping equals symmetric.
        if (BCLocalNotification.class != obj.getClass())
            return false;
        BCLocalNotification other = (BCLocalNotification) obj;
        // Only the ID is compared; notifications with different titles, sites or dates but the
        // same ID are equal.
        if (mID != other.mID)
            return false;
        return true;
    }
}
