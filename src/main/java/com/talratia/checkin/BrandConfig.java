/*
 * Builds a brand's colours, flags and text case from a JSON object, layered over an optional base
 * config. Keys named in the JSON's "override" object, joined with the base's, are override keys:
 * for those the base value is kept when present and the "override" object is read only when it is
 * missing. Other keys are read from "branding" and replace the base value when found. The
 * constructor wires a key matcher, lookups and combiners together and resolves each field in turn;
 * the config also draws a pin-shaped bitmap in the check-in colour and caches the icon made from
 * it.
 */
package com.talratia.checkin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.a.a.a.e.b.a_2;
import com.mellania.android.shared.util.ColorParser;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class BrandConfig {
	
	interface KeyMatcher<T> {
		boolean matches(T t);
	}
	
	interface Lookup<T, V> {
		V find(T t);
	}
	
	interface Combiner<T, U, V> {
		V combine(T t, U u);
	}
	
	/**
	 * May be the very Set held by the base when this JSON has no override object; after
	 * construction it is only read.
	 */
	private final Set<String> overrideKeys;
	public final Integer checkInColor;
	public final Integer closedColor;
	public final Integer bottomBox;
	public final Integer notAvailableColor;
	public final Integer checkedInColor;
	private final Integer primaryColor;
	public final Integer accentColor;
	public final boolean serviceMultiSelect;
	public final TextCase textCase;
	private a_2 cachedIcon;

	public enum TextCase {
		NORMAL,
		LOWERCASE
	}
	
	public BrandConfig(final JSONObject json, final BrandConfig base) {
		overrideKeys = collectOverrideKeys(json, base);
		final KeyMatcher<String> overridePredicate = keySetMatcher(overrideKeys);		
		final Lookup<String, String> brandLookup = jsonLookup(overridePredicate, json);		
		final Lookup<String, String> overrideLookup = overrideLookup(overridePredicate, json);
		// combiners over the plain lookup; their results are unused
		stringCombiner(overridePredicate, brandLookup);
		flagCombiner(overridePredicate, brandLookup);
		templateCombiner(overridePredicate, brandLookup);
		// For example, with base.closedColor set and "closed" an override key, the base colour is
		// kept; if "closed" is not an override key and branding has "closed", that parsed colour
		// replaces it.
		Combiner<String, Integer, Integer> integerCombiner = integerCombiner(overridePredicate, overrideLookup);
		bottomBox = integerCombiner.combine("bottombox", base == null ? null : base.bottomBox);
		checkedInColor = integerCombiner.combine("checkedin", base == null ? null : base.checkedInColor);
		checkInColor = integerCombiner.combine("checkin", base == null ? null : base.checkInColor);
		closedColor = integerCombiner.combine("closed", base == null ? null : base.closedColor);
		notAvailableColor = integerCombiner.combine("notavailable", base == null ? null : base.notAvailableColor);
		primaryColor = integerCombiner.combine("primary", base == null ? null : base.primaryColor);
		// Accent is null only when neither a primary nor a check-in colour resolves.
		accentColor = primaryColor != null ? primaryColor : checkInColor;
		Combiner<String, Boolean, Boolean> flagCombiner = flagCombiner(overridePredicate, overrideLookup);
		serviceMultiSelect = flagCombiner.combine("servicemultiselect", base == null ? null : base.serviceMultiSelect);
		textCase = resolveTextCase(overridePredicate, overrideLookup, base);
	}
	
	/**
	 * For an override key the base's case is inherited without reading the JSON, NORMAL when there
	 * is no base; otherwise branding's textoption gives LOWERCASE when it equals "lowercase"
	 * ignoring case, and anything else or a missing value gives NORMAL.
	 */
	private static TextCase resolveTextCase(KeyMatcher<String> overridePredicate, Lookup<String, String> overrideLookup, BrandConfig base) {		
		if (overridePredicate.matches("textoption")) {
			return base == null ? TextCase.NORMAL : base.textCase;
		} else if (TextCase.LOWERCASE.toString().equalsIgnoreCase(overrideLookup.find("textoption"))) {
			return TextCase.LOWERCASE;
		} else {
			return TextCase.NORMAL;
		}
	}
	
	public static KeyMatcher<String> keySetMatcher(final Set<String> overrideKeys) {
		return new KeyMatcher<String>() {
			@Override
			public boolean matches(String key) {
				return overrideKeys.contains(key);
			}
		};
	}
	
	/**
	 * Reads keys from the top level of the JSON, not from branding or override; a null JSON yields
	 * null.
	 */
	public static Lookup<String, String> jsonLookup(final KeyMatcher<String> overrideMatcher, final JSONObject json) {
		return new Lookup<String, String>() {
			@Override
			public String find(String key) {
				return json != null ? json.optString(key, null) : null;
			}
		};
	}

	/**
	 * Override keys read the "override" sub-object and all others read "branding"; a missing
	 * sub-object or key yields null, and json must be non-null.
	 */
	public static Lookup<String, String> overrideLookup(final KeyMatcher<String> overrideMatcher, final JSONObject json) {
		return new Lookup<String, String>() {
			@Override
			public String find(String key) {
				JSONObject source = overrideMatcher.matches(key) ? json.optJSONObject("override") : json.optJSONObject("branding");
				return source != null ? source.optString(key, null) : null;
			}
		};
	}	

	/**
	 * An override key that already has a default keeps it; otherwise a found value replaces the
	 * default and a missing one leaves it.
	 */
	public static Combiner<String, String, String> stringCombiner(
		final KeyMatcher<String> overrideMatcher,
		final Lookup<String, String> lookup
	) {
		return new Combiner<String, String, String>() {
			@Override
			public String combine(String key, String defaultValue) {
				String value = defaultValue;
				if (!overrideMatcher.matches(key) || value == null) {
					String found = lookup.find(key);
					if (found != null) {
						value = found;
					}
				}
				return value;
			}
		};
	}

	/**
	 * Same layering as the string combiner, with the found text turned into a colour int by
	 * ColorParser.parseColor.
	 */
	private static Combiner<String, Integer, Integer> integerCombiner(
			final KeyMatcher<String> overrideMatcher,
			final Lookup<String, String> lookup) {
		return new Combiner<String, Integer, Integer>() {
			@Override
			public Integer combine(String key, Integer defaultValue) {
				Integer value = defaultValue;			
				if (!overrideMatcher.matches(key) || value == null) {
					String parsed = lookup.find(key);
					if (parsed != null) {
						value = ColorParser.parseColor(parsed);						
					}
				}			
				return value;
			}
		};
	}
	
	/**
	 * Unlike the other combiners, a non-override key ignores the default: the flag is true only
	 * when the lookup returns exactly "true", so a missing key gives false. An override key keeps
	 * the base flag, which is null only without a base, and then falls back to the lookup.
	 */
	public static Combiner<String, Boolean, Boolean> flagCombiner(
		final KeyMatcher<String> overrideMatcher,
		final Lookup<String, String> lookup
	) {
		return new Combiner<String, Boolean, Boolean>() {
			@Override
			public Boolean combine(String key, Boolean defaultValue) {
				Boolean value = overrideMatcher.matches(key) ? defaultValue : null;
				if (value== null) {
					value = "true".equals(lookup.find(key));
				}
				return value;
			}
		};
	}

	public static Combiner<String, MessageTemplate, MessageTemplate> templateCombiner(
		final KeyMatcher<String> overrideMatcher,
		final Lookup<String, String> lookup
	) {
		return new Combiner<String, MessageTemplate, MessageTemplate>() {
			@Override
			public MessageTemplate combine(String key, MessageTemplate defaultValue) {
				MessageTemplate value = defaultValue;
				if (!overrideMatcher.matches(key) || value == null) {
					String parsed = lookup.find(key);
					if (parsed != null) {
						value = MessageTemplate.parse(parsed);
					}
				}
				return value;
			}
		};
	}
	
	/**
	 * Unions the base's override keys with this JSON's override names. Returns the base's own set
	 * when there is nothing to add and an immutable empty set when neither source has keys; json
	 * must be non-null.
	 */
	public static Set<String> collectOverrideKeys(JSONObject json, BrandConfig base) {
		JSONObject override = json.optJSONObject("override");
		Set<String> keys;
		if (base == null) {
			if (override == null) {
				return Collections.emptySet();
			} else {
				keys = new HashSet<>(override.length());
			}
		} else {
			if (override == null) {
				return base.overrideKeys;
			} else {
				keys = new HashSet<>(base.overrideKeys);			
			}
		}
		for (@SuppressWarnings("unchecked")
		Iterator<String> keyIterator = override.keys(); keyIterator.hasNext();) {
			keys.add(keyIterator.next());
		}
		return keys;
	}

	/**
	 * Draws a map pin in a 15 by 21.12 unit space scaled to the bitmap width. For dp = 2 the width
	 * is 60, the height round(84.48) = 84 and the scale 60 / 15 = 4, so the pin's tip lands at the
	 * bottom edge.
	 */
	private Bitmap createPinBitmap(final float dp) {
		int width = Math.round(15 * dp * 2);
		int height = Math.round(42.239998f * dp);
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		float r = width / 15f;
		c.scale(r, r);
		Path path = new Path();
		// M7.5,21.12
		path.moveTo(7.5f, 21.12f);
		// c-0.1962,0-0.3822,-0.09792 -0.5,-0.26432
		path.cubicTo(7.3038f, 21.12f, 7.1178f, 21.02208f, 7f, 20.85568f);		
		// l-5.3878,-8.0262 l-0.1968,-0.2918
		path.lineTo(1.6122f, 12.82944f);
		path.lineTo(1.4154f, 12.5376f);
		// c -0.9258 -1.3568 -1.4154 -2.9536 -1.4154 -4.6176
		path.cubicTo(0.4896f, 11.1808f, 0f, 9.584f, 0f, 7.92f);
		// c 0 -4.3674 3.3642 -7.92 7.5 -7.92
		path.cubicTo(0f, 3.55264f, 3.3642f, 0f, 7.5f, 0f);
		// c 4.1358 0 7.5 3.5526 7.5 7.92
		path.cubicTo(11.6358f, 0f, 15f, 3.55264f, 15f, 7.92f);
		// c 0 1.6640 -0.4896 3.2608 -1.4172 4.6202
		path.cubicTo(15f, 9.584f, 14.5104f, 11.1808f, 13.5828f, 12.54016f);
		// l -0.2622 0.384
		path.lineTo(13.3206f, 12.92416f);
		// l -5.3206 7.93152
		path.lineTo(8f, 20.85568f);
		// c -0.1178 0.1664 -0.3038 0.26432 -0.5 0.26432
		path.cubicTo(7.8822f, 21.02208f, 7.6962f, 21.12f, 7.5f, 21.12f);
		// z
		path.close();
		// setColor takes an int, so checkInColor must be non-null when the icon is built.
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(checkInColor);
		c.drawPath(path, paint);
		// The gradient spans y 3.12 to 12.12, exactly the top and bottom of the radius-4.5 circle
		// centred at y 7.62, shading the inner dot from white to grey.
		paint.setShader(new LinearGradient(0, 3.12f, 0, 12.12f, Color.WHITE, ColorParser.parseColor("#d5d5d5"), Shader.TileMode.CLAMP));
		c.drawCircle(7.5f, 7.62f, 4.5f, paint);
		return b;
	}

	/**
	 * The first call's dp fixes the bitmap size; later calls return the cached result whatever dp
	 * they pass.
	 */
	public a_2 getIcon(float dp) {
		if (cachedIcon == null) {
			cachedIcon = com.a.a.a.e.b.b.a(createPinBitmap(dp));
		}
		return cachedIcon;
	}
	
	/**
	 * Locale.US keeps lowercasing independent of the device locale; null passes through unchanged.
	 */
	public String applyTextCase(String text) {
		return text == null || textCase != TextCase.LOWERCASE ? text : text.toLowerCase(Locale.US);
	}
}
