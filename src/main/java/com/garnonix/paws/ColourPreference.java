package com.garnonix.paws;

import android.content.Context;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list of colours, stored as an int, as the engine reads the paw colours with getInt.
 */
public class ColourPreference extends ListPreference {

	public ColourPreference(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	@Override
	protected boolean persistString(String pValue) {
		return persistInt(Color.parseColor(pValue));
	}

	@Override
	protected String getPersistedString(String pDefault) {
		if (!getSharedPreferences().contains(getKey())) {
			return pDefault;
		}
		return String.format("#%08X", getPersistedInt(0));
	}
}
