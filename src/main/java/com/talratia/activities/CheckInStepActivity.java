/*
 * Shared logic for each step screen of a check-in. It shows the selected store's wait or next
 * appointment, keeps the step label and check-in button current, and submits the check-in. Four
 * RetryTask instances poll the server for services, employees, per-employee waits and the store
 * wait. Each parse method turns the JSON into model objects and posts them with runOnUiThread,
 * where the matching handler stores them only if they belong to the still-selected store and then
 * restarts the task. onResume starts the polling and registers a store listener, and onPause stops
 * all four tasks and removes it. Check-in and appointment-time requests show a cancellable
 * progress dialog; their responses either toast and refresh or move on to the next screen.
 */
package com.talratia.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.a.g.e;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talratia.checkin.Branding;
import com.talratia.checkin.CheckInLocation;
import com.talratia.checkin.Customer;
import com.talratia.checkin.DataUtils;
import com.talratia.checkin.ServiceItem;
import com.talratia.henryday.R;
import com.talratia.server.ServerException;
import com.talratia.server.ServerService;
import com.mellania.android.shared.activities.BaseActivity;
import com.mellania.android.shared.util.Action;
import com.mellania.android.shared.util.Callback;
import com.mellania.android.shared.util.Result;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CheckInStepActivity extends CheckInBaseActivity {
    protected ProgressDialog progressDialog;
    private TextView storeNameView;
    private TextView stepLabel;
    private TextView waitTimeView;
    private TextView waitMinutesView;
    private Button checkInButton;
    /**
     * API client created in onCreate; every request below goes through it, so none may run before
     * onCreate.
     */
    ServerService server;
    /**
     * Posted from the response handlers so the button state is recomputed on the UI thread after a
     * failure.
     */
    private final Runnable refreshRunnable = new Runnable() {
        public void run() {
            refreshViews();
        }
    };

    /**
     * Polls the product list. With a delay of -1 and services already loaded, nextDelay waits out
     * the rest of a 30000 ms window from the last update. For example, services updated 10000 ms
     * ago give min(30000, 30000 - 10000) = 20000. Any other delay passes through unchanged.
     */
    protected final RetryTask<JSONArray> servicesTask =
            new RetryTask<JSONArray>() {
                @Override
                public long nextDelay(long delay) {
                    if (delay == -1 && store.hasServices()) {
                        return Math.min(30000, 30000 - (SystemClock.uptimeMillis()
                                - store.getServicesUpdateTime()));
                    } else {
                        return delay;
                    }
                }

                @Override
                protected void performRequest(Callback<JSONArray, Long> callback) {
                    server.getProducts(store.getLocationId(), callback);
                }

                @Override
                protected void onResponse(JSONArray response, long locationId, Runnable runnable) {
                    parseServices(response, locationId, runnable);
                }
            };
    /**
     * Same schedule as servicesTask, keyed on the employees' update time; it is only started for
     * stores that let the guest choose an employee.
     */
    protected final RetryTask<JSONArray> employeesTask =
            new RetryTask<JSONArray>() {
                @Override
                public long nextDelay(long delay) {
                    if (delay == -1 && store.hasEmployees()) {
                        return Math.min(30000, 30000 - (SystemClock.uptimeMillis()
                                - store.getEmployeesUpdateTime()));
                    } else {
                        return delay;
                    }
                }

                @Override
                protected void performRequest(Callback<JSONArray, Long> callback) {
                    server.getEmployees(store.getLocationId(), callback);
                }

                @Override
                protected void onResponse(JSONArray response, long locationId, Runnable runnable) {
                    parseEmployees(response, locationId, runnable);
                }
            };
    /**
     * Same schedule, applied once every employee wait is known; it only starts for employee-choice
     * stores that are not appointment-based.
     */
    protected final RetryTask<JSONObject> employeeWaitsTask =
            new RetryTask<JSONObject>() {
                @Override
                public long nextDelay(long delay) {
                    if (delay == -1 && store.hasAllEmployeeWaits()) {
                        return Math.min(30000, 30000 - (SystemClock.uptimeMillis()
                                - store.getEmployeeWaitsUpdateTime()));
                    } else {
                        return delay;
                    }
                }

                @Override
                protected void performRequest(Callback<JSONObject, Long> callback) {
                    server.getEmployeeWaitTimes(store.getLocationId(), callback);
                }

                @Override
                protected void onResponse(JSONObject response, long locationId, Runnable runnable) {
                    parseEmployeeWaits(response, locationId, runnable);
                }
            };
    /**
     * Store wait poller. Unlike the others it keeps its own lastResponseTime, set in onResponse,
     * so a -1 delay counts the 30000 ms window from the last reply whether or not the store
     * already holds a wait.
     */
    protected final RetryTask<JSONObject> waitTimeTask =
            new RetryTask<JSONObject>() {
                private long lastResponseTime;

                @Override
                public long nextDelay(long delay) {
                    if (delay == -1) {
                        return Math.min(30000, 30000 - (SystemClock.uptimeMillis()
                                - lastResponseTime));
                    } else {
                        Log.v("ServerService", "minDelay: " + delay);
                    }
                    return delay;
                }

                @Override
                protected void performRequest(Callback<JSONObject, Long> callback) {
                    server.getWaitTime(store.getLocationId(), callback);
                }

                @Override
                protected void onResponse(JSONObject response, long locationId, Runnable runnable) {
                    lastResponseTime = SystemClock.uptimeMillis();
                    parseCheckInStatus(response, locationId, runnable);
                }
            };
    /**
     * Shared callback for updateInvoice in performCheckIn; its Long tag is read back as the
     * location id in onCheckInResponse.
     */
    private final Callback<JSONObject, Long> serverCallback = new Callback<JSONObject, Long>() {
        @Override
        public void handle(Result<JSONObject, Long> result) {
            onCheckInResponse(result);
        }
    };

    private void openStoreInfo(View ignored) {
        Intent storeInfoIntent = new Intent(this, StoreInfo.class);
        startActivity(storeInfoIntent);
    }

    /**
     * -2 means closed and any other negative value means unknown. Other values are capped at 999,
     * so 1500 shows as 999 followed by the Min string.
     */
    protected void showWaitEstimate(int estimate) {
        String labelText;

        if (estimate == -2) {
            labelText = getString(R.string.Closed);
        } else if (estimate < 0) {
            labelText = getString(R.string.Not_Available);
        } else {
            labelText = Math.min(estimate, 999) + " " + getString(R.string.Min);
        }

        waitMinutesView.setText(getBranding().replace(labelText));
    }

    /**
     * Writes the confirmation into the guest form and saves it before leaving. The confirmation
     * screen is started with request code 1, and this step then finishes with RESULT_OK.
     */
    protected void finishCheckIn(long locationId, long confirmationId, int minutesLeft,
            Date appointmentTime, String employeeName) {
        getNCIApp().getGuestForm().update(locationId, confirmationId, minutesLeft,
                appointmentTime, employeeName);

        // The guest's store position is only set when the response is for the store still selected.
        if (store.getLocationId() == locationId) {
            getNCIApp().setGuestStoreLatlng(store.getLocation());
        }
        getNCIApp().saveGuestForm();

        Intent confirmIntent = new Intent(this, CheckInConfirmation.class);
        startActivityForResult(confirmIntent, 1);
        setResult(RESULT_OK, confirmIntent);
        finish();
    }

    /**
     * The returned HttpPost is kept so that cancelling the dialog aborts it. The button stays
     * disabled until refreshViews runs from the response or the cancel.
     */
    protected void fetchAppointmentTimes(long employeeId, List<Long> selectedServices) {
        progressDialog = ProgressDialog.show(this, getString(R.string.Please_Wait),
                getString(R.string.Fetching_appointment_times));
        final HttpPost request = server.getAvailableTimes(store.getLocationId(), employeeId,
                selectedServices, new Callback<JSONArray, Object>() {
                    @Override
                    public void handle(Result<JSONArray, Object> result) {
                        onAppointmentTimesResponse(result);
                    }
                });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                request.abort();
                refreshViews();
            }
        });
        checkInButton.setEnabled(false);
    }

    /**
     * Waits for a store that is no longer selected are dropped, but the poller is still restarted
     * and the views refreshed.
     */
    protected void onEmployeeWaitsLoaded(e<Integer> waitTimes,
            long locationId) {
        if (locationId == store.getLocationId()) {
            store.setEmployeeWaits(waitTimes);
        }
        employeeWaitsTask.startIfIdle(-1);
        refreshViews();
    }

    /**
     * Appointment stores show the store-wide next appointment whichever employee is chosen. Other
     * stores look up the employee's own wait by customer id, and showWaitEstimate turns negative
     * values into Closed or Not Available.
     */
    protected void showEmployeeWait(Customer employee) {
        if (store.getAppointmentBased()) {
            showAppointmentTime(store.getNextAppointmentTime());
        } else {
            int waitMinutes = store.getWaitMinutes(employee.getCustomerId());

            showWaitEstimate(waitMinutes);
        }
    }

    /**
     * The parsed status is copied into the selected store through test only when the location id
     * still matches; the poller restarts either way.
     */
    protected void onCheckInStatus(CheckInLocation checkInData,
            long locationId) {
        if (locationId == store.getLocationId()) {
            store.test(checkInData);
        }
        waitTimeTask.startIfIdle(-1);
    }

    /**
     * Runs from serverCallback. On failure, a ServerException's own message is shown and any other
     * error gets the generic text; the views are then refreshed so the button can be enabled
     * again.
     */
    protected void onCheckInResponse(Result<JSONObject, Long> result) {
        dismissProgress();
        if (result.hasError()) {
            Throwable e = result.getError();
            logAsyncException(e, result.getStackTrace(), result.getTag());

            String error;
            if (e instanceof ServerException) {
                error = e.getMessage();
            } else {
                error = getString(R.string.Your_request_could_not_be_completed_);
            }
            showToast(error);
            runOnUiThread(refreshRunnable);
        } else {
            JSONObject invoiceResp;
            // The tag carries the location id the check-in was sent for, which finishCheckIn
            // compares with the store now selected.
            final long locationId = result.getTag();
            final long confirmationId;
            final int minutesLeft;
            final Date appointmentTime;
            final String employeeName;
            try {
                invoiceResp = result.getValue();
                // The confirmation id sits at objectId.idSnapshot.id. It and estimatedWaitMinutes
                // are required, so a missing one lands in the catch, while appointmentTime and
                // requestedEmployee are read with opt calls and may be absent.
                JSONObject objectId = DataUtils.getNestedObject(invoiceResp, "objectId.idSnapshot");
                confirmationId = objectId.getLong("id");
                minutesLeft = invoiceResp.getInt("estimatedWaitMinutes");
                appointmentTime = DataUtils.parseDateTime(invoiceResp.optString("appointmentTime"));
                JSONObject employeeJson = invoiceResp.optJSONObject("requestedEmployee");
                employeeName = employeeJson != null ? Customer.fromJson(employeeJson).getFullName()
                        : null;
            } catch (JSONException e) {
                if (Log.isLoggable(getLogTag(), Log.WARN)) {
                    Log.w(getLogTag(), e);
                }
                showToast(getString(R.string.Your_request_could_not_be_completed_));
                runOnUiThread(refreshRunnable);
                return;
            }
            // finishCheckIn starts activities and finishes this one, so it is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishCheckIn(locationId, confirmationId, minutesLeft, appointmentTime,
                            employeeName);
                }
            });
        }
    }

    /**
     * An empty list keeps the guest on this step with a toast. Otherwise the raw strings go to
     * SelectAppointment under rawAppointmentTimes with request code 1, and onActivityResult then
     * closes this step on an OK result.
     */
    protected void onAppointmentTimesLoaded(ArrayList<String> appointmentTimes) {
        if (appointmentTimes.isEmpty()) {
            showToast(getString(R.string.No_appointments_available));
            refreshViews();
        } else {
            Intent intent = new Intent(this, SelectAppointment.class);
            intent.putStringArrayListExtra("rawAppointmentTimes", appointmentTimes);
            startActivityForResult(intent, 1);
            refreshViews();
        }
    }

    /**
     * A null time falls back to the store's wait code: -2 shows Closed, and any other value shows
     * Not Available.
     */
    protected void showAppointmentTime(Date next) {
        String text;
        if (next != null) {
            text = DataUtils.formatTime(next);
        } else if (store.getCurrentEstimatedWaitTime() == -2) {
            text = getString(R.string.Closed);
        } else {
            text = getString(R.string.Not_Available);
        }
        waitMinutesView.setText(getBranding().replace(text));
    }

    protected void onServicesLoaded(List<ServiceItem> services,
            long locationId) {
        if (locationId == store.getLocationId()) {
            store.setServices(services);
        }
        servicesTask.startIfIdle(-1);
        refreshViews();
    }

    /**
     * All-or-nothing: one bad element abandons the whole list and posts the caller's runnable
     * instead, so a partial list never reaches onServicesLoaded.
     */
    protected void parseServices(JSONArray response,
            final long locationId, final Runnable runnable) {
        try {
            final List<ServiceItem> services = new ArrayList<ServiceItem>(response.length());
            for (int i = 0; i < response.length(); i++) {
                ServiceItem parsed = ServiceItem.fromJson(response.getJSONObject(i));
                services.add(parsed);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onServicesLoaded(services, locationId);
                }
            });
        } catch (JSONException e) {
            if (Log.isLoggable(getLogTag(), Log.WARN)) {
                Log.w(getLogTag(), e);
            }
            runOnUiThread(runnable);
        }
    }

    protected void parseEmployeeWaits(JSONObject response,
            final long locationId, final Runnable runnable) {
        try {
            // Keys are employee ids as decimal strings and values are minutes. A key that does not
            // parse as a long is handled like bad JSON. Example: {"12": 5} passes 12L and 5 to
            // waits.b.
            final e<Integer> waits = new e<Integer>(
                    response.length());
            for (Iterator<String> iter = response.keys(); iter.hasNext();) {
                String employeeId = iter.next();
                int wait = response.getInt(employeeId);
                waits.b(Long.parseLong(employeeId), wait);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onEmployeeWaitsLoaded(waits, locationId);
                }
            });
        } catch (JSONException | NumberFormatException e) {
            if (Log.isLoggable(getLogTag(), Log.WARN)) {
                Log.w(getLogTag(), e);
            }
            runOnUiThread(runnable);
        }
    }

    @Override
    public void setInputEnabled(boolean enabled) {
        super.setInputEnabled(enabled);

        updateButtonEnabled();
    }

    protected abstract String getLogTag();

    /**
     * Mirrors onCheckInResponse for the available-times request; every array element must be a
     * string.
     */
    protected void onAppointmentTimesResponse(Result<JSONArray, Object> result) {
        dismissProgress();
        if (result.hasError()) {
            Throwable e = result.getError();
            logAsyncException(e, result.getStackTrace(), result.getTag());

            String error;
            if (e instanceof ServerException) {
                error = e.getMessage();
            } else {
                error = getString(R.string.Your_request_could_not_be_completed_);
            }

            showToast(error);
            runOnUiThread(refreshRunnable);
        } else {
            JSONArray appointmentJson = result.getValue();
            // Times are kept exactly as the server sent them, and the selection screen receives
            // them unparsed.
            final ArrayList<String> appointmentTimes = new ArrayList<String>(
                    appointmentJson.length());
            try {
                for (int i = 0; i < appointmentJson.length(); i++) {
                    appointmentTimes.add(appointmentJson.getString(i));
                }
            } catch (JSONException e) {
                if (Log.isLoggable(getLogTag(), Log.WARN)) {
                    Log.w(getLogTag(), e);
                }
                showToast(getString(R.string.Your_request_could_not_be_completed_));
                runOnUiThread(refreshRunnable);
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onAppointmentTimesLoaded(appointmentTimes);
                }
            });
        }
    }

    protected void onEmployeesLoaded(List<Customer> employees,
            long locationId) {
        if (locationId == store.getLocationId()) {
            store.setEmployees(employees);
        }
        employeesTask.startIfIdle(-1);
        refreshViews();
    }

    /**
     * Same all-or-nothing parsing as parseServices.
     */
    protected void parseEmployees(JSONArray response, final long locationId, final Runnable runnable) {
        try {
            final List<Customer> employees = new ArrayList<Customer>(response.length());
            for (int i = 0; i < response.length(); i++) {
                Customer parsed = Customer.fromJson(response.getJSONObject(i));
                employees.add(parsed);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onEmployeesLoaded(employees, locationId);
                }
            });
        } catch (JSONException e) {
            if (Log.isLoggable(getLogTag(), Log.WARN)) {
                Log.w(getLogTag(), e);
            }
            runOnUiThread(runnable);
        }
    }

    /**
     * The update is built on a copy so the store itself is only changed on the UI thread, in
     * onCheckInStatus. wait is required; appt is optional.
     */
    protected void parseCheckInStatus(JSONObject response, final long locationId,
            final Runnable runnable) {
        // The exception is held and logged after the try, so the failure runnable is posted first.
        JSONException jsonExc = null;
        try {
            final CheckInLocation checkInResult = new CheckInLocation();
            checkInResult.test(store);
            // wait is read with getInt, so a missing or non-numeric value throws and no partial
            // update is posted.
            checkInResult.setCurrentEstimatedWaitTime(response.getInt("wait"));
            checkInResult.setNextAppointmentTime(DataUtils.parseDateTime(response
                    .optString("appt")));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onCheckInStatus(checkInResult, locationId);
                }
            });
        } catch (JSONException e) {
            jsonExc = e;
            runOnUiThread(runnable);
        }
        if (jsonExc != null && Log.isLoggable(getLogTag(), Log.WARN)) {
            Log.w(getLogTag(), jsonExc);
        }
    }

    protected abstract boolean canCheckIn();

    /**
     * Steps before the last show Continue. The last step shows Check In when there is only one
     * step and Finish otherwise. Example: 2 of 3 gives Continue, and 3 of 3 gives Finish.
     */
    protected void updateCheckInButton() {
        int stepIndex = getStepIndex();
        int stepCount = getTotalSteps();

        String buttonText;
        if (stepIndex < stepCount) {
            buttonText = getString(R.string.Continue_Check_In);
        } else if (stepCount == 1) {
            buttonText = getString(R.string.Check_In);
        } else {
            buttonText = getString(R.string.Finish_Check_In);
        }
        checkInButton.setText(getBranding().replace(buttonText));
    }

    public void checkMeIn(View ignored) {
        dismissKeyboard(ignored);

        // The confirmation shows only when isClosingSoon is true; Cancel just refreshes the views
        // and Continue checks in.
        if (store.isClosingSoon()) {
            AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
            // The title and message both use the branding's location type; only the title
            // capitalizes it.
            confirmBuilder.setTitle(DataUtils.capitalize(getBranding().getLocationType()) + " "
                    + getString(R.string.Closing_Soon));
            confirmBuilder.setMessage("This " + getBranding().getLocationType()
                    + " closes at " + store.getTodayHoursText()
                    + ". Do you want to continue checking in to this store?");
            confirmBuilder
                    .setNegativeButton(getString(R.string.Cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    refreshViews();
                                }
                            });
            confirmBuilder.setPositiveButton(getString(R.string.Continue),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            performCheckIn();
                        }
                    });
            confirmBuilder.show();
        } else {
            performCheckIn();
        }
    }

    protected void refreshViews() {
        updateButtonEnabled();
        updateCheckInButton();
    }

    protected void updateButtonEnabled() {
        // Both rules must hold: input enabled in the base activity and the subclass's canCheckIn.
        checkInButton.setEnabled(isInputEnabled() && canCheckIn());
    }

    /**
     * The request body comes from the app's accumulated guest form. The HttpPut is kept so that
     * cancelling the dialog aborts it, and the button stays disabled until a refresh.
     */
    protected void performCheckIn() {
        progressDialog = ProgressDialog.show(this, getString(R.string.Checking_In),
                getString(R.string.Please_wait_for_confirmation));
        final HttpPut request = server.updateInvoice(store.getLocationId(), getNCIApp()
                .buildRequestJson(), serverCallback);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                request.abort();
                refreshViews();
            }
        });
        checkInButton.setEnabled(false);
    }

    protected void dismissProgress() {
        // Posted to the UI thread because the dialog is a UI object and the response handlers call
        // this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A showing dialog is dismissed and the field cleared; a dialog that is not
                // showing is cancelled instead and the field is kept.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } else {
                        progressDialog.cancel();
                    }
                }
            }
        });
    }

    @Override
    public void goNext(View ignored) {
        openStoreInfo(ignored);
    }

    /**
     * The base count is 3 when an employee is chosen, 2 with more than one service, else 1;
     * appointment-based stores add one. Example: employee choice with appointments gives 4.
     */
    protected int getTotalSteps() {
        int totalSteps;
        if (store.getChooseEmployee()) {
            totalSteps = 3;
        } else if (store.getServices().size() > 1) {
            totalSteps = 2;
        } else {
            totalSteps = 1;
        }

        if (store.getAppointmentBased()) {
            totalSteps++;
        }
        return totalSteps;
    }

    protected abstract int getStepIndex();

    protected abstract String getStepTitle();

    /**
     * A single-step flow shows just the title. Otherwise step_d_of_d is filled with the index and
     * total, for example 2 and 4 for the second of four steps, followed by a dash and the title.
     */
    protected void updateStepLabel() {
        int index = getStepIndex();
        int totalSteps = getTotalSteps();

        String title;
        if (index == totalSteps && index == 1) {
            title = getStepTitle();
        } else {
            title = getString(R.string.step_d_of_d, index, totalSteps) + " - "
                    + getStepTitle();
        }

        stepLabel.setText(title);
    }

    protected void refreshWaitInfo() {
        if (store.getAppointmentBased()) {
            showAppointmentTime(store.getNextAppointmentTime());
        } else {
            showWaitEstimate(store.getCurrentEstimatedWaitTime());
        }
    }

    /**
     * Added to the store in onResume and removed in onPause, so location updates redraw the wait
     * only while this screen is in front.
     */
    private final Action refreshListener = new Action() {
        public void execute() {
            refreshWaitInfo();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 1 is used for both the confirmation and appointment screens. An OK result
        // from either passes RESULT_OK up and closes this step too.
        if (resultCode == RESULT_OK && requestCode == 1) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.server = getNCIApp().createApiClient();
    }

    @Override
    protected void onPause() {
        // All four tasks are stopped whether or not onResume started them.
        servicesTask.stop();
        employeesTask.stop();
        employeeWaitsTask.stop();
        waitTimeTask.stop();

        store.removeLocationListener(refreshListener);
        super.onPause();
    }

    @Override
    public void onPoweredByClick(View v) {
        Intent previewIntent = new Intent(this, LicensePreview.class);
        startActivity(previewIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Branding colors are applied on each resume, after the base class has tinted the title
        // buttons.
        Branding brand = getBranding();
        int primaryColor = brand.config.accentColor;
        storeNameView.setTextColor(primaryColor);
        waitMinutesView.setTextColor(primaryColor);
        checkInButton.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
        String labelText = store.getAppointmentBased() ? getString(R.string.Appointment_time)
                : getString(R.string.Estimated_wait_time);
        waitTimeView.setText(brand.replace(labelText + ":"));

        // The listener is registered and then run once, so the wait display is current immediately
        // and stays current while resumed.
        store.addLocationListener(refreshListener);
        refreshListener.execute();
        servicesTask.startIfIdle(-1);
        waitTimeTask.startIfIdle(-1);
        // Employees are only polled when an employee is chosen, and their waits only when the
        // store is also not appointment-based.
        if (store.getChooseEmployee()) {
            employeesTask.startIfIdle(-1);
            if (!store.getAppointmentBased()) {
                employeeWaitsTask.startIfIdle(-1);
            }
        }
        storeNameView.setText(store.getName());

        updateStepLabel();
    }

    @Override
    public void setContentView(int layoutResId) {
        // The step views are looked up right after the layout is set; a subclass must call
        // setContentView before onResume or any refresh touches them.
        super.setContentView(layoutResId);
        storeNameView = (TextView) findViewById(R.id.step_storename);
        stepLabel = (TextView) findViewById(R.id.step_label);
        waitTimeView = (TextView) findViewById(R.id.wait_estwaittime);
        waitMinutesView = (TextView) findViewById(R.id.wait_estwaitmin);
        checkInButton = (Button) findViewById(R.id.checkin_button);
    }
}
