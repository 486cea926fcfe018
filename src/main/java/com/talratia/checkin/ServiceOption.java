package com.talratia.checkin;

import com.talratia.activities.StoreMapFragment;
import com.a.a.a.e.b.i;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Value object for one choice. equals and hashCode cover all seven fields.
 */
public class ServiceOption {
    public final i appointment;
	public final StoreMapFragment.MarkerState store;
	public final boolean selected;
	public final String description;
    public final String reference;
	public final BrandConfig type;
	public final List<String> options;

    public ServiceOption(final i appointment, final StoreMapFragment.MarkerState store, final boolean selected, final String description, final String reference, final BrandConfig type, final List<String> options) {
        this.appointment = appointment;
        this.store = store;
        this.selected = selected;
        this.description = description;
        this.reference = reference;
        this.type = type;
        // Copied into an unmodifiable list, so later changes to the caller's list do not affect
        // equality. A null list throws.
        this.options = Collections.unmodifiableList(new ArrayList<String>(options));
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof ServiceOption)) return false;

        final ServiceOption so = (ServiceOption)obj;
        if (this.selected != so.selected) return false;
        if (this.reference == null) {
            if (so.reference != null) return false;
        } else if (!this.reference.equals(so.reference)) return false;
        // type and store are compared by identity, not by equals.
        if (this.type != so.type) return false;
        if (this.appointment == null) {
            if (so.appointment != null) return false;
        } else if (!this.appointment.equals(so.appointment)) return false;
        if (this.store != so.store) return false;
        if (this.options == null) {
            if (so.options != null) return false;
        } else if (!this.options.equals(so.options)) return false;
        if (this.description == null) {
            if (so.description != null) return false;
        } else if (!this.description.equals(so.description)) return false;

        return true;
    }

    /**
     * Must stay consistent with equals. type and store are dereferenced without a null check, so
     * both must be non-null. 1231 and 1237 are the values Boolean.hashCode uses.
     */
    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;
        result = prime * result + (selected ? 1231 : 1237);
        result = prime * result + (reference == null ? 0 : reference.hashCode());
        result = prime * result + (type.hashCode());
        result = prime * result + (appointment == null ? 0 : appointment.hashCode());
        result = prime * result + store.ordinal();
        result = prime * result + (options == null ? 0 : options.hashCode());
        result = prime * result + (description == null ? 0 : description.hashCode());

        return result;
    }

}
