package com.sollemex.routeshoot.preference;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Text preference whose value is stored as an int, for the settings the app reads with getInt.
 * The default comes from android:defaultValue; values that are not whole numbers are not stored.
 */
public class IntEditTextPreference extends EditTextPreference {

	public IntEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IntEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Reads the value back as the stored int and returns it as text, so a stored 15 shows as "15".
	 */
	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// A default that is null or not a whole number falls back to 0.
		int defaultValue = 0;
		try {
			defaultValue = Integer.parseInt(defaultReturnValue);
		} catch (NumberFormatException e) {
		}
		return String.valueOf(getPersistedInt(defaultValue));
	}

	@Override
	protected boolean persistString(String value) {
		try {
			// The value is trimmed, so " 42 " stores 42; null, empty or "4.5" stores nothing and
			// returns false.
			int intValue = Integer.parseInt(value == null ? "" : value.trim());
			return persistInt(intValue);
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
