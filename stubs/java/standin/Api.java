/*
 * Answers the app's API calls from the data map passed to load, which must run before handle. load
 * indexes brands, shops, items, users and every tag path with its parents, and notes the newest
 * public_at. handle strips the /api version prefix and turns the bearer token into an account key,
 * answering 401 if the token is unknown, except for register_provisional and login. route then
 * dispatches on the first path segment. List handlers filter, order and page their results through
 * page, while content, shop and brand shape each entry. Likes, follows, reads, coupon uses, views,
 * points and tokens live in static maps that all calls share under the class lock.
 */
package standin;

import standin.StandInServer.Req;
import standin.StandInServer.Res;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Part of the stand-in server (see StandInServer): the app's API on api.staffsnap.example, as
 * com.quanovo.staffsnap.AppConfig names it. Answers are built from app.json and the request;
 * tokens, likes, follows, message reads, coupon uses, points and registrations are kept in memory.
 * Accounts are keyed "u:&lt;username&gt;" (logged in) or "p:&lt;uuid&gt;" (provisional).
 */
final class Api {
	private static Map<String, Object> D;
	private static String imageBase;
	private static final Map<String, Map<String, Object>> BRANDS = new LinkedHashMap<>(), SHOPS = new LinkedHashMap<>(),
			ITEMS = new LinkedHashMap<>(), USERS = new LinkedHashMap<>();
	private static final Map<String, Map<String, Object>> TAGS = new LinkedHashMap<>(); // pathname -> tag node
	private static final Map<String, String> TOKENS = new HashMap<>(); // access token -> account key
	private static final Map<String, Set<String>> LIKES = new HashMap<>(), FOLLOWS = new HashMap<>(), READS = new HashMap<>(),
			USED = new HashMap<>();
	private static final Map<String, Integer> VIEWS = new HashMap<>(), POINTS = new HashMap<>();
	private static final List<Map<String, String>> LOGS = new ArrayList<>();
	private static final String[] LIST_KINDS = { "snaps", "items", "blogs", "news", "coupons" };
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
	private static long newest; // the newest public_at of the data, epoch ms

	static synchronized void load(Map<String, Object> data) {
		D = data;
		imageBase = (String) D.get("imageBase");
		for (Object b : list(D.get("brands"))) BRANDS.put(str(map(b).get("id")), map(b));
		for (Object s : list(D.get("shops"))) SHOPS.put(str(map(s).get("id")), map(s));
		for (Object i : list(D.get("items"))) ITEMS.put(str(map(i).get("id")), map(i));
		for (Object t : list(D.get("tags"))) addTag((String) t);
		for (String kind : LIST_KINDS) for (Object o : list(D.get(kind))) for (Object t : list(map(o).get("tags"))) addTag((String) t);
		for (String kind : new String[] { "snaps", "items", "blogs", "news", "coupons", "messages" }) {
			for (Object o : list(D.get(kind))) newest = Math.max(newest, OffsetDateTime.parse((String) map(o).get("public_at"), DATE).toInstant().toEpochMilli());
		}
		for (Map<String, Object> s : SHOPS.values()) for (Object t : list(s.get("tags"))) addTag((String) t);
		for (Object u : list(D.get("users"))) {
			Map<String, Object> user = map(u);
			String key = "u:" + user.get("username");
			USERS.put((String) user.get("username"), user);
			for (Object l : list(user.get("likes"))) set(LIKES, key).add((String) l);
			for (Object f : list(user.get("follows"))) set(FOLLOWS, key).add((String) f);
			POINTS.put(key, ((Number) user.get("points")).intValue());
		}
	}

	// ---------------------------------------------------------------- routing

	static synchronized Res handle(Req r) {
		try {
			return route(r);
		} catch (IllegalArgumentException e) { // a malformed tagp or number
			return Res.json(400, status(400, "NG", "invalid_request: " + e.getMessage()));
		}
	}

	private static Res route(Req r) {
		String p = r.path.replaceFirst("^/api/(2\\.0|2\\.1|1\\.0)", "");
		if (p.startsWith("/oauth/register_provisional")) return registerProvisional(r);
		if (p.startsWith("/oauth/login")) return login(r);
		final String key = r.auth != null && r.auth.contains(" ") ? TOKENS.get(r.auth.substring(r.auth.indexOf(' ') + 1).trim()) : null;
		if (r.auth != null && key == null) return Res.json(401, status(401, "NG", "invalid_token"));
		String[] seg = p.substring(1).split("/");
		seg[0] = seg[0].replaceFirst(";.*", ""); // regions;label=state
		String id = seg[seg.length - 1];
		switch (seg[0]) {
		case "oauth":
			if ("token_refresh".equals(id)) return ok(token(key));
			if (key != null) TOKENS.values().removeIf(key::equals);
			if ("unregister".equals(id) && key != null && key.startsWith("u:")) USERS.remove(key.substring(2));
			return ok(status(200, "OK", null));
		case "users":
			return users(r, key, seg);
		case "push":
			log(r, key, p);
			return ok(status(200, "OK", null));
		case "asynclog":
			log(r, key, p);
			return ok(status(200, "OK", null));
		case "standin": // the logs kept, for a run to check what reached the servers
			Map<String, Object> kept = new LinkedHashMap<>();
			synchronized (Api.class) {
				kept.put("logs", new ArrayList<>(LOGS));
			}
			return Res.json(200, kept);
		case "app":
			Map<String, Object> app = map(D.get("app"));
			Map<String, Object> u = new LinkedHashMap<>();
			u.put("needtoupdate", r.i("currentver", 0) < ((Number) app.get("latestVersionCode")).intValue());
			u.put("updateurl", app.get("updateurl"));
			u.put("cache_last_flash", app.get("cache_last_flash"));
			return data(u);
		case "freecontents":
			return free(map(D.get("freecontents")).get(p.substring("/freecontents/".length())));
		case "contents":
			return free(map(D.get("contents")).get(id));
		case "tags":
			return tags(r);
		case "regions":
			return regions(r, p);
		case "brands":
			if (seg.length == 3) return follow(key, "brand:" + id, "follow".equals(seg[1]) && !"false".equals(r.q.get("follow")));
			return page(r, new ArrayList<>(BRANDS.values()), b -> brandMatches(b, r, key), b -> brand(map(b), key), null);
		case "shops":
			return shops(r, key, seg, id);
		case "message_select":
		case "message_fetch":
		case "message_mark_read_all":
			return messages(r, key, seg[0]);
		case "coupons":
			if (seg.length == 3 && "consume".equals(seg[1])) {
				set(USED, keyOrAnon(key)).add(id);
				return ok(status(200, "OK", null));
			}
			// fall through
		case "snaps":
		case "items":
		case "blogs":
		case "news":
			return contents(r, key, seg, id);
		default:
			return Res.json(404, status(404, "NG", "not_found"));
		}
	}

	private static String keyOrAnon(String key) {
		return key == null ? "anonymous" : key;
	}

	// ---------------------------------------------------------------- auth and users

	private static Res registerProvisional(Req r) {
		String uuid = r.p("uuid") != null ? r.p("uuid") : UUID.randomUUID().toString();
		return ok(token("p:" + uuid));
	}

	private static Res login(Req r) {
		Map<String, Object> user = USERS.get(r.p("username"));
		if (user == null || !String.valueOf(user.get("password")).equals(r.q.get("password"))) {
			return Res.json(400, status(400, "NG", "invalid_grant"));
		}
		return ok(token("u:" + user.get("username")));
	}

	private static Map<String, Object> token(String key) {
		String t = UUID.randomUUID().toString().replace("-", "");
		if (key != null) TOKENS.put(t, key);
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("access_token", t);
		d.put("token_type", "Bearer");
		d.put("expires_in", "315360000000"); // seconds (about 10,000 years): the token never expires during a run
		d.put("refresh_token", UUID.randomUUID().toString().replace("-", ""));
		Map<String, Object> m = status(200, "OK", null);
		m.put("data", d);
		return m;
	}

	private static final String[] PROFILE = { "first_name", "last_name", "phonetic_first_name", "phonetic_last_name", "birthday",
			"gender", "zipcode", "region", "address1", "address2", "tel" };

	private static Res users(Req r, String key, String[] seg) {
		String what = seg.length > 1 ? seg[1] : "";
		Map<String, Object> me = key != null && key.startsWith("u:") ? USERS.get(key.substring(2)) : null;
		Map<String, Object> check = new LinkedHashMap<>();
		switch (what) {
		case "register":
			String name = r.p("username") != null ? r.p("username") : r.p("email");
			if (name == null || r.p("password") == null) return Res.json(400, status(400, "NG", "invalid_request"));
			if (USERS.containsKey(name)) return Res.json(409, status(409, "NG", "username_taken"));
			Map<String, Object> u = new LinkedHashMap<>();
			u.put("username", name);
			u.put("password", r.p("password"));
			u.put("accountid", String.valueOf(100001 + USERS.size()));
			USERS.put(name, u);
			POINTS.put("u:" + name, 0);
			// fall through: the profile fields are stored as update_profile does
		case "update_profile":
			Map<String, Object> target = "register".equals(what) ? USERS.get(r.p("username") != null ? r.p("username") : r.p("email")) : me;
			if (target == null) return Res.json(403, status(403, "NG", "not_logged_in"));
			for (String f : PROFILE) if (r.p(f) != null) target.put(f, r.q.get(f).trim()); // a field sent without a value keeps the stored one; the app joins address2 and 3 with a space
			String[] ymd = String.valueOf(target.get("birthday")).split("-"); // the app sends "1990-4-7"
			if (ymd.length == 3) target.put("birthday", String.format("%s-%02d-%02d", ymd[0], Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2])));
			return ok(status(200, "OK", null));
		case "check_username":
			check.put("found", USERS.containsKey(r.p("username")));
			return data(check);
		case "check_password":
			check.put("found", me != null && String.valueOf(me.get("password")).equals(r.q.get("password")));
			return data(check);
		case "password_reset":
			boolean known = false;
			for (Map<String, Object> x : USERS.values()) known |= x.get("username").equals(r.p("email"));
			return known ? ok(status(200, "OK", null)) : Res.json(404, status(404, "NG", "unknown_email"));
		case "_current":
			if (seg.length > 2) {
				// events (sound-code stamps, one point each) and user actions, both LTSV
				if ("events".equals(seg[2]) && key != null) POINTS.merge(key, 1, Integer::sum);
				log(r, key, r.path);
				return ok(status(200, "OK", null));
			}
			return data(user(key, me));
		default:
			return Res.json(404, status(404, "NG", "not_found"));
		}
	}

	private static Map<String, Object> user(String key, Map<String, Object> me) {
		Map<String, Object> u = new LinkedHashMap<>();
		List<Object> bf = new ArrayList<>(), sf = new ArrayList<>();
		for (String f : set(FOLLOWS, keyOrAnon(key))) {
			if (f.startsWith("brand:") && BRANDS.containsKey(f.substring(6))) bf.add(brand(BRANDS.get(f.substring(6)), key));
			if (f.startsWith("shop:") && SHOPS.containsKey(f.substring(5))) sf.add(shop(SHOPS.get(f.substring(5)), key, null));
		}
		u.put("brand_follow", bf);
		u.put("shop_follow", sf);
		if (me != null) {
			u.put("username", me.get("username"));
			u.put("accountid", me.get("accountid"));
			for (String f : PROFILE) u.put(f, me.get(f)); // gender is put again below as a number
			u.put("gender", me.get("gender") == null ? 0 : Integer.valueOf(String.valueOf(me.get("gender"))));
			int points = POINTS.getOrDefault(key, 0);
			List<Object> ranks = list(D.get("ranks"));
			int cur = 0;
			for (int i = 0; i < ranks.size(); i++) if (points >= ((Number) list(ranks.get(i)).get(0)).intValue()) cur = i;
			int next = Math.min(cur + 1, ranks.size() - 1);
			u.put("current_rank", cur + 1); // ranks are listed as MemberFragment numbers them: 1 regular, 2 bronze, ...
			u.put("current_rank_name", list(ranks.get(cur)).get(1));
			u.put("next_rank", next + 1);
			u.put("next_rank_name", list(ranks.get(next)).get(1));
			u.put("rankup_point", Math.max(0, ((Number) list(ranks.get(next)).get(0)).intValue() - points));
			u.put("expired_at", "2030-03-31T23:59:59+0900");
		}
		return u;
	}

	private static void log(Req r, String key, String path) {
		Map<String, String> l = new LinkedHashMap<>(r.q);
		l.put("_account", key);
		addLog(l, path);
	}

	/** Keeps the last 500 logs, push tokens and acks received (also the beacon logs). */
	static synchronized void addLog(Map<String, String> l, String path) {
		l.put("_path", path);
		LOGS.add(l);
		if (LOGS.size() > 500) LOGS.remove(0);
	}

	private static Res follow(String key, String what, boolean on) {
		Set<String> kept = set(what.startsWith("brand:") || what.startsWith("shop:") ? FOLLOWS : LIKES, keyOrAnon(key));
		if (on) kept.add(what);
		else kept.remove(what);
		return ok(status(200, "OK", null));
	}

	// ---------------------------------------------------------------- tags, regions, free contents

	private static void addTag(String path) {
		if (path == null || TAGS.containsKey(path)) return;
		int dot = path.lastIndexOf('.');
		Map<String, Object> t = new LinkedHashMap<>();
		t.put("id", String.valueOf(1000 + TAGS.size()));
		t.put("name", path.substring(dot + 1));
		t.put("pathname", path);
		t.put("display_level", TAGS.size());
		TAGS.put(path, t);
		if (dot > 0) addTag(path.substring(0, dot));
	}

	private static List<Object> children(String path) {
		List<Object> l = new ArrayList<>();
		for (Map<String, Object> t : TAGS.values()) {
			String p = (String) t.get("pathname");
			if (p.startsWith(path + ".") && p.indexOf('.', path.length() + 1) < 0) l.add(new LinkedHashMap<>(t));
		}
		return l;
	}

	private static Map<String, Object> tree(String path) {
		Map<String, Object> t = new LinkedHashMap<>(TAGS.get(path));
		List<Object> c = new ArrayList<>();
		for (Object ch : children(path)) c.add(tree((String) map(ch).get("pathname")));
		t.put("children", c);
		return t;
	}

	private static Res tags(Req r) {
		String path = r.p("pathname");
		if (path == null || !TAGS.containsKey(path)) {
			return "tree".equals(r.p("scope")) ? Res.json(404, status(404, "NG", "not_found")) : page(r, new ArrayList<>(), null, null, null);
		}
		if ("tree".equals(r.p("scope"))) return data(tree(path));
		return page(r, children(path), null, null, null);
	}

	private static Res regions(Req r, String p) {
		if (p.contains(";label=state")) {
			List<Object> l = new ArrayList<>();
			List<Object> names = list(D.get("regions"));
			for (int i = 0; i < names.size(); i++) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("id", String.valueOf(i + 1));
				m.put("name", names.get(i));
				l.add(m);
			}
			return page(r, l, null, null, null);
		}
		return data(tree((String) D.get("areaRoot")));
	}

	private static Res free(Object c) {
		if (c == null) return Res.json(404, status(404, "NG", "not_found"));
		Map<String, Object> m = new LinkedHashMap<>(map(c));
		Object content = m.get("content");
		if (content instanceof Map) m.put("content", StandInServer.GSON.toJson(content)); // the app decodes it from a string
		m.put("images", images(m.get("images")));
		return data(m);
	}

	// ---------------------------------------------------------------- shops

	private static Res shops(Req r, String key, String[] seg, String id) {
		if (seg.length == 3 && "follow".equals(seg[1])) return follow(key, "shop:" + id, !"false".equals(r.q.get("follow")));
		if (seg.length == 2 && SHOPS.containsKey(id)) return data(shop(SHOPS.get(id), key, r));
		if (seg.length == 2 && !Arrays.asList("location", "brand", "region").contains(id)) return Res.json(404, status(404, "NG", "not_found"));
		List<Object> l = new ArrayList<>(SHOPS.values());
		Comparator<Object> byDistance = null;
		if (r.p("latitude") != null && r.p("longitude") != null) {
			byDistance = Comparator.comparingDouble(s -> distance(map(s), r));
		}
		return page(r, l, s -> {
			Map<String, Object> m = map(s);
			if (r.p("regions") != null && !Arrays.asList(r.p("regions").split(",")).contains(m.get("region"))) return false;
			if (r.b("follow") && !set(FOLLOWS, keyOrAnon(key)).contains("shop:" + m.get("id"))) return false;
			if (r.p("radious") != null && distance(m, r) > Double.parseDouble(r.p("radious"))) return false;
			if (r.p("product_id") != null && stock(m, r.p("product_id")).isEmpty()) return false;
			return matches(m, r, key, "shop");
		}, s -> shop(map(s), key, r), byDistance);
	}

	private static double distance(Map<String, Object> s, Req r) {
		double la1 = Math.toRadians(Double.parseDouble((String) s.get("latitude"))), lo1 = Math.toRadians(Double.parseDouble((String) s.get("longitude")));
		double la2 = Math.toRadians(Double.parseDouble(r.p("latitude"))), lo2 = Math.toRadians(Double.parseDouble(r.p("longitude")));
		double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin((lo2 - lo1) / 2), 2);
		return 6371000 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** Stock of a product (an item id, or one of its variation ids "item-n") in a shop that carries its brand; products out of stock there are left out. */
	private static List<Object> stock(Map<String, Object> shop, String productId) {
		List<Object> l = new ArrayList<>();
		Map<String, Object> item = ITEMS.get(productId.replaceFirst("-\\d+$", ""));
		if (item == null || !list(shop.get("brands")).contains(item.get("brand"))) return l;
		int shopIndex = new ArrayList<>(SHOPS.keySet()).indexOf(str(shop.get("id")));
		for (Object o : products(item)) {
			Map<String, Object> pr = map(o);
			if (!productId.contains("-") || productId.equals(pr.get("id"))) {
				int n = ((Number) pr.get("stock_quantity")).intValue() - shopIndex;
				pr.put("stock_quantity", n);
				if (n > 0) l.add(pr);
			}
		}
		return l;
	}

	private static Map<String, Object> shop(Map<String, Object> s, String key, Req r) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (String f : new String[] { "id", "name", "latitude", "longitude", "zipcode", "address1", "address2", "tel", "fax", "open_hours",
				"description", "targets" }) {
			m.put(f, s.get(f));
		}
		int region = Integer.parseInt((String) s.get("region"));
		m.put("region_name", list(D.get("regions")).get(region - 1));
		List<Object> brands = new ArrayList<>();
		StringBuilder carried = new StringBuilder();
		for (Object b : list(s.get("brands"))) {
			brands.add(brand(BRANDS.get(b), key));
			carried.append(carried.length() > 0 ? "、" : "").append(BRANDS.get(b).get("name"));
		}
		m.put("brands", brands);
		m.put("carried_brands", carried.toString());
		m.put("images", images(Arrays.asList("shop/" + s.get("id") + ".jpg")));
		m.put("tags", tagRefs(s.get("tags")));
		boolean f = set(FOLLOWS, keyOrAnon(key)).contains("shop:" + s.get("id"));
		m.put("follow", f);
		m.put("followed", f);
		if (r != null && r.p("latitude") != null && r.p("longitude") != null) m.put("distance", distance(s, r));
		if (r != null && r.p("product_id") != null) m.put("products", stock(s, r.p("product_id")));
		return m;
	}

	// ---------------------------------------------------------------- brands

	private static boolean brandMatches(Object o, Req r, String key) {
		Map<String, Object> b = map(o);
		if ("pal-privileged-brand".equals(r.p("predicate")) && !Boolean.TRUE.equals(b.get("privileged"))) return false;
		if (r.b("follow") && !set(FOLLOWS, keyOrAnon(key)).contains("brand:" + b.get("id"))) return false;
		return r.p("ids") == null || Arrays.asList(r.p("ids").split(",")).contains(b.get("id"));
	}

	private static Map<String, Object> brand(Map<String, Object> b, String key) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", b.get("id"));
		m.put("name", b.get("name"));
		m.put("phonetic_name", b.get("phonetic_name"));
		List<Object> img = new ArrayList<>();
		for (int i = 0; i < 4; i++) img.add("brand/" + b.get("id") + "_" + i + ".png"); // 0: shop lists, 3: small logo
		m.put("images", images(img));
		boolean f = key != null && set(FOLLOWS, key).contains("brand:" + b.get("id"));
		m.put("follow", f);
		m.put("followed", f);
		return m;
	}

	// ---------------------------------------------------------------- snaps, items, blogs, news, coupons

	private static Res contents(Req r, String key, String[] seg, String id) {
		String kind = seg[0];
		String one = kind.substring(0, kind.length() - 1).replace("new", "news");
		List<Object> all = list(D.get(kind));
		if (seg.length == 3 && "like".equals(seg[1])) return follow(key, one + ":" + id, !"false".equals(r.q.get("like")));
		Function<Object, Object> out = o -> content(map(o), one, key);
		if (seg.length == 2) {
			for (Object o : all) {
				if (id.equals(map(o).get("id"))) {
					VIEWS.merge(one + ":" + id, 1, Integer::sum);
					return data(out.apply(o));
				}
			}
			return Res.json(404, status(404, "NG", "not_found"));
		}
		Comparator<Object> order = Comparator.comparing(o -> String.valueOf(map(o).get("public_at")));
		order = order.reversed();
		// reader=ranking~like~daily|weekly|monthly, ranking~pageview~daily: likes and views are kept
		// without dates, so every period ranks by the totals (newest first among equals)
		String reader = r.p("reader") == null ? "" : r.p("reader");
		if ("like".equals(r.p("orderby")) || reader.startsWith("ranking~like~")) {
			order = Comparator.<Object>comparingInt(o -> -likeCount(map(o), one, null)).thenComparing(order);
		} else if (reader.startsWith("ranking~pageview~")) {
			order = Comparator.<Object>comparingInt(o -> -pageviews(map(o), one)).thenComparing(order);
		}
		return page(r, all, o -> matches(map(o), r, key, one), out, order);
	}

	private static int pageviews(Map<String, Object> o, String kind) {
		return (o.get("views") == null ? 0 : ((Number) o.get("views")).intValue()) + VIEWS.getOrDefault(kind + ":" + o.get("id"), 0);
	}

	private static int likeCount(Map<String, Object> o, String kind, String exceptKey) {
		int n = o.get("likes") == null ? 0 : ((Number) o.get("likes")).intValue();
		for (Map.Entry<String, Set<String>> e : LIKES.entrySet()) {
			if (!e.getKey().equals(exceptKey) && e.getValue().contains(kind + ":" + o.get("id"))) n++;
		}
		return n;
	}

	private static List<String> brandsOf(Map<String, Object> o) {
		List<String> l = new ArrayList<>();
		if (o.get("brand") != null) l.add((String) o.get("brand"));
		for (Object b : list(o.get("brands"))) l.add((String) b);
		return l;
	}

	private static List<String> shopsOf(Map<String, Object> o) {
		List<String> l = new ArrayList<>();
		if (o.get("shop") != null) l.add((String) o.get("shop"));
		for (Object s : list(o.get("shops"))) l.add((String) s);
		return l;
	}

	private static boolean hasTag(Object tags, String atom) {
		for (Object t : list(tags)) if (t.equals(atom) || ((String) t).startsWith(atom + ".")) return true;
		return false;
	}

	private static boolean tagList(Object tags, String param, String ops) {
		if (param == null) return true;
		boolean and = "and".equals(ops);
		for (String a : param.split(",")) {
			boolean has = hasTag(tags, a.trim());
			if (and && !has) return false;
			if (!and && has) return true;
		}
		return and;
	}

	/** The filters the app's list calls send; each one applies only when its parameter is there. */
	private static boolean matches(Map<String, Object> o, Req r, String key, String kind) {
		Set<String> follows = set(FOLLOWS, keyOrAnon(key));
		Object tags = o.get("tags");
		if (!tagList(tags, r.p("tags"), r.p("tagops")) || !tagList(tags, r.p("part.tags"), r.p("part.tagops"))) return false;
		if (r.p("tagp") != null && Boolean.FALSE.equals(new TagExpression(r.p("tagp")).eval(tags))) return false;
		if (r.p("brands") != null) {
			boolean any = false;
			for (String b : r.p("brands").split(",")) any |= brandsOf(o).contains(b);
			if (!any) return false;
		}
		if (r.p("id") != null && !r.p("id").equals(o.get("id"))) return false;
		if (r.p("ids") != null && !Arrays.asList(r.p("ids").split(",")).contains(o.get("id"))) return false;
		if (r.b("like") && !set(LIKES, keyOrAnon(key)).contains(kind + ":" + o.get("id"))) return false;
		boolean fb = r.b("brandfollow") || r.b("followbrand"), fs = r.b("shopfollow") || r.b("followshop");
		if (fb || fs) {
			boolean any = false;
			if (fb) for (String b : brandsOf(o)) any |= follows.contains("brand:" + b);
			if (fs) for (String s : shopsOf(o)) any |= follows.contains("shop:" + s);
			if (!any) return false;
		}
		if (r.p("product_number") != null && !r.p("product_number").equals(o.get("product_number"))) return false;
		if (r.p("on_sale") != null && !r.p("on_sale").equals(String.valueOf(o.get("on_sale")))) return false;
		String range = r.p("effective_sell_price_range");
		if (range != null && range.contains("-")) {
			int price = ((Number) (Boolean.TRUE.equals(o.get("on_sale")) ? o.get("sale_price") : o.get("sell_price"))).intValue();
			String[] ab = range.split("-", 2);
			if ((!ab[0].isEmpty() && price < Integer.parseInt(ab[0].trim())) || (!ab[1].isEmpty() && price > Integer.parseInt(ab[1].trim()))) return false;
		}
		if (r.p("keywords") != null) {
			StringBuilder text = new StringBuilder(StandInServer.GSON.toJson(o));
			for (String b : brandsOf(o)) text.append(BRANDS.get(b).get("name")).append(BRANDS.get(b).get("phonetic_name"));
			for (String w : r.p("keywords").split("[\\s,]+")) if (!w.isEmpty() && !text.toString().toLowerCase().contains(w.toLowerCase())) return false;
		}
		return true;
	}

	/**
	 * tagp: "(or a b)", "(and,a,(not,b))" ...; a tag that the content does not carry is false, whether
	 * or not the server knows it. An operator with no operands (the app's "(or,)" when no types are
	 * chosen) constrains nothing.
	 */
	private static final class TagExpression {
		private final String[] tok;
		private int i;

		TagExpression(String s) {
			tok = s.replace("(", " ( ").replace(")", " ) ").trim().split("[\\s,]+");
		}

		Boolean eval(Object tags) {
			i = 0;
			try {
				return node(tags);
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new IllegalArgumentException("tagp");
			}
		}

		private Boolean node(Object tags) {
			String t = tok[i++];
			if (!"(".equals(t)) return hasTag(tags, t);
			String op = tok[i++];
			List<Boolean> args = new ArrayList<>();
			while (i < tok.length && !")".equals(tok[i])) args.add(node(tags));
			i++;
			Boolean v = null;
			for (Boolean a : args) {
				if (a == null) continue;
				if ("not".equals(op)) v = !a;
				else if ("and".equals(op)) v = (v == null || v) && a;
				else v = (v != null && v) || a;
			}
			return v;
		}
	}

	private static List<Object> products(Map<String, Object> item) {
		List<Object> l = new ArrayList<>();
		List<Object> vs = list(item.get("variations"));
		for (int n = 0; n < vs.size(); n++) {
			List<Object> v = list(vs.get(n));
			Map<String, Object> p = new LinkedHashMap<>();
			p.put("id", item.get("id") + "-" + (n + 1));
			p.put("name", v.get(0) + " / " + v.get(1));
			List<Object> pts = new ArrayList<>();
			for (String pt : new String[] { "variation." + v.get(0) + "." + v.get(1) }) { // one powertype per product: "variation.<colour>.<size>"
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("id", p.get("id") + "." + pts.size());
				m.put("name", pt);
				m.put("images", new ArrayList<>());
				pts.add(m);
			}
			p.put("powertypes", pts);
			p.put("stock_quantity", ((Number) v.get(2)).intValue());
			p.put("stock_timestamp", "2014-03-12T09:00:00+0900");
			l.add(p);
		}
		return l;
	}

	/** One content entry as the app's models read it (ContentData and the fields of each kind). */
	private static Map<String, Object> content(Map<String, Object> o, String kind, String key) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", o.get("id"));
		m.put("type", kind);
		List<Object> brands = new ArrayList<>(), shops = new ArrayList<>(), belonging = new ArrayList<>();
		for (String s : shopsOf(o)) {
			Map<String, Object> ref = new LinkedHashMap<>();
			ref.put("id", s);
			ref.put("name", SHOPS.get(s).get("name"));
			shops.add(ref);
			belonging.add(belonging("shop", SHOPS.get(s).get("name")));
		}
		for (String b : brandsOf(o)) {
			brands.add(brand(BRANDS.get(b), key));
			belonging.add(belonging("brand", BRANDS.get(b).get("name")));
		}
		m.put("brands", brands);
		m.put("shops", shops);
		m.put("belonging_to", belonging);
		m.put("tags", tagRefs(o.get("tags")));
		String at = recent((String) o.get("public_at"));
		m.put("public_at", at);
		m.put("created_at", at);
		m.put("updated_at", at);
		if ("coupon".equals(kind)) {
			for (String f : new String[] { "coupontype", "couponstart", "couponlimit" }) m.put(f, o.get(f));
			for (String f : new String[] { "before", "after" }) {
				Map<String, Object> st = new LinkedHashMap<>(map(o.get(f)));
				st.put("imageurl", image((String) st.get("imageurl")));
				m.put(f, st);
			}
			m.put("shown", "onetime".equals(o.get("coupontype")) && set(USED, keyOrAnon(key)).contains(o.get("id")));
			return m;
		}
		boolean liked = set(LIKES, keyOrAnon(key)).contains(kind + ":" + o.get("id"));
		m.put("like", liked);
		m.put("liked", liked);
		m.put("count_like_total", likeCount(o, kind, key));
		m.put("count_pageview_total", pageviews(o, kind));
		m.put("images", images(o.get("images")));
		m.put("content", o.get("content"));
		m.put("content_summary", o.get("content_summary") != null ? o.get("content_summary") : String.valueOf(o.get("content")).replaceAll("<[^>]*>", ""));
		m.put("title", o.get("title"));
		m.put("properties", o.get("properties"));
		if ("snap".equals(kind)) {
			m.put("title", SHOPS.get(o.get("shop")).get("name"));
			m.put("author_name", o.get("author_name"));
			List<Object> using = new ArrayList<>();
			for (Object i : list(o.get("items"))) {
				Map<String, Object> it = ITEMS.get(i);
				Map<String, Object> p = new LinkedHashMap<>();
				p.put("id", it.get("id"));
				p.put("name", it.get("product_name"));
				p.put("title", it.get("product_name"));
				p.put("images", images(it.get("images")));
				p.put("brands", Arrays.asList(brand(BRANDS.get(it.get("brand")), key)));
				using.add(p);
			}
			m.put("using_to", using);
		} else if ("item".equals(kind)) {
			for (String f : new String[] { "product_name", "product_number", "price", "sell_price", "sale_price", "on_sale", "material",
					"country_of_origin", "product_size" }) {
				m.put(f, o.get(f));
			}
			m.put("title", o.get("product_name"));
			m.put("url", "https://www.brand-portal.example/shop/item/" + o.get("id") + ".html");
			m.put("products", products(o));
		} else if ("message".equals(kind)) {
			m.put("is_read", set(READS, keyOrAnon(key)).contains(o.get("id")));
			m.put("is_fetched", true);
			for (String f : new String[] { "mimetype", "message_class_id" }) m.put(f, o.get(f));
			m.put("brand_id", brandsOf(o).isEmpty() ? null : brandsOf(o).get(0));
			m.put("shop_id", shopsOf(o).isEmpty() ? null : shopsOf(o).get(0));
			m.put("shortid", "m" + o.get("id"));
			m.put("to", key != null && key.startsWith("u:") ? key.substring(2) : null);
			m.put("from", brandsOf(o).isEmpty() ? "STAFF SNAP" : BRANDS.get(brandsOf(o).get(0)).get("name"));
		}
		return m;
	}

	/** A date of the data moved by now less the data's newest date: the newest content is published now, the rest as long before as in the data. */
	private static String recent(String date) {
		return OffsetDateTime.parse(date, DATE).plus(Duration.ofMillis(System.currentTimeMillis() - newest)).format(DATE);
	}

	private static Map<String, Object> belonging(String resource, Object name) {
		Map<String, Object> b = new LinkedHashMap<>();
		b.put("resource", resource);
		b.put("name", name);
		return b;
	}

	private static List<Object> tagRefs(Object tags) {
		List<Object> l = new ArrayList<>();
		for (Object t : list(tags)) l.add(tree((String) t));
		return l;
	}

	// ---------------------------------------------------------------- messages

	private static Res messages(Req r, String key, String what) {
		List<Object> all = list(D.get("messages"));
		if ("message_mark_read_all".equals(what)) {
			for (Object o : all) set(READS, keyOrAnon(key)).add((String) map(o).get("id"));
			return ok(status(200, "OK", null));
		}
		if ("message_fetch".equals(what)) {
			for (Object o : all) {
				if (map(o).get("id").equals(r.p("id"))) {
					Map<String, Object> m = content(map(o), "message", key);
					set(READS, keyOrAnon(key)).add(r.p("id"));
					return data(m);
				}
			}
			return Res.json(404, status(404, "NG", "not_found"));
		}
		Comparator<Object> order = Comparator.comparing(o -> String.valueOf(map(o).get("public_at")));
		return page(r, all, o -> matches(map(o), r, key, "message"), o -> content(map(o), "message", key), order.reversed());
	}

	// ---------------------------------------------------------------- answers

	/** Filters, orders and pages a list by start (or offset) and limit. */
	private static Res page(Req r, List<Object> all, Predicate<Object> keep, Function<Object, Object> out, Comparator<Object> order) {
		List<Object> l = new ArrayList<>();
		for (Object o : all) if (keep == null || keep.test(o)) l.add(o);
		if (order != null) l.sort(order);
		int start = r.i("start", r.i("offset", 0)), limit = r.i("limit", 20);
		List<Object> data = new ArrayList<>();
		for (int i = Math.max(0, start); i < l.size() && data.size() < limit; i++) data.add(out == null ? l.get(i) : out.apply(l.get(i)));
		Map<String, Object> m = status(200, "OK", null);
		m.put("size", data.size());
		m.put("offset", start);
		m.put("total", l.size());
		m.put("data", data);
		return ok(m);
	}

	private static Res data(Object d) {
		Map<String, Object> m = status(200, "OK", null);
		m.put("data", d);
		return ok(m);
	}

	private static Res ok(Map<String, Object> m) {
		return Res.json(200, m);
	}

	static Map<String, Object> status(int code, String status, String cause) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("statuscode", code);
		m.put("status", status);
		m.put("lifelimit", "60");
		if (cause != null) m.put("cause", cause);
		m.put("maintenance_undergoing", false);
		return m;
	}

	private static String image(String s) {
		return s == null || s.startsWith("http") ? s : imageBase + s;
	}

	private static List<Object> images(Object l) {
		List<Object> out = new ArrayList<>();
		for (Object s : list(l)) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("url", image((String) s));
			out.add(m);
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return o == null ? new ArrayList<>() : (List<Object>) o;
	}

	private static String str(Object o) {
		return o == null ? null : o.toString();
	}

	private static Set<String> set(Map<String, Set<String>> m, String key) {
		return m.computeIfAbsent(key, k -> new HashSet<>());
	}
}
