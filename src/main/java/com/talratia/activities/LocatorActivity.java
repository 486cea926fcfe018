package com.talratia.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.a.a.g;
import android.support.a.g.e;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.a.e.a_2;
import com.a.a.a.e.b.i;
import com.a.a.a.e.b.j;
import com.a.a.a.e.b.m;
import com.a.a.a.e.b_2;
import com.talratia.NCIApp;
import com.talratia.NCIApp.FetchMode;
import com.talratia.server.ServerException;
import com.talratia.server.ServerService;
import com.talratia.checkin.CheckInLocation;
import com.talratia.checkin.CheckInState;
import com.talratia.checkin.DataUtils;
import com.talratia.checkin.LocationParser;
import com.talratia.checkin.LocationTask;
import com.talratia.henryday.R;
import com.mellania.android.shared.activities.BaseActivity;
import com.mellania.android.shared.util.Callback;
import com.mellania.android.shared.util.Result;
import com.mellania.android.shared.view.ICSEditText;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Activity for searching for stores by location or address  */
public class LocatorActivity extends g
	implements com.a.a.a.a.b.a, com.a.a.a.a.b.b_2 {
	private ServerService storeService;
	private Handler handler;

	com.a.a.a.d.a locationHelper;
	private ICSEditText searchBox;
	private StoreMapFragment mapFragment;
	/**
	 * Request code for the location-services resolution screen. onActivityResult reconnects only
	 * for this code, so it must stay distinct from the code 1 used for store screens.
	 */
	private final int requestCodeLocation = 9000;

	/** Poll interval for automatic store refreshes */
	private final long refreshIntervalMs = 30 * 1000;

	/** Parses store search responses */
	private final LocationParser responseParser = new LocationParser();
	/** Map objects don't support lookup from MapItem back to it's own domain objects, so keep a mapping here. */
	private HashMap<String, CheckInLocation> storesByMarkerId = new HashMap<>();
	/** Cache of stores shown on the map */
	private e<CheckInLocation> storeCache = new e<>();
	/** LRU list of recent stores */
	private List<Long> recentStoreIds = new ArrayList<>();

	/**
	 * mapFragment is loaded asynchronously, so an update requested before the map has loaded is saved here and applied
	 * once the map is actually available
	 */
	private a_2 pendingCameraUpdate;
	/** True once the map has finished loading */
	private boolean mapReady;

	/**
	 * Set on every resume and cleared by the first tap on a store marker, so one visible period
	 * opens at most one store screen.
	 */
	private boolean awaitingStoreSelection;
	
	/* Handlers and callbacks */
	/** Submits the search when the keyboard's search action is pressed */
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				submitSearch();
			}
			// Returns true for every action, not only search, so no editor action reaches the
			// default handling.
			return true;
		}
	};
	/** Re-fetches the stores around the last fetch point */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			final i fetchPoint = getAppState().getFetchPoint();
			if (fetchPoint != null) {
				// An automatic refresh switches the saved mode to its auto form, so it neither
				// moves the camera nor shows errors or empty-result messages.
				final FetchMode mode = getAppState().getFetchMode().toAuto();
				refreshWait();
				// fetchStoresAt saves the auto mode back into app state. The result handler calls
				// scheduleRefresh, which keeps the 30 second polling going. With no fetch point
				// the loop stops here.
				fetchStoresAt(fetchPoint, mode, locationSearchCallback, Pair.create(mode, fetchPoint));
			}
		}
	};
	/** Handles the geocoding result of a typed address */
	private Callback<i, String> addressCallback = new Callback<i, String>() {
		@Override
		public void handle(Result<i, String> result) {
			if (result.hasError()) {
				BaseActivity.logAsyncException(result.getError(), result.getStackTrace(), result.getTag());
				showMessage(getString(R.string.search_error_message));
			} else {
				final i foundLocation = result.getValue();
				if (foundLocation == null) {
					showMessage(getString(R.string.Could_not_find_a_matching_location));
				} else {
					// The tag of a geocode result is the query text it was started with.
					final String address = result.getTag();
					// Cache the resolved location for this address
					getAppState().cacheAddressLocation(address, foundLocation);
					// "Show" the new address
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onAddressFound(address, foundLocation);
						}
					});
				}
			}
		}
	};
	/** Handler for store search results of typed address queries */
	private Callback<JSONArray, Pair<String, i>> addressSearchCallback = new Callback<JSONArray, Pair<String, i>>() {
		@Override
		public void handle(Result<JSONArray, Pair<String, i>> result) {
			Pair<String, i> pair = result.getTag();
			// The mode is always MANUAL_ADDRESS, since only onAddressFound passes this callback.
			final LocationTask task = LocationTask.create(result, pair.first, FetchMode.MANUAL_ADDRESS, pair.second);
			onStoreSearchResult(task);
		}
	};
	/** Handler for manual-location and auto store search results */
	private Callback<JSONArray, Pair<FetchMode, i>> locationSearchCallback =
		new Callback<JSONArray, Pair<FetchMode, i>>()
	{
		@Override
		public void handle(Result<JSONArray, Pair<FetchMode, i>> result) {
			Pair<FetchMode, i> pair = result.getTag();
			// The request's mode travels in the tag, so auto refreshes stay auto and keep failing
			// silently.
			final LocationTask task = LocationTask.create(result, pair.second, pair.first, pair.second);
			onStoreSearchResult(task);
		}
	};
	/** Handler for invoice wait requests */
	private Callback<JSONObject, Long> invoiceWaitCallback = new Callback<JSONObject, Long>() {
		@Override
		public void handle(Result<JSONObject, Long> result) {
			onStoreWaitResult(result);
		}
	};
	private boolean canFetchWait = true;
	private boolean launchingChildScreen = false;
	
	/**
	 * Adds a map marker, reusing the existing icon if possible (or assigning a new one otherwise)
	 *
	 * @return the Marker if one was created, or null otherwise
	 */
	private m addStoreMarker(CheckInLocation store) {
		m marker = null;
		if (store != null) {
			// Merge into the cached instance of this store, if there is one
			CheckInLocation realStore = storeCache.a(store.getLocationId());
			// Merge into the cached object so the cache and storesByMarkerId refer to the same
			// instance for this id.
			if (realStore != null && realStore != store) {
				realStore.test(store);
				store = realStore;
			}
			m oldMapItem = mapFragment.getMarker(store.getLocationId());
			marker = mapFragment.showMarker(store, getAppState().getGuestForm());
			// Showing may give the store a marker with a new id. Drop the stale id so it no longer
			// resolves to a store.
			if (oldMapItem != null && !marker.b().equals(oldMapItem.b())) {
				storesByMarkerId.remove(oldMapItem.b());
			}
			storesByMarkerId.put(marker.b(), store);
			storeCache.c(store.getLocationId(), store);
			
			// Remove then append moves the id to the tail, so the head is the least recently
			// shown. A long id can't narrow to the int index overload, so this removes by value.
			recentStoreIds.remove(store.getLocationId());
			recentStoreIds.add(store.getLocationId());
			// Trimming after every add caps the cache at 100 stores.
			trimStoreCache();
		}
		return marker;
	}
	/** Resets the guest form if it belongs to this customer and refreshes its store's marker (on the UI thread) */
	private void reloadStore(final long customerId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CheckInState form = getAppState().getGuestForm();
				// Callers pass the customer id tag of a wait result.
				if (form.getCustomerId() == customerId) {
					// Read the store id before reset() so that store's marker can be redrawn
					// afterwards.
					long locationId = form.getStoreId();
					form.reset();
					addStoreMarker(storeCache.a(locationId));
				}
			}
		});
	}

	/**
	 * Only the latest update is kept while the map is loading. An earlier pending one is
	 * overwritten.
	 */
	private void deferCameraUpdate(a_2 update) {
		if (mapReady) {
			mapFragment.J().a(update);
		} else {
			pendingCameraUpdate = update;
		}
	}
	private void searchAtLocation(i point, FetchMode mode) {
		fetchStoresAt(point, mode, locationSearchCallback, Pair.create(mode, point));
	}
	/**
	 * Unlike requestStores, this records the point and mode so the periodic refresh repeats the
	 * search. Does nothing while paused or when the point is null.
	 */
	private <T> void fetchStoresAt(i point, FetchMode mode, Callback<JSONArray, T> callback, T state) {
		if (!isAttached() || point == null) {
			return;
		}
		getAppState().setFetchPoint(point);
		getAppState().setFetchMode(mode);
		requestStores(point, callback, state);
	}
	/** Sends off the store search request on a background thread. */
	private <T> void requestStores(i point, Callback<JSONArray, T> callback, T state) {
		// isAttached is false between onPause and onResume, so late calls send nothing.
		if (!isAttached() || point == null) {
			return;
		}
		storeService.getNearbyStores(point, DataUtils.getTimeZoneOffsetMinutes(),
				getAppState().getDefaultCategoryInfo().getCategory(), callback, state);
	}
	private void openStoreDetail(m marker) {
		if (!awaitingStoreSelection) {
			return;
		}
		// Taps on a marker that has no store entry are ignored and leave selection armed.
		CheckInLocation store = storesByMarkerId.get(marker.b());
		if (store == null) {
			return;
		}
		awaitingStoreSelection = false;

		getAppState().setSelectedStore(store);
		CheckInState guestForm = getAppState().getGuestForm();
		Intent intent;
		// Order matters: the guest's own store opens cancellation first, then a non-negative wait
		// with an incomplete form opens check-in, and anything else opens store info.
		if (guestForm.isStore(store.getLocationId())) {
			// if the selected store is the same as the appstate
			// cancel the current invoice
			intent = new Intent(this, CheckInConfirmation.class);
			intent.putExtra("CancelMode",true);
		} else if (store.getCurrentEstimatedWaitTime() >= 0 && !guestForm.isComplete()) {
			// Open queue check in screen
			intent = new Intent(this, CheckIn.class);
		} else {
			// Just open the store info screen
			intent = new Intent(this, StoreInfo.class);
		}
		intent.putExtra("BackButtonTextKey", getString(R.string.custom_default_back));
		startActivityForResult(intent, 1);
		// Marks the coming onStop as caused by our own child screen, so canFetchWait stays false.
		launchingChildScreen = true;
		// Prevent another queue wait request until we come back from the launched activity
		canFetchWait = false;
	}

	/**
	 * Can be called from any thread. The toast is posted to the UI thread, and nothing is shown
	 * once paused.
	 */
	private void showMessage(final CharSequence message) {
		if (!isAttached()) {
			return;
		}
		// Callbacks may be executed on a background thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showToast(message);
			}
		});
	}
	private void showToast(CharSequence message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * First search: around the guest's store when the form is complete, else around the saved
	 * fetch point, else the last or default query, else the device location.
	 */
	private void startInitialLoad() {
		CheckInState guestForm = getAppState().getGuestForm();
		if (guestForm.isComplete()) {
			// Send a queue info request for the existing invoice:
			refreshWait();
			// Then search for stores around the guest's store to fill the map
			i guestStoreLatlng = getAppState().getGuestStoreLatlng();
			// Uses requestStores rather than fetchStoresAt, so the saved fetch point and mode stay
			// unchanged.
			requestStores(guestStoreLatlng, locationSearchCallback, Pair.create(FetchMode.MANUAL_LOCATION, guestStoreLatlng));
		} else {
			// Forces the manual form so the first results zoom the map and report errors.
			FetchMode fetchMode = getAppState().getFetchMode().toManual();
			getAppState().setFetchMode(fetchMode);
			// If a fetch point is saved, search around it right away
			i fetchPoint = getAppState().getFetchPoint();
			if (fetchPoint != null) {
				requestStores(fetchPoint, locationSearchCallback, Pair.create(fetchMode, fetchPoint));
			} else {
				String lastQuery = getAppState().getSearchQuery();
				if (lastQuery == null) {
					lastQuery = getAppState().getDefaultCategoryInfo().getDefaultQuery();
					getAppState().setSearchQuery(lastQuery);
				}
				if (lastQuery != null) {
					searchBox.setHint(lastQuery);
					searchAddress(lastQuery);
				} else {
					// If no position is known yet, onCurrentLocationClick returns early. The
					// connection callback retries because the mode is MANUAL_LOCATION.
					getAppState().setFetchMode(FetchMode.MANUAL_LOCATION);
					onCurrentLocationClick(null);
				}
			}
		}
	}
	/**
	 * Returns null when no position is known or the helper throws IllegalStateException.
	 */
	private i getLastKnownLocation() {
		try {
			// Allow to use the lat/lon of the last known position
			Location location = locationHelper.a();
			if (location != null) {
				return new i(location.getLatitude(), location.getLongitude());
			}
		} catch (IllegalStateException e) {
			Log.w("Location", e);
		}
		return null;
	}
	/**
	 * Empty text still replaces the saved query, but no search runs.
	 */
	private void submitSearch() {
		String text = takeSearchText();
		// Save the typed text as the current search query
		getAppState().setSearchQuery(text);
		if (text.length() > 0) {
			searchAddress(text);
		}
	}
	/** Takes the current search text, clears the editText, hides the soft keyboard and returns the search text */
	private String takeSearchText() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
		String text;
		// When the box isn't focused, the text was already taken, so this returns an empty string.
		if (searchBox.hasFocus()) {
			searchBox.clearFocus();
			// Keeps the box from regaining focus by itself. onSearchRequested turns focusability
			// back on.
			searchBox.setFocusable(false);
			searchBox.setFocusableInTouchMode(false);
			
			text = searchBox.getText().toString();
			// The hint keeps showing the query, falling back to the saved query when the box was
			// empty. onSearchRequested reads this hint back into the text.
			String hint = text.length() == 0 ? getAppState().getSearchQuery() : text;
			searchBox.setHint(hint);
			searchBox.getText().clear();
		} else {
			text = "";
		}
		return text;
	}
	private void cancelRefresh() {
		if (isAttached()) {
			handler.removeCallbacks(refreshRunnable);
		}
	}
	private void scheduleRefresh() {
		if (isAttached()) {
			// Cancelling first keeps a single pending refresh, so repeated results don't stack
			// timers.
			cancelRefresh();
			handler.postDelayed(refreshRunnable, refreshIntervalMs);
		}
	}
	/** Trims the store cache to it's maximum size */
	private void trimStoreCache() {
		// Evicts from the head until 100 ids remain. For example, showing a 101st store removes
		// the oldest one and its marker.
		while (recentStoreIds.size() > 100) {
			Long removeStoreId = recentStoreIds.remove(0);
			storeCache.c(removeStoreId);
			m marker = mapFragment.removeMarker(removeStoreId);
			storesByMarkerId.remove(marker.b());
		}
	}

	// Location client connection callbacks
	@Override
	public void a() {
		showToast(getString(R.string.Location_services_unavailable));
	}
	@Override
	public void a(Bundle connectionHint) {
		// In manual-location mode, search around the current location
		if (getAppState().getFetchMode() == FetchMode.MANUAL_LOCATION) {
			onCurrentLocationClick(null);
		}
		if (mapFragment.J() != null && !mapFragment.J().b()) {
			mapFragment.J().a(true);
		}
	}

	// Location client connection failure callback
	@Override
	public void a(com.a.a.a.a.a_2 connectionResult) {
		// When the failure has a resolution, launch it. onActivityResult reconnects if it returns
		// RESULT_OK.
		if (connectionResult.a()) {
			// Try to recover from the connection error
			try {
				connectionResult.a(this, requestCodeLocation);
			} catch (IntentSender.SendIntentException e) {
				Log.e("Location", e.getMessage(), e);
			}
		} else {
			showToast(getString(R.string.Location_services_unavailable));
		}
	}
	
	// async callback handlers
	protected void onStoreSearchResult(final LocationTask response) {
		/* Schedule the next automatic refresh, on the UI thread where onPause drops the handler */
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				scheduleRefresh();
			}
		});

		// The refresh was scheduled before the error check, so polling continues after a failed
		// request.
		if (response.hasError()) {
			BaseActivity.logAsyncException(response.getError(), response.getStackTrace(), response.getTag());
			// Auto refreshes fail silently. Only user-started searches show a message.
			if (!response.mode.isAuto()) {
				showMessage(getString(R.string.search_error_message));
			}
		} else {
			Exception parseException = null;
			try {
				final List<CheckInLocation> locations = responseParser.parseLocations(response.getValue());
				final FetchMode mode = response.mode;
				final i latLng = response.latLng;
				// Parsing runs on the calling thread. Only the map updates are posted to the UI
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showStores(locations, mode, latLng);
					}
				});
			} catch (JSONException | ParseException e) {
				parseException = e;
			}
			if (parseException != null) {
				BaseActivity.logAsyncException(parseException, response.getStackTrace(), response.getTag());
				if (!response.mode.isAuto()) {
					showMessage(getString(R.string.search_error_message));
				}
			}
		}
	}
	protected void onStoreWaitResult(final Result<JSONObject, Long> result) {
		if (result.hasError()) {
			Throwable error = result.getError();
			// A server code 404 resets the form through reloadStore instead of being logged.
			if (error instanceof ServerException && ((ServerException) error).getCode() == 404) {
				reloadStore(result.getTag());
			} else {
				BaseActivity.logAsyncException(error, result.getStackTrace(), result.getTag());
			}
		} else {
			// If "wait" is missing or not an int, -1 stays and is stored as the status.
			int wait = -1;
			try {
				JSONObject response = result.getValue();
				wait = response.getInt("wait");
			} catch (JSONException e) {
				BaseActivity.logAsyncException(e, result.getStackTrace(), result.getTag());
			}
			// A wait of -2 resets the form and falls back to a queue wait request, which is sent
			// only if canFetchWait allows it.
			if (wait == -2) {
				reloadStore(result.getTag());
				requestQueueWait();
			} else {
				getAppState().getGuestForm().setStatus(wait);
				// Refresh the guest's store marker on the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CheckInState guestForm = getAppState().getGuestForm();
						addStoreMarker(storeCache.a(guestForm.getStoreId()));
					}
				});
			}
		}
	}

	// Page load callbacks
	protected void onAddressFound(String address, i latLng) {
		if (!isAttached()) {
			return;
		}
		// The zoom is queued until the map has loaded.
		if (mapFragment.J() != null) {
			deferCameraUpdate(b_2.a(latLng, 13.0F));
		}
		fetchStoresAt(latLng, FetchMode.MANUAL_ADDRESS, addressSearchCallback, Pair.create(address, latLng));
	}
	/** Refreshes the marker for each location and fits the newly added markers (if any) in a view */
	protected void showStores(List<CheckInLocation> locations, FetchMode mode, i latLng) {
		// Results that arrive before the map exists are dropped, not queued. The refresh already
		// scheduled will fetch them again.
		if (mapFragment.c() == null) {
			// If the map hasn't been completely loaded yet, don't bother adding markers yet
			return;
		}
		/* Make sure the top 3 locations are visible on the map */
		int count = locations.size();
		if (count > 0) {
			int after = 0;
			// ZOOM TO A LOCATION
			if (!mode.isAuto() && mapFragment.J() != null) {
				// Add just the top 3 locations to the map now
				j.a bounds = j.b();
				// At most 3 markers. For example, with count 2 both are added and after ends at 2,
				// so the second loop adds nothing.
				for (; after < 3 && after < count; after++) {
					m marker = addStoreMarker(locations.get(after));
					bounds.a(marker.c());
				}
				// Also make sure to fit the search point
				bounds.a(latLng);
			
				deferCameraUpdate(b_2.a(bounds.a(), 150));
				if (mode == FetchMode.MANUAL_ADDRESS) {
					// With the default category query the search point isn't marked, the same as a
					// location search.
					if (getAppState().getSearchQuery() != null &&
							getAppState().getSearchQuery().equals(getAppState().getDefaultCategoryInfo().getDefaultQuery())) {
						mapFragment.clearPending();
					} else {
						mapFragment.updateMarker(latLng);
					}
				} else if (mode == FetchMode.MANUAL_LOCATION) {
					mapFragment.clearPending();
				}
			}
			// Add the rest of the locations to the map
			for (; after < count; after++) {
				addStoreMarker(locations.get(after));
			}
		} else if (!mode.isAuto()) {
			// A user search that finds nothing stops the polling that onStoreSearchResult just
			// scheduled.
			cancelRefresh();
			showMessage("No stores found near search location");
		}
	}
	protected void searchAddress(final String query) {
		if (!isAttached()) {
			return;
		}
		// The mode is set before the lookup, so a failed geocode still leaves MANUAL_ADDRESS
		// recorded.
		getAppState().setFetchMode(FetchMode.MANUAL_ADDRESS);
		// Try to lookup the location from the saved address cache first
		i location = getAppState().getCachedLocation(query);
		if (location != null) {
			onAddressFound(query, location);
		} else {
			// If the new query isn't found in the cache, geocode it asynchronously
			storeService.geocodeAsync(query, getBaseContext(), addressCallback);
		}
	}
	
	// UI Handlers
	public void clearSearchBar(View view) {
		searchBox.getText().clear();
		// Clearing the hint first makes onSearchRequested fill the box with this empty hint
		// instead of the old query.
		searchBox.setHint("");
		onSearchRequested();
		searchBox.setHint(R.string.search_hint);
	}
	/**
	 * True from onCreate or onResume until onPause nulls the handler. Used to ignore work that
	 * arrives while paused.
	 */
	protected boolean isAttached() {
		return handler != null;
	}
	/** Sends an async request to reevaluate the invoice wait */
	protected void refreshWait() {
		if (!getWindow().isActive()) {
			// Don't request the updated wait time if the window isn't active
			return;
		}
		CheckInState guestForm = getAppState().getGuestForm();
		if (guestForm.getCustomerId() == 0) {
			// If there isn't a customer invoice, send a Queue Wait Query request instead
			requestQueueWait();
		} else {
			storeService.getInvoiceWait(guestForm.getCustomerId(), guestForm.toMap(), invoiceWaitCallback);
		}
	}
	protected NCIApp getAppState() {
		return (NCIApp) getApplication();
	}
	/** Sends a queue wait request for the default category, unless one was already sent */
	void requestQueueWait() {
		// canFetchWait is set again only in onStop when no child screen was launched, so at most
		// one request goes out per visible period.
		if (canFetchWait) {
			canFetchWait = false;
			storeService.fetchQueueWait(getAppState().getDefaultCategoryInfo().getCategory());
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from store screens (request code 1) are ignored.
		if (requestCode == requestCodeLocation && resultCode == RESULT_OK) {
			locationHelper.b();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getAppState().initialize(this);
		// The handler must exist before startInitialLoad, since isAttached gates every request.
		handler = new Handler();
		storeService = getAppState().createApiClient();
		setContentView(R.layout.activity_locator);

		mapFragment = (StoreMapFragment) f().a(R.id.map);
		// Without a map no listeners are set and mapReady stays false, so deferred camera moves
		// only stay pending.
		if (mapFragment.J() != null) {
			mapFragment.J().a(new com.a.a.a.e.c.d() {
				@Override
				public boolean a() {
					LocatorActivity.this.onCurrentLocationClick(null);
					// Allow the default behaviour to execute, for the location pointer animation etc.
					return false;
				}
			});
			mapFragment.J().a(new com.a.a.a.e.c.c_2() {
				@Override
				public boolean a(m marker) {
					openStoreDetail(marker);
					// Consume the marker click
					return true;
				}
			});
			mapFragment.J().a(new com.a.a.a.e.c.b() {
				@Override
				public void a(i point) {
					// If the user is touching the map, lose focus from the search box so that the keyboard will hide
					if (searchBox.hasFocus()) {
						takeSearchText();
					}
				}
			});
			mapFragment.J().a(new com.a.a.a.e.c.a() {
				@Override
				public void a(com.a.a.a.e.b.c position) {
					// Once the map has finished loading, register it as "ready" and then unbind this one-time listener
					mapReady = true;
					if (pendingCameraUpdate != null) {
						mapFragment.J().a(pendingCameraUpdate);
						pendingCameraUpdate = null;
					}
					mapFragment.J().a((com.a.a.a.e.c.a) null);
				}
			});
		}

		searchBox = (ICSEditText) findViewById(R.id.searchBox);
		searchBox.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean focused = searchBox.hasFocus();
				if (!focused) {
					onSearchRequested();
				}
				// Consumes the touch that opens the search. Once focused, touches reach the box
				// normally.
				return !focused;
			}
		});
		searchBox.setOnEditorActionListener(editorActionListener);
		searchBox.setKeyPreImeListener(new ICSEditText.KeyPreImeListener() {
			@Override
			public boolean onKeyPreIme(int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					takeSearchText();
					// Back while editing closes the search edit and is consumed.
					return true;
				}
				return false;
			}
		});

		locationHelper = new com.a.a.a.d.a(this, this, this);
		searchBox.setHint(getAppState().getSearchQuery());
		startInitialLoad();
	}
	public void onCurrentLocationClick(View v) {
		i point = getLastKnownLocation();
		if (point == null) {
			return;
		}
		if (v != null && mapFragment.J() != null) {
			// Zoom in to the current location
			deferCameraUpdate(b_2.a(point, 13.0F));
		}
		searchAtLocation(point, FetchMode.MANUAL_LOCATION);
	}
	@Override
	protected void onPause() {
		// Drops the pending refresh and nulls the handler, which makes isAttached false until
		// onResume.
		handler.removeCallbacksAndMessages(null);
		handler = null;

		getAppState().saveAddressCache();
		takeSearchText();
		super.onPause();
	}
	public void onPoweredByClick(View view) {
		Intent licenseAgreement = new Intent(this, LicensePreview.class);
		licenseAgreement.putExtra("BackButtonTextKey", getString(R.string.custom_default_back));
		startActivity(licenseAgreement);
		launchingChildScreen = true;
		// Prevent another queue wait request until we come back from the launched activity
		canFetchWait = false;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// onPause nulled the handler, so recreate it before anything checks isAttached.
		if (handler == null) {
			handler = new Handler();
		}
		getAppState().fetchInfoMap(storeService);
		// Redraws the store chosen on a child screen. addStoreMarker ignores null.
		addStoreMarker(getAppState().getSelectedStore());
		getAppState().setSelectedStore(null); // Make sure it doesn't conflict with other screens
		getAppState().setSelectedEmployee(null); // Make sure it doesn't conflict with other screens
		getAppState().setProducts(Collections.emptySet()); // Make sure it doesn't conflict with other screens
		getAppState().setAppointmentTime(null); // Make sure it doesn't conflict with other screens
		// Runs one refresh at once, restarting the polling that onPause stopped.
		refreshRunnable.run();
		awaitingStoreSelection = true;
	}
	@Override
	public boolean onSearchRequested() {
		if (!searchBox.hasFocus()) {
			searchBox.setFocusable(true);
			searchBox.setFocusableInTouchMode(true);
			searchBox.requestFocus();
			CharSequence hintBefore = searchBox.getHint();

			String defaultHint = getResources().getString(R.string.search_hint);
			searchBox.setHint(defaultHint);
			// If the hint is still the generic one, refill from the saved query. Otherwise the
			// hint holds the text taken by takeSearchText.
			if (defaultHint.equals(hintBefore)) {
				searchBox.setText(getAppState().getSearchQuery());
			} else {
				searchBox.setText(hintBefore);
			}

			searchBox.setSelection(searchBox.getText().length());
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
		}
		// Super isn't called, so the system search UI never starts.
		return true;
	}

	// Activity lifecycle
	@Override
	protected void onStart() {
		super.onStart();
		// Connect to the Location Services client
		locationHelper.b();
	}
	@Override
	protected void onStop() {
		// Disconnect from the client
		locationHelper.c();
		super.onStop();

		/*
		 * Unless a child screen was launched, allow the next queue wait request.
		 */
		if (!launchingChildScreen) {
			canFetchWait = true;
		}
		// Reset so the next stop is judged on its own.
		launchingChildScreen = false;
	}
}
