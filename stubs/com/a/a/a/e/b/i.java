// Stand-in for the maps library's LatLng (obfuscated name i).
package com.a.a.a.e.b;

public final class i {
	/** Latitude in degrees. */
	public final double a;
	/** Longitude in degrees. */
	public final double b;

	public i(double latitude, double longitude) {
		// Stored as given; LatLng clamps latitude and wraps longitude.
		a = latitude;
		b = longitude;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof i)) return false;
		i other = (i) obj;
		return Double.compare(a, other.a) == 0 && Double.compare(b, other.b) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(a) + Double.hashCode(b);
	}
}
