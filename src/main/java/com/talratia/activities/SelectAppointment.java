package com.talratia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talratia.checkin.ApiDate;
import com.talratia.checkin.Customer;
import com.talratia.henryday.R;
import com.mellania.android.shared.util.LruSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class SelectAppointment extends ListCheckInActivity<ApiDate> {
	private Customer employee;
	private ArrayList<String> appointmentTimes;
	@Override
	protected String getLogTag() {
		return "SelectAppointment";
	}
	@Override
	protected void onRowBound(View row, ApiDate appointmentTime) {
		// Set employee name
		TextView employeetext = (TextView) row.findViewById(R.id.empname);
		// Every row shows the same employee, and the appointment time argument isn't read here.
		employeetext.setText(employee.toString());
	}
	@Override
	protected void saveSelection() {
		// Pushes the selection into app state before the base class saves it.
		onSelectionChanged(selectedItems);
		super.saveSelection();
	}
	@Override
	protected ListLayoutIds getLayoutIds() {
		return new SelectionLayoutIds();
	}
	@Override
	protected void setupViews() {
		String instructions = getBranding().getAppointmentSelectLabel();
		if (instructions == null) {
			// If there is no alternative instruction for this screen, fill the two headers with words more relevant to
			// the data the user is selecting
			setTextById(R.id.list_header_left, getString(R.string.Provider));
			setTextById(R.id.list_header_right, getString(R.string.Appt_Time));
			setHeaderWeight(false);
		} else {
			// Set the instruction box text
			setTextById(R.id.list_header_left, instructions);
			setHeaderWeight(true);
		}
	}
	@Override
	protected String getStepTitle() {
		return getBranding().getAppointmentSelectLabel();
	}
	@Override
	protected List<ApiDate> loadItems() {
		// Parses the raw strings taken from saved state or the launching intent.
		return ApiDate.parseAll(appointmentTimes);
	}
	@Override
	protected Set<ApiDate> loadSelectedItems() {
		// Holds at most the one time already saved in app state.
		LruSet<ApiDate> selectedTimes = new LruSet<>(1);
		Date selectedTime = getNCIApp().getAppointmentTime();
		if (selectedTime != null) {
			selectedTimes.add(new ApiDate(selectedTime.getTime()));
		}
		return selectedTimes;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Saved state takes precedence over the intent, so a recreated screen keeps its times.
		if (savedInstanceState != null) {
			appointmentTimes = savedInstanceState.getStringArrayList("rawAppointmentTimes");
		} else {
			// Get the appointment times from the launching intent
			Intent parent = getIntent();
			appointmentTimes = parent.getStringArrayListExtra("rawAppointmentTimes");
		}
		// Get the selected employee from the NCIApp's state
		Customer selectedEmp = getNCIApp().getSelectedEmployee();
		// No selected employee falls back to NEXT_AVAILABLE, so onRowBound always has a name to
		// show.
		employee = selectedEmp == null ? Customer.NEXT_AVAILABLE : selectedEmp;
		// The fields are set before super.onCreate, since the base class may load items and bind
		// rows that read them.
		super.onCreate(savedInstanceState);
	}
	@Override
	protected int getStepIndex() {
		return getTotalSteps();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// With no time chosen yet, the first one is selected, or null when the list is empty.
		if (selectedItems.isEmpty()) {
			ApiDate selected = items.isEmpty() ? null : items.get(0);
			selectItem(selected);
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putStringArrayList("rawAppointmentTimes", appointmentTimes);
	}
	@Override
	protected void onSelectionChanged(Set<ApiDate> selected) {
		// Save the selected appointment to the NCIApp's state
		ApiDate selectedTime = selected.isEmpty() ? null : selected.iterator().next();
		getNCIApp().setAppointmentTime(selectedTime);
	}

	private static class SelectionLayoutIds implements ListLayoutIds {
		@Override
		public int getLayoutResId() {
			return R.layout.selectappointment;
		}
		@Override
		public int getListViewId() {
			return R.id.selectappointmentlistview;
		}
		@Override
		public int getRowLayoutId() {
			return R.layout.employeecell;
		}
		@Override
		public int getTitleViewId() {
			return R.id.empwait;
		}
		@Override
		public int getCheckBoxId() {
			return R.id.check;
		}
	}
}
