/*
 * Drives the locator end to end under Robolectric. A simulated device fix, searches typed into the
 * search box and DeviceGeocoder.places answers run against the test server from AppTestSupport.
 * The tests follow the first search around the device, address searches cached and drawn as
 * markers, error toasts and silent 30-second refreshes that switch the fetch mode to auto. They
 * also follow marker taps leading to CheckIn, StoreInfo or a cancel confirmation, and the polling
 * of a saved check-in until it is voided or the store closes. checkInOnServer changes server data
 * that the app can only see by polling.
 */
package com.talratia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.a.a.a.e.b.i;
import com.talratia.AppTestSupport;
import com.talratia.DeviceGeocoder;
import com.talratia.NCIApp.FetchMode;
import com.talratia.henryday.R;
import com.talratia.server.ServerService;
import com.mellania.android.shared.util.Result;
import com.mellania.android.shared.view.ICSEditText;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LocatorTest extends AppTestSupport {

	private static StoreMapFragment map(LocatorActivity locator) {
		return (StoreMapFragment) locator.getFragmentManager().findFragmentById(R.id.map);
	}

	private void moveDevice(double lat, double lng) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		// The fix carries the current time as its time stamp.
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	private static void search(LocatorActivity locator, String query) {
		ICSEditText box = (ICSEditText) locator.findViewById(R.id.searchBox);
		// The search box is opened before the text goes in, then submitted with the IME search
		// action, as the keyboard's search key does.
		locator.onSearchRequested();
		box.setText(query);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** Checks in at a store on the server, as another device would; returns the check-in id. */
	private long checkInOnServer(long store, long product) throws Exception {
		// The reply arrives on a callback, and waitUntil polls until the reference is set.
		final AtomicReference<Result<JSONObject, Long>> answer = new AtomicReference<>();
		new ServerService(ServerService.baseUrlOverride).updateInvoice(store,
				new JSONObject().put("name", "Ann").put("products", new JSONArray().put(product)), answer::set);
		waitUntil("the check-in", () -> answer.get() != null);
		// The check-in id is read from objectId.idSnapshot.id of the returned invoice.
		return answer.get().getValue().getJSONObject("objectId").getJSONObject("idSnapshot").getLong("id");
	}

	@Test
	public void typedAddressIsGeocodedCachedAndItsStoresDrawn() throws Exception {
		// The first automatic search around this device position finds no stores and says so in a
		// toast.
		moveDevice(40.7128, -74.0060);
		LocatorActivity locator = start(LocatorActivity.class);
		waitUntil("the empty search around the device", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("No stores found near search location", ShadowToast.getTextOfLatestToast());

		// This places entry is what lets the typed query geocode.
		DeviceGeocoder.places.put("Union Square", new double[] { 37.7879, -122.4075 });
		search(locator, "Union Square");
		StoreMapFragment map = map(locator);
		waitUntil("the stores", () -> map.getMarker(101) != null && map.getMarker(106) != null);
		// A successful address search caches the geocoded point under the query, sets
		// MANUAL_ADDRESS and keeps the query.
		assertEquals(new i(37.7879, -122.4075), app.getCachedLocation("Union Square"));
		assertEquals(FetchMode.MANUAL_ADDRESS, app.getFetchMode());
		assertEquals("Union Square", app.getSearchQuery());
	}

	@Test
	public void failedSearchesSayWhy() throws Exception {
		LocatorActivity locator = start(LocatorActivity.class);
		// A query with no places entry ends in the could-not-find toast.
		search(locator, "Nowhere at all");
		waitUntil("the geocoder's answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(locator.getString(R.string.Could_not_find_a_matching_location), ShadowToast.getTextOfLatestToast());

		// With the server down, geocoding still succeeds but the store search fails, giving a
		// second toast with the search error message.
		server.stop();
		DeviceGeocoder.places.put("Civic Center", new double[] { 37.7793, -122.4193 });
		search(locator, "Civic Center");
		waitUntil("the failed store search", () -> ShadowToast.shownToastCount() == 2);
		assertEquals(locator.getString(R.string.search_error_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firstStartSearchesAroundTheDeviceThenRefreshesSilently() throws Exception {
		LocatorActivity locator = start(LocatorActivity.class);
		StoreMapFragment map = map(locator);
		waitUntil("the stores around the device", () -> map.getMarker(106) != null);
		// The first start's own search is a manual one around the device and leaves a fetch point.
		assertEquals(FetchMode.MANUAL_LOCATION, app.getFetchMode());
		assertNotNull(app.getFetchPoint());

		// Keeps the marker's value from before the check-in, so the poll's refresh can be seen to
		// change it.
		String before = map.getMarker(106).b();
		checkInOnServer(106, 561);
		// 32 idle seconds cover the 30-second poll, which picks up the new check-in and switches
		// the mode to AUTO_LOCATION.
		idleFor(32);
		waitUntil("the refreshed marker", () -> !before.equals(map.getMarker(106).b()));
		assertEquals(FetchMode.AUTO_LOCATION, app.getFetchMode());

		// With the server down, the automatic refresh fails without any toast.
		server.stop();
		idleFor(32);
		Thread.sleep(300);
		idleFor(1);
		assertNull(ShadowToast.getTextOfLatestToast());

		((ViewGroup) locator.findViewById(R.id.searchBox).getParent()).getChildAt(0).performClick();
		// Clicking the first child beside the search box starts a located search. That sets
		// MANUAL_LOCATION, and as a manual search its failure is toasted.
		assertEquals(FetchMode.MANUAL_LOCATION, app.getFetchMode());
		waitUntil("the located search's failure", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(locator.getString(R.string.search_error_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedFetchPointIsSearchedAgainOnStart() throws Exception {
		// The saved fetch point and AUTO_ADDRESS mode are set before start. The device is moved to
		// the position whose search found nothing, so store 106 can only come from searching the
		// saved point.
		app.initialize(null);
		app.setFetchPoint(new i(37.7793, -122.4193));
		app.setFetchMode(FetchMode.AUTO_ADDRESS);
		moveDevice(40.7128, -74.0060);
		LocatorActivity locator = start(LocatorActivity.class);
		StoreMapFragment map = map(locator);
		waitUntil("the stores around the fetch point", () -> map.getMarker(106) != null);
	}

	@Test
	public void markerTapOpensCheckInStoreInfoOrCancel() throws Exception {
		LocatorActivity locator = start(LocatorActivity.class);
		StoreMapFragment map = map(locator);
		waitUntil("the stores", () -> map.getMarker(105) != null && map.getMarker(106) != null);
		// Tapping store 106 opens CheckIn and makes it the selected store; tapping 105 opens
		// StoreInfo instead.
		tapMarker(map, 106);
		assertEquals(CheckIn.class.getName(), shadowOf(locator).getNextStartedActivity().getComponent().getClassName());
		assertEquals(106, app.getSelectedStore().getLocationId());

		locator = start(LocatorActivity.class);
		StoreMapFragment map2 = map(locator);
		waitUntil("the stores", () -> map2.getMarker(105) != null);
		tapMarker(map2, 105);
		assertEquals(StoreInfo.class.getName(), shadowOf(locator).getNextStartedActivity().getComponent().getClassName());

		// Once the guest is checked in at 106, tapping its marker opens CheckInConfirmation in
		// cancel mode.
		app.getGuestForm().update(106, checkInOnServer(106, 561), 0, null, null);
		locator = start(LocatorActivity.class);
		StoreMapFragment map3 = map(locator);
		waitUntil("the stores", () -> map3.getMarker(106) != null);
		tapMarker(map3, 106);
		Intent cancel = shadowOf(locator).getNextStartedActivity();
		assertEquals(CheckInConfirmation.class.getName(), cancel.getComponent().getClassName());
		assertTrue(cancel.getBooleanExtra("CancelMode", false));
	}

	@Test
	public void savedCheckInIsPolledAndClearedWhenGoneOrClosed() throws Exception {
		app.initialize(null);
		// The saved check-in starts with status -1, and polling moves it to 0.
		app.getGuestForm().update(106, checkInOnServer(106, 561), -1, null, null);
		// The guest's store position and the fetch point both put store 106 within the fetched
		// stores.
		app.setGuestStoreLatlng(new i(37.7793, -122.4193));
		app.setFetchPoint(new i(37.7793, -122.4193));
		LocatorActivity locator = start(LocatorActivity.class);
		StoreMapFragment map = map(locator);
		idleFor(32);
		waitUntil("the guest's store and wait", () -> map.getMarker(106) != null && app.getGuestForm().getLastStatus() == 0);

		final AtomicReference<Result<JSONObject, Long>> voided = new AtomicReference<>();
		// The check-in is voided on the server directly, so the app learns of it only from its
		// next poll, which clears the guest form.
		new ServerService(ServerService.baseUrlOverride).voidInvoice(app.getGuestForm().getCustomerId(),
				app.getGuestForm().toMap(), voided::set);
		waitUntil("the void", () -> voided.get() != null);
		idleFor(32);
		waitUntil("the check-in gone", () -> !app.getGuestForm().isComplete());

		app.getGuestForm().update(106, checkInOnServer(106, 561), -1, null, null);
		// Every day's close time is set to its open time in the server's store data, and after the
		// next poll the new check-in is cleared.
		JSONArray stores = storeData.getJSONArray("stores");
		for (int s = 0; s < stores.length(); s++) {
			JSONArray hours = stores.getJSONObject(s).getJSONArray("hours");
			for (int d = 0; d < hours.length(); d++) {
				hours.getJSONObject(d).put("closeTime", hours.getJSONObject(d).getString("openTime"));
			}
		}
		idleFor(32);
		waitUntil("the check-in cleared at closing", () -> !app.getGuestForm().isComplete());
	}
}
