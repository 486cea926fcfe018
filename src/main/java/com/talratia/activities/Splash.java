/*
 * Shows a splash screen, starts the app's initialization and server info fetch, then opens
 * LocatorActivity and finishes. Each step is posted on a Handler 1250 ms after the one before:
 * resume, then startSplashSequence, then the playing image, then the locator. With a custom
 * splash, the locator opens right after initialization. Pausing drops every pending step, and
 * resuming starts the sequence again from the first delay.
 */
package com.talratia.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.talratia.NCIApp;
import com.talratia.server.ServerService;
import com.talratia.henryday.R;

public class Splash extends Activity implements Animation.AnimationListener {
    /**
     * Read once in onCreate; the animation and image fields are set only when this is true.
     */
    boolean useDefaultSplash;
    Animation waitingAnimation;
    Animation playingAnimation;
    ImageView waitingImage;
    ImageView playingImage;
    private Handler handler = null;
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            startSplashSequence();
        }
    };
    private Runnable showPlayingRunnable = new Runnable() {
        @Override
        public void run() {
            showPlayingImage();
        }
    };
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            openLocatorActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);
        useDefaultSplash = !getResources().getBoolean(R.bool.customSplashScreen);
        if (useDefaultSplash) {
            playingImage = (ImageView)findViewById(R.id.playingimg);
            waitingImage = (ImageView)findViewById(R.id.waitingimg);
            waitingAnimation = AnimationUtils.loadAnimation(this,R.anim.animation1);
            waitingAnimation.reset();
            waitingAnimation.setAnimationListener(this);
            playingAnimation = AnimationUtils.loadAnimation(this,R.anim.animation2);
            playingAnimation.reset();
            playingAnimation.setAnimationListener(this);
        }
    }

    @Override
    protected void onPause() {
        if (handler != null) {
            // Dropping all posted runnables keeps them from running after a pause, when the
            // handler is null.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (useDefaultSplash) {
            // Rewinds both animations so a resumed splash plays them from the start.
            waitingAnimation.reset();
            playingAnimation.reset();
        }

        handler = new Handler();
        // postAtTime uses the uptime clock, so this runs 1250 ms from now.
        handler.postAtTime(initRunnable, SystemClock.uptimeMillis() + 1250);
    }

    /**
     * The listener callbacks do nothing; the sequence is timed by the handler delays, not by
     * animation events.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    protected void startSplashSequence() {
        if (useDefaultSplash) {
            waitingImage.startAnimation(waitingAnimation);
            handler.postAtTime(showPlayingRunnable, SystemClock.uptimeMillis() + 1250);
        }

        // Another app can start this launcher activity with its own extras, so only a debuggable
        // build takes a server address from them.
        String urlOverride = getIntent().getStringExtra("urlBase");
        if (urlOverride != null && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            ServerService.baseUrlOverride = urlOverride;
        }

        Application appCtx = getApplication();
        // Initialization and the info fetch run only when the application object is an NCIApp.
        if (appCtx instanceof NCIApp) {
            NCIApp app = (NCIApp) appCtx;
            app.initialize(this);
            app.fetchInfoMap(app.createApiClient());
        }

        // A custom splash has no animation steps, so the next screen opens right away.
        if (!useDefaultSplash) {
            openLocatorActivity();
        }
    }

    protected void showPlayingImage() {
        playingImage.setVisibility(View.VISIBLE);
        waitingImage.setVisibility(View.GONE);
        playingImage.startAnimation(playingAnimation);
        // The last step; another 1250 ms after the playing animation starts.
        handler.postAtTime(finishRunnable, SystemClock.uptimeMillis() + 1250);
    }

    protected void openLocatorActivity() {
        Intent intent = new Intent(getApplicationContext(),LocatorActivity.class);
        startActivity(intent);
        // Finishing takes the splash out of the back stack, so Back from the locator does not
        // return here.
        finish();
    }
}
