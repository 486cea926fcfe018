/*
 * Lists the services a customer can pick after choosing an employee, limited to the services that
 * employee offers when the employee's id is zero or more. The chosen set is written to the app
 * object each time it changes and again at check-in. Walk-in stores then check in through the base
 * class, and appointment-based stores fetch appointment times for the employee and service ids.
 * While visible, one listener reacts to store service, wait and location changes and to changes on
 * the employee, re-filtering and redrawing the list.
 */
package com.talratia.activities;

import com.talratia.checkin.Customer;
import com.talratia.checkin.ServiceItem;
import com.talratia.henryday.R;
import com.mellania.android.shared.util.Action;
import com.mellania.android.shared.util.LruSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SelectService extends ListCheckInActivity<ServiceItem> {
    /**
     * Full store list, kept so filterServices can rebuild filteredServices from it.
     */
    private List<ServiceItem> services;
    private List<ServiceItem> filteredServices;
    private Customer employee;
    private Action refreshListener = new Action() {
        @Override
        public void execute() {
            // For a negative id, filteredServices is the very same list as services.
            // filterServices clears it first, so running it then would empty the store list.
            if (employee.getCustomerId() >= 0) {
                filterServices();
            }
            refreshWaitInfo();
        }
    };

    private static class ServiceListConfig implements ListLayoutIds {
        @Override public int getLayoutResId() { return R.layout.selectservice; }
        @Override public int getListViewId() { return R.id.selectservicelistview; }
        @Override public int getRowLayoutId() { return R.layout.cell; }
        @Override public int getTitleViewId() { return R.id.label; }
        @Override public int getCheckBoxId() { return R.id.check; }
    }

    @Override
    protected void onSelectionChanged(Set<ServiceItem> selectedItems) {
        getNCIApp().setProducts(selectedItems);
    }

    @Override
    protected String getLogTag() {
        return "SelectService";
    }

    @Override
    protected void setupViews() {
        // Use the branding's own header label if it has one
        String serviceLabel = getBranding().getServiceSelectLabel();
        if (serviceLabel != null) {
            setTextById(R.id.list_header_left, serviceLabel);
            setHeaderWeight(true);
        }
        else {
            setTextById(R.id.list_header_left, getString(R.string.Service));
            setHeaderWeight(false);
        }
    }

    @Override
    protected void performCheckIn() {
        // Saved again here so the products are stored even if no selection change was reported
        // before check-in.
        getNCIApp().setProducts(selectedItems);
        if (!store.getAppointmentBased()) {
            super.performCheckIn();
        }
        else {
            // Ids are collected in the set's iteration order, and the selected employee's id is
            // passed along, for appointment time lookup.
            List<Long> serviceIds = new ArrayList<>(selectedItems.size());
            for (ServiceItem service : selectedItems) {
                serviceIds.add(service.getServiceId());
            }
            fetchAppointmentTimes(employee.getCustomerId(), serviceIds);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void refreshWaitInfo() {
        // An employee-specific wait is shown only for walk-in stores and ids above 0. An id of 0
        // is filtered in loadItems but still takes the base wait display.
        if (store.getAppointmentBased() || employee.getCustomerId() <= 0) {
            super.refreshWaitInfo();
        }
        else {
            showEmployeeWait(employee);
        }
        refreshList();
    }

    @Override
    protected ListLayoutIds getLayoutIds() {
        return new ServiceListConfig();
    }

    @Override
    protected Set<ServiceItem> loadSelectedItems() {
        Set<ServiceItem> selected = getNCIApp().getProducts();
        // Without multi-select, the saved products are copied into a set sized 1, not used
        // directly.
        if (!getBranding().config.serviceMultiSelect) {
            LruSet<ServiceItem> selectedServices = new LruSet<>(1);
            selectedServices.addAll(selected);
            selected = selectedServices;
        }
        return selected;
    }

    @Override
    protected List<ServiceItem> loadItems() {
        // The employee is cached here, and onResume and onPause register and remove the listener
        // on this same object.
        employee = getNCIApp().getSelectedEmployee();
        services = store.getServices();
        if (employee.getCustomerId() < 0) {
            filteredServices = services;
        }
        else {
            filteredServices = new ArrayList<>();
            filterServices();
        }
        return filteredServices;
    }

    @Override
    protected void onPause() {
        store.removeServiceListener(refreshListener);
        employee.removeListener(refreshListener);
        store.removeWaitListener(refreshListener);
        store.removeLocationListener(refreshListener);
        super.onPause();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onResume() {
        super.onResume();
        store.addServiceListener(refreshListener);
        employee.addListener(refreshListener);
        store.addWaitListener(refreshListener);
        store.addLocationListener(refreshListener);
        refreshListener.execute();
    }

    @Override
    protected int getStepIndex() {
        int count = getTotalSteps();
        // The service step is last for walk-ins, and one before last when appointments follow.
        // With 4 total steps this gives 3 for appointment-based stores and 4 otherwise.
        return store.getAppointmentBased() ? count - 1 : count;
    }

    @Override
    protected String getStepTitle() {
        return getBranding().getServiceSelectLabel();
    }

    /**
     * Keeps store order and adds each service whose id is in the employee's product ids. An
     * employee with no product ids is shown every service.
     */
    protected void filterServices() {
        filteredServices.clear();
        List<Long> serviceIds = employee.getProductIds();
        if (!serviceIds.isEmpty()) {
            for (ServiceItem service : services) {
                if (serviceIds.contains(service.getServiceId())) {
                    filteredServices.add(service);
                }
            }
        }
        else {
            filteredServices.addAll(services);
        }
    }
}
