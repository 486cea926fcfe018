// Stands in for the check-in REST server: answers the app's /rest API from the stores in stores.json.
package checkinserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CheckInServer {
	private static final int SLOT_MINUTES = 30;
	private static final int MAX_SLOTS = 20;
	private static final double MAX_KM = 50;
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final String[] FLAGS = { "chooseEmployee", "appointmentBased", "collectBirthDate",
			"checkInBeforeOpenAllowed", "shouldEncryptCustomers", "useCustomFields" };
	/** Keys of the data file's stores that are not part of a store object. */
	private static final String[] OWN_KEYS = { "id", "category", "walkIns", "services", "employees" };

	/** A walk-in (appt null) or an appointment; start and end are epoch millis. */
	private static class CheckIn {
		long id, store, requested, assigned, created, start, end;
		int minutes;
		List<Long> products;
		LocalDateTime appt;
	}

	private static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final JSONObject data;
	private final Map<Long, JSONObject> stores = new LinkedHashMap<>();
	private final List<CheckIn> checkIns = new ArrayList<>();
	private long nextId = 1;
	private HttpServer server;

	public CheckInServer(JSONObject data) {
		this.data = data;
		JSONArray list = data.optJSONArray("stores");
		for (int i = 0; i < list.length(); i++) {
			stores.put(list.optJSONObject(i).optLong("id"), list.optJSONObject(i));
		}
	}

	public static JSONObject loadData() throws IOException, JSONException {
		try (InputStream in = CheckInServer.class.getResourceAsStream("/checkinserver/stores.json")) {
			if (in == null) throw new IOException("/checkinserver/stores.json is not on the class path");
			return new JSONObject(new String(in.readAllBytes(), UTF_8));
		}
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/rest/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = new CheckInServer(loadData()).start(Integer.getInteger("checkin.port", 8765));
		System.out.println("Check-in server at http://localhost:" + port + "/rest");
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String body;
		try {
			body = route(ex).toString();
		} catch (Fail e) {
			code = e.code;
			body = message(e.getMessage());
		} catch (JSONException e) {
			code = 400;
			body = message("Bad request: " + e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 500;
			body = message(String.valueOf(e));
		}
		byte[] bytes = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Object route(HttpExchange ex) throws IOException, JSONException {
		String method = ex.getRequestMethod();
		String[] p = ex.getRequestURI().getPath().substring("/rest".length()).split("/");
		Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
		long now = System.currentTimeMillis();
		if (p.length == 2 && method.equals("GET")) {
			switch (p[1]) {
			case "categories": return categories(q);
			case "stores": return nearbyStores(q, now);
			case "queuewait": return queueWaits(q, now);
			}
		} else if (p.length == 3 && p[1].equals("invoices")) {
			CheckIn c = checkIn(p[2], now);
			if (method.equals("GET")) {
				return new JSONObject().put("wait", openNow(stores.get(c.store)) ? minutesUntil(c.start, now) : -2);
			} else if (method.equals("DELETE")) {
				checkIns.remove(c);
				return new JSONObject().put("objectId", objectId(c.id));
			}
		} else if (p.length == 4 && p[1].equals("stores")) {
			JSONObject s = store(p[2]);
			switch (method + " " + p[3]) {
			case "GET services": return services(s);
			case "GET employees": return employees(s);
			case "GET employeewaits": return employeeWaits(s, now);
			case "GET wait": return putFirstSlot(new JSONObject().put("wait", storeWait(s, now)), "appt", s, -1);
			case "POST availabletimes": return availableTimes(s, new JSONObject(body(ex)));
			case "PUT invoices": return createCheckIn(s, new JSONObject(body(ex)), now);
			}
		}
		throw new Fail(404, "Unknown request: " + method + " " + ex.getRequestURI().getPath());
	}

	private JSONObject categories(Map<String, List<String>> q) throws JSONException {
		JSONObject all = data.optJSONObject("categories");
		JSONObject ret = new JSONObject();
		for (String name : q.getOrDefault("name", Collections.emptyList())) {
			if (all.has(name)) ret.put(name, all.get(name));
		}
		return ret;
	}

	private JSONArray nearbyStores(Map<String, List<String>> q, long now) throws JSONException {
		double lat = number(q, "lat"), lng = number(q, "lng");
		String category = first(q, "category");
		Map<JSONObject, Double> km = new HashMap<>();
		for (JSONObject s : stores.values()) {
			double d = distanceKm(lat, lng, s.optDouble("latitude"), s.optDouble("longitude"));
			if (d <= MAX_KM && (category == null || category.equals(s.optString("category")))) km.put(s, d);
		}
		List<JSONObject> near = new ArrayList<>(km.keySet());
		near.sort(Comparator.comparing(km::get));
		JSONArray ret = new JSONArray();
		for (JSONObject s : near.subList(0, Math.min(near.size(), 20))) {
			JSONObject o = new JSONObject(s.toString());
			for (String key : OWN_KEYS) o.remove(key);
			for (String flag : FLAGS) o.put(flag, s.optBoolean(flag));
			LocalTime[] today = hours(s, LocalDate.now());
			o.put("beforeOpenSameDay", today != null && LocalTime.now().isBefore(today[0]));
			int wait = storeWait(s, now);
			putFirstSlot(o, "nextAppointmentTime", s, -1);
			o.put("checkInAllowedNow", s.optBoolean("appointmentBased") ? o.has("nextAppointmentTime") : wait >= 0);
			o.put("objectId", objectId(s.optLong("id")));
			o.put("currentEstimatedWaitTime", wait);
			o.put("proximity", String.format(Locale.US, "%.1f mi", km.get(s) / 1.609344));
			ret.put(o);
		}
		return ret;
	}

	private JSONObject queueWaits(Map<String, List<String>> q, long now) throws JSONException {
		JSONObject ret = new JSONObject();
		for (JSONObject s : stores.values()) {
			if (s.optString("category").equals(first(q, "category"))) ret.put(s.optString("id"), storeWait(s, now));
		}
		return ret;
	}

	private JSONArray services(JSONObject s) throws JSONException {
		JSONArray ret = new JSONArray();
		for (JSONObject service : list(s, "services")) {
			ret.put(new JSONObject().put("objectId", objectId(service.optLong("id"))).put("name", service.optString("name")));
		}
		return ret;
	}

	private JSONArray employees(JSONObject s) throws JSONException {
		JSONArray ret = new JSONArray();
		for (JSONObject e : list(s, "employees")) ret.put(employeeJson(s, e));
		return ret;
	}

	private JSONObject employeeJson(JSONObject s, JSONObject e) throws JSONException {
		boolean active = e.optBoolean("active");
		JSONObject ret = new JSONObject().put("objectId", objectId(e.optLong("id")))
				.put("firstName", e.optString("firstName")).put("lastName", e.optString("lastName"))
				.put("active", active).put("deleted", false).put("checkedIn", active)
				.put("productIds", e.optJSONArray("productIds"));
		return putFirstSlot(ret, "nextAppointmentTime", s, e.optLong("id"));
	}

	private JSONObject employeeWaits(JSONObject s, long now) throws JSONException {
		Map<Long, Long> free = schedule(s);
		JSONObject ret = new JSONObject();
		for (Map.Entry<Long, Long> e : free.entrySet()) {
			// An employee in the middle of an appointment is free at its end.
			long at = Math.max(now, e.getValue());
			for (boolean moved = true; moved; ) {
				moved = false;
				for (CheckIn c : checkIns) {
					if (c.appt != null && c.assigned == e.getKey() && c.start <= at && at < c.end) {
						at = c.end;
						moved = true;
					}
				}
			}
			ret.put(String.valueOf(e.getKey()), minutesUntil(at, now));
		}
		// One who is not active is not available.
		for (JSONObject e : list(s, "employees")) {
			if (!e.optBoolean("active")) ret.put(String.valueOf(e.optLong("id")), -1);
		}
		return ret;
	}

	private JSONArray availableTimes(JSONObject s, JSONObject body) {
		List<Long> products = products(body);
		JSONArray ret = new JSONArray();
		for (LocalDateTime t : slots(s, body.optLong("employee", -1), products, duration(s, products), MAX_SLOTS)) {
			ret.put(DATE_TIME.format(t));
		}
		return ret;
	}

	private JSONObject createCheckIn(JSONObject s, JSONObject body, long now) throws JSONException {
		CheckIn c = new CheckIn();
		c.store = s.optLong("id");
		c.created = now;
		c.products = products(body);
		c.minutes = duration(s, c.products);
		c.requested = body.optLong("requestedEmployee", -1);
		JSONObject employee = null;
		if (c.requested > 0) {
			employee = employee(s, c.requested);
			if (employee == null || !employee.optBoolean("active") || !offers(employee, c.products)) {
				throw new Fail(400, "That employee is not available for these services.");
			}
		}
		JSONObject ret = new JSONObject();
		if (s.optBoolean("appointmentBased")) {
			try {
				c.appt = LocalDateTime.parse(body.optString("appointmentTime"));
			} catch (DateTimeParseException e) {
				throw new Fail(400, "Please choose an appointment time.");
			}
			if (!slots(s, c.requested, c.products, c.minutes, Integer.MAX_VALUE).contains(c.appt)) {
				throw new Fail(400, "That appointment time is no longer available.");
			}
			c.assigned = freeEmployee(s, c.requested, c.products, c.appt, c.minutes);
			c.start = millis(c.appt);
			c.end = c.start + Math.max(SLOT_MINUTES, c.minutes) * 60000L;
			ret.put("appointmentTime", DATE_TIME.format(c.appt));
		} else if (!openNow(s)) {
			throw new Fail(400, "The " + s.optString("name") + " " + s.optString("category").toLowerCase(Locale.US) + " is closed now.");
		} else if (!s.optBoolean("walkIns", true)) {
			throw new Fail(400, "The " + s.optString("name") + " " + s.optString("category").toLowerCase(Locale.US) + " takes no walk-ins.");
		} else if (firstFree(s, schedule(s), c.products, now) < 0) {
			throw new Fail(400, "No one here offers these services.");
		}
		c.id = nextId++;
		checkIns.add(c);
		if (c.appt == null) schedule(s);
		ret.put("objectId", objectId(c.id)).put("estimatedWaitMinutes", minutesUntil(c.start, now));
		if (employee != null) ret.put("requestedEmployee", employeeJson(s, employee));
		return ret;
	}

	/** The check-in with that id, its times recomputed; 404 when unknown or done. */
	private CheckIn checkIn(String idText, long now) {
		for (CheckIn c : checkIns) {
			if (String.valueOf(c.id).equals(idText)) {
				if (c.appt == null) schedule(stores.get(c.store));
				if (c.end > now) return c;
			}
		}
		throw new Fail(404, "No check-in " + idText + ".");
	}

	/**
	 * Lines the store's walk-ins up, in the order they came, behind its active employees: each goes
	 * to its requested employee or else to the first one free. Sets their times and returns when
	 * each active employee is free of walk-ins.
	 */
	private Map<Long, Long> schedule(JSONObject s) {
		Map<Long, Long> free = new LinkedHashMap<>();
		for (JSONObject e : list(s, "employees")) {
			if (e.optBoolean("active")) free.put(e.optLong("id"), 0L);
		}
		for (CheckIn c : checkIns) {
			if (c.store != s.optLong("id") || c.appt != null) continue;
			c.assigned = c.requested > 0 ? c.requested : firstFree(s, free, c.products, c.created);
			c.start = Math.max(c.created, free.get(c.assigned));
			c.end = c.start + c.minutes * 60000L;
			free.put(c.assigned, c.end);
		}
		return free;
	}

	/** The active employee offering the products who is free first from the given time, or -1. */
	private long firstFree(JSONObject s, Map<Long, Long> free, List<Long> products, long from) {
		long best = -1;
		for (Map.Entry<Long, Long> e : free.entrySet()) {
			if (offers(employee(s, e.getKey()), products)
					&& (best < 0 || Math.max(from, e.getValue()) < Math.max(from, free.get(best)))) {
				best = e.getKey();
			}
		}
		return best;
	}

	/**
	 * Minutes for a new walk-in, or until the first free slot of an appointment store; -2 when
	 * closed now, -1 when the store takes no walk-ins or has no slot.
	 */
	private int storeWait(JSONObject s, long now) {
		if (!openNow(s)) return -2;
		if (s.optBoolean("appointmentBased")) {
			List<LocalDateTime> first = slots(s, -1, Collections.emptyList(), SLOT_MINUTES, 1);
			return first.isEmpty() ? -1 : minutesUntil(millis(first.get(0)), now);
		}
		if (!s.optBoolean("walkIns", true)) return -1;
		long first = Long.MAX_VALUE;
		for (long at : schedule(s).values()) first = Math.min(first, at);
		return first == Long.MAX_VALUE ? -1 : minutesUntil(first, now);
	}

	/**
	 * Free appointment slots from now on, today and the next 6 days: 30-minute steps from opening
	 * time that end by closing time, where the employee (or, for -1, anyone) is free.
	 */
	private List<LocalDateTime> slots(JSONObject s, long employee, List<Long> products, int minutes, int limit) {
		List<LocalDateTime> ret = new ArrayList<>();
		LocalDateTime now = LocalDateTime.now();
		for (int day = 0; day < 7 && ret.size() < limit; day++) {
			LocalDate date = now.toLocalDate().plusDays(day);
			LocalTime[] hours = hours(s, date);
			if (hours == null) continue;
			LocalDateTime close = date.atTime(hours[1]);
			for (LocalDateTime t = date.atTime(hours[0]); !t.plusMinutes(SLOT_MINUTES).isAfter(close) && ret.size() < limit;
					t = t.plusMinutes(SLOT_MINUTES)) {
				if (t.isAfter(now) && freeEmployee(s, employee, products, t, minutes) >= 0) ret.add(t);
			}
		}
		return ret;
	}

	/** The employee (or the first of anyone, for -1) offering the products with no appointment overlapping, or -1. */
	private long freeEmployee(JSONObject s, long employee, List<Long> products, LocalDateTime t, int minutes) {
		long from = millis(t), to = from + Math.max(SLOT_MINUTES, minutes) * 60000L;
		for (JSONObject e : list(s, "employees")) {
			long id = e.optLong("id");
			if ((employee > 0 && id != employee) || !e.optBoolean("active") || !offers(e, products)) continue;
			boolean taken = false;
			for (CheckIn c : checkIns) {
				taken |= c.appt != null && c.assigned == id && c.start < to && from < c.end;
			}
			if (!taken) return id;
		}
		return -1;
	}

	/** Puts the store's (or the employee's) first free slot under the key, for appointment stores. */
	private JSONObject putFirstSlot(JSONObject o, String key, JSONObject s, long employee) throws JSONException {
		if (s.optBoolean("appointmentBased")) {
			for (LocalDateTime t : slots(s, employee, Collections.emptyList(), SLOT_MINUTES, 1)) o.put(key, DATE_TIME.format(t));
		}
		return o;
	}

	/** Today's opening and closing time, or null when closed that day (equal times). */
	private static LocalTime[] hours(JSONObject s, LocalDate date) {
		for (JSONObject h : list(s, "hours")) {
			if (h.optInt("dayOfWeek") == date.getDayOfWeek().getValue()) {
				LocalTime open = LocalTime.parse(h.optString("openTime")), close = LocalTime.parse(h.optString("closeTime"));
				return open.isBefore(close) ? new LocalTime[] { open, close } : null;
			}
		}
		return null;
	}

	private static boolean openNow(JSONObject s) {
		LocalTime now = LocalTime.now();
		LocalTime[] hours = hours(s, LocalDate.now());
		return hours != null && !now.isBefore(hours[0]) && now.isBefore(hours[1]);
	}

	private static List<Long> products(JSONObject body) {
		JSONArray array = body.optJSONArray("products");
		if (array == null || array.length() == 0) throw new Fail(400, "Please choose a service.");
		List<Long> ret = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) ret.add(array.optLong(i));
		return ret;
	}

	/** The products' minutes summed; 400 for a product the store does not have. */
	private static int duration(JSONObject s, List<Long> products) {
		int minutes = 0;
		for (long id : products) {
			JSONObject service = null;
			for (JSONObject candidate : list(s, "services")) {
				if (candidate.optLong("id") == id) service = candidate;
			}
			if (service == null) throw new Fail(400, "Unknown service " + id + ".");
			minutes += service.optInt("minutes");
		}
		return minutes;
	}

	private static boolean offers(JSONObject employee, List<Long> products) {
		List<Long> offered = new ArrayList<>();
		for (int i = 0; i < employee.optJSONArray("productIds").length(); i++) {
			offered.add(employee.optJSONArray("productIds").optLong(i));
		}
		return offered.containsAll(products);
	}

	private static JSONObject employee(JSONObject s, long id) {
		for (JSONObject e : list(s, "employees")) {
			if (e.optLong("id") == id) return e;
		}
		return null;
	}

	private JSONObject store(String idText) {
		for (JSONObject s : stores.values()) {
			if (s.optString("id").equals(idText)) return s;
		}
		throw new Fail(404, "No store " + idText + ".");
	}

	private static List<JSONObject> list(JSONObject o, String key) {
		List<JSONObject> ret = new ArrayList<>();
		JSONArray array = o.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) ret.add(array.optJSONObject(i));
		return ret;
	}

	private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371.0088 * Math.asin(Math.sqrt(a));
	}

	/** Whole minutes from now until the time, rounded up; 0 when it has passed. */
	private static int minutesUntil(long time, long now) {
		return time <= now ? 0 : (int) ((time - now + 59999) / 60000);
	}

	private static long millis(LocalDateTime t) {
		return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private static JSONObject objectId(long id) throws JSONException {
		return new JSONObject().put("idSnapshot", new JSONObject().put("id", id));
	}

	private static String message(String text) {
		return new JSONObject(Collections.singletonMap("message", text)).toString();
	}

	private static Map<String, List<String>> query(String raw) {
		Map<String, List<String>> ret = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
			ret.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
		return ret;
	}

	private static String first(Map<String, List<String>> q, String key) {
		List<String> values = q.get(key);
		return values == null ? null : values.get(0);
	}

	private static double number(Map<String, List<String>> q, String key) {
		try {
			return Double.parseDouble(first(q, key));
		} catch (NullPointerException | NumberFormatException e) {
			throw new Fail(400, "Missing or bad number: " + key + ".");
		}
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), UTF_8);
	}
}
