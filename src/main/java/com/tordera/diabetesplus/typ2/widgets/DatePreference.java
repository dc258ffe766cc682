/*
 * Lets the user pick a date in a dialog and keeps it as a string preference. Opening the dialog
 * builds a DatePicker set to the stored date, or to today when nothing is stored or the value
 * fails to parse. Closing with OK reads the picker back into a formatted string and persists it
 * only if the change listener accepts it. setCustomSummary shows the stored value in the device's
 * date format.
 */
package com.tordera.diabetesplus.typ2.widgets;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.Util;

import java.util.Calendar;

/**
 * A date chosen in a dialog. The value is stored as a 'yyyy-MM-dd' string, which
 * Util.getGeburtsdatum parses with Util.FORMAT_ISO8601_TAG.
 */
public class DatePreference extends DialogPreference {

	private final String LOG_TAG = getClass().getSimpleName();
	/**
	 * Kept as a field because onDialogClosed reads the picker that onCreateDialogView built, so
	 * the view must be created before the dialog closes.
	 */
	private DatePicker datePicker;

	public DatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		datePicker = new DatePicker(getContext());
		Util.getInstance().disableCalendarViewShown(datePicker);

		Calendar cal = Calendar.getInstance();
		String value = getPersistedString(null);
		if (!TextUtils.isEmpty(value)) {
			try {
				cal.setTime(Util.FORMAT_ISO8601_TAG.parse(value));
			} catch (Exception e) {
				Log.e(LOG_TAG, "", e);
			}
		}
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
		return datePicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			Calendar cal = Calendar.getInstance();
			// Clearing zeroes the time of day before the date is set. The picker's month is
			// zero-based, so year 1958, month 10, day 3 is stored as "1958-11-03".
			cal.clear();
			cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
			String value = Util.FORMAT_ISO8601_TAG.format(cal.getTime());
			if (callChangeListener(value)) {
				persistString(value);
			}
		}
	}

	/**
	 * Shows the stored date in the device's date format, or a hint while none is set.
	 */
	public void setCustomSummary() {
		String value = getPersistedString(null);
		try {
			// When nothing is stored, or the value fails to parse or format, the catch shows the
			// hint string instead.
			setSummary(Util.getInstance().getFormatterDate(getContext()).format(Util.FORMAT_ISO8601_TAG.parse(value)));
		} catch (Exception e) {
			setSummary(R.string.prefsummary_geburtsdatum);
		}
	}
}
