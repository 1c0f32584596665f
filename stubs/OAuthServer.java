// Stand-in for the API's OAuth server, for tries and the example: it knows one app, APP_ID with
// APP_SECRET, and hands out fresh random tokens. No run reaches the real server.
// Run: java stubs/OAuthServer.java PORT APP_ID APP_SECRET
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OAuthServer {

	private static final int EXPIRES_IN = 3600;

	public static void main(final String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/emp/oauth2/v2/access_token", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
				if (!"client_credentials".equals(form.get("grant_type"))) {
					send(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
				} else if (!args[1].equals(form.get("app_id")) || !args[2].equals(form.get("app_secret"))) {
					send(exchange, 401, "{\"error\":\"invalid_client\"}");
				} else {
					StringBuilder json = new StringBuilder("{\"access_token\":\"").append(UUID.randomUUID())
							.append("\",\"expires_in\":").append(EXPIRES_IN);
					for (String name : new String[] {"state", "scope"}) {
						if (form.containsKey(name)) {
							json.append(",\"").append(name).append("\":\"")
									.append(form.get(name).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
						}
					}
					send(exchange, 200, json.append('}').toString());
				}
			}
		});
		server.createContext("/emp/oauth2/v2/authorize", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
				String redirect = query.get("redirect_uri");
				if (!args[1].equals(query.get("app_id")) || redirect == null
						|| !"token".equals(query.get("response_type"))) {
					send(exchange, 400, "unknown app_id, or no redirect_uri, or response_type is not token");
					return;
				}
				String state = query.get("state");
				exchange.getResponseHeaders().set("Location", redirect + "#access_token="
						+ UUID.randomUUID() + "&expires_in=" + EXPIRES_IN
						+ (state == null ? "" : "&state=" + URLEncoder.encode(state, UTF_8)));
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
			}
		});
		server.start();
		System.out.println("OAuthServer on 127.0.0.1:" + args[0]);
	}

	private static Map<String, String> parse(String encoded) {
		Map<String, String> pairs = new HashMap<String, String>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				String[] nameValue = pair.split("=", 2);
				pairs.put(URLDecoder.decode(nameValue[0], UTF_8),
						nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], UTF_8));
			}
		}
		return pairs;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
