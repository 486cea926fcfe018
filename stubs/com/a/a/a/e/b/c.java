// Stand-in for the maps library's CameraPosition (obfuscated name c).
package com.a.a.a.e.b;

public final class c {
	public final i target;
	public final float zoom;

	public c(i target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
