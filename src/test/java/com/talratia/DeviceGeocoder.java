/*
 * Replaces Geocoder.getFromLocationName, as installed by AppTestSupport's @Config, with a lookup
 * in the static places map.
 */
package com.talratia;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoder in tests: it knows the places a test gives it. */
@Implements(Geocoder.class)
public class DeviceGeocoder {
	/**
	 * Keyed by the exact query text, with each value as {latitude, longitude}.
	 */
	public static final Map<String, double[]> places = new HashMap<>();

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) {
		List<Address> found = new ArrayList<>();
		// An unknown name gives an empty list, and a known one gives one address whatever
		// maxResults asks.
		double[] point = places.get(name);
		if (point != null) {
			Address address = new Address(Locale.US);
			address.setLatitude(point[0]);
			address.setLongitude(point[1]);
			found.add(address);
		}
		return found;
	}
}
