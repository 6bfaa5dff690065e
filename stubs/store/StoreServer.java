/*
 * Stands in for the store server (request_service.cgi and the media, text and SongID urls its pages hand out),
 * which cannot be had here. A small HTTP server on 127.0.0.1 that answers in the format PListManager reads:
 * "<PRE>", header lines "NAME=<tab>value", "[NAME]"..."[/NAME]" page entries, "</PRE>". Its songs come from
 * catalog.txt beside this file; media are built from the catalog (ID3v2.3 tag, KOZ header, ADTS frames, not encrypted).
 * Registration hands out a CUID and no keys; billing answers unpaid unless setPaid(true); getrts always refuses.
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class StoreServer {
	private static volatile boolean paid = false;
	private static final AtomicInteger cuids = new AtomicInteger(1000);
	private static final Pattern SEARCH = Pattern.compile("Ts(xs|as|ts)-(\\d+)-(\\d+)-(.*)", Pattern.DOTALL);
	private static final String GENRES = "(0)Blues(2)Country(8)Jazz(13)Pop(17)Rock(52)Electronic(80)Folk(";
	private static final int PREVIEW_SECONDS = 30;

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final List<Song> catalog;
	private final Set<String> bought = ConcurrentHashMap.newKeySet();	// ids of songs billed by this server
	private final Map<String, String[]> texts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	static final class Song {
		final String id, title, artist, album, genre, year;
		final int seconds;
		byte[] preview, full;

		Song(String[] f) {
			id = f[0]; title = f[1]; artist = f[2]; album = f[3]; genre = f[4]; seconds = Integer.parseInt(f[5]); year = f[6];
		}

		String label() {
			return title + " - " + artist;
		}
	}

	private StoreServer(int port) throws IOException {
		catalog = loadCatalog();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		texts.put("JSFAQ", new String[] { "FAQ", "Frequently Asked Questions",
				"How do I find a song? Choose Search for Music on the Store page and search by artist, by title or both.",
				"Are previews free? Yes. Choose a song to hear a 30 second preview at no charge.",
				"How do I buy a song? Choose Buy Song on its preview. The price is billed to your phone account.",
				"Where do my songs go? Bought songs are saved on your memory card and show in All My Music." });
		texts.put("JSHelp", new String[] { "Help", "Using the Music Store",
				"Use the arrow keys to choose an item and the OK key to open it.",
				"SongID listens to a song playing near you for 10 seconds and finds it in the store.",
				"Tell a Friend sends a link to a song to a friend's phone by text message." });
		texts.put("JSLicenseInfo", new String[] { "License Info", "Song Licenses",
				"Songs bought in the Music Store are licensed for playback on this phone only.",
				"A song copied to another phone or card will not play there." });
		texts.put("JSPCDownloadInfo", new String[] { "PC Downloads", "Downloading to your PC",
				"Songs bought on your phone can also be downloaded to your PC from the Music Store web site." });
		texts.put("JSTellMeHowToDownloadLater", new String[] { "Download Later", "Finishing a download later",
				"A cancelled download is kept on your memory card. Choose the song in All My Music to resume it.",
				"You will not be billed again for a song you have already bought." });
	}

	public static StoreServer start(int port) throws IOException {
		StoreServer s = new StoreServer(port);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public static void main(String[] args) throws IOException {
		StoreServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("store stand-in: http://127.0.0.1:" + s.getPort() + "/app/cgi/");
	}

	private static List<Song> loadCatalog() throws IOException {
		InputStream in = StoreServer.class.getResourceAsStream("catalog.txt");
		if (in == null) {
			in = new FileInputStream(System.getProperty("store.catalog", "stubs/store/catalog.txt"));
		}
		List<Song> songs = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					songs.add(new Song(line.split("\t")));
				}
			}
		}
		return songs;
	}

	// ----------------------------------------------------------------------------------------------------------
	// Requests
	// ----------------------------------------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			System.out.println("store: " + ex.getRequestMethod() + " " + ex.getRequestURI());
			if (path.endsWith("/request_service.cgi")) {
				action(ex, q, q.containsKey("ACTION") ? q.get("ACTION") : "");
			} else if (path.startsWith("/app/media/")) {
				media(ex, path.substring("/app/media/".length()));
			} else if (path.equals("/app/text/news.txt")) {
				send(ex, 200, "text/plain", news().getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", ("error " + e + "\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void action(HttpExchange ex, Map<String, String> q, String action) throws IOException {
		String mediaId = q.containsKey("MEDIAID") ? q.get("MEDIAID") : "";
		switch (action) {
		case "register2":	// a plain stand-in: a new id, no keys
			plist(ex, "CUID=\tC" + cuids.incrementAndGet() + "\n", "");
			break;
		case "vercheck2":	// no update
		case "purchasedone":
			plist(ex, "", "");
			break;
		case "getrts":	// the licence action: always refused
			plist(ex, "", page("LICENSEREFUSED", "Song License",
					"5\t\\BNo license available\\b",
					"5\tThe Music Store cannot issue licenses for these songs to this phone.",
					"10", "0\t\\*Back\tback"));
			break;
		case "usrpk":
			plist(ex, "", page("USRPK", "User Packs", "5\tNo user packs are available for this phone.", "10", "0\t\\*Back\tback"));
			break;
		case "search":
			search(ex, unescape(q.containsKey("CATALOG") ? q.get("CATALOG") : ""));
			break;
		case "purchase":
			purchase(ex, mediaId, q.get("FILESPACE"));
			break;
		case "geturl":
			String tskp = decrypt(unescape(q.containsKey("XID") ? q.get("XID") : ""));
			String id = tskp != null && tskp.startsWith("KT") && bought.contains(tskp.substring(2)) ? tskp.substring(2) : null;
			if (id == null) {
				plist(ex, "", page("NOPURCHASE", "Download Song", "5\t\\BNo purchase found\\b",
						"5\tThe Music Store has no purchase for this download.", "10", "0\t\\*Store Home\tHOME"));
			} else {
				plist(ex, downloadHeaders(song(id)), "");
			}
			break;
		case "songid":
			songId(ex);
			break;
		default:
			plist(ex, "ERRNUM=\t400\nERROR=\tUnknown action " + clean(action) + "\n", "");
		}
	}

	// Catalog pages: HOME, the search pages and the plain text pages
	private void search(HttpExchange ex, String name) throws IOException {
		name = clean(name);
		Matcher m = SEARCH.matcher(name);
		if (name.equalsIgnoreCase("HOME")) {
			plist(ex, "EXPIRES=\t600\n", home());
		} else if (m.matches()) {
			plist(ex, "EXPIRES=\t600\n", searchPage(name, m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group(4)));
		} else if (texts.containsKey(name)) {
			String[] t = texts.get(name);
			List<String> rows = new ArrayList<>();
			rows.add("5\t\\B" + t[1] + "\\b");
			for (int i = 2; i < t.length; i++) {
				rows.add("5\t" + t[i]);
			}
			rows.add("10");
			rows.add("0\t\\*Store Home\tHOME");
			plist(ex, "EXPIRES=\t600\n", page(name, t[0], rows.toArray(new String[0])));
		} else {
			plist(ex, "ERRNUM=\t404\nERROR=\tNo catalog page " + name + "\n", "");
		}
	}

	private String home() throws IOException {
		String base = "http://127.0.0.1:" + getPort();
		Song tell = catalog.get(Math.min(2, catalog.size() - 1));
		List<String> rows = new ArrayList<>();
		rows.add("5\t\\BWelcome to the Music Store\\b");
		rows.add("0\t\\*Search for Music\tTS");
		rows.add("10");
		rows.add("333\tFeatured Songs");
		for (Song s : catalog) {
			rows.add("0\t\\*" + s.label() + "\tS" + s.id);
		}
		rows.add("10");
		rows.add("8\t\\*Tell a Friend about " + tell.title + "\t" + tellLink(tell));
		rows.add("11\t\\*SongID: Name That Song\t" + base + "/app/cgi/en/request_service.cgi?ACTION=songid");
		rows.add("7\t\\*Store News\t" + base + "/app/text/news.txt");
		rows.add("0\t\\*FAQ\tJSFAQ");
		rows.add("0\t\\*Help\tJSHelp");
		rows.add("0\t\\*License Info\tJSLicenseInfo");
		return page("HOME", "Music Store", "TABS=\tStore\tPlayer", "ACTIVETAB=\t0", "RIGHT=\t0:MM",
				"SOFTKEY5=\tSearch\t0:TS", "SOFTKEY6=\tGo to Player\t0:MM", "SOFTKEY7=\tFAQ\t0:JSFAQ", String.join("\n", rows));
	}

	// Tsxs (artists and titles), Tsas (artists), Tsts (titles): every word of the text, case-insensitive
	private String searchPage(String name, String kind, int count, int start, String text) throws IOException {
		String[] words = text.toLowerCase().trim().split("\\s+");
		List<Song> found = new ArrayList<>();
		for (Song s : catalog) {
			String hay = (kind.equals("as") ? s.artist : kind.equals("ts") ? s.title : s.artist + " " + s.title).toLowerCase();
			boolean all = text.trim().length() > 0;
			for (String w : words) {
				all &= hay.contains(w);
			}
			if (all) {
				found.add(s);
			}
		}
		String what = kind.equals("as") ? "artists" : kind.equals("ts") ? "titles" : "artists and titles";
		List<String> rows = new ArrayList<>();
		rows.add("5\t\\B" + (found.isEmpty() ? "No songs" : found.size() + (found.size() == 1 ? " song" : " songs"))
				+ " found in " + what + " for \"" + text.replace('\\', '/') + "\"\\b");
		for (int i = start; i < found.size() && i < start + count; i++) {
			rows.add("0\t\\*" + found.get(i).label() + "\tS" + found.get(i).id);
		}
		if (start + count < found.size()) {
			rows.add("0\t\\*More Results\tTs" + kind + "-" + count + "-" + (start + count) + "-" + escape(text));
		}
		rows.add("10");
		rows.add("0\t\\*New Search\tTS");
		rows.add("0\t\\*Store Home\tHOME");
		return page(name, "Search Results", rows.toArray(new String[0]));
	}

	// P<id> is a free preview; S<id> is a purchase, billed only when a test has set the stand-in paid
	private void purchase(HttpExchange ex, String mediaId, String fileSpace) throws IOException {
		Song s = mediaId.length() > 1 ? song(mediaId.substring(1)) : null;
		if (s == null || !(mediaId.startsWith("P") || mediaId.startsWith("S"))) {
			plist(ex, "", page("NOTFOUND", "Song Information", "5\tThis song is not available in the Music Store.", "10", "0\t\\*Back\tback"));
		} else if (mediaId.startsWith("P")) {
			plist(ex, "MEDIAURL=\thttp://127.0.0.1:" + getPort() + "/app/media/preview-P" + s.id + "-" + PREVIEW_SECONDS + ".koz\n"
					+ "SONGDURATION=\t" + s.seconds + "\n"
					+ "FLYOUTSTRING=\t$0.99, billed to your phone account\n"
					+ "SOFTKEY2=\tTell a Friend\t8:" + tellLink(s) + "\n", "");
		} else if (!paid) {
			plist(ex, "", page("UNPAID", "Purchase", "5\t\\BPurchase not completed\\b",
					"5\tYour purchase of " + s.label() + " could not be billed to your account. You have not been charged.",
					"10", "0\t\\*Back\tback", "0\t\\*Store Home\tHOME"));
		} else if (fileSpace != null && fileSpace.matches("\\d+") && Long.parseLong(fileSpace) < media(s, true).length) {
			plist(ex, "", page("NOSPACE", "Purchase", "5\t\\BNot enough memory\\b",
					"5\tThere is not enough room on your memory card for " + s.label() + ". You have not been charged.",
					"10", "0\t\\*Back\tback"));
		} else {
			bought.add(s.id);
			plist(ex, downloadHeaders(s), "");
		}
	}

	private String downloadHeaders(Song s) {
		return "MEDIAURL=\thttp://127.0.0.1:" + getPort() + "/app/media/song-S" + s.id + "-full.koz\n"
				+ "MEDIAID=\tS" + s.id + "\n"
				+ "DOWNLOADMARQUEE=\tDownloading " + s.label() + "\n";
	}

	// /app/media/preview-P<id>-30.koz (free) and song-S<id>-full.koz (bought songs only), with Range resume
	private void media(HttpExchange ex, String name) throws IOException {
		boolean full = name.startsWith("song-S");
		Song s = name.indexOf('-') < 0 ? null : song(name.substring(name.indexOf('-') + 2, Math.max(name.indexOf('-') + 2, name.lastIndexOf('-'))));
		if (s == null || !(full || name.startsWith("preview-P")) || (full && !bought.contains(s.id))) {
			send(ex, full && s != null ? 403 : 404, "text/plain", "no such media\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] data = media(s, full);
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = range != null && range.matches("bytes=\\d+-.*") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (from >= data.length && from > 0) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			send(ex, 416, "text/plain", "range\n".getBytes(StandardCharsets.UTF_8));
		} else if (from > 0) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			byte[] part = new byte[data.length - from];
			System.arraycopy(data, from, part, 0, part.length);
			send(ex, 206, "application/octet-stream", part);
		} else {
			send(ex, 200, "application/octet-stream", data);
		}
	}

	// SongID: the upload (the recording) is answered with a match from the catalog, picked by the bytes' sum
	private void songId(HttpExchange ex) throws IOException {
		long sum = 0;
		InputStream in = ex.getRequestBody();
		for (int b; (b = in.read()) != -1;) {
			sum += b;
		}
		Song s = catalog.get((int) (sum % catalog.size()));
		send(ex, 200, "text/xml", ("<SONGID><MATCH><ARTIST>" + s.artist + "</ARTIST><TRACK_TITLE>" + s.title
				+ "</TRACK_TITLE><ALBUM>" + s.album + "</ALBUM></MATCH></SONGID>\n").getBytes(StandardCharsets.UTF_8));
	}

	private String news() {
		StringBuilder b = new StringBuilder("Music Store News\n\nNew in the store:\n");
		List<Song> songs = new ArrayList<>(catalog);
		songs.sort((a, c) -> c.year.compareTo(a.year));
		for (Song s : songs) {
			b.append(s.title).append(" by ").append(s.artist).append(" (").append(s.album).append(", ").append(s.year).append(")\n");
		}
		return b.append("\nPreviews are free. Songs are billed to your phone account.\n").toString();
	}

	private String tellLink(Song s) throws IOException {
		return "http://127.0.0.1:" + getPort() + "/app/song/" + s.id + ".html;SONGTITLE=" + escape(s.title);
	}

	private Song song(String id) {
		for (Song s : catalog) {
			if (s.id.equals(id)) {
				return s;
			}
		}
		return null;
	}

	// ----------------------------------------------------------------------------------------------------------
	// Media: ID3v2.3 tag (TIT2 TPE1 TALB TCON TYER TLEN KTID KPIC), KOZ header (version 100, not encrypted),
	// then ADTS frames (AAC LC, 44.1 kHz, stereo, 1024 samples each) of silence for the song's length.
	// ----------------------------------------------------------------------------------------------------------

	private static synchronized byte[] media(Song s, boolean full) throws IOException {
		if ((full ? s.full : s.preview) != null) {
			return full ? s.full : s.preview;
		}
		int seconds = full ? s.seconds : Math.min(PREVIEW_SECONDS, s.seconds);
		int g = GENRES.indexOf(")" + s.genre + "(");
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		frame(tag, "TIT2", s.title, false);
		frame(tag, "TPE1", s.artist, false);
		frame(tag, "TALB", s.album, false);
		frame(tag, "TCON", (g < 0 ? "(12)" : GENRES.substring(GENRES.lastIndexOf('(', g), g + 1)) + s.genre, false);
		frame(tag, "TYER", s.year, false);
		frame(tag, "TLEN", Integer.toString(seconds * 1000), false);
		frame(tag, "KTID", unnamed.Crypt.encryptFixed("KT" + s.id), false);
		frame(tag, "KPIC", Base64.getEncoder().encodeToString(cover(s)), true);

		final byte[] adts = { (byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x02, 0x1F, (byte) 0xFC,
				0x21, 0x00, 0x49, (byte) 0x90, 0x02, 0x19, 0x00, 0x23, (byte) 0x80 };
		int frames = (int) (((long) seconds * 44100 + 1023) / 1024);
		int checksum = 0;
		for (byte b : adts) {
			checksum += b & 0xFF;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 'I', 'D', '3', 3, 0, 0 });
		writeInt(out, tag.size(), true);
		tag.writeTo(out);
		out.write(new byte[] { 'k', 'o', 'z', 100, 0 });
		writeInt(out, adts.length, false);	// headerLength: bytes of a frame that would be encrypted
		out.write(new byte[] { 16, 0 });	// flags: frame = 16 x headerLength bytes; extraFlags 0: not encrypted
		writeInt(out, checksum, false);	// dataLength: checksum of the first headerLength bytes
		writeInt(out, 0, false);	// indexOffset
		for (int i = 0; i < frames; i++) {
			out.write(adts);
		}
		byte[] data = out.toByteArray();
		if (full) {
			s.full = data;
		} else {
			s.preview = data;
		}
		return data;
	}

	private static void frame(ByteArrayOutputStream tag, String id, String text, boolean syncSafe) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		tag.write(id.getBytes(StandardCharsets.US_ASCII));
		writeInt(tag, b.length + 1, syncSafe);
		tag.write(new byte[] { 0, 0, 0 });	// frame flags, text encoding
		tag.write(b);
	}

	private static void writeInt(ByteArrayOutputStream out, int v, boolean syncSafe) {
		for (int i = 3; i >= 0; i--) {
			out.write(syncSafe ? (v >> (7 * i)) & 0x7F : (v >> (8 * i)) & 0xFF);
		}
	}

	// A small cover picture: the album's colour with a lighter square
	private static byte[] cover(Song s) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D gr = img.createGraphics();
		Color c = Color.getHSBColor((s.album.hashCode() & 0xFF) / 255f, 0.6f, 0.7f);
		gr.setColor(c);
		gr.fillRect(0, 0, 48, 48);
		gr.setColor(c.brighter().brighter());
		gr.fillRect(12, 12, 24, 24);
		gr.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// The store's ids (KTID, XID) use the phone's fixed obfuscation, unnamed.Crypt; an id that is not hex is none
	private static String decrypt(String s) {
		try {
			return unnamed.Crypt.decryptFixed(s);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	// ----------------------------------------------------------------------------------------------------------
	// Format helpers
	// ----------------------------------------------------------------------------------------------------------

	private static String page(String name, String title, String... lines) {
		StringBuilder b = new StringBuilder("[").append(name).append("]\nPAGETITLE=\t").append(title).append('\n');
		for (String line : lines) {
			b.append(line).append('\n');
		}
		return b.append("[/").append(name).append("]\n").toString();
	}

	private static void plist(HttpExchange ex, String headers, String entries) throws IOException {
		send(ex, 200, "text/plain; charset=utf-8", ("<PRE>\n" + headers + entries + "</PRE>\n").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	// The query's parameters, raw (still escaped), the first of each name
	private static Map<String, String> params(String query) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String p : query == null ? new String[0] : query.split("&")) {
			int eq = p.indexOf('=');
			m.putIfAbsent(eq < 0 ? p : p.substring(0, eq), eq < 0 ? "" : p.substring(eq + 1));
		}
		return m;
	}

	// As the phone's UrlParams.escapeUrl: letters, digits and "-_.~" stay, the rest is %xx of its UTF-8 bytes
	static String escape(String s) throws IOException {
		StringBuilder b = new StringBuilder();
		for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (x & 0xFF);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0) {
				b.append(c);
			} else {
				b.append('%').append(String.format("%02x", x & 0xFF));
			}
		}
		return b.toString();
	}

	static String unescape(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	// Tabs and line ends would break the page format
	private static String clean(String s) {
		return s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
	}
}
