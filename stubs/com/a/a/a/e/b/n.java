// Stand-in for the maps library's MarkerOptions (obfuscated name n).
package com.a.a.a.e.b;

public final class n {
	i position;
	a_2 icon;

	public n a(i position) {
		this.position = position;
		return this;
	}

	public n a(a_2 icon) {
		this.icon = icon;
		return this;
	}
}
