package com.talratia.checkin;

import com.talratia.NCIApp;
import com.mellania.android.shared.util.Result;

import org.json.JSONArray;

/** Result of a locations fetch, with the fetch mode and position it was made for. */
public class LocationTask extends Result<JSONArray, Object> {
	public final com.a.a.a.e.b.i latLng;
	public final NCIApp.FetchMode mode;
	
	private LocationTask(Result<JSONArray, ?> failed, NCIApp.FetchMode mode, Object tag, com.a.a.a.e.b.i latLng) {
		super(failed.getError(), failed.getStackTrace(), tag);
		this.mode = mode;
		this.latLng = latLng;
	}
	
	private LocationTask(JSONArray result, NCIApp.FetchMode mode, Object tag, com.a.a.a.e.b.i latLng) {
		super(result, tag);
		this.mode = mode;
		this.latLng = latLng;
	}
	
	/** Helper factory for the class. */
	public static LocationTask create(Result<JSONArray, ?> result, Object tag, NCIApp.FetchMode mode, com.a.a.a.e.b.i latLng) {
		// A failed result carries over its error and stack trace. Otherwise only the value is
		// kept.
		return result.hasError() ?
			new LocationTask(result, mode, tag, latLng) :
			new LocationTask(result.getValue(), mode, tag, latLng);
	}
}
