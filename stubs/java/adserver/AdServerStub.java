// Stand-in for the ad server that the ad SDK (cn.obtevel.android.ad) talks to, which can't be had:
// the init (ucad_master_service), ad (ucad_slot_service) and stat (ucad_stat_service) services,
// the ads' images and an APK file. It listens on this machine only, at the port that
// assets/umob_conf.ini names (ADMASTER_URL=http://localhost:18601/admaster). The ads come from
// stubs/adserver/ads.json (or -Dadserver.data=<file>). Requests are the UTF-8 JSON that
// PayloadCodec.buildPayload makes ({"data":{...},"key":..,"service":..,"req_no":..}); answers are
// UTF-8 JSON. Tests drive it through serveNext, setFailing and the received lists. Stand-alone: java adserver.AdServerStub [port]
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request arrives in handle: POST bodies go to handlePost, which logs each body under its
 * service name before answering HTTP 500 for a failing service, ret_code 403 for an empty key, or
 * the master, slot or stat answer. Slot answers take the next queued plan from serveNext, or else
 * cycle through the kind's ads with a per-kind counter, and make "/" paths absolute. GETs and
 * HEADs under /img/ and /apk/ are logged and served from bytes built on the fly, a one-colour PNG
 * or name-derived APK bytes with Range support. The logs, queues and counters are shared between
 * pool threads and guarded by this object's lock.
 */
public class AdServerStub {

	public static final int PORT = 18601;
	public static final String MASTER = "ucad_master_service";
	public static final String SLOT = "ucad_slot_service";
	public static final String STAT = "ucad_stat_service";

	private final HttpServer mServer;
	private final ExecutorService mPool = Executors.newCachedThreadPool();
	private final String mBase;
	private final JSONObject mData;
	private final Map<String, List<JSONObject>> mRequests = new HashMap<String, List<JSONObject>>();
	private final List<JSONObject> mStats = new ArrayList<JSONObject>();
	private final List<String> mGets = new ArrayList<String>();
	private final Set<String> mFailing = new HashSet<String>();
	private final Map<String, ArrayDeque<Integer>> mNext = new HashMap<String, ArrayDeque<Integer>>();
	private final Map<String, Integer> mTurn = new HashMap<String, Integer>();

	/** Starts on port 18601 with the default data file. */
	public AdServerStub() throws IOException {
		this(PORT, new File(System.getProperty("adserver.data", "stubs/adserver/ads.json")));
	}

	public AdServerStub(int port, File data) throws IOException {
		try {
			mData = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
		} catch (org.json.JSONException e) {
			throw new IOException("bad data file " + data, e);
		}
		mBase = "http://localhost:" + port;
		mServer = bind(port);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mPool);
		mServer.start();
	}

	/** Waits up to two minutes for the port while another run (e.g. a parallel test JVM) holds it. */
	private static HttpServer bind(int port) throws IOException {
		for (int i = 0;; i++) {
			try {
				return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			} catch (java.net.BindException e) {
				if (i >= 240)
					throw e;
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
	}

	public void stop() {
		mServer.stop(0);
		mPool.shutdownNow();
	}

	/** The address of a path on this server, e.g. url("/img/banner.png"). */
	public String url(String path) {
		return mBase + path;
	}

	/** The next ad request of this kind ("banner", "full" or "half") gets this plan; 0 = no ad. */
	public synchronized void serveNext(String kind, int planId) {
		if (!mNext.containsKey(kind))
			mNext.put(kind, new ArrayDeque<Integer>());
		mNext.get(kind).add(planId);
	}

	/** While set, the service (MASTER, SLOT or STAT) answers HTTP 500 and keeps nothing. */
	public synchronized void setFailing(String service, boolean failing) {
		if (failing)
			mFailing.add(service);
		else
			mFailing.remove(service);
	}

	/** The bodies received for a service, in order (failed ones too). */
	public synchronized List<JSONObject> requests(String service) {
		List<JSONObject> l = mRequests.get(service);
		return l == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(l);
	}

	/** The stat_data entries of the stat reports answered with ret_code 200, in order. */
	public synchronized List<JSONObject> stats() {
		return new ArrayList<JSONObject>(mStats);
	}

	/** The GET/HEAD requests for images and the APK: "GET /img/full.png", "GET /apk/demo.apk bytes=100-". */
	public synchronized List<String> gets() {
		return new ArrayList<String>(mGets);
	}

	/** Forgets what was received and the choices made by serveNext and setFailing. */
	public synchronized void reset() {
		mRequests.clear();
		mStats.clear();
		mGets.clear();
		mFailing.clear();
		mNext.clear();
		mTurn.clear();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			if ("POST".equals(method)) {
				handlePost(ex);
			} else if (path.startsWith("/img/") || path.startsWith("/apk/")) {
				String range = ex.getRequestHeaders().getFirst("Range");
				synchronized (this) {
					mGets.add(method + " " + path + (range != null ? " " + range : ""));
				}
				if (path.startsWith("/img/"))
					sendImage(ex, path.substring(5));
				else
					sendApk(ex, path.substring(5), range);
			} else if (path.equals("/landing")) {
				send(ex, HttpURLConnection.HTTP_OK, "text/html; charset=UTF-8", "<html><body>Demo</body></html>".getBytes("UTF-8"));
			} else {
				send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "not found".getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		} finally {
			ex.close();
		}
	}

	private void handlePost(HttpExchange ex) throws Exception {
		JSONObject body;
		try {
			body = new JSONObject(new String(readAll(ex.getRequestBody()), "UTF-8"));
		} catch (Exception e) {
			send(ex, HttpURLConnection.HTTP_BAD_REQUEST, "text/plain", "bad payload".getBytes("UTF-8"));
			return;
		}
		String service = body.optString("service");
		JSONObject answer;
		synchronized (this) {
			if (!mRequests.containsKey(service))
				mRequests.put(service, new ArrayList<JSONObject>());
			mRequests.get(service).add(body);
			if (mFailing.contains(service)) {
				answer = null;
			} else if (body.optString("key").length() == 0) {
				answer = new JSONObject().put("ret_code", 403);
			} else if (MASTER.equals(service)) {
				answer = initAnswer();
			} else if (SLOT.equals(service)) {
				answer = adAnswer(body.optJSONObject("data"));
			} else if (STAT.equals(service)) {
				JSONArray stat = body.getJSONObject("data").optJSONArray("stat_data");
				for (int i = 0; stat != null && i < stat.length(); i++)
					mStats.add(stat.getJSONObject(i));
				answer = new JSONObject().put("ret_code", 200);
			} else {
				answer = new JSONObject().put("ret_code", 404);
			}
		}
		if (answer == null)
			send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", "service failing".getBytes("UTF-8"));
		else
			send(ex, HttpURLConnection.HTTP_OK, "application/json; charset=UTF-8", answer.toString().getBytes("UTF-8"));
	}

	private JSONObject initAnswer() throws Exception {
		JSONObject conf = mData.optJSONObject("config");
		JSONObject data = conf == null ? new JSONObject() : new JSONObject(conf.toString());
		data.put("ai", mData.getString("ai"));
		data.put("host", new JSONObject().put("slot", url("/slot")).put("stat", url("/stat")));
		return new JSONObject().put("ret_code", 200).put("ret_data", data);
	}

	/** control_type 0 is the banner; a spot ad is full for spot_type 1, else half. */
	private JSONObject adAnswer(JSONObject data) throws Exception {
		JSONObject client = data == null ? null : data.optJSONObject("client_param");
		JSONObject sdk = data == null ? null : data.optJSONObject("sdk_param");
		if (sdk == null || !mData.getString("ai").equals(sdk.optString("ai")))
			return new JSONObject().put("ret_code", 403);
		String kind = "banner";
		if (client != null && client.optInt("control_type") == 1)
			kind = client.optInt("spot_type") == 1 ? "full" : "half";
		JSONArray ads = mData.getJSONArray(kind);
		JSONObject ad = null;
		ArrayDeque<Integer> next = mNext.get(kind);
		if (next != null && !next.isEmpty()) {
			int plan = next.poll();
			for (int i = 0; i < ads.length(); i++)
				if (ads.getJSONObject(i).getInt("plan_id") == plan)
					ad = ads.getJSONObject(i);
		} else if (ads.length() > 0) {
			int turn = mTurn.containsKey(kind) ? mTurn.get(kind) : 0;
			mTurn.put(kind, turn + 1);
			ad = ads.getJSONObject(turn % ads.length());
		}
		JSONArray list = new JSONArray();
		if (ad != null) {
			ad = new JSONObject(ad.toString());
			for (String k : new String[] { "banner_src", "icon_src", "image_src", "click_url" })
				if (ad.optString(k).startsWith("/"))
					ad.put(k, url(ad.getString(k)));
			ad.put("expire", System.currentTimeMillis() / 1000 + 3600);
			list.put(ad);
		}
		return new JSONObject().put("ret_code", 200).put("ret_data", new JSONObject().put("ad_list", list));
	}

	private void sendImage(HttpExchange ex, String name) throws Exception {
		JSONObject img = mData.getJSONObject("images").optJSONObject(name);
		if (img == null) {
			send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "no such image".getBytes("UTF-8"));
			return;
		}
		byte[] png = png(img.getInt("width"), img.getInt("height"), Integer.parseInt(img.getString("color"), 16));
		send(ex, HttpURLConnection.HTTP_OK, "image/png", "HEAD".equals(ex.getRequestMethod()) ? null : png);
	}

	/** The APK's bytes are made from its name; "Range: bytes=N-" gets 206 and the rest from N. */
	private void sendApk(HttpExchange ex, String name, String range) throws Exception {
		JSONObject apk = mData.getJSONObject("apk");
		if (!apk.getString("name").equals(name)) {
			send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "no such file".getBytes("UTF-8"));
			return;
		}
		int size = apk.getInt("size");
		int from = 0;
		int to = size - 1;
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", -1);
			from = Integer.parseInt(r[0].trim());
			if (r.length > 1 && r[1].trim().length() > 0)
				to = Math.min(to, Integer.parseInt(r[1].trim()));
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
				send(ex, 416, "text/plain", null);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		byte[] part = new byte[to - from + 1];
		byte[] seed = name.getBytes("UTF-8");
		for (int i = 0; i < part.length; i++)
			part[i] = (from + i) < 2 ? (byte) "PK".charAt(from + i) : seed[(from + i) % seed.length];
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		int code = range != null ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK;
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(part.length));
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.sendResponseHeaders(code, part.length);
			ex.getResponseBody().write(part);
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null)
			ex.getResponseBody().write(body);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1)
			buf.write(b, 0, n);
		return buf.toByteArray();
	}

	/** A PNG of one colour (8-bit RGB). */
	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		byte[] row = new byte[1 + 3 * w];
		for (int x = 0; x < w; x++) {
			row[1 + 3 * x] = (byte) (rgb >> 16);
			row[2 + 3 * x] = (byte) (rgb >> 8);
			row[3 + 3 * x] = (byte) rgb;
		}
		for (int y = 0; y < h; y++)
			z.write(row);
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		byte[] ihdr = new byte[13];
		int[] dims = { w, h };
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 4; j++)
				ihdr[i * 4 + j] = (byte) (dims[i] >> (24 - 8 * j));
		ihdr[8] = 8; // bit depth
		ihdr[9] = 2; // RGB
		chunk(out, "IHDR", ihdr);
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(OutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		int n = data.length;
		out.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new AdServerStub(port, new File(System.getProperty("adserver.data", "stubs/adserver/ads.json")));
		System.out.println("ad server stand-in on http://localhost:" + port + "/admaster");
	}
}
