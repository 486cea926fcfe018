/*
 * Turns CSS-style color strings into Android ARGB ints, or null when unreadable: #rgb and #rrggbb
 * hex, rgb(), rgba(), hsl(), hsla() and the word transparent. parseColorWith picks the notation,
 * then parseRgb or parseHsl chain small parsers that report failure as -1; each takes the previous
 * result as fallback and returns it untouched when negative, so one bad component surfaces in a
 * single final check. It also reads a raw resource as text and logs stack frames.
 */
package com.mellania.android.shared.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An enum with no constants cannot be instantiated, so the type only holds static methods.
 */
public enum ColorParser {;

    /**
     * Semi-strict pattern of rgb(), rgba(), hsl() and hsla().
     *
     * groups: 1:function, 2-4:components, 5:alpha
     */
    private static final Pattern COLOR_PATTERN;

    static {
        // Matching is case-sensitive, so only lower-case function names pass; each component is a
        // signed number with an optional %, and every component after the first is optional here,
        // with counts checked in parseColorWith.
        COLOR_PATTERN = Pattern.compile(
                "(rgba?|hsla?)" +

                        " *\\(" +

                        " *([+-]?\\d+(?:\\.\\d+)?%?)" +
                        " *(?:,"+
                        " *([+-]?\\d+(?:\\.\\d+)?%?) *)?" +
                        "(?:," +
                        " *([+-]?\\d+(?:\\.\\d+)?%?) *)?" +
                        "(?:," +
                        " *([+-]?\\d+(?:\\.\\d+)?%?) *)?"+
                        "\\)");
    }

    /**
     * Gives a fraction in [0, 1], so 50% gives 0.5 and 150% gives 1; a missing % sign or
     * unparsable number gives -1, and a negative fallback passes straight through.
     */
    static float parsePercent(String value, float fallback) {
        float result = fallback;
        if (!(result < 0)) {
            if (!value.endsWith("%")) {
                result = -1f;
            } else {
                try {
                    result = Float.parseFloat(value.substring(0, value.length() - 1))
                            / 100f;
                    result = Math.max(Math.min(result, 1f), 0f);
                } catch (NumberFormatException fail) {
                    result = -1f;
                }
            }
        }
        return result;
    }

    /**
     * Null means no alpha was given and yields 255; otherwise the value must be a plain number in
     * [0, 1], scaled and rounded, so 0.5 gives 128, and out-of-range values give -1 instead of
     * being clamped.
     */
    static int parseAlpha(String value, int fallback) {
        int alpha = fallback;
        if (!(alpha < 0)) {
            if (value == null) {
                alpha = 255;
            } else {
                double p;
                try {
                    p = Double.parseDouble(value);
                } catch (NumberFormatException fail) {
                    alpha = -1;
                    return alpha;
                }
                if (p < 0d || p > 1d) {
                    alpha = -1;
                } else {
                    alpha = (int) Math.round(p * 255);
                }
            }
        }
        return alpha;
    }

    /**
     * Clamps instead of rejecting: 300 gives 255 and -5 gives 0, while a percentage is clamped to
     * [0, 100] and scaled, so 50% gives round(127.5) = 128. A decimal point without % gives -1.
     */
    static int parseRgbComponent(String value, boolean percent, int fallback) {
        int result = fallback;
        if (!(result < 0)) {
            try {
                if (percent) {
                    result = (int) Math.round(Math.max(Math.min(Double
                            .parseDouble(value.substring(0, value.length() - 1)), 100d), 0d) * 255 / 100);
                } else if (value.contains(".")) {
                    result = -1;
                } else {
                    result = (int) Math.round(Math.max(Math.min(Double.parseDouble(value), 255d), 0d));
                }
            } catch (NumberFormatException fail) {
                result = -1;
            }
        }
        return result;
    }

    /**
     * Entry point using the factory backed by android.graphics.Color.
     */
    public static Integer parseColor(String value) {
        return parseColorWith(value, ColorFactory.INSTANCE);
    }

    /**
     * Routes the three android.graphics.Color calls through instance methods so parseColorWith can
     * be handed a different factory.
     */
    static class ColorFactory {

        static ColorFactory INSTANCE = new ColorFactory();

        int toArgb(int alpha, int red, int green, int blue) {
            return Color.argb(alpha, red, green, blue);
        }

        int hsvToColor(int alpha, float[] hsv) {
            return Color.HSVToColor(alpha, hsv);
        }

        int parseNamedColor(String name) {
            return Color.parseColor(name);
        }
    }

    /**
     * Converts a CSS3 color value to a RGB int value or null.
     */
    static Integer parseColorWith(String rawValue, ColorFactory colorFactory) {
        if (rawValue == null || rawValue.length() < 3) {
            return null;
        }

        Integer result;
        if (rawValue.startsWith("#")) {
            // Hexadecimal notation
            if ((rawValue.length() == 4 || rawValue.length() == 7)
                    && rawValue.matches("^#[0-9A-Fa-f]*$")) {
                // Short hex doubles each digit, so #f0a becomes #ff00aa before parsing.
                if (rawValue.length() == 4) {
                    StringBuilder builder = new StringBuilder(7);
                    builder.append('#');

                    // Copy the three RGB components doubling them
                    for (int i = 1; i <= 3; ++i) {
                        final char letter = rawValue.charAt(i);
                        builder.append(letter).append(letter);
                    }
                    rawValue = builder.toString();
                }
                result = colorFactory.parseNamedColor(rawValue);
            } else {
                result = null;
            }
        } else {
            Matcher matcher = COLOR_PATTERN.matcher(rawValue);
            if (matcher.matches()) {
                String function = matcher.group(1);
                boolean doesNotHaveAlpha = matcher.group(5) == null;
                // rgb/hsl must have no alpha and rgba/hsla must have one. The XOR rejects either
                // mismatch, and a missing third component rejects one or two components.
                boolean hasLegacySyntax = function.length() == 3; // Not rgba() or hsla(
                // For example rgb(1,2,3,0.5) gives true ^ false and rgba(1,2,3) gives false ^
                // true, so both are rejected.
                if (hasLegacySyntax ^ doesNotHaveAlpha || matcher.group(4) == null) {
                    // Mismatched parameter count between function type and parameter count
                    result = null;
                } else if (function.charAt(0) == 'r') {
                    result = parseRgb(matcher.group(2), matcher.group(3), matcher.group(4),
                            matcher.group(5), colorFactory);
                } else {
                    result = parseHsl(matcher.group(2), matcher.group(3), matcher.group(4),
                            matcher.group(5), colorFactory);
                }
            } else if (rawValue.equals("transparent")) {
                result = Color.TRANSPARENT;
            } else {
                // Named color
                result = null;
            }
        }
        return result;
    }

    static Integer parseRgb(String r, String g, String b, String a, ColorFactory colorFactory) {
        Integer result = null;
        boolean percent = r.endsWith("%");
        // With an alpha present, neither the components nor the alpha may use %; without one,
        // green and blue must match red in using %.
        boolean inconsistentPercentage = a != null && (percent || a.endsWith("%"))
                || g.endsWith("%") != percent || b.endsWith("%") != percent;
        if (!inconsistentPercentage) {
            // Each component takes the previous one as fallback and alpha takes blue, so any
            // earlier -1 makes alpha negative and the result null.
            int red = parseRgbComponent(r, percent, 0);
            int green = parseRgbComponent(g, percent, red);
            int blue = parseRgbComponent(b, percent, green);
            int alpha = parseAlpha(a, blue);
            if (alpha >= 0) {
                result = colorFactory.toArgb(alpha, red, green, blue);
            }
        }
        return result;
    }

    /**
     * Example with s = 1 and l = 0.5: l becomes 1 and s stays 1, giving saturation 1 and value 1.
     * The zero check covers black, where l = 0 makes l + s zero.
     */
    static float[] hslToHsv(float h, float s, float l) {
        float[] hsv = new float[3];
        hsv[0] = h;
        l *= 2;
        s *= (l <= 1) ? l : 2 - l;
        hsv[1] = (l + s != 0) ? 2 * s / (l + s) : 0;
        hsv[2] = (l + s) / 2;
        return hsv;
    }

    /**
     * Wraps any number into [0, 360), so -90 gives 270 and 450 gives 90; a trailing % or any other
     * non-number gives -1.
     */
    static float parseHue(String c) {
        float result;
        try {
            result = (float) (Double.parseDouble(c) % 360);
            if (result < 0) {
                result += 360;
            }
        } catch (NumberFormatException fail) {
            result = -1f;
        }
        return result;
    }

    static Integer parseHsl(String h, String s, String l, String a, ColorFactory colorFactory) {
        // Alpha is parsed alone with fallback 0, while saturation and luminance chain from hue, so
        // checking luminance catches a failure in any of the three.
        int alpha = parseAlpha(a, 0);
        float hue = parseHue(h);
        float saturation = parsePercent(s, hue);
        float luminance = parsePercent(l, saturation);
        return (luminance < 0 || alpha < 0) ? null : colorFactory.hsvToColor(alpha,
                hslToHsv(hue, saturation, luminance));
    }

    /**
     * Reads the whole resource as UTF-8 in 1024-char chunks; the finally block closes the stream
     * even when reading throws an IOException.
     */
    public static String readRawResource(Resources res, int resource) throws IOException {
        InputStream in = res.openRawResource(resource);
        StringBuilder out = new StringBuilder();
        char[] buffer = new char[1024];
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            for (int count; (count = reader.read(buffer)) != -1;) {
                out.append(buffer, 0, count);
            }
        } catch (UnsupportedEncodingException fail) {
            throw new Error(fail); // Should never happen
        } finally {
            in.close();
        }
        return out.toString();
    }

    /**
     * Writes one error line per frame in the usual tab-at form, and nothing when the tag is not
     * loggable at ERROR.
     */
    public static void logStackTrace(String logTag, List<StackTraceElement> stackTrace) {
        if (Log.isLoggable(logTag, Log.ERROR)) {
            for (StackTraceElement e : stackTrace) {
                Log.e(logTag, "\tat " + e.toString());
            }
        }
    }
}
