/*
 * Resolves branding values by name from a JSON object, falling back to a parent Branding when this
 * one has none, and converts each found string once with a Converter before caching it. load
 * builds a two-level chain, with the default branding as root and the app branding as child stored
 * in instance, so load must run before instance is read. Localized getters go through lookup,
 * which keeps one cache per default locale; raw and override reads go through lookupCached and
 * share one name-keyed cache. DataUtils.NULL marks a name with no value and reaches callers as
 * null.
 */
package com.talratia.checkin;

import android.content.res.Resources;

import com.talratia.henryday.R;
import com.mellania.android.shared.util.ColorParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accessor for values from the branding JSON, falling back to a parent branding
 * (the default branding) for values it does not define.
 */
public class Branding {
    /**
     * Set only by load; null until load has run.
     */
    public static Branding instance;

    /**
     * Turns the string found in the JSON into the typed value a getter returns; it runs once per
     * cache entry, not on every read.
     */
    interface Converter<T,V> {
        public V convert(T t);
    }

    private static Converter<String,String> stringConverter = new Converter<String, String>() {
        @Override
        public String convert(final String s) {
            return s;
        }
    };

    /**
     * Only the exact lowercase string "true" gives true; "TRUE" or "1" give false.
     */
    private static Converter<String,Boolean> booleanConverter = new Converter<String, Boolean>() {
        @Override
        public Boolean convert(final String s) {
            return "true".equals(s);
        }
    };

    private static Converter<String,MessageTemplate> templateConverter = new Converter<String, MessageTemplate>() {
        @Override
        public MessageTemplate convert(final String s) {
            return MessageTemplate.parse(s);
        }
    };

    /**
     * Parses the string as a color with ColorParser.parseColor.
     */
    private static Converter<String,Integer> integerConverter = new Converter<String, Integer>() {
        @Override
        public Integer convert(final String s) {
            return ColorParser.parseColor(s);
        }
    };

    /**
     * Keyed by name alone, so the first read of a name, raw or override, fixes its value for later
     * reads of either kind; NULL entries are kept, so a missing name is resolved once.
     */
    private final Map<String, Object> cache = new HashMap<String, Object>();
    /**
     * Outer key is Locale.toString(), so switching the default locale starts a fresh inner cache
     * rather than serving text from another locale.
     */
    private final Map<String, Map<String, Object>> translationCache = new HashMap<String, Map<String, Object>>();
    private final JSONObject json;
    private final Branding parent;
    public BrandConfig config;

    public Branding(final JSONObject json, final Branding parent) {
        this.json = json;
        this.parent = parent;
        // The config chain mirrors the branding chain.
        this.config = new BrandConfig(json, this.parent == null ? null : this.parent.config);
    }

    private Map<String, Object> translationsFor(final Locale l) {
        final String key = l.toString();

        Map<String, Object> map = translationCache.get(key);
        if (map == null) {
            map = new HashMap<String, Object>();
            translationCache.put(key, map);
        }

        return map;
    }

    /**
     * Climbs the parent chain until a level yields a localized value other than null or NULL; if
     * none does, the result is NULL.
     */
    private Object lookupTranslation(final Locale l, final String name) {
        Object o = DataUtils.optLocalized(l, json, name);
        if (((o == null) || (o == DataUtils.NULL)) && (parent != null)) {
            o = parent.lookupTranslation(l, name);
        }
        return o != null ? o : DataUtils.NULL;
    }

    private <T> T lookup(final String name, final Converter<String,T> c) {
        final Locale l = Locale.getDefault();

        final Map<String, Object> t = translationsFor(l);

        Object o = t.get(name);
        // A cached NULL is not treated as a hit, so missing names are looked up again on each
        // call, while found values are converted and cached once.
        if ((o == null) || (o == DataUtils.NULL)) {
            final Object s = lookupTranslation(l, name);
            // The found value must be a String; the converter never sees the NULL marker.
            o = s == DataUtils.NULL ? s : c.convert((String)s);
            t.put(name, o);
        }

        return o == DataUtils.NULL ? null : (T)o;
    }

    /**
     * Reads the key directly with no locale handling; only an absent key moves on to the parent.
     */
    private Object lookupRaw(final String name) {
        Object o = json.opt(name);
        if ((o == null) && (parent != null)) {
            o = parent.lookupRaw(name);
        }
        return o == null ? DataUtils.NULL : o;
    }

    /**
     * Parents are asked first with overrideOnly set, so an ancestor's "override" section beats
     * everything here and an ancestor's "branding" section is never read. Example: key "x" in the
     * parent's override and in this json's branding returns the parent's value; "x" only in the
     * parent's branding returns NULL unless this json has it.
     */
    private Object lookupOverride(final String name, final boolean overrideOnly) {
        if (parent != null) {
            final Object p = parent.lookupOverride(name, true);
            if (p != DataUtils.NULL) return p;
        }

        final JSONObject override = json.optJSONObject("override");
        // has() stops the search here even when optString gives null, returning NULL instead of
        // trying the "branding" section.
        if ((override != null) && override.has(name))
            return override.optString(name, null) == null ? DataUtils.NULL : override.optString(name, null);

        if (!overrideOnly) {
            final JSONObject branding = json.optJSONObject("branding");
            if ((branding != null) && branding.has(name))
                return branding.optString(name, null) == null ? DataUtils.NULL : branding.optString(name, null);
        }

        return DataUtils.NULL;
    }

    private <T> T lookupCached(final String name, final boolean override, final Converter<String,T> c) {
        Object o = cache.get(name);
        if (o == null) {
            final Object s = override ? lookupOverride(name, false) : lookupRaw(name);
            o = s == DataUtils.NULL ? s : c.convert((String)s);
            cache.put(name, o);
        }

        return o == DataUtils.NULL ? null : (T)o;
    }

    /**
     * The default branding is parsed first because it is the app branding's parent; a missing
     * resource or bad JSON becomes an Error, so startup cannot continue without both files.
     */
    public static void load(final Resources resources) {
        try {
            final String defaults = ColorParser.readRawResource(resources, R.raw.defaultbranding);
            final Branding defaultBranding = new Branding(new JSONObject(defaults), null);
            final String branding = ColorParser.readRawResource(resources, R.raw.branding);
            instance = new Branding(new JSONObject(branding), defaultBranding);
        } catch(final IOException e) {
            throw new Error("Unable to read required data file", e);
        } catch(final JSONException e) {
            throw new Error("Unable to parse required data file", e);
        }
    }

    /**
     * A missing flag reads as false.
     */
    private boolean isFlag(final String name, final boolean override) {
        final Boolean flag = lookupCached(name, override, booleanConverter);
        return flag == null ? false : flag;
    }

    /**
     * The category is read as a raw value from the branding JSON (or its parent);
     * it is not taken from overrides or translations.
     *
     * @return The category name, or null if none is set
     */
    public String getCategory() {
        return lookupCached("category", false, stringConverter);
    }

    /**
     * Without a config the text is returned unchanged.
     */
    public String replace(final String s) {
        return config != null ? config.applyTextCase(s) : s;
    }

    public String getLocationType() {
        return lookup("locationType", stringConverter);
    }

    public String getDefaultQuery() {
        return lookup("defaultQuery", stringConverter);
    }

    public boolean isPhi() {
        return isFlag("phi", false);
    }

    public String getPersonalInfoLabel() {
        return lookup("personalInfoLabel", stringConverter);
    }

    public String getEmployeeSelectLabel() {
        return lookup("employeeSelectLabel", stringConverter);
    }

    public String getServiceSelectLabel() {
        return lookup("serviceSelectLabel", stringConverter);
    }

    public String getAppointmentSelectLabel() {
        return lookup("appointmentSelectLabel", stringConverter);
    }

    /**
     * @return The message shown to a customer after check-in
     */
    public MessageTemplate getCheckedInTemplate() {
        return lookup("checkedInTemplate", templateConverter);
    }

    /**
     * @return The message shown to a customer to confirm cancellation of a check-in
     */
    public MessageTemplate getCancelTemplate() {
        return lookup("cancelTemplate", templateConverter);
    }

    /**
     * @return The message shown to a customer to acknowledge the check-in was cancelled
     */
    public MessageTemplate getCancelledTemplate() {
        return lookup("cancelledTemplate", templateConverter);
    }

    /**
     * With no "checkedInApptTemplate" at any level this returns getCheckedInTemplate(), which may
     * itself be null.
     */
    public MessageTemplate getCheckedInApptTemplate() {
        final MessageTemplate template = lookup("checkedInApptTemplate", templateConverter);
        return template == null ? getCheckedInTemplate() : template;
    }

    public MessageTemplate getCancelApptTemplate() {
        final MessageTemplate template = lookup("cancelApptTemplate", templateConverter);
        return template == null ? getCancelTemplate() : template;
    }

    public MessageTemplate getCancelledApptTemplate() {
        final MessageTemplate template = lookup("cancelledApptTemplate", templateConverter);
        return template == null ? getCancelledTemplate() : template;
    }

}
