package com.talratia.checkin;

import com.talratia.NCIApp;
import com.mellania.android.shared.util.Result;

import org.json.JSONArray;

/** Result of a locations fetch, with the fetch mode and position it was made for. */
public class LocationTask extends Result<JSONArray, Object> {
	public final com.a.a.a.e.b.i latLng;
	public final NCIApp.FetchMode mode;
	
	private LocationTask(Result<JSONArray, ?> thrown, NCIApp.FetchMode app, Object tag, com.a.a.a.e.b.i loc) {
		super(thrown.getError(), thrown.getStackTrace(), tag);
		this.mode = app;
		this.latLng = loc;
	}
	
	private LocationTask(JSONArray result, NCIApp.FetchMode app, Object tag, com.a.a.a.e.b.i loc) {
		super(result, tag);
		this.mode = app;
		this.latLng = loc;
	}
	
	/** Helper factory for the class. */
	public static LocationTask create(Result<JSONArray, ?> val, Object tag, NCIApp.FetchMode app, com.a.a.a.e.b.i loc) {
		// A failed result carries over its error and stack trace. Otherwise only the value is
		// kept.
		return val.hasError() ?
			new LocationTask(val, app, tag, loc) :
			new LocationTask(val.getValue(), app, tag, loc);
	}
}
