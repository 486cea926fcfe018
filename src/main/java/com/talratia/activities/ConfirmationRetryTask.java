/*
 * Polls the server for the wait estimate on behalf of CheckInConfirmation, using that activity's
 * api client and guest form. The uptime of each reply is recorded so that the next poll lands 30
 * seconds after it. Replies go to the activity's onWaitResponse. A 404 error is taken to mean the
 * check-in was cancelled: the activity finishes with result 2.
 */
package com.talratia.activities;

import android.os.SystemClock;

import com.talratia.server.ServerException;
import com.talratia.checkin.CheckInState;
import com.mellania.android.shared.activities.BaseActivity;
import com.mellania.android.shared.util.Callback;

import org.json.JSONObject;

class ConfirmationRetryTask extends BaseActivity.RetryTask<JSONObject> {
	private long lastResponseTime = 0;
	final CheckInConfirmation activity;

	ConfirmationRetryTask(CheckInConfirmation activity) {
		// RetryTask is an inner class of BaseActivity, so its constructor needs the enclosing
		// activity as the qualifier.
		activity.super();
		this.activity = activity;
	}

	/**
	 * For -1, returns the rest of a 30000 ms window since the last reply: a reply 10000 ms ago
	 * gives 20000. Before any reply, lastResponseTime is 0, so the result is 30000 minus the whole
	 * uptime.
	 */
	@Override
	public long nextDelay(long currentDelay) {
		if (currentDelay == -1) {
			return Math.min(30000, 30000
					- (SystemClock.uptimeMillis() - lastResponseTime));
		} else {
			return currentDelay;
		}
	}

	@Override
	protected void performRequest(Callback<JSONObject, Long> callback) {
		CheckInState state = activity.getNCIApp().getGuestForm();
		activity.api.getInvoiceWait(state.getCustomerId(), state.toMap(),
				callback);
	}

	@Override
	protected void onResponse(JSONObject result,
			final long customerIdAsync, Runnable uiTask) {
		lastResponseTime = SystemClock.uptimeMillis();
		activity.onWaitResponse(result, customerIdAsync, uiTask);
	}

	@Override
	protected boolean handleError(Throwable thrown, final long customerIdAsync) {
		boolean handled = false;

		if (thrown instanceof ServerException) {
			final ServerException serverException = (ServerException) thrown;

			if (serverException.getCode() == 404) {
				// canceled
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						CheckInState state = activity.getNCIApp().getGuestForm();

						// The reset runs only if the 404 belongs to the current customer, so a
						// late reply about an earlier check-in is ignored; the error is still
						// reported as handled.
						if (state.getCustomerId() == customerIdAsync) {
							state.reset();
							activity.setResult(2);
							activity.finish();
						}
					}
				});

				handled = true;
			}
		}

		return handled;
	}
}
