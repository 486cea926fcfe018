/*
 * Gives every test a fresh server on a free port, loaded from data(), and points every
 * ServerService at it through the static base URL override. The device sits at a fixed simulated
 * location, and the shadow geocoder's places start empty. The helpers alternate between running
 * the main looper and sleeping for real, so answers from the server and the pool threads can land
 * and their posted callbacks run. Activities are built and set up directly, and startNext follows
 * an intent the app started.
 */
package com.talratia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.a.a.a.e.c;
import com.talratia.activities.StoreMapFragment;
import com.talratia.server.ServerService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import checkinserver.CheckInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Runs each test against the check-in server stand-in on a free port, on a device in its area. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public abstract class AppTestSupport {
	protected CheckInServer server;
	/** The data the server runs on; the server reads it live, so a test may change a store. */
	protected JSONObject storeData;
	protected NCIApp app;

	/** The server's data; a test may change it before the server starts. */
	protected JSONObject data() throws Exception {
		return CheckInServer.loadData();
	}

	@Before
	public void startServer() throws Exception {
		storeData = data();
		server = new CheckInServer(storeData);
		// Port 0 lets the system pick a free port, and start returns the one it chose.
		ServerService.baseUrlOverride = "http://localhost:" + server.start(0) + "/rest";
		app = (NCIApp) RuntimeEnvironment.getApplication();
		// places is static, so this drops any entries left by an earlier test.
		DeviceGeocoder.places.clear();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.7749);
		here.setLongitude(-122.4194);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	@After
	public void stopServer() {
		server.stop();
		// Reset so that a later test does not aim at a stopped server.
		ServerService.baseUrlOverride = null;
	}

	/** Runs the main looper, letting the server answer, until the condition holds (10 s at most). */
	protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// 500 rounds with a 20 ms sleep give roughly ten seconds. idle runs what is already due
		// without moving the clock, so a delayed task never fires while this waits.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Lets the seconds pass a second at a time, letting the server answer in between. */
	protected static void idleFor(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds; i++) {
			// idleFor(30) moves the clock 30 s in 30 steps, running each timer as it falls due,
			// and sleeps about 0.6 s for real.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(20);
		}
	}

	protected <T extends Activity> T start(Class<T> type) {
		return Robolectric.buildActivity(type, new Intent(app, type)).setup().get();
	}

	/** Starts the activity the given one asked for, checking its class. */
	protected <T extends Activity> T startNext(Activity from, Class<T> type) {
		// The intent is removed here, so a second startNext needs a second start by the app.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(type.getSimpleName() + " was not started", next);
		org.junit.Assert.assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Taps a store's marker as the map does when the user touches it. */
	protected static void tapMarker(StoreMapFragment map, long storeId) throws Exception {
		// Reads the private markerListener field by reflection from map.J(); a renamed field fails
		// here with NoSuchFieldException.
		Field listener = c.class.getDeclaredField("markerListener");
		listener.setAccessible(true);
		((c.c_2) listener.get(map.J())).a(map.getMarker(storeId));
	}
}
