/*
 * A stand-in for the app's cloud servers, NOT the real service. It serves, on one loopback port,
 * what the app's placeholder hosts (*.example) would: accounts (register, captcha, SMS code,
 * login), the walkbox/netdisk XML protocol (see XmlInterface and Netdisk), the update check and
 * the stats, feedback and crash-report posts. The app reaches it through the JVM's HTTP proxy
 * setting (http.proxyHost/http.proxyPort), so requests come in proxy form
 * ("GET http://update.example/evc?... HTTP/1.1") and are routed on their path; host names in the
 * app stay as they are. Everything is kept in memory, stored file bytes in a temp folder.
 * Plain JDK only (com.sun.net.httpserver, javax.crypto, javax.imageio).
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class CloudStandIn {

	/** One request the stand-in kept: stats report (path "/"), feedback, crash report. */
	public static class Post {
		public final String method, host, path, query, body;

		Post(String method, String host, String path, String query, String body) {
			this.method = method;
			this.host = host;
			this.path = path;
			this.query = query;
			this.body = body;
		}

		/** A form field of the query or of a form body, decoded; null when absent. */
		public String param(String name) {
			String v = parseForm(query).get(name);
			return v != null ? v : parseForm(body).get(name);
		}

		@Override
		public String toString() {
			return method + " " + host + path + (query != null ? "?" + query : "") + " " + body;
		}
	}

	/** An account with its login state; the netdisk tree lives in Netdisk. */
	static class User {
		final long id;
		final String account; // email or phone number
		final String pwd; // md5(md5(password)) as the app sends it
		final String nick;
		final String xdriveId = randomHex(16); // account_resp cookie, sent back for downloads
		int failures; // wrong passwords in a row; a captcha is asked once it reaches the limit
		long usedBandwidth; // bytes downloaded

		User(long id, String account, String pwd, String nick) {
			this.id = id;
			this.account = account;
			this.pwd = pwd;
			this.nick = nick;
		}
	}

	static final SecureRandom RANDOM = new SecureRandom();
	/** Passwords the strength check refuses (the app sends only md5(md5(p)), so they are hashed). */
	private static final String[] COMMON_PASSWORDS = { "123456", "1234567", "12345678", "123456789",
			"111111", "000000", "666666", "888888", "654321", "123123", "abc123", "abcdef",
			"password", "qwerty", "iloveyou", "a123456", "11111111", "qwe123" };

	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	final XmlInterface mXml = new XmlInterface(this);
	final Netdisk mNetdisk;

	// accounts
	private final Map<Long, User> mUsers = new LinkedHashMap<Long, User>();
	private final Map<String, Long> mSessions = new HashMap<String, Long>(); // account sessionid
	private final Map<String, String> mCaptchas = new HashMap<String, String>(); // VERIFY_KEY -> code
	private final Map<String, String> mSmsCodes = new HashMap<String, String>(); // phone -> code
	private String mLastCaptchaCode;
	private long mNextUserId = 100001;
	private int mCaptchaAfterFailures = 3;
	long mTotalSpace = 10L << 30;
	long mTotalBandwidth = 5L << 30;
	volatile boolean mChunkedDownloads;

	// update check and reports
	private String mLatestVersion = "1.0";
	private int mUpdateType = 2;
	private final List<Post> mPosts = new ArrayList<Post>();

	private CloudStandIn(int port) throws IOException {
		mNetdisk = new Netdisk(this);
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	/** Starts on 127.0.0.1:port (0 = a free port). */
	public static CloudStandIn start(int port) {
		try {
			return new CloudStandIn(port);
		} catch (IOException e) {
			throw new IllegalStateException("cloud stand-in cannot listen on port " + port, e);
		}
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
		mNetdisk.deleteStore();
	}

	/** The version the update check offers, and its type (1 display, 2 recommend, 3 force). */
	public synchronized void setLatestVersion(String version, int type) {
		mLatestVersion = version;
		mUpdateType = type;
	}

	/** Space and monthly bandwidth each account has. */
	public synchronized void setQuota(long totalSpace, long totalBandwidth) {
		mTotalSpace = totalSpace;
		mTotalBandwidth = totalBandwidth;
	}

	/** Whether file downloads are sent chunked, with no Content-Length, as a streaming server does. */
	public void setChunkedDownloads(boolean chunked) {
		mChunkedDownloads = chunked;
	}

	/** Wrong passwords in a row after which the login check asks for a captcha (0 = always). */
	public synchronized void setCaptchaAfterFailures(int failures) {
		mCaptchaAfterFailures = failures;
	}

	/** Ends all walkbox sessions: the app's next XML request is answered with status 403. */
	public void expireSessions() {
		mXml.expireSessions();
	}

	/** Creates an account directly (as if registered); returns its user id. */
	public synchronized long addUser(String account, String password, String nick) {
		User u = new User(mNextUserId++, account, md5(md5(password)), nick);
		mUsers.put(u.id, u);
		return u.id;
	}

	/** The code last "texted" to this phone, or null. */
	public synchronized String getSmsCode(String phone) {
		return mSmsCodes.get(phone);
	}

	/** The text of the captcha image last drawn (what a user would read off it). */
	public synchronized String getLastCaptchaCode() {
		return mLastCaptchaCode;
	}

	/** The requests kept for a path: "/" (stats report), "/feedback", "/crash". */
	public synchronized List<Post> getPosts(String path) {
		List<Post> list = new ArrayList<Post>();
		for (Post p : mPosts) {
			if (p.path.equals(path)) {
				list.add(p);
			}
		}
		return list;
	}

	// ---- routing ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
			String query = uri.getRawQuery();
			String method = ex.getRequestMethod();
			byte[] body = readAll(ex.getRequestBody());
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			System.out.println("[cloud] " + method + " " + host + path);
			if (path.startsWith("/wireless_interface_")) {
				reply(ex, 200, "text/xml", mXml.handle(path.substring("/wireless_interface_".length()), body, cookie));
			} else if (path.equals("/register")) {
				Map<String, String> form = parseForm("GET".equals(method) ? query : utf8(body));
				reply(ex, 200, "application/json", utf8(register(form, cookieValue(cookie, "VERIFY_KEY"))));
			} else if (path.equals("/login")) {
				Map<String, String> form = parseForm("GET".equals(method) ? query : utf8(body));
				reply(ex, 200, "application/json", utf8(login(form, cookieValue(cookie, "VERIFY_KEY"))));
			} else if (path.equals("/verify")) {
				String key = randomHex(16);
				byte[] png = captcha(key);
				ex.getResponseHeaders().add("Set-Cookie", "VERIFY_KEY=" + key + "; path=/");
				reply(ex, 200, "image/png", png);
			} else if (path.equals("/evc")) {
				reply(ex, 200, "text/xml", utf8(updateCheck(parseForm(query))));
			} else if (path.startsWith("/package/")) {
				reply(ex, 200, "application/vnd.android.package-archive", updatePackage(path));
			} else if (mNetdisk.serves(path)) {
				mNetdisk.handleHttp(ex, path, query, method, body, cookie);
			} else if (path.equals("/") || path.equals("/feedback") || path.equals("/crash")) {
				synchronized (this) {
					mPosts.add(new Post(method, host, path, query, utf8(body)));
				}
				reply(ex, 200, "text/plain", utf8("ok"));
			} else {
				reply(ex, 404, "text/plain", utf8("not served by the cloud stand-in: " + host + path));
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", utf8(String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	// ---- accounts: api.accounts.example/register, /login, /verify ----

	private synchronized String register(Map<String, String> f, String verifyKey) {
		String m = f.get("m");
		String account = f.get("account");
		if ("checkBind".equals(m)) {
			if (account == null || account.isEmpty()) {
				return result(1003);
			}
			if (!validAccount(account)) {
				return result(1002);
			}
			return result(findUser(account) != null ? 1001 : 0);
		} else if ("checkPassword".equals(m)) {
			String psw = f.get("psw");
			if (psw == null || psw.isEmpty()) {
				return result(1);
			}
			return result(isCommonPassword(psw) ? 2001 : 0);
		} else if ("sendSms".equals(m)) {
			String to = f.get("to");
			if (to == null || to.isEmpty()) {
				return result(3003);
			}
			if (!to.matches("1\\d{10}")) {
				return result(3002);
			}
			String code = String.format("%06d", RANDOM.nextInt(1000000));
			mSmsCodes.put(to, code);
			System.out.println("[cloud] SMS to " + to + ": your registration code is " + code);
			return result(0);
		} else if ("new".equals(m)) {
			boolean byMail = "1".equals(f.get("type"));
			String psw = f.get("psw");
			String code = f.get("verifycode");
			if (account == null || account.isEmpty() || psw == null || psw.isEmpty() || code == null) {
				return result(4009);
			}
			if (!validAccount(account) || byMail != account.contains("@")) {
				return result(4001);
			}
			if (findUser(account) != null) {
				return result(4002);
			}
			if (isCommonPassword(psw) || parseInt(f.get("psw2"), 0) < 20) {
				return result(4003);
			}
			String nick = f.get("nickname");
			if (nick != null && (nick.length() > 20 || nick.matches(".*[<>&\"'].*"))) {
				return result(4005);
			}
			if (byMail) {
				String expected = verifyKey == null ? null : mCaptchas.remove(verifyKey);
				if (expected == null || !expected.equalsIgnoreCase(code)) {
					return result(4006);
				}
			} else {
				String expected = mSmsCodes.get(account);
				if (expected == null) {
					return result(4007);
				}
				if (!expected.equals(code)) {
					return result(4008);
				}
				mSmsCodes.remove(account);
			}
			User u = new User(mNextUserId++, account, psw, nick == null || nick.isEmpty() ? account : nick);
			mUsers.put(u.id, u);
			System.out.println("[cloud] registered " + account + " as " + u.id);
			return "{\"result\":0,\"usernewno\":\"" + u.id + "\"}";
		}
		return result(2);
	}

	private synchronized String login(Map<String, String> f, String verifyKey) {
		String account = f.get("account");
		User u = account == null ? null : findUser(account);
		if ("check".equals(f.get("m"))) {
			// No captcha needed: the server hands out a key and its code for the login to send.
			if (u != null && u.failures >= mCaptchaAfterFailures) {
				return "{\"result\":1}";
			}
			String key = randomHex(16);
			String code = randomCode();
			mCaptchas.put(key, code);
			return "{\"result\":0,\"verifykey\":\"" + key + "\",\"verifycode\":\"" + code + "\"}";
		}
		if (!"login".equals(f.get("m"))) {
			return "{\"rtn\":1001,\"data\":{\"blogresult\":\"1001\"}}";
		}
		String code = f.get("verifycode");
		String expected = verifyKey == null ? null : mCaptchas.remove(verifyKey);
		int err;
		if (expected == null || code == null || !expected.equalsIgnoreCase(code)) {
			err = 4;
		} else if (u == null) {
			err = 1;
		} else if (!u.pwd.equalsIgnoreCase(f.get("psw"))) {
			u.failures++;
			err = 2;
		} else {
			err = 0;
		}
		if (err != 0) {
			return "{\"rtn\":0,\"data\":{\"blogresult\":\"" + err + "\"}}";
		}
		u.failures = 0;
		String session = randomHex(16);
		mSessions.put(session, u.id);
		return "{\"rtn\":0,\"data\":{\"blogresult\":\"0\",\"userid\":\"" + u.id + "\",\"usrname\":\""
				+ urlEncode(u.account) + "\",\"usernick\":\"" + json(u.nick) + "\",\"sessionid\":\"" + session
				+ "\",\"jumpkey\":\"" + randomHex(8) + "\",\"usernewno\":\"" + u.id + "\"}}";
	}

	/** Draws the captcha of a new key as a small PNG. */
	private byte[] captcha(String key) throws IOException {
		String code = randomCode();
		synchronized (this) {
			mCaptchas.put(key, code);
			mLastCaptchaCode = code;
		}
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xF0F0E0));
		g.fillRect(0, 0, 80, 30);
		g.setColor(new Color(0xB0B0B0));
		for (int i = 0; i < 6; i++) {
			g.drawLine(RANDOM.nextInt(80), RANDOM.nextInt(30), RANDOM.nextInt(80), RANDOM.nextInt(30));
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		for (int i = 0; i < code.length(); i++) {
			g.setColor(new Color(RANDOM.nextInt(120), RANDOM.nextInt(120), RANDOM.nextInt(120)));
			g.drawString(String.valueOf(code.charAt(i)), 6 + i * 18, 22 + RANDOM.nextInt(5) - 2);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The account of a login name: email, phone, or user number. */
	synchronized User findUser(String name) {
		for (User u : mUsers.values()) {
			if (u.account.equalsIgnoreCase(name) || String.valueOf(u.id).equals(name)) {
				return u;
			}
		}
		return null;
	}

	synchronized User userOfSession(String accountSession) {
		Long id = accountSession == null ? null : mSessions.get(accountSession);
		return id == null ? null : mUsers.get(id);
	}

	synchronized User userById(String id) {
		try {
			return mUsers.get(Long.parseLong(id));
		} catch (Exception e) {
			return null;
		}
	}

	synchronized List<String> accountSessions() {
		return new ArrayList<String>(mSessions.keySet());
	}

	synchronized User userOfXDriveId(String xdriveId) {
		for (User u : mUsers.values()) {
			if (u.xdriveId.equals(xdriveId)) {
				return u;
			}
		}
		return null;
	}

	private static boolean validAccount(String a) {
		return a.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+") || a.matches("1\\d{10}");
	}

	private static boolean isCommonPassword(String md5md5) {
		for (String p : COMMON_PASSWORDS) {
			if (md5(md5(p)).equalsIgnoreCase(md5md5)) {
				return true;
			}
		}
		return false;
	}

	private static String result(int code) {
		return "{\"result\":" + code + "}";
	}

	/** Four letters and digits, without the look-alikes 0/O and 1/I. */
	private static String randomCode() {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}

	// ---- update.example/evc and the package it points at ----

	private synchronized String updateCheck(Map<String, String> q) {
		String ver = q.get("ver") == null ? "" : q.get("ver");
		boolean newer = compareVersions(mLatestVersion, ver) > 0;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><version_control>");
		sb.append("<latest_version>").append(xml(mLatestVersion)).append("</latest_version>");
		sb.append("<this_version>").append(xml(ver)).append("</this_version>");
		sb.append("<value>").append(newer ? mUpdateType : 0).append("</value>");
		sb.append("<data></data>");
		sb.append("<latest_url>").append(newer ? "http://update.example/package/fastpass-" + xml(mLatestVersion) + ".apk" : "")
				.append("</latest_url>");
		sb.append("<message>").append(newer ? "Version " + xml(mLatestVersion) + " is available" : "No update").append("</message>");
		sb.append("<introduction>").append(newer ? "FastPass " + xml(mLatestVersion) : "").append("</introduction>");
		sb.append("<description>").append(newer ? "Update from " + xml(ver) + " to " + xml(mLatestVersion) : "").append("</description>");
		return sb.append("</version_control>").toString();
	}

	/** A small zip (an apk is a zip) naming the version it stands for. */
	private static byte[] updatePackage(String path) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("VERSION.txt"));
		zip.write(("stand-in package " + path.substring(path.lastIndexOf('/') + 1) + "\n").getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = parseInt(i < x.length ? x[i] : "0", 0) - parseInt(i < y.length ? y[i] : "0", 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	// ---- helpers shared by the other files ----

	static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** Form or query fields; values are URL-decoded where they decode, else taken raw. */
	static Map<String, String> parseForm(String s) {
		Map<String, String> map = new HashMap<String, String>();
		if (s == null) {
			return map;
		}
		for (String pair : s.trim().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), urlDecode(pair.substring(eq + 1)));
			}
		}
		return map;
	}

	static String cookieValue(String cookie, String name) {
		if (cookie == null) {
			return null;
		}
		for (String part : cookie.split(";")) {
			part = part.trim();
			if (part.startsWith(name + "=")) {
				return part.substring(name.length() + 1);
			}
		}
		return null;
	}

	static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static String urlEncode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String md5(String s) {
		return hex(md5Bytes(s));
	}

	static byte[] md5Bytes(String s) {
		try {
			return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return hex(b);
	}

	static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static String utf8(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String json(String s) {
		return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
