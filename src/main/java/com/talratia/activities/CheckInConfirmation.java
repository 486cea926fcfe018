/*
 * Shows the screen a guest sees once checked in: a branding template rendered for the selected
 * store, plus a wait estimate or appointment time that redraws itself every 30 seconds while the
 * guest form is complete. A ConfirmationRetryTask polls the server for the current wait, and each
 * reply goes through onWaitResponse, which stores it on the guest form and redraws the estimate.
 * Cancelling runs from button2 through a yes/no dialog to cancelCheckIn, then voidInvoice, then
 * onCancelResult, which either opens the Cancelled screen or restores input and shows a toast.
 * Polling starts in onResume and stops in onPause.
 */
package com.talratia.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talratia.server.ServerException;
import com.talratia.server.ServerService;
import com.talratia.checkin.Branding;
import com.talratia.checkin.CheckInLocation;
import com.talratia.checkin.CheckInState;
import com.talratia.checkin.DataUtils;
import com.talratia.henryday.R;
import com.mellania.android.shared.activities.BaseActivity;
import com.mellania.android.shared.util.Callback;
import com.mellania.android.shared.util.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInConfirmation extends CheckInBaseActivity {

	ServerService api;
	private Button cancelButton;
	private AlertDialog dialog;
	private CheckInLocation booking;

	/**
	 * Built during field initialisation, before onCreate has set api. This works because the task
	 * reads api only when a request runs, and it is first started in onResume.
	 */
	private BaseActivity.RetryTask<JSONObject> waitTask = new ConfirmationRetryTask(
			this);

	private Callback<JSONObject, Long> cancelCallback = new Callback<JSONObject, Long>() {

		@Override
		public void handle(Result<JSONObject, Long> result) {
			onCancelResult(result);
		}
	};

	private void openStoreInfo() {
		Intent intent = new Intent(this, StoreInfo.class);

		startActivity(intent);
	}

	/**
	 * Clears and saves the guest form, then opens Cancelled. Wrapped in runOnUiThread because it
	 * is reached from server callbacks.
	 */
	private void showCancelled() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				getNCIApp().getGuestForm().reset();
				getNCIApp().saveGuestForm();
				Intent intent = new Intent(CheckInConfirmation.this,
						Cancelled.class);

				CheckInConfirmation.this.startActivityForResult(intent, 1);
				// Result code 2 tells the caller the check-in is gone; ConfirmationRetryTask uses
				// the same code on its 404 path.
				setResult(2);
				finish();

			}
		});
	}

	/**
	 * Picks the text from three cases: an incomplete form gives Not_Available, an appointment
	 * store gives the formatted booked time, and otherwise the last status in minutes is shown, so
	 * status 12 gives "12 " plus the Min string. The method then reschedules itself every 30000
	 * ms, but only while the form is complete, so resetting the form ends the chain.
	 */
	private void refreshWaitEstimate() {
		CheckInState state = getNCIApp().getGuestForm();
		String estwaittime = null;

		if (!state.isComplete()) {
			estwaittime = null;
		} else if (booking.getAppointmentBased()) {
			estwaittime = DataUtils.formatTime(state.getDate());
		} else {
			int status = state.getLastStatus();

			// A negative status means no known wait; onWaitResponse stores -1 when the reply has
			// no usable "wait".
			if (status >= 0) {
				estwaittime = status + " " + getString(R.string.Min);
			}
		}

		TextView txtVw = (TextView) findViewById(R.id.wait_estwaitmin);

		txtVw.setText(getBranding().replace(
				(estwaittime != null) ? estwaittime : getString(R.string.Not_Available)));

		if (state.isComplete()) {
			postTask(new Runnable() {

				@Override
				public void run() {
					refreshWaitEstimate();
				}
			}, 30000);
		}
	}

	/**
	 * The progress dialog is dismissed and input restored first, whatever the outcome. A 404 or a
	 * reply echoing the guest's customer id counts as a successful cancel; any other error or
	 * reply ends in a toast.
	 */
	protected void onCancelResult(Result<JSONObject, Long> result) {
		dialog.dismiss();
		enableView(cancelButton);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setInputEnabled(true);
			}
		});

		if (result.hasError()) {
			Throwable error = result.getError();

			logAsyncException(error, result.getStackTrace(), result.getTag());

			String message;

			if (error instanceof ServerException) {
				ServerException serverEx = (ServerException) error;

				// A 404 means the server no longer holds this check-in, so it is handled as
				// already cancelled rather than as a failure.
				if (serverEx.getCode() == 404) {
					showCancelled();
					return;
				}
				message = error.getMessage();
			} else {
				message = getString(R.string.Your_request_could_not_be_completed_);
			}
			showToast(message);
		} else {
			try {
				// For example, a reply of {"objectId":{"idSnapshot":{"id":42}}} with customer id
				// 42 leads to showCancelled; a different id falls through to the toast.
				JSONObject objectId = DataUtils.getNestedObject(result
						.getValue(), "objectId.idSnapshot");
				long ticketId = objectId.getLong("id");

				if (ticketId == getNCIApp().getGuestForm().getCustomerId()) {
					showCancelled();
					return;
				}
			} catch (JSONException e) {
				// A malformed reply is only logged, and the generic toast below still shows.
				if (Log.isLoggable("CheckInConfirmation", Log.WARN)) {
					Log.w("CheckInConfirmation", e);
				}
			}
			showToast(getString(R.string.Your_request_could_not_be_completed_));
		}
	}

	/**
	 * wait stays -1 if parsing fails; uiTask then runs, but -1 is still stored and shown as
	 * Not_Available. startIfIdle(-1) re-arms polling, and the task turns -1 into the time left
	 * until 30 seconds after this reply.
	 */
	protected void onWaitResponse(JSONObject result, long customerIdAsync,
			Runnable uiTask) {
		int wait = -1;
		try {
			wait = result.getInt("wait");
		} catch (JSONException e) {
			if (Log.isLoggable("CheckInConfirmation", Log.WARN)) {
				Log.w("CheckInConfirmation", e);
			}
			runOnUiThread(uiTask);
		}
		getNCIApp().getGuestForm().setStatus(wait);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				refreshWaitEstimate();
			}
		});
		waitTask.startIfIdle(-1);
	}

	/**
	 * The button and input stay disabled until onCancelResult. If the user backs out of the
	 * progress dialog, cancelListener re-enables only the button.
	 */
	protected void cancelCheckIn() {
		cancelButton.setEnabled(false);
		setInputEnabled(false);
		dialog = ProgressDialog.show(this,
				getString(R.string.Cancelling_Check_In),
				getString(R.string.Please_wait_for_confirmation));
		dialog.setOnCancelListener(cancelListener);

		CheckInState state = getNCIApp().getGuestForm();
		api.voidInvoice(state.getCustomerId(), state.toMap(), cancelCallback);
	}

	@Override
    public void goNext(View v){
    	openStoreInfo();       
    }

	public void onButton1(View v) {
		// Done
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * The button is disabled before the dialog opens so it cannot be tapped twice; No or
	 * dismissing re-enables it, while Yes leaves it off through the request.
	 */
	public void onButton2(View v) {
		// Cancel
		cancelButton.setEnabled(false);

		// show confirmation upon cancel
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		Spanned msg;

		if (booking.getAppointmentBased()) {
			msg = getBranding().getCancelApptTemplate().render(booking);
		} else {
			msg = getBranding().getCancelTemplate().render(booking);
		}
		dialogBuilder.setTitle(R.string.Cancel_Check_In);
		dialogBuilder.setMessage(msg);
		dialogBuilder.setNegativeButton(R.string.No, noListener);
		dialogBuilder.setPositiveButton(R.string.Yes, yesListener);
		dialogBuilder.setOnCancelListener(cancelListener);
		dialogBuilder.show();
	}

	private DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			cancelCheckIn();
		}
	};

	private DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// re-enable the cancel button
			cancelButton.setEnabled(true);
		}
	};

	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			// re-enable the cancel button
			cancelButton.setEnabled(true);
		}
	};

	/**
	 * The cancel button stays visible only when the intent carries CancelMode set to true. When
	 * isFeatureRequested is true, Back is hidden and Next is shown, and goNext then opens
	 * StoreInfo.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkinconfirmation);

		api = getNCIApp().createApiClient();

		setTextById(R.id.button1, R.string.donebtn_text);
		cancelButton = (Button) findViewById(R.id.button2);
		cancelButton.setText(R.string.cancelbtn_text);

		TextView templateView = (TextView) findViewById(R.id.confirmation_template);
		boolean showCancel = getIntent().getBooleanExtra("CancelMode", false);

		if (isFeatureRequested()) {
			View backBtn = getBackButton();
			backBtn.setVisibility(View.GONE);

			View nextBtn = getNextButton();
			nextBtn.setVisibility(View.VISIBLE);
		}
		// booking must be set before the template render and refreshWaitEstimate below, since both
		// read it.
		booking = getNCIApp().getSelectedStore();

		templateView.setMovementMethod(LinkMovementMethod.getInstance());
		templateView.setText((booking.getAppointmentBased() ? getBranding()
				.getCheckedInApptTemplate() : getBranding()
				.getCheckedInTemplate()).render(booking));

		if (!showCancel) {
			cancelButton.setVisibility(View.GONE);
		}
		refreshWaitEstimate();
	}

	/**
	 * Stopping here keeps replies from arriving while the screen is hidden; onResume restarts the
	 * poll.
	 */
	@Override
	protected void onPause() {
		waitTask.stop();
		super.onPause();
	}

	/**
	 * The accent colour tint and the branding replacement of button labels are applied again on
	 * each resume, then polling restarts and the estimate is redrawn at once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Branding branding = getBranding();
		int fontColor = branding.config.accentColor;
		PorterDuffColorFilter tintFilter = 
				new PorterDuffColorFilter(fontColor, PorterDuff.Mode.MULTIPLY);

		cancelButton.setTextColor(DataUtils.colorStateList(fontColor));
		cancelButton.getBackground().setColorFilter(tintFilter);

		Button doneButton = (Button) findViewById(R.id.button1);

		doneButton.getBackground().setColorFilter(tintFilter);
		((TextView) findViewById(R.id.wait_estwaitmin)).setTextColor(fontColor);
		((TextView) findViewById(R.id.confirmation_title))
				.setTextColor(fontColor);

		doneButton.setText(branding.replace(doneButton.getText().toString()));
		cancelButton.setText(branding.replace(cancelButton.getText().toString()));

		String startLabel = booking.getAppointmentBased() ? getString(R.string.Appointment_time)
				: getString(R.string.Estimated_wait_time);

		((TextView) findViewById(R.id.wait_estwaittime)).setText(branding
				.replace(startLabel + ":"));
		waitTask.startIfIdle(-1);
		refreshWaitEstimate();
	}
}
