/*
 * Drives the whole app under Robolectric from Splash onward, following each activity the app
 * starts until one starts nothing more. The server gets its port from checkin.port, 8765 by
 * default, and Splash receives its address as the urlBase extra. The simulated device location
 * comes from device.lat and device.lng. After each activity is set up, virtual time advances until
 * it starts the next one or ten virtual seconds pass. Its screen is then printed as text and saved
 * as a numbered PNG.
 */
package com.talratia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talratia.activities.Splash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import checkinserver.CheckInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's host (mvn -Pstart test): starts the check-in server stand-in, launches Splash
 * under Robolectric as the device would, lets time pass, starts the activities the app asks for,
 * and prints and saves (target/screens) what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {
	@Test
	public void run() throws Exception {
		CheckInServer server = new CheckInServer(CheckInServer.loadData());
		// start returns the port actually bound, and that port is the one handed to Splash.
		int port = server.start(Integer.getInteger("checkin.port", 8765));
		Application app = RuntimeEnvironment.getApplication();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(Double.parseDouble(System.getProperty("device.lat", "37.7749")));
		here.setLongitude(Double.parseDouble(System.getProperty("device.lng", "-122.4194")));
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		Intent next = new Intent(app, Splash.class).putExtra("urlBase", "http://localhost:" + port + "/rest");
		int screen = 0;
		while (next != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			// setup runs the lifecycle through resume and makes the window visible, so the screen
			// has a layout to draw.
			Activity activity = Robolectric.buildActivity(type, next).setup().get();
			next = null;
			// Each of up to 100 ticks moves the clock 100 ms, ten virtual seconds in all; the 20
			// ms real sleep lets the server and pool threads answer between ticks.
			for (int tick = 0; tick < 100 && next == null; tick++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
				// getNextStartedActivity consumes the intent, so each started activity is followed
				// once.
				next = shadowOf(app).getNextStartedActivity();
			}
			// The screen is captured after the wait, as it stood when the next activity started or
			// when time ran out.
			show(activity, ++screen);
		}
		server.stop();
	}

	private static void show(Activity activity, int screen) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== Screen " + screen + ": " + activity.getClass().getSimpleName());
		print(root);
		// Native graphics mode makes draw produce real pixels at the configured
		// w360dp-h640dp-xhdpi size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   saved " + file);
	}

	private static void print(View view) {
		// A view that is not visible hides its whole subtree, so its children are not visited.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			// Text wins over hint: an empty field with hint "Name" prints as "(Name)", and a
			// TextView with neither text nor hint prints nothing.
			if (text.length() > 0 || hint != null) {
				System.out.println("   [" + view.getClass().getSimpleName() + "] " + (text.length() > 0 ? text : "(" + hint + ")"));
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
