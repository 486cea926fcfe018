/*
 * Robolectric tests that drive the app's locator, store-info, license-preview, powered-by and
 * splash screens and check their text, the intents they start, the branding applied and what ends
 * up in shared preferences. data() edits the fixture from super.data(): store 105 gets a phone
 * number with an extension and a changed seventh hours entry, and store 103 is marked as taking no
 * walk-ins. OverlayBuild replaces the application so that the branding raw resource and an
 * _override_base_url string come from this class, and the URL is read from the static overrideUrl
 * that the overlay test fills in. The private helpers find the map fragment, read a TextView,
 * click a view and return the intent it started, and tap a store marker through to StoreInfo.
 */
package com.talratia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.talratia.AppTestSupport;
import com.talratia.NCIApp;
import com.talratia.checkin.Branding;
import com.talratia.checkin.CheckInLocation;
import com.talratia.checkin.DayHours;
import com.talratia.henryday.R;
import com.talratia.server.ServerService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class StoreInfoBrandingTest extends AppTestSupport {
	/**
	 * Read only through OverlayBuild's getString for OVERRIDE_ID. The overlay test copies
	 * ServerService.baseUrlOverride into it before starting Splash, so the URL reaches the app
	 * only as the _override_base_url resource.
	 */
	private static String overrideUrl;

	/** A white-label build: its own branding.json (PHI) and an _override_base_url string. */
	public static class OverlayBuild extends NCIApp {
		/**
		 * Handed out by getIdentifier for the override string name and recognised again by
		 * getString, so the two overrides must agree on this value.
		 */
		private static final int OVERRIDE_ID = 0x7f7fffff;

		@Override
		public Resources getResources() {
			// Each call wraps the real assets, display metrics and configuration in a new
			// anonymous Resources, so only lookups made through this getResources() see the three
			// overrides.
			Resources r = super.getResources();
			return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override
				public InputStream openRawResource(int id) {
					// Only R.raw.branding is replaced: it yields branding JSON naming category
					// Salon with phi given as the string "true". Every other raw id is served from
					// the real resources.
					return id != R.raw.branding ? super.openRawResource(id)
							: new ByteArrayInputStream("{\"category\": \"Salon\", \"phi\": \"true\"}".getBytes());
				}

				@Override
				public int getIdentifier(String name, String type, String pkg) {
					// Matching on the suffix accepts any package prefix in the qualified name. All
					// other names fall through to the real lookup, which gives the usual result
					// for a string the build does not define.
					return name.endsWith(":string/_override_base_url") ? OVERRIDE_ID : super.getIdentifier(name, type, pkg);
				}

				@Override
				public String getString(int id) {
					return id == OVERRIDE_ID ? overrideUrl : super.getString(id);
				}
			};
		}
	}

	/** 105 North Beach (no walk-ins) is closed on Sundays and has an extension; 103 takes no walk-ins. */
	@Override
	protected JSONObject data() throws Exception {
		// Both edits work on the JSON that super.data() returns, matched by store id. Stores with
		// any other id pass through unchanged.
		JSONObject data = super.data();
		JSONArray stores = data.getJSONArray("stores");
		for (int s = 0; s < stores.length(); s++) {
			JSONObject store = stores.getJSONObject(s);
			if (store.getLong("id") == 105) {
				store.put("phone", "(415) 555-0163 ext. 12");
				// Sets closeTime on the seventh element of store 105's hours array. The store-info
				// test then expects the first row of the close-hours column to read Closed.
				store.getJSONArray("hours").getJSONObject(6).put("closeTime", "11:00:00.000");
			} else if (store.getLong("id") == 103) {
				store.put("walkIns", false);
			}
		}
		return data;
	}

	private static StoreMapFragment map(LocatorActivity locator) {
		return (StoreMapFragment) locator.getFragmentManager().findFragmentById(R.id.map);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// getNextStartedActivity removes the intent it returns from the shadow's queue, so each
		// click() sees only the intent its own click started. It gives null when the click started
		// nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	private StoreInfo tapToStoreInfo(LocatorActivity locator, long storeId) throws Exception {
		StoreMapFragment map = map(locator);
		// The marker exists only once the stores have arrived, so tapping before this wait would
		// find no marker for the id.
		waitUntil("the stores", () -> map.getMarker(storeId) != null);
		tapMarker(map, storeId);
		return startNext(locator, StoreInfo.class);
	}

	@Test
	public void storeInfoFromMarkerShowsHoursDirectionsAndCall() throws Exception {
		// setup() takes the activity through create, start and resume. The controller is kept so
		// that the test can later pause and resume the same locator.
		ActivityController<LocatorActivity> locator = Robolectric.buildActivity(LocatorActivity.class,
				new Intent(app, LocatorActivity.class)).setup();
		StoreInfo info = tapToStoreInfo(locator.get(), 105);
		assertEquals("Shear Studio", info.getTitle());
		assertEquals("North Beach", text(info, R.id.info_storename));
		String proximity = app.getSelectedStore().getProximity();
		assertFalse(proximity.isEmpty());
		// The proximity of the selected store, which the tap made store 105, heads the address in
		// parentheses, followed by street and then city, state and zip on separate lines.
		assertEquals("(" + proximity + ")\n1400 Grant Ave\nSan Francisco, CA 94133", text(info, R.id.info_address));
		// The three columns line up row by row: the first row is Sunday with an empty open time
		// and Closed, and the second row is Monday, 9:00 AM to 6:00 PM.
		assertTrue(text(info, R.id.info_hourslabels).startsWith("Sunday:\nMonday:\n"));
		assertTrue(text(info, R.id.info_openhours).startsWith("\n9:00 AM\n"));
		assertTrue(text(info, R.id.info_closehours).startsWith("Closed\n6:00 PM\n"));

		String place = "1400 Grant Ave, San Francisco, CA 94133(Shear Studio)@37.8001,-122.4078";
		Intent maps = click(info, R.id.button1);
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// With a fetch point set, the link runs from saddr 37.7749,-122.4194 to a daddr built as
		// address, then the brand name in parentheses, then @latitude,longitude.
		assertEquals("http://maps.google.com/maps?saddr=37.7749,-122.4194&daddr=" + place + "&t=m&view=map",
				maps.getDataString());
		// Clearing the fetch point makes the same button fall back to a geo: URI at 0,0 that
		// carries the place as its query.
		app.setFetchPoint(null);
		assertEquals("geo:0,0?q=" + place, click(info, R.id.button1).getDataString());

		assertEquals("(415) 555-0163 ext. 12", text(info, R.id.button2));
		Intent call = click(info, R.id.button2);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// Only digits are kept and the extension follows a semicolon: "(415) 555-0163 ext. 12"
		// becomes "tel:4155550163;12".
		assertEquals("tel:4155550163;12", call.getDataString());

		locator.pause().resume();
		// Store 103 is the one that data() marks with walkIns false, and its store-info call
		// button is expected to be disabled.
		assertFalse(tapToStoreInfo(locator.get(), 103).findViewById(R.id.button2).isEnabled());
	}

	@Test
	public void aboutShowsLicensePreviewThenPoweredBy() throws Exception {
		LocatorActivity locator = start(LocatorActivity.class);
		locator.onPoweredByClick(null);
		LicensePreview preview = startNext(locator, LicensePreview.class);
		idleFor(1);
		// idleFor(1) does not yet start the first animation. The 300 ms of main-looper time
		// advanced on the next line does start it, while the playing image is still gone.
		assertFalse(preview.firstAnimation.hasStarted());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(preview.firstAnimation.hasStarted());
		assertEquals(View.GONE, preview.playingImage.getVisibility());
		idleFor(2);
		// After two more idle steps the second animation runs and the two images have swapped
		// visibility.
		assertTrue(preview.secondAnimation.hasStarted());
		assertEquals(View.VISIBLE, preview.playingImage.getVisibility());
		assertEquals(View.GONE, preview.waitingImage.getVisibility());

		preview.findViewById(R.id.license_continue).performClick();
		assertTrue(preview.isFinishing());
		PoweredBy poweredBy = startNext(preview, PoweredBy.class);
		// The back button on PoweredBy is titled Map.
		assertEquals("Map", text(poweredBy, R.id.CustomTitleBack));
		Intent email = click(poweredBy, R.id.license_email);
		assertEquals(Intent.ACTION_VIEW, email.getAction());
		assertEquals("mailto:licensing@vendor.example?subject=Henry Day Check-In Android", email.getDataString());
		Intent phone = click(poweredBy, R.id.license_phone);
		assertEquals(Intent.ACTION_DIAL, phone.getAction());
		assertEquals("tel:5555550100", phone.getDataString());

		// With checkActivities(true), Robolectric makes startActivity throw when no activity
		// resolves the intent. Nothing resolves the dial intent here, and the test expects the
		// failure to appear as this toast once the main looper idles.
		shadowOf(app).checkActivities(true);
		poweredBy.findViewById(R.id.license_phone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Your request could not be completed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void categoryMapFetchedAtStartIsMergedAndApplied() throws Exception {
		// Adds a Salon category carrying a service label, a cancel template and branding made of
		// an rgb primary colour and lowercase text.
		storeData.getJSONObject("categories").put("Salon", new JSONObject()
				.put("serviceSelectLabel", "Pick a style")
				.put("cancelTemplate", "Leave <name>?")
				.put("branding", new JSONObject().put("primary", "rgb(16, 32, 48)").put("textoption", "lowercase")));
		SharedPreferences prefs = app.getSharedPreferences("NetCheckInSettings", Context.MODE_PRIVATE);
		// A stale cached map: after the fetch, the Spa entry is kept, while Salon is replaced as a
		// whole by the fetched entry, so its old locationType is gone rather than merged key by
		// key.
		prefs.edit().putString("CategoryInfo", "{\"Spa\": {\"locationType\": \"spa\"}, \"Salon\": {\"locationType\": \"old\"}}").commit();
		Splash splash = start(Splash.class);
		idleFor(2);
		// Waits until a category lookup no longer returns the default category info, which marks
		// the fetched map as applied.
		waitUntil("the category map", () -> app.getCategoryInfoFor(null) != app.getDefaultCategoryInfo());
		JSONObject stored = new JSONObject(prefs.getString("CategoryInfo", null));
		assertEquals("spa", stored.getJSONObject("Spa").getString("locationType"));
		assertFalse(stored.getJSONObject("Salon").has("locationType"));
		// This build is not PHI, so ServerService logs. The overlay test expects the opposite.
		assertFalse(ShadowLog.getLogsForTag("ServerService").isEmpty());
		// With no override resource, the id comes back unchanged.
		assertEquals(R.string.base_url, app.getOverrideResourceId(R.string.base_url));

		idleFor(3);
		StoreInfo info = tapToStoreInfo(startNext(splash, LocatorActivity.class), 105);
		// rgb(16, 32, 48) gives the bytes 0x10, 0x20 and 0x30 with full alpha, which is 0xff102030
		// as the store name's text colour.
		assertEquals(0xff102030, ((TextView) info.findViewById(R.id.info_storename)).getCurrentTextColor());
		// The lowercase text option turns the button and back-button titles into "directions" and
		// "map".
		assertEquals("directions", text(info, R.id.button1));
		assertEquals("map", text(info, R.id.CustomTitleBack));
		Branding branding = info.getBranding();
		assertEquals("Pick a style", branding.getServiceSelectLabel());
		// The fetched Salon entry has no locationType or personal-info label, so these values come
		// from further down the branding lookup. The cancel template's <name> is filled from the
		// selected store, North Beach.
		assertEquals("salon", branding.getLocationType());
		assertEquals("Your Information", branding.getPersonalInfoLabel());
		assertEquals("Leave North Beach?", branding.getCancelTemplate().render(app.getSelectedStore()).toString());
	}

	@Test
	@Config(application = OverlayBuild.class)
	public void overlayBuildWithPhiBrandingLogsAndSavesNothing() throws Exception {
		// ServerService.baseUrlOverride is cleared, so the category map can only be fetched from
		// the URL served through the _override_base_url resource.
		overrideUrl = ServerService.baseUrlOverride;
		ServerService.baseUrlOverride = null;
		Branding before = Branding.instance;
		try {
			start(Splash.class);
			idleFor(2);
			waitUntil("the category map from _override_base_url", () -> app.getCategoryInfoFor(null) != app.getDefaultCategoryInfo());
			// The PHI branding from OverlayBuild leaves the ServerService log tag empty.
			assertTrue(ShadowLog.getLogsForTag("ServerService").isEmpty());
			app.setSearchQuery("Union Square");
			app.saveGuestForm();
			// Even after a search query and a saved guest form, CategoryInfo is the only
			// preferences key written.
			assertEquals(Collections.singleton("CategoryInfo"),
					app.getSharedPreferences("NetCheckInSettings", Context.MODE_PRIVATE).getAll().keySet());
		} finally {
			// These statics outlive the test. They are reset here so that later tests do not run
			// with logging off or with the PHI branding.
			ServerService.loggable = true;
			Branding.instance = before;
		}
	}

	/**
	 * Takes 14 strings as open/close pairs for days 1 to 7, where day d uses indices 2d-2 and
	 * 2d-1; for example, day 3 reads indices 4 and 5. Fewer than 14 strings throws an
	 * ArrayIndexOutOfBoundsException.
	 */
	private static CheckInLocation storeWithHours(String... openClose) throws Exception {
		SparseArray<DayHours> hours = new SparseArray<>();
		for (int day = 1; day <= 7; day++) {
			hours.put(day, new DayHours(openClose[2 * day - 2], openClose[2 * day - 1], day));
		}
		CheckInLocation store = new CheckInLocation();
		store.setHours(hours);
		return store;
	}

	@Test
	public void closedMarkerTextNamesTheNextOpening() throws Exception {
		StoreMapFragment map = map(start(LocatorActivity.class));
		String[] hours = new String[14];
		Arrays.fill(hours, "00:00:00.000");
		// With every open and close time at midnight, the marker reads "Coming Soon".
		assertEquals("Coming Soon", map.getHoursText(storeWithHours(hours)));

		Calendar now = Calendar.getInstance();
		// Converts today's Calendar weekday into the day number that DayHours and storeWithHours
		// use.
		int today = DayHours.previousDayOfWeek(now.get(Calendar.DAY_OF_WEEK));
		String[] later = hours.clone();
		later[2 * today - 2] = "23:59:59.998";
		later[2 * today - 1] = "23:59:59.999";
		// Today opens at 23:59:59.998, so the text names the opening time, shown as 11:59.
		assertEquals("Opens at 11:59", map.getHoursText(storeWithHours(later)));

		// Today now opens at midnight and closes 1 ms later, so it is over, and tomorrow stays all
		// zeros. The first opening is therefore the day after tomorrow, 9 to 5, and the text is
		// "Open " plus that date's short US weekday name plus a period.
		hours[2 * today - 1] = "00:00:00.001";
		int dayAfterTomorrow = DayHours.nextDayOfWeek(DayHours.nextDayOfWeek(today));
		hours[2 * dayAfterTomorrow - 2] = "09:00:00.000";
		hours[2 * dayAfterTomorrow - 1] = "17:00:00.000";
		now.add(Calendar.DAY_OF_MONTH, 2);
		assertEquals("Open " + new SimpleDateFormat("EEE", Locale.US).format(now.getTime()) + ".",
				map.getHoursText(storeWithHours(hours)));
	}
}
