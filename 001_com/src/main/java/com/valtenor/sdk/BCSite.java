package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

/**
 * Information about a site.
 */
public interface BCSite extends Parcelable {
    /**
     * Gets the site ID.
     * @return the site ID.
     */
    public String getSiteID();

    /**
     * Sets the site ID.
     * @param siteID the site ID.
     */
    public void setSiteID(final String siteID);

    /**
     * Gets the site name.
     * @return the site name.
     */
    public String getName();

    /**
     * Sets the site name.
     * @param name the site name.
     */
    public void setName(final String name);

    /**
     * Gets the site access type.
     * @return the access type.
     */
    public BCSiteAccessType getSiteAccessType();

    /**
     * Sets the site access type.
     * @param siteAccessType the access type.
     */
    public void setSiteAccessType(final BCSiteAccessType siteAccessType);

    /**
     * Gets the site address.
     * @return the address.
     */
    public BCAddress getAddress();

    /**
     * Sets the site address.
     * @param address the address.
     */
    public void setAddress(final BCAddress address);

    /**
     * Gets the maps within a given site.
     * @return the maps within the site.
     */
    public BCMap[] getMaps();

    /**
     * Gets the site's custom values.
     * @return the custom values.
     */
    public BCCustomValue[] getCustomValues();

    /**
     * Sets the site's custom values.
     * @param customValues array of custom values.
     */
    public void setCustomValues(final BCCustomValue[] customValues);

    /**
     * Gets the ID of the team to which the site belongs to.
     * @return the team ID.
     */
    public String getTeamID();

    /**
     * Sets the ID of the team to which the site belongs to.
     * @param teamID the team ID.
     */
    public void setTeamID(final String teamID);

    /**
     * Current state of a site (inside, outside).
     */
    public enum BCSiteState {
        /**
         * State when the state of the region is unknown.
         */
        BC_SITE_STATE_UNKNOWN("Unknown"),
        /**
         * State when inside a site.
         */
        BC_SITE_STATE_INSIDE("Inside"),
        /**
         * State when outside of a site.
         */
        BC_SITE_STATE_OUTSIDE("Outside");

        /**
         * The display text shared by all callers of getDisplayName.
         */
        public String mDisplayName;

        /**
         * BCSiteState instance.
         * @param description the name of the state.
         */
        private BCSiteState(final String description) {
            mDisplayName = description;
        }

        /**
         * Gets the state name.
         * @param abbreviated not used; the full name is always returned.
         * @return the state name.
         */
        public String getDisplayName(final boolean abbreviated) {
            // The abbreviated flag is ignored, so both forms return the same text, for example
            // "Inside".
            return mDisplayName;
        }
    }

    /**
     * Duplicates the site.
     * @return the site copied
     */
    public BCSite copy();

    /**
     * Whether or not the site has been synced or restored.
     * @return if synced successfully.
     */
    public boolean isSyncedOrRestored();

    /**
     * Gets the site location.
     * @return the location.
     */
    public Location getLocation();

    /**
     * Gets the time when the site info was last synced with the server.
     * @return the date when last synced.
     */
    public Date getSyncedAt();

    /**
     * Gets the site creation date.
     * @return creation date.
     */
    public Date getCreatedAt();

    /**
     * Gets the site last modified date.
     * @return date when last modified.
     */
    public Date getModifiedAt();

    /**
     * Gets the site cache date. This is when the site was last cached on the phone.
     * @return the date where the site was last cached.
     */
    public Date getCachedAt();

    /**
     * Gets the current sync status of a site.
     * @return the sync status.
     */
    public BCBeacon.BCSyncStatus getSyncStatus();

    /**
     * Gets the notes for the site.
     * @return the notes description.
     */
    public String getNotes();

    /**
     * Sets the notes for the site.
     * @param notes a string with the notes.
     */
    public void setNotes(final String notes);

    /**
     * Gets the number of beacons associated to a site.
     * @return the number of beacons.
     */
    public int getBeaconCount();

    /**
     * Sets the beacon count.
     * @param beaconCount the number of beacons associated to a site.
     */
    public void setBeaconCount(final int beaconCount);

    /**
     * Lists all of the beacons that are assigned to a site.
     * @param preferCached whether cached beacons are preferred.
     * @param callback returns the beacons.
     */
    public void getBeacons(final boolean preferCached, final BCSiteCallback callback);

    /**
     * Lists the categories.
     * @param preferCached whether cached categories are preferred.
     * @param callback returns the categories.
     */
    public void getCategories(final boolean preferCached, final BCSiteCallback callback);

    /**
     * Updates the site information.
     * @param site the site to be updated.
     * @param callback returns information if updated successfully.
     */
    public void updateSite(BCSite site, final BCSiteCallback callback);

    /**
     * Returns a list of cached beacons for a site.
     * @return a list of beacons for a site.
     */
    public List<BCBeacon> getCachedBeacons();
}
