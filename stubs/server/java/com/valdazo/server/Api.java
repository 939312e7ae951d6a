// Part of the replacement of the app's HTTP backend (see StubServer): one handler for each request the app makes.
package com.valdazo.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.valdazo.server.StubServer.Req;

/** Every /http/... endpoint of ../shared/API.md (section numbers in the comments), and the web pages the app opens. */
final class Api {
	/**
	 * One handler per route: it receives the parsed request and returns the response body, usually
	 * a JSONObject. emailprovider returns a JSONArray and showdetails can return null, so the
	 * caller of answer must accept any Object or null.
	 */
	interface H {
		Object on(Req q) throws Exception;
	}

	// common/Define codes as the app uses them
	static final String LOGIN_BY_WECHAT = "101", BIND_WECHAT = "102", SET_RADIUS = "103", DOWNLOAD_SELLERS = "104",
			DOWNLOAD_ORDERS = "105", LOCATION = "209", SEARCH_HISTORY = "1";
	/**
	 * SUB_LIST and SUB_DELETE are bindWeChat subcommands, and NO_REVIEWED becomes the resultId
	 * "100" in reviewedSeller. BY_DISTANCE and BY_RECENT are sellerlist orderBy values; any other
	 * value sorts by successCount.
	 */
	static final int SUB_LIST = 1, SUB_DELETE = 2, NO_REVIEWED = 100, BY_DISTANCE = 1, BY_RECENT = 2;
	/**
	 * Bit flags read from a user's userTypeId, so one account can hold several roles. register
	 * only creates types "1" and "2", so the handler and marketing bits can only come from the
	 * stored data.
	 */
	static final int USER_BUYER = 1, USER_SELLER = 2, USER_HANDLER = 4, USER_MARKETING = 0x100;
	/**
	 * Order statusId values: RECRUITING accepts applications, TRY is a trial lesson under way, and
	 * TRY_DONE is a confirmed trial that may still owe a fee (see ordersOf).
	 */
	static final String TRY = "10", TRY_DONE = "11", RECRUITING = "1";

	/**
	 * The shared data store. Handlers change its JSON objects in place (view counts, favourites,
	 * sessions, files), so a change made by one request is seen by every later one.
	 */
	private final Store s;
	/**
	 * routes is keyed by the exact request path. my is keyed by the "command" parameter of
	 * /http/my, which many app screens share.
	 */
	private final Map<String, H> routes = new HashMap<>(), my = new HashMap<>();

	Api(Store store) {
		s = store;
		routes.put("/http/home", this::home);
		routes.put("/http/version", this::version);
		// Both about fields are read on every request; the homepage path is made absolute against
		// the requesting host by q.abs.
		routes.put("/http/about", q -> o("summary", s.d.getJSONObject("about").getString("summary"),
				"homepage", q.abs(s.d.getJSONObject("about").getString("homepage"))));
		routes.put("/http/contactus", this::contactus);
		routes.put("/http/feedback", this::feedback);
		routes.put("/http/citylist", this::citylist);
		routes.put("/http/districtlist", this::districtlist);
		routes.put("/http/blocklist", this::blocklist);
		routes.put("/http/subjectcategory", this::subjectcategory);
		routes.put("/http/subjectlist", this::subjectlist);
		// The position rows carry the string "0" as the no-preference id.
		routes.put("/http/positionlist", q -> o("list", noPrefFirst(q, "positionId", "0", "positionName", s.d.getJSONArray("positions"))));
		routes.put("/http/localuniversitylist", this::universitylist);
		// Service items use the integer 0 as the no-preference id, unlike the string "0" used for
		// positions, so the row types match what each list holds.
		routes.put("/http/ServiceItemList", q -> o("list", noPrefFirst(q, "id", 0, "name", s.d.getJSONArray("serviceItems"))));
		routes.put("/http/destination", this::destination);
		routes.put("/http/sellerlist", this::sellerlist);
		routes.put("/http/sellerdetails", this::sellerdetails);
		routes.put("/http/Favorite", this::favorite);
		routes.put("/http/search", this::search);
		routes.put("/http/showdetails", this::showdetails);
		// Two paths share one handler, so the tutor's own show page and the public one answer
		// identically.
		routes.put("/http/ushowdetails", this::showdetails);
		routes.put("/http/ushow", this::ushow);
		routes.put("/http/orderlist", this::orderlist);
		routes.put("/http/orderdetails", this::orderdetails);
		routes.put("/http/MakeAnAppointmentWithOrder", this::applyForOrder);
		routes.put("/http/register", this::register);
		routes.put("/http/useller", this::useller);
		routes.put("/http/my", q -> {
			H h = my.get(q.p("command"));
			// An unknown or missing command gives resultId "1" with the other fields absent.
			return h != null ? h.on(q) : fail(o(), "1", q.t("未知命令", "Unknown command"));
		});
		routes.put("/http/emailprovider", this::emailprovider);

		my.put("login", this::login);
		my.put(LOGIN_BY_WECHAT, this::loginByWeChat);
		my.put("logout", this::logout);
		my.put("getsessionkey", this::getsessionkey);
		my.put(BIND_WECHAT, this::bindWeChat);
		my.put("myorderlist", this::myorderlist);
		my.put("setbuyeropinion", this::setbuyeropinion);
		my.put("getfavoritelist", this::getfavoritelist);
		my.put("messagelist", this::messagelist);
		my.put("getunpaid", this::getunpaid);
		my.put("getpayorder", this::getpayorder);
		my.put("gettrylist", this::gettrylist);
		my.put("moidfyorderstatus", this::modifyorderstatus);
		my.put("appointmentlisttoseller", this::appointmentlisttoseller);
		my.put(LOCATION, this::setLocation);
		my.put("uploadphoto", this::uploadphoto);
		my.put(SET_RADIUS, this::setRadius);
		my.put("getmarktingparentinfolist", this::marketingParents);
		my.put(DOWNLOAD_SELLERS, q -> download(q, true));
		my.put(DOWNLOAD_ORDERS, q -> download(q, false));
		my.put(SEARCH_HISTORY, this::searchHistory);
		my.put("bindxinge", this::bindXinGe);
		// Endpoints of screens written later go here: routes.put("/http/<path>", ...) or my.put("<command>", ...).
		routes.put("/http/appointmentseller", this::appointSeller); // Activity/AppointmentSellerActivity (POST)
	}

	/**
	 * Null means the path has no route; it is returned as is, the same as a handler's own null,
	 * for the server to handle.
	 */
	Object answer(Req q) throws Exception {
		H h = routes.get(q.path);
		return h == null ? null : h.on(q);
	}

	// ---- helpers ----

	static JSONObject o(Object... kv) throws JSONException {
		// Keys and values alternate, and later pairs overwrite earlier ones with the same key. An
		// odd count throws ArrayIndexOutOfBoundsException on the last key, and a non-String key
		// throws ClassCastException. A null value leaves the key out, because org.json's put
		// removes a name given null.
		JSONObject r = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	static JSONObject ok(Object... kv) throws JSONException {
		JSONObject r = o(kv);
		// resultId is always the string "0", even if kv held another value. resultDesc keeps a
		// caller's text and is otherwise "".
		r.put("resultId", "0");
		if (!r.has("resultDesc")) r.put("resultDesc", "");
		return r;
	}

	/**
	 * r is changed and returned, so any default fields the caller put in it (empty lists, counts)
	 * stay in the failure response. id is Object so integer-coded replies can stay integers.
	 */
	static JSONObject fail(JSONObject r, Object id, String desc) throws JSONException {
		r.put("resultId", id);
		r.put("resultDesc", desc);
		return r;
	}

	/** The logged-in user (§1.4): a valid session key, or username with md5(password) in any hex case. */
	JSONObject user(Req q) throws JSONException {
		// A known sessionKey wins outright and needs no password. Only without one are username
		// and password checked.
		String name = s.sessions.get(q.p("sessionKey"));
		if (name != null) return s.find("users", "username", name);
		JSONObject u = q.p("username").isEmpty() ? null : s.find("users", "username", q.p("username"));
		// The stored password is plain text, and the client sends its md5 as hex. Both are
		// compared ignoring case, so "AB12…" and "ab12…" both match; an empty username gives null
		// without a lookup.
		return u != null && Store.md5(u.getString("password")).equalsIgnoreCase(q.p("password")) ? u : null;
	}

	static JSONObject needLogin(Req q, JSONObject shape) throws JSONException {
		// The code copies the type of the shape's resultId. marketingParents starts with the
		// integer 0, so it gets the integer 2; shapes built by ok() or o() get the string "2".
		return fail(shape, shape.opt("resultId") instanceof Integer ? (Object) 2 : "2", q.t("请先登录", "Please log in first"));
	}

	static String noPref(Req q) {
		return q.t("不限", "No preference");
	}

	static boolean set(String v) {
		// Only "" and "0" count as unset, so "00" or " 0" still filter.
		return !v.isEmpty() && !v.equals("0");
	}

	static int num(String v) {
		try {
			// Surrounding spaces are ignored. Anything that is not an int, including values past
			// the int range, becomes 0.
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static <T> List<T> page(List<T> all, int page, int size) {
		// Pages count from 1, and page 0 or below gives the first page. With 30 items and size 10,
		// page 3 gives from = 20, so items 20–29; page 4 gives from = 30 and an empty list. The
		// result is a subList view of all, not a copy.
		int from = Math.max(0, (page - 1) * size);
		return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + size));
	}

	int pageSize() {
		// When the settings have no pageSize, every paged list uses 10 rows.
		return s.d.optJSONObject("settings").optInt("pageSize", 10);
	}

	static JSONArray arr(JSONObject o, String key) throws JSONException {
		// The array is created and stored on first use, so callers can put into the returned array
		// and the change is kept in o.
		if (!o.has(key)) o.put(key, new JSONArray());
		return o.getJSONArray(key);
	}

	static void drop(JSONObject o, String key, JSONObject item) throws JSONException {
		// Items are removed by identity, so item must be the very object taken from the array, as
		// first returns it. The key then points at a new array, so arrays obtained earlier no
		// longer show o's contents.
		JSONArray a = arr(o, key), b = new JSONArray();
		for (int i = 0; i < a.length(); i++) if (a.get(i) != item) b.put(a.get(i));
		o.put(key, b);
	}

	static JSONObject first(JSONArray a, String key, String value) {
		// optString turns numbers into their text, so an int sellerId 5 stored in favourites
		// matches the string "5". Without a match the result is null.
		for (JSONObject x : Store.list(a)) if (x.optString(key).equals(value)) return x;
		return null;
	}

	/** The city the request names by CityId, else the default one. */
	JSONObject city(Req q) throws JSONException {
		JSONObject c = s.city(q.p("CityId"));
		// A missing or unknown CityId falls back to the settings' defaultCityId.
		return c != null ? c : s.city(s.d.getJSONObject("settings").getString("defaultCityId"));
	}

	/** The city a GPS name gives, else the chosen or default city. */
	JSONObject recognized(Req q) throws JSONException {
		// The GPS city name is read from either spelling of the parameter, and only a name Store
		// recognises counts.
		JSONObject c = s.cityByName(q.p("GPSCityName", "gpsCityName"));
		return c != null ? c : city(q);
	}

	void share(Req q, JSONObject r, String title, String content, String logo, String target) throws JSONException {
		r.put("shareTitle", title);
		r.put("shareContent", content);
		// Logo and target may be stored as site paths; q.abs makes them absolute for the
		// requesting host.
		r.put("shareLogoUrl", q.abs(logo));
		r.put("shareTargetUrl", q.abs(target));
	}

	void share(Req q, JSONObject r) throws JSONException {
		// The default share texts from the data's "share" section; handlers with item-specific
		// text call the five-argument form instead.
		JSONObject sh = s.d.getJSONObject("share");
		share(q, r, sh.getString("shareTitle"), sh.getString("shareContent"), sh.getString("shareLogoUrl"), sh.getString("shareTargetUrl"));
	}

	JSONArray noPrefFirst(Req q, String idKey, Object id, String nameKey, JSONArray rows) throws JSONException {
		// The no-preference row goes first, with the id the caller gives: "0", 0, or, in
		// subjectlist, the category's typeId. Only the id and name keys of each source row are
		// copied.
		JSONArray r = new JSONArray().put(o(idKey, id, nameKey, noPref(q)));
		for (JSONObject x : Store.list(rows)) r.put(o(idKey, x.get(idKey), nameKey, x.get(nameKey)));
		return r;
	}

	List<JSONObject> publicSellers(String cityId) {
		List<JSONObject> r = new ArrayList<>();
		// Only sellers with reviewed true are listed, so new tutors from register stay hidden. A
		// null cityId means all cities.
		for (JSONObject x : s.all("sellers"))
			if (x.optBoolean("reviewed") && (cityId == null || x.optString("cityId").equals(cityId))) r.add(x);
		return r;
	}

	String subjects(JSONObject seller) {
		StringBuilder b = new StringBuilder();
		JSONArray a = seller.optJSONArray("subjectIds");
		// Subject names are joined with "、". A seller without subjectIds gives "".
		for (int i = 0; a != null && i < a.length(); i++) b.append(i > 0 ? "、" : "").append(s.subjectName(a.optString(i)));
		return b.toString();
	}

	JSONObject showJson(Req q, JSONObject sh) throws JSONException {
		// All media URLs go through q.abs, and the status label is fixed as published for every
		// show.
		return o("id", sh.getString("id"), "mediumTypeId", sh.getString("mediumTypeId"), "description", sh.getString("description"),
				"publishedOn", sh.getString("publishedOn"), "urlThumbnail", q.abs(sh.getString("urlThumbnail")), "url", q.abs(sh.getString("url")),
				"urlThumbnailWithoutPlay", q.abs(sh.getString("urlThumbnailWithoutPlay")), "status", q.t("已发布", "Published"));
	}

	List<JSONObject> showsOf(String sellerCode) {
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject sh : s.all("shows")) if (sellerCode == null || sh.optString("sellerCode").equals(sellerCode)) r.add(sh);
		// reversed() applies to the whole chain, so the newest publishedOn comes first and ties
		// put the higher numeric id first. Ids "9" and "10" compare as 9 and 10, so "10" leads;
		// plain string order would have put "9" first.
		r.sort(Comparator.comparing((JSONObject sh) -> sh.optString("publishedOn")).thenComparing(sh -> num(sh.optString("id"))).reversed());
		return r;
	}

	static JSONObject appAd() throws JSONException {
		// The ad block is always disabled, with empty ad ids.
		return o("enable", false, "sspAppId", "", "sspAdUnitId", "");
	}

	// ---- §2.1-2.5 home, version, contact, feedback ----

	private Object home(Req q) throws Exception {
		// city comes only from CityId and auto only from the GPS name. Either may be null here;
		// the next two lines fill them in.
		JSONObject home = s.d.getJSONObject("home"), city = s.city(q.p("CityId")), auto = s.cityByName(q.p("GPSCityName", "gpsCityName"));
		// Without a valid CityId, the listed city is the GPS city, else the default one.
		if (city == null) city = recognized(q);
		if (auto == null) auto = city;
		String cid = city.getString("cityId");
		JSONObject r = o("autoRecognizedCity", auto.getString("cityId"), "autoRecognizedCityName", auto.getString("cityName"),
				"registerUrl", q.abs("/register"));
		share(q, r);
		r.put("domain", q.host);
		// These reviewed sellers of the listed city drive the seller count, the popular list, and
		// the filtering of comments and shows below.
		List<JSONObject> sellers = publicSellers(cid);
		r.put("sellerCount", String.valueOf(sellers.size()));
		r.put("customer", home.getString("customer"));
		r.put("phones", home.getJSONArray("phones"));
		JSONArray cats = new JSONArray(), items = new JSONArray(), hotSub = new JSONArray(), hotUni = new JSONArray();
		for (JSONObject t : s.all("subjectCategories")) {
			cats.put(o("typeId", t.getString("typeId"), "typeName", t.getString("typeName"), "urlIcon", q.abs(t.getString("urlIcon"))));
			// Hot subjects are gathered from every category and are not filtered by city.
			for (JSONObject x : Store.list(t.getJSONArray("subjects")))
				if (x.optBoolean("hot")) hotSub.put(o("subjectId", x.getString("subjectId"), "subjectName", x.getString("subjectName")));
		}
		for (JSONObject x : s.all("serviceItems")) items.put(o("id", x.getString("id"), "name", x.getString("name")));
		// Hot universities are limited to the listed city.
		for (JSONObject x : s.all("universities"))
			if (x.optBoolean("hot") && x.optString("cityId").equals(cid))
				hotUni.put(o("universityId", x.getString("localUniversityId"), "universityName", x.getString("localUniversityName")));
		r.put("listSubjectCategory", cats);
		r.put("listServiceItem", items);
		r.put("listHotSubject", hotSub);
		r.put("listHotUniversity", hotUni);
		JSONArray ads = new JSONArray();
		for (JSONObject x : Store.list(home.getJSONArray("listAd")))
			ads.put(o("linkUrl", q.abs(x.getString("linkUrl")), "imageUrl", q.abs(x.getString("imageUrl"))));
		r.put("listAd", ads);
		// The list is sorted only after sellerCount is taken. Most successful lessons come first,
		// and PopularSellerCount (default 10) caps the list.
		sellers.sort(Comparator.comparing((JSONObject x) -> num(x.optString("successCount"))).reversed());
		JSONArray popular = new JSONArray();
		for (JSONObject x : page(sellers, 1, q.i("PopularSellerCount", 10)))
			popular.put(o("publicTitle", x.getString("publicTitle"), "shortTitle", x.getString("shortTitle"),
					"urlThumbnail", q.abs(x.getString("photo")), "sellerCode", x.getString("sellerCode")));
		r.put("listPopularSeller", popular);
		r.put("showUrl", q.abs(home.getString("showUrl")));
		for (String k : new String[] {"urlThumbnailCustomerWeChatQrcode", "urlCustomerWeChatQrcode"}) r.put(k, q.abs(home.getString(k)));
		r.put("urlCustomerWeChatQrcodeExt", home.getString("urlCustomerWeChatQrcodeExt"));
		JSONArray notes = new JSONArray(), comments = new JSONArray(), shows = new JSONArray();
		for (int i = 0; i < home.getJSONArray("listAnnouncement").length(); i++)
			notes.put(o("subject", home.getJSONArray("listAnnouncement").getString(i)));
		List<JSONObject> cs = new ArrayList<>();
		// Only comments on this city's listed sellers count. The five newest by createdOn are
		// kept.
		for (JSONObject c : s.all("comments")) if (sellers.contains(s.seller(c.optString("sellerCode")))) cs.add(c);
		cs.sort(Comparator.comparing((JSONObject c) -> c.optString("createdOn")).reversed());
		for (JSONObject c : page(cs, 1, 5)) comments.put(o("buyerComment", c.getString("buyerComment")));
		// Unless GetAllMediumType is "1", only shows with mediumTypeId "1" are listed; ushow gives
		// photos that type. ShowPageSize caps the list, 5 by default.
		boolean allTypes = q.p("GetAllMediumType").equals("1");
		List<JSONObject> ss = new ArrayList<>();
		for (JSONObject sh : showsOf(null))
			if (sellers.contains(s.seller(sh.optString("sellerCode"))) && (allTypes || sh.optString("mediumTypeId").equals("1"))) ss.add(sh);
		for (JSONObject sh : page(ss, 1, q.i("ShowPageSize", 5))) shows.put(showJson(q, sh));
		r.put("listAnnouncement", notes);
		r.put("listComment", comments);
		r.put("listShow", shows);
		return r;
	}

	private Object version(Req q) throws Exception {
		JSONObject v = s.d.getJSONObject("version");
		// build is sent as a number and the other fields as strings. fileUrl is made absolute so
		// the app can download the update from this host.
		return o("build", v.getInt("build"), "version", v.getString("version"), "upgradeContent", v.getString("upgradeContent"),
				"fileUrl", q.abs(v.getString("fileUrl")));
	}

	private Object contactus(Req q) throws Exception {
		// The contact section is copied through its JSON text, so making facebookUrl absolute does
		// not change the stored data.
		JSONObject r = new JSONObject(s.d.getJSONObject("contact").toString());
		r.put("facebookUrl", q.abs(r.getString("facebookUrl")));
		return r;
	}

	private Object feedback(Req q) throws Exception {
		// Empty content is refused before any login check. Anonymous feedback is stored with an
		// empty username.
		if (q.p("content").isEmpty()) return fail(o(), "1", q.t("请填写反馈内容", "Please write your feedback"));
		JSONObject u = user(q);
		s.add("feedback", o("username", u == null ? "" : u.getString("username"), "deviceId", q.p("deviceId"),
				"content", q.p("content"), "createdOn", Store.now()));
		return ok("resultDesc", q.t("感谢您的反馈！", "Thank you for your feedback!"));
	}

	// ---- §2.6-2.12 cities and filter lists ----

	JSONObject cityJson(Req q, JSONObject c) throws JSONException {
		// registerUrl is the same absolute /register page for every city.
		return o("cityId", c.getString("cityId"), "cityName", c.getString("cityName"), "siteName", c.getString("siteName"),
				"registerUrl", q.abs("/register"), "firstLetter", c.getString("firstLetter"), "isHot", c.getString("isHot"));
	}

	private Object citylist(Req q) throws Exception {
		String cmd = q.p("command");
		if (cmd.equals("autocomplete")) {
			// The keyword is lowercased before matching. cityName must contain it, siteName must
			// start with it (so only lowercase site names can match), or firstLetter must equal it
			// ignoring case. An empty keyword gives an empty list.
			String k = q.p("CityName").toLowerCase();
			JSONArray list = new JSONArray();
			for (JSONObject c : s.all("cities"))
				if (!k.isEmpty() && (c.getString("cityName").contains(k) || c.getString("siteName").startsWith(k)
						|| c.getString("firstLetter").equalsIgnoreCase(k))) list.put(cityJson(q, c));
			return o("list", list);
		}
		JSONObject auto = recognized(q);
		JSONObject r = o("autoRecognizedCity", auto.getString("cityId"), "autoRecognizedCityName", auto.getString("cityName"));
		// The "gps" command returns only the recognised city, with no lists or share data.
		if (cmd.equals("gps")) return r;
		List<JSONObject> cities = s.all("cities");
		// Cities are sorted by firstLetter, then siteName. A hot city appears in both hotList and
		// list.
		cities.sort(Comparator.comparing((JSONObject c) -> c.optString("firstLetter")).thenComparing(c -> c.optString("siteName")));
		JSONArray hot = new JSONArray(), list = new JSONArray();
		for (JSONObject c : cities) {
			if (c.getString("isHot").equals("1")) hot.put(cityJson(q, c));
			list.put(cityJson(q, c));
		}
		r.put("hotList", hot);
		r.put("list", list);
		share(q, r);
		return r;
	}

	private Object districtlist(Req q) throws Exception {
		JSONArray list = new JSONArray();
		// Districts are those of the CityId city or the default one, never all cities.
		String cid = city(q).getString("cityId");
		for (JSONObject x : s.all("districts"))
			if (x.getString("cityId").equals(cid)) list.put(o("districtId", x.getString("districtId"), "districtName", x.getString("districtName")));
		return o("list", list);
	}

	private Object blocklist(Req q) throws Exception {
		// The parameter name is lowercase here. An unknown district still returns the single
		// no-preference row.
		JSONObject x = s.find("districts", "districtId", q.p("districtid"));
		return o("list", noPrefFirst(q, "id", "0", "name", x == null ? new JSONArray() : x.getJSONArray("blocks")));
	}

	private Object subjectcategory(Req q) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject t : s.all("subjectCategories")) list.put(o("typeId", t.getString("typeId"), "typeName", t.getString("typeName")));
		return o("list", list);
	}

	private Object subjectlist(Req q) throws Exception {
		JSONObject t = s.find("subjectCategories", "typeId", q.p("typeid"));
		// An unknown typeid gives an empty list, without even the no-preference row.
		if (t == null) return o("list", new JSONArray());
		return o("list", noPrefFirst(q, "subjectId", t.getString("typeId"), "subjectName", t.getJSONArray("subjects")));
	}

	private Object universitylist(Req q) throws Exception {
		JSONArray rows = new JSONArray();
		String cid = city(q).getString("cityId");
		// Whole university records are passed on, and noPrefFirst keeps only their id and name.
		for (JSONObject x : s.all("universities")) if (x.getString("cityId").equals(cid)) rows.put(x);
		return o("list", noPrefFirst(q, "localUniversityId", "0", "localUniversityName", rows));
	}

	private Object destination(Req q) throws Exception {
		// Level 0 lists top-level places (parent 0). Otherwise the children of DestinationId are
		// listed, whatever their own levelId.
		int level = q.i("DestinationLevelId", 0), parent = level == 0 ? 0 : q.i("DestinationId", 0);
		JSONArray list = new JSONArray();
		// Take level 1 and DestinationId 7. The no-preference row is {levelId 2, id 0} and the
		// "all" row is {levelId 1, id 7}, followed by every place whose parentId is 7.
		if (q.p("InsertNoPreference").equals("1")) list.put(o("levelId", level + 1, "id", 0, "name", noPref(q)));
		if (q.p("InsertAll").equals("1")) list.put(o("levelId", level, "id", parent, "name", noPref(q)));
		for (JSONObject x : s.all("destinations"))
			if (x.getInt("parentId") == parent) list.put(o("levelId", x.getInt("levelId"), "id", x.getInt("id"), "name", x.getString("name")));
		return o("list", list);
	}

	// ---- §2.13-2.17 tutors ----

	/** True when the seller serves the destination or a place inside it. */
	boolean serves(JSONObject seller, String destinationId) {
		// Each destination the seller serves is walked up through its parents until a parent id is
		// not found. Ids are compared as strings, so if the seller serves place 12 and 12's parent
		// is 3, the query "3" matches.
		JSONArray a = seller.optJSONArray("destinationIds");
		for (int i = 0; a != null && i < a.length(); i++)
			for (JSONObject d = s.find("destinations", "id", a.opt(i)); d != null; d = s.find("destinations", "id", d.opt("parentId")))
				if (d.optString("id").equals(destinationId)) return true;
		return false;
	}

	static boolean has(JSONObject o, String key, String value) {
		JSONArray a = o.optJSONArray(key);
		// Elements are compared as strings, so stored numbers match their text.
		for (int i = 0; a != null && i < a.length(); i++) if (a.optString(i).equals(value)) return true;
		return false;
	}

	private Object sellerlist(Req q) throws Exception {
		String subject = q.p("subjectId"), kw = q.p("keyword"), name = q.p("sellerName"), mobile = q.p("sellerMobile");
		// CityId has no default here; without it, sellers of all cities are searched.
		JSONObject city = s.city(q.p("CityId"));
		Double lat = null, lon = null;
		try {
			// Both coordinates must parse. If longitude fails after latitude succeeded, lat is
			// reset too, so distance sorting and labels depend only on lat being non-null.
			lat = Double.valueOf(q.p("latitude"));
			lon = Double.valueOf(q.p("longitude"));
		} catch (NumberFormatException e) {
			lat = null;
		}
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject x : publicSellers(city == null ? null : city.getString("cityId"))) {
			// subjectId may name a subject or a category. A seller without that subject still
			// matches when any of its subjects has that typeId. For example, subjectId "3" lets
			// through every tutor who teaches some subject of category 3.
			if (set(subject) && !has(x, "subjectIds", subject)) {
				boolean inType = false;
				for (JSONObject t : s.all("subjectCategories")) if (t.getString("typeId").equals(subject))
					for (int i = 0; i < x.getJSONArray("subjectIds").length(); i++)
						inType |= s.subjectType(x.getJSONArray("subjectIds").getString(i)).equals(subject);
				if (!inType) continue;
			}
			boolean match = true;
			for (String[] f : new String[][] {{"positionId", "positionId"}, {"sexId", "sexId"}, {"districtId", "districtId"},
					{"blockId", "blockId"}, {"universityId", "universityId"}})
				match &= !set(q.p(f[0])) || q.p(f[0]).equals(x.optString(f[1]));
			if (set(q.p("serviceItemId"))) match &= has(x, "serviceItemIds", q.p("serviceItemId"));
			for (String k : new String[] {"destinationId", "serviceCountryId", "serviceProvinceId", "serviceCityId"})
				if (set(q.p(k))) match &= serves(x, q.p(k));
			// The keyword is searched in one joined string, so it is case-sensitive and can match
			// across field boundaries. An empty keyword, name or mobile matches every seller.
			String text = x.getString("contact") + x.getString("publicTitle") + x.getString("shortTitle") + subjects(x) + x.getString("tagNames")
					+ x.getString("sellerCode") + s.name("universities", "localUniversityId", x.getString("universityId"), "localUniversityName")
					+ s.blockName(x.getString("blockId")) + x.getString("addressForList");
			match &= text.contains(kw) && x.getString("contact").contains(name) && x.getString("mobile").contains(mobile);
			if (match) hits.add(x);
		}
		final Double la = lat, lo = lon;
		int orderBy = q.i("orderBy", 0);
		// Distance order needs parsed coordinates. Without them, orderBy 1 falls through to the
		// default successCount order, because it is not BY_RECENT either.
		if (orderBy == BY_DISTANCE && la != null)
			hits.sort(Comparator.comparing((JSONObject x) -> Store.metres(la, lo, x.optDouble("lat"), x.optDouble("lon"))));
		else if (orderBy == BY_RECENT)
			hits.sort(Comparator.comparing((JSONObject x) -> num(x.optString("recentSuccessCount"))).reversed());
		else
			hits.sort(Comparator.comparing((JSONObject x) -> num(x.optString("successCount"))).reversed());
		JSONArray list = new JSONArray();
		for (JSONObject x : page(hits, q.i("page", 1), pageSize())) {
			String distance = "";
			if (la != null) {
				double m = Store.metres(la, lo, x.optDouble("lat"), x.optDouble("lon"));
				// Under 1000 m the label is rounded metres; otherwise it is kilometres with one
				// decimal and a ROOT-locale dot, so 12340 m gives "12.3km". For 999.6 m,
				// Math.round gives "1000m".
				distance = m < 1000 ? Math.round(m) + "m" : String.format(java.util.Locale.ROOT, "%.1fkm", m / 1000);
			}
			list.put(o("sellerCode", x.getString("sellerCode"), "successCount", x.getString("successCount"),
					"recentSuccessCount", x.getString("recentSuccessCount"), "sexName", sexName(q, x.getString("sexId")), "sexId", x.getString("sexId"),
					"universityName", s.name("universities", "localUniversityId", x.getString("universityId"), "localUniversityName"),
					"subjectName", subjects(x), "publicTitle", x.getString("publicTitle"), "blockName", s.blockName(x.getString("blockId")),
					"distance", distance, "salary", x.getString("salary"),
					"positionName", s.name("positions", "positionId", x.getString("positionId"), "positionName"),
					"addressForList", x.getString("addressForList"), "hasPhoto", !x.getString("photo").isEmpty(),
					"urlThumbnail", q.abs(x.getString("photo"))));
		}
		// recordCount counts every hit, while list holds only the requested page.
		return o("recordCount", String.valueOf(hits.size()), "list", list);
	}

	static String sexName(Req q, String sexId) {
		// Only "1" and "2" have labels; any other sexId gives "".
		return sexId.equals("1") ? q.t("男", "Male") : sexId.equals("2") ? q.t("女", "Female") : "";
	}

	private Object sellerdetails(Req q) throws Exception {
		// Command 2 lists comments, 4 lists shows, and any other value, including the default 1,
		// returns the full profile.
		int cmd = q.i("command", 1);
		JSONObject x = s.seller(q.p("sellerCode")), u = user(q);
		if (cmd == 2 || cmd == 4) {
			JSONArray list = new JSONArray();
			// org.json stores the array itself, so rows put into list afterwards appear in r.
			JSONObject r = ok(cmd == 2 ? "listComment" : "listShow", list);
			// For an unknown seller in list mode, the reply keeps its empty list but carries
			// resultId "1".
			if (x == null) return fail(r, "1", q.t("没有找到该老师", "Tutor not found"));
			if (cmd == 4) {
				for (JSONObject sh : showsOf(x.getString("sellerCode"))) list.put(showJson(q, sh));
				return r;
			}
			List<JSONObject> cs = new ArrayList<>();
			for (JSONObject c : s.all("comments")) if (c.optString("sellerCode").equals(x.getString("sellerCode"))) cs.add(c);
			cs.sort(Comparator.comparing((JSONObject c) -> c.optString("createdOn")).reversed());
			for (JSONObject c : cs)
				list.put(o("id", c.getString("id"), "subjectName", c.getString("subjectName"), "blockName", c.getString("blockName"),
						"buyerComment", c.getString("buyerComment"), "createdOn", c.getString("createdOn")));
			return r;
		}
		if (x == null) return fail(o(), "1", q.t("没有找到该老师", "Tutor not found"));
		// viewedCount is stored as text and raised before the reply is built, so the returned
		// count includes this view.
		x.put("viewedCount", String.valueOf(num(x.getString("viewedCount")) + 1));
		JSONObject r = ok(), contact = s.d.getJSONObject("contact");
		String code = x.getString("sellerCode"), photo = x.getString("photo");
		// The share title is "contact - publicTitle". The share logo falls back to the default
		// share logo when the tutor has no photo.
		share(q, r, x.getString("contact") + " - " + x.getString("publicTitle"), x.getString("selfEvaluation"),
				photo.isEmpty() ? s.d.getJSONObject("share").getString("shareLogoUrl") : photo, "/seller/" + code);
		// Only the first space-separated part of the stored service phone is sent.
		r.put("servicePhone", contact.getString("phone").split(" ")[0]);
		r.put("serviceMobile", contact.getString("mobile"));
		r.put("sellerCode", code);
		r.put("sellerId", x.getInt("sellerId"));
		r.put("successCount", x.getString("successCount"));
		r.put("positionName", s.name("positions", "positionId", x.getString("positionId"), "positionName"));
		r.put("contact", x.getString("contact"));
		r.put("blockName", s.blockName(x.getString("blockId")));
		r.put("subjectName", subjects(x));
		for (String k : new String[] {"salary", "selfEvaluation", "serviceAge", "serviceStyleName", "goodAtLanguageName", "tagNames"})
			r.put(k, x.getString(k));
		r.put("sex", sexName(q, x.getString("sexId")));
		for (String k : new String[] {"lastLoginDate", "viewedCount", "birthYear"}) r.put(k, x.getString(k));
		r.put("universityName", s.name("universities", "localUniversityId", x.getString("universityId"), "localUniversityName"));
		for (String k : new String[] {"recordName", "major", "birthPlace", "seniorSchoolName"}) r.put(k, x.getString(k));
		// Longitude comes first in BLatLon. A seller without "lon" gets "".
		r.put("BLatLon", x.has("lon") ? x.get("lon") + " " + x.get("lat") : "");
		r.put("urlThumbnail", q.abs(photo));
		r.put("url", q.abs(photo));
		// first compares as text, so the int sellerId saved in a favourite matches the seller's id
		// string.
		r.put("favoriteExists", u != null && first(arr(u, "favorites"), "sellerId", x.getString("sellerId")) != null ? "1" : "0");
		// Any logged-in user may see contact details; anonymous users may not.
		r.put("canViewContactInfo", u != null);
		return r;
	}

	private Object favorite(Req q) throws Exception {
		JSONObject u = user(q);
		if (u == null) return needLogin(q, o());
		// The seller id is accepted under either spelling.
		JSONObject x = s.find("sellers", "sellerId", q.p("sellerId", "SellerId"));
		if (x == null) return fail(o(), "1", q.t("没有找到该老师", "Tutor not found"));
		JSONObject fav = first(arr(u, "favorites"), "sellerId", x.getString("sellerId"));
		if (q.p("command").equals("do")) {
			// Adding is done only when absent, yet both cases report success, so repeated requests
			// keep one favourite.
			if (fav == null) arr(u, "favorites").put(o("threadId", s.next(), "sellerId", x.getInt("sellerId"), "createdOn", Store.now()));
			return ok("resultDesc", q.t("收藏成功", "Added to favourites"));
		}
		if (q.p("command").equals("cancel")) {
			// Cancelling a missing favourite also succeeds. Any other command fails with "1".
			if (fav != null) drop(u, "favorites", fav);
			return ok("resultDesc", q.t("已取消收藏", "Removed from favourites"));
		}
		return fail(o(), "1", q.t("未知命令", "Unknown command"));
	}

	/** A search condition (§2.16): every key present, "0"/"" meaning not set. */
	static JSONObject cond(Object... kv) throws JSONException {
		// Destination fields default to the integer 0 and the others to "0" or "". The caller's
		// pairs then overwrite their keys.
		JSONObject c = o("subjectId", "0", "countryId", "0", "cityId", "0", "districtId", "0", "blockId", "0", "destinationLevelId", 0,
				"destinationId", 0, "universityId", "0", "positionId", "0", "sellerCode", "", "orderCode", "", "sellerName", "", "sellerMobile", "");
		for (int i = 0; i < kv.length; i += 2) c.put((String) kv[i], kv[i + 1]);
		return c;
	}

	private Object search(Req q) throws Exception {
		String k = q.p("keyword");
		JSONArray list = new JSONArray();
		// An empty keyword returns an empty list with resultId "0".
		if (k.isEmpty()) return ok("list", list);
		JSONObject city = s.city(q.p("CityId")); // suggestions of the city whose lists they open
		String cid = city == null ? null : city.getString("cityId");
		List<JSONObject> rows = new ArrayList<>();
		// Subjects, positions and destinations are matched in every city; universities, blocks,
		// sellers and orders are limited to the city when one is given.
		for (JSONObject t : s.all("subjectCategories"))
			for (JSONObject x : Store.list(t.getJSONArray("subjects")))
				if (x.getString("subjectName").contains(k))
					rows.add(o("type", 1, "name", x.getString("subjectName"), "desc", q.t("科目", "Subject"), "cond", cond("subjectId", x.getString("subjectId"))));
		for (JSONObject x : s.all("universities"))
			if (x.getString("localUniversityName").contains(k) && (cid == null || x.getString("cityId").equals(cid)))
				rows.add(o("type", 1, "name", x.getString("localUniversityName"), "desc", q.t("大学", "University"),
						"cond", cond("universityId", x.getString("localUniversityId"))));
		for (JSONObject x : s.all("positions"))
			if (x.getString("positionName").contains(k))
				rows.add(o("type", 1, "name", x.getString("positionName"), "desc", q.t("身份", "Identity"), "cond", cond("positionId", x.getString("positionId"))));
		for (JSONObject dd : s.all("districts"))
			for (JSONObject b : Store.list(dd.getJSONArray("blocks")))
				if (b.getString("name").contains(k) && (cid == null || dd.getString("cityId").equals(cid)))
					rows.add(o("type", 1, "name", b.getString("name"), "desc", dd.getString("districtName"), "cond", cond("blockId", b.getString("id"))));
		for (JSONObject x : s.all("destinations"))
			if (x.getString("name").contains(k))
				rows.add(o("type", 1, "name", x.getString("name"), "desc", q.t("服务地区", "Destination"),
						"cond", cond("destinationLevelId", x.getInt("levelId"), "destinationId", x.getInt("id"))));
		for (JSONObject x : publicSellers(cid)) {
			// A seller matches by a name containing the keyword (type 2) or by a sellerCode equal
			// to it, ignoring case.
			if (x.getString("contact").contains(k) || x.getString("sellerCode").equalsIgnoreCase(k))
				rows.add(o("type", 2, "name", x.getString("sellerCode") + " " + x.getString("contact"), "desc", x.getString("publicTitle"),
						"cond", cond("sellerCode", x.getString("sellerCode"), "sellerName", x.getString("contact"))));
			// A keyword of four or more digits that occurs in a seller's mobile adds a type 1 row
			// with sellerMobile set. Each matching seller adds its own such row.
			if (k.matches("\\d{4,}") && x.getString("mobile").contains(k))
				rows.add(o("type", 1, "name", k, "desc", q.t("手机号", "Mobile"), "cond", cond("sellerMobile", k)));
		}
		for (JSONObject x : s.all("orders"))
			if ((x.getString("orderCode").equalsIgnoreCase(k) || x.getString("topicName").contains(k)) && (cid == null || x.getString("cityId").equals(cid)))
				rows.add(o("type", 4, "name", x.getString("orderCode"), "desc", x.getString("topicName"), "cond", cond("orderCode", x.getString("orderCode"))));
		// The plain-keyword row always comes last, and only the first 20 rows are sent. It
		// therefore appears only when fewer than 20 other rows matched.
		rows.add(o("type", 1, "name", k, "desc", q.t("关键字", "Keyword"), "cond", cond()));
		for (JSONObject x : page(rows, 1, 20)) list.put(x);
		return ok("list", list);
	}

	private Object showdetails(Req q) throws Exception {
		JSONObject sh = s.find("shows", "id", q.p("id"));
		// An unknown id gives null, the same result as an unrouted path.
		if (sh == null) return null;
		JSONObject x = s.seller(sh.getString("sellerCode")), r = o("sellerCode", sh.getString("sellerCode"), "canShare", true);
		// A show whose seller is missing gets a title with an empty name before the suffix.
		share(q, r, (x == null ? "" : x.getString("contact")) + q.t("的老师秀", "'s show"), sh.getString("description"),
				sh.getString("urlThumbnailWithoutPlay"), "/show?id=" + sh.getString("id"));
		r.put("showBody", o("url", q.abs(sh.getString("url")), "description", sh.getString("description"), "publishedOn", sh.getString("publishedOn")));
		return r;
	}

	// ---- §2.18 the tutor's own shows ----

	private Object ushow(Req q) throws Exception {
		// maxShowVideoLength is compared with the uploaded file's byte length. A value of 0 or
		// non-numeric text turns the limit off.
		String max = s.d.getJSONObject("settings").getString("maxShowVideoLength");
		JSONObject r = ok("list", new JSONArray(), "totalCount", "0", "maxShowVideoLength", max), u = user(q);
		// With a failure, r still carries its empty list and maxShowVideoLength. resultId is "2"
		// without login and "3" for a user who is not a tutor.
		if (u == null) return needLogin(q, r);
		JSONObject x = s.seller(u.getString("sellerCode"));
		if (x == null) return fail(r, "3", q.t("您还不是老师", "You are not a tutor"));
		String cmd = q.p("command"), code = x.getString("sellerCode");
		JSONObject sh = s.find("shows", "id", q.p("id"));
		// Update and delete work only on the tutor's own shows.
		if ((cmd.equals("update") || cmd.equals("delete")) && (sh == null || !sh.getString("sellerCode").equals(code)))
			return fail(r, "1", q.t("没有找到该作品", "Show not found"));
		if (cmd.equals("update")) {
			String text = q.p("description");
			// The new description is cut to its first 100 UTF-16 chars.
			sh.put("description", text.length() > 100 ? text.substring(0, 100) : text);
			r.put("resultDesc", q.t("修改成功", "Saved"));
		} else if (cmd.equals("delete")) {
			// The stored bytes are removed under the show's url key.
			s.remove("shows", sh);
			s.files.remove(sh.getString("url"));
			r.put("resultDesc", q.t("删除成功", "Deleted"));
		} else if (cmd.equals("add")) {
			byte[] file = q.files.get("Filedata");
			if (file == null || file.length == 0) return fail(r, "1", q.t("请选择要上传的文件", "Please choose a file"));
			if (num(max) > 0 && file.length > num(max)) return fail(r, "1", q.t("文件太大", "The file is too large"));
			// The extension is taken from the last dot of the lowercased upload name, and kept
			// even when unknown, such as ".txt".
			String fname = q.fileNames.get("Filedata").toLowerCase(), ext = fname.contains(".") ? fname.substring(fname.lastIndexOf('.')) : "";
			// Audio extensions give type 2, video 3 and images 1. Any other extension, or none, is
			// decided by sniff from the file's first bytes.
			int type = ext.matches("\\.(mp3|wav|amr|m4a|aac|ogg)") ? 2 : ext.matches("\\.(mp4|3gp|avi|mov|mkv|webm)") ? 3
					: ext.matches("\\.(jpg|jpeg|png|gif|bmp|webp)") ? 1 : sniff(file);
			// Only a name without any dot gets a made-up extension: an image starting with byte
			// 0x89 gets ".png", other images ".jpg", audio ".mp3" and video ".mp4".
			if (ext.isEmpty()) ext = type == 1 ? (file[0] == (byte) 0x89 ? ".png" : ".jpg") : type == 2 ? ".mp3" : ".mp4";
			// The show id and the file name share the next Store id, so the stored path stays
			// unique.
			String id = s.next(), path = "/data/ugc/show/" + id + ext;
			s.files.put(path, file);
			sh = o("id", id, "sellerCode", code, "mediumTypeId", String.valueOf(type), "description", q.p("description"), "publishedOn", Store.now());
			s.showFiles(sh, path);
			s.add("shows", sh);
			r.put("resultDesc", q.t("上传成功", "Uploaded"));
		} else if (!cmd.equals("list")) {
			return fail(r, "1", q.t("未知命令", "Unknown command"));
		}
		// Every command, not only "list", ends with the tutor's shows. The page parameter is used
		// only for "list"; the other commands return page 1.
		List<JSONObject> mine = showsOf(code);
		JSONArray list = r.getJSONArray("list");
		for (JSONObject y : page(mine, cmd.equals("list") ? q.i("page", 1) : 1, pageSize())) list.put(showJson(q, y));
		r.put("totalCount", String.valueOf(mine.size()));
		return r;
	}

	/** Medium type of a file without a known extension: MP4/3GP boxes are video, ID3/RIFF/AMR audio, the rest a photo. */
	static int sniff(byte[] b) {
		// The first 12 bytes are read as ISO-8859-1, so each byte becomes exactly one char
		// whatever its value. "ftyp" at offsets 4–7 means video; an ID3, RIFF or "#!AMR" start
		// means audio; anything else is treated as a photo.
		String head = new String(b, 0, Math.min(12, b.length), StandardCharsets.ISO_8859_1);
		return head.length() >= 8 && head.substring(4, 8).equals("ftyp") ? 3 : head.startsWith("ID3") || head.startsWith("RIFF") || head.startsWith("#!AMR") ? 2 : 1;
	}

	// ---- §2.19-2.21 orders ----

	JSONObject buyer(JSONObject order) {
		// The order's "buyer" is a username, so this gives the parent's user record, or null.
		return s.find("users", "username", order.optString("buyer"));
	}

	/**
	 * The tutors' applications to one order, made by applyForOrder.
	 */
	List<JSONObject> traces(String orderCode) {
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject t : s.all("traces")) if (t.optString("orderCode").equals(orderCode)) r.add(t);
		return r;
	}

	String statusName(JSONObject order) {
		// The statusId is looked up in the data's orderStatus map; an unknown status gives "".
		return s.d.optJSONObject("orderStatus").optString(order.optString("statusId"));
	}

	private Object orderlist(Req q) throws Exception {
		JSONObject u = user(q), me = u == null ? null : s.seller(u.getString("sellerCode")), city = s.city(q.p("CityId"));
		// minId is the highest id the app saw before. radius is in metres, set through setRadius;
		// 0 means any distance.
		int minId = q.i("minId", 0), radius = u == null ? 0 : u.optInt("radius", 0);
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject x : s.all("orders")) {
			// Without a valid CityId, orders from all cities are listed.
			if (city != null && !x.getString("cityId").equals(city.getString("cityId"))) continue;
			if (set(q.p("statusId")) && !q.p("statusId").equals(x.getString("statusId"))) continue;
			// applied=1 keeps only orders this tutor has applied to; a user who is not a tutor
			// gets none.
			if (q.p("applied").equals("1") && (me == null || first(new JSONArray(traces(x.getString("orderCode"))), "sellerCode", me.getString("sellerCode")) == null)) continue;
			// showonlymy=1 is ignored for users who are not tutors. For tutors it keeps orders in
			// one of their subjects and within their radius.
			if (q.p("showonlymy").equals("1") && me != null) {
				boolean subject = has(me, "subjectIds", x.getString("subjectId"));
				boolean near = radius <= 0 || Store.metres(me.optDouble("lat"), me.optDouble("lon"), x.optDouble("lat"), x.optDouble("lon")) <= radius;
				if (!subject || !near) continue;
			}
			hits.add(x);
		}
		// Newest first, by numeric id.
		hits.sort(Comparator.comparing((JSONObject x) -> x.optInt("id")).reversed());
		// maxId covers all hits, and fresh counts those above minId. With minId 40 and hits 42, 41
		// and 40, maxId is 42, fresh is 2, and only 42 and 41 get beNewOrder "1". A minId of 0
		// marks nothing new.
		int maxId = 0, fresh = 0;
		for (JSONObject x : hits) {
			maxId = Math.max(maxId, x.getInt("id"));
			if (minId > 0 && x.getInt("id") > minId) fresh++;
		}
		JSONArray list = new JSONArray();
		for (JSONObject x : page(hits, q.i("page", 1), pageSize()))
			list.put(o("orderCode", x.getString("orderCode"), "topicName", x.getString("topicName"), "subjectName", s.subjectName(x.getString("subjectId")),
					"blockName", s.blockName(x.getString("blockId")), "addressForList", x.getString("addressForList"), "salary", x.getString("salary"),
					"statusName", statusName(x), "publishDate", x.getString("publishDateTime"),
					"beNewOrder", minId > 0 && x.getInt("id") > minId ? "1" : "0", "viewedCount", x.getString("viewedCount"),
					"appointmentCount", String.valueOf(traces(x.getString("orderCode")).size())));
		JSONObject status = o("isSeller", me == null ? "0" : "1", "reviewed", me != null && me.optBoolean("reviewed") ? "1" : "0");
		return o("sellerDataStatus", status, "listNavItem", s.d.getJSONArray("orderNav"), "recordCount", String.valueOf(hits.size()),
				"newRecordCount", String.valueOf(fresh), "styleId", 1, "appAd", appAd(), "maxId", String.valueOf(maxId), "list", list);
	}

	private Object orderdetails(Req q) throws Exception {
		// The parameter name is lowercase. Each view raises the order's stored viewedCount, as
		// with seller details.
		JSONObject x = s.find("orders", "orderCode", q.p("ordercode"));
		if (x == null) return fail(o(), "1", q.t("订单不存在", "Order not found"));
		x.put("viewedCount", String.valueOf(num(x.getString("viewedCount")) + 1));
		// The share fields are built here directly; unlike seller details, no shareLogoUrl is
		// sent.
		JSONObject contact = s.d.getJSONObject("contact"), r = ok("servicePhone", contact.getString("phone").split(" ")[0],
				"serviceMobile", contact.getString("mobile"), "shareTitle", x.getString("topicName"),
				"shareContent", x.getString("addressForList") + " " + s.subjectName(x.getString("subjectId")) + " " + x.getString("salary"),
				"shareTargetUrl", q.abs("/order/" + x.getString("orderCode")));
		for (String k : new String[] {"topicName", "departureDate", "dayCount", "visitorCount", "departurePlace", "destination"}) r.put(k, x.getString(k));
		r.put("statusName", statusName(x));
		for (String k : new String[] {"contact", "addressForDetails"}) r.put(k, x.getString(k));
		r.put("subjectName", s.subjectName(x.getString("subjectId")));
		for (String k : new String[] {"gradeName", "salary", "sex", "otherDescription", "sellerSex", "positionNames", "publishDateTime"}) r.put(k, x.getString(k));
		r.put("appointmentCount", String.valueOf(traces(x.getString("orderCode")).size()));
		for (String k : new String[] {"viewedCount", "universityName", "majorName", "schedule", "frequency", "buyerBase", "purpose", "otherRequirement"})
			r.put(k, x.getString(k));
		r.put("BLatLon", x.has("lon") ? x.get("lon") + " " + x.get("lat") : "");
		r.put("appAd", appAd());
		return r;
	}

	private Object applyForOrder(Req q) throws Exception {
		JSONObject u = user(q);
		// The checks run in order: login ("2"), tutor ("3"), order exists, order still recruiting,
		// no earlier application.
		if (u == null) return needLogin(q, o());
		JSONObject me = s.seller(u.getString("sellerCode")), x = s.find("orders", "orderCode", q.p("code"));
		if (me == null) return fail(o(), "3", q.t("只有老师才能应聘订单", "Only tutors can apply for orders"));
		if (x == null) return fail(o(), "1", q.t("订单不存在", "Order not found"));
		if (!x.getString("statusId").equals(RECRUITING)) return fail(o(), "1", q.t("该订单已不再招募老师", "This order is no longer open"));
		if (first(new JSONArray(traces(x.getString("orderCode"))), "sellerCode", me.getString("sellerCode")) != null)
			return fail(o(), "1", q.t("您已应聘过该订单", "You have already applied"));
		s.add("traces", o("threadId", s.next(), "orderCode", x.getString("orderCode"), "sellerCode", me.getString("sellerCode"),
				"statusName", q.t("已应聘", "Applied"), "createdOn", Store.now(), "comment", "", "message", q.p("message"),
				"terminateTypeId", q.p("TerminateType")));
		// The parent is told with businessTypeId "1". message does nothing when the order has no
		// known buyer.
		message(x.optString("buyer"), q.t("新的应聘", "New applicant"), me.getString("contact") + q.t("应聘了您的订单", " applied for your order ") + x.getString("orderCode"), "1");
		return ok("resultDesc", q.t("应聘成功，请等待家长联系", "Applied. The parent will contact you."));
	}

	/** A parent reserves a tutor (sellerCode "" lets the service choose); the request joins the appointment lists. */
	private Object appointSeller(Req q) throws Exception {
		JSONObject x = s.seller(q.p("sellerCode")), u = user(q);
		// An empty sellerCode is allowed and stored as is; only a non-empty code must name a
		// seller.
		if (!q.p("sellerCode").isEmpty() && x == null) return fail(o(), "1", q.t("没有找到该老师", "Tutor not found"));
		if (q.p("contact").isEmpty() || q.p("mobile").isEmpty()) return fail(o(), "1", q.t("请填写联系人和手机号", "Please enter a contact and a mobile number"));
		// New appointments get statusId "1", which login counts as new for the tutor. An anonymous
		// request is stored with buyer "".
		s.add("appointments", o("threadId", s.next(), "sellerCode", q.p("sellerCode"), "contact", q.p("contact"), "mobile", q.p("mobile"),
				"phone", "", "message", q.p("message"), "terminateTypeId", q.p("TerminateType"), "statusId", "1", "createdOn", Store.now(),
				"buyer", u == null ? "" : u.getString("username")));
		// The tutor's user account is found by sellerCode. With no seller named, no message is
		// sent.
		JSONObject tutor = x == null ? null : s.find("users", "sellerCode", x.getString("sellerCode"));
		if (tutor != null) message(tutor.getString("username"), q.t("新预约", "New appointment"), q.p("contact") + q.t("预约了您的课程", " asked for a lesson"), "1");
		return ok("resultDesc", q.t("预约成功，我们会尽快与您联系", "Sent. We will contact you soon."));
	}

	void message(String username, String title, String body, String businessTypeId) throws JSONException {
		// Messages to unknown usernames are dropped without error.
		if (s.find("users", "username", username) == null) return;
		s.add("messages", o("threadId", s.next(), "username", username, "title", title, "body", body, "businessTypeId", businessTypeId, "pushedOn", Store.now()));
	}

	// ---- §2.22-2.23 register, tutor photo id ----

	private Object register(Req q) throws Exception {
		// The passwords are read straight from q.params and compared exactly as sent.
		String name = q.p("username"), pw = q.params.getOrDefault("password", ""), type = q.p("usertypeId");
		JSONObject r = o("userTypeId", type, "jumpUrl", "", "needContinueToRegister", false);
		// The checks run in order: both fields filled, name free, passwords equal, e-mail holds
		// "@" if given, type 1 or 2.
		if (name.isEmpty() || pw.isEmpty()) return fail(r, "1", q.t("请填写用户名和密码", "Please enter a user name and password"));
		if (s.find("users", "username", name) != null) return fail(r, "1", q.t("用户名已存在", "This user name is taken"));
		if (!pw.equals(q.params.getOrDefault("password2", ""))) return fail(r, "1", q.t("两次输入的密码不一致", "The passwords differ"));
		if (!q.p("email").isEmpty() && !q.p("email").contains("@")) return fail(r, "1", q.t("邮箱格式不正确", "Invalid e-mail address"));
		if (!type.equals("1") && !type.equals("2")) return fail(r, "1", q.t("请选择用户类型", "Please choose a user type"));
		// s.next() must yield numeric text, since the id is parsed as an int. The user's city is
		// the chosen or default one.
		JSONObject city = city(q), u = o("id", Integer.parseInt(s.next()), "username", name, "password", pw, "email", q.p("email"),
				"userTypeId", type, "cityName", city.getString("cityName"), "sellerCode", "", "mobile", "", "photo", "");
		if (type.equals("2")) {
			// The tutor takes a second id, so a next() of "57" gives seller 57 with code "T57".
			// The seller starts unreviewed and so stays out of public lists.
			int id = Integer.parseInt(s.next());
			String code = "T" + id;
			s.add("sellers", o("sellerId", id, "sellerCode", code, "cityId", city.getString("cityId"), "contact", name, "mobile", "",
					"sexId", "0", "positionId", "0", "universityId", "0", "districtId", "0", "blockId", "0", "subjectIds", new JSONArray(),
					"serviceItemIds", new JSONArray(), "destinationIds", new JSONArray(), "successCount", "0", "recentSuccessCount", "",
					"salary", "", "publicTitle", "", "shortTitle", "", "addressForList", "", "hasPhoto", false, "photo", "", "reviewed", false,
					"selfEvaluation", "", "serviceAge", "", "serviceStyleName", "", "goodAtLanguageName", "", "tagNames", "", "birthYear", "",
					"recordName", "", "major", "", "birthPlace", "", "seniorSchoolName", "", "lastLoginDate", Store.now().substring(0, 10), "viewedCount", "0"));
			u.put("sellerCode", code);
			r.put("jumpUrl", q.abs("/seller/EditResumeIndex"));
			r.put("needContinueToRegister", true);
		}
		s.add("users", u);
		// Success is rebuilt with ok(), copying the type and the jump fields set above. A tutor is
		// sent on to the résumé page.
		return ok("resultDesc", type.equals("2") ? q.t("注册成功，请继续完善简历", "Registered. Please complete your résumé.")
				: q.t("注册成功", "Registered"), "userTypeId", type, "jumpUrl", r.get("jumpUrl"), "needContinueToRegister", r.get("needContinueToRegister"));
	}

	private Object useller(Req q) throws Exception {
		JSONObject u = user(q);
		if (u == null) return needLogin(q, o());
		if (!q.p("command").equals("photo")) return fail(o(), "1", q.t("未知命令", "Unknown command"));
		// A missing or non-numeric photoId is stored as 0.
		u.put("photoId", q.i("photoId", 0));
		return ok("resultDesc", q.t("设置成功", "Saved"));
	}

	// ---- §2.25 /http/my ----

	List<JSONObject> ordersOf(JSONObject seller, String statusId) {
		List<JSONObject> r = new ArrayList<>();
		// A null seller gives an empty list. For TRY_DONE, only unpaid orders with an amount above
		// 0 count, so "0" or a missing amount is excluded.
		if (seller != null)
			for (JSONObject x : s.all("orders"))
				if (x.optString("sellerCode").equals(seller.optString("sellerCode")) && x.optString("statusId").equals(statusId)
						&& (!statusId.equals(TRY_DONE) || (!x.optBoolean("paid") && Double.parseDouble(x.optString("amount", "0")) > 0))) r.add(x);
		return r;
	}

	List<JSONObject> appointments(JSONObject u, String statusId) {
		// A user with the handler bit sees every appointment; anyone else sees those whose
		// sellerCode equals their own. An unset statusId means any status; the newest createdOn
		// comes first.
		boolean handler = (num(u.optString("userTypeId")) & USER_HANDLER) != 0;
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject a : s.all("appointments"))
			if ((handler || a.optString("sellerCode").equals(u.optString("sellerCode"))) && (!set(statusId) || a.optString("statusId").equals(statusId)))
				r.add(a);
		r.sort(Comparator.comparing((JSONObject a) -> a.optString("createdOn")).reversed());
		return r;
	}

	private Object login(Req q) throws Exception {
		// Every field is filled in beforehand, so a failed login still returns the full shape.
		JSONObject r = o("resultId", "1", "resultDesc", "", "userTypeId", "", "unpaidCount", "0", "tryTeachingCount", "0",
				"countOfNewAppointmentToSeller", "0", "userCityName", "", "recommend", "0", "userTypeDesc", "", "id", 0, "userName", "",
				"showCount", "0", "urlThumbnail", "", "resumeCompleted", "0", "resumeCompletedStatusName", "", "allowPush", "1", "sessionKey", "");
		JSONObject u = user(q);
		if (u == null) return fail(r, "1", q.t("用户名或密码错误", "Wrong user name or password"));
		// A session key that is still valid is kept; otherwise a new session is made for the user.
		String key = s.sessions.containsKey(q.p("sessionKey")) ? q.p("sessionKey") : s.newSession(u.getString("username"));
		JSONObject me = s.seller(u.getString("sellerCode"));
		int type = num(u.getString("userTypeId"));
		StringBuilder desc = new StringBuilder();
		String[] roles = {q.t("家长", "Parent"), q.t("老师", "Tutor"), q.t("预约处理", "Appointments")};
		// Bits 1, 2 and 4 name roles in that order, and 0x100 adds marketing. userTypeId "6" gives
		// Tutor、Appointments, and "257" (0x101) gives Parent、Marketing.
		for (int i = 0; i < 3; i++) if ((type & (1 << i)) != 0) desc.append(desc.length() > 0 ? "、" : "").append(roles[i]);
		if ((type & USER_MARKETING) != 0) desc.append(desc.length() > 0 ? "、" : "").append(q.t("市场推广", "Marketing"));
		// A résumé counts as complete once the tutor's selfEvaluation is not empty.
		boolean resume = me != null && !me.getString("selfEvaluation").isEmpty();
		r.put("resultId", "0");
		r.put("resultDesc", q.t("登录成功", "Logged in"));
		r.put("userTypeId", u.getString("userTypeId"));
		// unpaidCount uses the TRY_DONE rules of ordersOf, and tryTeachingCount counts TRY orders.
		r.put("unpaidCount", String.valueOf(ordersOf(me, TRY_DONE).size()));
		r.put("tryTeachingCount", String.valueOf(ordersOf(me, TRY).size()));
		r.put("countOfNewAppointmentToSeller", String.valueOf(appointments(u, "1").size()));
		r.put("userCityName", u.getString("cityName"));
		r.put("recommend", me != null ? "1" : "0");
		r.put("userTypeDesc", desc.toString());
		r.put("id", u.getInt("id"));
		r.put("userName", u.getString("username"));
		r.put("showCount", String.valueOf(me == null ? 0 : showsOf(me.getString("sellerCode")).size()));
		r.put("urlThumbnail", q.abs(me != null ? me.getString("photo") : u.getString("photo")));
		r.put("resumeCompleted", resume ? "1" : "0");
		r.put("resumeCompletedStatusName", me == null ? "" : resume ? q.t("简历已完善", "Résumé complete") : q.t("简历待完善", "Résumé incomplete"));
		r.put("sessionKey", key);
		return r;
	}

	private Object loginByWeChat(Req q) throws Exception {
		// The code is compared directly with the openId that bindWeChat stored.
		if (q.p("code").isEmpty()) return fail(o("hasInnerAccount", "0", "sessionKey", ""), "1", q.t("微信授权失败", "WeChat authorisation failed"));
		for (JSONObject u : s.all("users")) {
			JSONObject wx = u.optJSONObject("weChat");
			if (wx != null && wx.getString("openId").equals(q.p("code")))
				return ok("hasInnerAccount", "1", "sessionKey", s.newSession(u.getString("username")));
		}
		// An unlinked code still returns resultId "0", with hasInnerAccount "0" and no session.
		return ok("hasInnerAccount", "0", "sessionKey", "", "resultDesc", q.t("该微信尚未绑定账号，请先注册", "This WeChat account is not linked yet. Please register."));
	}

	private Object logout(Req q) throws Exception {
		JSONObject u = user(q);
		// If the given key was a session, only it is removed. Otherwise a user found by name and
		// password loses all of their sessions. user(q) runs before the removal, so a session-key
		// caller is still found.
		if (s.sessions.remove(q.p("sessionKey")) == null && u != null) s.sessions.values().removeIf(n -> n.equals(u.optString("username")));
		return ok("resultDesc", q.t("已退出", "Logged out"));
	}

	private Object getsessionkey(Req q) throws Exception {
		JSONObject u = user(q);
		// Every call adds a new session, and earlier keys stay valid.
		if (u == null) return needLogin(q, o("sessionKey", ""));
		return ok("sessionKey", s.newSession(u.getString("username")));
	}

	private Object bindWeChat(Req q) throws Exception {
		JSONObject u = user(q);
		if (u == null) return needLogin(q, o());
		// Subcommand 1 reads the link and 2 removes it; any other value, including a missing one,
		// binds the given code.
		int sub = q.i("subcommand", 0);
		if (sub == SUB_LIST) {
			JSONObject wx = u.optJSONObject("weChat");
			// An unlinked user gets JSON null rather than an absent key.
			return ok("weChatUserInfo", wx == null ? JSONObject.NULL : o("nickname", wx.getString("nickname")));
		}
		if (sub == SUB_DELETE) {
			u.remove("weChat");
			return ok("resultDesc", q.t("已解除微信绑定", "WeChat unlinked"));
		}
		String code = q.p("code");
		if (code.isEmpty()) return fail(o(), "1", q.t("微信授权失败", "WeChat authorisation failed"));
		for (JSONObject other : s.all("users")) {
			JSONObject wx = other.optJSONObject("weChat");
			// Only another account holding the code blocks the bind; binding the same code again
			// to the same user is allowed.
			if (other != u && wx != null && wx.getString("openId").equals(code))
				return fail(o(), "1", q.t("该微信已绑定其他账号", "This WeChat account is linked to another user"));
		}
		// The nickname ends with the code's last four chars, or the whole code if it is shorter.
		// "abcdef" gives "WeChat user cdef".
		JSONObject wx = o("openId", code, "nickname", q.t("微信用户", "WeChat user ") + code.substring(Math.max(0, code.length() - 4)));
		u.put("weChat", wx);
		return ok("resultDesc", q.t("微信绑定成功", "WeChat linked"), "weChatUserInfo", o("nickname", wx.getString("nickname")));
	}

	private Object myorderlist(Req q) throws Exception {
		JSONObject r = ok("totalCount", "0", "recordCount", "0", "listOrder", new JSONArray(), "listTrace", new JSONArray()), u = user(q);
		if (u == null) return needLogin(q, r);
		List<JSONObject> mine = new ArrayList<>();
		// Only orders whose buyer is this user are listed, newest id first.
		for (JSONObject x : s.all("orders")) if (x.optString("buyer").equals(u.getString("username"))) mine.add(x);
		mine.sort(Comparator.comparing((JSONObject x) -> x.optInt("id")).reversed());
		List<JSONObject> pg = page(mine, q.i("page", 1), pageSize());
		String max = s.d.getJSONObject("settings").getString("commentMaxLen");
		for (JSONObject x : pg) {
			r.getJSONArray("listOrder").put(o("threadId", x.getString("id"), "orderCode", x.getString("orderCode"), "statusName", statusName(x),
					"subjectName", s.subjectName(x.getString("subjectId")), "createdOn", x.getString("publishDateTime")));
			// listTrace holds the applications to the orders on this page only. canSetComment is
			// "1" while the tutor has no comment from this parent yet.
			for (JSONObject t : traces(x.getString("orderCode"))) {
				JSONObject seller = s.seller(t.getString("sellerCode"));
				r.getJSONArray("listTrace").put(o("threadId", t.getString("threadId"), "orderCode", t.getString("orderCode"),
						"statusName", t.getString("statusName"), "sellerName", seller == null ? "" : seller.getString("contact"),
						"sellerCode", t.getString("sellerCode"), "createdOn", t.getString("createdOn"), "comment", t.getString("comment"),
						"commentMaxLen", max, "canSetComment", t.getString("comment").isEmpty() ? "1" : "0"));
			}
		}
		r.put("totalCount", String.valueOf(mine.size()));
		// recordCount is the size of this page, while totalCount counts all of the user's orders.
		r.put("recordCount", String.valueOf(pg.size()));
		return r;
	}

	private Object setbuyeropinion(Req q) throws Exception {
		JSONObject u = user(q);
		if (u == null) return needLogin(q, o());
		// The trace is found by the Threadid spelling. Its order must belong to the caller, so
		// only that parent may comment.
		JSONObject t = s.find("traces", "threadId", q.p("Threadid")), x = t == null ? null : s.find("orders", "orderCode", t.getString("orderCode"));
		String text = q.p("BuyerComment");
		if (x == null || !x.getString("buyer").equals(u.getString("username"))) return fail(o(), "1", q.t("没有找到该记录", "Record not found"));
		if (!t.getString("comment").isEmpty()) return fail(o(), "1", q.t("您已评价过", "Already commented"));
		// The comment must be 1 to commentMaxLen chars, and each trace takes one comment.
		if (text.isEmpty() || text.length() > num(s.d.getJSONObject("settings").getString("commentMaxLen")))
			return fail(o(), "1", q.t("评价内容不能为空或过长", "The comment is empty or too long"));
		t.put("comment", text);
		// The comment is also stored as a public comment row, which home and seller details list.
		s.add("comments", o("id", s.next(), "sellerCode", t.getString("sellerCode"), "subjectName", s.subjectName(x.getString("subjectId")),
				"blockName", s.blockName(x.getString("blockId")), "buyerComment", text, "createdOn", Store.now()));
		return ok("resultDesc", q.t("评价成功", "Thank you for your comment"));
	}

	private Object getfavoritelist(Req q) throws Exception {
		JSONObject r = ok("list", new JSONArray(), "totalCount", "0", "recordCount", "0"), u = user(q);
		if (u == null) return needLogin(q, r);
		// Favourites stay in the order they were added; they are not sorted.
		List<JSONObject> favs = Store.list(arr(u, "favorites"));
		List<JSONObject> pg = page(favs, q.i("page", 1), pageSize());
		for (JSONObject f : pg) {
			JSONObject x = s.find("sellers", "sellerId", f.get("sellerId"));
			r.getJSONArray("list").put(o("threadId", f.getString("threadId"), "sellerId", f.getInt("sellerId"),
					"sellerCode", x == null ? "" : x.getString("sellerCode"), "sellerName", x == null ? "" : x.getString("contact"),
					"createdOn", f.getString("createdOn")));
		}
		r.put("totalCount", String.valueOf(favs.size()));
		r.put("recordCount", String.valueOf(pg.size()));
		return r;
	}

	private Object messagelist(Req q) throws Exception {
		JSONObject r = ok("list", new JSONArray(), "totalCount", "0", "recordCount", "0"), u = user(q);
		if (u == null) return needLogin(q, r);
		List<JSONObject> mine = new ArrayList<>();
		for (JSONObject m : s.all("messages")) if (m.optString("username").equals(u.getString("username"))) mine.add(m);
		mine.sort(Comparator.comparing((JSONObject m) -> m.optString("pushedOn")).reversed());
		List<JSONObject> pg = page(mine, q.i("page", 1), pageSize());
		// Index 1 is appointment, 2 new order, 3 reminder and 4 call; other ids get "".
		// applyForOrder sends 1, and modifyorderstatus sends 3.
		String[] types = {"", q.t("预约", "Appointment"), q.t("新订单", "New order"), q.t("提醒", "Reminder"), q.t("来电", "Call")};
		for (JSONObject m : pg) {
			int t = num(m.getString("businessTypeId"));
			r.getJSONArray("list").put(o("threadId", m.getString("threadId"), "title", m.getString("title"), "body", m.getString("body"),
					"businessTypeId", m.getString("businessTypeId"), "businessTypeName", t > 0 && t < types.length ? types[t] : "",
					"pushedOn", m.getString("pushedOn")));
		}
		r.put("totalCount", String.valueOf(mine.size()));
		r.put("recordCount", String.valueOf(pg.size()));
		return r;
	}

	/** The tutor behind a seller-only list, or null after putting the refusal into r. */
	JSONObject reviewedSeller(Req q, JSONObject r) throws JSONException {
		JSONObject u = user(q), me = u == null ? null : s.seller(u.getString("sellerCode"));
		// The refusal is written into r: "2" without login, "3" for a user who is not a tutor, and
		// "100" while the profile awaits review. r keeps its other defaults.
		if (u == null) needLogin(q, r);
		else if (me == null) fail(r, "3", q.t("您还不是老师", "You are not a tutor"));
		else if (!me.optBoolean("reviewed")) fail(r, String.valueOf(NO_REVIEWED), q.t("您的资料正在审核中，请耐心等待", "Your profile is being reviewed"));
		return u != null && me != null && me.optBoolean("reviewed") ? me : null;
	}

	private Object getunpaid(Req q) throws Exception {
		// The list holds the tutor's TRY_DONE orders as ordersOf filters them.
		JSONObject r = ok("totalCount", "0", "recordCount", "0", "canPayByAlipayApp", "1", "list", new JSONArray()), me = reviewedSeller(q, r);
		if (me == null) return r;
		List<JSONObject> all = ordersOf(me, TRY_DONE), pg = page(all, q.i("page", 1), pageSize());
		for (JSONObject x : pg)
			r.getJSONArray("list").put(o("threadId", x.getString("id"), "orderCode", x.getString("orderCode"),
					"subjectName", s.subjectName(x.getString("subjectId")), "description", x.getString("topicName"),
					"amountNeedPay", x.getString("amount"), "validAmount", "1"));
		r.put("totalCount", String.valueOf(all.size()));
		r.put("recordCount", String.valueOf(pg.size()));
		return r;
	}

	/** An Alipay order-info string for an unpaid fee; payment is settled only by Alipay's notification, which this stand-in never gets. */
	private Object getpayorder(Req q) throws Exception {
		JSONObject r = ok("payOrderString", ""), me = reviewedSeller(q, r);
		if (me == null) return r;
		// threadId is the order's id, matched as text, and only among this tutor's unpaid fees.
		JSONObject x = first(new JSONArray(ordersOf(me, TRY_DONE)), "id", q.p("threadId"));
		if (x == null) return fail(r, "1", q.t("没有找到待付款项", "Nothing to pay"));
		// out_trade_no joins the order code and a fresh Store id, so each call gives a new trade
		// number; partner and seller_id are empty.
		r.put("payOrderString", "partner=\"\"&seller_id=\"\"&out_trade_no=\"" + x.getString("orderCode") + "-" + s.next() + "\"&subject=\""
				+ q.t("信息费", "Fee") + " " + x.getString("orderCode") + "\"&body=\"" + x.getString("topicName") + "\"&total_fee=\""
				+ x.getString("amount") + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"");
		return r;
	}

	private Object gettrylist(Req q) throws Exception {
		JSONObject r = ok("totalCount", "0", "recordCount", "0", "list", new JSONArray()), me = reviewedSeller(q, r);
		if (me == null) return r;
		List<JSONObject> all = ordersOf(me, TRY), pg = page(all, q.i("page", 1), pageSize());
		for (JSONObject x : pg) {
			// The parent's mobile comes from the buyer's user record; an unknown buyer gives "".
			JSONObject b = buyer(x);
			r.getJSONArray("list").put(o("threadId", x.getString("id"), "orderCode", x.getString("orderCode"), "contact", x.getString("contact"),
					"subjectName", s.subjectName(x.getString("subjectId")), "blockName", s.blockName(x.getString("blockId")),
					"phone", "", "mobile", b == null ? "" : b.optString("mobile")));
		}
		r.put("totalCount", String.valueOf(all.size()));
		r.put("recordCount", String.valueOf(pg.size()));
		return r;
	}

	private Object modifyorderstatus(Req q) throws Exception {
		JSONObject r = ok(), me = reviewedSeller(q, r);
		if (me == null) return r;
		// Only this tutor's TRY orders can change, and only to TRY_DONE. After that the order
		// appears among unpaid fees if its amount is above 0 and it is not paid.
		JSONObject x = first(new JSONArray(ordersOf(me, TRY)), "orderCode", q.p("ordercode"));
		if (x == null || !q.p("orderstatusid").equals(TRY_DONE)) return fail(r, "1", q.t("该订单不能确认试课", "This trial cannot be confirmed"));
		x.put("statusId", TRY_DONE);
		message(x.optString("buyer"), q.t("试课完成", "Trial lesson done"),
				me.getString("contact") + q.t("已确认订单", " confirmed the trial lesson of order ") + x.getString("orderCode") + q.t("试课完成，请评价老师。", ". Please rate the tutor."), "3");
		return ok("resultDesc", q.t("已确认试课完成", "Trial lesson confirmed"));
	}

	private Object appointmentlisttoseller(Req q) throws Exception {
		JSONObject r = ok("list", new JSONArray(), "totalCount", "0", "recordCount", "0"), u = user(q);
		if (u == null) return needLogin(q, r);
		// The status filter is read from "StatusId", capitalised.
		List<JSONObject> all = appointments(u, q.p("StatusId")), pg = page(all, q.i("page", 1), pageSize());
		// Terminal ids 1, 2, 4 and 5 have names; 3, 0 and ids out of range give "".
		String[] terminals = {"", q.t("电脑网页", "PC"), q.t("手机网页", "Mobile web"), "", q.t("安卓客户端", "Android"), q.t("苹果客户端", "iOS")};
		for (JSONObject a : pg) {
			JSONObject seller = s.seller(a.getString("sellerCode"));
			int t = num(a.getString("terminateTypeId"));
			r.getJSONArray("list").put(o("threadId", a.getString("threadId"), "contact", a.getString("contact"), "mobile", a.getString("mobile"),
					"phone", a.getString("phone"), "sellerName", seller == null ? "" : seller.getString("contact"), "sellerCode", a.getString("sellerCode"),
					"message", a.getString("message"), "terminateTypeName", t > 0 && t < terminals.length ? terminals[t] : "",
					"terminateTypeId", a.getString("terminateTypeId"), "createdOn", a.getString("createdOn")));
		}
		r.put("totalCount", String.valueOf(all.size()));
		r.put("recordCount", String.valueOf(pg.size()));
		return r;
	}

	private Object setLocation(Req q) throws Exception {
		JSONObject u = user(q);
		if (u == null) return needLogin(q, o());
		// The name is read from either spelling.
		String name = q.p("gpsCityName", "GPSCityName");
		if (name.isEmpty()) return fail(o(), "1", q.t("请输入城市", "Please enter a city"));
		JSONObject c = s.cityByName(name);
		// A recognised city is saved under its canonical name, and an unknown one as typed.
		u.put("cityName", c != null ? c.getString("cityName") : name);
		return ok("resultDesc", q.t("常住城市已设为", "Home city set to ") + u.getString("cityName"));
	}

	private Object uploadphoto(Req q) throws Exception {
		JSONObject u = user(q);
		if (u == null) return needLogin(q, o());
		byte[] file = q.files.get("Filedata");
		if (file == null || file.length == 0) return fail(o(), "1", q.t("请选择照片", "Please choose a photo"));
		String fname = q.fileNames.get("Filedata").toLowerCase();
		// The path is "/data/user/<user id>-<next id>" plus the upload's last extension, or ".jpg"
		// when the name has no dot.
		String path = "/data/user/" + u.get("id") + "-" + s.next() + (fname.contains(".") ? fname.substring(fname.lastIndexOf('.')) : ".jpg");
		s.files.put(path, file);
		u.put("photo", path);
		JSONObject me = s.seller(u.getString("sellerCode"));
		// A tutor's seller record gets the same path, so public lists show the new photo.
		if (me != null) me.put("photo", path);
		return ok("resultDesc", q.t("照片上传成功", "Photo uploaded"));
	}

	private Object setRadius(Req q) throws Exception {
		JSONObject u = user(q);
		if (u == null) return needLogin(q, o());
		// The radius is in metres. A missing or negative value is refused, and 0 means any
		// distance; 2500 is reported as 2.5 km.
		int m = q.i("Radius", -1);
		if (m < 0) return fail(o(), "1", q.t("接单范围不正确", "Invalid radius"));
		u.put("radius", m);
		return ok("resultDesc", m == 0 ? q.t("接单范围已设为不限", "Orders from any distance") : q.t("接单范围已设为", "Radius set to ") + (m / 1000.0) + q.t("公里", " km"));
	}

	/** Marketing lists: resultId is a JSON integer here. */
	JSONObject marketingUser(Req q, JSONObject r) throws JSONException {
		JSONObject u = user(q);
		// The refusal codes are JSON integers here: 2 without login, 3 without the marketing bit.
		if (u == null) needLogin(q, r);
		else if ((num(u.getString("userTypeId")) & USER_MARKETING) == 0) fail(r, 3, q.t("没有权限", "Not allowed"));
		return u != null && (num(u.getString("userTypeId")) & USER_MARKETING) != 0 ? u : null;
	}

	private Object marketingParents(Req q) throws Exception {
		JSONObject r = o("resultId", 0, "resultDesc", "", "recordCount", 0, "list", new JSONArray());
		if (marketingUser(q, r) == null) return r;
		// The page size is taken from "count", else the setting. Rows are sent as stored.
		for (JSONObject p : page(s.all("marketingParents"), q.i("page", 1), q.i("count", pageSize()))) r.getJSONArray("list").put(p);
		r.put("recordCount", r.getJSONArray("list").length());
		return r;
	}

	private Object download(Req q, boolean sellers) throws Exception {
		JSONObject r = o("resultId", 0, "resultDesc", "", "recordCount", 0, "totalCount", 0, "list", new JSONArray());
		if (marketingUser(q, r) == null) return r;
		JSONObject partner = s.find("partners", "partnerId", q.p("partnerid"));
		// securitykey must be the md5 hex of the partner's stored securityCode, compared ignoring
		// case. A mismatch gives the integer code 4.
		if (partner == null || !Store.md5(partner.getString("securityCode")).equalsIgnoreCase(q.p("securitykey")))
			return fail(r, 4, q.t("合作方编号或安全码错误", "Wrong partner id or security code"));
		List<JSONObject> all = new ArrayList<>();
		// Sellers are the reviewed ones of all cities. Orders are all orders, in stored order.
		if (sellers) all.addAll(publicSellers(null));
		else for (JSONObject x : s.all("orders")) all.add(x);
		for (JSONObject x : page(all, q.i("page", 1), q.i("pageSize", pageSize()))) {
			if (sellers) {
				// The md5 is of the stored photo bytes. A path with no bytes in files gives "".
				byte[] photo = s.files.get(x.getString("photo"));
				r.getJSONArray("list").put(o("sellerCode", x.getString("sellerCode"), "mobile", x.getString("mobile"), "phone", "",
						"name", x.getString("contact"), "location", x.getString("addressForList"), "qq", "", "weChat", "",
						"urlThumbnail", q.abs(x.getString("photo")), "md5", photo == null ? "" : Store.md5(photo)));
			} else {
				JSONObject b = buyer(x);
				r.getJSONArray("list").put(o("mobile", b == null ? "" : b.optString("mobile"), "phone", "", "name", x.getString("contact"),
						"location", x.getString("addressForDetails"), "subjectName", s.subjectName(x.getString("subjectId")), "qq", "", "weChat", ""));
			}
		}
		r.put("recordCount", r.getJSONArray("list").length());
		// totalCount counts every seller or order, while recordCount counts this page.
		r.put("totalCount", all.size());
		return r;
	}

	private Object searchHistory(Req q) throws Exception {
		JSONObject r = ok("list", new JSONArray()), u = user(q);
		if (u == null) return needLogin(q, r);
		JSONArray h = arr(u, "history");
		// Subcommand 1 adds a term and 2 deletes by id; any other value, including the default 4,
		// only returns the list.
		int sub = q.i("subcommand", 4);
		String k = q.p("keyword");
		if (sub == 1 && !k.isEmpty()) {
			JSONObject old = first(h, "term", k);
			// drop puts a new array in place, so h no longer reflects u's history; the next line
			// reads it again.
			if (old != null) drop(u, "history", old);
			JSONArray b = new JSONArray().put(o("threadId", s.next(), "term", k));
			// The new term goes first, followed by at most nine older ones. With ten stored terms,
			// adding a new one drops the oldest. A repeated term moves to the front instead of
			// being listed twice.
			for (JSONObject x : page(Store.list(arr(u, "history")), 1, 9)) b.put(x);
			u.put("history", b);
		} else if (sub == 2) {
			JSONObject old = first(h, "threadId", q.p("id"));
			if (old != null) drop(u, "history", old);
		}
		for (JSONObject x : Store.list(arr(u, "history"))) r.getJSONArray("list").put(x);
		return r;
	}

	private Object bindXinGe(Req q) throws Exception {
		JSONObject u = user(q);
		if (u == null) return needLogin(q, o());
		if (q.p("token").isEmpty()) return fail(o(), "1", q.t("推送令牌为空", "Empty push token"));
		u.put("xgToken", q.p("token"));
		return ok("resultDesc", q.t("推送已绑定", "Push token saved"));
	}

	// ---- §2.26 e-mail suggestions ----

	private Object emailprovider(Req q) throws Exception {
		// The text is split at its first "@". Without one, the domain prefix is "" and every
		// domain matches; "ann@gm" gives "ann@" with each domain starting with "gm".
		String text = q.p("q"), local = text.contains("@") ? text.substring(0, text.indexOf('@')) : text;
		String domain = text.contains("@") ? text.substring(text.indexOf('@') + 1) : "";
		JSONArray r = new JSONArray();
		// An empty local part gives an empty array; the reply is always an array, not an object.
		if (local.isEmpty()) return r;
		JSONArray domains = s.d.getJSONArray("emailDomains");
		for (int i = 0; i < domains.length(); i++)
			if (domains.getString(i).startsWith(domain)) r.put(o("name", local + "@" + domains.getString(i)));
		return r;
	}

	// ---- §3 web pages ----

	static String esc(String v) {
		// "&" must be replaced first, or the "&lt;" made for "<" would become "&amp;lt;".
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * A small HTML page for the web paths the app opens; unlike the list helper of the same name,
	 * it renders text. Titles come from a fixed table by exact path, with a default for others.
	 */
	String page(Req q) throws Exception {
		String[][] titles = {{"/my", "个人中心"}, {"/getpassword", "找回密码"}, {"/union", "加盟合作"}, {"/seller/EditResumeIndex", "完善简历"},
				{"/push", "推送设置"}, {"/discovery", "发现"}, {"/voucherlist", "我的代金券"}, {"/admin/order/makeorder", "生成订单"},
				{"/admin/seller/contact", "老师联系方式"}, {"/register", "注册"}, {"/about", "关于我们"}, {"/show", "老师秀"}};
		String title = "家教帮";
		for (String[] t : titles) if (t[0].equals(q.path)) title = t[1];
		// The viewer is the user of a valid sessionKey, else no one.
		String who = s.sessions.get(q.p("sessionKey"));
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(title)
				.append("</title></head><body><h1>").append(title).append("</h1>");
		// LogoutFromApp=1 wins over a valid session in the status line.
		b.append("<p>").append(q.p("LogoutFromApp").equals("1") ? "已退出网页登录。" : who != null ? "已登录：" + esc(who) : "未登录。").append("</p>");
		if (q.path.equals("/about")) b.append("<p>").append(esc(s.d.getJSONObject("about").getString("summary"))).append("</p>");
		if (q.path.equals("/union") || q.path.equals("/getpassword"))
			b.append("<p>请联系客服：").append(esc(s.d.getJSONObject("contact").getString("phone"))).append("</p>");
		JSONObject x = s.seller(q.p("code"));
		// The tutor's mobile is shown only to a page opened with a valid session and a known
		// seller code.
		if (q.path.equals("/admin/seller/contact") && x != null && who != null)
			b.append("<p>").append(esc(x.getString("contact"))).append("：").append(esc(x.getString("mobile"))).append("</p>");
		JSONObject a = s.find("appointments", "threadId", q.p("appointmentId"));
		// An appointment's contact, mobile and message are shown only with a valid session and a
		// known appointmentId.
		if (q.path.equals("/admin/order/makeorder") && a != null && who != null)
			b.append("<p>").append(esc(a.getString("contact") + " " + a.getString("mobile") + " " + a.getString("message"))).append("</p>");
		return b.append("</body></html>").toString();
	}
}
