// Stand-in for the game platform server (config, accounts, payments, events, analysis, account pages): in memory, on 127.0.0.1.
package com.lornevio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlatformServer {
	public static class Account {
		public String id, name, password, key, sign;
		public int regType;
		public boolean banned, isNew = true;
		public long balance;
	}

	public static class Order {
		public String sn, userKey, item, channelOrderSN, status = "created";
	}

	private final HttpServer http;
	private int nextId = 10001;
	/** The game's config, served at /config/{GameId}.json */
	public final JSONObject config = new JSONObject();
	public final Map<String, Account> accounts = new ConcurrentHashMap<>();
	public final Map<String, Order> orders = new ConcurrentHashMap<>();
	public final Map<String, Long> prices = new ConcurrentHashMap<>();
	public final Map<String, JSONObject> events = new ConcurrentHashMap<>();
	public final Set<String> blockedIps = new HashSet<>();
	/** Analysis types and reports received, in order */
	public final List<String> analysis = new CopyOnWriteArrayList<>();
	public volatile int paymentMode = 99;
	public volatile byte[] tokenApp = new byte[2048];

	public PlatformServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
		try {
			config.put("APIURL", url());
			config.put("AppUserDomain", url() + "/user");
			config.put("TokenAppDownloadUrl", url() + "/tokenapp.apk");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized Account addAccount(String name, String password, int regType) {
		Account a = new Account();
		a.id = String.valueOf(nextId++);
		a.name = name;
		a.password = password;
		a.regType = regType;
		a.key = UUID.randomUUID().toString().replace("-", "");
		a.sign = UUID.randomUUID().toString().replace("-", "");
		accounts.put(a.key, a);
		return a;
	}

	public Account find(String name, int regType) {
		for (Account a : accounts.values()) {
			if (a.regType == regType && a.name.equals(name)) {
				return a;
			}
		}
		return null;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		p.putAll(parse(body.toString(StandardCharsets.UTF_8)));
		byte[] out;
		String type = "text/html; charset=utf-8";
		try {
			if (path.startsWith("/config/")) {
				out = config.toString().getBytes(StandardCharsets.UTF_8);
				type = "application/json";
			} else if (path.startsWith("/api/")) {
				out = api(path.substring(5), p, ex.getRemoteAddress().getAddress().getHostAddress()).toString()
						.getBytes(StandardCharsets.UTF_8);
				type = "application/json";
			} else if (path.startsWith("/user/")) {
				out = page(path.substring(6), ex.getRequestMethod().equals("POST"), p).getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/pay")) {
				out = payPage(p).getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/tokenapp.apk")) {
				out = tokenApp;
				type = "application/vnd.android.package-archive";
			} else {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> p = new HashMap<>();
		if (query == null || query.isEmpty()) {
			return p;
		}
		for (String kv : query.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	private static JSONObject answer(int code, String msg, Object data) throws JSONException {
		return new JSONObject().put("Code", code).put("Msg", msg).put("Data", data == null ? "" : data);
	}

	private static JSONObject login(Account a) throws JSONException {
		if (a.banned) {
			return answer(3, "Account banned", null);
		}
		JSONObject user = new JSONObject().put("UserId", a.id).put("UserSign", a.sign).put("UserKey", a.key)
				.put("IsNewUserTypeid", a.isNew ? a.regType : -1);
		a.isNew = false;
		return answer(0, "", user);
	}

	private Account loginOrCreate(String name, int regType) {
		synchronized (this) {
			Account a = find(name, regType);
			return a != null ? a : addAccount(name, "", regType);
		}
	}

	private synchronized Order newOrder(String userKey, String item) {
		Order o = new Order();
		o.sn = "GM" + System.currentTimeMillis() + (nextId++);
		o.userKey = userKey;
		o.item = item;
		orders.put(o.sn, o);
		return o;
	}

	private JSONObject api(String action, Map<String, String> p, String ip) throws JSONException {
		Account user = accounts.get(p.getOrDefault("UserKey", ""));
		switch (action) {
			case "Login": {
				Account a = find(p.getOrDefault("UserName", ""), 1003);
				if (a == null) {
					return answer(1, "Unknown account", null);
				}
				return a.password.equals(p.get("Password")) ? login(a) : answer(2, "Wrong password", null);
			}
			case "GuestLogin":
				return login(loginOrCreate(p.getOrDefault("UserName", ""), 1001));
			case "FBLogin":
				return login(loginOrCreate(p.getOrDefault("FBId", ""), 1));
			case "WXLogin":
				return login(loginOrCreate(p.getOrDefault("Code", ""), 1007));
			case "UserStatus":
				if (user == null) {
					return answer(1, "Unknown user", null);
				}
				return user.banned ? answer(3, "Account banned", null) : answer(0, "", "1");
			case "IPPermit":
				return blockedIps.contains(ip) ? answer(0, "", "blocked") : answer(1, "permitted", null);
			case "PaymentMode":
				return answer(0, "", paymentMode);
			case "CreateOrder":
				if (user == null) {
					return answer(1, "Unknown user", null);
				}
				return answer(0, "", newOrder(user.key, p.get("ItemCode")).sn);
			case "PayCallback": {
				Order o = orders.get(p.getOrDefault("OrderSN", ""));
				if (o == null) {
					return answer(4, "Unknown order", null);
				}
				synchronized (o) {
					if (!o.status.equals("created")) {
						return answer(5, "Order already settled", null);
					}
					o.status = "paid";
					o.channelOrderSN = p.get("ChannelOrderSN");
				}
				return answer(0, "", o.sn);
			}
			case "PaymentResult": {
				Order o = orders.get(p.getOrDefault("OrderSN", ""));
				analysis.add("PaymentResult:" + p.get("OrderSN"));
				return o == null ? answer(4, "Unknown order", null) : answer(0, "", o.status);
			}
			case "Balance":
				return user == null ? answer(1, "Unknown user", null) : answer(0, "", user.balance);
			case "BalancePay": {
				Long price = prices.get(p.getOrDefault("ItemCode", ""));
				if (user == null || price == null) {
					return answer(user == null ? 1 : 6, user == null ? "Unknown user" : "Unknown item", null);
				}
				synchronized (user) {
					if (user.balance < price) {
						return answer(7, "Insufficient balance", null);
					}
					user.balance -= price;
				}
				Order o = newOrder(user.key, p.get("ItemCode"));
				o.status = "paid";
				return answer(0, "", o.sn);
			}
			case "BalanceUnBrush":
				analysis.add("BalanceUnBrush");
				return answer(0, "", null);
			case "Event": {
				JSONObject e = events.get(p.getOrDefault("EventId", ""));
				return e == null ? answer(1, "No event", null) : answer(0, "", e);
			}
			case "Analysis":
				analysis.add(p.get("Type"));
				return answer(0, "", null);
			default:
				return answer(404, "Unknown action " + action, null);
		}
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static String form(String page, String fields, String hidden) {
		StringBuilder sb = new StringBuilder("<form method='post' action='").append(page).append("'>");
		for (String f : fields.split(",")) {
			if (!f.isEmpty()) {
				sb.append(f).append(" <input name='").append(f).append("'><br>");
			}
		}
		return sb.append("<input type='hidden' name='UserKey' value='").append(esc(hidden))
				.append("'><input type='submit'></form>").toString();
	}

	private static String html(String body) {
		return "<html><body>" + body + "</body></html>";
	}

	/** The account pages and their form posts */
	private String page(String page, boolean post, Map<String, String> p) {
		String key = p.getOrDefault("UserKey", "");
		Account user = accounts.get(key);
		String name = p.getOrDefault("UserName", "");
		String password = p.getOrDefault("Password", "");
		switch (page) {
			case "reg":
				if (!post) {
					return html(form("reg", "UserName,Password", key));
				}
				synchronized (this) {
					if (!name.matches("[^\\s]{6,32}") || !password.matches("[^\\s]{6,32}")) {
						return html("Name and password take 6-32 characters without spaces");
					}
					if (find(name, 1003) != null) {
						return html("This account exists already");
					}
					addAccount(name, password, 1003);
				}
				return html("<script>Android.RegisterDone('" + esc(name) + "','" + esc(password) + "');</script>");
			case "findpw":
				if (!post) {
					return html(form("findpw", "UserName", key));
				}
				Account a = find(name, 1003);
				if (a == null) {
					return html("Unknown account");
				}
				a.password = UUID.randomUUID().toString().substring(0, 8);
				return html("Your new password: " + a.password);
			case "ChangePW":
				if (!post) {
					return html(form("ChangePW", "OldPassword,NewPassword", key));
				}
				if (user == null || !user.password.equals(p.get("OldPassword"))) {
					return html("Wrong password");
				}
				user.password = p.getOrDefault("NewPassword", "");
				return html("<script>Android.AgainLogin('" + esc(user.name) + "','" + esc(user.password) + "');</script>");
			case "upgradeUser":
				if (!post) {
					return html(form("upgradeUser", "UserName,Password", key));
				}
				synchronized (this) {
					if (user == null || user.regType != 1001 || find(name, 1003) != null) {
						return html("This account cannot be upgraded");
					}
					user.name = name;
					user.password = password;
					user.regType = 1003;
				}
				return html("<script>Android.AgainLogin('" + esc(name) + "','" + esc(password) + "');</script>");
			default:
				return html((user == null ? "" : "ID " + user.id + " " + esc(user.name) + "<br>")
						+ "<a href='ChangePW?UserKey=" + key + "'>Change password</a><br>"
						+ "<a href='upgradeUser?UserKey=" + key + "'>Upgrade guest</a><br>"
						+ "<button onclick='Android.CloseView()'>Close</button>");
		}
	}

	/** The web pay page: balance and the payment ways */
	private String payPage(Map<String, String> p) {
		Account user = accounts.get(p.getOrDefault("UserKey", ""));
		String item = esc(p.get("ItemCode"));
		return html("Item " + item + (user == null ? "" : ", balance " + user.balance) + "<br>"
				+ "<button onclick=\"Android.OpenGooglePlay('" + item + "')\">Google Play</button>"
				+ "<button onclick=\"Android.OpenTokeAppPay('" + item + "')\">Token app</button>"
				+ "<button onclick=\"Android.ClosePay(1,'')\">Close</button>");
	}
}
