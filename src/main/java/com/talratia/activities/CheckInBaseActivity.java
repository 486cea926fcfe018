/*
 * Base screen for the check-in flow. onCreate initializes the app and captures the selected store,
 * and getBranding then uses that store to look up branding. When a custom title bar was requested,
 * setContentView inflates it and picks up the title, back and next buttons. It seeds the back
 * label from an intent extra or a default string. onResume then tints and rebrands those buttons,
 * so the content view has to be set before the activity resumes.
 */
package com.talratia.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talratia.NCIApp;
import com.talratia.checkin.Branding;
import com.talratia.checkin.CheckInLocation;
import com.talratia.checkin.DataUtils;
import com.talratia.henryday.R;
import com.mellania.android.shared.activities.BaseActivity;

public abstract class CheckInBaseActivity extends BaseActivity {
    /**
     * The store selected in the app when this activity was created; subclasses read it from here
     * rather than asking the app again.
     */
    protected CheckInLocation store;

    /**
     * Branding is looked up for the store, which is only set in onCreate, so this is meant for
     * use after onCreate has run.
     */
    public Branding getBranding() {
        return getNCIApp().getCategoryInfoFor(store);
    }

    /**
     * Looks the view up in the current content view and casts it, so the id must belong to a
     * TextView in the layout already set.
     */
    protected void setTextById(int id, int resId) {
        TextView textView = (TextView) findViewById(id);
        textView.setText(resId);
    }

    protected void setTextById(int id, CharSequence seq) {
        TextView textView = (TextView) findViewById(id);
        textView.setText(seq);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app is initialized before the selected store is read, and every subclass takes its
        // store from here.
        getNCIApp().initialize(this);
        store = getNCIApp().getSelectedStore();
    }

    public void onPoweredByClick(View v) {
        Intent previewIntent = new Intent(this, LicensePreview.class);
        startActivity(previewIntent);
    }

    /** Starts another app's screen, or says so when no app on the device takes the intent. */
    protected void startOrTell(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.Your_request_could_not_be_completed_));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The accent color tints the text of both title buttons and is multiplied over the next
        // button's background. Both buttons are null-checked because setContentView only finds
        // them when the custom title was requested.
        Branding brand = getBranding();
        Integer theme = brand.config.accentColor;
        ColorStateList colorList = DataUtils.colorStateList(theme);
        if (backButton != null) {
            backButton.setTextColor(colorList);
            // replace runs on the label currently shown, so text set in setContentView is
            // rebranded on each resume.
            backButton.setText(brand.replace(backButton.getText().toString()));
        }

        if (nextButton != null) {
            nextButton.setTextColor(colorList);
            nextButton.setText(brand.replace(nextButton.getText().toString()));
            nextButton.getBackground().setColorFilter(theme, PorterDuff.Mode.MULTIPLY);
        }
    }

    public NCIApp getNCIApp() {
        // The cast only succeeds when the running Application is an NCIApp.
        return (NCIApp) getApplication();
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // The custom title layout is applied after the content view is set, and the title views
        // are looked up only then because they live in that layout.
        if (featureRequested) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitle);
            titleView = (TextView) findViewById(R.id.CustomTitleText);
            backButton = (Button) findViewById(R.id.CustomTitleBack);
            nextButton = (Button) findViewById(R.id.CustomTitleNext);

            TextView titleText = getTitleView();
            titleText.setText(getTitle());

            // A caller can override the back label by passing BackButtonTextKey in the intent;
            // otherwise the localized Back string is used.
            String backButtonText = getExtraOrDefault("BackButtonTextKey", getString(R.string.Back));
            getBackButton().setText(backButtonText);
        }
    }
}
