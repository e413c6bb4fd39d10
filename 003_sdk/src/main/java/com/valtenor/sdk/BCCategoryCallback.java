/*
 * Receives category update, loaded insight and failure results.
 */
package com.valtenor.sdk;

public interface BCCategoryCallback {

	public void onDidUpdateCategory();
	public void onDidLoadCategoryInsights(BCCategoryInsights insights);
	public void onDidFailWithError(BCError error);

}
