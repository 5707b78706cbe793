/*
 * Stand-in for Google's old analytics tracker, which can't be had: only the members Paws calls.
 * It sends nothing; each call is written to the log under the tag "GoogleAnalyticsTracker".
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(String pAccountId, int pDispatchPeriod, Context pContext) {
		Log.d(TAG, "startNewSession " + pAccountId);
	}

	public void stopSession() {
		Log.d(TAG, "stopSession");
	}

	public void setProductVersion(String pName, String pVersion) {
		Log.d(TAG, "setProductVersion " + pName + " " + pVersion);
	}

	public void setCustomVar(int pIndex, String pName, String pValue) {
		Log.d(TAG, "setCustomVar " + pIndex + " " + pName + " " + pValue);
	}

	public void trackPageView(String pPage) {
		Log.d(TAG, "trackPageView " + pPage);
	}

	public void trackEvent(String pCategory, String pAction, String pLabel, int pValue) {
		Log.d(TAG, "trackEvent " + pCategory + " " + pAction + " " + pLabel + " " + pValue);
	}
}
