/*
 * Describes one check-in form field: width code, label, length and value limits, name,
 * placeholder, required flag, input type and per-locale text. Fields come either from server JSON
 * through parseFields, ordered by displayOrder, or from three built-in lists (default, standard,
 * wait list) built once from string resources and kept in static fields. getLabel and
 * getPlaceholder substitute translations from the typeInfo JSON for the current default locale,
 * caching each result, misses included, per locale.
 */
package com.talratia.checkin;

import com.talratia.NCIApp;
import com.talratia.henryday.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to display field on Check In form.
 */
public class FormField {
    public enum FieldWidth {
        FULL(0), HALF(1), JOIN_RIGHT(2), JOIN_LEFT(3), BREAK_HALF(4);
        private final int code;

        private FieldWidth(final int code) {
            this.code = code;
        }

        /**
         * Any code other than 0 to 4 maps to FULL, so an unknown server value still lays out full
         * width.
         */
        static FieldWidth fromCode(final int code) {
            for(final FieldWidth fw : FieldWidth.values()) {
                if (fw.code == code) return fw;
            }

            return FULL;
        }
    }

    public enum FieldType {
        TEXT("text"), NAME("name"), PHONE("phone"), DATE("date"), NUMBER("number"), DIGITS("digits"), LABEL("label");
        private final String value;

        private FieldType(final String value) {
            this.value = value;
        }

        /**
         * An unmatched type string falls back to TEXT.
         */
        static FieldType fromValue(final String v) {
            for(final FieldType t : FieldType.values())
                if (t.value.equals(v)) return t;

            return FieldType.TEXT;
        }
    }

    /**
     * Built on the first call and reused; Arrays.asList gives a fixed-size list, so callers cannot
     * add or remove fields.
     */
    public static List<FormField> getDefaultFields() {
        if (defaultFields == null) {
            final NCIApp c = NCIApp.getInstance();
            defaultFields = Arrays.asList(
                    new FormField(FieldWidth.FULL, c.getString(R.string.Name), 35, null, 1, null, "name", c.getString(R.string.First_Last), true, FieldType.NAME, "{\"fr\":{\"h\":\"Prénom, Nom de famille\",\"l\":\"Nom\"}}"),
                    new FormField(FieldWidth.FULL, c.getString(R.string.Phone), 10, null, 7, null, "phone", "(###) ###-####", false, FieldType.PHONE, "{\"fr\":{\"l\":\"Téléphone\"}}")
            );
        }
        return defaultFields;
    }

    private static List<FormField> standardFields, defaultFields, waitListFields;

    // FULL, HALF, JOIN_RIGHT, JOIN_LEFT, BREAK_HALF
    private final FieldWidth width;
    private final String label;
    // if null then no maxLength
    private final Integer maxLength;
    // if null then no maxValue
    private final String maxValue;
    // if null then no minLength
    private final Integer minLength;
    // if null then no minValue
    private final String minValue;
    private final String name;
    private final String placeholder;
    private final boolean required;
    private final FieldType type;
    // JSON with per-locale label ("l") and placeholder ("h") translations
    private final String typeInfo;
    /**
     * Keyed by Locale.toString(); each inner map holds "l" or "h" mapped to the translated string
     * or DataUtils.NULL.
     */
    private final Map<String, Map<String, Object>> translations;

    private FormField(final FieldWidth width, final String label, final Integer maxLength, final String maxValue, final Integer minLength, final String minValue, final String name, final String placeholder, final boolean required, final FieldType type, final String typeInfo) {
        this.width = width;
        this.label = label;
        this.maxLength = maxLength;
        this.maxValue = maxValue;
        this.minLength = minLength;
        this.minValue = minValue;
        this.name = name;
        this.placeholder = placeholder;
        this.required = required;
        this.type = type;
        this.typeInfo = typeInfo;
        this.translations = new HashMap<String, Map<String, Object>>();
    }

    /**
     * Expects "displayType" and "name" on the outer object and the rest in its nested "formField";
     * getJSONObject, getInt and getString throw JSONException if "formField", "displayType",
     * "name" or "type" is missing.
     */
    private static FormField fromJson(final JSONObject json) throws JSONException {
        final JSONObject d = json.getJSONObject("formField");

        // -1 stands for an absent limit and is turned into null below.
        final int maxLength = d.optInt("maxLength", -1);
        final int minLength = d.optInt("minLength", -1);

        // The literal string "null" counts as no value, likewise for minValue, label and
        // placeholder.
        String maxValue = d.optString("maxValue", null);
        if ("null".equals(maxValue)) maxValue = null;

        String minValue = d.optString("minValue", null);
        if ("null".equals(minValue)) minValue = null;

        String label = d.optString("label", null);
        if ("null".equals(label)) label = null;

        String placeholder = d.optString("placeholder", null);
        if ("null".equals(placeholder)) placeholder = null;

        return new FormField(
            FieldWidth.fromCode(json.getInt("displayType")),
            label,
            maxLength == -1 ? null : maxLength,
            maxValue,
            minLength == -1 ? null : minLength,
            minValue,
            json.getString("name"),
            placeholder,
            d.optBoolean("required"),
            FieldType.fromValue(d.getString("type")),
            d.optString("typeInfo", null)
        );
    }

    /**
     * The TreeMap sorts by displayOrder, and a repeated displayOrder keeps only the later field.
     * Example: orders 3, 1, 3 give two fields, the one at 1 followed by the second one at 3.
     */
    static List<FormField> parseFields(final JSONArray array) throws JSONException {
        final TreeMap<Integer, FormField> merged = new TreeMap<Integer, FormField>();
        for(int i = 0, n = array.length(); i < n; i++) {
            final JSONObject o = array.getJSONObject(i);
            merged.put(
                o.getInt("displayOrder"),
                FormField.fromJson(o)
            );
        }
        return new ArrayList<FormField>(merged.values());
    }

    private Map<String, Object> translationsFor(final Locale locale) {
        final String key = locale.toString();

        Map<String, Object> localized = translations.get(key);
        if (localized == null) {
            localized = new HashMap<String, Object>();
            translations.put(key, localized);
        }

        return localized;
    }

    /**
     * Only typeInfo starting with "{" is parsed; malformed JSON yields DataUtils.NULL, the same as
     * a missing key.
     */
    private Object loadTranslation(final String key) {
        Object localized = DataUtils.NULL;

        if ((typeInfo != null) && typeInfo.startsWith("{")) {
            JSONObject typeInfoJson;

            try {
                typeInfoJson = new JSONObject(typeInfo);
            } catch(final JSONException ex) {
                return localized;
            }

            localized = DataUtils.optLocalized(Locale.getDefault(), typeInfoJson, key);
        }

        return localized;
    }

    /**
     * Misses are cached as DataUtils.NULL, so typeInfo is parsed at most once per key and locale.
     * Example: typeInfo {"fr":{"l":"Prénom"}} gives "Prénom" from getLabel when
     * DataUtils.optLocalized matches the default locale to "fr", and the constructor's label
     * otherwise.
     */
    private String translate(final String key, final String fallback) {
        final Map<String, Object> localized = translationsFor(Locale.getDefault());

        Object translation = localized.get(key);
        if (translation == null) {
            translation = loadTranslation(key);
            localized.put(key, translation);
        }

        return translation != DataUtils.NULL ? (String)translation : fallback;
    }

    /**
     * Resource labels are read once on the first call and kept, while typeInfo translations still
     * follow the locale current at each getLabel call.
     */
    public static List<FormField> getStandardFields() {
        if (standardFields == null) {
            final NCIApp c = NCIApp.getInstance();
            standardFields = Arrays.asList(
                new FormField(FieldWidth.HALF, c.getString(R.string.First_name), 35, null, 1, null, "name", null, true, FieldType.NAME, "{\"fr\":{\"l\":\"Prénom\"}}"),
                new FormField(FieldWidth.HALF, c.getString(R.string.Last_name), 35, null, 1, null, "lastName", null, true, FieldType.NAME, "{\"fr\":{\"l\":\"Nom de famille\"}}"),
                new FormField(FieldWidth.HALF, c.getString(R.string.Phone), 10, null, 7, null, "phone", "(###) ###-####", false, FieldType.PHONE, "{\"fr\":{\"l\":\"Téléphone\"}}"),
                new FormField(FieldWidth.HALF, c.getString(R.string.Birthdate), -1, "PT0S", -1, "1899-01-01", "birthDate", c.getString(R.string.Mth_dd_yyyy), true, FieldType.DATE, "{\"fr\":{\"h\":\"jj mmm aaaa\",\"l\":\"Date de naissance\"}}")
            );
        }
        return standardFields;
    }

    public static List<FormField> getWaitListFields() {
        if (waitListFields == null) {
            final NCIApp c = NCIApp.getInstance();
            // The first entry is a LABEL-type field with no length limits; the guest count allows
            // one character between "1" and "5".
            waitListFields = Arrays.asList(
                new FormField(FieldWidth.FULL, c.getString(R.string.Your_name_will_be_added_to_the_wait_list), -1, null, -1, null, "label", null, false, FieldType.LABEL, "{\"fr\":{\"l\":\"Votre nom sera ajouté à la liste d'attente et à l'écran de l'accueil pour le point de service que vous avez sélectionné.\"}}"),
                new FormField(FieldWidth.HALF, c.getString(R.string.First_name), 35, null, 1, null, "name", null, true, FieldType.NAME, "{\"fr\":{\"l\":\"Prénom\"}}"),
                new FormField(FieldWidth.HALF, c.getString(R.string.Last_initial), 1, null, 1, null, "lastName", null, true, FieldType.NAME, "{\"fr\":{\"l\":\"Initiale du nom de famille\"}}"),
                new FormField(FieldWidth.HALF, c.getString(R.string.pound_Guests), 1, "5", 1, "1", "numberOfCustomers", null, false, FieldType.NUMBER, "{\"fr\":{\"l\":\"# Clients\"}}"),
                new FormField(FieldWidth.BREAK_HALF, c.getString(R.string.Phone_Last_4_Digits), 4, null, 4, null, "phone", "####", false, FieldType.DIGITS, "{\"fr\":{\"l\":\"Téléphone (derniers 4 chiffres)\"}}")
            );
        }
        return waitListFields;
    }

    public FieldWidth getWidth() {
        return width;
    }

    public String getLabel() {
        return translate("l", label);
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public String getMinValue() {
        return minValue;
    }

    public String getName() {
        return name;
    }

    public String getPlaceholder() {
        return translate("h", placeholder);
    }

    public boolean isRequired() {
        return required;
    }

    public FieldType getType() {
        return type;
    }

    /**
     * getName() is non-null for every field built here, since fromJson and all built-in lists
     * supply a name.
     */
    public boolean isNotCustomerCount() {
        return !getName().equals("numberOfCustomers");
    }
}
