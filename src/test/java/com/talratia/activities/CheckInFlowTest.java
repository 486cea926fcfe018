/*
 * Walks the check-in screens as a user would against the running server: the form, the employee,
 * service and appointment steps, the confirmation and the cancelled screen. A test reaches a store
 * through open, which parses /stores as the locator does and starts the form, or through the map
 * with tapStore. It then fills fields by position, presses the gated button and follows the
 * activity the app starts. Other guests are added or voided with a separate ServerService, so the
 * app's polled waits change between checks. Every store is open all day, so only the closing-soon
 * test depends on the clock.
 */
package com.talratia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.a.a.a.e.b.i;
import com.talratia.AppTestSupport;
import com.talratia.NCIApp;
import com.talratia.checkin.Branding;
import com.talratia.checkin.CheckInLocation;
import com.talratia.checkin.LocationParser;
import com.talratia.henryday.R;
import com.talratia.server.ServerService;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The check-in jobs, run as a user runs them against the server stand-in. */
public class CheckInFlowTest extends AppTestSupport {
	/** Every store open all day, so no job depends on the clock. */
	@Override
	protected JSONObject data() throws Exception {
		// Indexes 0 through 5 must exist, each with seven days of hours, or every test fails in
		// setup.
		JSONObject data = super.data();
		for (int s = 0; s < 6; s++) {
			hours(data.getJSONArray("stores").getJSONObject(s), "23:59:59.999");
		}
		return data;
	}

	private static void hours(JSONObject store, String close) throws Exception {
		for (int d = 0; d < 7; d++) {
			// Both times are set on every day, so the store is open whichever day is looked up.
			store.getJSONArray("hours").getJSONObject(d).put("openTime", "00:00:00.000").put("closeTime", close);
		}
	}

	/** The store as the locator has it: parsed from the server's /stores answer. */
	static CheckInLocation store(long id) throws Exception {
		AtomicReference<JSONArray> answer = new AtomicReference<>();
		// The point, tz 0 and "Salon" match the locator's query. The callback runs on a pool
		// thread, so the AtomicReference carries the answer back, and an error leaves it null
		// until waitUntil times out.
		new ServerService(ServerService.baseUrlOverride).getNearbyStores(new i(37.7749, -122.4194), 0, "Salon", r -> answer.set(r.getValue()), null);
		waitUntil("the stores", () -> answer.get() != null);
		for (CheckInLocation store : new LocationParser().parseLocations(answer.get())) {
			if (store.getLocationId() == id) {
				return store;
			}
		}
		throw new AssertionError("no store " + id);
	}

	/** Opens the form the way the locator does. */
	CheckIn open(long id) throws Exception {
		app.setSelectedStore(store(id));
		CheckIn checkIn = start(CheckIn.class);
		// Returns only once the selected store reports services, so each test starts from a loaded
		// form.
		waitUntil("the services", () -> app.getSelectedStore().hasServices());
		return checkIn;
	}

	static List<EditText> fields(View view, List<EditText> found) {
		// Searched depth first in layout order, so positions follow the order the fields show; an
		// EditText's own children are not searched.
		if (view instanceof EditText) {
			found.add((EditText) view);
		} else if (view instanceof ViewGroup) {
			for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
				fields(((ViewGroup) view).getChildAt(c), found);
			}
		}
		return found;
	}

	static void fill(Activity form, String... values) {
		List<EditText> edits = fields(form.findViewById(R.id.checkin_field_container), new ArrayList<EditText>());
		for (int f = 0; f < values.length; f++) {
			// null skips a position and keeps its text: fill(form, null, null, "555-0100") changes
			// only the third field. More values than fields throw.
			if (values[f] != null) {
				edits.get(f).setText(values[f]);
			}
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static Button button(Activity step) {
		return (Button) step.findViewById(R.id.checkin_button);
	}

	/** Presses the enabled check-in button; a closing-soon question (half an hour a day) is answered yes. */
	static void press(Activity step) {
		assertTrue(button(step).isEnabled());
		button(step).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is itself an AlertDialog, so it is excluded, and isShowing skips a dialog
		// left over from an earlier press.
		if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static View row(Activity list, int listId, int position) {
		ListView view = (ListView) list.findViewById(listId);
		// This is a fresh row from the adapter, so performClick on it reaches only listeners the
		// adapter set on the row, not the ListView's item click listener.
		return view.getAdapter().getView(position, null, view);
	}

	static String rowText(Activity list, int listId, int position) {
		View row = row(list, listId, position);
		// Joins the name and the wait with a space, as in "Next Available 30-45 mins".
		return ((TextView) row.findViewById(R.id.empname)).getText() + " " + ((TextView) row.findViewById(R.id.empwait)).getText();
	}

	<T extends Activity> T await(Activity from, Class<T> next) throws Exception {
		// peek leaves the intent for startNext to take. A toast also ends the wait, and assertNull
		// then fails showing the toast's text.
		waitUntil(next.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
		assertNull(ShadowToast.getTextOfLatestToast());
		return startNext(from, next);
	}

	/** Another guest checks in on the server; returns the server's answer. */
	static JSONObject otherGuest(long store, long product) throws Exception {
		AtomicReference<JSONObject> answer = new AtomicReference<>();
		// A PUT for one product under a fixed name. A failed answer has a null value, so an error
		// shows up as a timeout.
		new ServerService(ServerService.baseUrlOverride).updateInvoice(store, new JSONObject().put("name", "Bo").put("products", new JSONArray().put(product)), r -> answer.set(r.getValue()));
		waitUntil("the other check-in", () -> answer.get() != null);
		return answer.get();
	}

	static void voidOnServer(long invoice) throws Exception {
		AtomicReference<Object> answer = new AtomicReference<>();
		// The whole Result is kept, so the wait ends on a failed void as well as a successful one.
		new ServerService(ServerService.baseUrlOverride).voidInvoice(invoice, new HashMap<String, Object>(), r -> answer.set(r));
		waitUntil("the void", () -> answer.get() != null);
	}

	/** Lets the 30 s poll run and its answer arrive. */
	static void poll(String what, BooleanSupplier answered) throws Exception {
		// Thirty virtual seconds fire one 30 s poll, and waitUntil then lets its answer land.
		idleFor(30);
		waitUntil(what, answered);
	}

	CheckInConfirmation checkedInAt106() throws Exception {
		CheckIn form = open(106);
		fill(form, "Ann Lee");
		press(form);
		return await(form, CheckInConfirmation.class);
	}

	/** Starts the locator and taps the store's marker once it shows. */
	LocatorActivity tapStore(long id) throws Exception {
		LocatorActivity locator = start(LocatorActivity.class);
		StoreMapFragment map = (StoreMapFragment) locator.getFragmentManager().findFragmentById(R.id.map);
		waitUntil("the stores", () -> map.getMarker(id) != null);
		tapMarker(map, id);
		return locator;
	}

	/** The confirmation with Cancel, as the locator opens it for the guest's own store. */
	CheckInConfirmation ownStore() {
		// Built straight from an intent with CancelMode true, without going through the locator.
		return Robolectric.buildActivity(CheckInConfirmation.class, new Intent(app, CheckInConfirmation.class).putExtra("CancelMode", true)).setup().get();
	}

	static String labels(View view) {
		// A label stops the descent and adds its text and a bar, so store 106 gives "Name|Phone|".
		if (view.getId() == R.id.field_tag_label) {
			return ((TextView) view).getText() + "|";
		}
		String labels = "";
		for (int c = 0; view instanceof ViewGroup && c < ((ViewGroup) view).getChildCount(); c++) {
			labels += labels(((ViewGroup) view).getChildAt(c));
		}
		return labels;
	}

	static String labels(CheckIn form) {
		return labels(form.findViewById(R.id.checkin_field_container));
	}

	@Test
	public void formFieldsFollowTheStoreAndTheBrand() throws Exception {
		assertEquals("Name|Phone|", labels(open(106)));
		// Store 102 adds a birthdate field, and store 103 a how-did-you-hear field, after separate
		// first and last names.
		assertEquals("First name|Last name|Phone|Birthdate|", labels(open(102)));
		assertEquals("First name|Last name|Phone|How did you hear about us?|", labels(open(103)));

		// The new branding wraps the previous instance, and its category turns the form into a
		// wait list.
		Branding.instance = new Branding(new JSONObject("{\"category\": \"Gamma-Dynacare\"}"), Branding.instance);
		CheckIn waitList = open(106);
		assertEquals(app.getString(R.string.Your_name_will_be_added_to_the_wait_list) + "|First name|Last initial|# Guests|Phone (last 4 digits)|", labels(waitList));
		TextView guests = waitList.findViewById(R.id.field_tag_value);
		assertEquals("1", guests.getText().toString());
		for (int tap = 0; tap < 5; tap++) {
			waitList.findViewById(R.id.field_tag_plus).performClick();
		}
		waitList.findViewById(R.id.field_tag_minus).performClick();
		// From 1, five plus taps and one minus end at 4, so the count stopped at 5.
		assertEquals("4", guests.getText().toString());
		fill(waitList, "Ann", "L", "12");
		// Two digits where the last four are asked keep the button off; four digits, below, turn
		// it on.
		assertFalse(button(waitList).isEnabled());
		fill(waitList, null, null, "1234");
		press(waitList);
		await(waitList, CheckInConfirmation.class);
		assertEquals(4, app.getGuestForm().getExtras().get("numberOfCustomers"));
	}

	@Test
	public void formGatesTheButtonAndKeepsItsValuesAcrossRecreation() throws Exception {
		app.setSelectedStore(store(102));
		ActivityController<CheckIn> controller = Robolectric.buildActivity(CheckIn.class).setup();
		waitUntil("the services", () -> app.getSelectedStore().hasServices());
		CheckIn form = controller.get();
		// Six phone digits keep the button off; "555-0100" has seven, a partial number this form
		// accepts.
		fill(form, "Ann", "Lee", "555010", "Jan 05 1990");
		assertFalse(button(form).isEnabled());
		fill(form, null, null, "555-0100");
		assertTrue(button(form).isEnabled());
		// A birthdate in the far future turns the button off again.
		fill(form, null, null, null, "Jan 05 2990");
		assertFalse(button(form).isEnabled());
		fill(form, null, null, null, "Jan 05 1990");
		assertTrue(button(form).isEnabled());

		// recreate destroys and rebuilds the activity, and the field values and the button state
		// must survive it.
		controller.recreate();
		List<EditText> kept = fields(controller.get().findViewById(R.id.checkin_field_container), new ArrayList<EditText>());
		assertEquals("Ann Lee 555-0100 Jan 05 1990", kept.get(0).getText() + " " + kept.get(1).getText() + " " + kept.get(2).getText() + " " + kept.get(3).getText());
		assertTrue(button(controller.get()).isEnabled());
	}

	@Test
	public void formPollsTheWaitAndAsksBeforeAStoreClosingSoon() throws Exception {
		LocalTime now = LocalTime.now();
		// Closes in ten minutes. After 23:49, adding ten minutes would wrap past midnight to
		// before opening, for example 23:55 to 00:05, so the last moment of the day is used
		// instead.
		String close = (now.isAfter(LocalTime.of(23, 49)) ? LocalTime.MAX : now.plusMinutes(10)).format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"));
		// Index 5 is the store opened below as 106.
		hours(storeData.getJSONArray("stores").getJSONObject(5), close);
		CheckIn form = open(106);
		assertEquals("Estimated wait time: 0 Min", text(form, R.id.wait_estwaittime) + " " + text(form, R.id.wait_estwaitmin));
		// One guest ahead for product 561 raises the polled wait from 0 to 20 minutes.
		otherGuest(106, 561);
		poll("the new wait", () -> text(form, R.id.wait_estwaitmin).equals("20 Min"));

		fill(form, "Ann Lee");
		button(form).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Salon Closing Soon", shadowOf(question).getTitle().toString());
		assertTrue(shadowOf(question).getMessage().toString().startsWith("This salon closes at "));
		// Answering no must send nothing, so no progress dialog follows.
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		button(form).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("20 Min", text(await(form, CheckInConfirmation.class), R.id.wait_estwaitmin));
	}

	@Test
	public void walkInFromTheMapIsSentConfirmedSavedAndRestored() throws Exception {
		// Adding a guest first makes the form open on a 20-minute wait.
		otherGuest(106, 561);
		CheckIn form = startNext(tapStore(106), CheckIn.class);
		waitUntil("the services", () -> app.getSelectedStore().hasServices());
		assertEquals("Your Information|Check In", text(form, R.id.step_label) + "|" + button(form).getText());
		assertEquals("20 Min", text(form, R.id.wait_estwaitmin));
		fill(form, "Ann Lee", "(415) 555-0100");
		press(form);

		CheckInConfirmation confirmation = await(form, CheckInConfirmation.class);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals("You are checked in at Shear Studio Civic Center.\n1 Dr Carlton B Goodlett Pl\nSan Francisco, CA 94102", text(confirmation, R.id.confirmation_template));
		assertEquals("20 Min", text(confirmation, R.id.wait_estwaitmin));
		JSONObject sent = app.buildRequestJson();
		assertEquals("Ann Lee (415) 555-0100 [561]", sent.get("name") + " " + sent.get("phone") + " " + sent.get("products"));

		// A second NCIApp on the same base context reads the saved check-in as a restart would;
		// attachBaseContext is protected, hence the reflection.
		NCIApp next = new NCIApp();
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, next, "attachBaseContext", ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
		next.initialize(null);
		assertTrue(next.getGuestForm().isStore(106));
		assertEquals(app.getGuestForm().getCustomerId(), next.getGuestForm().getCustomerId());
		assertEquals("Ann Lee", next.getGuestForm().getExtras().get("name"));
		assertEquals(app.getSelectedStore().getLocation(), next.getGuestStoreLatlng());
	}

	@Test
	public void employeeThenServicesFilteredSingleSelectAndSent() throws Exception {
		// Store 101 has employees, so the flow takes three steps, and the guest ahead gives the
		// listed waits.
		otherGuest(101, 501);
		CheckIn form = open(101);
		fill(form, "Ann Lee");
		waitUntil("the employees and their waits", () -> app.getSelectedStore().hasEmployees() && app.getSelectedStore().hasAllEmployeeWaits());
		assertEquals(-1, app.getSelectedStore().getWaitMinutes(1102));
		assertEquals("Step 1 of 3 - Your Information", text(form, R.id.step_label));
		press(form);
		SelectEmployee employees = startNext(form, SelectEmployee.class);
		waitUntil("the employee waits", () -> rowText(employees, R.id.selectemployeelistview, 2).endsWith("mins"));
		assertEquals("Next Available 30-45 mins", rowText(employees, R.id.selectemployeelistview, 0));
		assertEquals("Lee Chen N/A", rowText(employees, R.id.selectemployeelistview, 1));
		assertEquals("Maria Lopez 30-45 mins", rowText(employees, R.id.selectemployeelistview, 2));
		assertEquals("Step 2 of 3 - Choose a Provider", text(employees, R.id.step_label));
		assertFalse(button(employees).isEnabled());

		// When the server refuses the pairing, the step stays open and can be pressed again.
		row(employees, R.id.selectemployeelistview, 1).performClick();
		press(employees);
		SelectService services = startNext(employees, SelectService.class);
		assertEquals(2, ((ListView) services.findViewById(R.id.selectservicelistview)).getCount());
		row(services, R.id.selectservicelistview, 0).performClick();
		press(services);
		waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("That employee is not available for these services.", ShadowToast.getTextOfLatestToast());
		assertTrue(button(services).isEnabled());
		// Reset so the next await does not see this toast.
		ShadowToast.reset();
		// Finishing returns to the employee step, which starts a new service step below.
		services.finish();

		row(employees, R.id.selectemployeelistview, 2).performClick();
		press(employees);
		services = startNext(employees, SelectService.class);
		assertEquals(3, ((ListView) services.findViewById(R.id.selectservicelistview)).getCount());
		assertEquals("Step 3 of 3 - Choose a Service", text(services, R.id.step_label));
		assertEquals("30 Min", text(services, R.id.wait_estwaitmin));
		assertEquals("Finish Check-In", button(services).getText().toString());
		// Two rows are tapped but only one product is sent, because without multiselect branding a
		// tap replaces the earlier choice.
		row(services, R.id.selectservicelistview, 1).performClick();
		row(services, R.id.selectservicelistview, 2).performClick();
		press(services);
		await(services, CheckInConfirmation.class);
		assertEquals("Maria Lopez", app.getGuestForm().getEmployeeName());
		assertEquals("[502]", app.buildRequestJson().get("products").toString());
	}

	@Test
	public void brandingThatAllowsSeveralServicesSendsThemAll() throws Exception {
		app.initialize(null);
		Branding.instance = new Branding(new JSONObject("{\"category\": \"Salon\", \"branding\": {\"servicemultiselect\": \"true\"}}"), Branding.instance);
		// Store 103 has no employee step, so services are step 2 of 2.
		CheckIn form = open(103);
		fill(form, "Ann", "Lee");
		press(form);
		SelectService services = startNext(form, SelectService.class);
		assertEquals("Step 2 of 2 - Choose a Service", text(services, R.id.step_label));
		row(services, R.id.selectservicelistview, 0).performClick();
		row(services, R.id.selectservicelistview, 1).performClick();
		press(services);
		await(services, CheckInConfirmation.class);
		assertEquals(2, app.buildRequestJson().getJSONArray("products").length());
		assertFalse(app.buildRequestJson().has("requestedEmployee"));
	}

	@Test
	public void appointmentTimesAreFetchedListedAndTheChosenOneBooked() throws Exception {
		// Store 104 books appointments: the form shows an appointment time instead of a wait, and
		// a fourth step lists the times.
		CheckIn form = open(104);
		fill(form, "Ann Lee");
		waitUntil("the employees", () -> app.getSelectedStore().hasEmployees());
		assertTrue(text(form, R.id.wait_estwaittime).startsWith("Appointment time"));
		press(form);
		SelectEmployee employees = startNext(form, SelectEmployee.class);
		assertTrue(rowText(employees, R.id.selectemployeelistview, 2).matches("Grace Kim \\d+:\\d\\d [AP]M"));
		row(employees, R.id.selectemployeelistview, 3).performClick();
		press(employees);
		SelectService services = startNext(employees, SelectService.class);
		assertEquals("Step 3 of 4 - Choose a Service|Continue Check-In", text(services, R.id.step_label) + "|" + button(services).getText());
		row(services, R.id.selectservicelistview, 0).performClick();
		press(services);
		// A progress dialog stays up while the times are fetched.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		SelectAppointment times = await(services, SelectAppointment.class);
		assertEquals("Step 4 of 4 - Choose a Time|Finish Check-In", text(times, R.id.step_label) + "|" + button(times).getText());
		assertTrue(rowText(times, R.id.selectappointmentlistview, 1).startsWith("Tomas Ruiz "));
		String chosen = ((ListView) times.findViewById(R.id.selectappointmentlistview)).getItemAtPosition(1).toString();
		row(times, R.id.selectappointmentlistview, 1).performClick();
		// Pausing and resuming must keep the chosen time.
		times.onPause();
		times.onResume();
		press(times);
		CheckInConfirmation confirmation = await(times, CheckInConfirmation.class);
		// The confirmation shows the chosen time where a wait would be.
		assertEquals(chosen, text(confirmation, R.id.wait_estwaitmin));
		assertTrue(text(confirmation, R.id.confirmation_template).startsWith("Your appointment at Shear Studio Noe Valley is booked."));
		assertEquals("Tomas Ruiz", app.getGuestForm().getEmployeeName());
	}

	@Test
	public void fetchingTimesCanBeCancelledAndNoneAvailableIsSaid() throws Exception {
		CheckIn form = open(104);
		fill(form, "Ann Lee");
		waitUntil("the employees", () -> app.getSelectedStore().hasEmployees());
		press(form);
		SelectEmployee employees = startNext(form, SelectEmployee.class);
		row(employees, R.id.selectemployeelistview, 1).performClick();
		press(employees);
		SelectService services = startNext(employees, SelectService.class);
		row(services, R.id.selectservicelistview, 0).performClick();
		// Holding the server's monitor keeps any server code that locks the same object from
		// running, so the cancel lands before the times can arrive.
		synchronized (server) {
			press(services);
			assertFalse(button(services).isEnabled());
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitUntil("the aborted request", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Your request could not be completed.", ShadowToast.getTextOfLatestToast());
		assertTrue(button(services).isEnabled());

		ShadowToast.reset();
		// Pressed again, the request completes, and this choice has no free times.
		press(services);
		waitUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("No appointments available", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(services).peekNextStartedActivity());
	}

	@Test
	public void confirmationPollsTheWaitAndCancelVoidsTheInvoice() throws Exception {
		// The guest ahead's invoice id sits at objectId.idSnapshot.id in the PUT answer.
		long ahead = otherGuest(106, 561).getJSONObject("objectId").getJSONObject("idSnapshot").getLong("id");
		// button1 is Done; the locator then reopens the confirmation for the guest's own store.
		checkedInAt106().findViewById(R.id.button1).performClick();
		CheckInConfirmation confirmation = startNext(tapStore(106), CheckInConfirmation.class);
		assertEquals("20 Min", text(confirmation, R.id.wait_estwaitmin));
		// Voiding the guest ahead brings the next poll down to 0 minutes.
		voidOnServer(ahead);
		poll("the new wait", () -> text(confirmation, R.id.wait_estwaitmin).equals("0 Min"));

		confirmation.findViewById(R.id.button2).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to cancel your check-in at Shear Studio Civic Center?", shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Cancelled cancelled = await(confirmation, Cancelled.class);
		// The confirmation sets result code 2 on a cancel.
		assertEquals(2, shadowOf(confirmation).getResultCode());
		assertFalse(app.getGuestForm().isComplete());
		assertEquals("Civic Center", text(cancelled, R.id.cancelled_title));
		assertEquals("Your check-in at Shear Studio Civic Center has been cancelled.\nCall (415) 555-0176 with any questions.", text(cancelled, R.id.cancelled_template));
		// A new guest waits 0 minutes and not 20, so the cancelled check-in was voided on the
		// server too.
		assertEquals(0, otherGuest(106, 561).getInt("estimatedWaitMinutes"));
	}

	@Test
	public void doneReturnsAndAnInvoiceGoneFromTheServerCountsAsCancelled() throws Exception {
		CheckInConfirmation polling = checkedInAt106();
		// Opened right after checking in, the confirmation has no Cancel button.
		assertEquals(View.GONE, polling.findViewById(R.id.button2).getVisibility());
		voidOnServer(app.getGuestForm().getCustomerId());
		// The next poll finds the invoice gone and finishes the screen with result 2, as a cancel
		// does.
		poll("the 404", polling::isFinishing);
		assertEquals(2, shadowOf(polling).getResultCode());
		assertFalse(app.getGuestForm().isComplete());

		CheckInConfirmation done = checkedInAt106();
		done.findViewById(R.id.button1).performClick();
		assertTrue(done.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
		assertTrue(app.getGuestForm().isComplete());

		CheckInConfirmation cancelling = ownStore();
		// Even though the invoice was voided first, the cancel still ends on the cancelled screen.
		voidOnServer(app.getGuestForm().getCustomerId());
		cancelling.findViewById(R.id.button2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(cancelling, Cancelled.class);
		assertFalse(app.getGuestForm().isComplete());
	}
}
