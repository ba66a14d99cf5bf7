/*
 * Pulls work for one enterprise and POS from the server and runs the loaded POS script once per
 * item in a new JavaScript engine. getAndExecuteOrders may first sleep for the print cooldown and
 * can skip old orders. It sends all per-order results back in one setOrdersResult call.
 * getAndProcessData hands each request to the script, which reports through CallBack. Both read
 * shared state in Main, and execute binds tools according to the flags on EstablishConnection.
 * Every script failure goes through failure, which logs, marks the tray icon and tells the handler
 * if one is set.
 */
package com.oblafen.smartPos;

import com.oblafen.smartPos.remote.Connection;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.sikuli.api.audio.DesktopSpeaker;

/**
 * Fetches the orders (or the process data) of the POS and runs the POS script on each one, with
 * the tools that the script names bound into the engine.
 */
public class ProcessOrders {

	/**
	 * Five minutes, 300000 ms, compared against the order's "time" read as epoch milliseconds.
	 */
	private static final long OLD_ORDER_MILLIS = 5 * 60 * 1000;

	private String enterpriseId;
	private String posId;
	/**
	 * May stay null; failures are then only logged and shown on the icon.
	 */
	ProcessOrdersHandler processOrdersHandler = null;

	public interface ProcessOrdersHandler {
		void OnError(Integer errorCode);
	}

	public ProcessOrders(String enterpriseId, String posId) {
		this.enterpriseId = enterpriseId;
		this.posId = posId;
	}

	public void setProcessOrderHandler(ProcessOrdersHandler processOrdersHandler) {
		this.processOrdersHandler = processOrdersHandler;
	}

	/**
	 * Runs the script on each new order and reports the results. polling is true for the call made
	 * while no socket can be opened.
	 */
	public void getAndExecuteOrders(boolean polling) {
		// Checked before any server call, so without a script nothing is fetched.
		if (Main.scriptData == null) {
			Main.log("No script loaded, orders not fetched" + (polling ? " (poll)" : ""));
			return;
		}
		JsonArray orders = Main.apiCalls.getOrders(enterpriseId, posId);
		// A failed fetch and an empty batch both return without sending any report.
		if (orders == null || orders.size() == 0)
			return;

		// The cooldown applies once per batch and is then reset. For example, delayInc 3 sleeps
		// 3000 ms, and an interrupt cuts the wait short but still resets it.
		if (Main.delayInc > 0) {
			Main.log("Waiting " + Main.delayInc + " seconds before printing");
			try {
				Thread.sleep(Main.delayInc * 1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Main.delayInc = 0;
		}

		JsonArray results = new JsonArray();
		for (JsonElement element : orders) {
			JsonObject order = element.getAsJsonObject();
			JsonObject result = new JsonObject();
			result.add("orderId", order.get("orderId"));
			// Any value other than "No" turns skipping on. An order stamped 6 minutes ago gives
			// 360000 > 300000 and is marked IGNORED.
			if (!Main.ignoreOlderOrders.equals("No")
					&& System.currentTimeMillis() - order.get("time").getAsLong() > OLD_ORDER_MILLIS) {
				Main.log("Ignoring older order " + order.get("orderId"));
				result.addProperty("result", "IGNORED");
			} else {
				try {
					// String.valueOf turns a null script result into the text "null".
					result.addProperty("message", String.valueOf(execute("order", order, null)));
					result.addProperty("result", "OK");
				} catch (Exception e) {
					failure(e);
					result.addProperty("result", "ERROR");
					result.addProperty("message", e.getMessage());
				}
			}
			results.add(result);
		}
		// Sent once after the whole batch; its answer is not checked.
		Main.apiCalls.setOrdersResult(enterpriseId, posId, results);
	}

	/** Runs the script on each process-data request; the script reports through CallBack. */
	public void getAndProcessData(boolean polling) {
		if (Main.scriptData == null) {
			Main.log("No script loaded, process data not fetched" + (polling ? " (poll)" : ""));
			return;
		}
		JsonArray requests = Main.apiCalls.getProcessData(enterpriseId, posId);
		// Only a failure stops here; an empty array loops zero times.
		if (requests == null)
			return;
		for (JsonElement request : requests) {
			try {
				execute("processData", request.getAsJsonObject(), new CallBack());
			} catch (Exception e) {
				failure(e);
			}
		}
	}

	private Object execute(String name, JsonObject data, CallBack callBack) throws ScriptException {
		// A new engine per item, so variables left by one run do not reach the next.
		ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
		// The item is bound as a JSON string under "order" or "processData", not as an object.
		engine.put(name, data.toString());
		if (EstablishConnection.Printer)
			engine.put("Printer", new Printer());
		if (EstablishConnection.Browser)
			engine.put("Browser", new Browser());
		if (EstablishConnection.Connection)
			engine.put("Connection", new Connection());
		if (EstablishConnection.Email)
			engine.put("Email", new Email());
		if (EstablishConnection.DesktopSpeaker)
			engine.put("DesktopSpeaker", new DesktopSpeaker());
		if (callBack != null)
			engine.put("CallBack", callBack);
		// This value is what getAndExecuteOrders stores as the order's message.
		return engine.eval(EstablishConnection.getSCRIPT());
	}

	private void failure(Exception e) {
		Main.log("Error executing the script: " + e.getMessage());
		OblaFenIcon.setExecutingError();
		if (processOrdersHandler != null)
			processOrdersHandler.OnError(1);
	}
}
