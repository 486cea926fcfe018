// Stand-in for the location services client (obfuscated name a).
package com.a.a.a.d;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class a {
	private final Context context;
	private final com.a.a.a.a.b.a callbacks;
	private final com.a.a.a.a.b.b_2 failureListener;
	/** Non-null while connected. */
	private LocationManager manager;

	public a(Context context, com.a.a.a.a.b.a callbacks, com.a.a.a.a.b.b_2 failureListener) {
		this.context = context;
		this.callbacks = callbacks;
		this.failureListener = failureListener;
	}

	/** Connects; the outcome is reported on the main looper. */
	public void b() {
		final LocationManager found = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The manager is set at once, so a() works before the connected callback is posted,
		// whereas the library's client throws until it has connected.
		manager = found;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (found == null) {
					failureListener.a(new com.a.a.a.a.a_2(null));
				} else if (manager == found) {
					callbacks.a(null);
				}
			}
		});
	}

	public void c() {
		manager = null;
	}

	/** The newest last known location over all providers, or null if there is none. */
	public Location a() {
		if (manager == null) {
			throw new IllegalStateException("Not connected");
		}
		Location newest = null;
		for (String provider : manager.getAllProviders()) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}
}
