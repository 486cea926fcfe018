/*
 * Service entry holding an id and a display name, built from server JSON by fromJson. When the
 * item's productInfo JSON string has a localized "l" label for the current default locale, that
 * label replaces the plain name. Items sort by name, while equals and hashCode use both id and
 * name.
 */
package com.talratia.checkin;

import java.util.Locale;

import com.mellania.android.shared.util.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceItem implements Predicate<ServiceItem>,Comparable<ServiceItem> {

	/**
	 * Requires "name" and objectId.idSnapshot with an "id"; productInfo is optional and must be a
	 * String when present.
	 */
	public static ServiceItem fromJson(final JSONObject json) throws JSONException {
        final String name = json.getString("name");

        String localizedName = null;
		final Object productInfo = json.opt("productInfo");
		if ((productInfo != null) && !JSONObject.NULL.equals(productInfo)) {
			JSONObject info = null;
			// An unparsable productInfo is ignored and the plain name is kept.
			try {
			    info = new JSONObject((String)productInfo);
			} catch(final JSONException e) {
			    // Do nothing
			}

			if (info != null) {
				final Object label = DataUtils.optLocalized(Locale.getDefault(), info, "l");
			    if (!JSONObject.NULL.equals(label))
			        localizedName = (String)label;
			}
		}
		final JSONObject objectId = DataUtils.getNestedObject(json, "objectId.idSnapshot");
		// A found localized label always wins over "name".
		return new ServiceItem(objectId.getLong("id"), (localizedName == null) ? name : localizedName);
    }

    private final long serviceId;
    private final String serviceName;
    
	public ServiceItem(final long serviceId, final String serviceName) {
		this.serviceId = serviceId;
		this.serviceName = serviceName;
	}

	public int compareByName(final ServiceItem service) {
		return this.serviceName.compareTo(service.serviceName);
	}

	public String getServiceName() {
		return serviceName;
	}

    public boolean matches(final ServiceItem service) {
        return false;
    }

	@Override
	public boolean test(final ServiceItem obj) {
		return this.matches(obj);
	}

	public long getServiceId() {
		return serviceId;
	}

	/**
	 * Ordering uses the name alone, so items with equal names but different ids compare as 0 while
	 * equals treats them as different.
	 */
	@Override
	public int compareTo(final ServiceItem other) {
		return this.compareByName(other);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof ServiceItem)) return false;

		final ServiceItem service = (ServiceItem)obj;
	    if (this.serviceId != service.serviceId) return false;
	    if (this.serviceName == null) {
            if (service.serviceName != null) return false;
        } else if (!this.serviceName.equals(service.serviceName)) return false;

	    return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;

		int result = 1;
		// Folds the 64-bit id into 32 bits by XOR-ing its high half into its low half, as
		// Long.hashCode does.
		result = prime * result + (int) (this.serviceId ^ (this.serviceId >>> 32));
		result = prime * result + ((this.serviceName == null) ? 0 : this.serviceName.hashCode());

		return result;
	}

	@Override
	public String toString() {
		return this.getServiceName();
	}
}
