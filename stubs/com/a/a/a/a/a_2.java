// Stand-in for the play services client's ConnectionResult (obfuscated name a_2).
package com.a.a.a.a;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class a_2 {
	private final PendingIntent resolution;

	/** resolution may be null when the failure cannot be resolved. */
	public a_2(PendingIntent resolution) {
		this.resolution = resolution;
	}

	/** Whether the failure has a resolution. */
	public boolean a() {
		return resolution != null;
	}

	/** Starts the resolution; its result comes back to the activity under requestCode. */
	public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		// Without a resolution this throws NullPointerException; ConnectionResult instead does
		// nothing.
		activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
	}
}
