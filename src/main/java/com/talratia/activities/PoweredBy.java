/*
 * Shows a screen using the app's default category branding: onCreate lays out the screen and
 * dithers the scroller's background, onResume tints the phone and email buttons with the accent
 * color, and each click handler builds an email or dial intent for startOrTell.
 */
package com.talratia.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talratia.checkin.Branding;
import com.talratia.henryday.R;

public class PoweredBy extends CheckInBaseActivity {
	@Override
	public Branding getBranding() {
		return getNCIApp().getDefaultCategoryInfo();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poweredby);
		// Dither the scroller's background
		View scrollView = findViewById(R.id.poweredbyscroller);
		scrollView.getBackground().setDither(true);
	}
	public void onEmailClick(View v) {
		Intent emailIntent = new Intent(Intent.ACTION_VIEW);
		// The email subject is the app's label followed by " Android".
		String subject = getAppLabel(this) + " Android";
		emailIntent.setData(Uri.parse("mailto:licensing@vendor.example?subject=" + subject));
		startOrTell(emailIntent);
	}
	public void onPhoneClick(View v) {
		Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
		phoneIntent.setData(Uri.parse("tel:5555550100"));
		startOrTell(phoneIntent);
	}
	@Override
	protected void onResume() {
		super.onResume(); // Always call the superclass method first

		int buttonColor = getBranding().config.accentColor;
		Button phoneButton = (Button) findViewById(R.id.license_phone);
		// MULTIPLY blends the accent color into the button's existing background drawable, so its
		// shading stays while it takes on the tint.
		phoneButton.getBackground().setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
		Button emailButton = (Button) findViewById(R.id.license_email);
		emailButton.getBackground().setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
	}
	/**
	 * Gets the application's name from the android:Label value in the AndroidManifest.xml file.
	 */
	public static String getAppLabel(Context context) {
		ApplicationInfo appinfo = context.getApplicationInfo();
		int stringId = appinfo.labelRes;
		// labelRes is zero when the manifest label is a literal string, so nonLocalizedLabel is
		// read instead of a string resource.
		return stringId == 0 ? appinfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}
}
