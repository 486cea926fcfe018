/*
 * Robolectric unit tests for the branding rules: CSS colour parsing, Branding lookup through a
 * category, app and default chain with locale nesting, the way BrandConfig combines override and
 * branding values with a parent, MessageTemplate fields, formats and links, LruSet order and
 * eviction, and the dates that DayHours produces. Each test builds its inputs from inline JSON or
 * setters.
 */
package com.talratia.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;

import com.mellania.android.shared.util.ColorParser;
import com.mellania.android.shared.util.LruSet;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrandingRulesTest {

	@Test
	public void colorParserReadsCssColoursAndRejectsMalformedOnes() {
		// Three-digit hex doubles each digit, so #f0a becomes ff00aa, and alpha is opaque when no
		// alpha is given.
		assertEquals(0xffff00aa, (int) ColorParser.parseColor("#f0a"));
		assertEquals(0xff00695c, (int) ColorParser.parseColor("#00695C"));
		assertEquals(0xff0080ff, (int) ColorParser.parseColor("rgb( 0 , 128 , 255 )"));
		// Out-of-range rgb values are clamped: 300 becomes 255 and -5 becomes 0.
		assertEquals(0xffff0000, (int) ColorParser.parseColor("rgb(300,-5,0)"));
		// A percentage scales 255, so 50% gives 127.5, which comes out as 0x80.
		assertEquals(0xffff8000, (int) ColorParser.parseColor("rgb(100%,50%,0%)"));
		assertEquals(0x800000ff, (int) ColorParser.parseColor("rgba(0,0,255,0.5)"));
		assertEquals(0xff00ff00, (int) ColorParser.parseColor("hsl(120,100%,50%)"));
		// Hue wraps modulo 360: -120 is taken as 240, which is blue. An alpha of 0.5 becomes 0x80
		// in the top byte.
		assertEquals(0xff0000ff, (int) ColorParser.parseColor("hsl(-120,100%,50%)"));
		assertEquals(0xffffcccc, (int) ColorParser.parseColor("hsl(0,100%,90%)"));
		assertEquals(0x80ff0000, (int) ColorParser.parseColor("hsla(360,100%,50%,0.5)"));
		assertEquals(0, (int) ColorParser.parseColor("transparent"));
		// Each malformed input gives null rather than throwing. The inputs are null, four-digit
		// hex, non-hex digits, a fractional rgb value, mixed percent and integer, rgba without
		// alpha, rgb with alpha, alpha above 1, hsl saturation without %, a colour name other than
		// transparent, and too few arguments.
		for (String bad : new String[] { null, "#abcd", "#ggg", "rgb(1.5,0,0)", "rgb(1,2%,3)", "rgba(1,2,3)",
				"rgb(1,2,3,0.5)", "rgba(0,0,0,2)", "hsl(120,100,50%)", "red", "rgb(1,2)", "hsl(120)" }) {
			assertNull(bad, ColorParser.parseColor(bad));
		}
	}

	@Test
	public void brandingLooksUpCategoryThenAppThenDefaultByLocale() throws Exception {
		Branding defaults = new Branding(new JSONObject("{\"category\": \"Unknown\", \"phi\": \"false\","
				+ " \"personalInfoLabel\": \"Your Information\", \"cancelTemplate\": \"Cancel at <name>?\"}"), null);
		Branding app = new Branding(new JSONObject("{\"category\": \"Salon\", \"phi\": \"true\", \"personalInfoLabel\": \"You\","
				+ " \"fr\": {\"personalInfoLabel\": \"Vous\", \"CA\": {\"personalInfoLabel\": \"Vous (QC)\"}}}"), defaults);
		// The chain is category, then app, then defaults. The category JSON holds only
		// serviceSelectLabel, so its category name and phi flag come from the app level.
		Branding category = new Branding(new JSONObject("{\"serviceSelectLabel\": \"Pick a style\"}"), app);
		assertEquals("Salon", category.getCategory());
		// phi is given as the strings "true" and "false".
		assertTrue(category.isPhi());
		assertFalse(defaults.isPhi());
		assertEquals("Pick a style", category.getServiceSelectLabel());
		assertEquals("You", category.getPersonalInfoLabel());
		assertEquals("Your Information", defaults.getPersonalInfoLabel());
		// A key that no level defines gives null.
		assertNull(category.getEmployeeSelectLabel());
		CheckInLocation store = new CheckInLocation();
		store.setName("North Beach");
		// Neither the category nor the app defines the template, so the defaults' "Cancel at
		// <name>?" is used, filled with the store name.
		assertEquals("Cancel at North Beach?", category.getCancelApptTemplate().render(store).toString());
		Locale locale = Locale.getDefault();
		try {
			// The default locale is JVM-wide, so it is restored in finally. fr_CA reaches the
			// nested "CA" object inside "fr", while fr_FR has no FR entry and stops at the
			// language-level "Vous".
			Locale.setDefault(Locale.CANADA_FRENCH);
			assertEquals("Vous (QC)", category.getPersonalInfoLabel());
			Locale.setDefault(Locale.FRANCE);
			assertEquals("Vous", category.getPersonalInfoLabel());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void brandConfigCombinesOverridesColoursFlagsAndTextCase() throws Exception {
		BrandConfig base = new BrandConfig(new JSONObject("{\"override\": {\"closed\": \"#000000\"}, \"branding\":"
				+ " {\"checkin\": \"#00ff00\", \"closed\": \"#ff0000\", \"servicemultiselect\": \"true\", \"textoption\": \"LowerCase\"}}"), null);
		// Within one config, "override" beats "branding": closed is black rather than red. With no
		// primary given, the accent takes the checkin green.
		assertEquals(0xff000000, (int) base.closedColor);
		assertEquals(0xff00ff00, (int) base.accentColor);
		assertTrue(base.serviceMultiSelect);
		// The textoption value "LowerCase" is matched regardless of case.
		assertEquals("directions", base.applyTextCase("Directions"));

		BrandConfig child = new BrandConfig(new JSONObject("{\"branding\": {\"closed\": \"#ffffff\", \"primary\": \"#0000ff\"}}"), base);
		// The parent's override still beats the child's own white closed colour. checkInColor is
		// inherited from the parent, the child's primary sets the accent, and checkedInColor stays
		// null when no level sets it.
		assertEquals(0xff000000, (int) child.closedColor);
		assertEquals(0xff00ff00, (int) child.checkInColor);
		assertEquals(0xff0000ff, (int) child.accentColor);
		assertNull(child.checkedInColor);
		// The parent's servicemultiselect and text case, set under branding, do not carry over to
		// this child.
		assertFalse(child.serviceMultiSelect);
		assertEquals("Directions", child.applyTextCase("Directions"));

		BrandConfig locked = new BrandConfig(new JSONObject("{\"override\": {\"textoption\": \"normal\", \"servicemultiselect\": \"false\"}}"), base);
		// A child override of normal text and no multi-select still ends with the parent's
		// lowercase and multi-select.
		assertEquals(BrandConfig.TextCase.LOWERCASE, locked.textCase);
		assertTrue(locked.serviceMultiSelect);
	}

	@Test
	public void messageTemplateFillsFieldsFormatsAndLinks() {
		CheckInLocation store = new CheckInLocation();
		store.setBrandName("Shear Studio");
		store.setName("North Beach");
		store.setStreet("1400 Grant Ave");
		store.setCity("San Francisco");
		store.setState("CA");
		store.setZipCode("94133");
		store.setProximity("1.9 mi");
		store.setNumber("5");
		// "<field>" inserts a field and "<>" inserts nothing. "<field,format>" runs the format on
		// the value, so 5 with "%s%%" gives "5%", and with street2 unset the whole "(%s)" piece is
		// dropped. "<address>" spans two lines. "<!a!url!text!>" shows the text, with fields
		// filled inside the url as well.
		Spanned text = MessageTemplate.parse("<brandName> <name><> #<number,%s%%><street2,(%s)>\n<address>"
				+ " <!a!http://example.com/<number>!Map <name>!> <!a!tel:1!Call!>").render(store);
		assertEquals("Shear Studio North Beach #5%\n1400 Grant Ave\nSan Francisco, CA 94133 Map North Beach Call",
				text.toString());
		URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		// Only the http link becomes a URLSpan, with <number> filled in; the tel link leaves just
		// its text "Call".
		assertEquals(1, links.length);
		assertEquals("http://example.com/5", links[0].getURL());
	}

	@Test
	public void lruSetKeepsTheNewestItems() {
		LruSet<String> set = new LruSet<>(2);
		assertTrue(set.add("a"));
		assertTrue(set.add("b"));
		// Capacity 2. Re-adding "a" while "b" is newest returns true and makes "a" newest, and
		// adding "a" again at once returns false. Adding "c" then evicts "b", the least recent
		// item, leaving "a" and "c" from oldest to newest.
		assertTrue(set.add("a"));
		assertFalse(set.add("a"));
		assertTrue(set.add("c"));
		assertEquals(Arrays.asList("a", "c"), Arrays.asList(set.toArray()));
	}

	@Test
	public void dayHoursFallOnTheNextDateOfTheirWeekday() throws Exception {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		for (int day = 1; day <= 7; day++) {
			DayHours hours = new DayHours("09:30:00.000", "18:00:00.000", day);
			Calendar open = Calendar.getInstance();
			open.setTime(hours.getOpenTime());
			// Day d falls on Calendar weekday d % 7 + 1, so day 7 is Sunday (1) and day 1 is
			// Monday (2), always strictly after today's midnight and less than seven days ahead.
			assertEquals(day % 7 + 1, open.get(Calendar.DAY_OF_WEEK));
			assertEquals(9, open.get(Calendar.HOUR_OF_DAY));
			assertEquals(30, open.get(Calendar.MINUTE));
			long ahead = hours.getOpenTime().getTime() - today.getTimeInMillis();
			assertTrue(ahead > 0 && ahead < 7 * 86400000L);
			assertFalse(hours.isOpenAllDay());
			assertEquals(day, DayHours.previousDayOfWeek(DayHours.nextDayOfWeek(day)));
		}
		assertEquals(1, DayHours.nextDayOfWeek(7));
		// Equal open and close times mean open all day.
		assertTrue(new DayHours("10:00:00.000", "10:00:00.000", 7).isOpenAllDay());
	}
}
