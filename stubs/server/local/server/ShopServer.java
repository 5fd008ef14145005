package local.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import local.server.Shop.Account;
import local.server.Shop.Deposit;
import local.server.Shop.Trx;

/**
 * The local stand-in for the app's server: one HTTP server on 127.0.0.1 that holds the shop's state in
 * memory, seeded from stubs/server/seed.json, and answers the app's form-encoded POSTs under /api/v2/,
 * the payment confirmations, the autologin redirect, the web pages that the app opens and placeholder
 * PNGs for every image that the data names. Start it with {@link #start(int)} (0 = any free port) or
 * by hand: {@code java -cp <classes>:<android-all jar> local.server.ShopServer 8080 [seed.json]}.
 */
public final class ShopServer {

	public static final String DEFAULT_SEED = "stubs/server/seed.json";
	private static final Pattern PAYMENT = Pattern.compile("/payment/([^/]+)/(trx|deposit)/(\\d+)");
	private static final Set<String> URL_KEYS = Set.of("image", "icon", "image_url", "thumbnail", "image_thumbnail",
			"logo", "payment_logo", "images", "data");

	private final HttpServer http;
	private final Shop shop;
	private final Api api;

	private ShopServer(HttpServer http, Shop shop) {
		this.http = http;
		this.shop = shop;
		this.api = new Api(shop);
	}

	public static ShopServer start(int port) throws IOException {
		return start(port, DEFAULT_SEED);
	}

	public static ShopServer start(int port, String seedPath) throws IOException {
		Shop shop;
		try {
			shop = new Shop(new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)));
		} catch (JSONException e) {
			throw new IOException("Bad seed " + seedPath + ": " + e.getMessage(), e);
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		ShopServer server = new ShopServer(http, shop);
		http.createContext("/", server::handle);
		http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The last code made for the account (verification, one-time login code, captcha, new password). */
	public String lastCode(String username) {
		synchronized (shop) {
			return shop.lastCodes.get(username.toLowerCase());
		}
	}

	/** The push registration id (app_reg_id) that the account's app last sent. */
	public String regId(String username) {
		synchronized (shop) {
			return shop.account(username).regId;
		}
	}

	public static void main(String[] args) throws IOException {
		ShopServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : DEFAULT_SEED);
		System.out.println(server.getBaseUrl());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
			Map<String, String> p = params(ex);
			synchronized (shop) {
				shop.refresh();
				Matcher payment = PAYMENT.matcher(path);
				if (path.startsWith("/api/v2/autologin")) {
					autologin(ex);
				} else if (path.startsWith("/api/v2/")) {
					json(ex, api.handle(path.substring("/api/v2/".length()), p), base);
				} else if (payment.matches()) {
					Account a = p.containsKey("auth_username") ? shop.auth(p.get("auth_username"), p.get("auth_token")) : webAccount(ex);
					JSONObject reply = api.confirm(a, payment.group(1), payment.group(2), payment.group(3), p);
					if ("json".equals(p.get("format"))) {
						json(ex, reply, base);
					} else {
						redirect(ex, (payment.group(2).equals("trx") ? "/akun/riwayat-transaksi/view/" : "/akun/deposit/view/")
								+ payment.group(3) + "?pesan=" + URLEncoder.encode(reply.getString("message"), StandardCharsets.UTF_8), null);
					}
				} else if (path.matches(".*\\.(png|jpg|jpeg)")) {
					int w = path.contains("banner") ? 560 : path.contains("splash") ? 360 : 128;
					int h = path.contains("banner") ? 240 : path.contains("splash") ? 640 : 128;
					send(ex, 200, "image/png", Png.placeholder(path, w, h));
				} else {
					web(ex, path, p);
				}
			}
		} catch (Shop.Fail e) {
			send(ex, 404, "text/plain; charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Query and form body fields, URL-decoded, in the order sent. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			if (part.isEmpty()) continue;
			int eq = part.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
			p.put(key, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	/** GET /api/v2/autologin?auth_username&auth_token&redirect=<Base64 URL>: sets the web session, then redirects. */
	private void autologin(HttpExchange ex) throws IOException {
		String target = "/";
		Map<String, String> p = params(ex);
		if (p.containsKey("redirect")) {
			target = new String(Base64.getDecoder().decode(p.get("redirect")), StandardCharsets.UTF_8);
		}
		Account a = shop.auth(p.get("auth_username"), p.get("auth_token"));
		redirect(ex, a == null ? "/user/login" : target, a == null ? null : "session=" + a.username + ":" + a.token + "; Path=/");
	}

	/** The account of the web view's session cookie, or of a Basic authorization (username:token). */
	private Account webAccount(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie"), auth = ex.getRequestHeaders().getFirst("Authorization");
		String pair = null;
		if (cookie != null) {
			for (String c : cookie.split(";\\s*")) {
				if (c.startsWith("session=")) pair = c.substring("session=".length());
			}
		}
		if (pair == null && auth != null && auth.startsWith("Basic ")) {
			pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		}
		int colon = pair == null ? -1 : pair.indexOf(':');
		return colon < 0 ? null : shop.auth(pair.substring(0, colon), pair.substring(colon + 1));
	}

	// Web pages ---------------------------------------------------------------------------------

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String rows(String... cells) {
		StringBuilder sb = new StringBuilder("<table>");
		for (int i = 0; i + 1 < cells.length; i += 2) {
			sb.append("<tr><th>").append(esc(cells[i])).append("</th><td>").append(esc(cells[i + 1])).append("</td></tr>");
		}
		return sb.append("</table>").toString();
	}

	private void web(HttpExchange ex, String path, Map<String, String> p) throws IOException, JSONException {
		String page = path.replaceAll("^/+|/+$", "");
		String[] parts = page.split("/");
		String title, body;
		JSONObject pages = shop.seed.getJSONObject("pages");
		if (page.isEmpty()) {
			title = shop.settings.getString("site_name");
			body = "<p>" + esc(shop.settings.getString("site_name")) + ": pulsa, paket data, token listrik, tagihan dan belanja.</p>";
		} else if (page.equals("tos")) {
			title = "Syarat dan Ketentuan";
			body = shop.seed.getString("tos");
		} else if (page.equals("privacy-policy")) {
			title = "Kebijakan Privasi";
			body = shop.seed.getString("privacy_policy");
		} else if (pages.has(page)) {
			title = pages.getJSONObject(page).getString("title");
			body = pages.getJSONObject(page).getString("content");
		} else if (page.matches("status-pengiriman/trx/\\d+/.*")) {
			Trx trx = null;
			for (Trx t : shop.trxs) {
				if (String.valueOf(t.id).equals(parts[2]) && t.shipping != null && t.awb.equals(parts[3])) trx = t;
			}
			title = "Status Pengiriman";
			body = trx == null ? "<p>Nomor resi tidak ditemukan.</p>"
					: rows("No. Resi", trx.awb, "Kurir", trx.courier.getString("name"), "Penerima", trx.shipping.getString("name"),
					"Tujuan", trx.shipping.getString("city") + ", " + trx.shipping.getString("province"),
					"Status", "Paket dalam perjalanan ke kota tujuan");
		} else if (page.matches("akun/(riwayat-transaksi|deposit)/view/\\d+")) {
			Account a = webAccount(ex);
			if (a == null) {
				redirect(ex, "/user/login", null);
				return;
			}
			boolean isTrx = parts[1].equals("riwayat-transaksi");
			JSONObject o = isTrx ? shop.trxJson(shop.trx(a, parts[3]), true) : shop.depositJson(shop.deposit(a, parts[3]));
			String paymentId = isTrx ? o.getJSONObject("payment").getString("id") : o.getString("payment_id");
			title = (isTrx ? "Transaksi #" : "Deposit #") + parts[3];
			body = (p.containsKey("pesan") ? "<p><b>" + esc(p.get("pesan")) + "</b></p>" : "")
					+ (isTrx ? rows("Produk", o.getJSONObject("voucher").getString("name"), "Nomor", o.getString("phone"),
					"Total", o.getString("price_str"), "Pembayaran", o.getJSONObject("payment").getString("name"),
					"Status", o.getString("status"), "SN", o.getString("sn"), "Tanggal", o.getString("date"))
					: rows("Invoice", o.getString("invoice_id"), "Jumlah", o.getString("amount_str"),
					"Pembayaran", o.getString("payment"), "Status", o.getString("status"), "Tanggal", o.getString("date")));
			if (o.getBoolean("is_waiting_payment")) {
				body += "<p>Selesaikan pembayaran sebelum " + esc(o.getString("expired_time")) + ".</p>"
						+ "<form method=\"post\" action=\"/payment/" + esc(paymentId) + (isTrx ? "/trx/" : "/deposit/") + parts[3]
						+ "\">" + captchaField(a, paymentId) + "<button type=\"submit\">Saya Sudah Bayar</button></form>";
			}
		} else {
			send(ex, 404, "text/html; charset=utf-8", html("Tidak Ditemukan", "<p>Halaman tidak ditemukan.</p>"));
			return;
		}
		send(ex, 200, "text/html; charset=utf-8", html(title, body));
	}

	private String captchaField(Account a, String paymentId) throws JSONException {
		if (!shop.payments.get(paymentId).optBoolean("captcha")) return "";
		String id = shop.newCaptcha(a);
		return "<p><img src=\"data:image/png;base64," + Base64.getEncoder().encodeToString(Png.digits(shop.captchas.get(id))) + "\"><br>"
				+ "<input type=\"hidden\" name=\"captcha_id\" value=\"" + id + "\"><input name=\"captcha\" placeholder=\"Kode\"></p>";
	}

	private byte[] html(String title, String body) {
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:16px}th{text-align:left;padding-right:12px}"
				+ "</style></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	// Replies -----------------------------------------------------------------------------------

	private void json(HttpExchange ex, JSONObject reply, String base) throws IOException, JSONException {
		Object out = absolute(new JSONObject(reply.toString()), null, base);
		send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Turns the site paths ("/assets/...") of image fields into absolute URLs on this server. */
	private static Object absolute(Object o, String key, String base) throws JSONException {
		if (o instanceof JSONObject) {
			JSONObject j = (JSONObject) o;
			for (Iterator<String> it = j.keys(); it.hasNext(); ) {
				String k = it.next();
				j.put(k, absolute(j.get(k), k, base));
			}
		} else if (o instanceof JSONArray) {
			JSONArray a = (JSONArray) o;
			for (int i = 0; i < a.length(); i++) a.put(i, absolute(a.get(i), key, base));
		} else if (o instanceof String && URL_KEYS.contains(key) && ((String) o).startsWith("/")) {
			return base + o;
		}
		return o;
	}

	private static void redirect(HttpExchange ex, String location, String cookie) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", cookie);
		send(ex, 302, "text/plain", new byte[0]);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
