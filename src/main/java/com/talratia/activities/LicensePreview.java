/*
 * Plays a two-step preview on the licensing screen. Each resume shows the waiting image, animates
 * it 1250 ms later, and after another 1250 ms swaps in the playing image with its own animation.
 * All steps are posted on a Handler that is created in onStart and cleared in onPause. Continue
 * opens PoweredBy, passing on the back-button text, and closes this screen.
 */
package com.talratia.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talratia.checkin.Branding;
import com.talratia.henryday.R;

public class LicensePreview extends CheckInBaseActivity implements
		Animation.AnimationListener {
	Animation secondAnimation;
	Animation firstAnimation;
	ImageView playingImage;
	ImageView waitingImage;

	/**
	 * Stays null until onStart; onResume relies on it having run first.
	 */
	private Handler animationHandler = null;
	private Runnable waitingRunnable = new Runnable() {		
		@Override
		public void run() {
			startWaitingAnimation();
		}
	};
	
	private Runnable playingRunnable = new Runnable() {		
		@Override
		public void run() {
			showPlayingImage();
		}
	};
	
	@Override
	public Branding getBranding() {
		return getNCIApp().getDefaultCategoryInfo();
	}
	
	/**
	 * Schedules the swap to the playing image 1250 ms after this animation starts.
	 */
	protected void startWaitingAnimation(){
		waitingImage.startAnimation(firstAnimation);
		animationHandler.postAtTime(playingRunnable, SystemClock
				.uptimeMillis()
				+ 1250);
	}

	/**
	 * The waiting image is hidden so that only the playing image shows.
	 */
	protected void showPlayingImage(){
		playingImage.setVisibility(View.VISIBLE);
		waitingImage.setVisibility(View.GONE);
		

		playingImage.startAnimation(secondAnimation);			
		
	}
   

	@Override
	public void goNext(View v) {
		super.goNext(v);

		Intent intent = new Intent(this, PoweredBy.class);
		intent.putExtra("BackButtonTextKey", getIntentExtra("BackButtonTextKey"));
		startActivity(intent);
		finish();
	}

	/**
	 * The listener is registered on both animations, but no callback acts on them.
	 */
	@Override
	public void onAnimationEnd(Animation arg0) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.licensepreview);
		// Dithering is turned on for the scroller's background drawable.
		findViewById(R.id.licensingpreviewscroller).getBackground().setDither(
				true);
		playingImage = (ImageView) findViewById(R.id.playingimg);
		waitingImage = (ImageView) findViewById(R.id.waitingimg);
		firstAnimation = AnimationUtils.loadAnimation(this, R.anim.animation1);
		firstAnimation.reset();
		firstAnimation.setAnimationListener(this);
		secondAnimation = AnimationUtils
				.loadAnimation(this, R.anim.animation2);
		secondAnimation.reset();
		secondAnimation.setAnimationListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both images are reset to the starting state, so every resume replays the sequence from
		// the waiting image.
		playingImage.setVisibility(View.GONE);
		waitingImage.setVisibility(View.VISIBLE);

		playingImage.clearAnimation();
		waitingImage.clearAnimation();

		animationHandler.postAtTime(waitingRunnable, SystemClock.uptimeMillis() + 1250);
		
		
		// The accent colour from getBranding, which returns the default category's branding, tints
		// the continue button and colours both texts.
		Integer fontColor = getBranding().config.accentColor;
		Button nextBtn = (Button) findViewById(R.id.license_continue);
		nextBtn.getBackground().setColorFilter(fontColor,
				PorterDuff.Mode.MULTIPLY);
		((TextView) findViewById(R.id.license_transform))
				.setTextColor(fontColor);

		((TextView) findViewById(R.id.license_worldwaits))
				.setTextColor(fontColor);
	}

	@Override
	protected void onPause() {
		// onResume posts the sequence again from the start.
		animationHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A new Handler is created on each start, on the thread running onStart.
		animationHandler = new Handler();
	}

}
