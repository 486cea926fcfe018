/*
 * Turns server JSON into CheckInLocation objects, one per array entry, filled through their
 * setters along with a seven-entry week of DayHours. A missing required key, a bad time string or
 * a wrong number of hours entries throws. parseLocations passes the first such failure up, so one
 * bad entry yields no list at all.
 */
package com.talratia.checkin;

import android.util.SparseArray;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationParser {

	/** Parses a single entry. */
	public CheckInLocation parseLocation(JSONObject jsoloc) throws ParseException, JSONException {
		CheckInLocation ret = new CheckInLocation();
		ret.setBrandName(jsoloc.getString("brandName"));
		ret.setName(jsoloc.getString("name"));
		ret.setLocation(new com.a.a.a.e.b.i(
				jsoloc.getDouble("latitude"), 
				jsoloc.getDouble("longitude")));
		ret.setNumber(jsoloc.getString("number"));
		// The id sits two objects deep, under objectId and then idSnapshot.
		ret.setLocationId(DataUtils.getNestedObject(jsoloc,"objectId.idSnapshot").getLong("id"));
		ret.setStreet(jsoloc.getString("street"));
		// Optional keys fall back to the optString and optBoolean defaults instead of throwing.
		ret.setStreet2(jsoloc.optString("street2"));
		ret.setCity(jsoloc.getString("city"));
		ret.setState(jsoloc.getString("state"));
		ret.setZipCode(jsoloc.getString("zipCode"));
		ret.setPhone(jsoloc.getString("phone"));
		ret.setChooseEmployee(jsoloc.getBoolean("chooseEmployee"));
		// This setter also records the uptime at which the wait was set.
		ret.setCurrentEstimatedWaitTime(jsoloc.getInt("currentEstimatedWaitTime"));
		ret.setProximity(jsoloc.optString("proximity"));
		ret.setAppointmentBased(jsoloc.optBoolean("appointmentBased"));
		ret.setCollectBirthDate(jsoloc.optBoolean("collectBirthDate"));
		ret.setBeforeOpenSameDay(jsoloc.optBoolean("beforeOpenSameDay"));
		ret.setCheckInBeforeOpenAllowed(jsoloc.optBoolean("checkInBeforeOpenAllowed"));
		ret.setCheckInAllowedNow(jsoloc.optBoolean("checkInAllowedNow"));
		ret.setShouldEncryptCustomers(jsoloc.optBoolean("shouldEncryptCustomers"));
		
		String timeStr = jsoloc.optString("nextAppointmentTime");
		// A missing or unparseable time leaves the next appointment time null.
		ret.setNextAppointmentTime(DataUtils.parseDateTime(timeStr));
		ret.setUseCustomFields(jsoloc.optBoolean("useCustomFields"));
		// storeFormFields is required only when custom fields are on; the flag must be set just
		// above because this reads it back.
		if(ret.getUseCustomFields()) {
			ret.setFormFieldsJson(jsoloc.getJSONArray("storeFormFields"));
		}
		
		JSONArray hours = jsoloc.getJSONArray("hours");
		
		if(hours.length() != 7) throw new JSONException("Wrong number of hours: "+hours.length());
		
		SparseArray<DayHours> composedHours = new SparseArray<DayHours>(7);
		for (int i=0;i<hours.length();i++){
			JSONObject jsocurrentDay = (JSONObject) hours.get(i);
			DayHours day = new DayHours(jsocurrentDay.getString("openTime"),jsocurrentDay.getString("closeTime"), jsocurrentDay.getInt("dayOfWeek"));
			// Entries are keyed by their own dayOfWeek, not by array position, so two entries for
			// one day keep the later one and leave another day without hours.
			composedHours.put(day.getDayOfWeek(),day);
		}
		ret.setHours(composedHours);
		
		return ret;
	}
	
	public List<CheckInLocation> parseLocations(JSONArray locations) throws ParseException, JSONException {
		int completeLocations = locations.length();
		
		List<CheckInLocation> composedLocations = new ArrayList<CheckInLocation>(completeLocations);

		for (int i=0;i<completeLocations;i++){
			JSONObject jsoloc = locations.getJSONObject(i);
			
			composedLocations.add(parseLocation(jsoloc));
		}
		
		return composedLocations;
	}
}
