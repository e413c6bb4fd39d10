package com.valtenor.sdk;

import app.beacon.BeaconListUtils;
import app.beacon.BeaconRequestOperation;
import app.beacon.DateUtils;
import app.beacon.DeleteObjectsOperation;
import app.beacon.GsonProvider;
import app.beacon.OperationCallback;
import app.beacon.PostObjectsOperation;
import app.beacon.BleUtils;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the signed-in person's team cache and runs team requests; all results come back through
 * mOperationCallback to whichever callback was passed last.
 */
public class BCPersonApi {

	/**
	 * Logging tag.
	 */
	public static final String TAG = "BCPersonApi";

	/**
	 * Date for when teams have been cached.
	 */
	public Date mCachedTeamsAt;

	/**
	 * Team invites cache.
	 */
	public BCTeamInvite[] mCachedTeamInvites;

	/**
	 * When team invites were cached.
	 */
	public Date mCachedTeamInvitesAt;

	/**
	 * A map of cached teams. The key is the team ID.
	 */
	public Map<String, BCTeam> mTeamForKey;

	/**
	 * Callback for team update.
	 */
	public transient BCPersonCallback mPersonCallback;

	/**
	 * Operation callback.
	 */
	public OperationCallback mOperationCallback = new OperationCallback() {
		// Only team loads and team creation are handled here; other success types are ignored.
		@Override
		public void onOperationSuccess(final BCOperation operation, final Bundle bundle) {
			if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
				// The whole list replaces the cache, so teams missing from this response are
				// dropped.
				ArrayList<BCTeam> teams = bundle.getParcelableArrayList("ValteNorSDK_TEAMS");
				if (teams != null) {
					mTeamForKey.clear();
				}
				cacheTeamsFromArray(teams);

				// The timestamp is set only after caching, so hasTeamsCacheExpired stays true
				// until the cache is filled.
				mCachedTeamsAt = new Date();

				if (mPersonCallback != null) {
					mPersonCallback.onDidLoadTeams(getAllCachedTeams());
				}
			}
			else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM) {
				BCTeam team = bundle.getParcelable("ValteNorSDK_TEAM");
				cacheTeam(team);

				if (mPersonCallback != null) {
					mPersonCallback.onDidCreateTeam(team);
				}
			}
		}

		@Override
		public void onOperationResult(final BCOperation operation, final Bundle bundle) {
			// The operation type is read from the bundle, not from the operation, because
			// deleteTeam puts the team into the bundle it sends.
			final BCOperation.BCOperationType type = (BCOperation.BCOperationType) bundle.getSerializable("ValteNorSDK_OPERATION_TYPE");
			if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_TEAM) {
				// The team comes from the bundle attached in deleteTeam; a null team leaves the
				// cache unchanged.
				BCTeam team = bundle.getParcelable("ValteNorSDK_TEAM");
				removeCachedTeam(team);

				if (mPersonCallback != null) {
					mPersonCallback.onDidDeleteTeam();
				}
			}
		}

		@Override
		public void onOperationFailed(final BCOperation operation, final BCError error) {
			// Every failure is reported to the most recent callback, whatever operation failed.
			if (mPersonCallback != null) {
				mPersonCallback.onDidFailWithError(error);
			}
		}
	};

	/**
	 * BCPersonApi constructor.
	 */
	public BCPersonApi() {
		// A concurrent map, because operation callbacks can update the cache while callers read
		// it.
		mTeamForKey = new ConcurrentHashMap<String, BCTeam>();
	}

	/**
	 * Gets the date when the person's teams were last cached.
	 * @return the date when cached.
	 */
	public Date getCachedTeamsAt() {
		return mCachedTeamsAt;
	}

	/**
	 * Sets the date when in the cache teams were cached.
	 * @param value the date when cached.
	 */
	public void setCachedTeamsAt(Date value) {
		mCachedTeamsAt = value;
	}

	/**
	 * Gets the cached team invites.
	 * @return the invites in a list.
	 */
	public List<BCTeamInvite> getCachedTeamInvites() {
		if (mCachedTeamInvites == null) {
			return null;
		}
		else {
			// The list is backed by the cached array: it has a fixed size, and writes to it change
			// the cache.
			return Arrays.asList(mCachedTeamInvites);
		}
	}

	/**
	 * Sets the cached invites.
	 * @param value the list of invites to cache.
	 */
	public void setAllCachedTeamInvites(List<BCTeamInvite> value) {
		// value must not be null. An empty list caches an empty array, which differs from the null
		// of "never cached".
		mCachedTeamInvites = value.toArray(new BCTeamInvite[value.size()]);
	}

	/**
	 * Gets the date when in the cache team invites were cached.
	 * @return the date when cached.
	 */
	public Date getCachedTeamInvitesAt() {
		return mCachedTeamInvitesAt;
	}

	/**
	 * Sets the date when in the cache team invites were cached.
	 * @param value the date to cache.
	 */
	public void setCachedTeamInvitesAt(Date value) {
		mCachedTeamInvitesAt = value;
	}

	/**
	 * Gets all cached teams.
	 * @return a list of teams.
	 */
	public List<BCTeam> getAllCachedTeams() {
		// A snapshot is copied so that sorting never touches the map.
		List<BCTeam> teams = new ArrayList<BCTeam>(mTeamForKey.values());
		teams = BeaconListUtils.sortByName(teams, true);

		return teams;
	}

	/**
	 * Whether the team detail information has expired.
	 * @return true if the team detail information has expired.
	 */
	public boolean hasTeamsCacheExpired() {
		// A null timestamp (never loaded) is passed on as is, so expiry of an empty cache depends
		// on DateUtils.isExpired.
		return DateUtils.isExpired(mCachedTeamsAt);
	}

	/**
	 * Gets the number of cached team details.
	 * @return the number of team detail information cached.
	 */
	public int getTeamCount() {
		return mTeamForKey.size();
	}

	/**
	 * Caches a list of teams.
	 * @param teams a list of teams.
	 */
	public void cacheTeamsFromArray(List<BCTeam> teams) {
		if (teams == null) {
			return;
		}

		for (BCTeam team: teams) {
			cacheTeam(team);
		}
	}

	/**
	 * Caches a team.
	 * @param team requested team.
	 */
	public void cacheTeam(BCTeam team) {
		// team must be a non-null BCTeamApi. Teams with a blank or null-UUID ID are dropped, so
		// the map never holds such keys.
		if (BleUtils.isNullOrBlank(((BCTeamApi) team).getTeamID()) ||
				BleUtils.isNullUuid(((BCTeamApi) team).getTeamID())) {
			return;
		}

		// Caching a team with an existing ID replaces the earlier entry.
		mTeamForKey.put(((BCTeamApi) team).getTeamID(), team);
	}

	/**
	 * Remove team from cache.
	 * @param team requested team.
	 */
	public void removeCachedTeam(BCTeam team) {
		if (team == null) {
			return;
		}

		mTeamForKey.remove(((BCTeamApi) team).getTeamID());
	}

	/**
	 * Gets a team with team ID.
	 * @param teamID team's ID.
	 * @return the cached team.
	 */
	public BCTeam getCachedTeamWithTeamID(String teamID) {
		if (BleUtils.isNullOrBlank(teamID)) {
			return null;
		}

		return mTeamForKey.get(teamID);
	}

	/**
	 * Gets the cached teams owned by the given person.
	 * @param owner the team owner.
	 * @return a list of teams.
	 */
	public List<BCTeam> getCachedTeamsWithOwner(BCPerson owner) {
		if (owner == null) {
			return null;
		}

		List<BCTeam> teams = new ArrayList<BCTeam>(mTeamForKey.values());
		// Teams are matched on the owner's user name, not on an ID.
		teams = BeaconListUtils.filterByOwnerName(teams, owner.getUserName());
		teams = BeaconListUtils.sortByName(teams, true);

		return teams;
	}

	/**
	 * Returns a list of teams for a given person.
	 * @param preferCached whether to return the cached teams while the cache has not expired.
	 * @param callback callback for returning the list of teams.
	 */
	public void getTeams(boolean preferCached, BCPersonCallback callback) {
		// The callback is shared; a later call replaces it before an earlier request finishes, and
		// the result goes to the newer callback.
		mPersonCallback = callback;

		// A network load happens when the cache is bypassed or expired; otherwise the cached teams
		// are returned at once.
		if (!preferCached || hasTeamsCacheExpired()) {
			BeaconRequestOperation operation = new BeaconRequestOperation();
			operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS);
			operation.setEndpoint("teams");
			operation.execute(mOperationCallback, null);
		}
		else {
			if (mPersonCallback != null) {
				mPersonCallback.onDidLoadTeams(getAllCachedTeams());
			}
		}
	}

	/**
	 * Creates a team.
	 * @param team a team to be created.
	 * @param callback returns the created team.
	 */
	public void createTeam(BCTeam team, BCPersonCallback callback) {
		mPersonCallback = callback;

		try {
			// The team is serialized as BCTeam with Gson and sent as the request body. On a JSON
			// error only a log line is written and the callback is never called.
			JSONObject data = new JSONObject(GsonProvider.getGson().toJson(team, BCTeam.class));

			PostObjectsOperation operation = new PostObjectsOperation();
			operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM);
			operation.setEndpoint("teams");
			operation.setBody(data);
			operation.execute(mOperationCallback, null);
		}
		catch (JSONException e) {
			BCLog.Log.e(TAG, e.toString());
		}
	}

	/**
	 * Delete a team from the server and from the cache.
	 * @param team the team to be deleted.
	 * @param callback notified when the team has been deleted.
	 */
	public void deleteTeam(BCTeam team, BCPersonCallback callback) {
		mPersonCallback = callback;

		Bundle bundle = new Bundle();
		// The team travels in the bundle so that onOperationResult can remove it from the cache
		// once the delete completes.
		bundle.putParcelable("ValteNorSDK_TEAM", team);

		DeleteObjectsOperation operation = new DeleteObjectsOperation();
		operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_TEAM);
		// team must be a non-null BCTeamApi; its ID forms the path, e.g. "teams/42".
		operation.setEndpoint("teams/" + ((BCTeamApi) team).getTeamID());
		operation.setBundle(bundle);
		operation.execute(mOperationCallback);
	}

}
