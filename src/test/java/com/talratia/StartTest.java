/*
 * Starts the app at Splash against the test server and checks how it takes the server address and
 * where it goes next.
 */
package com.talratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.talratia.activities.LocatorActivity;
import com.talratia.activities.Splash;
import com.talratia.server.ServerService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestSupport {
	@Test
	public void splashLoadsBrandingAndOpensTheLocator() throws Exception {
		String serverUrl = ServerService.baseUrlOverride;
		// With the override cleared, the urlBase extra is the only place the server's port
		// appears, so loading the categories means Splash used it.
		ServerService.baseUrlOverride = null;
		Splash splash = Robolectric.buildActivity(Splash.class,
				new Intent(app, Splash.class).putExtra("urlBase", serverUrl)).setup().get();
		// Four virtual seconds let Splash's timed work run before the wait for the answer begins.
		idleFor(4);
		waitUntil("the category map", () -> app.getCategoryInfoFor(null) != app.getDefaultCategoryInfo());
		assertEquals("Salon", app.getDefaultCategoryInfo().getCategory());
		assertEquals(0xFF7B1FA2, (int) app.getCategoryInfoFor(null).config.accentColor);
		assertNotSame(app.getDefaultCategoryInfo(), app.getCategoryInfoFor(null));
		startNext(splash, LocatorActivity.class);
	}

	@Test
	public void aReleaseBuildIgnoresTheLaunchersServerAddress() throws Exception {
		// Clearing the debuggable flag makes the app run as a release build.
		app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		ServerService.baseUrlOverride = null;
		Robolectric.buildActivity(Splash.class, new Intent(app, Splash.class).putExtra("urlBase", "http://localhost:1/rest")).setup();
		idleFor(2);
		// Still null after two virtual seconds, so the extra was not taken as the server address.
		assertNull(ServerService.baseUrlOverride);
	}
}
