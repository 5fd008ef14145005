package local.server;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import local.server.Shop.Account;
import local.server.Shop.Deposit;
import local.server.Shop.Fail;
import local.server.Shop.Trx;

/**
 * Part of the local stand-in for the app's server: the POST endpoints under /api/v2/ and the payment
 * confirmations. Every reply is {success, message, results?}; a rule that refuses answers
 * success false with its message.
 */
final class Api {

	private final Shop shop;
	private final Sections sections;

	Api(Shop shop) {
		this.shop = shop;
		this.sections = new Sections(shop);
	}

	static JSONObject ok(String message) throws JSONException {
		return new JSONObject().put("success", true).put("message", message);
	}

	static JSONObject fail(String message) throws JSONException {
		return new JSONObject().put("success", false).put("message", message);
	}

	static int integer(String value, String label) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			throw new Fail(label + " harus berupa angka");
		}
	}

	/** The trimmed value, refused when its length is outside min..max. */
	static String text(Map<String, String> p, String key, String label, int min, int max) {
		String value = p.getOrDefault(key, "").trim();
		if (value.length() < min || value.length() > max) {
			throw new Fail(label + " harus " + min + "-" + max + " karakter");
		}
		return value;
	}

	/** Digits only, with a leading 62 turned into 0, as the app normalises numbers. */
	static String phone(String value) {
		String digits = value == null ? "" : value.replaceAll("\\D", "");
		return digits.startsWith("62") ? "0" + digits.substring(2) : digits;
	}

	JSONObject handle(String path, Map<String, String> p) throws JSONException {
		try {
			switch (path) {
				case "register-terms":
					return new JSONObject().put("success", true).put("recaptcha_key", shop.settings.optString("recaptcha_key"))
							.put("tos", new JSONObject().put("content", shop.seed.getString("tos")));
				case "register":
					return register(p);
				case "forgot-password":
					return forgotPassword(p);
				case "login":
					return login(p);
				default:
					break;
			}
			Account a = shop.auth(p.get("auth_username"), p.get("auth_token"));
			if (a == null) {
				return fail("Sesi Anda telah berakhir, silakan login kembali");
			}
			if (p.containsKey("app_reg_id")) a.regId = p.get("app_reg_id");
			switch (path) {
				case "get": return sections.get(a, p);
				case "logout":
					a.token = "";
					return ok("Anda telah keluar");
				case "my_verification":
					return ok("").put("results", new JSONObject().put("verifications", new JSONObject()
							.put("email", new JSONObject().put("verified", a.emailVerified).put("data", a.email))
							.put("phone", new JSONObject().put("verified", a.phoneVerified).put("data", a.phone))));
				case "verification/request/email": return requestCode(a, "email", a.emailVerified, a.email);
				case "verification/request/phone": return requestCode(a, "phone", a.phoneVerified, a.phone);
				case "verification/send/email":
					if (!shop.useCode(a, "email", p.get("code"))) return fail("Kode verifikasi salah");
					a.emailVerified = true;
					return ok("Email berhasil diverifikasi");
				case "verification/send/phone":
					if (!shop.useCode(a, "phone", p.get("code"))) return fail("Kode verifikasi salah");
					a.phoneVerified = true;
					return ok("Nomor HP berhasil diverifikasi");
				case "update-profile": return updateProfile(a, p);
				case "change-password":
					if (!a.password.equals(p.get("current_password"))) return fail("Password saat ini salah");
					String password = text(p, "new_password", "Password baru", 6, 32);
					if (password.equals(a.password)) return fail("Password baru harus berbeda dengan password saat ini");
					a.password = password;
					return ok("Password berhasil diubah");
				case "change-pin":
					if (!p.getOrDefault("pin_sms", "").matches("\\d{4,6}")) return fail("PIN harus 4-6 digit angka");
					a.pin = p.get("pin_sms");
					return ok("PIN transaksi berhasil disimpan");
				case "update-security": return updateSecurity(a, p);
				case "send-balance": return sendBalance(a, p);
				case "send-feedback": return sendFeedback(a, p);
				case "send-testimonial": return sendTestimonial(a, p);
				case "cancel_transaction":
					Trx t = shop.trx(a, p.get("id"));
					if (!t.status.equals(Shop.WAITING)) return fail("Transaksi ini tidak dapat dibatalkan");
					t.status = Shop.CANCEL;
					return ok("Transaksi #" + t.id + " dibatalkan");
				case "cancel_deposit":
					Deposit d = shop.deposit(a, p.get("id"));
					if (!d.status.equals(Shop.WAITING)) return fail("Deposit ini tidak dapat dibatalkan");
					d.status = Shop.CANCEL;
					return ok("Deposit #" + d.id + " dibatalkan");
				case "notifications-mark-as-read":
					for (JSONObject n : shop.notifications) {
						if (n.getString("user").equals(a.username) && String.valueOf(n.getInt("id")).equals(p.get("id"))) {
							n.put("read", true);
							return ok("Notifikasi ditandai sudah dibaca");
						}
					}
					return fail("Notifikasi tidak ditemukan");
				case "order": return order(a, p);
				case "deposit": return deposit(a, p);
				default:
					return fail("Halaman tidak ditemukan");
			}
		} catch (Fail e) {
			return fail(e.getMessage());
		}
	}

	private JSONObject register(Map<String, String> p) throws JSONException {
		String username = p.getOrDefault("username", "").trim();
		if (!username.matches("[A-Za-z0-9_]{4,32}")) return fail("Username harus 4-32 karakter huruf, angka atau _");
		String email = text(p, "email", "Email", 4, 64);
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Alamat email tidak valid");
		String phone = phone(p.get("phone"));
		if (!phone.matches("0\\d{7,14}")) return fail("Nomor HP tidak valid");
		String password = text(p, "password", "Password", 6, 32);
		for (Account other : shop.accounts) {
			if (other.username.equalsIgnoreCase(username)) return fail("Username sudah terdaftar");
			if (other.email.equalsIgnoreCase(email)) return fail("Email sudah terdaftar");
			if (other.phone.equals(phone)) return fail("Nomor HP sudah terdaftar");
		}
		Account a = new Account();
		a.id = shop.next();
		a.username = username;
		a.email = email;
		a.phone = phone;
		a.password = password;
		a.name = username;
		a.gender = "male";
		a.address = "";
		a.type = "Member";
		a.otp = "none";
		a.registered = Shop.now();
		shop.accounts.add(a);
		shop.notify(a, "Selamat Datang", "Terima kasih telah mendaftar di " + shop.settings.getString("site_name") + ".", "");
		return ok("Pendaftaran berhasil, silakan login").put("results", new JSONObject().put("username", username));
	}

	/** A new password, sent (here: kept as the account's last code) to the account's e-mail. */
	private JSONObject forgotPassword(Map<String, String> p) throws JSONException {
		Account a = shop.account(text(p, "user", "Username atau email", 4, 64));
		if (a == null) return fail("Akun tidak ditemukan");
		a.password = shop.digits(8);
		shop.lastCodes.put(a.username.toLowerCase(), a.password);
		return ok("Password baru telah dikirim ke email " + Shop.mask(a.email));
	}

	private JSONObject login(Map<String, String> p) throws JSONException {
		Account a = shop.account(p.getOrDefault("username", "").trim());
		if (a == null || !a.password.equals(p.get("password"))) return fail("Username atau password salah");
		if (!a.otp.equals("none")) {
			String otp = p.getOrDefault("otp", "");
			String to = a.otp.equals("sms") ? "SMS ke " + Shop.mask(a.phone) : "email ke " + Shop.mask(a.email);
			if (otp.isEmpty()) {
				shop.newCode(a, "otp");
				return fail("Kode OTP telah dikirim melalui " + to).put("error_code", "otp");
			}
			if (!shop.useCode(a, "otp", otp)) return fail("Kode OTP salah").put("error_code", "otp");
		}
		a.token = shop.newToken();
		if (a.loginNotify) {
			shop.notify(a, "Login Baru", "Akun Anda login di aplikasi pada " + Shop.date(Shop.now()) + ".", "");
		}
		return ok("Login berhasil").put("results", new JSONObject().put("username", a.username).put("token", a.token)
				.put("name", a.name));
	}

	private JSONObject requestCode(Account a, String kind, boolean verified, String to) throws JSONException {
		if (verified) return fail(kind.equals("email") ? "Email Anda sudah terverifikasi" : "Nomor HP Anda sudah terverifikasi");
		shop.newCode(a, kind);
		return ok("Kode verifikasi telah dikirim ke " + to);
	}

	private JSONObject updateProfile(Account a, Map<String, String> p) throws JSONException {
		String name = text(p, "nama", "Nama lengkap", 3, 32);
		String gender = p.getOrDefault("jenis_kelamin", "");
		if (!gender.equals("male") && !gender.equals("female")) return fail("Jenis kelamin tidak valid");
		String address = text(p, "alamat", "Alamat", 3, 200);
		String phone = phone(p.get("nomor_hp"));
		if (!phone.isEmpty() && !phone.equals(a.phone)) {
			if (!phone.matches("0\\d{7,14}")) return fail("Nomor HP tidak valid");
			a.phone = phone;
			a.phoneVerified = false;
		}
		a.name = name;
		a.gender = gender;
		a.address = address;
		return ok("Profil berhasil diperbarui");
	}

	private JSONObject updateSecurity(Account a, Map<String, String> p) throws JSONException {
		String otp = p.getOrDefault("otp", ""), notify = p.getOrDefault("login_notify", ""),
				verify = p.getOrDefault("password_verify", "");
		if (!otp.matches("none|sms|email") || !notify.matches("[01]") || !verify.matches("yes|no")) {
			return fail("Pengaturan keamanan tidak valid");
		}
		a.otp = otp;
		a.loginNotify = notify.equals("1");
		a.passwordVerify = verify.equals("yes");
		return ok("Pengaturan keamanan disimpan");
	}

	private JSONObject sendBalance(Account a, Map<String, String> p) throws JSONException {
		if (!"send".equals(p.get("submit"))) return fail("Permintaan tidak valid");
		if (!a.password.equals(p.get("user_password"))) return fail("Password salah");
		Account to = shop.account(p.getOrDefault("receiver", "").trim());
		if (to == null) return fail("Penerima tidak ditemukan");
		if (to == a) return fail("Tidak dapat mengirim saldo ke akun sendiri");
		long amount = integer(p.getOrDefault("amount", "").replace(".", ""), "Jumlah");
		long min = shop.settings.getLong("min_transfer");
		if (amount < min) return fail("Jumlah minimal " + Shop.rp(min));
		if (amount > a.balance) return fail("Saldo Anda tidak mencukupi");
		String note = p.getOrDefault("note", "").trim();
		shop.move(a, -amount, "Kirim saldo ke " + to.username + (note.isEmpty() ? "" : " (" + note + ")"));
		shop.move(to, amount, "Terima saldo dari " + a.username + (note.isEmpty() ? "" : " (" + note + ")"));
		shop.notify(to, "Saldo Masuk", "Anda menerima saldo " + Shop.rp(amount) + " dari " + a.name + ".", "akun/riwayat-saldo");
		return ok("Saldo " + Shop.rp(amount) + " berhasil dikirim ke " + to.name);
	}

	/** Kept for the admin, and listed in the sender's notifications as a message to the admin. */
	private JSONObject sendFeedback(Account a, Map<String, String> p) throws JSONException {
		String message = text(p, "message", "Pesan", 2, 2000);
		shop.feedback.add(new JSONObject().put("user", a.username).put("message", message)
				.put("invoice_id", p.getOrDefault("invoice_id", "0")).put("time", Shop.now()));
		shop.notify(a, "Pesan ke Admin", message, "").put("read", true).put("feedback", true).put("for_admin", true);
		return ok("Pesan Anda telah terkirim, kami akan segera membalasnya");
	}

	/** One testimonial a successful transaction; it can be edited for two days. */
	private JSONObject sendTestimonial(Account a, Map<String, String> p) throws JSONException {
		String message = text(p, "message", "Testimoni", 2, 500);
		Trx t = shop.trx(a, p.get("transaction_id"));
		if (!t.status.equals(Shop.SUCCESS)) return fail("Testimoni hanya untuk transaksi yang sukses");
		for (JSONObject old : shop.testimonials) {
			if (old.optInt("trx") == t.id) {
				if (Shop.now() - old.getLong("time") > 2 * 86_400_000L) return fail("Testimoni tidak dapat diubah lagi");
				old.put("message", message);
				return ok("Testimoni berhasil diperbarui");
			}
		}
		shop.testimonials.add(new JSONObject().put("id", shop.next()).put("user", a.username).put("name", a.name)
				.put("phone", a.phone).put("message", message).put("trx", t.id)
				.put("voucher", t.voucher.getInt("id")).put("time", Shop.now()));
		return ok("Terima kasih, testimoni Anda telah disimpan");
	}

	private JSONObject payment(String id, boolean forDeposit) {
		JSONObject payment = id == null ? null : shop.payments.get(id);
		if (payment == null || payment.optBoolean("disabled") || forDeposit && id.equals("balance")) {
			throw new Fail("Metode pembayaran tidak tersedia");
		}
		return payment;
	}

	private long deadline() {
		return Shop.now() + shop.settings.optLong("payment_hours", 24) * 3_600_000L;
	}

	private JSONObject order(Account a, Map<String, String> p) throws JSONException {
		JSONObject v = shop.vouchers.get(integer(p.getOrDefault("voucher_id", ""), "voucher_id"));
		if (v == null || v.optBoolean("disabled")) return fail("Produk tidak ditemukan");
		JSONObject product = shop.products.get(v.getString("product"));
		Trx t = new Trx();
		t.account = a;
		t.voucher = v;
		t.phone = phone(p.get("phone"));
		if (product.optBoolean("use_phone_number", true) && !t.phone.matches("0\\d{7,14}")) return fail("Nomor HP tidak valid");
		t.customerId = p.getOrDefault("customer_id", "").trim();
		JSONObject labels = product.getJSONObject("labels");
		if (labels.has("customer_id") && t.customerId.length() < 3) return fail(labels.getString("customer_id") + " harus diisi");
		String quantity = p.getOrDefault("quantity", "");
		t.quantity = quantity.isEmpty() ? 1 : integer(quantity, "Jumlah");
		int min = v.optInt("min_qty", 1), max = v.optInt("max_qty", 1);
		if (t.quantity < min || t.quantity > max) return fail("Jumlah harus " + min + " sampai " + max);
		t.payment = payment(p.get("payment"), false);
		t.note = p.getOrDefault("note", "").trim();
		t.price = v.getLong("price");
		t.total = t.price * t.quantity;
		if (v.optInt("shipping") != 0) {
			JSONObject city = shop.cities.get(integer(p.getOrDefault("shipping_city_id", ""), "Kota"));
			if (city == null) return fail("Kota tujuan tidak ditemukan");
			String postal = p.getOrDefault("shipping_postal_code", "").trim();
			if (!postal.matches("\\d{5}")) return fail("Kode pos harus 5 angka");
			t.shipping = new JSONObject().put("name", text(p, "shipping_name", "Nama penerima", 3, 64))
					.put("phone", phone(p.get("shipping_phone"))).put("province_id", city.getInt("province_id"))
					.put("province", city.getString("province")).put("city_id", city.getInt("city_id"))
					.put("city", city.getString("city")).put("postal_code", postal)
					.put("address", text(p, "shipping_address", "Alamat", 3, 200));
			JSONArray couriers = shop.courierOptions(city.getInt("city_id"), v.optInt("weight") * t.quantity);
			for (int i = 0; i < couriers.length(); i++) {
				if (couriers.getJSONObject(i).getString("id").equals(p.get("courier"))) t.courier = couriers.getJSONObject(i);
			}
			if (t.courier == null) return fail("Pilih jasa pengiriman");
			t.total += t.courier.getLong("cost");
		}
		t.id = shop.next();
		t.created = Shop.now();
		if (t.payment.getString("id").equals("balance")) {
			if (a.balance < t.total) return fail("Saldo Anda tidak mencukupi");
			shop.move(a, -t.total, "Pembelian " + v.getString("name") + " #" + t.id);
			t.status = Shop.PROCESS;
			t.paidAt = t.created;
		} else {
			t.status = Shop.WAITING;
			t.expires = deadline();
		}
		shop.trxs.add(t);
		return ok("Transaksi berhasil dibuat").put("results", new JSONObject().put("id", t.id)
				.put("status", Shop.label(t.status)).put("price_str", Shop.rp(t.total)));
	}

	private JSONObject deposit(Account a, Map<String, String> p) throws JSONException {
		long amount = integer(p.getOrDefault("amount", "").replace(".", ""), "Jumlah");
		long min = shop.settings.getLong("min_deposit"), max = shop.settings.getLong("max_deposit");
		if (amount < min || amount > max) return fail("Jumlah deposit " + Shop.rp(min) + " sampai " + Shop.rp(max));
		Deposit d = new Deposit();
		d.payment = payment(p.get("payment"), true);
		d.id = shop.next();
		d.account = a;
		d.amount = amount;
		d.status = Shop.WAITING;
		d.created = Shop.now();
		d.expires = deadline();
		shop.deposits.add(d);
		return ok("Deposit berhasil dibuat, silakan lakukan pembayaran").put("results", new JSONObject()
				.put("id", d.id).put("invoice_id", Shop.invoice(d)));
	}

	/** POST /payment/<payment>/(trx|deposit)/<id>: the buyer says the transfer is made. */
	JSONObject confirm(Account a, String paymentId, String kind, String id, Map<String, String> p) throws JSONException {
		try {
			if (a == null) return fail("Sesi Anda telah berakhir, silakan login kembali");
			Trx t = kind.equals("trx") ? shop.trx(a, id) : null;
			Deposit d = t == null ? shop.deposit(a, id) : null;
			JSONObject payment = t != null ? t.payment : d.payment;
			if (!payment.getString("id").equals(paymentId)) return fail("Metode pembayaran tidak sesuai");
			if (payment.optBoolean("captcha")) {
				String code = shop.captchas.remove(p.getOrDefault("captcha_id", ""));
				if (code == null || !code.equals(p.get("captcha"))) return fail("Kode captcha salah");
			}
			if (t != null) shop.pay(t);
			else shop.pay(d);
			return ok("Pembayaran telah dikonfirmasi");
		} catch (Fail e) {
			return fail(e.getMessage());
		}
	}
}
