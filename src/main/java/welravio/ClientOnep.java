/*
 * Client of the data service's JSON-RPC interface: each call is POSTed to the service URL as
 * {"auth":{"cik":...},"calls":[{"id":1,"procedure":...,"arguments":[{"alias":...},...]}]} and the
 * call's status and result come back as a Result.
 */
package welravio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ClientOnep {

	public ClientOnep(String url, int timeoutSeconds, String cik) {
		url_ = url;
		// Seconds become milliseconds once here, e.g. 10 s gives 10000 ms, used for both the
		// connect and the read timeout.
		timeoutMilliseconds_ = timeoutSeconds * 1000;
		cik_ = cik;
	}

	public Result write(String alias, int value) throws OneException {
		// The cast selects the private Object overload; the value is boxed as an Integer and so
		// goes out as a JSON number.
		return write(alias, (Object) value);
	}

	public Result write(String alias, String value) throws OneException {
		return write(alias, (Object) value);
	}

	private Result write(String alias, Object value) throws OneException {
		JSONArray arguments = aliasArguments(alias);
		// Arguments become [{"alias":alias},value].
		arguments.add(value);
		return call(cik_, "write", arguments);
	}

	/**
	 * The message holds the newest point as JSON text, [[seconds,value]].
	 */
	public Result read(String alias) throws OneException {
		JSONArray arguments = aliasArguments(alias);
		JSONObject options = new JSONObject();
		// A limit of 1 asks for the newest point only.
		options.put("limit", 1);
		arguments.add(options);
		return call(cik_, "read", arguments);
	}

	/**
	 * Uses the cik passed in, not the one given to the constructor, and always sends an empty
	 * options object after the points.
	 */
	public Result record(String cik, String alias, JSONArray points, String options) throws OneException {
		JSONArray arguments = aliasArguments(alias);
		arguments.add(points);
		arguments.add(new JSONObject());
		return call(cik, "record", arguments);
	}

	private static JSONArray aliasArguments(String alias) {
		JSONObject resource = new JSONObject();
		resource.put("alias", alias);
		JSONArray arguments = new JSONArray();
		arguments.add(resource);
		return arguments;
	}

	private Result call(String cik, String procedure, JSONArray arguments) throws OneException {
		JSONObject auth = new JSONObject();
		auth.put("cik", cik);
		JSONObject call = new JSONObject();
		// Each request carries exactly one call, so the first element of the answer array is that
		// call's result.
		call.put("id", 1);
		call.put("procedure", procedure);
		call.put("arguments", arguments);
		JSONArray calls = new JSONArray();
		calls.add(call);
		JSONObject request = new JSONObject();
		request.put("auth", auth);
		request.put("calls", calls);

		// A JSON object answer is taken as a refusal of the whole request, while a per-call answer
		// is an array.
		Object answer = JSONValue.parse(post(request.toJSONString()));
		if (answer instanceof JSONObject) {
			// The whole request was refused, e.g. {"error":{"code":401,"message":"Invalid"}}.
			throw new OnePlatformException(String.valueOf(((JSONObject) answer).get("error")));
		}
		// Anything that is not a non-empty array whose first element is an object is reported as
		// an unexpected answer.
		if (!(answer instanceof JSONArray) || ((JSONArray) answer).isEmpty()
				|| !(((JSONArray) answer).get(0) instanceof JSONObject)) {
			throw new HttpRPCResponseException("Unexpected answer to " + procedure + ".");
		}
		JSONObject callResult = (JSONObject) ((JSONArray) answer).get(0);
		Object result = callResult.get("result");
		// String results are kept as they are; arrays and other JSON are written back as JSON
		// text, which is why read returns text; a missing result gives a null message.
		String message = result == null ? null
				: (result instanceof String ? (String) result : JSONValue.toJSONString(result));
		// Any status not equal to Result.OK, including a missing one, becomes FAIL.
		return new Result(Result.OK.equals(callResult.get("status")) ? Result.OK : Result.FAIL, message);
	}

	private String post(String body) throws OneException {
		HttpURLConnection connection = null;
		int code;
		String answer;
		try {
			connection = (HttpURLConnection) new URL(url_).openConnection();
			connection.setConnectTimeout(timeoutMilliseconds_);
			connection.setReadTimeout(timeoutMilliseconds_);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			code = connection.getResponseCode();
			// Codes of 400 and above are read from the error stream, which can be null; the body
			// is then empty.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			if (in != null) {
				in.transferTo(text);
				in.close();
			}
			answer = text.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Any I/O failure, including a timeout, becomes an HttpRPCRequestException, and the
			// finally block disconnects on every path.
			throw new HttpRPCRequestException("Request to " + url_ + " failed: " + e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		// Any code other than 200 throws here with the body text, after the connection is already
		// closed.
		if (code != HttpURLConnection.HTTP_OK) {
			throw new HttpRPCResponseException("HTTP " + code + ": " + answer);
		}
		return answer;
	}

	private final String url_;
	private final int timeoutMilliseconds_;
	private final String cik_;
}
