/*
 * Answers requests for outside hosts from the data given to load: handle picks a canned JSON, RSS,
 * HTML or generated image reply by host and path, then falls back to image paths, then page
 * prefixes, then a 404.
 */
package standin;

import static standin.Api.list;
import static standin.Api.map;

import standin.StandInServer.Req;
import standin.StandInServer.Res;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in server (see StandInServer): every host but the app's API. HTML templates
 * (media-ref.example), OpenWeatherMap daily forecast, Google geocode and place text search, the
 * RSS feeds (www.shoplog.example), zipcloud, the sound-code web service (service.example), the
 * beacon cloud (api.beacon-service.example:8443), plain HTML pages and placeholder images on the
 * image hosts. Built from ext.json and the request.
 */
final class Ext {
	private static Map<String, Object> D;
	private static long nextSoundUser;
	private static final Map<String, Integer> BEACON_TOKENS = new HashMap<>(); // token -> appID
	private static final Map<String, byte[]> IMAGES = new HashMap<>();

	static synchronized void load(Map<String, Object> data) {
		D = data;
		nextSoundUser = ((Number) map(D.get("sound")).get("firstUserId")).longValue();
	}

	static synchronized Res handle(Req r) throws IOException {
		switch (r.host) {
		case "media-ref.example":
			Object t = map(D.get("templates")).get(r.path);
			if (t == null) break;
			Map<String, Object> m = Api.status(200, "OK", null);
			m.put("data", t);
			return Res.json(200, m);
		case "api.openweathermap.org":
			if (r.path.equals("/data/2.5/forecast/daily")) return weather(r);
			break;
		case "maps.googleapis.com":
			if (r.path.startsWith("/maps/api/")) return places(r);
			break;
		case "zipcloud.ibsnet.co.jp":
			if (r.path.equals("/api/search")) return zipcode(r);
			break;
		case "service.example":
			return sound(r);
		case "api.beacon-service.example":
			return beacon(r);
		case "www.shoplog.example":
			if (map(D.get("feeds")).containsKey(r.path)) return rss(map(map(D.get("feeds")).get(r.path)));
			break;
		default:
		}
		if (r.path.matches(".*\\.(jpe?g|png|gif)$")) return image(r.path);
		for (Map.Entry<String, Object> p : map(D.get("pages")).entrySet()) {
			if (r.path.startsWith(p.getKey())) {
				return Res.text(200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + p.getValue()
						+ "</title></head><body><h1>" + p.getValue() + "</h1><p>" + r.host + r.path + "</p></body></html>");
			}
		}
		return Res.text(404, "text/plain; charset=UTF-8", "not found: " + r.host + r.path);
	}

	// ---------------------------------------------------------------- weather, places, zipcodes

	private static Map<String, Object> nearest(List<Object> l, String latKey, String lonKey, double lat, double lon) {
		Map<String, Object> best = null;
		double bd = Double.MAX_VALUE;
		for (Object o : l) {
			double dy = ((Number) map(o).get(latKey)).doubleValue() - lat, dx = ((Number) map(o).get(lonKey)).doubleValue() - lon;
			if (dx * dx + dy * dy < bd) {
				bd = dx * dx + dy * dy;
				best = map(o);
			}
		}
		return best;
	}

	private static Res weather(Req r) {
		// No appid is checked here, unlike OpenWeatherMap, which refuses a request without a valid
		// API key.
		if (r.p("lat") == null || r.p("lon") == null) return Res.json(400, err("cod", "400", "Nothing to geocode"));
		double lat = Double.parseDouble(r.p("lat")), lon = Double.parseDouble(r.p("lon"));
		Map<String, Object> city = nearest(list(D.get("weather")), "lat", "lon", lat, lon);
		List<Object> days = list(city.get("days"));
		int cnt = Math.min(r.i("cnt", 7), days.size());
		long noon = (System.currentTimeMillis() / 86400000L) * 86400L + 3 * 3600L; // 12:00 JST today
		List<Object> out = new ArrayList<>();
		for (int i = 0; i < cnt; i++) {
			List<Object> d = list(days.get(i));
			// Temperatures are returned as stored and any units parameter is ignored, whereas
			// OpenWeatherMap converts by units and gives Kelvin when none is set.
			double day = num(d.get(4)), min = num(d.get(5)), max = num(d.get(6));
			Map<String, Object> temp = new LinkedHashMap<>();
			temp.put("day", day);
			temp.put("min", min);
			temp.put("max", max);
			temp.put("night", min + 1);
			temp.put("eve", (day + min) / 2);
			temp.put("morn", min + 0.5);
			Map<String, Object> w = new LinkedHashMap<>();
			w.put("id", d.get(2));
			w.put("main", d.get(0));
			w.put("description", d.get(1));
			w.put("icon", d.get(3));
			Map<String, Object> e = new LinkedHashMap<>();
			e.put("dt", noon + i * 86400L);
			e.put("temp", temp);
			// Pressure, wind speed, wind direction and humidity are fixed values here, not
			// forecast data as in the real service.
			e.put("pressure", 1013.2);
			e.put("humidity", "Rain".equals(d.get(0)) ? 88 : 55);
			e.put("weather", List.of(w));
			e.put("speed", 3.1);
			e.put("deg", 180);
			e.put("clouds", "Clear".equals(d.get(0)) ? 0 : 75);
			if ("Rain".equals(d.get(0))) e.put("rain", 4.5);
			if ("Snow".equals(d.get(0))) e.put("snow", 2.0);
			out.add(e);
		}
		Map<String, Object> c = new LinkedHashMap<>();
		c.put("name", city.get("name"));
		c.put("country", "JP");
		c.put("coord", Map.of("lat", city.get("lat"), "lon", city.get("lon")));
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("cod", "200");
		m.put("city", c);
		m.put("cnt", out.size());
		m.put("list", out);
		return Res.json(200, m);
	}

	private static double num(Object o) {
		return ((Number) o).doubleValue();
	}

	private static Res places(Req r) {
		List<Object> results = new ArrayList<>();
		// No key parameter is checked, unlike the Google Maps APIs, which answer REQUEST_DENIED
		// without a valid key; reverse geocoding here gives at most the one nearest stored place,
		// where Google may list several results.
		if (r.path.endsWith("/geocode/json") && r.p("latlng") != null) {
			String[] ll = r.p("latlng").split(",");
			Map<String, Object> p = nearest(list(D.get("places")), "lat", "lng", Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
			String type = r.p("result_type");
			if (type == null || list(p.get("types")).contains(type)) results.add(place(p));
		} else if (r.path.endsWith("/place/textsearch/json") && r.p("query") != null) {
			String q = r.p("query").replaceAll("\\s", "");
			for (Object o : list(D.get("places"))) {
				String a = (String) map(o).get("formatted_address");
				if (a.replaceAll("[\\s,]", "").contains(q) || q.contains((String) map(o).get("name"))) results.add(place(map(o)));
			}
		} else {
			return Res.json(400, err("status", "INVALID_REQUEST", "missing parameter"));
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("results", results);
		m.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
		return Res.json(200, m);
	}

	private static Map<String, Object> place(Map<String, Object> p) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("formatted_address", p.get("formatted_address"));
		m.put("name", p.get("name"));
		m.put("geometry", Map.of("location", Map.of("lat", p.get("lat"), "lng", p.get("lng"))));
		m.put("types", p.get("types"));
		return m;
	}

	private static Res zipcode(Req r) {
		String z = r.p("zipcode") == null ? "" : r.p("zipcode").replaceAll("[^0-9]", "");
		Map<String, Object> m = new LinkedHashMap<>();
		if (z.length() != 7) {
			m.put("message", "パラメータ「郵便番号」の桁数が不正です。");
			m.put("results", null);
			m.put("status", 400);
			return Res.json(200, m);
		}
		List<Object> results = new ArrayList<>();
		for (Object o : list(D.get("zipcodes"))) {
			List<Object> row = list(o);
			if (row.get(0).equals(z)) {
				Map<String, Object> a = new LinkedHashMap<>();
				a.put("address1", row.get(2));
				a.put("address2", row.get(3));
				a.put("address3", row.get(4));
				a.put("prefcode", String.valueOf(Integer.parseInt((String) row.get(1))));
				a.put("zipcode", z);
				results.add(a);
			}
		}
		m.put("message", results.isEmpty() ? "該当する住所が見つかりませんでした。" : null);
		m.put("results", results.isEmpty() ? null : results);
		m.put("status", 200);
		return Res.json(200, m);
	}

	private static Map<String, Object> err(String codeKey, Object code, String message) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put(codeKey, code);
		m.put("message", message);
		return m;
	}

	// ---------------------------------------------------------------- RSS

	private static String xml(Object s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Res rss(Map<String, Object> feed) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel>");
		b.append("<title>").append(xml(feed.get("title"))).append("</title><link>http://www.shoplog.example/</link><description>")
				.append(xml(feed.get("title"))).append("</description>");
		SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.US);
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); // the feeds' dates, which dc:date carries as the app parses it (ISO8601Parser: +0900)
		for (Object o : list(feed.get("items"))) {
			Map<String, Object> i = map(o);
			String pub;
			try {
				pub = rfc.format(iso.parse((String) i.get("date")));
			} catch (java.text.ParseException e) {
				pub = (String) i.get("date");
			}
			b.append("<item><title>").append(xml(i.get("title"))).append("</title><link>").append(xml(i.get("link")))
					.append("</link><description>").append(xml(i.get("description"))).append("</description><dc:creator>")
					.append(xml(i.get("creator"))).append("</dc:creator><dc:publisher>").append(xml(i.get("publisher")))
					.append("</dc:publisher><dc:date>").append(xml(i.get("date"))).append("</dc:date><pubDate>").append(pub)
					.append("</pubDate><thumbnail>").append(xml(i.get("thumbnail"))).append("</thumbnail></item>");
		}
		return Res.text(200, "application/rss+xml; charset=UTF-8", b.append("</channel></rss>").toString());
	}

	// ---------------------------------------------------------------- sound-code web service

	/** createUserId.do gives a new userId; getListById.do?all=&id=type-id&date= gives the named services (all=true: and those updated since date). */
	private static Res sound(Req r) {
		Map<String, Object> m = new LinkedHashMap<>();
		SimpleDateFormat jst = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		jst.setTimeZone(TimeZone.getTimeZone("GMT+9:00"));
		if (r.path.equals("/webservice/createUserId.do")) {
			m.put("userId", nextSoundUser++);
			return Res.json(200, m);
		}
		if (!r.path.equals("/webservice/getListById.do") && !r.path.equals("/webservice/getList.do")) {
			return Res.text(404, "text/plain", "not found");
		}
		List<String> ids = new ArrayList<>();
		Map<String, String> one = new HashMap<>();
		for (String p : (r.query == null ? "" : r.query).split("&")) {
			one.clear();
			Req.form(p, one);
			if (one.containsKey("id")) ids.add(one.get("id"));
		}
		String since = r.b("all") && r.p("date") != null ? r.p("date") : null;
		List<Object> items = new ArrayList<>();
		for (Object o : list(map(D.get("sound")).get("services"))) {
			Map<String, Object> s = map(o);
			boolean named = ids.contains(s.get("type") + "-" + s.get("id"));
			if (named || (since != null && ((String) s.get("updated")).compareTo(since) > 0) || (r.b("all") && since == null)) items.add(s);
		}
		m.put("date", jst.format(new Date()));
		m.put("items", items);
		return Res.json(200, m);
	}

	// ---------------------------------------------------------------- beacon cloud

	private static Res beacon(Req r) throws IOException {
		Map<String, Object> b = map(D.get("beacon"));
		String op = r.path.replaceFirst("^/TangerineCloud/1/AppSDK/", "");
		Map<String, Object> m = new LinkedHashMap<>();
		if ("AuthApp".equals(op)) {
			if (r.i("developerID", -1) != ((Number) b.get("developerID")).intValue() || r.i("appID", -1) != ((Number) b.get("appID")).intValue()) {
				return beaconStatus(m, "10001", "unknown developer or application");
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			BEACON_TOKENS.put(token, r.i("appID", -1));
			m.put("accessToken", token);
			m.put("accessTokenttl", b.get("accessTokenttl")); // milliseconds
			return beaconStatus(m, "200", "OK");
		}
		if (!BEACON_TOKENS.containsKey(r.p("accessToken"))) {
			// GetAppImage tells an error from an image by the HTTP status
			Res res = beaconStatus(m, "10006", "invalid access token");
			return "GetAppImage".equals(op) ? Res.json(401, m) : res;
		}
		switch (op) {
		case "GetActionListApp":
			m.putAll(map(b.get("list")));
			return beaconStatus(m, "200", "OK");
		case "GetActionDetailsApp":
			for (Object a : list(map(b.get("list")).get("actions"))) {
				if (String.valueOf(map(a).get("actionID")).equals(r.p("actionID"))) {
					m.putAll(map(a));
					m.putAll(map(map(b.get("details")).get(r.p("actionID"))));
					return beaconStatus(m, "200", "OK");
				}
			}
			return beaconStatus(m, "10004", "unknown action");
		case "GetAppImage":
			for (Object d : map(b.get("details")).values()) {
				for (Object i : list(map(d).get("images"))) {
					if (String.valueOf(map(i).get("imageID")).equals(r.p("imageID"))) return image("/beacon/" + map(i).get("filename"));
				}
			}
			m.put("status", "10005");
			m.put("statusMessage", "unknown image");
			return Res.json(404, m);
		case "SetLogApp":
		case "SetLogBeacon":
			Api.addLog(new LinkedHashMap<>(r.q), r.path);
			return beaconStatus(m, "200", "OK");
		case "GetActionListRefreshIntervalApp":
			m.put("intervalTime", b.get("intervalTime"));
			return beaconStatus(m, "200", "OK");
		case "GetUuidListApp":
			List<Object> uuids = new ArrayList<>();
			for (Object be : list(map(b.get("list")).get("beacons"))) if (!uuids.contains(map(be).get("uuid"))) uuids.add(map(be).get("uuid"));
			m.put("uuids", uuids);
			return beaconStatus(m, "200", "OK");
		default:
			m.put("status", "404");
			m.put("statusMessage", "unknown API");
			return Res.json(404, m);
		}
	}

	private static Res beaconStatus(Map<String, Object> m, String status, String message) {
		m.put("status", status);
		m.put("statusMessage", message);
		return Res.json(200, m);
	}

	// ---------------------------------------------------------------- placeholder images

	/** A solid colour picture from the path (the _s/_m/_l variants share the colour and differ in size). */
	private static Res image(String path) throws IOException {
		byte[] bytes = IMAGES.get(path);
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		String format = ext.startsWith("jp") ? "jpeg" : ext;
		if (bytes == null) {
			String base = path.replaceFirst("_[sml](\\.\\w+)$", "$1");
			int size = path.matches(".*_s\\.\\w+$") ? 96 : path.matches(".*_l\\.\\w+$") ? 480 : 240;
			Color c = Color.getHSBColor((base.hashCode() & 0xffff) / 65536f, 0.35f, 0.85f);
			BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(c);
			g.fillRect(0, 0, size, size);
			g.setColor(c.darker());
			g.fillRect(0, size * 3 / 4, size, size / 4);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, format, out);
			bytes = out.toByteArray();
			IMAGES.put(path, bytes);
		}
		Res res = new Res(200, "image/" + format, bytes);
		res.headers.put("Cache-Control", "max-age=86400");
		return res;
	}
}
