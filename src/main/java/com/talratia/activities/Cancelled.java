/*
 * Shows the cancellation screen for the selected check-in location. onCreate puts the location
 * name in the title and wires the button, and onResume reapplies the accent colour and the
 * cancellation text each time the screen returns. Pressing the button reports RESULT_OK to the
 * caller and closes the screen.
 */
package com.talratia.activities;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talratia.checkin.Branding;
import com.talratia.checkin.CheckInLocation;
import com.talratia.henryday.R;

public class Cancelled extends CheckInBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cancelled);
		// When the feature is requested, the on-screen back button is hidden, leaving the done
		// button as the screen's own way out.
		if(isFeatureRequested())
			getBackButton().setVisibility(View.GONE);
		CheckInLocation location = getNCIApp().getSelectedStore();
		TextView title = (TextView)findViewById(R.id.cancelled_title);
		title.setText(location.getName());

		Button button = (Button)findViewById(R.id.checkin_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDone(v);
			}
		});
	}

	/**
	 * Reports RESULT_OK rather than a cancel, so the calling activity sees this step as finished
	 * normally.
	 */
	public void onDone(View view) {
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * Branding is applied here rather than in onCreate, so colours and text are refreshed every
	 * time the screen comes to the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Branding branding = getBranding();
		int highlightColor = branding.config.accentColor;

		TextView title = (TextView)findViewById(R.id.cancelled_title);
		title.setTextColor(highlightColor);

		TextView textView = (TextView)findViewById(R.id.cancelled_template);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// Appointment-based check-ins use a separate template, filled in from the store. The
		// movement method set above makes any links in it clickable.
		textView.setText((store.getAppointmentBased() ? branding.getCancelledApptTemplate() : branding.getCancelledTemplate()).render(store));

		Button button = (Button)findViewById(R.id.checkin_button);
		// MULTIPLY tints the button's existing background with the accent colour instead of
		// replacing the drawable.
		button.getBackground().setColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY);
		button.setText(branding.replace(getResources().getString(R.string.donebtn_text)));
	}
}
