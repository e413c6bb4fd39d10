/*
 * Sends a category update or an insights request for the category set through id and teamID.
 * updateCategory turns the category into JSON with Gson, wraps it in a JSONObject and executes a
 * PutObjectsOperation whose shared listener reads mCategoryCallback only when the response
 * arrives. getCategoryInsightsForEndDate builds a query with end date, period, duration and UTC
 * offset, and starts a request with a listener of its own. Both calls overwrite mCategoryCallback,
 * which the shared listener uses.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs remote updates and insight queries for one category, identified by id and teamID.
 * Update results come back through the callback given to the last call; insights go to their own call's callback.
 */
public class BCCategoryApi {
    private static final String TAG = "BCCategoryApi";

	/**
	 * id is used in both request paths, teamID only in the insights path. If either is null when a
	 * request is built, string concatenation puts the text "null" into the path.
	 */
	protected String id;
	protected String teamID;

    public String getCategoryID() {
        return id;
    }
    public void setCategoryID(String value) {
        id = value;
    }

    public String getTeamID() {
        return teamID;
    }
    public void setTeamID(String value) {
        teamID = value;
    }

	/**
	 * Shared with mOperationCallback; each call replaces these values.
	 */
	private BCCategoryCallback mCategoryCallback;
	private Date mEndDate;
	private BCInsights.BCInsightsPeriod mPeriod;
	private Long mDuration;

	/**
	 * If the JSON conversion throws, the error is only logged and the callback is never invoked,
	 * so the caller gets no result.
	 */
	public void updateCategory(BCCategory category, BCCategoryCallback callback){
		mCategoryCallback = callback;

		try{
			String json = GsonProvider.getGson().toJson(category, BCCategory.class);
			JSONObject jsonObject = new JSONObject(json);

			PutObjectsOperation request = new PutObjectsOperation();
			request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_CATEGORY);
			request.setPath("categories/" + this.id);
			request.setPayload(jsonObject);
			request.execute(mOperationCallback);
		} catch (JSONException e) {
			BCLog.Log.e(TAG, e.toString());
		}
	}

	/**
	 * The request arguments are kept in fields so the success handler can stamp them onto the
	 * returned insights. Each request also carries its own copies for its own response.
	 */
	public void getCategoryInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCCategoryCallback callback){
		mCategoryCallback = callback;
		mEndDate = endDate;
		mPeriod = period;
		mDuration = duration;

		CreateSiteOperation request = new CreateSiteOperation();
		request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS);
		request.setPath("teams/" + this.teamID + "/categories/" + this.id + "/insights");

		// Query values are all strings: the period goes through BCInsights.getPeriodAsInt, and a
		// duration of 7 becomes "7".
		String endDateString = DateFormatter.format(endDate);
		String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
		String durationString = String.valueOf(duration);
        String offsetValue = DateUtils.getUtcOffset();

        Map<String,String> paramsMap = new HashMap<>();
        paramsMap.put("endDate", endDateString);
        paramsMap.put("period", periodString);
        paramsMap.put("duration", durationString);
        paramsMap.put("offset", offsetValue);
		request.setQueryParams(paramsMap);

		// A null callback means the result or error is dropped without notice.
		final BCCategoryCallback requestCallback = callback;
		final Date requestEndDate = endDate;
		final BCInsights.BCInsightsPeriod requestPeriod = period;
		final long requestDuration = duration;
		request.start(new OperationListener() {
			@Override
			public void onOperationSuccess(BCOperation operation, Bundle bundle){
				// The response is expected under this bundle key. Its end date and period are
				// replaced with the request's values only when those are non-null, and its
				// duration is always replaced.
				BCCategoryInsights insights = bundle.getParcelable("ValteNorSDK_CATEGORY_INSIGHTS");
				if(requestEndDate != null){
					insights.setEndDate(requestEndDate);
				}
				if(requestPeriod != null){
					insights.setPeriod(requestPeriod);
				}
				insights.setDuration(requestDuration);
				if(requestCallback != null){
					requestCallback.onDidLoadCategoryInsights(insights);
				}
			}

			@Override
			public void onOperationProgress(BCOperation operation, Bundle bundle){

			}

			@Override
			public void onOperationError(BCOperation operation, BCError error){
				if(requestCallback != null){
					requestCallback.onDidFailWithError(error);
				}
			}
		});
	}

	/**
	 * Dispatches on the operation type, so one listener instance serves both update and insights
	 * responses.
	 */
	private OperationListener mOperationCallback = new OperationListener() {

		@Override
		public void onOperationSuccess(BCOperation operation, Bundle bundle){
			if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_CATEGORY) {
				if (mCategoryCallback != null) {
					mCategoryCallback.onDidUpdateCategory();
				}
			} else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS) {
				BCCategoryInsights insights = bundle.getParcelable("ValteNorSDK_CATEGORY_INSIGHTS");

				if(mEndDate != null){
					insights.setEndDate(mEndDate);
				}
				if(mPeriod != null){
					insights.setPeriod(mPeriod);
				}
				// mDuration is a Long and stays null until an insights call has set it; in that
				// case the duration from the response is kept.
				if(mDuration != null){
					insights.setDuration(mDuration);
				}

				if(mCategoryCallback != null){
					mCategoryCallback.onDidLoadCategoryInsights(insights);
				}
			}
		}

		@Override
		public void onOperationProgress(BCOperation operation, Bundle bundle){

		}

		@Override
		public void onOperationError(BCOperation operation, BCError error){
			// Any operation error reaching this listener goes to whichever callback was registered
			// last.
			if(mCategoryCallback != null){
				mCategoryCallback.onDidFailWithError(error);
			}
		}
	};


}
