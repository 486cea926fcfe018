/*
 * Callback for a DateEditText whose parsed date changed, given the old and the new value.
 */
package com.talratia.widget;

import java.util.Date;

/** Told when the date a DateEditText holds changes; a date is null while the text is not one. */
public interface DateChangeListener {
	void onDateChanged(DateEditText source, Date oldDate, Date newDate);
}
