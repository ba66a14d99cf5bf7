/*
 * Wraps each server action as one HTTP call to the OBLAFEN address and turns the answer into Gson
 * objects. Reads build a query string with path and go through doUrlStuff. Writes send a JSON body
 * by POST to the same kind of path. Every path starts with the sessionId stored by the last
 * authenticate. Every answer passes through parse, which yields null when the text is not a JSON
 * object. failed treats null or an errorCode member as failure, so the getters return null (false
 * for getExportStatus) in both cases.
 */
package com.oblafen.smartPos;

import com.oblafen.smartPos.data.HostData;
import com.oblafen.smartPos.data.ScriptData;
import com.oblafen.smartPos.remote.Connection;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The calls to the back-end server under OBLAFEN: reads go through Connection.doUrlStuff, reports
 * through Connection.createHTTPPostDataCall. Errors come back as {"errorCode":N}.
 */
public class ApiCallsAndRelatedMethods {

	/**
	 * Public and mutable; relative paths from path are appended as they are, e.g.
	 * "/getOrders?sessionId=..." becomes the full address.
	 */
	public static String OBLAFEN = "http://localhost:8080/MenuAPI";
	/** The session of the last authentication, kept with its JSON quotes. */
	public static String sessionId = "";

	/**
	 * Only its plain HTTP helpers are used here; connect is not called from this class.
	 */
	private Connection connection = new Connection();

	/** Reads a page: a full address, or with fullUrl false a path under OBLAFEN. */
	public String doUrlStuff(String url, boolean fullUrl) {
		// OBLAFEN has no trailing slash, so a relative url must start with "/", as path always
		// produces.
		return connection.doUrlStuff(fullUrl ? url : OBLAFEN + url);
	}

	public JsonObject authenticate(String userName, String password, boolean verbose) {
		// Also carries the previous sessionId, which is empty before the first login.
		JsonObject json = get("authenticate", "username", userName, "password", password);
		if (verbose)
			Main.log("Authenticate " + userName + ": " + json);
		// toString keeps the JSON quotes, so a session s1 is stored as "\"s1\"", and path strips
		// them again. An answer without sessionId leaves the old session in place.
		if (json != null && json.has("sessionId"))
			sessionId = json.get("sessionId").toString();
		return json;
	}

	public List<String> getEnterprisePosIds(String enterpriseId) {
		JsonObject json = get("getEnterprisePosIds", "enterpriseId", enterpriseId);
		if (failed(json))
			return null;
		List<String> posIds = new ArrayList<String>();
		for (JsonElement posId : json.getAsJsonArray("posIds"))
			posIds.add(posId.getAsString());
		return posIds;
	}

	public HostData getNotificationAccess(String enterpriseId, String posId) {
		JsonObject json = get("getNotificationAccess", "enterpriseId", enterpriseId, "posId", posId);
		if (failed(json))
			return null;
		// toString keeps quotes on strings but not on numbers: host "h" becomes "\"h\"", while
		// port 8080 becomes "8080".
		return new HostData(json.get("host").toString(), json.get("port").toString(), json.get("token").toString());
	}

	public ScriptData getTheScript(String enterpriseId, String posId) {
		JsonObject json = get("getTheScript", "enterpriseId", enterpriseId, "posId", posId);
		if (failed(json))
			return null;
		// getAsString, unlike the HostData fields, yields the bare text without quotes.
		return new ScriptData(json.get("script").getAsString(), json.get("executionType").getAsString());
	}

	/** True while the server holds more export data (orders) for this POS. */
	public boolean getExportStatus(String enterpriseId, String posId) {
		JsonObject json = get("getExportStatus", "enterpriseId", enterpriseId, "posId", posId);
		// The && short-circuits, so a failed call reads as nothing pending and pending is never
		// read.
		return !failed(json) && json.get("pending").getAsBoolean();
	}

	public JsonArray getOrders(String enterpriseId, String posId) {
		JsonObject json = get("getOrders", "enterpriseId", enterpriseId, "posId", posId);
		// null marks a failure, which callers can tell apart from an empty array.
		return failed(json) ? null : json.getAsJsonArray("orders");
	}

	public JsonArray getProcessData(String enterpriseId, String posId) {
		JsonObject json = get("getProcessData", "enterpriseId", enterpriseId, "posId", posId);
		return failed(json) ? null : json.getAsJsonArray("processData");
	}

	public JsonObject setOrdersResult(String enterpriseId, String posId, JsonArray results) {
		JsonObject data = new JsonObject();
		data.addProperty("enterpriseId", enterpriseId);
		data.addProperty("posId", posId);
		data.add("results", results);
		return post("setOrdersResult", data);
	}

	public JsonObject createUser(String userName, String password) {
		JsonObject data = new JsonObject();
		data.addProperty("username", userName);
		data.addProperty("password", password);
		return post("createUser", data);
	}

	public JsonObject updateUser(String enterpriseId, String userName, JsonObject userForm) {
		JsonObject data = new JsonObject();
		data.addProperty("enterpriseId", enterpriseId);
		data.addProperty("username", userName);
		data.add("userForm", userForm);
		return post("updateUser", data);
	}

	public JsonObject setProcessDataResult(String enterpriseId, String posId, String processId, JsonObject processData,
			String processResult, String resultMessage) {
		// Gson stores a null JsonObject as JsonNull, so "authenticateUser":null is still sent.
		return setProcessDataResult(enterpriseId, posId, processId, processData, processResult, resultMessage, null);
	}

	public JsonObject setProcessDataResult(String enterpriseId, String posId, String processId, JsonObject processData,
			String processResult, String resultMessage, JsonObject authenticateUser) {
		JsonObject data = new JsonObject();
		data.addProperty("enterpriseId", enterpriseId);
		data.addProperty("posId", posId);
		data.addProperty("processId", processId);
		data.add("data", processData);
		data.addProperty("processResult", processResult);
		data.addProperty("resultMessage", resultMessage);
		data.add("authenticateUser", authenticateUser);
		return post("setProcessDataResult", data);
	}

	private String path(String action, String... params) {
		// The regex removes one leading and one trailing quote: "\"s3cr3t\"" becomes s3cr3t before
		// encoding. The action itself is not encoded.
		StringBuilder path = new StringBuilder("/" + action + "?sessionId=" + encode(sessionId.replaceAll("^\"|\"$", "")));
		// Params are name/value pairs; an odd last name is dropped, e.g. ("a","1","b") adds only
		// &a=1. Names are not encoded.
		for (int i = 0; i + 1 < params.length; i += 2)
			path.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
		return path.toString();
	}

	private static String encode(String value) {
		// null becomes empty, and URLEncoder turns spaces into '+': "a b&c" becomes "a+b%26c".
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}

	private JsonObject get(String action, String... params) {
		return parse(action, doUrlStuff(path(action, params), false));
	}

	private JsonObject post(String action, JsonObject data) {
		// The session still travels in the query string; only the data goes in the body.
		return parse(action, connection.createHTTPPostDataCall(OBLAFEN + path(action), data.toString(), "application/json"));
	}

	private static JsonObject parse(String action, String answer) {
		try {
			// doUrlStuff returns "" on failure. Gson parses "" as JsonNull, and getAsJsonObject
			// then throws, which lands in the catch below. A JSON array or malformed text ends the
			// same way.
			return JsonParser.parseString(answer).getAsJsonObject();
		} catch (RuntimeException e) {
			Main.log(action + ": no answer from the server");
			return null;
		}
	}

	private static boolean failed(JsonObject json) {
		// The mere presence of errorCode counts as failure, whatever its value.
		return json == null || json.has("errorCode");
	}
}
