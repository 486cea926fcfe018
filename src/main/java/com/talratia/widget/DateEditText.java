/*
 * Keeps a parsed Date in step with the typed text. Every text change reparses it with a strict
 * "MMM dd yyyy" format in the default locale. Listeners get the old and the new value only when
 * the result differs, with nulls compared safely. setDate goes through setText, so programmatic
 * changes take the same path. The min and max dates are only stored and returned; nothing here
 * checks a date against them.
 */
package com.talratia.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.talratia.checkin.DataUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Text field for a date typed as its placeholder shows it, e.g. "Jan 05 1990". getDate is null
 * until the text is such a date.
 */
public class DateEditText extends EditText {
	/**
	 * Listeners run in the order they were added; one added twice runs twice, and none can be
	 * removed.
	 */
	private final List<DateChangeListener> listeners = new ArrayList<DateChangeListener>(1);
	private Date date;
	private Date minDate;
	private Date maxDate;

	public DateEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text applied by the super constructor came before this watcher, so it is not
				// parsed until the text next changes.
				Date oldDate = date;
				date = parse(s.toString());
				if (!DataUtils.equalsNullSafe(oldDate, date)) {
					for (DateChangeListener listener : listeners) {
						listener.onDateChanged(DateEditText.this, oldDate, date);
					}
				}
			}
		});
	}

	private static DateFormat format() {
		// A new format on each call picks up the current default locale.
		SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault());
		format.setLenient(false);
		return format;
	}

	/** Only text that reads back the same, ignoring case, is a date. */
	private static Date parse(String text) {
		Date parsed = DataUtils.parseDate(format(), text);
		// The read-back rejects text a parse might accept: "Jan 5 1990" formats back as "Jan 05
		// 1990" and so gives null, while "jan 05 1990" passes because case is ignored.
		return parsed != null && format().format(parsed).equalsIgnoreCase(text) ? parsed : null;
	}

	/**
	 * Gives midnight at the start of the date's day in the default time zone.
	 */
	public static Date truncateToDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	public void addDateChangeListener(DateChangeListener listener) {
		listeners.add(listener);
	}

	public void setDate(Date date) {
		// null clears the text, which the watcher turns into a null date.
		setText(date == null ? "" : format().format(date));
	}

	public Date getDate() {
		return DataUtils.copyDate(date);
	}

	public void setMinDate(Date minDate) {
		this.minDate = minDate;
	}

	public Date getMinDate() {
		return minDate;
	}

	public void setMaxDate(Date maxDate) {
		this.maxDate = maxDate;
	}

	public Date getMaxDate() {
		return maxDate;
	}
}
