/*
 * Holds a customer parsed from API JSON, plus a sentinel NEXT_AVAILABLE entry. Fresh copies are
 * merged into an existing instance through updateFrom, also reached via the Predicate test, which
 * reports whether anything changed and runs the registered listeners when product ids differ.
 * Ordering puts negative-id entries by id and real customers by last name, while equality and
 * hashing use only the id and names.
 */
package com.talratia.checkin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.mellania.android.shared.util.Action;
import com.mellania.android.shared.util.Predicate;

public class Customer implements Predicate<Customer>, Comparable<Customer> {

	/**
	 * Its id of -1 sorts it before every customer with a non-negative id.
	 */
	public static final Customer NEXT_AVAILABLE = new Customer(-1L, "Next", "Available");

	private Date nextAppointment;
	private List<Long> productIds;
	private boolean active;
	private boolean checkedIn;
	private boolean deleted;

	private final long customerId;
	private final String firstName;
	private final String lastName;

	/**
	 * Run in registration order; a listener added twice runs twice.
	 */
	private List<Action> listeners = new ArrayList<>(1);

	/**
	 * With both ids non-negative, last names are compared case-sensitively, falling back to the
	 * full name when a last name is null. Otherwise ids decide, e.g. -1 against 42 gives a
	 * negative result.
	 */
	public int compareCustomers(Customer other) {
		if (getCustomerId() >= 0  && other.getCustomerId() >= 0) {
			String nameAnchor = getLastName() != null ? getLastName() : getFullName();
			String nameOther = other.getLastName() != null ? other.getLastName() : other.getFullName();
			return nameAnchor.compareTo(nameOther);
		} else {
			return Long.valueOf(getCustomerId()).compareTo(other.getCustomerId());
		}
	}
	
	/**
	 * The boolean fields and productIds are required and throw JSONException when absent; the
	 * names use optString, which gives an empty string when missing.
	 */
	public static Customer fromJson(JSONObject json) throws JSONException {
		Customer customer = new Customer(
			DataUtils.getNestedObject(json, "objectId.idSnapshot").getLong("id"),
			json.optString("firstName"),
			json.optString("lastName")
		);
		customer.setActive(json.getBoolean("active"));
		customer.setDeleted(json.getBoolean("deleted"));
		customer.setCheckedIn(json.getBoolean("checkedIn"));
		customer.setProductIds(parseProductIds(json.getJSONArray("productIds")));
		customer.setNextAppointment(DataUtils.parseDateTime(json.optString("nextAppointmentTime")));
		return customer;
	}
	
	private static StringBuilder appendIfPresent(StringBuilder sb, String value) {
		if (value != null) {
			sb.append(value);
		}
		return sb;
	}

	public Customer(long customerId, String firstName, String lastName) {
		this.customerId = customerId;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public long getCustomerId() {
		return customerId;
	}
	
	public void addListener(Action action) {
		listeners.add(action);
	}
	
	public void setNextAppointment(Date nextAppointment) {
		this.nextAppointment = DataUtils.copyDate(nextAppointment);
	}
	
	public void setProductIds(List<Long> productIds) {
		this.productIds = productIds;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	@Override
	public boolean test(Customer value) {
		return updateFrom(value);
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	
	public void removeListener(Action action) {
		listeners.remove(action);
	}
	
	/**
	 * Copies each differing field from source and returns true if any changed; source.productIds
	 * must be non-null. Listeners run only for a product id change, after the new list is stored,
	 * so they see it.
	 */
	public boolean updateFrom(Customer source) {
		boolean changed = false;
		if (source.active != active) {
			this.active = source.active;
			changed = true;
		}
		if (source.checkedIn != checkedIn) {
			checkedIn = source.checkedIn;
			changed = true;
		}
		if (source.deleted != deleted) {
			deleted = source.deleted;
			changed = true;
		}
		if (!DataUtils.equalsNullSafe(nextAppointment, source.nextAppointment)) {
			nextAppointment = source.nextAppointment;
			changed = true;
		}
		// List equality compares element by element in order, so a reordered list counts as a
		// change.
		if (!source.productIds.equals(productIds)) {
			productIds = source.productIds;
			for (Action action : listeners) {
				action.execute();
			}
			changed = true;
		}
		return changed;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public void setCheckedIn(boolean checkedIn) {
		this.checkedIn = checkedIn;
	}
	
	@Override
	public int compareTo(Customer other) {
		return compareCustomers(other);
	}
	
	public Date getNextAppointment() {
		return DataUtils.copyDate(nextAppointment);
	}
	
	/**
	 * Arrays.asList returns a fixed-size list, so ids cannot be added or removed from the result.
	 */
	private static List<Long> parseProductIds(JSONArray json) throws JSONException {
		int len = json.length();
		Long[] productIds = new Long[len];
		for (int i = 0; i < len; ++i) {
			productIds[i] = Long.valueOf(json.getLong(i));
		}
		return Arrays.asList(productIds);
	}
	
	public List<Long> getProductIds() {
		return productIds;
	}
	
	/**
	 * First name "Ann" with a null last name builds "Ann " and trims to "Ann"; with both null the
	 * result is empty.
	 */
	public String getFullName() {		
		StringBuilder nameBuilder = new StringBuilder(50);
		appendIfPresent(appendIfPresent(nameBuilder, getFirstName()).append(' '), getLastName());
		return nameBuilder.toString().trim();
	}

	@Override
	public String toString() {
		return getFullName();
	}
	
	/**
	 * Flags, appointment and product ids take no part, so instances differing only in those are
	 * equal; hashCode uses the same three fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Customer other = (Customer) obj;
		if (firstName == null) {
			if (other.firstName != null)
				return false;
		} else if (!firstName.equals(other.firstName))
			return false;
		if (customerId != other.customerId)
			return false;
		if (lastName == null) {
			if (other.lastName != null)
				return false;
		} else if (!lastName.equals(other.lastName))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
		result = prime * result + (int) (customerId ^ (customerId >>> 32));
		result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
		return result;
	}


}
