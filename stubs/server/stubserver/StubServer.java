/*
 * Stand-in for the WeMeet API server (the real one cannot be had here). It answers every host the
 * app names on 127.0.0.1, http on :80 and https on :443, and does the work the app asks of it
 * (accounts, people, dates, chat, albums, deals, version, help, suggestions, images) on its own
 * in-memory Store. SMS codes are not sent (no gateway): they are printed and kept in the Store.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StubServer implements HttpHandler {
	public static final Store store = new Store();
	private static boolean started;
	/** While set, every request is answered 503, as by a server or network that is down. */
	public static volatile boolean down;

	/** Starts the server once per JVM (class loader); later calls do nothing. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			SSLContext ssl = sslContext();
			// Set up the JDK's TLS classes now, before a test puts another security provider first.
			ssl.createSSLEngine();
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			for (HttpServer server : new HttpServer[] { http, https }) {
				server.createContext("/", new StubServer());
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stub-server");
					t.setDaemon(true);
					return t;
				}));
				server.start();
			}
		} catch (BindException e) {
			System.err.println("stub server: ports already taken, using the running one: " + e);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			if (down) {
				send(ex, 503, "text/plain", new byte[0]);
				return;
			}
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			Map<String, Multipart.Part> form = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
			for (Map.Entry<String, Multipart.Part> e : form.entrySet()) {
				if (e.getValue().filename == null) {
					q.put(e.getKey(), e.getValue().text());
				}
			}
			byte[] image = store.images.get(path);
			if (image != null) {
				send(ex, 200, "image/png", image);
				return;
			}
			if (path.equals(Store.UPDATE_PATH)) {
				send(ex, 200, "application/vnd.android.package-archive", store.updatePackage);
				return;
			}
			Object answer;
			synchronized (store) {
				answer = route(path, q, form);
			}
			if (answer == null) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				String json = answer instanceof String ? (String) answer : new Gson().toJson(answer);
				send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException | Error e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private Object route(String path, Map<String, String> q, Map<String, Multipart.Part> form) {
		switch (path.toLowerCase()) {
		case "/apis/user/wemeet":
			return Actions.user(store, q, form);
		case "/apis/version":
			return store.version();
		case "/apis/user/reported":
			return store.report(q.get("senduuid"), q.get("receiveuuid"));
		case "/apis/redeem/getinvitecode":
			return store.robInviteCode();
		case "/apis/suggestion":
			return store.suggestion(q);
		case "/apis/coupon":
			return store.shopPage(null, false, Store.intOr(q.get("thisPage"), 1));
		case "/apis/coupon/list":
			return store.shopPage(q.get("cat"), "1".equals(q.get("rec")), Store.intOr(q.get("thisPage"), 1));
		case "/apis/coupon/view":
			return store.shopView(q.get("shopid"));
		default:
			return null;
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
