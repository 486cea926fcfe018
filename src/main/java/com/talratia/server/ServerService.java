/*
 * Builds REST requests on a base URL, runs each on a shared daemon pool through one pooled Apache
 * HTTP client, and hands the outcome to the caller's Callback as a Result. Every public call goes
 * through url, which may swap in the static override, then gets an optional query or JSON body,
 * then goes to execute. execute captures the caller's stack and queues fetch, which parses the
 * body as JSON or raises ServerException for status 400 and up. The tag each call passes, such as
 * a location id, customer id or category, comes back in the Result so one callback can tell
 * answers apart. geocodeAsync shares the pool and the Result shape but asks Android's Geocoder
 * instead.
 */
package com.talratia.server;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.a.a.a.e.b.i;
import com.mellania.android.shared.util.Callback;
import com.mellania.android.shared.util.Result;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpResponse;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * REST client of the check-in server. Every call runs off the UI thread and hands its Result, with
 * the caller's stack on error, to the callback on that background thread.
 */
public class ServerService {
	/**
	 * Log tag, and also the name of every pool thread.
	 */
	private static final String TAG = "ServerService";

	/** Requests and answers are logged while true; a PHI branding turns it off. */
	public static boolean loggable = true;
	/** Used instead of the base URL when set. */
	public static String baseUrlOverride;

	/**
	 * A cached pool makes a new thread whenever none is idle, so concurrent requests never queue
	 * behind each other, and daemon threads do not keep the process alive.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable task) {
			Thread thread = new Thread(task, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});
	/**
	 * Plain HTTP only: the Android jar's old org.apache.http SSL classes shadow the ones the
	 * client's default SSL setup needs.
	 */
	private static final HttpClient client = HttpClients.custom().setConnectionManager(
			new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();

	private final String baseUrl;

	public ServerService(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	private String url(String path) {
		// This is plain concatenation: base "B" plus path "/stores/7/wait" gives
		// "B/stores/7/wait", so each path starts with its own slash.
		return (baseUrlOverride != null ? baseUrlOverride : baseUrl) + path;
	}

	private static String encode(Object value) {
		try {
			// String.valueOf turns null into "null", and spaces become '+'; UTF-8 is always
			// supported, so the Error path is not expected to run.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (IOException e) {
			throw new Error(e);
		}
	}

	private static String query(Map<String, Object> map) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			// The first pair opens with '?' and later ones with '&', in the map's iteration order:
			// {a=1, b="x y"} gives "?a=1&b=x+y", and an empty map gives "" so the path stays bare.
			sb.append(sb.length() == 0 ? '?' : '&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
		}
		return sb.toString();
	}

	private static <R extends HttpEntityEnclosingRequestBase> R withBody(R request, Object json) {
		// String.valueOf of a JSONObject is its JSON text, sent as application/json in UTF-8.
		request.setEntity(new StringEntity(String.valueOf(json), ContentType.APPLICATION_JSON));
		return request;
	}

	/** Runs the request and returns its JSON answer; an HTTP error becomes a ServerException. */
	private static Object fetch(HttpRequestBase request) throws IOException, JSONException, ServerException {
		HttpResponse response = client.execute(request);
		// The body is read in full before the status is checked, so both the log line and an error
		// message can use it; a missing entity reads as empty text.
		String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		int code = response.getStatusLine().getStatusCode();
		if (loggable) {
			Log.d(TAG, request.getMethod() + " " + request.getURI() + " -> " + code + " " + text);
		}
		// Only 400 and up fail; a lower status, 3xx included, has its body parsed as the answer.
		if (code >= 400) {
			String message = response.getStatusLine().getReasonPhrase();
			try {
				// A JSON object body with a "message" field replaces the reason phrase, so 404
				// with {"message":"gone"} gives ServerException(404, "gone"); any other body keeps
				// the phrase.
				message = new JSONObject(text).optString("message", message);
			} catch (JSONException e) {
				// not JSON: the status text stands
			}
			throw new ServerException(code, message);
		}
		// The first JSON value decides the type: a JSONObject, a JSONArray, or a plain value.
		return new JSONTokener(text).nextValue();
	}

	private <T, V, R extends HttpRequestBase> R execute(final R request, final Callback<T, V> callback, final V tag) {
		// The stack is captured on the calling thread before queuing, so an error Result points at
		// the code that made the call and not at the pool thread.
		final List<StackTraceElement> stack = Arrays.asList(new Throwable().getStackTrace());
		executor.execute(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				Result<T, V> result;
				try {
					// The cast is unchecked at runtime, so an answer of the wrong JSON shape
					// surfaces as a ClassCastException where the callback uses the value, not
					// here.
					result = new Result<T, V>((T) fetch(request), tag);
				} catch (Exception e) {
					result = new Result<T, V>(e, stack, tag);
				}
				callback.handle(result);
			}
		});
		// The request is returned so the caller holds the request while it is in flight, which
		// HttpRequestBase lets it abort.
		return request;
	}

	public <V> void getStoreInfo(List<String> categories, Callback<JSONObject, V> callback, V tag) {
		StringBuilder names = new StringBuilder();
		for (String category : categories) {
			// Each category becomes a repeated name parameter: ["Salon", "Spa"] gives
			// "/categories?name=Salon&name=Spa", and an empty list asks for "/categories" bare.
			names.append(names.length() == 0 ? '?' : '&').append("name=").append(encode(category));
		}
		execute(new HttpGet(url("/categories" + names)), callback, tag);
	}

	public <T> void getNearbyStores(i point, int timeZoneOffset, String category, Callback<JSONArray, T> callback, T state) {
		// The coordinates and the offset go in as their decimal text without encoding; only the
		// category is encoded.
		execute(new HttpGet(url("/stores?lat=" + point.a + "&lng=" + point.b + "&tz=" + timeZoneOffset
				+ "&category=" + encode(category))), callback, state);
	}

	/** Geocodes with Android's Geocoder; a query with no match gives a null value. */
	public void geocodeAsync(final String query, final Context context, final Callback<i, String> callback) {
		final List<StackTraceElement> stack = Arrays.asList(new Throwable().getStackTrace());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Result<i, String> result;
				try {
					List<Address> found = new Geocoder(context).getFromLocationName(query, 1);
					// A null list and an empty list both count as no match; the query is the tag
					// either way.
					Address address = found == null || found.isEmpty() ? null : found.get(0);
					result = new Result<i, String>(address == null ? null : new i(address.getLatitude(), address.getLongitude()), query);
				} catch (Exception e) {
					result = new Result<i, String>(e, stack, query);
				}
				callback.handle(result);
			}
		});
	}

	public void getInvoiceWait(long customerId, Map<String, Object> map, Callback<JSONObject, Long> callback) {
		execute(new HttpGet(url("/invoices/" + customerId + query(map))), callback, customerId);
	}

	/** Asks for the category's queue waits; the answer is only logged. */
	public void fetchQueueWait(String category) {
		// Only a failure is logged; a successful answer is dropped.
		execute(new HttpGet(url("/queuewait?category=" + encode(category))), new Callback<JSONObject, String>() {
			@Override
			public void handle(Result<JSONObject, String> result) {
				if (result.hasError()) {
					Log.w(TAG, "queue wait for " + result.getTag() + " failed", result.getError());
				}
			}
		}, category);
	}

	public void getProducts(long locationId, Callback<JSONArray, Long> callback) {
		execute(new HttpGet(url("/stores/" + locationId + "/services")), callback, locationId);
	}

	public void getEmployees(long locationId, Callback<JSONArray, Long> callback) {
		execute(new HttpGet(url("/stores/" + locationId + "/employees")), callback, locationId);
	}

	public void getEmployeeWaitTimes(long locationId, Callback<JSONObject, Long> callback) {
		execute(new HttpGet(url("/stores/" + locationId + "/employeewaits")), callback, locationId);
	}

	public void getWaitTime(long locationId, Callback<JSONObject, Long> callback) {
		execute(new HttpGet(url("/stores/" + locationId + "/wait")), callback, locationId);
	}

	public HttpPost getAvailableTimes(long locationId, long employeeId, List<Long> serviceIds, Callback<JSONArray, Object> callback) {
		// For example, employee 12 and services [3, 4] give {"employee":12,"products":[3,4]}.
		JSONObject body = new JSONObject();
		try {
			body.put("employee", employeeId);
			body.put("products", new JSONArray(serviceIds));
		} catch (JSONException e) {
			throw new Error(e);
		}
		return execute(withBody(new HttpPost(url("/stores/" + locationId + "/availabletimes")), body), callback, locationId);
	}

	public HttpPut updateInvoice(long locationId, JSONObject json, Callback<JSONObject, Long> callback) {
		return execute(withBody(new HttpPut(url("/stores/" + locationId + "/invoices")), json), callback, locationId);
	}

	public void voidInvoice(long customerId, Map<String, Object> map, Callback<JSONObject, Long> callback) {
		execute(new HttpDelete(url("/invoices/" + customerId + query(map))), callback, customerId);
	}
}
