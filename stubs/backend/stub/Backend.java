/*
 * Stand-in for Ticketka's backend servers, which can't be had here: one small HTTP program that
 * answers every URL the app calls, computing each answer from the records in backend.data and
 * from the request. It listens on 127.0.0.1:80, and with TLS on 127.0.0.1:443 for the nomination
 * form and the account, ticket and banner requests. stubs/hosts points the app's host names at it. The banner endpoints stand in for an ad
 * service and answer from the data file too.
 *
 * Alone: java stubs/backend/stub/Backend.java stubs/backend/backend.data [keystore.jks]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

	private static final int PAGE = 20;

	private final Path dataFile;
	private final List<String[]> records = new ArrayList<>();
	private HttpServer http;
	private HttpsServer https;

	public Backend(Path dataFile) throws IOException {
		this.dataFile = dataFile;
		reload();
	}

	public static void main(String[] args) throws Exception {
		Backend backend = new Backend(Path.of(args.length > 0 ? args[0] : "stubs/backend/backend.data"));
		backend.start(80, 443, args.length > 1 ? Path.of(args[1]) : null, "changeit");
		System.out.println("Backend stand-in listening on 127.0.0.1:80" + (args.length > 1 ? " and :443" : ""));
	}

	/** Reads the data file again, forgetting what requests have changed. */
	public synchronized void reload() throws IOException {
		records.clear();
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) records.add(line.split("\\|", -1));
		}
	}

	public void start(int httpPort, int httpsPort, Path keyStore, String password) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
		http.createContext("/", this::handle);
		http.start();
		if (keyStore != null) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keyStore.toFile())) {
				ks.load(in, password.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", this::handle);
			https.start();
		}
	}

	public void stop() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
	}

	// ---- records ----

	private List<String[]> all(String kind) {
		List<String[]> out = new ArrayList<>();
		for (String[] r : records) if (r[0].equals(kind)) out.add(r);
		return out;
	}

	private String[] find(String kind, int field, String value) {
		for (String[] r : records) if (r[0].equals(kind) && r[field].equals(value)) return r;
		return null;
	}

	private String setting(String name) {
		String[] s = find("setting", 1, name);
		return s == null ? "" : s[2];
	}

	/** The stand-in's clock: setting "today", or the system property backend.today, else the real date. */
	private LocalDate today() {
		String fixed = System.getProperty("backend.today", setting("today"));
		return fixed.isEmpty() ? LocalDate.now() : LocalDate.parse(fixed);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = query(ex.getRequestURI().getRawQuery());
			if (ex.getRequestMethod().equals("POST")) p.putAll(form(ex));
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			Object answer;
			synchronized (this) {
				answer = answer(name, p);
			}
			if (answer == null) {
				send(ex, 400, "text/plain", "chybný požadavek".getBytes(StandardCharsets.UTF_8));
			} else if (answer instanceof byte[]) {
				send(ex, 200, "image/png", (byte[]) answer);
			} else {
				String body = (String) answer;
				String type = body.startsWith("<") ? "text/xml; charset=utf-8" : body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8";
				send(ex, 200, type, body.getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> p = new HashMap<>();
		if (raw == null) return p;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	/** The fields of a multipart/form-data body (the app's MultipartEntity, whose parts are UTF-8 with no charset named), or of a url-encoded one. */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (!type.contains("boundary=")) return query(body);
		Map<String, String> p = new HashMap<>();
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			int nameAt = part.indexOf("name=\"");
			if (split < 0 || nameAt < 0 || nameAt > split) continue;
			String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
			String value = part.substring(split + 4);
			if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
			p.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return p;
	}

	// ---- the endpoints ----

	private Object answer(String name, Map<String, String> p) throws IOException {
		switch (name) {
		case "registrace_mobile.php": return registrace(p);
		case "vrat_profil.php": return profil(p);
		case "odsouhlasene_podminky.php": return podminky(p);
		case "smazani_profilu.php": return smazani(p);
		case "vrat_poradi_android.php": return poradi(p);
		case "pravidla.php": return "<rss><channel><text><![CDATA[" + setting0("pravidla") + "]]></text></channel></rss>";
		case "rss_android.php": return novinky();
		case "obrazek.php":
		case "grafika.php": return png(Integer.parseInt(p.get("barva"), 16));
		case "vrat_banner_android.php": return banner("banner", p);
		case "vrat_banner_notifikace_android.php": return banner("notifikace", p);
		case "provozovny_ticketka.php": return provozovny(p, "1", false);
		case "provozovny_product.php": return provozovny(p, p.get("product"), false);
		case "provozovny_food.php": return provozovny(p, null, true);
		case "product_list.php": return produkty();
		case "vrat_hodnoceni_provozovny_seznam.php": return hodnoceniSeznam(p);
		case "addHodnoceni.php": return pridatHodnoceni(p);
		case "vrat_ticketku.php": return vratTicketku(p);
		case "ulozeni_ticketky.php": return ulozeniTicketky(p);
		case "vrat_hodnoceni.php": return vratHodnoceni(p);
		case "ticketka_typ.php": return typ(p);
		case "nahraj.php": return nominace(p);
		case "xml": return geocode(p);
		default: return null;
		}
	}

	private String setting0(String kind) {
		List<String[]> r = all(kind);
		return r.isEmpty() ? "" : r.get(0)[1];
	}

	private static String rss(List<Map<String, Object>> items) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss><channel>");
		for (Map<String, Object> item : items) {
			sb.append("<item>");
			for (Map.Entry<String, Object> f : item.entrySet()) {
				sb.append('<').append(f.getKey()).append("><![CDATA[").append(f.getValue()).append("]]></").append(f.getKey()).append('>');
			}
			sb.append("</item>");
		}
		return sb.append("</channel></rss>").toString();
	}

	private static Map<String, Object> item(Object... kv) {
		Map<String, Object> m = new java.util.LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String sha1(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String required(Map<String, String> p, String key) {
		String v = p.get(key);
		if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing " + key);
		return v;
	}

	/** user|id|email|sha1|login|jmeno|odsouhlasenePodminky|updated|blocked */
	private String[] user(String email, String hash) {
		String[] u = find("user", 2, email);
		return u != null && u[3].equals(hash) ? u : null;
	}

	private String registrace(Map<String, String> p) {
		String email = required(p, "email");
		String hash = required(p, "heslo");
		if (!sha1(required(p, "kontrola")).equals(hash)) return rss(List.of(item("stav", "KO 2")));
		String[] u = find("user", 2, email);
		if (u == null) {
			int id = 1;
			for (String[] r : all("user")) id = Math.max(id, Integer.parseInt(r[1]) + 1);
			String login = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
			records.add(new String[] { "user", "" + id, email, hash, login, login, "0", "" + (System.currentTimeMillis() / 1000), "" });
			return rss(List.of(item("stav", "OK 1 " + id)));
		}
		if (!u[3].equals(hash)) return rss(List.of(item("stav", "KO 1")));
		if (!u[8].isEmpty()) {
			String[] why = u[8].split(":", 2);
			return rss(List.of(item("stav", "KO 3", "nazev", why[0], "nazev_popis", why[1])));
		}
		return rss(List.of(item("stav", "OK 0")));
	}

	private int ticketCount(String userId, String type, boolean thisMonth) {
		int n = 0;
		LocalDate today = today();
		for (String[] t : all("ticket")) {
			if (!t[1].equals(userId)) continue;
			LocalDate d = LocalDate.parse(t[3]);
			if (thisMonth && (d.getMonthValue() != today.getMonthValue() || d.getYear() != today.getYear())) continue;
			int typ = Integer.parseInt(t[4]);
			if (type.equals("gold") && typ != 1) continue;
			if (type.equals("classic") && typ != 0) continue;
			if (type.equals("special") && typ <= 1) continue;
			n++;
		}
		return n;
	}

	private String profil(Map<String, String> p) {
		String[] u = user(required(p, "email"), required(p, "heslo"));
		if (u == null) return rss(List.of());
		return rss(List.of(item("id", u[1], "login", u[4], "email", u[2], "jmeno", u[5],
				"zlatych", ticketCount(u[1], "gold", false), "zlatychMesicne", ticketCount(u[1], "gold", true),
				"normalnich", ticketCount(u[1], "classic", false), "normalnichMesicne", ticketCount(u[1], "classic", true),
				"mesic", today().getMonthValue(), "ziskaneObedy", 0, "specialnich", ticketCount(u[1], "special", false),
				"updated", u[7], "odsouhlasenePodminky", u[6])));
	}

	private String podminky(Map<String, String> p) {
		String[] u = user(required(p, "email"), required(p, "heslo"));
		if (u == null) return "KO";
		u[6] = "1";
		u[7] = "" + System.currentTimeMillis() / 1000;
		return "OK";
	}

	private String smazani(Map<String, String> p) {
		String[] u = find("user", 1, required(p, "id"));
		if (u == null || !u[3].equals(required(p, "heslo"))) return "KO";
		records.remove(u);
		return "OK";
	}

	private String poradi(Map<String, String> p) {
		String id = required(p, "uzivatel");
		if (find("user", 1, id) == null) return rss(List.of());
		int classic = ticketCount(id, "classic", true), gold = ticketCount(id, "gold", true);
		// the user's place among all users by this month's tickets, as the share of users behind
		List<String[]> users = all("user");
		int mine = classic + gold, behind = 0;
		for (String[] u : users) if (ticketCount(u[1], "classic", true) + ticketCount(u[1], "gold", true) < mine) behind++;
		double umisteni = users.size() > 1 ? (double) behind / (users.size() - 1) : 1.0;
		StringBuilder html = new StringBuilder("<table>");
		for (String[] t : all("ticket")) {
			if (!t[1].equals(id)) continue;
			String[] v = find("venue", 1, t[2]);
			html.append("<tr><td>").append(t[3]).append("</td><td>").append(v == null ? t[2] : v[2]).append("</td><td>")
					.append(t[4].equals("1") ? "GOLD" : t[4].equals("0") ? "CLASSIC" : "SPECIAL").append("</td></tr>");
		}
		html.append("</table>");
		return rss(List.of(item("html_statistiky", html, "mesic", today().getMonthValue(), "classic", classic, "gold", gold,
				"vyhrava", umisteni >= 0.5 ? 1 : 0, "umisteni", umisteni)));
	}

	private String novinky() {
		StringBuilder sb = new StringBuilder("{\"data\":[");
		String sep = "";
		for (String[] n : all("news")) {
			sb.append(sep).append("{\"title\":").append(json(n[1])).append(",\"Date\":").append(json(n[2])).append(",\"perex\":").append(json(n[3]))
					.append(",\"description\":").append(json(n[4])).append(",\"image\":").append(json(n[5])).append(",\"image_thumb\":").append(json(n[6])).append('}');
			sep = ",";
		}
		return sb.append("]}").toString();
	}

	private static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** A solid square PNG of the given colour. */
	private static byte[] png(int rgb) throws IOException {
		int size = 16;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				raw.write(rgb >> 16 & 255);
				raw.write(rgb >> 8 & 255);
				raw.write(rgb & 255);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		byte[] buf = new byte[4096];
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** banner|kind|nazev|text|lat|lng|radius km: the first one of that kind around the device. */
	private String banner(String kind, Map<String, String> p) {
		required(p, "zarizeni");
		double lat = Double.parseDouble(required(p, "lat")), lng = Double.parseDouble(required(p, "lng"));
		for (String[] b : all("banner")) {
			if (b[1].equals(kind) && distance(lat, lng, Double.parseDouble(b[4]), Double.parseDouble(b[5])) <= Double.parseDouble(b[6]) * 1000) {
				return rss(List.of(item("stav", "OK", "nazev", b[2], "text", b[3])));
			}
		}
		return rss(List.of(item("stav", "KO")));
	}

	/** venue|id|nazev|upresneni|ulice|mesto|psc|tel|www|lat|lng|type|food|products: nearest first, a page of 20 after the count record. */
	private String provozovny(Map<String, String> p, String product, boolean food) {
		double lat = Double.parseDouble(required(p, "lat")), lng = Double.parseDouble(required(p, "lng"));
		int stranka = Integer.parseInt(p.getOrDefault("stranka", "0"));
		if (product != null && product.isEmpty()) throw new IllegalArgumentException("missing product");
		List<String[]> found = new ArrayList<>();
		for (String[] v : all("venue")) {
			if (food && !v[12].equals("1")) continue;
			if (product != null && !Arrays.asList(v[13].split(",")).contains(product)) continue;
			found.add(v);
		}
		found.sort(Comparator.comparingDouble(v -> distance(lat, lng, Double.parseDouble(v[9]), Double.parseDouble(v[10]))));
		List<Map<String, Object>> items = new ArrayList<>();
		items.add(item("celkem", found.size()));
		for (String[] v : found.subList(Math.min(stranka * PAGE, found.size()), Math.min((stranka + 1) * PAGE, found.size()))) {
			items.add(item("id", v[1], "nazev", v[2], "upresneni", v[3], "ulice", v[4], "mesto", v[5], "psc", v[6], "tel", v[7], "www", v[8],
					"lat", v[9], "lng", v[10], "distance", Math.round(distance(lat, lng, Double.parseDouble(v[9]), Double.parseDouble(v[10])))));
		}
		return rss(items);
	}

	private String produkty() {
		List<Map<String, Object>> items = new ArrayList<>();
		for (String[] r : all("product")) items.add(item("idproduktu", r[1], "nazevproduktu", r[2]));
		return rss(items);
	}

	/** rating|venue|user|username|datum|hodnoceni|text: the average first, then the newest ratings. */
	private String hodnoceniSeznam(Map<String, String> p) {
		String venue = required(p, "provozovna");
		List<String[]> ratings = new ArrayList<>();
		for (String[] r : all("rating")) if (r[1].equals(venue)) ratings.add(r);
		ratings.sort(Comparator.comparingLong((String[] r) -> Long.parseLong(r[4])).reversed());
		double sum = 0;
		for (String[] r : ratings) sum += Integer.parseInt(r[5]);
		List<Map<String, Object>> items = new ArrayList<>();
		items.add(item("hodnoceni", ratings.isEmpty() ? 0 : Math.round(sum / ratings.size())));
		for (String[] r : ratings) items.add(item("username", r[3], "datum", r[4], "text", r[6], "hodnoceni", r[5]));
		return rss(items);
	}

	private String pridatHodnoceni(Map<String, String> p) {
		String venue = required(p, "provozovna_id"), userId = required(p, "user_id");
		int stars = Integer.parseInt(required(p, "hodnoceni"));
		if (stars < 0 || stars > 5 || find("venue", 1, venue) == null) return "ko";
		for (String[] r : all("rating")) if (r[1].equals(venue) && r[2].equals(userId)) records.remove(r);
		records.add(new String[] { "rating", venue, userId, p.getOrDefault("user_name", ""), "" + System.currentTimeMillis() / 1000, "" + stars, p.getOrDefault("text", "") });
		return "ok";
	}

	private String[] ticketToday(String userId) {
		for (String[] t : all("ticket")) if (t[1].equals(userId) && t[3].equals(today().toString())) return t;
		return null;
	}

	private String vratTicketku(Map<String, String> p) {
		String userId = required(p, "uzivatel");
		String[] venue = find("venue", 1, required(p, "provozovna"));
		if (venue == null) return null;
		return rss(List.of(item("stav", ticketToday(userId) != null ? "OK" : "KO", "ticketka", venue[11])));
	}

	private String ulozeniTicketky(Map<String, String> p) {
		String[] u = find("user", 1, required(p, "id"));
		String[] venue = find("venue", 1, required(p, "provozovna"));
		String type = required(p, "ticketka");
		if (venue == null) return null;
		if (u == null || !u[3].equals(p.get("heslo"))) return rss(List.of(item("stav", "KO 1")));
		if (!u[8].isEmpty()) {
			String[] why = u[8].split(":", 2);
			return rss(List.of(item("stav", "KO 4", "nazev", why[0], "nazev_popis", why[1])));
		}
		if (ticketToday(u[1]) != null) return rss(List.of(item("stav", "KO 2")));
		DayOfWeek day = today().getDayOfWeek();
		if (day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY) return rss(List.of(item("stav", "KO 3")));
		records.add(new String[] { "ticket", u[1], venue[1], today().toString(), type });
		u[7] = "" + System.currentTimeMillis() / 1000;
		int winEvery = Integer.parseInt(setting("winEvery"));
		return rss(List.of(item("stav", "OK", "vyhra", all("ticket").size() % winEvery == 0 ? 1 : 0)));
	}

	private String vratHodnoceni(Map<String, String> p) {
		String userId = required(p, "uzivatel"), venue = required(p, "provozovna");
		for (String[] r : all("rating")) {
			if (r[1].equals(venue) && r[2].equals(userId)) return rss(List.of(item("stav", "OK", "hodnoceni", r[5], "cas", r[4])));
		}
		return rss(List.of(item("stav", "KO")));
	}

	/** type|cislo|nazev|description|grafika|parent|zisk|cvrtypad; an unknown type has an empty description. */
	private String typ(Map<String, String> p) {
		String[] t = find("type", 1, required(p, "t"));
		if (t == null) return "{\"data\":[{\"description\":\"\"}]}";
		return "{\"data\":[{\"description\":" + json(t[3]) + ",\"cislo\":" + json(t[1]) + ",\"nazev\":" + json(t[2]) + ",\"grafika\":" + json(t[4])
				+ ",\"parent\":" + json(t[5]) + ",\"zisk\":" + json(t[6]) + ",\"cvrtypad\":" + json(t[7]) + "}]}";
	}

	/** A FOOD nomination: "OK", or "x@" and what is wrong. */
	private String nominace(Map<String, String> p) {
		if (!"1".equals(p.get("formular"))) return "x@Neplatný formulář.";
		for (String key : new String[] { "jmeno", "prijmeni", "email", "id_restaurace" }) {
			if (p.getOrDefault(key, "").isBlank()) return "x@Vyplňte prosím všechny povinné údaje.";
		}
		if (!p.get("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "x@Zadaný email není platný.";
		if (!"1".equals(p.get("souhlas"))) return "x@Je nutné souhlasit s pravidly nominace.";
		String[] venue = find("venue", 1, p.get("id_restaurace"));
		if (venue == null) return "x@Restaurace nebyla nalezena.";
		for (String[] n : all("nomination")) {
			if (n[1].equals(p.get("email")) && n[2].equals(venue[1])) return "x@Tuto restauraci jste již nominovali.";
		}
		records.add(new String[] { "nomination", p.get("email"), venue[1] });
		return "OK";
	}

	private static String plain(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().trim();
	}

	/** place|locality|sublocality|area1|area2|postal|lat|lng whose name holds the address text. */
	private String geocode(Map<String, String> p) {
		String address = required(p, "address");
		int cut = address.toLowerCase().indexOf(", czech republic");
		String text = plain(cut >= 0 ? address.substring(0, cut) : address);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>");
		StringBuilder results = new StringBuilder();
		for (String[] pl : all("place")) {
			if (text.isEmpty() || !plain(pl[1] + " " + pl[2]).contains(text) && !plain(pl[2] + " " + pl[1]).contains(text)) continue;
			results.append("<result>");
			String[] types = { "locality", "sublocality", "administrative_area_level_1", "administrative_area_level_2", "postal_code" };
			for (int i = 0; i < types.length; i++) {
				// Each component here carries only long_name and a single type, and no result has
				// a formatted_address, unlike the Google Geocoding API's XML answer, which also
				// gives short_name and formatted_address.
				if (!pl[i + 1].isEmpty()) results.append("<address_component><long_name>").append(pl[i + 1]).append("</long_name><type>").append(types[i]).append("</type></address_component>");
			}
			results.append("<geometry><location><lat>").append(pl[6]).append("</lat><lng>").append(pl[7]).append("</lng></location></geometry></result>");
		}
		sb.append("<status>").append(results.length() > 0 ? "OK" : "ZERO_RESULTS").append("</status>").append(results);
		return sb.append("</GeocodeResponse>").toString();
	}
}
