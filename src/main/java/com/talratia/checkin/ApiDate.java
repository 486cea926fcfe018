/*
 * Date subclass built from API date strings whose toString uses DataUtils.formatTime.
 */
package com.talratia.checkin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ApiDate extends Date {

	public ApiDate(long date) {
		super(date);
	}
	
	public static ApiDate parseApiDate(String value) {
		Date date = DataUtils.parseDateTime(value);		
		return date == null ? null : new ApiDate(date.getTime());
	}
	
	/**
	 * Null or empty input gives an immutable empty list; values that parse to null are skipped, so
	 * the result can be shorter than the input.
	 */
	public static List<ApiDate> parseAll(List<String> values) {
		if (values == null || values.isEmpty()) {
			return Collections.emptyList();
		}		
		List<ApiDate> parsed = new ArrayList<>(values.size());		
		for (String value : values) {
			ApiDate date = parseApiDate(value);				
			if (date != null) {
				parsed.add(date);
			}
		}		
		return parsed;
	}
	
	@Override
	public String toString() {
		return DataUtils.formatTime(this);
	}
}
