/*
 * Lists the store's employees for the check-in flow, with a "next available" entry always first,
 * and shows each one's wait or next appointment time. The employee the user picks is saved on the
 * app object, and SelectService is then started, which reads it back. While the screen is visible,
 * one listener is registered for store employee, wait and location changes, and each change
 * re-reads wait info and redraws the list. Selection holds one employee at most, loaded from and
 * written back to the app object.
 */
package com.talratia.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talratia.checkin.Customer;
import com.talratia.checkin.DataUtils;
import com.talratia.henryday.R;
import com.mellania.android.shared.util.Action;
import com.mellania.android.shared.util.LruSet;

import java.util.AbstractList;
import java.util.List;
import java.util.Set;

public class SelectEmployee extends ListCheckInActivity<Customer> {
    /**
     * One shared instance, so that the listeners removed in onPause are the same objects added in
     * onResume.
     */
    private Action refreshListener = new Action() {
        @Override
        public void execute() {
            refreshWaitInfo();
        }
    };

    private static class EmployeeListConfig implements ListLayoutIds {
        @Override public int getLayoutResId() { return R.layout.selectemployee; }
        @Override public int getListViewId() { return R.id.selectemployeelistview; }
        @Override public int getRowLayoutId() { return R.layout.employeecell; }
        @Override public int getTitleViewId() { return R.id.empname; }
        @Override public int getCheckBoxId() { return R.id.check; }
    }

    /**
     * Sorts minutes into buckets by integer division by 5, e.g. 27 / 5 = 5 gives "20-30", and 60 /
     * 5 = 12 falls to default "60+". A negative wait is caught first and shows "N/A".
     */
    private String formatWaitTime(int wait) {
        String formatted;
        if (wait < 0) formatted = "N/A";
        else switch (wait / 5) {
            case 0:  formatted = "< 5 " + getString(R.string.mins); break;
            case 1:  formatted = "5-10 " + getString(R.string.mins); break;
            case 2:  formatted = "10-15 " + getString(R.string.mins); break;
            case 3:  formatted = "15-20 " + getString(R.string.mins); break;
            case 4: case 5:  formatted = "20-30 " + getString(R.string.mins); break;
            case 6: case 7: case 8:  formatted = "30-45 " + getString(R.string.mins); break;
            case 9: case 10: case 11:  formatted = "45-60 " + getString(R.string.mins); break;
            default:  formatted = "60+ " + getString(R.string.mins);
        }
        return formatted;
    }

    @Override
    protected void onRowBound(View row, Customer employee) {
        TextView waitView = (TextView) row.findViewById(R.id.empwait);
        // Appointment-based stores show a time instead of a wait. Entries whose id is 0 or below
        // have no appointment of their own, so the store's next appointment time is used for them.
        if (store.getAppointmentBased()) {
            waitView.setText(DataUtils.formatTime(
                    employee.getCustomerId() > 0 ? employee.getNextAppointment() : store.getNextAppointmentTime()
            ));
        }
        else {
            int waitMinutes = store.getWaitMinutes(employee.getCustomerId());
            waitView.setText(formatWaitTime(waitMinutes));
        }
    }

    @Override
    protected String getLogTag() {
        return "SelectEmployee";
    }

    @Override
    protected void setupViews() {
        // Use the branding's own header label if it has one
        String overrideLabel = getBranding().getEmployeeSelectLabel();
        // A branding label takes the whole header, so no right-hand column title is set in that
        // branch.
        if (overrideLabel != null) {
            setTextById(R.id.list_header_left, overrideLabel);
            setHeaderWeight(true);
        }
        else {
            // Show default labels
            setTextById(R.id.list_header_left, getString(R.string.Provider));
            int rightId = store.getAppointmentBased() ? R.string.Next_Appt : R.string.Wait_Time;
            setTextById(R.id.list_header_right, getString(rightId));
            setHeaderWeight(false);
        }
    }

    @Override
    protected void performCheckIn() {
        // With nothing selected, the button does nothing. The employee is saved before
        // SelectService starts, because that screen's loadItems reads it back.
        if (!selectedItems.isEmpty()) {
            onSelectionChanged(selectedItems);
            Intent intent = new Intent(this, SelectService.class);
            startActivityForResult(intent, 1);
            refreshViews();
        }
    }

    @Override
    protected void onSelectionChanged(Set<Customer> selectedEmployees) {
        // Only the first element is taken, as the set is built to hold one employee. An empty set
        // stores null, which clears the saved employee.
        Customer employee = selectedEmployees.isEmpty() ? null : selectedEmployees.iterator().next();
        getNCIApp().setSelectedEmployee(employee);
    }

    @Override
    protected void refreshWaitInfo() {
        super.refreshWaitInfo();
        refreshList();
    }

    @Override
    protected ListLayoutIds getLayoutIds() {
        return new EmployeeListConfig();
    }

    @Override
    protected Set<Customer> loadSelectedItems() {
        // Sized 1 because at most one saved employee is put in it.
        LruSet<Customer> selected = new LruSet<>(1);
        Customer employee = getNCIApp().getSelectedEmployee();
        if (employee != null) selected.add(employee);
        return selected;
    }

    @Override
    protected List<Customer> loadItems() {
        final List<Customer> employees = store.getEmployees();
        // return a view of the employees with Customer.NEXT_AVAILABLE as the first entry
        return new AbstractList<Customer>() {
            public Customer getItem(int location) {
                return location == 0 ? Customer.NEXT_AVAILABLE : employees.get(location - 1);
            }
            @Override public Customer get(int location) { return getItem(location); }
            @Override public int size() {
                return employees.size() + 1;
            }
        };
    }

    @Override
    protected void onPause() {
        store.removeEmployeeListener(refreshListener);
        store.removeWaitListener(refreshListener);
        store.removeLocationListener(refreshListener);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Listeners are added only after the base resume, and execute() runs at once to pick up
        // changes made while the screen was paused.
        super.onResume();
        store.addEmployeeListener(refreshListener);
        store.addWaitListener(refreshListener);
        store.addLocationListener(refreshListener);
        refreshListener.execute();
    }

    @Override
    protected int getStepIndex() {
        return 2;
    }

    @Override
    protected String getStepTitle() {
        // May be null, as setupViews allows for.
        return getBranding().getEmployeeSelectLabel();
    }
}
