/*
 * Builds bitmap map markers for check-in locations and keeps one marker per location id in
 * markerCache. showMarker turns a location and the guest's CheckInState into a ServiceOption
 * holding the state, labels, brand config and detail lines, and redraws only when that value
 * differs from the cached one. renderMarker draws into a density-scaled bitmap, hands it to
 * J().a(...), and stores the returned m together with its ServiceOption in a SlotSelection. The
 * text helpers wrap labels and squeeze them horizontally to fit. density is set in c(Bundle), and
 * that must happen before any marker is drawn, because a zero density gives a zero-sized bitmap,
 * which Bitmap.createBitmap rejects.
 */
package com.talratia.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.a.g.e;

import com.a.a.a.e.b.a_2;
import com.a.a.a.e.b.m;
import com.a.a.a.e.b.n;
import com.a.a.a.e.g;
import com.talratia.NCIApp;
import com.talratia.checkin.Branding;
import com.talratia.checkin.BrandConfig;
import com.talratia.checkin.CheckInLocation;
import com.talratia.checkin.CheckInState;
import com.talratia.checkin.DataUtils;
import com.talratia.checkin.DayHours;
import com.talratia.checkin.ServiceOption;
import com.talratia.checkin.SlotSelection;
import com.talratia.henryday.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class StoreMapFragment extends g {

    /**
     * The declaration order matters: isActive compares ordinals, so CHECK_IN and CHECKED_IN must
     * stay first. Reordering would change which markers get the taller body, the circle and the
     * detail lines.
     */
    public enum MarkerState {
        CHECK_IN, CHECKED_IN, CLOSED, NOT_AVAILABLE;

        boolean isActive() {
            return ordinal() <= CHECKED_IN.ordinal();
        }
    }

    /**
     * Layout sizes are in density-independent units, because the canvas is scaled by density
     * before drawing. The header strip runs from 37 to 57, where the pointer starts, and the
     * pointer tip reaches markerHeight (64).
     */
    private static final int markerHeight = 64;
    private static final float markerWidth = 72;
    private static final float headerHeight = 20;
    private static final float headerY = 37;
    private static final float labelPadding = 6;

    /**
     * Entries are stored under the location id and pair each marker with the ServiceOption it was
     * drawn from, so showMarker can tell when a redraw is needed.
     */
    private e<SlotSelection> markerCache = new e<SlotSelection>();

    /**
     * This marker is held apart from markerCache. It is set only by updateMarker and released by
     * clearPending.
     */
    private m pendingMarker;

    private float density;

    /**
     * Throws ClassCastException if the application object is not an NCIApp.
     */
    public NCIApp getApp() { return (NCIApp) c().getApplication(); }

    /**
     * Calling this again does nothing, because the field is nulled after a() is called on the
     * marker.
     */
    public void clearPending() {
        if (pendingMarker != null) {
            pendingMarker.a();
            pendingMarker = null;
        }
    }

    /**
     * Returns null when the id has no entry. Otherwise the entry is dropped and a() has already
     * been called on the returned marker.
     */
    public m removeMarker(long locId) {
        m result = null;

        SlotSelection old = markerCache.a(locId);
        if (old != null) {
            markerCache.c(locId);
            result = old.marker;
            result.a();
        }

        return result;
    }

    /**
     * The ServiceOption is rebuilt on every call, but drawing happens only on the first call for
     * an id or when ServiceOption.equals reports a change. An unchanged wait time, for example,
     * returns the same marker without drawing.
     */
    public m showMarker(CheckInLocation location, CheckInState guestForm) {
        SlotSelection old = markerCache.a(location.getLocationId());
        ServiceOption info = buildInfo(location, guestForm);
        if (needsRefresh(old, info)) {
            if (old != null)
                old.marker.a();
            old = renderMarker(info);
            markerCache.c(location.getLocationId(), old);
        }
        return old.marker;
    }

    private boolean needsRefresh(SlotSelection current, ServiceOption update) {
        return (current == null) || (! update.equals(current.info));
    }

    /**
     * Collects every input that affects the drawing, so equality of two ServiceOption values
     * decides whether a redraw is needed.
     */
    private ServiceOption buildInfo(CheckInLocation location, CheckInState guestForm) {
        com.a.a.a.e.b.i latlng = location.getLocation();
        MarkerState state = statusOf(location, guestForm);
        boolean appointmentBased = location.getAppointmentBased();
        String primaryLabel = getPrimaryLabel(location, guestForm);
        String secondaryLabel = getSecondaryLabel(location, guestForm);

        final Branding category = getApp().getCategoryInfoFor(location);
        // Inactive states get an empty list, which is safe because renderMarker reads detail lines
        // only for active states. Active states always get at least one line.
        List<String> lines = state.isActive() ? detailLines(location, guestForm) : Collections.<String> emptyList();
        return new ServiceOption(latlng, state, appointmentBased, primaryLabel, secondaryLabel, category.config, lines);
    }

    /**
     * Branch order sets precedence: being checked in wins over everything, and a wait of -2 means
     * closed. Any other negative wait gives NOT_AVAILABLE, and so does an appointment location
     * with no next time. This covers an appointment location that has a next time but a negative
     * wait.
     */
    private MarkerState statusOf(CheckInLocation location, CheckInState state) {
        if (state.isStore(location.getLocationId()))
            return MarkerState.CHECKED_IN;
        else if (location.getCurrentEstimatedWaitTime() == -2)
            return MarkerState.CLOSED;
        else if (location.getAppointmentBased() && (location.getNextAppointmentTime() == null))
            return MarkerState.NOT_AVAILABLE;
        else if ((! location.getAppointmentBased()) && (location.getCurrentEstimatedWaitTime() < 0))
            return MarkerState.NOT_AVAILABLE;
        else if (location.getCurrentEstimatedWaitTime() < 0)
            return MarkerState.NOT_AVAILABLE;
        else
            return MarkerState.CHECK_IN;
    }

    /**
     * Appointment cases split the formatted time on spaces, so each space-separated part becomes
     * its own line. Walk-in cases give a number followed by the Min string. renderMarker draws at
     * most the first two lines.
     */
    private List<String> detailLines(CheckInLocation location, CheckInState state) {
        List<String> lines;
        final boolean checkedIn = state.isStore(location.getLocationId());

        if (checkedIn && location.getAppointmentBased()) {
            lines = Arrays.asList(DataUtils.formatTime(state.getDate()).split(" "));
        } else if (location.getAppointmentBased()) {
            lines = Arrays.asList(DataUtils.formatTime(location.getNextAppointmentTime()).split(" "));
        } else if (checkedIn && (! location.getAppointmentBased())) {
            lines = new ArrayList<String>(2);
            // A negative last status shows the N_A string in place of the number.
            lines.add((state.getLastStatus() >= 0) ? "" + state.getLastStatus() : a(R.string.N_A));
            lines.add(a(R.string.Min));
        } else {
            lines = new ArrayList<String>(2);
            lines.add(location.getWaitTimeText());
            lines.add(a(R.string.Min));
        }

        return lines;
    }

    /**
     * Falls back to the location's name when there is neither a check-in, a next appointment nor a
     * non-negative wait.
     */
    public String getPrimaryLabel(CheckInLocation location, CheckInState state) {
        if (location.getAppointmentBased() && state.isStore(location.getLocationId()))
            return a(R.string.Appt__Time);
        else if (state.isStore(location.getLocationId()))
            return a(R.string.Est__Wait);
        else if (location.getAppointmentBased() && (location.getNextAppointmentTime() != null))
            return a(R.string.Next__Appt_);
        else if (! location.getAppointmentBased() && (location.getCurrentEstimatedWaitTime() >= 0))
            return a(R.string.Est__Wait);
        else
            return location.getName();
    }

    /**
     * The sentinel wait values -2, -3, -4 and -8 are checked before any check-in availability. A
     * location allowing same-day check-in before opening shows its hours text in place of
     * Check_In.
     */
    public String getSecondaryLabel(CheckInLocation location, CheckInState state) {
        if (state.isStore(location.getLocationId()))
            return a(R.string.Checked_In);
        else if (location.getCurrentEstimatedWaitTime() == -2)
            return getHoursText(location);
        else if (location.getCurrentEstimatedWaitTime() == -3)
            return a(R.string.View_Details);
        else if (location.getCurrentEstimatedWaitTime() == -4)
            return a(R.string.Coming_Soon);
        else if (location.getCurrentEstimatedWaitTime() == -8)
            return a(R.string.Lunch_Break);
        else if (location.getCheckInBeforeOpenAllowed() && location.getBeforeOpenSameDay() && location.getCheckInAllowedNow())
            return getHoursText(location);
        else if (location.getAppointmentBased() && (location.getNextAppointmentTime() != null))
            return a(R.string.Check_In);
        else if (! location.getAppointmentBased() && (location.getCurrentEstimatedWaitTime() >= 0))
            return a(R.string.Check_In);
        else
            return a(R.string.Not_Available);
    }

    /**
     * Before today's opening time this returns "Opens at" plus the time. Otherwise it looks ahead
     * for the next day whose isOpenAllDay() is false.
     */
    public String getHoursText(CheckInLocation entry) {
        final Calendar now = new GregorianCalendar(Locale.US);
        final int today = DayHours.previousDayOfWeek(now.get(Calendar.DAY_OF_WEEK));
        DayHours dh = entry.getDayHours(today);
        Calendar openDate = new GregorianCalendar(Locale.US);
        // The comparison uses the full date carried by getOpenTime(), not only its time of day.
        openDate.setTime(dh.getOpenTime());

        final String status;
        if (now.before(openDate)) {
            status = a(R.string.Opens_at) + " " + dh.formatTime(dh.getOpenTime());
        } else {
            // Walk forward through the week, wrapping from 7 back to 1
            int whichDay = today % 7 + 1;
            // Example: if today is 3 and day 4 is not open all day, the loop stops at 4 and the
            // text reads "Open on" plus day 4's name. If all six other days are open all day,
            // whichDay comes back to today.
            while (whichDay != today) {
                if (! entry.getDayHours(whichDay).isOpenAllDay())
                    break;
                whichDay = whichDay % 7 + 1;
            }
            // Coming_Soon appears only when all seven days, today included, report isOpenAllDay().
            if ((whichDay == today) && entry.getDayHours(whichDay).isOpenAllDay()) {
                status = a(R.string.Coming_Soon);
            } else {
                final String day = formatDay(today, whichDay);
                status = a(R.string.Open_on) + " " + day + ".";
            }
        }
        return status;
    }

    /**
     * %ta gives the abbreviated US weekday name, for example "Wed". The day index is mapped with
     * nextDayOfWeek, opposite to the previousDayOfWeek used for today.
     */
    private String formatDay(int today, int day) {
        final Locale locale = Locale.US;
        final GregorianCalendar temp = new GregorianCalendar(locale);
        temp.set(Calendar.DAY_OF_WEEK, DayHours.nextDayOfWeek(day));
        return String.format(locale, "%ta", temp);
    }

    /**
     * clearPending runs first, so at most one pending marker exists. The icon comes from the
     * category returned for a null location, scaled by density.
     */
    public void updateMarker(com.a.a.a.e.b.i location) {
        clearPending();
        a_2 icon = getApp().getCategoryInfoFor(null).config.getIcon(density);
        pendingMarker = J().a(new n().a(location).a(icon));
    }

    /**
     * Only reads the entry; it never draws or changes the cache.
     */
    public m getMarker(long locId) {
        final SlotSelection existing = markerCache.a(locId);
        return (existing == null) ? null : existing.marker;
    }

    /**
     * Active markers are 10 units taller, and every body element is shifted down by that
     * extension. At density 2 an active marker is 144 by 148 pixels and an inactive one 144 by
     * 128.
     */
    private SlotSelection renderMarker(ServiceOption info) {
        final MarkerState state = info.state;
        final boolean active = state.isActive();
        final BrandConfig category = info.config;
        final float extension = active ? 10f : 0;
        final float height = markerHeight + extension;

        Bitmap image = Bitmap.createBitmap(Math.round(density * markerWidth), Math.round(density * height),
                                           Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.scale(density, density);
        final int brand = colorFor(category, state);
        final int header = category.bottomBox;

        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.FILL_AND_STROKE);
        stroke.setColor(brand);
        stroke.setStrokeWidth(1.5f);

        // The body spans x 2 to 70 and y 7 to 57, plus the extension.
        canvas.drawRoundRect(makeRect(2f, 7f + extension, 68f, 50f), 2.825f, 2.825f, stroke);

        // The triangle (30,57), (42,57), (36,64) hangs below the body, so its tip lands on the
        // bitmap's bottom edge, at height.
        Path pointer = buildPath(extension, 30f, 57f, 42f, 57f, 36f, 64f);
        pointer.close();
        canvas.drawPath(pointer, stroke);

        stroke.setStyle(Paint.Style.STROKE);
        // From here stroke only outlines, so later paints copied from it outline in the brand
        // color.
        int alpha = 10;

        RectF headerBox =  makeRect(0, headerY + extension, markerWidth, headerHeight);
        // The layer's alpha of 10 out of 255 composites the header fill and outline as a faint
        // tint over the body.
        int layer = canvas.saveLayerAlpha(headerBox, 255, alpha);
        try {
            canvas.clipRect(headerBox);
            Paint fill = new Paint(stroke);
            fill.setColor(header);
            fill.setStyle(Paint.Style.FILL);
            canvas.drawRect(headerBox, fill);
            canvas.drawRect(headerBox, stroke);
        } finally {
            // Restoring in finally keeps the canvas save stack balanced even if a draw call
            // throws.
            canvas.restoreToCount(layer);
        }

        if (active) {
            Paint circle = new Paint(stroke);
            circle.setColor(Color.WHITE);
            circle.setStyle(Paint.Style.FILL);

            // The circle is not shifted by the extension, so it spans y 3 to 41 and rises above
            // the body, which starts at 17 on active markers.
            canvas.drawCircle(50.5f, 22f, 19f, circle);
            canvas.drawCircle(50.5f, 22f, 19f, stroke);
        }

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(11.3f);
        text.setColor(Color.WHITE);
        // The top is height minus 55.3, so 18.7 on active markers and 8.7 on inactive ones. Up to
        // two lines of 14 units each fit in a width of 60.
        drawWrappedText(canvas, info.primaryLabel, makeRect(labelPadding, height - 55.3f,
                                                           markerWidth - 2 * labelPadding, 14f), 2, text);

        text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(13.17f);
        text.setColor(brand);
        text.setTextAlign(Paint.Align.CENTER);
        // With CENTER alignment, the left edge of 36 is the marker's horizontal middle, while 64
        // is used only as the fitting width. The top falls inside the header strip.
        drawFittedText(canvas, info.secondaryLabel, makeRect(markerWidth / 2, 40f + extension, markerWidth - 8, height), text);

        if (active) {
            // Walk-in numbers use 16 units at top 6 (22 minus 16). Appointment times use 13.3
            // units at top 10.7, centered at 51 beside the circle center of 50.5.
            final float textSize = info.appointmentBased ? 13.3f : 16f;
            float numberViewY = info.appointmentBased ? 24 : 22;
            float absoluteNumberY = numberViewY - textSize;
            text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setTextSize(textSize);
            text.setColor(Color.BLACK);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTypeface(Typeface.DEFAULT_BOLD);

            drawFittedText(canvas, info.detailLines.get(0),
                           makeRect(51f, absoluteNumberY, 50f, height), text);

            // The second line reuses the bold paint at a smaller size with the default typeface.
            // Any lines after the second are never drawn.
            if (info.detailLines.size() > 1) {
                text.setTextSize(9.4f);
                text.setTypeface(Typeface.DEFAULT);
                drawFittedText(canvas, info.detailLines.get(1),
                               makeRect(51f, 23f, 50f, height), text);
            }
        }

        m marker = J().a(new n().a(info.position).a(com.a.a.a.e.b.b.a(image)));
        return new SlotSelection(marker, info);
    }

    /**
     * The default branch uses the NOT_AVAILABLE color.
     */
    private int colorFor(BrandConfig category, MarkerState state) {
        final int brand;
        switch (state) {
        case CHECK_IN: brand = category.checkInColor; break;
        case CHECKED_IN: brand = category.checkedInColor; break;
        case CLOSED: brand = category.closedColor; break;
        case NOT_AVAILABLE: brand = category.notAvailableColor; break;
        default:
            brand = category.notAvailableColor;
        }
        return brand;
    }

    /**
     * Points are x,y pairs, and each y is shifted by extension. Starting at i = 3 pairs indices
     * (2,3), (4,5) and so on, and an odd trailing value is ignored. The caller closes the path.
     */
    private Path buildPath(float extension, float... points) {
        Path path = new Path();
        if (points.length >= 2)
            path.moveTo(points[0], points[1] + extension);
        for (int i = 3; i < points.length; i += 2)
            path.lineTo(points[i - 1], extension + points[i]);
        return path;
    }

    /**
     * Turns left, top, width and height into RectF's left, top, right and bottom.
     */
    private RectF makeRect(float x1, float y1, float width, float height) {
        return new RectF(x1, y1, x1 + width, y1 + height);
    }

    private void drawWrappedText(Canvas canvas, String text, RectF bounds, int lineLimit, Paint paint) {
        String[] wrapped;
        // Explicit newlines override word wrapping. lineLimit then only affects vertical
        // centering, since drawLines draws every line it gets.
        if (text.contains("\n")) {
            wrapped = text.split("\n");
        } else {
            wrapped = wrapText(text, bounds.width(), lineLimit, paint, true);
        }

        drawLines(canvas, wrapped, bounds, lineLimit, paint);
    }

    /**
     * Only shrinks, never stretches. For example, a bounds width of 64 and a measured width of 80
     * give a scale of 0.8. Empty text measures 0, so fit is infinite and no scaling happens.
     */
    private void drawFittedText(Canvas canvas, String text, RectF bounds, Paint paint) {
        float old = paint.getTextScaleX();
        float fit = bounds.width() / paint.measureText(text);
        if (fit < 1)
            paint.setTextScaleX(fit * old);

        try {
            // ascent is negative, so subtracting it places the text's top at bounds.top.
            canvas.drawText(text, bounds.left, bounds.top - paint.getFontMetrics().ascent, paint);
        } finally {
            // The paint's scale is restored because callers reuse the same paint for later text.
            paint.setTextScaleX(old);
        }
    }

    private void drawLines(Canvas canvas, String[] lines, RectF bounds, int lineLimit, Paint text) {
        float y = bounds.top;
        float height = bounds.height();

        // Fewer lines than the limit are pushed down by half the missing height. One line with a
        // limit of 2 and a height of 14 moves down 7.
        if (lines.length < lineLimit)
            y += (lineLimit - lines.length) * height / 2;

        for (String line : lines) {
            drawFittedText(canvas, line, new RectF(bounds.left, y, bounds.right, y + height), text);
            y += height;
        }
    }

    private String truncateText(String text, float maxWidth, Paint paint) {
        return text;
    }

    /**
     * Word wrap.
     *
     * @param text The text to wrap.
     * @param maxWidth Maximum allowed width.
     * @param maxLines Maximum allowed lines.
     * @return The wrapped text.
     */
    private String[] wrapText(String text, float maxWidth, int maxLines, Paint paint, boolean recurse_ok) {
        // Names without spaces are split on hyphens. joinRange puts the hyphen back inside a line,
        // but it is lost at line breaks, so "Mary-Ann" can become "Mary" and "Ann".
        final String separator;
        if (text.contains(" ")) {
            separator = " ";
        } else { // To work with hyphenated names
            separator = "-";
        }

        String[] words = text.split(separator);
        // A single word is returned even if too wide, and drawFittedText later squeezes it.
        if (words.length == 1)
            return words;
        final float separatorWidth = paint.measureText(separator);

        List<String> lines = new ArrayList<String>();
        int last = 0;

        int i = 0;
        while (true) {
            while (i < words.length && lines.size() < maxLines) {
                // Starts negative so the first word of a line carries no separator
                float width = -separatorWidth;
                // Greedy fill example: with maxWidth 60, a separator of 3, and "Main", "Street"
                // and "Salon" measuring 25, 30 and 28, the widths run 25, then 58, then 89, which
                // is over the limit. Line one is "Main Street" and line two is "Salon".
                while (true) {
                    float w = paint.measureText(words[i]);
                    if (width + separatorWidth + w <= maxWidth) {
                        width += w + separatorWidth;
                        i++;
                        if (i >= words.length)
                            break;
                    } else {
                        break;
                    }
                }

                if (last < i) {
                    lines.add(joinRange(words, last, i, separator));
                    last = i;
                } else {
                    i = last + 1;
                    // At least one entire word couldn't be placed in the current line. It might
                    // be too long to fit an empty line so we forcibly add the offending word.
                    lines.add(truncateText(words[last], maxWidth, paint));
                    last = i;
                }
            }
            // When words remain after maxLines lines, one retry runs at 10% more width. That retry
            // passes false, so it returns whatever fits, and leftover words are not included.
            if (! recurse_ok || (i >= words.length))
                break;
            else {
                return wrapText(text, maxWidth * 1.1f, maxLines, paint, false);
            }
        }

        return lines.toArray(new String[lines.size()]);
    }

    /**
     * first is inclusive and last exclusive, and first must be a valid index.
     */
    private String joinRange(String[] words, int first, int last, String delimiter) {
        StringBuilder buffer = new StringBuilder(30);
        buffer.append(words[first]);
        for (int i = first + 1; i < last; ++i)
            buffer.append(delimiter).append(words[i]);
        return buffer.toString();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        // Must run before any marker is drawn, since every bitmap size and the canvas scale come
        // from density.
        density = d().getDisplayMetrics().density;
    }
}
