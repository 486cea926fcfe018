// Stand-in for the maps library's CameraUpdate (obfuscated name a_2).
package com.a.a.a.e;

import com.a.a.a.e.b.i;
import com.a.a.a.e.b.j;

public final class a_2 {
	/** Either target and zoom, or bounds and padding, are set. */
	final i target;
	final float zoom;
	final j bounds;
	final int padding;

	a_2(i target, float zoom, j bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}
