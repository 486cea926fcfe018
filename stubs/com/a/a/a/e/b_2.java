// Stand-in for the maps library's CameraUpdateFactory (obfuscated name b_2).
package com.a.a.a.e;

import com.a.a.a.e.b.i;
import com.a.a.a.e.b.j;

public final class b_2 {
	public static a_2 a(i latLng, float zoom) {
		return new a_2(latLng, zoom, null, 0);
	}

	/** Fits bounds in the map view, keeping paddingPx pixels free on every side. */
	public static a_2 a(j bounds, int paddingPx) {
		return new a_2(null, 0, bounds, paddingPx);
	}
}
