package local.server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import local.server.Shop.Account;
import local.server.Shop.Fail;
import local.server.Shop.Trx;

/**
 * Part of the local stand-in for the app's server: the batched POST /api/v2/get. Plain sections come as
 * requests[n]=name, parametrised ones as requests[name][param]=value; each answers under its name in the
 * shape that its callers read, with its own success (and message when it fails).
 */
final class Sections {

	private static final Pattern KEY = Pattern.compile("requests\\[([^\\]]*)\\](?:\\[([^\\]]*)\\])?");
	private final Shop shop;

	Sections(Shop shop) {
		this.shop = shop;
	}

	JSONObject get(Account a, Map<String, String> p) throws JSONException {
		if (shop.settings.optBoolean("require_verification") && !a.emailVerified && !a.phoneVerified) {
			return Api.fail("Akun Anda belum diverifikasi, silakan verifikasi email atau nomor HP Anda")
					.put("error_code", "unverified");
		}
		Map<String, Map<String, String>> requests = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : p.entrySet()) {
			Matcher m = KEY.matcher(e.getKey());
			if (!m.matches()) continue;
			if (m.group(2) == null) requests.computeIfAbsent(e.getValue(), k -> new HashMap<>());
			else requests.computeIfAbsent(m.group(1), k -> new HashMap<>()).put(m.group(2), e.getValue());
		}
		JSONObject reply = new JSONObject().put("success", true);
		for (Map.Entry<String, Map<String, String>> r : requests.entrySet()) {
			try {
				reply.put(r.getKey(), section(a, r.getKey(), r.getValue()));
			} catch (Fail e) {
				reply.put(r.getKey(), Api.fail(e.getMessage()));
			}
		}
		return reply;
	}

	private static JSONObject results(Object results) throws JSONException {
		return new JSONObject().put("success", true).put("results", results);
	}

	private static JSONObject result(Object result) throws JSONException {
		return new JSONObject().put("success", true).put("result", result);
	}

	private static JSONObject content(String html) throws JSONException {
		return new JSONObject().put("success", true).put("content", html);
	}

	private static <T> List<T> newestFirst(List<T> items) {
		List<T> out = new ArrayList<>(items);
		Collections.reverse(out);
		return out;
	}

	private JSONObject section(Account a, String name, Map<String, String> q) throws JSONException {
		JSONObject seed = shop.seed, settings = shop.settings;
		switch (name) {
			case "products": {
				JSONArray out = new JSONArray();
				for (JSONObject p : shop.products.values()) {
					out.put(new JSONObject(p.toString()).put("image", p.optString("image", "/assets/" + p.getString("id") + ".png")));
				}
				return results(out);
			}
			case "main_page": return results(seed.getJSONArray("main_page"));
			case "regional": return results(seed.getJSONArray("regional"));
			case "product_layout": return result(settings.getString("product_layout"));
			case "payments": return results(new JSONArray(shop.payments.values()));
			case "show_hide_image": return result(settings.getBoolean("show_hide_image"));
			case "max_cart_item": return result(settings.getInt("max_cart_item"));
			case "config": return results(seed.getJSONObject("config"));
			case "splash_screen": {
				JSONObject splash = seed.getJSONObject("splash");
				if (splash.getString("image").isEmpty()) throw new Fail("Tidak ada splash screen");
				return results(new JSONObject().put("image_url", splash.getString("image"))
						.put("timeout", splash.getInt("timeout")).put("expired", splash.getLong("expired")));
			}
			case "account": return results(shop.accountJson(a));
			case "account_details": return results(accountDetails(a));
			case "navigation_menu": return results(seed.getJSONArray("navigation_menu"));
			case "account_menu": return results(seed.getJSONArray("account_menu"));
			case "unread_notification_count": {
				int count = 0;
				for (JSONObject n : shop.notifications) {
					if (n.getString("user").equals(a.username) && !n.getBoolean("read")) count++;
				}
				return result(count);
			}
			case "privacy_policy": return content(seed.getString("privacy_policy"));
			case "tos": return content(seed.getString("tos"));
			case "faqs": return results(seed.getJSONArray("faqs"));
			case "recaptcha_key": return result(settings.optString("recaptcha_key"));
			case "print_logo": return result(settings.getBoolean("print_logo"));
			case "balance": return result(a.balance).put("result_str", Shop.rp(a.balance));
			case "validators": return results(seed.getJSONArray("validators"));
			case "vouchers_by_id": {
				JSONArray out = new JSONArray();
				for (String id : q.getOrDefault("id", "").split(",")) {
					JSONObject v = id.trim().isEmpty() ? null : shop.vouchers.get(Api.integer(id, "id"));
					if (v != null && !v.optBoolean("disabled")) out.put(shop.voucherJson(v));
				}
				return results(out);
			}
			case "vouchers": {
				String product = q.getOrDefault("product", "");
				if (!shop.products.containsKey(product)) throw new Fail("Produk tidak ditemukan");
				JSONArray out = new JSONArray();
				for (JSONObject v : shop.vouchers.values()) {
					if (v.getString("product").equals(product) && !v.optBoolean("disabled")) out.put(shop.voucherJson(v));
				}
				return results(out);
			}
			case "product_details": return results(productDetails(voucher(q)));
			case "voucher_reviews": {
				int id = voucher(q).getInt("id");
				List<JSONObject> out = new ArrayList<>();
				for (JSONObject t : newestFirst(shop.testimonials)) {
					if (t.optInt("voucher") == id) out.add(testimonial(a, t));
				}
				return Shop.page(out, q.get("page"));
			}
			case "voucher_transactions": {
				int id = voucher(q).getInt("id");
				List<JSONObject> out = new ArrayList<>();
				for (Trx t : newestFirst(shop.trxs)) {
					if (t.voucher.getInt("id") == id && t.status.equals(Shop.SUCCESS)) {
						out.add(new JSONObject().put("is_user", t.account != null).put("name", t.account.name)
								.put("phone", Shop.mask(t.phone)).put("customer_id", Shop.mask(t.customerId))
								.put("date", Shop.date(t.created)));
					}
				}
				return Shop.page(out, q.get("page"));
			}
			case "testimonial": {
				if (q.containsKey("transaction_id")) {
					Trx t = shop.trx(a, q.get("transaction_id"));
					for (JSONObject old : shop.testimonials) {
						if (old.optInt("trx") == t.id) {
							return results(new JSONObject().put("id", old.getInt("id")).put("name", old.getString("name"))
									.put("phone", old.getString("phone")).put("is_published", true)
									.put("message", old.getString("message")).put("timestamp", old.getLong("time") / 1000)
									.put("date", Shop.date(old.getLong("time"))));
						}
					}
					return results(false);
				}
				List<JSONObject> out = new ArrayList<>();
				for (JSONObject t : newestFirst(shop.testimonials)) out.add(testimonial(a, t));
				return Shop.page(out, q.get("page"));
			}
			case "blog_category": {
				JSONArray out = new JSONArray();
				for (JSONObject c : Shop.list(seed, "blog_categories")) {
					int count = 0;
					for (JSONObject post : Shop.list(seed, "blog")) {
						if (inCategory(post, c.getString("slug"))) count++;
					}
					out.put(new JSONObject(c.toString()).put("total_posts", count));
				}
				return results(out);
			}
			case "blog": {
				List<JSONObject> out = new ArrayList<>();
				for (JSONObject post : newestFirst(Shop.list(seed, "blog"))) {
					String text = post.getString("content").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
					out.add(post(post).put("content", text.length() > 160 ? text.substring(0, 157) + "..." : text));
				}
				return Shop.page(out, q.get("page"));
			}
			case "blog_post": {
				for (JSONObject post : Shop.list(seed, "blog")) {
					if (post.getString("slug").equals(q.get("slug")) || String.valueOf(post.getInt("id")).equals(q.get("id"))) {
						return results(post(post));
					}
				}
				throw new Fail("Artikel tidak ditemukan");
			}
			case "transaction_details": return results(shop.trxJson(shop.trx(a, q.get("id")), true));
			case "deposit_details": return results(shop.depositJson(shop.deposit(a, q.get("id"))));
			case "payment_captcha": return captcha(a, q.get("payment"));
			case "notifications": return notifications(a, q);
			case "transactions": return transactions(a, q);
			case "couriers":
				return results(shop.courierOptions(Api.integer(q.getOrDefault("city_id", ""), "city_id"),
						Api.integer(q.getOrDefault("weight", "0"), "weight")));
			case "balance_history": return balanceHistory(a, q);
			default:
				throw new Fail("Permintaan tidak dikenal: " + name);
		}
	}

	private JSONObject voucher(Map<String, String> q) {
		JSONObject v = shop.vouchers.get(Api.integer(q.getOrDefault("id", ""), "id"));
		if (v == null || v.optBoolean("disabled")) throw new Fail("Produk tidak ditemukan");
		return v;
	}

	private JSONObject productDetails(JSONObject v) throws JSONException {
		JSONObject out = shop.voucherJson(v);
		int transactions = 0, reviews = 0;
		for (Trx t : shop.trxs) {
			if (t.voucher == v && t.status.equals(Shop.SUCCESS)) transactions++;
		}
		for (JSONObject t : shop.testimonials) {
			if (t.optInt("voucher") == v.getInt("id")) reviews++;
		}
		JSONArray images = new JSONArray().put(out.getString("image_thumbnail"));
		for (int i = 2; i <= v.optInt("images", 1); i++) images.put("/assets/voucher-" + v.getInt("id") + "-" + i + ".png");
		String from = v.optInt("shipping") == 0 ? "" : shop.cities.get(shop.settings.getInt("shipping_from")).getString("city");
		return out.put("shipping_from", from).put("images", images).put("total_transactions", transactions)
				.put("total_reviews", reviews);
	}

	private static JSONObject testimonial(Account a, JSONObject t) throws JSONException {
		return new JSONObject().put("is_user", !t.optString("user").isEmpty()).put("name", t.getString("name"))
				.put("phone", Shop.mask(t.getString("phone"))).put("message", t.getString("message"))
				.put("date", Shop.date(t.getLong("time")));
	}

	private static boolean inCategory(JSONObject post, String slug) throws JSONException {
		JSONArray slugs = post.getJSONArray("category");
		for (int i = 0; i < slugs.length(); i++) {
			if (slugs.getString(i).equals(slug)) return true;
		}
		return false;
	}

	/** A captcha for the payment: its id comes back as the field of the Base64 "captcha_id:<id>" token. */
	private JSONObject captcha(Account a, String paymentId) throws JSONException {
		if (paymentId == null || !shop.payments.containsKey(paymentId)) throw new Fail("Metode pembayaran tidak ditemukan");
		String id = shop.newCaptcha(a);
		Base64.Encoder b64 = Base64.getEncoder();
		return results(new JSONObject().put("token", b64.encodeToString(("captcha_id:" + id).getBytes()))
				.put("captcha", "data:image/png;base64," + b64.encodeToString(Png.digits(shop.captchas.get(id)))));
	}

	private JSONObject post(JSONObject post) throws JSONException {
		JSONArray categories = new JSONArray();
		for (JSONObject c : Shop.list(shop.seed, "blog_categories")) {
			if (inCategory(post, c.getString("slug"))) categories.put(c.getString("name"));
		}
		return new JSONObject().put("id", post.getInt("id")).put("title", post.getString("title"))
				.put("slug", post.getString("slug")).put("author", post.getString("author"))
				.put("thumbnail", post.optString("thumbnail", "/assets/blog-" + post.getInt("id") + ".png"))
				.put("category", categories).put("total_comments", post.optInt("comments"))
				.put("content", post.getString("content")).put("date", Shop.date(Shop.time(post.getString("date"))));
	}

	private JSONObject accountDetails(Account a) throws JSONException {
		int total = 0;
		for (Trx t : shop.trxs) {
			if (t.account == a && t.status.equals(Shop.SUCCESS)) total++;
		}
		return shop.accountJson(a).put("gender", a.gender.equals("male") ? "Laki-laki" : "Perempuan")
				.put("address", a.address).put("type", a.type).put("total_trx", total)
				.put("status", a.emailVerified && a.phoneVerified ? "Terverifikasi" : "Belum Terverifikasi")
				.put("reg_date", Shop.date(a.registered))
				.put("data", new JSONObject().put("phone_verified", a.phoneVerified).put("email_verified", a.emailVerified)
						.put("ktp_verified", a.ktpVerified).put("otp", a.otp.equals("none") ? "" : a.otp)
						.put("login_notify", a.loginNotify).put("order_verify_password", a.passwordVerify ? "yes" : ""));
	}

	/** [status] 0 all, 1 unread, 2 read; [page]. */
	private JSONObject notifications(Account a, Map<String, String> q) throws JSONException {
		int status = Api.integer(q.getOrDefault("status", "0"), "status");
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject n : newestFirst(shop.notifications)) {
			boolean read = n.getBoolean("read");
			if (!n.getString("user").equals(a.username) || status == 1 && read || status == 2 && !read) continue;
			out.add(new JSONObject().put("id", n.getInt("id")).put("title", n.getString("title"))
					.put("message", n.getString("message")).put("link", n.getString("link")).put("is_already_read", read)
					.put("is_feedback", n.getBoolean("feedback")).put("is_for_admin", n.getBoolean("for_admin"))
					.put("date", Shop.date(n.getLong("time"))));
		}
		return Shop.page(out, q.get("page"));
	}

	/** [status] a status key, [produk] a product id, [sid] part of the id, number or customer id,
	 * [dari_tanggal]/[ke_tanggal] days; [page]. */
	private JSONObject transactions(Account a, Map<String, String> q) throws JSONException {
		String status = q.get("status"), product = q.get("produk"), sid = q.get("sid");
		long from = q.containsKey("dari_tanggal") ? Shop.day(q.get("dari_tanggal"), false) : 0;
		long to = q.containsKey("ke_tanggal") ? Shop.day(q.get("ke_tanggal"), true) : Long.MAX_VALUE;
		List<JSONObject> out = new ArrayList<>();
		for (Trx t : newestFirst(shop.trxs)) {
			if (t.account != a || status != null && !status.equals(t.status) || t.created < from || t.created > to
					|| product != null && !product.equals(t.voucher.getString("product"))
					|| sid != null && !(String.valueOf(t.id).contains(sid) || t.phone.contains(sid) || t.customerId.contains(sid))) {
				continue;
			}
			out.add(shop.trxJson(t, false));
		}
		return Shop.page(out, q.get("page"));
	}

	/** [type] all, debet (out) or kredit (in), [from_date]/[to_date] days; [page]. */
	private JSONObject balanceHistory(Account a, Map<String, String> q) throws JSONException {
		String type = q.getOrDefault("type", "all");
		long from = q.containsKey("from_date") && !q.get("from_date").isEmpty() ? Shop.day(q.get("from_date"), false) : 0;
		long to = q.containsKey("to_date") && !q.get("to_date").isEmpty() ? Shop.day(q.get("to_date"), true) : Long.MAX_VALUE;
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject h : newestFirst(shop.history)) {
			long time = h.getLong("time");
			if (!h.getString("user").equals(a.username) || !type.equals("all") && !type.equals(h.getString("type"))
					|| time < from || time > to) {
				continue;
			}
			out.add(new JSONObject().put("id", h.getInt("id")).put("type", h.getString("type"))
					.put("description", h.getString("description")).put("amount", h.getLong("amount"))
					.put("amount_str", Shop.rp(h.getLong("amount"))).put("balance", h.getLong("balance"))
					.put("balance_str", Shop.rp(h.getLong("balance"))).put("date", Shop.date(time)));
		}
		return Shop.page(out, q.get("page"));
	}
}
