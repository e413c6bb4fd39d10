/*
 * Caches a person's teams by team ID in a concurrent map, alongside team invites and the times
 * both caches were filled. The class also sends load, create and delete requests for teams. Every
 * request reports back through the single listener mOperationCallback, which updates the cache and
 * then forwards to mPersonCallback. Each API call overwrites mPersonCallback, so if a second call
 * starts before the first completes, the first call's results go to the newer callback.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BCPersonApi {

    private static final String TAG = "BCPersonApi";

    protected Date mCachedTeamsAt;
    protected BCTeamInvite[] mCachedTeamInvites;
    protected Date mCachedTeamInvitesAt;

    protected Map<String,BCTeam> mTeamForKey;

    public Date getCachedTeamsAt() {
        return mCachedTeamsAt;
    }

    public void setCachedTeamsAt(Date date) {
        mCachedTeamsAt = date;
    }

    /**
     * Returns a fixed-size list backed by the stored array, or null if invites were never set.
     */
    public List<BCTeamInvite> getCachedTeamInvites() {
        if (mCachedTeamInvites == null) {
            return null;
        }
        return Arrays.asList(mCachedTeamInvites);
    }

    /**
     * Copies the given list into an array, so later changes to the list are not seen here. The
     * argument must be non-null because size is called on it.
     */
    public void setAllCachedTeamInvites(List<BCTeamInvite> mCachedTeamInvites) {
        this.mCachedTeamInvites = mCachedTeamInvites.toArray(new BCTeamInvite[mCachedTeamInvites.size()]);
    }

    public Date getCachedTeamInvitesAt() {
        return mCachedTeamInvitesAt;
    }

    public void setCachedTeamInvitesAt(Date date) {
        mCachedTeamInvitesAt = date;
    }

    public BCPersonApi() {
        mTeamForKey = new ConcurrentHashMap<>();
    }

    /**
     * Sorts a fresh snapshot of the cached values by name, so the map itself is never reordered.
     */
    public List<BCTeam> getAllCachedTeams() {
        return ListFilters.sortTeamsByName(new ArrayList<>(mTeamForKey.values()), true);
    }

    /**
     * The expiry rule lives in DateUtils, and the timestamp is passed as is, including null before
     * the first load.
     */
    public boolean hasTeamsCacheExpired() {
        return DateUtils.isExpired(mCachedTeamsAt);
    }

    public int getTeamCount() {
        return mTeamForKey.size();
    }

    public void cacheTeamsFromArray(List<BCTeam> teams) {
        if (teams == null) {
            return;
        }
        for (BCTeam team : teams) {
            cacheTeam(team);
        }
    }

    /**
     * Teams whose ID is blank or a null UUID are silently skipped. A team whose ID is already
     * cached replaces the earlier entry.
     */
    public void cacheTeam(BCTeam team) {
        if (Strings.isBlank(team.getTeamID()) || Strings.isNullUuid(team.getTeamID())) {
            return;
        }
        mTeamForKey.put(team.getTeamID(), team);
    }

    public void removeCachedTeam(BCTeam cachedTeam) {
        if (cachedTeam == null) {
            return;
        }
        mTeamForKey.remove(cachedTeam.getTeamID());
    }

    /**
     * A blank ID returns null without looking in the map.
     */
    public BCTeam getCachedTeamWithTeamID(String teamID) {
        if (Strings.isBlank(teamID)) {
            return null;
        }
        return mTeamForKey.get(teamID);
    }

    /**
     * A null owner yields null rather than an empty list. Otherwise the teams are filtered by the
     * owner's user name and then sorted by name.
     */
    public List<BCTeam> getCachedTeamsWithOwner(BCPerson owner) {
        if (owner == null) {
            return null;
        }
        List<BCTeam> teams = new ArrayList<>(mTeamForKey.values());
        teams = ListFilters.filterByOwner(teams, owner.getUserName());
        return ListFilters.sortTeamsByName(teams, true);
    }

    //region API

    private BCPersonCallback mPersonCallback;

    /**
     * When cached is true and the cache has not expired, the callback receives the cached teams
     * synchronously. Otherwise a paginated GET on "teams" is issued, and the teams arrive later
     * through mOperationCallback.
     */
    public void getTeams(boolean cached, BCPersonCallback listener) {
        mPersonCallback = listener;
        if (!cached || hasTeamsCacheExpired()) {
            PaginatedRequestOperation operation = new PaginatedRequestOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS);
            operation.setPath("teams");
            operation.execute(mOperationCallback, null);
        } else {
            if (mPersonCallback != null) {
                mPersonCallback.onDidLoadTeams(getAllCachedTeams());
            }
        }
    }

    /**
     * The team is serialized with Gson and then wrapped in a JSONObject to form the request body.
     * A JSONException is only logged, so in that case no request is sent and the callback is never
     * called.
     */
    public void createTeam(BCTeam team, BCPersonCallback listener) {
        mPersonCallback = listener;
        try {
            JSONObject previousJson = new JSONObject(GsonProvider.getGson().toJson(team, BCTeam.class));
            PostObjectsRequestOperation operation = new PostObjectsRequestOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM);
            operation.setPath("teams");
            operation.setBody(previousJson);
            operation.execute(mOperationCallback, null);
        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    /**
     * The team travels in the bundle so the listener can find it again and remove it from the
     * cache when the delete finishes.
     */
    public void deleteTeam(BCTeam team, BCPersonCallback listener) {
        mPersonCallback = listener;
        Bundle bundle = new Bundle();
        bundle.putParcelable("ValteNorSDK_TEAM", team);
        DeleteRequest operation = new DeleteRequest();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_TEAM);
        operation.setPath("teams/" + team.getTeamID());
        operation.setBundle(bundle);
        operation.executeWithListener(mOperationCallback);
    }

    private OperationListener mOperationCallback = new OperationListener() {
        @Override
        public void onOperationSuccess(BCOperation operation, Bundle resultsBundle) {

            // The timestamp is set after caching, and the response replaces the cache, so teams
            // missing from it are dropped.
            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
                final ArrayList<BCTeam> teams = resultsBundle.getParcelableArrayList("ValteNorSDK_TEAMS");
                // The cache is cleared only if a list came back. A missing list keeps the old
                // entries, but the timestamp below is refreshed anyway.
                if (teams != null) {
                    mTeamForKey.clear();
                }
                cacheTeamsFromArray(teams);
                mCachedTeamsAt = new Date();
                if (mPersonCallback != null) {
                    mPersonCallback.onDidLoadTeams(getAllCachedTeams());
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM) {
                BCTeam team = resultsBundle.getParcelable("ValteNorSDK_TEAM");
                cacheTeam(team);
                if (mPersonCallback != null) {
                    mPersonCallback.onDidCreateTeam(team);
                }
            }
        }

        @Override
        public void onOperationProgress(BCOperation operation, Bundle resultsBundle) {
            // For deletes, the type comes from the progress bundle rather than from
            // operation.getType. The cache is updated here on progress, not in onOperationSuccess.
            final BCOperation.BCOperationType type = (BCOperation.BCOperationType) resultsBundle.getSerializable("ValteNorSDK_OPERATION_TYPE");
            if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_TEAM) {
                BCTeam team = resultsBundle.getParcelable("ValteNorSDK_TEAM");
                removeCachedTeam(team);
                if (mPersonCallback != null) {
                    mPersonCallback.onDidDeleteTeam();
                }
            }
        }

        @Override
        public void onOperationError(BCOperation operation, BCError error) {
            if (mPersonCallback != null) {
                mPersonCallback.onDidFailWithError(error);
            }
        }
    };

    //endregion API
}
