/*
 * Checks the check-in form's rules under Robolectric. It covers how each custom field type, built
 * from a store's field JSON, validates and cleans what is typed, and how half and full width cells
 * are laid into table rows. It also covers how the step label and button text count the extra
 * steps a store turns on, how the services fetch retries and then polls, and how a MergeableList
 * of employees merges a new list. The tests share the app, server and start/idle helpers from
 * AppTestSupport.
 */
package com.talratia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.talratia.AppTestSupport;
import com.talratia.checkin.CheckInLocation;
import com.talratia.checkin.Customer;
import com.talratia.checkin.FormField;
import com.talratia.checkin.FormField.FieldWidth;
import com.talratia.henryday.R;
import com.talratia.server.ServerService;
import com.mellania.android.shared.util.MergeableList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import checkinserver.CheckInServer;

import org.json.JSONArray;
import org.junit.Test;

/** The rules the check-in jobs rest on. */
public class CheckInRulesTest extends AppTestSupport {

	/**
	 * Types text into the field's EditText and returns the field's own verdict, so each check runs
	 * against input as a user would enter it.
	 */
	private static boolean valid(CheckIn.FieldViewHolder field, String text) {
		field.getEditText().setText(text);
		return field.isValid();
	}

	@Test
	public void eachFieldTypeValidatesItsOwnWay() throws Exception {
		CheckInLocation store = new CheckInLocation();
		store.setUseCustomFields(true);
		// The asserts below reach the fields as f.get(0) to f.get(5) in this displayOrder. The
		// last field gives an explicit null label and placeholder, checked further down.
		store.setFormFieldsJson(new JSONArray("["
				+ "{displayOrder: 1, displayType: 0, name: 'name', formField: {type: 'name', required: true, minLength: 1, maxLength: 35}},"
				+ "{displayOrder: 2, displayType: 0, name: 'phone', formField: {type: 'phone', minLength: 7, maxLength: 10}},"
				+ "{displayOrder: 3, displayType: 0, name: 'birthDate', formField: {type: 'date', required: true, minValue: '1899-01-01', maxValue: 'P-216M'}},"
				+ "{displayOrder: 4, displayType: 0, name: 'guests', formField: {type: 'number', minValue: '1', maxValue: '5'}},"
				+ "{displayOrder: 5, displayType: 0, name: 'pin', formField: {type: 'digits', required: true, minLength: 4, maxLength: 4}},"
				+ "{displayOrder: 6, displayType: 0, name: 'note', formField: {type: 'text', required: true, minLength: 3, label: null, placeholder: null}}]"));
		CheckIn.FormLayoutBuilder builder = new CheckIn.FormLayoutBuilder(new TableLayout(app));
		List<CheckIn.FieldViewHolder> f = new ArrayList<>();
		for (FormField field : store.getFormFields("Salon")) {
			// Each field gets its own view id: 101 for the first, 102 for the next, because
			// f.size() grows by one per pass.
			f.add(builder.createField(field, 101 + f.size()));
		}

		// The name field is required, so empty fails. Punctuation does not fail it but is stripped
		// from the value, so "Ann-Marie!" reads back as "AnnMarie".
		assertFalse(valid(f.get(0), ""));
		assertTrue(valid(f.get(0), "Ann-Marie!"));
		assertEquals("AnnMarie", f.get(0).getValue());

		// Phone is optional, so empty passes, and its length counts digits only. "555-0100" has 7
		// and "(415) 555-0100" has 10, both in range; "555-010" has 6 and "415-555-01000" has 11.
		assertTrue(valid(f.get(1), ""));
		assertTrue(valid(f.get(1), "555-0100"));
		assertTrue(valid(f.get(1), "(415) 555-0100"));
		assertFalse(valid(f.get(1), "555-010"));
		assertFalse(valid(f.get(1), "415-555-01000"));

		// The too-recent date is computed at run time, so the check holds whatever day the test
		// runs. Dates are typed as "MMM dd yyyy" and come back formatted as yyyy-MM-dd.
		Calendar tenYearsAgo = Calendar.getInstance();
		tenYearsAgo.add(Calendar.YEAR, -10);
		assertTrue(valid(f.get(2), "Jan 05 1990"));
		assertEquals("1990-01-05", f.get(2).getFormattedValue());
		assertFalse(valid(f.get(2), new SimpleDateFormat("MMM dd yyyy", Locale.getDefault()).format(tenYearsAgo.getTime())));
		// 1890 falls before the minValue of 1899-01-01, and "Jan 1990" lacks the day, so both are
		// rejected.
		assertFalse(valid(f.get(2), "Jan 05 1890"));
		assertFalse(valid(f.get(2), "Jan 1990"));

		// The number field clamps to its range of 1 to 5 instead of refusing: 0 becomes 1, 9
		// becomes 5, and the clamped value counts as valid.
		f.get(3).setValue(0);
		assertEquals(1, f.get(3).getValue());
		f.get(3).setValue(9);
		assertEquals(5, f.get(3).getValue());
		assertTrue(f.get(3).isValid());

		// Non-digits are dropped from the value, so "12a4" keeps "124", three digits against the
		// fixed length of 4, and fails.
		assertFalse(valid(f.get(4), "12a4"));
		assertEquals("124", f.get(4).getValue());
		assertTrue(valid(f.get(4), "1234"));

		// Null label and placeholder give an empty label and no hint. minLength 3 then rejects
		// "ab" and accepts "abc".
		assertEquals("", f.get(5).getLabel().getText().toString());
		assertNull(f.get(5).getEditText().getHint());
		assertFalse(valid(f.get(5), "ab"));
		assertTrue(valid(f.get(5), "abc"));
	}

	/** Cells per row, a digit a row. */
	private String rows(FieldWidth... widths) {
		TableLayout table = new TableLayout(app);
		CheckIn.FormLayoutBuilder builder = new CheckIn.FormLayoutBuilder(table);
		for (FieldWidth width : widths) {
			builder.addCell(width);
		}
		// endRow closes the last row, so a trailing odd cell is padded and counted like the
		// others.
		builder.endRow();
		String rows = "";
		for (int r = 0; r < table.getChildCount(); r++) {
			// Appends each row's cell count, so rows of 2 and then 1 cell give "21".
			rows += ((TableRow) table.getChildAt(r)).getChildCount();
		}
		return rows;
	}

	@Test
	public void halfFieldsPairUpAndOddOnesGetAFiller() {
		// HALF with JOIN_LEFT or with BREAK_HALF shares one row. A HALF before a FULL, or a lone
		// BREAK_HALF or HALF, is padded to 2 cells. FULL always stands alone in a row of 1, so
		// three HALFs and a FULL give "221".
		assertEquals("2", rows(FieldWidth.HALF, FieldWidth.JOIN_LEFT));
		assertEquals("21", rows(FieldWidth.HALF, FieldWidth.FULL));
		assertEquals("12", rows(FieldWidth.FULL, FieldWidth.JOIN_RIGHT));
		assertEquals("2", rows(FieldWidth.HALF, FieldWidth.BREAK_HALF));
		assertEquals("22", rows(FieldWidth.BREAK_HALF, FieldWidth.HALF));
		assertEquals("221", rows(FieldWidth.HALF, FieldWidth.HALF, FieldWidth.HALF, FieldWidth.FULL));
	}

	private static String steps(CheckIn form) {
		// refreshViews must run after the store flags change, because the label and button text
		// are read from the views.
		form.refreshViews();
		return CheckInFlowTest.text(form, R.id.step_label) + "|" + CheckInFlowTest.button(form).getText();
	}

	@Test
	public void stepsCountEmployeeServiceAndAppointmentChoices() throws Exception {
		app.setSelectedStore(CheckInFlowTest.store(106));
		CheckIn form = start(CheckIn.class);
		CheckInLocation store = app.getSelectedStore();
		// With no extra steps the label carries no count and the button reads Check In.
		// Appointments make it 1 of 2; adding employee choice makes 1 of 4; employee choice alone
		// makes 1 of 3, so choosing an employee adds two steps.
		assertEquals("Your Information|Check In", steps(form));
		store.setAppointmentBased(true);
		assertEquals("Step 1 of 2 - Your Information|Continue Check-In", steps(form));
		store.setChooseEmployee(true);
		assertEquals("Step 1 of 4 - Your Information|Continue Check-In", steps(form));
		store.setAppointmentBased(false);
		assertEquals("Step 1 of 3 - Your Information|Continue Check-In", steps(form));
	}

	@Test
	public void failedFetchIsRetriedIn5sAndLoadedDataIsPolledEvery30s() throws Exception {
		app.setSelectedStore(CheckInFlowTest.store(106));
		// Stopping the server before the form starts makes its first services fetch fail.
		server.stop();
		CheckIn form = start(CheckIn.class);
		waitUntil("the retry", form.servicesTask::isRunning);
		assertEquals(-1, form.servicesTask.nextDelay(-1));
		server = new CheckInServer(data());
		// start(0) binds the fresh server to a free port, and the base URL is pointed at it so the
		// retry can succeed.
		ServerService.baseUrlOverride = "http://localhost:" + server.start(0) + "/rest";
		// After 4 seconds of idle time, plus a real pause for the network thread, no services have
		// loaded, so no retry has run before the fifth second.
		idleFor(4);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.getSelectedStore().hasServices());
		idleFor(1);
		waitUntil("the retried fetch", () -> app.getSelectedStore().hasServices());

		// Once loaded, the next poll is 30000 ms away. After 12 idle seconds, 18000 remain (30000
		// minus 12000), and a shorter requested 5000 is returned over the 18000 left.
		assertEquals(30000, form.servicesTask.nextDelay(-1));
		idleFor(12);
		assertEquals(18000, form.servicesTask.nextDelay(-1));
		assertEquals(5000, form.servicesTask.nextDelay(5000));
	}

	private static Customer employee(long id, String first, String last, Long... products) {
		Customer employee = new Customer(id, first, last);
		// The varargs product ids become the employee's product list.
		employee.setProductIds(Arrays.asList(products));
		return employee;
	}

	@Test
	public void mergeKeepsUpdatesAddsDropsAndSorts() {
		MergeableList<Customer> list = new MergeableList<>();
		Customer ann = employee(1, "Ann", "Zed", 501L);
		Customer bob = employee(2, "Bob", "Young", 501L);
		// The first merge reports a change and orders by last name here: Bob Young before Ann Zed.
		assertTrue(list.merge(Arrays.asList(ann, bob)));
		assertEquals(Arrays.asList(bob, ann), list);
		// Merging copies with the same ids, names and products reports no change.
		assertFalse(list.merge(Arrays.asList(employee(1, "Ann", "Zed", 501L), employee(2, "Bob", "Young", 501L))));

		// This merge gives Ann new products, adds Cy and drops Bob, who is absent from the new
		// list; Cy Abe then sorts first.
		assertTrue(list.merge(Arrays.asList(employee(1, "Ann", "Zed", 502L), employee(3, "Cy", "Abe", 501L))));
		assertEquals("[Cy Abe, Ann Zed]", list.toString());
		// The existing Ann object stays in the list and takes the new product ids, rather than
		// being swapped for the incoming copy.
		assertSame(ann, list.get(1));
		assertEquals(Arrays.asList(502L), ann.getProductIds());
	}
}
