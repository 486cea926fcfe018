/*
 * Checks the locator's rules. LocationParser turns store JSON into a CheckInLocation and fails a
 * whole list when one entry is bad. The map fragment picks marker labels for each wait-time code
 * and guest state. The address cache is saved to shared preferences and read back by a fresh app
 * instance, and each FetchMode pairs with an auto or manual twin. storeJson builds one valid store
 * that each test copies, then breaks or extends.
 */
package com.talratia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;

import com.a.a.a.e.b.i;
import com.talratia.AppTestSupport;
import com.talratia.NCIApp;
import com.talratia.NCIApp.FetchMode;
import com.talratia.checkin.CheckInLocation;
import com.talratia.checkin.CheckInState;
import com.talratia.checkin.LocationParser;
import com.talratia.henryday.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class LocatorRulesTest extends AppTestSupport {

	private static JSONObject storeJson() throws JSONException {
		JSONArray hours = new JSONArray();
		// Seven days run from 7 down to 1. Day 7 opens and closes at the same time, which the
		// parser reads as open all day.
		for (int day = 7; day >= 1; day--) {
			hours.put(new JSONObject().put("dayOfWeek", day).put("openTime", "09:00:00.000").put("closeTime", day == 7 ? "09:00:00.000" : "17:00:00.000"));
		}
		// The store id sits under objectId.idSnapshot.id and reads back as location id 42.
		return new JSONObject().put("brandName", "B").put("name", "N").put("latitude", 1.5).put("longitude", -2.5)
				.put("number", "7").put("objectId", new JSONObject().put("idSnapshot", new JSONObject().put("id", 42)))
				.put("street", "S").put("city", "C").put("state", "ST").put("zipCode", "Z").put("phone", "P")
				.put("chooseEmployee", false).put("currentEstimatedWaitTime", 5).put("hours", hours);
	}

	private static void assertRejected(JSONObject json) throws Exception {
		try {
			// A valid store goes first, so the failure can only come from the second entry.
			new LocationParser().parseLocations(new JSONArray().put(storeJson()).put(json));
			fail("accepted " + json);
		} catch (JSONException expected) {
			// one bad entry fails the whole list
		}
	}

	@Test
	public void locationParserReadsAStoreAndRejectsBadOnes() throws Exception {
		CheckInLocation store = new LocationParser().parseLocation(storeJson());
		assertEquals(42, store.getLocationId());
		assertEquals(new i(1.5, -2.5), store.getLocation());
		assertEquals(7, store.getDayHours(7).getDayOfWeek());
		assertTrue(store.getDayHours(7).isOpenAllDay());
		// Without nextAppointmentTime or appointmentBased in the JSON, these read as null and
		// false.
		assertNull(store.getNextAppointmentTime());
		assertFalse(store.getAppointmentBased());

		// Dropping one day, dropping the phone, or only turning on useCustomFields each makes the
		// list fail to parse.
		JSONObject sixDays = storeJson();
		sixDays.getJSONArray("hours").remove(0);
		assertRejected(sixDays);
		JSONObject noPhone = storeJson();
		noPhone.remove("phone");
		assertRejected(noPhone);
		assertRejected(storeJson().put("useCustomFields", true));
	}

	@Test
	public void markerLabelsFollowTheStoreState() throws Exception {
		LocatorActivity locator = start(LocatorActivity.class);
		StoreMapFragment map = (StoreMapFragment) locator.getFragmentManager().findFragmentById(R.id.map);
		CheckInLocation store = new LocationParser().parseLocation(storeJson());
		CheckInState guest = new CheckInState();
		// For a store with a wait of 5 and a guest not checked in, the labels are the estimated
		// wait heading and Check In.
		assertEquals(map.a(R.string.Est__Wait), map.getPrimaryLabel(store, guest));
		assertEquals(map.a(R.string.Check_In), map.getSecondaryLabel(store, guest));
		// Negative waits are status codes, paired by index with labels: -3 View Details, -4 Coming
		// Soon, -8 Lunch Break, -1 Not Available. In each case the primary label falls back to the
		// store name "N".
		int[] waits = { -3, -4, -8, -1 };
		int[] labels = { R.string.View_Details, R.string.Coming_Soon, R.string.Lunch_Break, R.string.Not_Available };
		for (int k = 0; k < waits.length; k++) {
			store.setCurrentEstimatedWaitTime(waits[k]);
			assertEquals(map.a(labels[k]), map.getSecondaryLabel(store, guest));
			assertEquals("N", map.getPrimaryLabel(store, guest));
		}
		// A wait of -2 shows the store's hours text instead.
		store.setCurrentEstimatedWaitTime(-2);
		assertEquals(map.getHoursText(store), map.getSecondaryLabel(store, guest));

		// Once the guest is checked in at store 42, this store's secondary label becomes Checked
		// In.
		guest.update(42, 9, 3, null, null);
		assertEquals(map.a(R.string.Est__Wait), map.getPrimaryLabel(store, guest));
		assertEquals(map.a(R.string.Checked_In), map.getSecondaryLabel(store, guest));

		// An appointment store with no next time shows its name. With a time it shows Next Appt.,
		// and to the guest checked in there it shows Appt. Time.
		CheckInLocation appointments = new LocationParser().parseLocation(storeJson().put("appointmentBased", true));
		assertEquals("N", map.getPrimaryLabel(appointments, new CheckInState()));
		appointments.setNextAppointmentTime(new Date());
		assertEquals(map.a(R.string.Next__Appt_), map.getPrimaryLabel(appointments, new CheckInState()));
		assertEquals(map.a(R.string.Appt__Time), map.getPrimaryLabel(appointments, guest));
	}

	@Test
	public void addressCacheSurvivesARestartAndBadCachesAreDropped() throws Exception {
		app.initialize(null);
		app.cacheAddressLocation("Union Square", new i(37.7879, -122.4075));
		// The cache is written to preferences here, and restartedApp must read it back for the
		// point to survive.
		app.saveAddressCache();
		assertEquals(new i(37.7879, -122.4075), restartedApp().getCachedLocation("Union Square"));

		// Two queries but only one location leave the cache unpaired, and "{" is not valid JSON;
		// neither yields a lookup.
		String unpaired = "{\"QueryCacheKey\":[\"A\",\"B\"],\"LocationCacheKey\":[[1,2]]}";
		app.getSharedPreferences("NetCheckInSettings", Context.MODE_PRIVATE).edit().putString("AddressCacheKey", unpaired).commit();
		assertNull(restartedApp().getCachedLocation("A"));
		app.getSharedPreferences("NetCheckInSettings", Context.MODE_PRIVATE).edit().putString("AddressCacheKey", "{").commit();
		assertNull(restartedApp().getCachedLocation("A"));
		// Once a bad cache is read, its key is gone from the preferences.
		assertFalse(app.getSharedPreferences("NetCheckInSettings", Context.MODE_PRIVATE).contains("AddressCacheKey"));
	}

	/** The app as the next start loads it from what this one saved. */
	private NCIApp restartedApp() {
		// A new NCIApp on the same base context sees the same shared preferences.
		// attachBaseContext is protected in ContextWrapper, so it is called through reflection.
		NCIApp next = new NCIApp();
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, next, "attachBaseContext",
				ClassParameter.from(Context.class, app.getBaseContext()));
		next.initialize(null);
		return next;
	}

	@Test
	public void fetchModesPairAutoAndManual() {
		for (FetchMode mode : FetchMode.values()) {
			assertEquals(mode.name().startsWith("AUTO"), mode.isAuto());
			assertTrue(mode.toAuto().isAuto());
			assertFalse(mode.toManual().isAuto());
			assertEquals(mode.name().substring(mode.name().indexOf('_')), mode.toAuto().name().substring(4));
			assertEquals(mode, mode.isAuto() ? mode.toManual().toAuto() : mode.toAuto().toManual());
		}
	}
}
