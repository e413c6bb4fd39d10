/*
 * Receives outcomes of app verification, login, logoff and failures from BCAccountManager.
 */
package com.valtenor.sdk;

public interface BCAccountManagerCallback {

	public void onDidVerifyApp(BCApp theApp);

	public void onDidLogInPerson(BCPerson person);

	public void onDidLogOff();

	public void onDidFailWithError(BCError error);

}
