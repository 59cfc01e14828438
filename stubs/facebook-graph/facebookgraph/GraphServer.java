package facebookgraph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Facebook's Graph API server, for the share tests: HTTPS on this machine with a
 * self-signed certificate for HOST that keytool makes at start. It serves GET me (the user that
 * the access token belongs to) and POST me/feed (keeps the post, answers with its id, for a token
 * granted publish_actions); an unknown token gets Graph's OAuthException. Users and tokens are what the test adds.
 */
public class GraphServer {

	public static final String HOST = "graph.smartlink.test";
	private static final char[] PASSWORD = "graphstub".toCharArray();

	private final HttpsServer server;
	private final SSLContext clientContext;
	private final Map<String, Map<String, String>> users = new HashMap<String, Map<String, String>>();
	private final Set<String> publishers = new HashSet<String>();
	public final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public GraphServer() throws Exception {
		File dir = Files.createTempDirectory("graph").toFile();
		File store = new File(dir, "graph.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "graph", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + HOST,
				"-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, null);

		Certificate cert = keys.getCertificate("graph");
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		trusted.load(null, null);
		trusted.setCertificateEntry("graph", cert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, tmf.getTrustManagers(), null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** What a client needs to trust this server's certificate. */
	public SSLSocketFactory clientSocketFactory() {
		return clientContext.getSocketFactory();
	}

	/** A user whose token may post to the feed only when it was granted publish_actions. */
	public void addUser(String token, String id, String firstName, String name, boolean publishActions) {
		Map<String, String> user = new HashMap<String, String>();
		user.put("id", id);
		user.put("first_name", firstName);
		user.put("name", name);
		users.put(token, user);
		if (publishActions) {
			publishers.add(token);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		parseQuery(exchange.getRequestURI().getRawQuery(), params);
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(new String(body, StandardCharsets.UTF_8), type.substring(type.indexOf("boundary=") + 9), params);
		} else if (body.length > 0) {
			parseQuery(new String(body, StandardCharsets.UTF_8), params);
		}
		// The SDK puts its Graph version first, e.g. /v2.2/me.
		String path = exchange.getRequestURI().getPath().replaceFirst("^/v\\d+\\.\\d+", "");
		Map<String, String> user = users.get(params.get("access_token"));
		try {
			if (user == null) {
				send(exchange, 400, error("Invalid OAuth access token.", "OAuthException", 190));
			} else if (path.equals("/me") && exchange.getRequestMethod().equals("GET")) {
				send(exchange, 200, new JSONObject(user));
			} else if (path.equals("/me/feed") && !publishers.contains(params.get("access_token"))) {
				send(exchange, 403, error("(#200) The user hasn't authorized the application to perform this action",
						"OAuthException", 200));
			} else if (path.equals("/me/feed") && exchange.getRequestMethod().equals("POST")) {
				Map<String, String> post = new HashMap<String, String>();
				for (String field : new String[] { "name", "caption", "description", "link", "picture" }) {
					post.put(field, params.get(field));
				}
				posts.add(post);
				// Real Graph post ids join the user id and a post id with an underscore; here the
				// part after it is only the count of posts kept.
				send(exchange, 200, new JSONObject().put("id", user.get("id") + "_" + posts.size()));
			} else {
				// Only /me and /me/feed are known here, and a GET on /me/feed also ends in this
				// 404, where the real Graph API returns the feed.
				send(exchange, 404, error("Unknown path " + path, "GraphMethodException", 100));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static JSONObject error(String message, String type, int code) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code));
	}

	private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void parseQuery(String query, Map<String, String> params) {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	/** Form fields of a multipart/form-data body: name="..." in each part's header, then the value. */
	private static void parseMultipart(String body, String boundary, Map<String, String> params) {
		for (String part : body.split("--" + boundary)) {
			int headerEnd = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (headerEnd < 0 || name < 0 || name > headerEnd) {
				continue;
			}
			String value = part.substring(headerEnd + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			params.put(part.substring(name + 6, part.indexOf('"', name + 6)), value);
		}
	}
}
