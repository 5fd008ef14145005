package local.server;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the local stand-in for the app's server: its state in memory, seeded from seed.json, the
 * rules that change it (balance, orders, deposits, codes) and the JSON shapes of its records.
 */
final class Shop {

	static final String WAITING = "waiting_payment", PROCESS = "in_process", SUCCESS = "success", REFUND = "refund",
			EXPIRED = "expired", CANCEL = "cancel";
	static final int PAGE_SIZE = 10;
	private static final Locale ID = new Locale("id", "ID");

	/** A reply with success false and this message. */
	static final class Fail extends RuntimeException {
		Fail(String message) {
			super(message);
		}
	}

	static final class Account {
		int id;
		String username, password, name, email, phone, gender, address, type, otp, pin = "", token = "", regId = "";
		long balance, registered;
		boolean emailVerified, phoneVerified, ktpVerified, loginNotify, passwordVerify;
	}

	static final class Trx {
		int id, quantity;
		Account account;
		JSONObject voucher, payment, shipping, courier;
		String phone, customerId, note, status, sn = "", awb = "";
		long price, total, created, paidAt, expires;
	}

	static final class Deposit {
		int id;
		Account account;
		JSONObject payment;
		String status;
		long amount, created, expires;
	}

	final JSONObject seed, settings;
	final Map<String, JSONObject> products = new LinkedHashMap<>(), payments = new LinkedHashMap<>(),
			couriers = new LinkedHashMap<>();
	final Map<Integer, JSONObject> providers = new HashMap<>(), vouchers = new LinkedHashMap<>(), cities = new HashMap<>();
	final List<Account> accounts = new ArrayList<>();
	final List<Trx> trxs = new ArrayList<>();
	final List<Deposit> deposits = new ArrayList<>();
	/** Records kept as JSON: history {user, type, description, amount, balance, time}, notifications
	 * {user, title, message, link, read, feedback, for_admin, time}, testimonials {user?, name, phone,
	 * message, trx, voucher, time}, feedback {user, message, invoice_id, time}. */
	final List<JSONObject> history = new ArrayList<>(), notifications = new ArrayList<>(),
			testimonials = new ArrayList<>(), feedback = new ArrayList<>();
	/** Codes by "username/kind", the last one made for each account, captcha codes by id. */
	final Map<String, String> codes = new HashMap<>(), lastCodes = new HashMap<>(), captchas = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int ids = 1000;

	Shop(JSONObject seed) throws JSONException {
		this.seed = seed;
		settings = seed.getJSONObject("settings");
		for (JSONObject p : list(seed, "providers")) providers.put(p.getInt("id"), p);
		for (JSONObject p : list(seed, "products")) products.put(p.getString("id"), p);
		for (JSONObject v : list(seed, "vouchers")) vouchers.put(v.getInt("id"), v);
		for (JSONObject p : list(seed, "payments")) payments.put(p.getString("id"), p);
		for (JSONObject c : list(seed, "couriers")) couriers.put(c.getString("id"), c);
		for (JSONObject region : list(seed, "regional")) {
			JSONArray list = region.getJSONArray("cities");
			for (int i = 0; i < list.length(); i++) {
				JSONObject city = list.getJSONObject(i);
				cities.put(city.getInt("id"), new JSONObject().put("province_id", region.getInt("id"))
						.put("province", region.getString("name")).put("city_id", city.getInt("id"))
						.put("city", city.getString("name")).put("postal_code", city.getInt("postal_code")));
			}
		}
		for (JSONObject a : list(seed, "accounts")) {
			Account account = new Account();
			account.id = next();
			account.username = a.getString("username");
			account.password = a.getString("password");
			account.name = a.getString("name");
			account.email = a.getString("email");
			account.phone = a.getString("phone");
			account.gender = a.optString("gender", "male");
			account.address = a.optString("address", "");
			account.type = a.optString("type", "Member");
			account.otp = a.optString("otp", "none");
			account.token = a.optString("token", "");
			account.balance = a.optLong("balance");
			account.emailVerified = a.optBoolean("email_verified");
			account.phoneVerified = a.optBoolean("phone_verified");
			account.loginNotify = a.optBoolean("login_notify");
			account.registered = time(a.optString("registered", "2024-01-01 08:00"));
			accounts.add(account);
			if (account.balance > 0) {
				account.balance = 0;
				move(account, a.getLong("balance"), "Saldo awal");
				history.get(history.size() - 1).put("time", account.registered);
			}
		}
		for (JSONObject t : list(seed, "testimonials")) {
			testimonials.add(new JSONObject(t.toString()).put("time", time(t.getString("date"))));
		}
		for (JSONObject n : list(seed, "notifications")) {
			for (Account a : accounts) {
				if (n.getString("to").equals("*") || n.getString("to").equals(a.username)) {
					notify(a, n.getString("title"), n.getString("message"), n.optString("link", ""))
							.put("time", time(n.getString("date")));
				}
			}
		}
		for (JSONObject s : list(seed, "transactions")) {
			Trx t = new Trx();
			t.id = next();
			t.account = account(s.getString("username"));
			t.voucher = vouchers.get(s.getInt("voucher_id"));
			t.payment = payments.get(s.optString("payment", "balance"));
			t.phone = s.optString("phone", "");
			t.customerId = s.optString("customer_id", "");
			t.note = "";
			t.quantity = 1;
			t.price = t.total = t.voucher.getLong("price");
			t.created = t.paidAt = time(s.getString("date"));
			t.status = SUCCESS;
			t.sn = serial(t);
			trxs.add(t);
		}
	}

	static List<JSONObject> list(JSONObject o, String key) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		JSONArray array = o.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) out.add(array.getJSONObject(i));
		return out;
	}

	int next() {
		return ++ids;
	}

	String digits(int length) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length) sb.append(random.nextInt(10));
		return sb.toString();
	}

	String newToken() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 32; i++) sb.append(Integer.toHexString(random.nextInt(16)));
		return sb.toString();
	}

	static long now() {
		return System.currentTimeMillis();
	}

	static String rp(long amount) {
		return "Rp " + String.format(Locale.GERMANY, "%,d", amount);
	}

	static String date(long millis) {
		return new SimpleDateFormat("dd MMM yyyy HH:mm", ID).format(millis);
	}

	static long time(String text) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(text, e);
		}
	}

	/** A day given as dd-MM-yyyy or yyyy-MM-dd: its first millisecond, plus endOfDay for its last one. */
	static long day(String text, boolean endOfDay) {
		String pattern = text.matches("\\d{4}-.*") ? "yyyy-MM-dd" : "dd-MM-yyyy";
		try {
			return new SimpleDateFormat(pattern).parse(text).getTime() + (endOfDay ? 86_399_999L : 0);
		} catch (ParseException e) {
			throw new Fail("Format tanggal salah: " + text);
		}
	}

	/** Keeps the first four and the last three characters, for lists that others see. */
	static String mask(String text) {
		return text.length() <= 7 ? text : text.substring(0, 4) + "*".repeat(text.length() - 7)
				+ text.substring(text.length() - 3);
	}

	/** The page ([page], from 1) of the items, as {success, pages, results}. */
	static JSONObject page(List<JSONObject> items, String page) throws JSONException {
		int p = Math.max(1, Api.integer(page == null ? "1" : page, "page"));
		JSONArray results = new JSONArray();
		for (int i = (p - 1) * PAGE_SIZE; i < Math.min(items.size(), p * PAGE_SIZE); i++) results.put(items.get(i));
		return new JSONObject().put("success", true).put("pages", (items.size() + PAGE_SIZE - 1) / PAGE_SIZE)
				.put("results", results);
	}

	Account account(String usernameOrContact) {
		for (Account a : accounts) {
			if (a.username.equalsIgnoreCase(usernameOrContact) || a.email.equalsIgnoreCase(usernameOrContact)
					|| a.phone.equals(usernameOrContact)) {
				return a;
			}
		}
		return null;
	}

	/** The account whose current token is this one, or null. */
	Account auth(String username, String token) {
		Account a = username == null ? null : account(username);
		return a != null && !a.token.isEmpty() && a.token.equals(token) ? a : null;
	}

	/** Makes a code of this kind for the account, as the SMS or e-mail would carry it. */
	String newCode(Account a, String kind) {
		String code = digits(5);
		codes.put(a.username + "/" + kind, code);
		lastCodes.put(a.username.toLowerCase(), code);
		return code;
	}

	/** A four-digit payment captcha; returns its id, the code stays in captchas until it is used. */
	String newCaptcha(Account a) {
		String id = String.valueOf(next()), code = digits(4);
		captchas.put(id, code);
		lastCodes.put(a.username.toLowerCase(), code);
		return id;
	}

	boolean useCode(Account a, String kind, String code) {
		String key = a.username + "/" + kind;
		if (code == null || !code.equals(codes.get(key))) {
			return false;
		}
		codes.remove(key);
		return true;
	}

	/** Adds (or with a negative amount takes) balance and writes the history row. */
	void move(Account a, long amount, String description) throws JSONException {
		a.balance += amount;
		history.add(new JSONObject().put("id", next()).put("user", a.username)
				.put("type", amount < 0 ? "debet" : "kredit").put("description", description)
				.put("amount", Math.abs(amount)).put("balance", a.balance).put("time", now()));
	}

	JSONObject notify(Account a, String title, String message, String link) throws JSONException {
		JSONObject n = new JSONObject().put("id", next()).put("user", a.username).put("title", title)
				.put("message", message).put("link", link).put("read", false).put("feedback", false)
				.put("for_admin", false).put("time", now());
		notifications.add(n);
		return n;
	}

	/** Moves every transaction and deposit on by the clock: payment deadlines and processing time. */
	void refresh() throws JSONException {
		long now = now(), processing = settings.optLong("process_seconds", 3) * 1000;
		for (Trx t : trxs) {
			if (t.status.equals(WAITING) && now > t.expires) t.status = EXPIRED;
			if (t.status.equals(PROCESS) && now >= t.paidAt + processing) finish(t);
		}
		for (Deposit d : deposits) {
			if (d.status.equals(WAITING) && now > d.expires) d.status = EXPIRED;
		}
	}

	/** The provider's answer: a serial number, or for a voucher marked "fails" a refund to balance. */
	private void finish(Trx t) throws JSONException {
		String what = t.voucher.getString("name") + " #" + t.id;
		if (t.voucher.optBoolean("fails")) {
			t.status = REFUND;
			move(t.account, t.total, "Refund transaksi " + what);
			notify(t.account, "Transaksi Gagal", "Transaksi " + what + " gagal, " + rp(t.total) + " dikembalikan ke saldo.",
					"akun/riwayat-transaksi/view/" + t.id);
			return;
		}
		t.status = SUCCESS;
		t.sn = serial(t);
		if (t.shipping != null) t.awb = t.courier.getString("id").replaceAll("_.*", "").toUpperCase() + digits(10);
		notify(t.account, "Transaksi Sukses", "Transaksi " + what + " sukses.", "akun/riwayat-transaksi/view/" + t.id);
	}

	private String serial(Trx t) {
		if (t.voucher.optString("product").equals("token_pln")) {
			return digits(20).replaceAll("(\\d{4})(?!$)", "$1-");
		}
		return t.shipping != null ? "" : "SN" + digits(12);
	}

	Trx trx(Account a, String id) {
		for (Trx t : trxs) {
			if (String.valueOf(t.id).equals(id) && t.account == a) return t;
		}
		throw new Fail("Transaksi tidak ditemukan");
	}

	Deposit deposit(Account a, String id) {
		for (Deposit d : deposits) {
			if (String.valueOf(d.id).equals(id) && d.account == a) return d;
		}
		throw new Fail("Deposit tidak ditemukan");
	}

	/** A payment that is waiting: transactions go to processing, deposits add their amount to balance. */
	void pay(Trx t) throws JSONException {
		if (!t.status.equals(WAITING)) throw new Fail("Transaksi ini tidak menunggu pembayaran");
		t.status = PROCESS;
		t.paidAt = now();
	}

	void pay(Deposit d) throws JSONException {
		if (!d.status.equals(WAITING)) throw new Fail("Deposit ini tidak menunggu pembayaran");
		d.status = SUCCESS;
		move(d.account, d.amount, "Deposit #" + d.id + " via " + d.payment.getString("name"));
		notify(d.account, "Deposit Sukses", "Deposit " + rp(d.amount) + " telah ditambahkan ke saldo Anda.",
				"akun/deposit/view/" + d.id);
	}

	/** Couriers for a parcel to the city: cost by kilogram and by distance from the shop's city. */
	JSONArray courierOptions(int cityId, int weight) throws JSONException {
		JSONObject to = cities.get(cityId), from = cities.get(settings.getInt("shipping_from"));
		if (to == null) throw new Fail("Kota tujuan tidak ditemukan");
		int zone = to == from ? 1 : to.getInt("province_id") == from.getInt("province_id") ? 2 : 3;
		int kg = Math.max(1, (weight + 999) / 1000);
		JSONArray out = new JSONArray();
		for (JSONObject c : couriers.values()) {
			long cost = (long) c.getInt("per_kg") * kg * zone;
			int days = c.getInt("days") + zone - 1;
			out.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")).put("cost", cost)
					.put("cost_str", rp(cost)).put("etd", days + "-" + (days + 1)));
		}
		return out;
	}

	// JSON shapes -------------------------------------------------------------------------------

	JSONObject voucherJson(JSONObject v) throws JSONException {
		JSONObject p = providers.get(v.getInt("provider"));
		long price = v.getLong("price");
		return new JSONObject().put("id", v.getInt("id")).put("code", v.getString("code"))
				.put("name", v.getString("name")).put("image_thumbnail", v.optString("image", "/assets/provider-" + p.getInt("id") + ".png"))
				.put("price", price).put("price_str", rp(price)).put("shipping", v.optInt("shipping"))
				.put("weight", v.optInt("weight")).put("min_qty", v.optInt("min_qty", 1))
				.put("max_qty", v.optInt("max_qty", 1)).put("product_id", v.getString("product"))
				.put("provider", new JSONObject().put("id", p.getInt("id")).put("name", p.getString("name")))
				.put("description", v.optString("description", ""));
	}

	static String label(String status) {
		switch (status) {
			case WAITING: return "Menunggu Pembayaran";
			case PROCESS: return "Sedang Diproses";
			case SUCCESS: return "Sukses";
			case REFUND: return "Refund";
			case EXPIRED: return "Kadaluarsa";
			default: return "Dibatalkan";
		}
	}

	private static JSONObject flags(JSONObject o, String status) throws JSONException {
		return o.put("status", label(status)).put("is_success", status.equals(SUCCESS))
				.put("is_in_process", status.equals(PROCESS)).put("is_waiting_payment", status.equals(WAITING))
				.put("is_refund", status.equals(REFUND)).put("is_expired", status.equals(EXPIRED))
				.put("is_cancel", status.equals(CANCEL));
	}

	/** A transaction as the list reads it; with details, as TransactionDetailsActivity reads it. */
	JSONObject trxJson(Trx t, boolean details) throws JSONException {
		JSONObject v = t.voucher, product = products.get(v.getString("product")), provider = providers.get(v.getInt("provider"));
		JSONObject o = flags(new JSONObject(), t.status).put("id", t.id).put("image", "")
				.put("product", new JSONObject().put("id", product.getString("id")).put("name", product.getString("name")))
				.put("provider", new JSONObject().put("id", provider.getInt("id")).put("name", provider.getString("name")))
				.put("voucher", new JSONObject().put("id", v.getInt("id")).put("name", v.getString("name")))
				.put("customer_id", t.customerId).put("phone", t.phone).put("price_str", rp(t.total))
				.put("date", date(t.created));
		if (!details) {
			return o;
		}
		o.put("payment", new JSONObject().put("id", t.payment.getString("id")).put("logo", t.payment.optString("logo", ""))
						.put("name", t.payment.getString("name")))
				.put("weight", v.optInt("weight") * t.quantity + " gram").put("quantity", t.quantity)
				.put("original_amount", rp(t.price * t.quantity)).put("sn", t.sn).put("note", t.note)
				.put("expired_time", t.expires == 0 ? "" : date(t.expires));
		if (t.status.equals(REFUND)) o.put("status_info", "Transaksi gagal dari provider, dana dikembalikan ke saldo.");
		if (t.status.equals(PROCESS)) o.put("status_info", "Transaksi sedang diproses.");
		if (t.payment.has("bank_account")) o.put("bank_account", t.payment.getJSONObject("bank_account"));
		if (t.shipping == null) {
			o.put("shipping", false);
		} else {
			String delivery = t.status.equals(SUCCESS) ? "dikirim" : t.status.equals(PROCESS) ? "dikemas"
					: t.status.equals(WAITING) ? "menunggu_pembayaran" : "dibatalkan";
			o.put("shipping", new JSONObject().put("from", cities.get(settings.getInt("shipping_from"))).put("to", t.shipping)
					.put("courier", new JSONObject(t.courier.toString()).put("cost", rp(t.courier.getLong("cost"))))
					.put("awb_number", t.awb).put("delivery_status", delivery));
		}
		if (t.status.equals(SUCCESS) && v.has("pay_voucher")) {
			JSONObject bill = vouchers.get(v.getInt("pay_voucher"));
			o.put("ppob_product", voucherJson(bill));
			o.put("content_details", new JSONArray().put(new JSONArray().put("ID Transaksi").put(String.valueOf(t.id)))
					.put(new JSONArray().put("ID Pelanggan").put(t.customerId))
					.put(new JSONArray().put("Nama").put("PELANGGAN " + mask(t.customerId)))
					.put(new JSONArray().put("Periode").put(new SimpleDateFormat("MMMM yyyy", ID).format(t.created)))
					.put(new JSONArray().put("Total Tagihan").put(rp(bill.getLong("price")))));
		}
		return o;
	}

	JSONObject depositJson(Deposit d) throws JSONException {
		JSONObject o = flags(new JSONObject(), d.status).put("id", d.id).put("invoice_id", invoice(d))
				.put("amount", d.amount).put("amount_str", rp(d.amount)).put("payment_id", d.payment.getString("id"))
				.put("payment_logo", d.payment.optString("logo", "")).put("payment", d.payment.getString("name"))
				.put("expired_time", date(d.expires)).put("date", date(d.created));
		if (d.payment.has("bank_account")) o.put("bank_account", d.payment.getJSONObject("bank_account"));
		return o;
	}

	static String invoice(Deposit d) {
		return "DEP" + new SimpleDateFormat("yyyyMMdd").format(d.created) + d.id;
	}

	JSONObject accountJson(Account a) throws JSONException {
		return new JSONObject().put("id", a.id).put("username", a.username).put("name", a.name).put("email", a.email)
				.put("phone", a.phone).put("balance", a.balance).put("balance_str", rp(a.balance));
	}
}
