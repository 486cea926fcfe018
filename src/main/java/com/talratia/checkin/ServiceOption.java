/*
 * Immutable description of what a store's map marker shows: position, marker state, whether the
 * store is appointment-based, two labels, the brand config and detail lines. equals and hashCode
 * compare these values, so descriptions built separately from the same inputs are equal and hash
 * alike.
 */
package com.talratia.checkin;

import com.talratia.activities.StoreMapFragment;
import com.a.a.a.e.b.i;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Value object for what one store's marker shows. equals and hashCode cover all seven fields.
 */
public class ServiceOption {
    public final i position;
	public final StoreMapFragment.MarkerState state;
	public final boolean appointmentBased;
	public final String primaryLabel;
    public final String secondaryLabel;
	public final BrandConfig config;
	public final List<String> detailLines;

    public ServiceOption(final i position, final StoreMapFragment.MarkerState state, final boolean appointmentBased, final String primaryLabel, final String secondaryLabel, final BrandConfig config, final List<String> detailLines) {
        this.position = position;
        this.state = state;
        this.appointmentBased = appointmentBased;
        this.primaryLabel = primaryLabel;
        this.secondaryLabel = secondaryLabel;
        this.config = config;
        // The list is copied and wrapped read-only, so later changes to the caller's list cannot
        // alter this object or its hash; passing null throws NullPointerException here.
        this.detailLines = Collections.unmodifiableList(new ArrayList<String>(detailLines));
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof ServiceOption)) return false;

        final ServiceOption so = (ServiceOption)obj;
        if (this.appointmentBased != so.appointmentBased) return false;
        if (this.secondaryLabel == null) {
            if (so.secondaryLabel != null) return false;
        } else if (!this.secondaryLabel.equals(so.secondaryLabel)) return false;
        // config and state are compared by identity, not by equals.
        if (this.config != so.config) return false;
        if (this.position == null) {
            if (so.position != null) return false;
        } else if (!this.position.equals(so.position)) return false;
        // state is an enum, as its ordinal() use in hashCode shows, so identity is its value
        // comparison.
        if (this.state != so.state) return false;
        if (this.detailLines == null) {
            if (so.detailLines != null) return false;
        } else if (!this.detailLines.equals(so.detailLines)) return false;
        if (this.primaryLabel == null) {
            if (so.primaryLabel != null) return false;
        } else if (!this.primaryLabel.equals(so.primaryLabel)) return false;

        return true;
    }

    /**
     * Must stay consistent with equals. config and state are dereferenced without a null check, so
     * both must be non-null. 1231 and 1237 are the values Boolean.hashCode uses.
     */
    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;
        result = prime * result + (appointmentBased ? 1231 : 1237);
        result = prime * result + (secondaryLabel == null ? 0 : secondaryLabel.hashCode());
        result = prime * result + (config.hashCode());
        result = prime * result + (position == null ? 0 : position.hashCode());
        // ordinal() is fixed for each constant, which keeps this consistent with the identity
        // check on state in equals.
        result = prime * result + state.ordinal();
        result = prime * result + (detailLines == null ? 0 : detailLines.hashCode());
        result = prime * result + (primaryLabel == null ? 0 : primaryLabel.hashCode());

        return result;
    }

}
