package com.talratia.checkin;

import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.mellania.android.shared.util.Action;
import com.mellania.android.shared.util.MergeableList;
import com.mellania.android.shared.util.Predicate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds one location's details, services, employees and employee waits. Every listener list
 * runs in registration order, on the thread that calls the matching setter.
 */
public class CheckInLocation implements Predicate<CheckInLocation> {

	/** Uptime at which the employee waits were last set. */
	private long employeeWaitsUpdateTime;
	private long waitTimeUpdateTime;
	private long servicesUpdateTime;
	private long employeesUpdateTime;
	
	private final MergeableList<ServiceItem> services = new MergeableList<ServiceItem>(0);
	private final MergeableList<Customer> employees = new MergeableList<Customer>(0);
	
	private final List<Action> serviceListeners = new ArrayList<Action>(1);
	private final List<Action> employeeListeners = new ArrayList<Action>(1);
	private final List<Action> waitListeners = new ArrayList<Action>(1);
	private final List<Action> locationListeners = new ArrayList<Action>(1);
	
	private com.a.a.a.e.b.i location;
	private String brandName;

	private boolean useCustomFields;
	private JSONArray formFieldsJson;
	private List<FormField> formFields;
	
	private String proximity;
	private String name;
	private String number;
	private String street;
	private String street2;
	private String city;
	private String state;
	private String zipCode;
	private String phone;
	private boolean chooseEmployee;
	private long locationId;
	private int currentEstimatedWaitTime;
	private SparseArray<DayHours> hours;
	
	private boolean appointmentBased;
	private boolean collectBirthDate;
	private boolean beforeOpenSameDay;
	private boolean checkInBeforeOpenAllowed;
	private boolean checkInAllowedNow;
	private boolean shouldEncryptCustomers;
	private Date nextAppointmentTime;

	/**
	 * The brand match wins over the birth-date flag. brand must not be null.
	 */
	private List<FormField> defaultFormFields(String brand) {
		List<FormField> ret;
		if(brand.equals("Gamma-Dynacare")) {
			ret = FormField.getWaitListFields();
		} else if(getCollectBirthDate()) {
			ret = FormField.getStandardFields();
		} else {
			ret = FormField.getDefaultFields();
		}
		return ret;
	}

	/** Wait minutes keyed by employee id. */
	private android.support.a.g.e<Integer> waitsByEmployeeId;
	
	public boolean getAppointmentBased() {
		return appointmentBased;
	}
	
	public boolean getCollectBirthDate() {
		return collectBirthDate;
	}
	
	public boolean getBeforeOpenSameDay() {
		return beforeOpenSameDay;
	}
	
	public boolean getCheckInBeforeOpenAllowed() {
		return checkInBeforeOpenAllowed;
	}
	
	public boolean getCheckInAllowedNow() {
		return checkInAllowedNow;
	}
	
	// Warning: yes, this can return null
	public Date getNextAppointmentTime() {
		return DataUtils.copyDate(nextAppointmentTime);
	}
	
	public String getProximity() {
		return proximity;
	}
	
	public boolean getUseCustomFields() {
		return useCustomFields;
	}
	
	/**
	 * Returns today's closing time, not the opening time. Requires an hours entry for today.
	 */
	public Date getTodayHours() {
		Calendar todayCal = Calendar.getInstance();
		int dayOfWeek = todayCal.get(Calendar.DAY_OF_WEEK); //Sunday = 1, monday = 2 etc.
		DayHours dayHour = getHoursForCalendarDay(dayOfWeek);
		return dayHour.getCloseTime();
	}
	
	public String getTodayHoursText() {
		return DataUtils.formatTime(getTodayHours());
	}
	
	/**
	 * Moves d2 onto d's calendar date and returns d minus d2 in milliseconds. For example, d at
	 * 17:00 and d2 at 16:45 on any day gives 900000.
	 */
	public long timeOfDayDifference(Date d, Date d2) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(d2);
		c2.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
		c2.set(Calendar.MONTH, c.get(Calendar.MONTH));
		c2.set(Calendar.YEAR, c.get(Calendar.YEAR));
		return c.getTimeInMillis() - c2.getTimeInMillis();
	}
	
	public com.a.a.a.e.b.i getLocation() {
		return location;
	}
	
	public DayHours getDayHours(int day) {
		return hours.get(day);
	}
	
	public String formatAddress(boolean includeName) {
		StringBuilder b = new StringBuilder();
		// includeName controls only the proximity line; the name itself is never appended.
		if(includeName && proximity != null && proximity.length() > 0) {
			b.append('(').append(proximity).append(")\n");
		}
		b.append(street);
		if(street2 != null && street2.length() > 0) {
			b.append('\n').append(street2);
		}
		b.append('\n').append(city).append(", ").append(state).append(' ').append(zipCode);
		return b.toString();
	}
	
	public void setLocationId(long id) {
		locationId = id;
	}

	/** Writes the supplied employee id to wait pairs verbatim to this location. */
	public void setEmployeeWaits(android.support.a.g.e<Integer> waits) {
		// The stamp is set on every call, even when nothing changed. It records the last time
		// waits were received, not the last change.
		employeeWaitsUpdateTime = SystemClock.uptimeMillis();
		
		// Check if they actually have changed before notifying.
		boolean different = false;
		android.support.a.g.e<Integer> oldWaits = waitsByEmployeeId;
		// The waits argument must not be null. Listeners run, and the stored object is
		// replaced, only when the new waits differ from the stored ones.
		if(oldWaits == null || oldWaits.b() != waits.b()) different = true;
		for(int i=waits.b()-1; i>=0 && !different; i--) {
			Integer newVal = waits.b(i);
			Integer oldVal = oldWaits.a(waits.a(i));
			if(oldVal == null || !oldVal.equals(newVal)) different = true;
		}
		
		if(different) {
			waitsByEmployeeId = waits;
			for(Action c: waitListeners) c.execute();
		}
	}
	
	public void setHours(SparseArray<DayHours> hours) {
		this.hours = hours;
	}
	
	public void setLocation(com.a.a.a.e.b.i location) {
		this.location = location;
	}

	public void addServiceListener(Action c) {
		serviceListeners.add(c);
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public void setNextAppointmentTime(Date time) {
		nextAppointmentTime = DataUtils.copyDate(time);
	}
	
	/** A JSONArray of the custom fields for this store, parsed when the form fields are requested. */
	public void setFormFieldsJson(JSONArray json) {
		formFieldsJson = json;
	}
	
	/**
	 * Merges a newer copy of this location into this one and returns whether the wait time or the
	 * next appointment time changed. Location listeners run before the remaining fields are
	 * copied, so they still see the old address and flags. Services, employees and employee
	 * waits are left untouched.
	 */
	@Override
	public boolean test(CheckInLocation input) {
		boolean different = false;
		
		different = currentEstimatedWaitTime != input.getCurrentEstimatedWaitTime();
		currentEstimatedWaitTime = input.getCurrentEstimatedWaitTime();

		// The next appointment time is compared and replaced only when the input is appointment
		// based; otherwise the old value stays.
		if(input.getAppointmentBased()) {
			Date inputTime = input.getNextAppointmentTime();
			if(!different) {
				// Two nulls count as unchanged.
				different = !(inputTime == nextAppointmentTime || 
						(inputTime != null && inputTime.equals(nextAppointmentTime)));
			}
			// Stored without another copy, because the input's getter already returns a copy.
			nextAppointmentTime = inputTime;
		}
		
		if(different) {
			for(Action a : locationListeners) a.execute();
		}

		location = input.getLocation();
		brandName = input.getBrandName();
		name = input.getName();
		number = input.getNumber();
		street = input.getStreet();
		street2 = input.getStreet2();
		city = input.getCity();
		state = input.getState();
		zipCode = input.getZipCode();
		phone = input.getPhone();
		hours = input.getHours();
		chooseEmployee = input.getChooseEmployee();
		appointmentBased = input.getAppointmentBased();
		collectBirthDate = input.getCollectBirthDate();
		beforeOpenSameDay = input.beforeOpenSameDay;
		checkInBeforeOpenAllowed = input.checkInBeforeOpenAllowed;
		checkInAllowedNow = input.checkInAllowedNow;
		shouldEncryptCustomers = input.shouldEncryptCustomers;
		useCustomFields = input.useCustomFields;
		formFieldsJson = input.formFieldsJson;
		// Cleared so the next getFormFields call parses the newly copied JSON.
		formFields = null;
		
		return different;
	}
	
	/**
	 * Gets the wait in minutes for an employee at this location, or the current estimated wait
	 * time for a negative employeeId.
	 * @return The wait, or -1 if the employee has no wait.
	 */
	public int getWaitMinutes(long employeeId) {
		int waitMinutes;
		if(employeeId < 0) {
			waitMinutes = getCurrentEstimatedWaitTime();
		} else {
			// Also -1 when no waits have been set yet.
			waitMinutes = waitsByEmployeeId != null ? waitsByEmployeeId.a(employeeId, -1) : -1;
		}
		return waitMinutes;
	}
	
	public DayHours getHoursForCalendarDay(int dayOfWeek) {
		dayOfWeek--; // Calendar's Sunday=1 becomes 0, then Sunday maps to 7 (Monday=1).
		if(dayOfWeek == 0) dayOfWeek = 7;
		return getDayHours(dayOfWeek);
	}
	
	public String getFullAddress() {
		return street + ", " + city + ", " + state + " " +zipCode;
	}

	/** Merges the list of services into the loaded ones and notifies listeners on change. */
	public void setServices(List<ServiceItem> items) {
		// The stamp is set even when the merge reports no change.
		servicesUpdateTime = SystemClock.uptimeMillis();
		if(services.merge(items)) {
			for(Action c: serviceListeners) c.execute();
		}
	}

	/** Merges the list of employees into the loaded ones and notifies listeners on change. */
	public void setEmployees(List<Customer> items) {
		// The stamp is set even when the merge reports no change.
		employeesUpdateTime = SystemClock.uptimeMillis();
		if(employees.merge(items)) {
			for(Action c: employeeListeners) c.execute();
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setChooseEmployee(boolean chooseEmployee) {
		this.chooseEmployee = chooseEmployee;
	}

	public void removeServiceListener(Action c) {
		serviceListeners.remove(c);
	}
	
	/** Gets the parsed location information as one convenient string. */
	public String getDisplayAddress() {
		return formatAddress(true);
	}

	public void setNumber(String number) {
		this.number = number;
	}
	
	public void setAppointmentBased(boolean appointmentBased) {
		this.appointmentBased = appointmentBased;
	}

	public void addEmployeeListener(Action r) {
		employeeListeners.add(r);
	}

	public void setCurrentEstimatedWaitTime(int currentEstimatedWaitTime) {
		this.currentEstimatedWaitTime = currentEstimatedWaitTime;
		waitTimeUpdateTime = SystemClock.uptimeMillis();
	}

	public String getBrandName() {
		return brandName;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setCollectBirthDate(boolean shouldCollect) {
		this.collectBirthDate = shouldCollect;
	}
	
	public void removeEmployeeListener(Action r) {
		employeeListeners.remove(r);
	}

	public String getName() {
		return name;
	}

	public void setStreet2(String street2) {
		this.street2 = street2;
	}

	public void setBeforeOpenSameDay(boolean beforeOpenSameDay) {
		this.beforeOpenSameDay = beforeOpenSameDay;
	}

	public void addWaitListener(Action c) {
		waitListeners.add(c);
	}

	public String getNumber() {
		return number;
	}

	public void setCity(String city) {
		this.city = city;
	}
	
	public void setCheckInBeforeOpenAllowed(boolean checkInBeforeOpenAllowed) {
		this.checkInBeforeOpenAllowed = checkInBeforeOpenAllowed;
	}
	
	public void removeWaitListener(Action c) {
		waitListeners.remove(c);
	}
	
	public long getLocationId() {
		return locationId;
	}

	public void addLocationListener(Action c) {
		locationListeners.add(c);
	}

	public void setState(String state) {
		this.state = state;
	}
	
	public void setCheckInAllowedNow(boolean checkInAllowedNow) {
		this.checkInAllowedNow = checkInAllowedNow;
	}

	public SparseArray<DayHours> getHours() {
		return hours;
	}

	public void removeLocationListener(Action c) {
		locationListeners.remove(c);
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}
	
	public void setShouldEncryptCustomers(boolean shouldEncryptCustomers) {
		this.shouldEncryptCustomers = shouldEncryptCustomers;
	}

	/**
	 * A read-only view, so later merges show through it.
	 */
	public List<ServiceItem> getServices() {
		return Collections.unmodifiableList(services);
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public void setUseCustomFields(boolean useCustomFields) {
		this.useCustomFields = useCustomFields;
	}
	
	public void setProximity(String proximity) {
		this.proximity = proximity;
	}
	
	public boolean hasServices() {
		return services.size() > 0;
	}
	
	/**
	 * A read-only view, so later merges show through it.
	 */
	public List<Customer> getEmployees() {
		return Collections.unmodifiableList(employees);
	}
	
	/**
	 * The parsed result is cached until test() clears it. A parse failure caches the defaults, so
	 * the JSON is not parsed again until then. The defaults come from defaultBrandName, not this
	 * location's brand name.
	 */
	public List<FormField> getFormFields(String defaultBrandName) {
		// The formFields field is for local caching of the parsed custom fields, to allow for
		// less-frequent parsing.
		if(formFields == null) {
			if(getUseCustomFields()) {
				try {
					formFields = FormField.parseFields(formFieldsJson);
				} catch (JSONException e) {
					Log.w("FormField", "error parsing custom fields", e);
					formFields = defaultFormFields(defaultBrandName);
				}
			} else {
				formFields = defaultFormFields(defaultBrandName);
			}
		}
		return formFields;
	}
	
	/** Gets the value for the field specified. */
	public Object getFieldValue(String name) {
		return name.equals("brandName") ? getBrandName() :
			name.equals("number") ? getNumber() :
			name.equals("name") ? getName() :
			name.equals("street") ? getStreet() :
			name.equals("street2") ? getStreet2() :
			name.equals("city") ? getCity() :
			name.equals("state") ? getState() :
			name.equals("zipCode") ? getZipCode() :
			name.equals("phone") ? getPhone() :
			name.equals("proximity") ? getProximity() :
			null;
	}
	
	public boolean hasEmployees() {
		return employees.size() > 0;
	}
	
	/**
	 * Determines if waits have been received for all the current employees at this location.
	 * @return true if there are at least as many waits as employees.
	 */
	public boolean hasAllEmployeeWaits() {
		return waitsByEmployeeId != null && waitsByEmployeeId.b() >= employees.size();
	}

	public long getServicesUpdateTime() {
		return servicesUpdateTime;
	}

	public long getEmployeesUpdateTime() {
		return employeesUpdateTime;
	}

	public long getEmployeeWaitsUpdateTime() {
		return employeeWaitsUpdateTime;
	}

	/** True when the current time of day is less than 30 minutes before today's closing time, or past it. */
	public boolean isClosingSoon() {
		return timeOfDayDifference(getTodayHours(), new Date()) < 1800000L;
	}

	/* Misc getters */
	public int getCurrentEstimatedWaitTime() {
		return currentEstimatedWaitTime;
	}
	
	/** Gets the current estimated wait time as text, capped at 999, or "N/A" when negative. */
	public String getWaitTimeText() {
		int cap = 999;
		// For example, 1200 gives "999" and -3 gives "N/A".
		int realWaitMinutes = currentEstimatedWaitTime <= cap ? currentEstimatedWaitTime : cap;
		return realWaitMinutes >= 0 ? realWaitMinutes+"" : "N/A";
	}

	public String getStreet() {
		return street;
	}

	public String getStreet2() {
		return street2;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getPhone() {
		return phone;
	}

	public boolean getChooseEmployee() {
		return chooseEmployee;
	}

}
