/*
 * Holds the app's process-wide check-in state as a singleton. initialize fills it once from the
 * "NetCheckInSettings" shared preferences: the guest form, the search state, the address cache and
 * the products flag. Setters change the state in memory, and savePreferences, saveGuestForm and
 * saveAddressCache write it back; the first two skip writing when the default Branding reports
 * isPhi. Category branding is fetched from ServerService at most once per five minutes, merged
 * into one JSON object stored under "CategoryInfo", and rebuilt into Branding objects. guestForm
 * and addressCache stay null until initialize has run.
 */
package com.talratia;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;

import com.a.a.a.e.b.i;
import com.talratia.checkin.Branding;
import com.talratia.checkin.CheckInLocation;
import com.talratia.checkin.CheckInState;
import com.talratia.checkin.Customer;
import com.talratia.checkin.DataUtils;
import com.talratia.checkin.ServiceItem;
import com.talratia.server.ServerService;
import com.talratia.henryday.R;
import com.mellania.android.shared.util.Callback;
import com.mellania.android.shared.util.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NCIApp extends Application {
	
	/**
	 * Set by the constructor, so getInstance returns null until the system has created the
	 * application.
	 */
	private static NCIApp instance;
	/**
	 * Evaluated once when the class loads, so changing the tag's log level later does not affect
	 * getOverrideResourceId.
	 */
	private static final boolean residOverrideLogging = Log.isLoggable("ResidOverride", Log.VERBOSE);
	
	private CheckInState guestForm;
	private i guestStoreLatlng;
	private CheckInLocation selectedStore;
	private final Set<ServiceItem> products = new HashSet<ServiceItem>();
	private Customer selectedEmployee;
	private Date appointmentTime;
	/**
	 * Keyed by search query; filled by loadAddressCache, read by getCachedLocation and written by
	 * cacheAddressLocation.
	 */
	private android.support.a.g.f<String, i> addressCache;
	/**
	 * Set when cacheAddressLocation changes an entry and cleared by saveAddressCache, so an
	 * unchanged cache is not rewritten.
	 */
	private boolean addressCacheDirty;
	private SharedPreferences preferences;
	/**
	 * Starts at zero, so the first fetchInfoMap call passes the five-minute check.
	 */
	private long lastFetchTime;
	private boolean shouldShowProducts;
	
	// save preference states to resume on startup
	private String searchQuery;
	/**
	 * This default is also the fallback loadSearchState uses when "FetchModeKey" is absent.
	 */
	private FetchMode fetchMode = FetchMode.MANUAL_ADDRESS;
	private i fetchPoint;
	
	/**
	 * Read and written only inside the synchronized initialize, so the loading runs once per
	 * process.
	 */
	private boolean initialized = false;
	/**
	 * Filled by onInfoFetched and keyed by category name.
	 */
	private Map<String, Branding> categoryInfos = new HashMap<String, Branding>(1);
	
	public NCIApp() {
		instance = this;
	}
	
	public static NCIApp getInstance() {
		return instance;
	}
	
	/**
	 * Copies every key of source into target, overwriting duplicates. A JSONException here is treated
	 * as fatal.
	 */
	private void copyJsonEntries(String tag, JSONObject source, JSONObject target) {
		// A JSONException becomes an Error, so mergeCategoryInfo never goes on to save a
		// half-merged object.
		try {
			for (Iterator<?> iterator = source.keys(); iterator.hasNext();) {
				String key = (String) iterator.next();
				target.put(key, source.get(key));
			}
		} catch (JSONException e) {
			Log.wtf(tag, "error copying json entries", e);
			throw new Error("error copying json entries", e);
		}
	}
	
	/**
	 * Fetched entries replace stored ones with the same category key and keep the others: stored
	 * {A, B} merged with a fetched {B'} gives {A, B'}. If the stored text is invalid, the fetch
	 * replaces it whole.
	 */
	private void mergeCategoryInfo(JSONObject entries) {
		JSONObject existing = loadCategoryInfo();
		if (existing == null) {
			saveCategoryInfo(entries);
		}
		else {
			copyJsonEntries("InfoMap", entries, existing);
			saveCategoryInfo(existing);
		}
	}

	private void saveCategoryInfo(JSONObject entries) {
		getPreferences().edit().putString("CategoryInfo", entries.toString()).commit();
	}
	
	private JSONObject getCategoryInfoObject(String category) {
		JSONObject map = loadCategoryInfo();
		// Returns null when nothing valid is stored and also when the category key is missing or
		// does not hold an object.
		return map != null ? map.optJSONObject(category) : null;
	}
	
	private void loadGuestForm() {
		SharedPreferences prefs = getPreferences();
		// Missing keys give 0 for both ids, a null employee name and an empty extras map.
		guestForm = new CheckInState();
		guestForm.setExtras(getMapFromPrefs("GuestFormValues"));
		guestForm.setStoreId(prefs.getLong("GuestStoreIdKey", 0));
		guestForm.setCustomerId(prefs.getLong("GuestInvoiceKey", 0));
		guestForm.setDate(DataUtils.parseDateTime(prefs.getString("GuestAppointmentTimeKey", null)));
		guestForm.setEmployeeName(prefs.getString("GuestEmployeeNameKey", null));
		this.guestStoreLatlng = loadLatLng("GuestStoreLatlngKey", null);
	}
	
	private void loadSearchState() {
		SharedPreferences prefs = getPreferences();
		this.searchQuery = prefs.getString("SearchQueryKey", null);
		// savePreferences stores the constant's name with toString, so valueOf restores the same
		// constant.
		this.fetchMode = FetchMode.valueOf(prefs.getString("FetchModeKey", fetchMode.toString()));
		fetchPoint = loadLatLng("FetchPointKey", null);
	}
	
	private void loadAddressCache() {
		addressCache = new android.support.a.g.f<String, i>(5);
		SharedPreferences prefs = getPreferences();
		String rawAddressCache = prefs.getString("AddressCacheKey", null);
		if (rawAddressCache != null) {
			try {
				JSONObject cacheJson = new JSONObject(rawAddressCache);
				// The cache is stored as two parallel arrays paired by index; if their lengths
				// differ, nothing is loaded but the stored text is kept.
				JSONArray queries = cacheJson.getJSONArray("QueryCacheKey");
				JSONArray locations = cacheJson.getJSONArray("LocationCacheKey");
				if (queries.length() == locations.length()) {
					for (int i = 0; i < queries.length(); i++) {
						addressCache.a(queries.getString(i), parseLatLng(locations.getJSONArray(i)));
					}				
				}
			} catch (JSONException e) {
				// oops! lose the cache
				Log.w("NCIApp", "Lost cache");
				// Entries added before the failure stay in memory; only the stored copy is
				// dropped.
				prefs.edit().remove("AddressCacheKey").commit();
			}
		}
	}

	private SharedPreferences getPreferences() {
		if (preferences == null) {
			preferences = getSharedPreferences("NetCheckInSettings", Context.MODE_PRIVATE);
		}
		return preferences;
	}
	
	private JSONObject loadCategoryInfo() {
		String tmp = getPreferences().getString("CategoryInfo", null);
		if (tmp != null) {
			try {
				return new JSONObject(tmp);
			} catch (JSONException e) {
				// Only logged; the null return lets the next merge overwrite the bad text.
				Log.d("InfoMap", "cached maps are invalid");
			}
		}
		return null;
	}

	/**
	 * Retrieves an overriden resource id based on name of the original one.
	 * The overriding resource must have the same type as the original one
	 * and its name prefixed with "_override_".
	 * @param resid the original resource id
	 * @return an overriding resource id or the same resource id
	 */	
	public int getOverrideResourceId(int resid) {
		String originalName = getResources().getResourceName(resid);
		if (originalName != null) {
			// A name of the form pkg:string/base_url becomes pkg:string/_override_base_url;
			// getIdentifier with null type and package parses the full name and returns 0 when no
			// such resource exists.
			String overrideName = originalName.replaceFirst("/", "/_override_");
			int newid = getResources().getIdentifier(overrideName, null, null);
			if (newid != 0) {
				if (NCIApp.residOverrideLogging)
					Log.v("ResidOverride", "Found replacement for " + originalName);
				return newid;
			}
		}
		if (NCIApp.residOverrideLogging)
			Log.v("ResidOverride", "No replacement found for " + originalName);
		return resid;
	}
	
	public SharedPreferences.Editor putLatLng(SharedPreferences.Editor editor, String key, i latlng) {
		// Removing the key makes loadLatLng return its default rather than a stale value.
		if (latlng == null) {
			editor.remove(key);
		}
		else {
			editor.putString(key, latLngToJson(latlng).toString());
		}
		return editor;
	}
	
	public SharedPreferences.Editor putMap(SharedPreferences.Editor editor, String key, Map<String, Object> map) {
		editor.putString(key, new JSONObject(map).toString());
		return editor;
	}
	
	public i getCachedLocation(String query) {
		return addressCache.a(query);
	}
	
	public i parseLatLng(JSONArray array) {
		try {
			// Reading the raw long bits back reverses latLngToJson bit for bit; 1.5 is stored as
			// 4609434218613702656.
			double lat = Double.longBitsToDouble(array.getLong(0));
			double lng = Double.longBitsToDouble(array.getLong(1));
			return new i(lat, lng);
		} catch (JSONException e) {
			// A missing or non-numeric element is logged and yields null.
			Log.w("NCIApp", "Bad format: " + array.toString(), e);
		}
		return null;
	}

	public Branding getCategoryInfoFor(CheckInLocation location) {
		// Looks up the default Branding's category in categoryInfos and falls back to the default
		// Branding itself when no fetched entry exists.
		String key = getDefaultCategoryInfo().getCategory();
		Branding branding = categoryInfos.get(key); 
		return branding == null ? getDefaultCategoryInfo() : branding;
	}
	
	public Map<String, Object> getMapFromBundle(Bundle bundle, String key, Map<String, Object> def) {
		// A null bundle returns def directly; an absent key reaches parseMap as null and also
		// yields def.
		return bundle != null ? parseMap(bundle.getCharSequence(key), def) : def;
	}
	
	public Map<String, Object> parseMap(CharSequence json, Map<String, Object> def) {
		if (json != null) {
			try {
				// Invalid JSON is logged and answered with def, the same as a null input.
				return DataUtils.jsonToMap(json.toString());
			} catch (JSONException e) {
				Log.w("NCIApp", "failed to parse JSON map", e);
			}	
		}
		return def;
	}
	
	public synchronized void initialize(Activity activity) {
		if (!initialized) {
			Branding.load(getResources());
			// Branding.load runs first, before anything reads Branding.instance; for PHI
			// categories server logging is turned off before any other state is loaded.
			if (getDefaultCategoryInfo().isPhi()) {
				ServerService.loggable = false;
			}
			loadGuestForm();
			loadSearchState();
			loadAddressCache();
			shouldShowProducts = getPreferences().getBoolean("ShouldShowProducts", false);
			initialized = true;
		}
	}
	
	public void openMaps(Activity activity, CheckInLocation store) {
		Intent googleMapsApp = new Intent(Intent.ACTION_VIEW);
		// The explicit component targets the Google Maps app; the catch below retries without it.
		googleMapsApp.setComponent(new ComponentName("com.google.android.apps.maps", 
				"com.google.android.maps.MapsActivity"));
		String searchRouteOrigin = getSearchRouteOrigin();
		// With no route origin, a geo: URI shows the store by address, brand label and its
		// location's a and b fields; otherwise a directions URL starts at the search origin.
		if (searchRouteOrigin == null) {
			googleMapsApp.setData(Uri.parse("geo:0,0?q=" + store.getFullAddress() + "(" + store.getBrandName() + ")" +
							"@" + store.getLocation().a + "," + store.getLocation().b));
		}
		else {
			googleMapsApp.setData(Uri.parse("http://maps.google.com/maps?saddr=" + searchRouteOrigin + "&daddr=" + store.getFullAddress() + "(" + store.getBrandName() + ")" +
			"@" + store.getLocation().a + "," + store.getLocation().b + "&t=m&view=map"));
		}
		try {
			activity.startActivity(googleMapsApp);
		}
		catch (Exception e) { // services might be disabled
			googleMapsApp.setComponent(null); // open in anything
			// The retry lets any app that handles the data open it; it is not guarded, so a second
			// failure propagates.
			activity.startActivity(googleMapsApp);
		}
	}
	
	public void setGuestStoreLatlng(i guestStoreLatlng) {
		this.guestStoreLatlng = guestStoreLatlng;
	}

	public static enum FetchMode {
		MANUAL_ADDRESS, MANUAL_LOCATION, AUTO_ADDRESS, AUTO_LOCATION;
		
		public FetchMode toAuto() {
			switch (this) {
			case MANUAL_ADDRESS: return AUTO_ADDRESS;
			case MANUAL_LOCATION: return AUTO_LOCATION;
			}
			return this;
		}
		
		public boolean isAuto() {
			// Auto modes are the only fixed points of toAuto: MANUAL_ADDRESS.toAuto() is
			// AUTO_ADDRESS, so isAuto is false for it.
			return this == toAuto();
		}
		
		public FetchMode toManual() {
			switch (this) {
			case AUTO_ADDRESS: return MANUAL_ADDRESS;
			case AUTO_LOCATION: return MANUAL_LOCATION;
			}
			return this;
		}
	}

	public void setFetchMode(FetchMode mode) {
		// Only a real change causes a preferences write.
		if (fetchMode != mode) {
			this.fetchMode = mode;
			savePreferences();
		}
	}

	public void setSelectedEmployee(Customer selectedEmployee) {
		this.selectedEmployee = selectedEmployee;
	}
	
	public void fetchInfoMap(ServerService service) {
		long currentTime = System.currentTimeMillis();
		// The timestamp is set before the request, so a failed fetch also blocks retries for the
		// window: a call at 4 minutes is skipped, one at 5 minutes proceeds.
		if (currentTime - lastFetchTime >= 5 * DateUtils.MINUTE_IN_MILLIS) {
			lastFetchTime = currentTime;
			
			// The same single-category list is sent and passed as the tag, and onInfoFetched uses
			// result.getTag() to decide which categories to rebuild.
			final List<String> arg = Collections.singletonList(getDefaultCategoryInfo().getCategory());
			service.getStoreInfo(arg, new Callback<JSONObject, List<String>>() {
				@Override
				public void handle(final Result<JSONObject, List<String>> result) {
					// Posting to the main looper makes onInfoFetched change categoryInfos on the
					// main thread, whatever thread runs the callback.
					new Handler(getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							onInfoFetched(result);
						}
					});
				}
			}, arg);
		}
	}

	protected void onInfoFetched(Result<JSONObject, List<String>> result) {
		// After an error, the loop below still rebuilds branding from the previously stored info.
		if (result.hasError()) {
			Log.d("InfoMap", "error fetching info map", result.getError());
		}
		else {
			mergeCategoryInfo(result.getValue());
		}
		for (String category : result.getTag()) {
			JSONObject branding = getCategoryInfoObject(category);
			if (branding != null) {
				// Each category gets a fresh Branding built from its JSON with the default
				// Branding as the second argument.
				categoryInfos.put(category, new Branding(branding, getDefaultCategoryInfo()));
			}
		}
	}
	
	public void cacheAddressLocation(String query, i location) {		
		// Marks the cache dirty only when the value actually changes, so repeated lookups of one
		// query cause no rewrite.
		if (!location.equals(addressCache.a(query))) {
			addressCache.a(query, location);
			addressCacheDirty = true;
		}
	}
	
	public void setAppointmentTime(Date appointmentTime) {
		this.appointmentTime = DataUtils.copyDate(appointmentTime);
	}
	
	public void setProducts(Set<ServiceItem> products) {
		// Refills the existing set instead of replacing it, so the set returned by getProducts
		// stays the same object.
		if (!this.products.equals(products)) {
			this.products.clear();
			this.products.addAll(products);
		}
	}
	
	public i loadLatLng(String key, i def) {
		String json = getPreferences().getString(key, null);
		if (json != null) {
			try {
				// Bad JSON and unparsable coordinates both fall through to the removal below, so a
				// bad value is not parsed again on the next start.
				i location = parseLatLng(new JSONArray(json));
				if (location != null) {
					return location;
				}
			} catch (JSONException e) {
				Log.w("NCIApp", "Bad format: " + json, e);
			}			
			putLatLng(getPreferences().edit(), key, null).commit();
		}
		return def;
	}
	
	public Branding getDefaultCategoryInfo() {
		return Branding.instance;
	}

	public void setFetchPoint(i fetchPoint) {
		this.fetchPoint = fetchPoint;
	}

	public void setSelectedStore(CheckInLocation selectedStore) {
		this.selectedStore = selectedStore;
	}
	
	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
		savePreferences();
	}

	public Map<String, Object> getMapFromPrefs(String key) {
		// A missing or unparsable key yields Collections.emptyMap(), which is immutable.
		return parseMap(getPreferences().getString(key, null), Collections.<String,Object>emptyMap());
	}
	
	public JSONArray latLngToJson(i latlng) {
		JSONArray array = new JSONArray();
		// Stored as raw long bits rather than doubles, so the JSON text keeps the exact value
		// parseLatLng restores.
		array.put(Double.doubleToRawLongBits(latlng.a));
		array.put(Double.doubleToRawLongBits(latlng.b));
		return array;
	}

	public boolean isPhi() {
		return getDefaultCategoryInfo().isPhi();
	}

	public void saveGuestForm() {
		// For PHI categories the guest form stays only in memory and is never written.
		if (!isPhi()) {
			SharedPreferences.Editor editor = getPreferences().edit();
			putMap(editor, "GuestFormValues", guestForm.getExtras());
			putLatLng(editor, "GuestStoreLatlngKey", getGuestStoreLatlng())
					.putLong("GuestStoreIdKey", guestForm.getStoreId())
					.putLong("GuestInvoiceKey", guestForm.getCustomerId())
					.putString("GuestAppointmentTimeKey", DataUtils.formatDateTime(guestForm.getDate()))
					.putString("GuestEmployeeNameKey", guestForm.getEmployeeName());
			editor.commit();
		}
	}

	public void savePreferences() {
		if (!isPhi()) {
			SharedPreferences.Editor editor = getPreferences().edit();
			// An empty query is removed just like null, so loadSearchState restores null rather
			// than "".
			if (searchQuery != null && searchQuery.length() != 0) {
				editor.putString("SearchQueryKey", searchQuery);
			}
			else {
				editor.remove("SearchQueryKey");
			}
			editor.putString("FetchModeKey", fetchMode.toString());
			// A null fetch point is removed, so a stale one is not restored.
			putLatLng(editor, "FetchPointKey", fetchPoint);
			editor.commit();
		}
	}

	public void saveAddressCache() {
		// The flag is cleared before writing, so if serialization throws, the cache is not retried
		// until it changes again.
		if (addressCacheDirty) {
			Map<String, i> cache = addressCache.a();
			addressCacheDirty = false;
			JSONArray queries = new JSONArray();
			JSONArray locations = new JSONArray();
			// Both arrays are filled in one pass, keeping the index pairing that loadAddressCache
			// expects.
			for (Map.Entry<String, i> entry : cache.entrySet()) {
				queries.put(entry.getKey());
				locations.put(latLngToJson(entry.getValue()));
			}
			JSONObject packed = new JSONObject();
			try {
				packed.put("QueryCacheKey", queries);
				packed.put("LocationCacheKey", locations);
			} catch (JSONException e) {
				Log.wtf("NCIApp", e);
				throw new Error(e);
			}
			getPreferences().edit().putString("AddressCacheKey", packed.toString()).commit();
		}
	}

	public CheckInState getGuestForm() {
		return guestForm;
	}

	public i getGuestStoreLatlng() {
		return guestStoreLatlng;
	}

	public CheckInLocation getSelectedStore() {
		return selectedStore;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public i getFetchPoint() {
		return fetchPoint;
	}

	public Set<ServiceItem> getProducts() {
		// Returns the live set, so callers' changes alter what buildRequestJson sends.
		return products;
	}

	public Customer getSelectedEmployee() {
		return selectedEmployee;
	}

	public Date getAppointmentTime() {
		return appointmentTime;
	}
	
	public FetchMode getFetchMode() {
		return fetchMode;
	}
	
	public String getSearchRouteOrigin() {
		String origin = null;
		i sourcePoint = getFetchPoint();
		if (searchQuery != null && sourcePoint != null) {
			origin = searchQuery + "@" + sourcePoint.a + "," + sourcePoint.b; 
		}
		else if (sourcePoint != null) {
			origin = sourcePoint.a + "," + sourcePoint.b; 
		}
		return origin;
	}
	
	public JSONObject buildRequestJson() {
		JSONObject json = new JSONObject();
		try {
			// Extras go in first, so an extra with the same key as a field set below is
			// overwritten.
			for (Map.Entry<String, Object> entry : guestForm.getExtras().entrySet()) {
				json.put(entry.getKey(), entry.getValue());
			}

			json.put("source", "android");
			List<Long> list = new ArrayList<Long>(products.size());
			for (ServiceItem product : products) {
				list.add(product.getServiceId());
			}
			json.put("products", new JSONArray(list));

			Customer selectedEmployee = getSelectedEmployee();
			// Only a positive customer id is sent as the requested employee.
			if (selectedEmployee.getCustomerId() > 0) {
				json.put("requestedEmployee", selectedEmployee.getCustomerId());
			}
			if (getAppointmentTime() != null) {
				json.put("appointmentTime", DataUtils.formatDateTime(getAppointmentTime()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSONException discards the partly built object, so callers get null rather than
			// an incomplete request.
			json = null;
		}
		return json;
	}

	public ServerService createApiClient() {
		String baseUrl;
		// Any category other than "Unknown" uses the base_url string, through its override when
		// one exists; "Unknown" uses the fixed URL.
		if (!getDefaultCategoryInfo().getCategory().equals("Unknown")) {
			baseUrl = getString(getOverrideResourceId(R.string.base_url));
		}
		else {
			baseUrl = "http://test.service.example/rest";
		}
		return new ServerService(baseUrl);
	}

}
