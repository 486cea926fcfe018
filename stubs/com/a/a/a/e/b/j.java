// Stand-in for the maps library's LatLngBounds and its Builder (obfuscated names j and j.a).
package com.a.a.a.e.b;

public final class j {
	public final i southwest;
	public final i northeast;

	private j(i southwest, i northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static a b() {
		return new a();
	}

	public static final class a {
		private double south = Double.POSITIVE_INFINITY;
		private double west = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double east = Double.NEGATIVE_INFINITY;

		private a() {
		}

		public a a(i point) {
			south = Math.min(south, point.a);
			north = Math.max(north, point.a);
			west = Math.min(west, point.b);
			east = Math.max(east, point.b);
			return this;
		}

		public j a() {
			// With no points this gives infinite corners; LatLngBounds.Builder throws
			// IllegalStateException.
			return new j(new i(south, west), new i(north, east));
		}
	}
}
