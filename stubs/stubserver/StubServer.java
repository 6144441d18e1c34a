/*
 * Stand-in for the app's own servers, which can't be had: FeedServ, MiniMutoServ, MiniServ,
 * MiniMessageServ and Serv, as one HTTP server on 127.0.0.1:20009 (stubs/hosts points the app's
 * host names here). It keeps its state in memory (users, messages, uploads, the feeds it knows and
 * their media) and serves the files under its folder (default stubs/www): feeds, media, images.
 * Every reply is line based; a first line "!text" is an error the app shows.
 *
 * Start: java -Djdk.net.hosts.file=stubs/hosts -cp target/classes stubserver.StubServer [folder]
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {
	static final String MEDIA_HOST = "http://www.media.example:20009";
	static final int PAGE = 5;

	/** One searchable media file: an enclosure of a known feed, or an upload. */
	static final class Item {
		final String title, url, mime, source;
		final int size;

		Item(String title, String url, String mime, int size, String source) {
			this.title = title;
			this.url = url;
			this.mime = mime;
			this.size = size;
			this.source = source;
		}
	}

	final File dir;
	/** The state of the server started last, which the tests read. */
	public static StubServer last;
	public final Map<String, String[]> users = new LinkedHashMap<>();
	final Map<String, List<String>> inbox = new LinkedHashMap<>();
	final Map<String, String> feeds = new LinkedHashMap<>();
	final List<Item> items = new ArrayList<>();
	final Map<String, String> tokens = new LinkedHashMap<>();
	final Map<String, byte[]> uploads = new java.util.concurrent.ConcurrentHashMap<>();
	final Map<String, String> uploadTypes = new java.util.concurrent.ConcurrentHashMap<>();
	final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
	long clock = System.currentTimeMillis();

	StubServer(File dir) throws IOException {
		this.dir = dir;
		File[] files = new File(dir, "feeds").listFiles();
		if (files != null) {
			java.util.Arrays.sort(files);
			for (File f : files) {
				learnFeed("http://www.feedhub.example:20009/feeds/" + f.getName(), read(Files.newInputStream(f.toPath())));
			}
		}
	}

	public static HttpServer start(int port, File dir) throws IOException {
		final StubServer state = new StubServer(dir);
		last = state;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			try {
				state.handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				state.reply(ex, 500, "text/plain", ("!" + e + "\n.\n").getBytes("UTF-8"));
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(20009, new File(args.length > 0 ? args[0] : "stubs/www"));
		System.out.println("stub server on 127.0.0.1:20009");
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		byte[] body = read(ex.getRequestBody());
		String type = q.getOrDefault("type", "");
		if (path.equals("/servlet/MiniMutoServ") && type.equals("poststuff")) {
			text(ex, postStuff(new DataInputStream(new java.io.ByteArrayInputStream(body))));
			return;
		}
		q.putAll(params(new String(body, "UTF-8")));
		if (path.equals("/servlet/FeedServ") && type.equals("addclientpod")) {
			text(ex, addFeed(q.getOrDefault("podurl", "")));
		} else if (path.startsWith("/servlet/") || path.startsWith("/pad/")) {
			String reply;
			synchronized (this) {
				reply = servlet(path, type, q);
			}
			text(ex, reply);
		} else if (uploads.containsKey(path)) {
			reply(ex, 200, uploadTypes.get(path), uploads.get(path));
		} else {
			File f = new File(dir, path);
			if (path.contains("..") || !f.isFile()) {
				reply(ex, 404, "text/plain", "Not found".getBytes());
			} else {
				reply(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
			}
		}
	}

	String servlet(String path, String type, Map<String, String> q) {
		if (path.equals("/servlet/MiniServ") && type.equals("register")) {
			return register(q);
		} else if (path.equals("/servlet/FeedServ") && type.equals("searchfeeds")) {
			return searchFeeds(q.getOrDefault("q", ""), number(q.get("p")));
		} else if (path.equals("/servlet/MiniMutoServ") && type.equals("s")) {
			return search(q);
		} else if (path.equals("/servlet/MiniMutoServ") && type.equals("gettoken")) {
			String token = Long.toString(++clock, 36);
			tokens.put(token, q.get("size"));
			return token + "\n.\n";
		} else if (path.equals("/servlet/MiniMessageServ") && type.equals("getmessages")) {
			return getMessages(q);
		} else if (path.equals("/servlet/Serv") && type.equals("sendtousers")) {
			return sendToUsers(q);
		} else if (path.startsWith("/pad/")) {
			return pad(path.substring(5));
		}
		return "!Unknown request " + path + " " + type + "\n.\n";
	}

	String register(Map<String, String> q) {
		String user = q.getOrDefault("usr", "").trim();
		if (user.length() < 3 || user.indexOf(',') != -1 || user.indexOf(' ') != -1) {
			return "!Please choose a user name of at least 3 letters, without spaces or commas";
		}
		if (users.containsKey(user)) {
			return "!The user name " + user + " is taken, please choose another";
		}
		if (q.getOrDefault("pwd", "").length() < 3) {
			return "!Please choose a password of at least 3 characters";
		}
		users.put(user, new String[] { q.get("pwd"), q.get("ph"), q.get("em") });
		inbox.put(user, new ArrayList<>());
		devices.put(user, q);
		return "Welcome to Mutoview, " + user;
	}

	String searchFeeds(String query, int page) {
		List<String> rows = new ArrayList<>();
		for (Map.Entry<String, String> f : feeds.entrySet()) {
			if (f.getValue().toLowerCase().contains(query.toLowerCase())) {
				rows.add(f.getValue() + "\036" + f.getKey());
			}
		}
		// the app asks for page 1 first
		List<String> shown = page(rows, Math.max(0, page - 1));
		StringBuilder b = new StringBuilder("Feeds:" + query + "\n");
		for (String row : shown) {
			b.append(row).append('\n');
		}
		File[] ads = new File(dir, "ads").listFiles();
		if (ads != null && ads.length > 0 && !shown.isEmpty()) {
			File ad = ads[page % ads.length];
			b.append("iADVERTi\0" + title(ad.getName()) + "\1" + MEDIA_HOST + "/ads/" + ad.getName() + "\n");
		}
		return b.append(".\n").toString();
	}

	/** Fetches the URL; a feed is learnt and answered "url title", anything else refused. */
	String addFeed(String url) {
		String xml;
		try {
			xml = new String(read(new URL(url).openStream()), "UTF-8");
		} catch (Exception e) {
			return "!Could not fetch " + url + " (" + e.getMessage() + ")";
		}
		if (!(xml.contains("<rss") || xml.contains("<feed")) || !xml.contains("<title")) {
			return "!" + url + " is not an RSS or Atom feed";
		}
		synchronized (this) {
			return url + " " + learnFeed(url, xml.getBytes());
		}
	}

	String learnFeed(String url, byte[] data) {
		String xml = new String(data, java.nio.charset.StandardCharsets.UTF_8);
		String title = tag(xml, "title");
		feeds.put(url, title);
		for (Item i : new ArrayList<>(items)) {
			if (i.source.equals(url)) {
				items.remove(i);
			}
		}
		Matcher m = Pattern.compile("<(item|entry)[\\s>].*?</(item|entry)>", Pattern.DOTALL).matcher(xml);
		while (m.find()) {
			String entry = m.group();
			Matcher enc = Pattern.compile("<(enclosure|link)[^>]*>").matcher(entry);
			while (enc.find()) {
				String t = enc.group();
				if (t.startsWith("<link") && !t.contains("\"enclosure\"")) {
					continue;
				}
				String href = attribute(t, t.startsWith("<link") ? "href" : "url");
				int size = number(attribute(t, "length"));
				items.add(new Item(tag(entry, "title"), href, attribute(t, "type"), size, url));
			}
		}
		return title;
	}

	String search(Map<String, String> q) {
		if (q.containsKey("cali")) {
			devices.put(q.getOrDefault("tie", ""), q);
		}
		String query = q.getOrDefault("q", "").trim().toLowerCase();
		String type = q.getOrDefault("mediatype", "ALL");
		if (query.length() == 0) {
			return "!Please enter something to search for\n.\n";
		}
		List<String> rows = new ArrayList<>();
		for (Item i : items) {
			if (i.title.toLowerCase().contains(query)
					&& (type.equalsIgnoreCase("ALL") || i.mime.equals(type) || i.mime.startsWith(type + "/"))) {
				String ext = i.url.substring(i.url.lastIndexOf('.') + 1);
				rows.add(i.title + " - " + ext + "\0" + i.url + "\1" + (i.size + 1023) / 1024 + "\2" + i.source + "\3"
						+ i.mime);
			}
		}
		StringBuilder b = new StringBuilder(type + ":" + q.get("q") + "\n");
		List<String> page = page(rows, number(q.get("p")));
		for (String row : page) {
			b.append(row).append('\n');
		}
		File[] ads = new File(dir, "ads").listFiles();
		if (ads != null && ads.length > 0 && !page.isEmpty()) {
			File ad = ads[number(q.get("p")) % ads.length];
			b.append("iADVERTi\0" + title(ad.getName()) + "\1" + MEDIA_HOST + "/ads/" + ad.getName() + "\n");
		}
		return b.append(".\n").toString();
	}

	/** Body: UTF form fields, int kind (0 audio, 1 video, 2 image), int length, the bytes. */
	synchronized String postStuff(DataInputStream in) throws IOException {
		Map<String, String> f = params(in.readUTF());
		in.readInt();
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		String user = f.get("MutoUser");
		if (tokens.remove(f.get("token")) == null) {
			return "!Your upload session has expired, please try again\n.\n";
		}
		if (!login(user, f.get("MutoAuth"))) {
			return "!Please register, or check your user name and password\n.\n";
		}
		String mime = f.getOrDefault("MutoEnc", "").contains("/") ? f.get("MutoEnc") : f.get("MutoMime");
		String path = "/uploads/" + user + "-" + uploads.size() + "." + extension(mime);
		uploads.put(path, data);
		uploadTypes.put(path, mime);
		items.add(new Item(f.get("MutoTitle"), MEDIA_HOST + path, mime, data.length, MEDIA_HOST + "/pad/" + user));
		return "~" + MEDIA_HOST + path + "\n" + f.get("MutoTitle") + " (" + data.length + " bytes) is on your pad: "
				+ MEDIA_HOST + "/pad/" + user + "\n.\n";
	}

	String pad(String user) {
		StringBuilder b = new StringBuilder(user + "'s pad\n");
		for (Item i : items) {
			if (i.source.equals(MEDIA_HOST + "/pad/" + user)) {
				b.append(i.title).append(' ').append(i.url).append('\n');
			}
		}
		return b.toString();
	}

	String getMessages(Map<String, String> q) {
		String user = q.get("usr");
		if (!login(user, q.get("pwd"))) {
			return "!Please register, or check your user name and password\n.\n";
		}
		long got = q.getOrDefault("got", "").matches("[0-9]+") ? Long.parseLong(q.get("got")) : 0;
		StringBuilder b = new StringBuilder();
		for (String m : inbox.get(user)) {
			if (Long.parseLong(field(m, "date2")) > got) {
				b.append(m).append('\n');
			}
		}
		return b.append(".\n").toString();
	}

	String sendToUsers(Map<String, String> q) {
		String from = q.get("usr");
		if (!login(from, q.get("pwd"))) {
			return "!Please register, or check your user name and password\n.\n";
		}
		StringBuilder b = new StringBuilder();
		for (String to : q.getOrDefault("users", "").split(",")) {
			to = to.trim();
			if (to.length() == 0) {
				continue;
			}
			if (!users.containsKey(to)) {
				b.append("No user called ").append(to).append('\n');
				continue;
			}
			String m = "read\0370\036title\037" + clean(q.get("title")) + "\036from\037" + from + "\036date2\037" + (++clock)
					+ "\036desc\037" + clean(q.get("desc"));
			for (String key : new String[] { "myunique", "mediaurl", "mime", "xmlpage" }) {
				if (q.get(key) != null && q.get(key).length() > 0) {
					m = m + "\036" + key + "\037" + clean(q.get(key));
				}
			}
			if (q.getOrDefault("xmlpage", "").startsWith("http") && feeds.containsKey(q.get("xmlpage"))) {
				m = m + "\036rssurl\037" + q.get("xmlpage");
			}
			inbox.get(to).add(m);
			b.append("Sent to ").append(to).append('\n');
		}
		return b.append(".\n").toString();
	}

	boolean login(String user, String password) {
		return user != null && users.containsKey(user) && users.get(user)[0].equals(password);
	}

	static String clean(String s) {
		return s == null ? "" : s.replace('\n', ' ').replace('\r', ' ').replace('\036', ' ').replace('\037', ' ');
	}

	static String field(String record, String key) {
		for (String pair : record.split("\036")) {
			if (pair.startsWith(key + "\037")) {
				return pair.substring(key.length() + 1);
			}
		}
		return "0";
	}

	static <T> List<T> page(List<T> rows, int page) {
		return rows.subList(Math.min(rows.size(), page * PAGE), Math.min(rows.size(), (page + 1) * PAGE));
	}

	static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + "[^>]*>(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).replaceAll("<!\\[CDATA\\[|\\]\\]>", "").trim() : "";
	}

	static String attribute(String tag, String name) {
		Matcher m = Pattern.compile("\\s" + name + "=[\"']([^\"']*)[\"']").matcher(tag);
		return m.find() ? m.group(1) : "";
	}

	static String title(String file) {
		return file.substring(0, file.lastIndexOf('.')).replace('-', ' ');
	}

	static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static final String[][] TYPES = { { "xml", "application/rss+xml" }, { "mp3", "audio/mpeg" }, { "wav", "audio/x-wav" },
			{ "amr", "audio/amr" }, { "3gp", "video/3gpp" }, { "mp4", "video/mp4" }, { "png", "image/png" },
			{ "jpg", "image/jpeg" }, { "html", "text/html" } };

	static String contentType(String name) {
		for (String[] t : TYPES) {
			if (name.endsWith("." + t[0])) {
				return t[1];
			}
		}
		return "application/octet-stream";
	}

	static String extension(String mime) {
		for (String[] t : TYPES) {
			if (t[1].equals(mime)) {
				return t[0];
			}
		}
		return mime.substring(mime.indexOf('/') + 1);
	}

	static Map<String, String> params(String s) throws IOException {
		Map<String, String> m = new LinkedHashMap<>();
		if (s != null) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return m;
	}

	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) != -1;) {
			out.write(b, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	void text(HttpExchange ex, String s) throws IOException {
		reply(ex, 200, "text/plain; charset=utf-8", s.getBytes("UTF-8"));
	}

	void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
