/*
 * Sends category requests to the server and reports the results through a BCCategoryCallback.
 * updateCategory posts a category as JSON, and getCategoryInsightsForEndDate fetches insights for
 * a time window. Both store the caller's callback in a shared field, and the insights call stores
 * its arguments too; each then runs an operation with a listener from listenerFor. That listener
 * snapshots the fields at build time. mOperationCallback reads them when the reply arrives and
 * dispatches on the operation type.
 */
package com.valtenor.sdk;

import app.beacon.DateFormatHelper;
import app.beacon.GetObjectsOperation;
import app.beacon.GsonProvider;
import app.beacon.OperationCallback;
import app.beacon.RequestCallback;
import app.beacon.BeaconOperation;
import app.beacon.TimeZoneUtils;

import android.os.Bundle;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BCCategoryApi {

    private static final String TAG = "BCCategoryApi";

    /**
     * These are package-private so BCCategory can read and write them directly when parceling.
     */
    String id;
    String teamID;


    public String getCategoryID() { return id; }
    public void setCategoryID(String categoryID) {
        this.id = categoryID;
    }

    public String getTeamID() {
        return teamID;
    }
    public void setTeamID(String teamID) {
        this.teamID = teamID;
    }


    /**
     * The body comes from the category argument, serialized by Gson, while the endpoint path uses
     * this object's id. If the JSON cannot be parsed, the error is only logged and the callback is
     * not called.
     */
    public void updateCategory(BCCategory category, BCCategoryCallback callback) {
        mCategoryCallback = callback;
        try {
            String payload = GsonProvider.getGson().toJson(category, BCCategory.class);
            JSONObject jsonObject = new JSONObject(payload);

            BeaconOperation updateCategoryOperation = new BeaconOperation();
            updateCategoryOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_CATEGORY);
            updateCategoryOperation.setEndpoint("categories/" + id);
            updateCategoryOperation.setBody(jsonObject);
            updateCategoryOperation.execute(listenerFor());
        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    /**
     * Because it is transient, Gson leaves it out under its default rules, so the callback does
     * not end up in an update payload.
     */
    private transient BCCategoryCallback mCategoryCallback;

    private Date mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    private Long mDuration;

    /**
     * The request arguments are kept in fields so that the success handler can stamp them onto the
     * returned insights. Each reply gets back the values of its own call through listenerFor.
     */
    public void getCategoryInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCCategoryCallback callback) {

        // The callback and arguments are stored before listenerFor runs below, because the
        // listener snapshots these fields when it is built.
        mCategoryCallback = callback;

        mEndDate = endDate;
        mPeriod = period;
        mDuration = duration;


        GetObjectsOperation getCategoryInsightsOperation = new GetObjectsOperation();
        getCategoryInsightsOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS);
        // The IDs are joined as text, so a null teamID or id becomes the word null in the path.
        getCategoryInsightsOperation.setEndpoint("teams/" + teamID + "/categories/" + id + "/insights");

        String isodate = DateFormatHelper.format(endDate);
        // The period is sent in its integer form, along with the device's UTC offset from
        // TimeZoneUtils.
        String periodNumber = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationString = String.valueOf(duration);
        String utcOffset = TimeZoneUtils.getUtcOffset();

        Map<String, String> params = new HashMap<>();
        params.put("endDate", isodate);
        params.put("period", periodNumber);
        params.put("duration", durationString);
        params.put("offset", utcOffset);

        getCategoryInsightsOperation.setParams(params);
        getCategoryInsightsOperation.execute(listenerFor());
    }


    OperationCallback mOperationCallback = new OperationCallback() {
        @Override
        public void onOperationSuccess(BCOperation operation, Bundle results) {
            if(operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_CATEGORY) {

                if (mCategoryCallback!= null) {
                    mCategoryCallback.onDidUpdateCategory();
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS) {
                // prepare the received results to send back to the user
                BCCategoryInsights categoryInsights = results.getParcelable("ValteNorSDK_CATEGORY_INSIGHTS");

                // Each request argument is stamped onto the insights only if it is set. mDuration
                // is boxed from a primitive long, so after an insights call it is always set.
                if (mEndDate != null) {
                    categoryInsights.setEndDate(mEndDate);
                }

                if (mPeriod != null) {
                    categoryInsights.setPeriod(mPeriod);
                }

                if (mDuration != null) {
                    categoryInsights.setDuration(mDuration);
                }

                if (mCategoryCallback != null) {
                    mCategoryCallback.onDidLoadCategoryInsights(categoryInsights);
                }
            }
        }

        @Override
        public void onOperationResult(BCOperation operation, Bundle results) {

        }

        @Override
        public void onOperationFailed(BCOperation operation, BCError error) {
            // Any failure, whether from an update or an insights request, goes to the same
            // onDidFailWithError.
            if (mCategoryCallback != null) {
                mCategoryCallback.onDidFailWithError(error);
            }
        }
    };

    /**
     * Hands a reply on to mOperationCallback with the callback and insights arguments of the
     * request it answers, so overlapping requests each get their own.
     */
    private OperationCallback listenerFor() {
        // The values are captured when the request starts, so a later call that overwrites the
        // fields does not change what this reply's Runnable writes back.
        final BCCategoryCallback callback = mCategoryCallback;
        final Date endDate = mEndDate;
        final BCInsights.BCInsightsPeriod period = mPeriod;
        final Long duration = mDuration;
        return new RequestCallback(new Runnable() {
            @Override
            public void run() {
                mCategoryCallback = callback;
                mEndDate = endDate;
                mPeriod = period;
                mDuration = duration;
            }
        }, mOperationCallback);
    }
}
