package com.talratia.checkin;

import android.content.res.ColorStateList;
import android.graphics.Color;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/** Various static utilities for data access. */
public class DataUtils {
	/** Get the time offset of the current time zone in minutes, accounting for DST.
	 * The result is positive west of UTC. */
	public static int getTimeZoneOffsetMinutes() {
		TimeZone tz = TimeZone.getDefault();
		// The raw offset is in milliseconds; dividing by -60000 flips the sign. For example, UTC-5
		// gives 300, and 240 while daylight time is in effect. A one-hour daylight shift is
		// assumed.
		int offset = tz.getRawOffset() / -60000;
		if(tz.inDaylightTime(new Date())) offset -= 60;
		return offset;
	}
	
	public static ColorStateList colorStateList(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Pressed and focused states get 80% of the brightness. The empty state set must stay
		// last, because the first matching set wins and it matches everything.
		hsv[2] *= 0.8f;
		int darker = Color.HSVToColor(hsv);
		return new ColorStateList(
			new int[][] { {android.R.attr.state_pressed}, {android.R.attr.state_focused}, new int[0]},
			new int[] { darker, darker, color }
		);
	}
	
	/**
	 * json[key] is overridden by json[language][key], then by json[language][country][key]. For
	 * example, fr_CA checks json.fr and then json.fr.CA. The search stops at the first missing
	 * level. A missing value returns NULL, not Java null.
	 */
	public static Object optLocalized(Locale locale, JSONObject json, String key) {
		// Try the default locale first, replace it if it exists for better locale
		Object ret = json.opt(key);
		JSONObject trying = json;
		for(String subKey : new String[] { locale.getLanguage(), locale.getCountry() }) {
			trying = trying.optJSONObject(subKey);
			if(trying == null) break;
			
			if(trying.has(key)) ret = trying.opt(key);
		}
		
		return ret == null ? NULL : ret;
	}
	
	/**
	 * Capitalizes the supplied string.
	 * Basically, upper-case the first letter and leave the rest alone as it probably
	 * has some kind of intended formatting.
	 */
	public static String capitalize(String source) {
		// Null or empty input is returned as is.
		String ret = source;
		if(source != null && source.length() != 0) {
			ret = source.substring(0, 1).toUpperCase(Locale.US) + source.substring(1);
		}
		return ret;
	}
	
	private static String formatDate(DateFormat format, Date dateToFormat) {
		return dateToFormat != null ? format.format(dateToFormat) : null;
	}

	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	public static String formatDate(Date dateToFormat) {
		return formatDate(dateFormat, dateToFormat);
	}
	
	/**
	 * A null format or string gives null.
	 */
	public static Date parseDate(DateFormat format, String formatted) {
		Date date = null;
		if(format != null && formatted != null) {
			try {
				date = format.parse(formatted);
			} catch (ParseException e) {
				// Unparseable input yields null.
			}
		}
		return date;
	}
	
	public static final Object NULL = JSONObject.NULL;
	
	/**
	 * "a.b.c" returns json.a.b.c. Every segment must be an object, or JSONException is thrown.
	 */
	public static JSONObject getNestedObject(JSONObject json, String nestedKey)
		throws JSONException {
		
		String nest = nestedKey, key;
		while(nest.indexOf('.') >= 0) {
			int index = nest.indexOf('.');
			key = nest.substring(0, index);
			nest = nest.substring(index + 1);
			json = json.getJSONObject(key);
		}
		return json.getJSONObject(nest);
	}

	public static boolean equalsNullSafe(Object m1, Object m2) {
		return m1 == m2 || (m1 != null && m1.equals(m2)); 
	}
	
	/**
	 * The pattern has no zone, so text is read and written in the device's default time zone.
	 */
	private static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	/** Helper wrapper for date format. */
	public static String formatDateTime(Date dateToFormat) {
		return formatDate(dateTimeFormat, dateToFormat);
	}
	
	/** Null-safe version of parse; returns null on failure. */
	public static Date parseDate(String formatted) {
		return parseDate(dateFormat, formatted);
	}
	
	private static final DateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
	public static String formatTime(Date dateToFormat) {
		return formatDate(timeFormat, dateToFormat);
	}
	
	/** Null-safe version of parse; returns null on failure. */
	public static Date parseDateTime(String formatted) {
		return parseDate(dateTimeFormat, formatted);
	}
	
	public static Date copyDate(Date in) {
		return in == null ? null : new Date(in.getTime());
	}
	
	/** Produces a Map from the top level of the supplied JSON in key: value format. */
	public static Map<String, Object> jsonToMap(String json) throws JSONException {
		// Values keep their org.json types, and JSON null stays JSONObject.NULL.
		JSONObject o = new JSONObject(json);
		Iterator<String> keys = o.keys();
		Map<String, Object> ret = new HashMap<String, Object>(o.length());
		while(keys.hasNext()) {
			String key = keys.next();
			Object val = o.get(key);
			ret.put(key, val);
		}
		return ret;
	}
}
