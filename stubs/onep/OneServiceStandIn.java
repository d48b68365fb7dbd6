/*
 * Stand-in for the cloud data service, which cannot be had here. It answers on 127.0.0.1:
 *   POST any other path: JSON-RPC {"auth":{"cik":CIK},"calls":[{"id":N,"procedure":P,
 *        "arguments":[{"alias":A},...]}]} with the procedures write (adds [now, value]),
 *        read (the newest point, or "limit" of them, newest first) and record (adds the given
 *        [seconds, value] points); points are kept in memory per cik and alias. A cik that is
 *        not 40 hex digits is refused as a whole, an unknown procedure with status "fail".
 *   POST /provision/activate: form fields vendor, model, sn; answers a new cik (200), or 409
 *        for an sn already activated.
 *   GET /ip: the caller's address.
 * Start: java -cp <classes>:<json-simple jar> onep.OneServiceStandIn [port, default 8088]
 */
package onep;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OneServiceStandIn {

	private final HttpServer server;
	private final Map<String, List<JSONArray>> points = new HashMap<>();
	private final Set<String> activated = new HashSet<>();

	public OneServiceStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::rpc);
		server.createContext("/provision/activate", this::activate);
		server.createContext("/ip", exchange -> answer(exchange, 200,
				exchange.getRemoteAddress().getAddress().getHostAddress()));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		OneServiceStandIn service = new OneServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
		System.out.println("Cloud service stand-in on http://127.0.0.1:" + service.getPort() + "/onep:v1/rpc/process");
	}

	private synchronized void rpc(HttpExchange exchange) throws IOException {
		Object parsed = JSONValue.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (!"POST".equals(exchange.getRequestMethod()) || !(parsed instanceof JSONObject)) {
			answer(exchange, 400, "Bad request");
			return;
		}
		JSONObject request = (JSONObject) parsed;
		Object auth = request.get("auth");
		Object cik = auth instanceof JSONObject ? ((JSONObject) auth).get("cik") : null;
		if (!(cik instanceof String) || !((String) cik).matches("[0-9a-fA-F]{40}")) {
			JSONObject error = new JSONObject();
			error.put("code", 401);
			error.put("message", "Invalid");
			JSONObject refusal = new JSONObject();
			refusal.put("error", error);
			answer(exchange, 200, refusal.toJSONString());
			return;
		}
		JSONArray results = new JSONArray();
		for (Object item : (JSONArray) request.get("calls")) {
			JSONObject call = (JSONObject) item;
			JSONArray arguments = (JSONArray) call.get("arguments");
			String alias = (String) ((JSONObject) arguments.get(0)).get("alias");
			List<JSONArray> series = points.computeIfAbsent(cik + "/" + alias, key -> new ArrayList<>());
			JSONObject result = new JSONObject();
			result.put("id", call.get("id"));
			result.put("status", "ok");
			switch (String.valueOf(call.get("procedure"))) {
			case "write":
				series.add(point(System.currentTimeMillis() / 1000, arguments.get(1)));
				break;
			case "record":
				for (Object p : (JSONArray) arguments.get(1))
					series.add((JSONArray) p);
				break;
			case "read":
				long limit = 1;
				if (arguments.size() > 1 && ((JSONObject) arguments.get(1)).get("limit") != null)
					limit = ((Number) ((JSONObject) arguments.get(1)).get("limit")).longValue();
				List<JSONArray> newestFirst = new ArrayList<>(series);
				Collections.reverse(newestFirst);
				newestFirst.sort((a, b) -> Long.compare(((Number) b.get(0)).longValue(), ((Number) a.get(0)).longValue()));
				JSONArray read = new JSONArray();
				read.addAll(newestFirst.subList(0, (int) Math.min(limit, newestFirst.size())));
				result.put("result", read);
				break;
			default:
				result.put("status", "fail");
			}
			results.add(result);
		}
		answer(exchange, 200, results.toJSONString());
	}

	private static JSONArray point(long seconds, Object value) {
		JSONArray point = new JSONArray();
		point.add(seconds);
		point.add(value);
		return point;
	}

	private synchronized void activate(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2)
				form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
		}
		String sn = form.get("sn");
		if (!"POST".equals(exchange.getRequestMethod()) || sn == null || !activated.add(sn)) {
			System.out.println("Activation refused: sn " + sn);
			answer(exchange, 409, "Conflict");
			return;
		}
		byte[] random = new byte[20];
		new SecureRandom().nextBytes(random);
		StringBuilder newCik = new StringBuilder();
		for (byte b : random)
			newCik.append(String.format("%02x", b));
		System.out.println("Activated vendor " + form.get("vendor") + ", model " + form.get("model") + ", sn " + sn);
		answer(exchange, 200, newCik.toString());
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
