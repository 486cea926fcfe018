package com.talratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.talratia.activities.LocatorActivity;
import com.talratia.activities.Splash;

import org.junit.Test;

public class StartTest extends AppTestSupport {
	@Test
	public void splashLoadsBrandingAndOpensTheLocator() throws Exception {
		Splash splash = start(Splash.class);
		idleFor(4);
		waitUntil("the category map", () -> app.getCategoryInfoFor(null) != app.getDefaultCategoryInfo());
		assertEquals("Salon", app.getDefaultCategoryInfo().getCategory());
		assertEquals(0xFF7B1FA2, (int) app.getCategoryInfoFor(null).replacer.accentColor);
		assertNotSame(app.getDefaultCategoryInfo(), app.getCategoryInfoFor(null));
		startNext(splash, LocatorActivity.class);
	}
}
