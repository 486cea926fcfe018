/*
 * Mutable holder for one check-in: store and customer ids, first and latest status, a date, an
 * employee name and extra values. update sets the core fields in one call, reset clears them
 * between check-ins, and toMap builds the payload with the store id under "store".
 */
package com.talratia.checkin;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the state of the current check-in: store, customer, status, date, employee name
 * and any extra values to send along with the store.
 */
public class CheckInState {
    /**
     * Marks that no status has been seen; reset restores it so the next real status becomes
     * firstStatus.
     */
    private static final int STATUS_UNKNOWN = -2;

    private int firstStatus;
    private int lastStatus;

    private long storeId;
    private long customerId;

    private Date date;

    private String employeeName;

    private Map<String, Object> extras;

    public CheckInState() {
        lastStatus = STATUS_UNKNOWN;
    }

    /**
     * Example: after reset, setStatus(3) then setStatus(5) leaves firstStatus 3 and lastStatus 5;
     * setStatus(STATUS_UNKNOWN) changes only lastStatus.
     */
    public void setStatus(final int status) {
        if ((status != STATUS_UNKNOWN) && (lastStatus == STATUS_UNKNOWN)) {
            firstStatus = status;
        }
        lastStatus = status;
    }

    public void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    public void setDate(final Date date) {
        this.date = date;
    }

    public void setEmployeeName(final String employeeName) {
        this.employeeName = employeeName;
    }

    public void update(final long storeId, final long customerId, final int status, final Date date, final String employeeName) {
        setStoreId(storeId);
        setCustomerId(customerId);
        setStatus(status);
        setDate(date);
        setEmployeeName(employeeName);
    }

    public void setExtras(final Map<String, Object> extras) {
        this.extras = extras;
    }

    /**
     * Zero means unset for both ids, as reset uses.
     */
    public boolean isComplete() {
        return (customerId != 0) && (storeId != 0);
    }

    public long getStoreId() {
        return storeId;
    }

    public boolean isStore(final long storeId) {
        return this.storeId == storeId;
    }

    public void setCustomerId(final long customerId) {
        this.customerId = customerId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public Date getDate() {
        return date;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    public Map<String, Object> getExtras() {
        return extras == null ? Collections.<String, Object>emptyMap() : extras;
    }

    public Map<String, Object> toMap() {
        final Map<String, Object> map = new HashMap<String, Object>(getExtras().size() + 1);

        // "store" is put after the extras, so it replaces any extra with that key.
        map.putAll(getExtras());
        map.put("store", getStoreId());

        return map;
    }

    /**
     * Extras are left in place; only the core fields are cleared.
     */
    public void reset() {
        setStoreId(0);
        setStatus(STATUS_UNKNOWN);
        setCustomerId(0);
        setDate(null);
        setEmployeeName(null);
    }
}
