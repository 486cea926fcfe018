/*
 * Shows one store's name, address, weekly hours, a directions button and a dial button, with the
 * store name and buttons tinted in the branding accent color. Hours are laid out as four text
 * columns filled line by line, so one row per weekday lines up across them. Colors are applied in
 * onResume, so every resume applies the current branding.
 */
package com.talratia.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talratia.checkin.Branding;
import com.talratia.checkin.DataUtils;
import com.talratia.checkin.DayHours;
import com.talratia.henryday.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

public class StoreInfo extends CheckInBaseActivity {
    /**
     * Matches " ext", " ext." or " ext. " in any case, to split an extension from a phone number.
     */
    private static final Pattern extensionPattern = Pattern.compile(" ext\\.? ?", Pattern.CASE_INSENSITIVE);

    private void fillHoursTable(int dayLabelId, int openHoursId, int dashHoursId, int closeHoursId) {
        // getWeekdays() is indexed by Calendar day constants, so SUNDAY through SATURDAY read the
        // matching names.
        String[] dayNames = new DateFormatSymbols(Locale.getDefault()).getWeekdays();
        StringBuilder daysList = new StringBuilder();
        StringBuilder openList = new StringBuilder();
        StringBuilder dashList = new StringBuilder();
        StringBuilder closeList = new StringBuilder();
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            daysList.append('\n').append(dayNames[i]).append(':');
            DayHours dayHours = store.getHoursForCalendarDay(i);
            // When isOpenAllDay() returns true, the row gets blank open and dash cells and the
            // Closed text in the close column.
            boolean open = !dayHours.isOpenAllDay();
            openList.append('\n').append(open?DataUtils.formatTime(dayHours.getOpenTime()):"");
            dashList.append('\n').append(open?"-":"");
            closeList.append('\n').append(open?DataUtils.formatTime(dayHours.getCloseTime()):getString(R.string.Closed));
        }
        // Every entry starts with a newline, so substring(1) drops only the leading one and keeps
        // the rows aligned.
        setTextById(dayLabelId, daysList.substring(1));
        setTextById(openHoursId, openList.substring(1));
        setTextById(dashHoursId, dashList.substring(1));
        setTextById(closeHoursId, closeList.substring(1));
    }

    public void onButton1(View ignored) {
        if (store != null) {
            getNCIApp().openMaps(this, store);
        }
    }

    public void onButton2(View ignored) {
        String rawPhoneNumber = store.getPhone();
        // Splits at most once, e.g. "(555) 123-4567 ext. 89" gives "(555) 123-4567" and "89",
        // dialed as "tel:5551234567;89". Only parentheses, spaces and hyphens are stripped from
        // the number part.
        String[] chunks = extensionPattern.split(rawPhoneNumber, 2);
        String phoneNumber = "tel:" + chunks[0].replaceAll("[() -]", "");
        if (chunks.length > 1) phoneNumber += ";" + chunks[1];
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse(phoneNumber));
        startOrTell(callIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storeinfo);
        setTitle(store.getBrandName());
        setTextById(R.id.info_storename, store.getName());
        setTextById(R.id.info_address, store.getDisplayAddress());
        fillHoursTable(R.id.info_hourslabels, R.id.info_openhours, R.id.info_dashhours, R.id.info_closehours);
        setTextById(R.id.button1, R.string.directionsbtn_text);
        Button button2 = (Button) findViewById(R.id.button2);
        String phone = store.getPhone();
        button2.setText(phone);
        // The class is the union of '0' and every non-digit, so the button is disabled when the
        // number has no digit from 1 to 9.
        if (phone.matches("[0[^\\d]]*")) {
            button2.setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Branding branding = getBranding();
        int accentColor = branding.config.accentColor;
        ((TextView)findViewById(R.id.info_storename)).setTextColor(accentColor);
        Button button1 = (Button) findViewById(R.id.button1);
        button1.setText(branding.replace(button1.getText().toString()));
        // MULTIPLY tints the existing button background with the accent color rather than
        // replacing it.
        button1.getBackground().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
        Button button2 = (Button) findViewById(R.id.button2);
        button2.getBackground().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
        button2.setTextColor(DataUtils.colorStateList(accentColor));
    }
}
