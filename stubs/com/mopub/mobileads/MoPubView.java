/*
 * Stand-in for MoPub's ad banner view, which can't be had: an empty FrameLayout with only the
 * members Paws calls. It shows and fetches no ad; each call is written to the log under the tag
 * "MoPubView".
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
	private static final String TAG = "MoPubView";

	public enum Gender {
		MALE, FEMALE, UNKNOWN
	}

	public MoPubView(Context pContext) {
		super(pContext);
	}

	public void setAdUnitId(String pAdUnitId) {
		Log.d(TAG, "setAdUnitId " + pAdUnitId);
	}

	public void setGender(Gender pGender) {
		Log.d(TAG, "setGender " + pGender);
	}

	public void loadAd() {
		Log.d(TAG, "loadAd");
	}

	public void destroy() {
		Log.d(TAG, "destroy");
	}
}
