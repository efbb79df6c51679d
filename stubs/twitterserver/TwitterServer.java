/*
 * Stand-in for Twitter's API (a sign-in service, not rebuilt here): a small program started on
 * this machine, `java -cp target/classes twitterserver.TwitterServer PORT`. It speaks OAuth 1.0a with HMAC-SHA1 signatures for the app's consumer
 * key: request token, an authorize page that sends the browser back to the app's callback with a
 * verifier, access token, and status update, which refuses a request not signed with an access
 * token it gave and otherwise keeps and prints the status. The app reaches it through
 * -Ddroidpet.twitter.url=http://127.0.0.1:PORT.
 */
package twitterserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TwitterServer {
	/** The app's consumer key and secret, as registered with this server. */
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** Request tokens: token -> {secret, callback, verifier}. */
	private final Map<String, String[]> requestTokens = new HashMap<String, String[]>();
	/** Access tokens: token -> secret. */
	private final Map<String, String> accessTokens = new HashMap<String, String>();
	public final List<String> statuses = new ArrayList<String>();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;

	public TwitterServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = new TwitterServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090).start();
		System.out.println("twitter stand-in on http://127.0.0.1:" + port);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Map<String, String> oauth = new HashMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null) {
			Matcher m = HEADER_PARAM.matcher(header);
			while (m.find()) oauth.put(m.group(1), decode(m.group(2)));
		}
		String token = oauth.get("oauth_token");
		if (path.equals("/oauth/request_token") && signed(exchange, oauth, query, body, "")) {
			String[] request = { secret(), oauth.get("oauth_callback"), null };
			String requestToken = secret();
			requestTokens.put(requestToken, request);
			answer(exchange, 200, "oauth_token=" + requestToken + "&oauth_token_secret=" + request[0] + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize") && requestTokens.containsKey(query.get("oauth_token"))) {
			String[] request = requestTokens.get(query.get("oauth_token"));
			request[2] = secret();
			exchange.getResponseHeaders().set("Location", request[1] + "?oauth_token=" + query.get("oauth_token") + "&oauth_verifier=" + request[2]);
			answer(exchange, 302, "<html><body>Authorized: back to the app.</body></html>");
		} else if (path.equals("/oauth/access_token") && requestTokens.containsKey(token)
				&& requestTokens.get(token)[2] != null && requestTokens.get(token)[2].equals(oauth.get("oauth_verifier"))
				&& signed(exchange, oauth, query, body, requestTokens.get(token)[0])) {
			requestTokens.remove(token);
			String accessToken = secret();
			accessTokens.put(accessToken, secret());
			answer(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret=" + accessTokens.get(accessToken) + "&screen_name=droidpet");
		} else if (path.equals("/1.1/statuses/update.json") && accessTokens.containsKey(token)
				&& signed(exchange, oauth, query, body, accessTokens.get(token)) && body.get("status") != null) {
			statuses.add(body.get("status"));
			System.out.println("twitter stand-in: status " + statuses.size() + ": " + body.get("status"));
			answer(exchange, 200, "{\"id\":" + statuses.size() + "}");
		} else {
			System.out.println("twitter stand-in: refused " + exchange.getRequestMethod() + " " + path);
			answer(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
		}
	}

	/** Checks the request's HMAC-SHA1 signature with the consumer secret and the token's secret. */
	private boolean signed(HttpExchange exchange, Map<String, String> oauth, Map<String, String> query,
			Map<String, String> body, String tokenSecret) {
		if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key")) || oauth.get("oauth_signature") == null) return false;
		List<String> pairs = new ArrayList<String>();
		for (Map<String, String> params : List.of(oauth, query, body)) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) {
					pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
				}
			}
		}
		pairs.sort(null);
		String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
		String base = exchange.getRequestMethod() + "&" + encode(url) + "&" + encode(String.join("&", pairs));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(CONSUMER_SECRET) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String signature = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			return signature.equals(oauth.get("oauth_signature"));
		} catch (Exception e) {
			return false;
		}
	}

	private String secret() {
		byte[] bytes = new byte[12];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static Map<String, String> form(String text) {
		Map<String, String> values = new HashMap<String, String>();
		if (text == null) return values;
		for (String pair : text.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) values.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
		}
		return values;
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	/** OAuth's percent-encoding (RFC 3986). */
	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
