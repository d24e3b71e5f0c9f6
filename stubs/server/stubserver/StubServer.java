// Stand-in server (stubs/server): stands in for every server the app's code names — the app API
// (/app.php?op=..&act=..), the mall API (/api/...), the SMS gateway (/msg/HttpBatchSendSM), the
// device warranty lookup (/wcResults.do) and uploaded/static files (/upload/...). It listens on
// 127.0.0.1:80 (http) and 127.0.0.1:443 (https, keystore target/stub.p12); the JVM maps the
// code's host names to 127.0.0.1 through -Djdk.net.hosts.file=stubs/hosts.
// This class binds the ports, parses each request and routes it to the handler an area registered.
package stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class StubServer {

	/** The areas served; a new area is one more line here. */
	private static final Area[] AREAS = {
			new Uploads(),
			new SmsGateway(),
			new Accounts(),
			new Mall(),
			new Community(),
			new Social(),
			new Me(),
	};

	/** One group of server calls, in its own file. */
	public interface Area {
		/** Registers the area's handlers. Called once, at start. */
		void register(Routes routes);

		/** Forgets the area's data and loads its seed data again. Called at start and by reset(). */
		default void reset() {
		}
	}

	/** Answers one call: returns a Map/List (sent as JSON) or a Reply; may throw Refused. */
	public interface Handler {
		Object handle(Request r) throws Exception;
	}

	/** The handler table. */
	public static final class Routes {
		private final Map<String, Handler> app = new HashMap<String, Handler>();
		private final Map<String, Handler> paths = new HashMap<String, Handler>();
		private final Map<String, Handler> prefixes = new HashMap<String, Handler>();

		/** A call of the app API: any /app.php?op=OP&act=ACT, whatever the host. */
		public void app(String op, String act, Handler h) {
			put(app, op + "/" + act, h);
		}

		/** A call by its exact path, e.g. "/api/login", whatever the host and query. */
		public void path(String path, Handler h) {
			put(paths, path, h);
		}

		/** All paths under a prefix, e.g. "/upload/". */
		public void prefix(String prefix, Handler h) {
			put(prefixes, prefix, h);
		}

		private static void put(Map<String, Handler> m, String key, Handler h) {
			if (m.put(key, h) != null) {
				throw new IllegalStateException("stub server: " + key + " registered twice");
			}
		}

		Handler find(Request r) {
			if (r.path.endsWith("/app.php")) {
				return app.get(r.param("op", "") + "/" + r.param("act", ""));
			}
			Handler h = paths.get(r.path);
			if (h != null) {
				return h;
			}
			String best = null;
			for (String p : prefixes.keySet()) {
				if (r.path.startsWith(p) && (best == null || p.length() > best.length())) {
					best = p;
				}
			}
			return best == null ? null : prefixes.get(best);
		}
	}

	/** A reply other than JSON (files, text). */
	public static final class Reply {
		final int status;
		final String contentType;
		final byte[] body;

		public Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public static Reply text(String text) {
			return new Reply(200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		}

		public static Reply notFound() {
			return new Reply(404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Thrown by a handler to refuse a call: answered as {"code":"-1","msg":msg}. */
	public static final class Refused extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public Refused(String msg) {
			super(msg);
		}
	}

	/** {"code":"1","msg":msg} */
	public static Map<String, Object> ok(String msg) {
		return Json.obj("code", "1", "msg", msg);
	}

	/** {"code":"1","msg":msg,"data":data} */
	public static Map<String, Object> ok(String msg, Object data) {
		return Json.obj("code", "1", "msg", msg, "data", data);
	}

	/** {"code":"-1","msg":msg} */
	public static Map<String, Object> fail(String msg) {
		return Json.obj("code", "-1", "msg", msg);
	}

	/** Absolute URL of a path this server serves (uploaded files), on the code's static host. */
	public static String url(String path) {
		return "http://static.app-host.example" + (httpPort == 80 ? "" : ":" + httpPort) + path;
	}

	private static final Object LOCK = new Object();
	private static final Routes ROUTES = new Routes();
	private static boolean started;
	private static boolean registered;
	private static int httpPort = 80;

	/** Binds both ports once; later calls do nothing. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		httpPort = Integer.getInteger("stub.http.port", 80);
		int httpsPort = Integer.getInteger("stub.https.port", 443);
		try {
			if (!registered) {
				for (Area a : AREAS) {
					a.register(ROUTES);
				}
				registered = true;
			}
			reset();
			ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			});
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
			http.createContext("/", ex -> serve(ex, false));
			http.setExecutor(pool);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/", ex -> serve(ex, true));
			https.setExecutor(pool);
			http.start();
			https.start();
			started = true;
		} catch (Exception e) {
			throw new IllegalStateException("stub server: cannot start on ports " + httpPort + "/" + httpsPort, e);
		}
	}

	/** Forgets all data kept in memory and loads the seed data again. */
	public static void reset() {
		synchronized (LOCK) {
			Store.reset();
			for (Area a : AREAS) {
				a.reset();
			}
		}
	}

	/** The last text message the SMS gateway was asked to send to that phone, or null. */
	public static String lastSms(String phone) {
		Store.Sms s = Store.lastSms(phone);
		return s == null ? null : s.text;
	}

	/** The verification code (the first run of 4 to 6 digits) of the last message to that phone, or null. */
	public static String lastSmsCode(String phone) {
		String text = lastSms(phone);
		if (text == null) {
			return null;
		}
		Matcher m = Pattern.compile("(?<![0-9])[0-9]{4,6}(?![0-9])").matcher(text);
		return m.find() ? m.group() : null;
	}

	private static SSLContext sslContext() throws Exception {
		char[] pass = System.getProperty("stub.storepass", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	private static void serve(HttpExchange ex, boolean https) throws IOException {
		try {
			Request r = new Request(ex, https);
			Object answer;
			Handler h = ROUTES.find(r);
			if (Boolean.getBoolean("stub.log")) {
				System.err.println("stub server: " + r);
			}
			if (h == null) {
				System.err.println("stub server: no handler for " + r);
				answer = new Reply(404, "application/json; charset=UTF-8",
						Json.write(fail("未知接口: " + r.path)).getBytes(StandardCharsets.UTF_8));
			} else {
				try {
					synchronized (LOCK) {
						answer = h.handle(r);
					}
				} catch (Refused e) {
					answer = fail(e.getMessage());
				}
			}
			Reply reply = answer instanceof Reply ? (Reply) answer
					: new Reply(200, "application/json; charset=UTF-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
			send(ex, reply);
		} catch (Exception e) {
			System.err.println("stub server: " + ex.getRequestURI() + " failed");
			e.printStackTrace();
			send(ex, new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, Reply reply) throws IOException {
		ex.getResponseHeaders().set("Content-Type", reply.contentType);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(reply.status, head ? -1 : reply.body.length == 0 ? -1 : reply.body.length);
		if (!head && reply.body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply.body);
			}
		}
	}

	/** Runs the server by hand: java -cp CLASSES [-Dstub.http.port=8080 -Dstub.https.port=8443] stubserver.StubServer */
	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stub server: http on 127.0.0.1:" + httpPort + ", https on 127.0.0.1:"
				+ Integer.getInteger("stub.https.port", 443) + ", data in " + Data.dir().getAbsolutePath());
		Thread.currentThread().join();
	}
}
