/*
 * STAND-IN for the shop's back-end server, which commands many POS machines and can't be had here.
 * One small program with no dependencies: it serves the HTTP API under http://localhost:PORT/MenuAPI
 * and the notification socket on another port, with the user, businesses, POS ids and POS script
 * of the data file beside it (backend.properties). It checks the socket token, answers "ping"
 * with "pong" and pushes "SUCCESS" once orders are reported. It prints every call and report.
 *
 * Run from the repository root:  java stubs/backend/PosServer.java [httpPort socketPort]
 * Lines typed on its console:
 *   order TEXT      adds an order and pushes ApiAction_GetOrders
 *   oldorder TEXT   the same, with an order made 10 minutes ago
 *   process NAME    adds a process-data request for user NAME and pushes ApiAction_GetProcessData
 *   anything else   goes raw to the connected POS (ApiAction_NoOrders, TOKEN_NOT_FOUND, EMAIL_SEND:{...}, ...)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PosServer {

	static final Properties data = new Properties();
	static final Set<String> sessions = ConcurrentHashMap.newKeySet();
	static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	static final List<String> orders = new ArrayList<>();
	static final List<String> sentOrders = new ArrayList<>();
	static final List<String> processData = new ArrayList<>();
	static final List<PrintWriter> posClients = new CopyOnWriteArrayList<>();
	static int nextId = 1;

	public static void main(String[] args) throws Exception {
		try (FileReader reader = new FileReader(System.getProperty("data", "stubs/backend/backend.properties"))) {
			data.load(reader);
		}
		int httpPort = Integer.parseInt(args.length > 0 ? args[0] : data.getProperty("http.port"));
		int socketPort = Integer.parseInt(args.length > 1 ? args[1] : data.getProperty("socket.port"));
		data.setProperty("socket.port", String.valueOf(socketPort));

		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
		http.createContext("/MenuAPI/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String action = path.substring(path.lastIndexOf('/') + 1);
			log("<- " + action + " " + query + (body.isEmpty() ? "" : " " + body));
			String answer = answer(action, query);
			log("-> " + answer);
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		http.start();

		ServerSocket notifications = new ServerSocket(socketPort, 50, java.net.InetAddress.getByName("localhost"));
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = notifications.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					log("accept: " + e);
				}
			}
		});
		acceptor.start();
		log("API on http://localhost:" + httpPort + "/MenuAPI, notifications on port " + socketPort);

		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			if (line.startsWith("order ") || line.startsWith("oldorder ")) {
				long time = System.currentTimeMillis() - (line.startsWith("old") ? 10 * 60 * 1000 : 0);
				synchronized (orders) {
					orders.add("{\"orderId\":" + nextId++ + ",\"time\":" + time + ",\"text\":" + quote(line.substring(line.indexOf(' ') + 1)) + "}");
				}
				push("ApiAction_GetOrders");
			} else if (line.startsWith("process ")) {
				synchronized (processData) {
					processData.add("{\"processId\":\"p" + nextId++ + "\",\"username\":" + quote(line.substring(8)) + "}");
				}
				push("ApiAction_GetProcessData");
			} else if (!line.isEmpty()) {
				push(line);
			}
		}
	}

	static String answer(String action, Map<String, String> query) {
		if (action.equals("authenticate")) {
			if (!data.getProperty("username").equals(query.get("username"))
					|| !sha256(data.getProperty("password")).equals(query.get("password")))
				return "{\"errorCode\":109}";
			String session = UUID.randomUUID().toString();
			sessions.add(session);
			List<String> ids = new ArrayList<>(), names = new ArrayList<>();
			for (String id : data.getProperty("enterprise.ids").split(",")) {
				ids.add(quote(id));
				names.add(quote(data.getProperty("enterprise." + id + ".name")));
			}
			return "{\"sessionId\":" + quote(session) + ",\"enterpriseIds\":" + ids + ",\"enterpriseNames\":" + names + "}";
		}
		if (!sessions.contains(query.getOrDefault("sessionId", "")))
			return "{\"errorCode\":110}";
		String posIds = data.getProperty("enterprise." + query.get("enterpriseId") + ".posIds");
		switch (action) {
		case "getEnterprisePosIds":
			if (posIds == null)
				return "{\"errorCode\":111}";
			List<String> list = new ArrayList<>();
			for (String posId : posIds.split(","))
				list.add(quote(posId));
			return "{\"posIds\":" + list + "}";
		case "getNotificationAccess":
			if (posIds == null)
				return "{\"errorCode\":111}";
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			return "{\"host\":" + quote("http://" + data.getProperty("socket.host") + "/") + ",\"port\":"
					+ quote(data.getProperty("socket.port")) + ",\"token\":" + quote(token) + "}";
		case "getTheScript":
			return "{\"script\":" + quote(data.getProperty("script")) + ",\"executionType\":"
					+ quote(data.getProperty("script.executionType")) + "}";
		case "getExportStatus":
			synchronized (orders) {
				return "{\"pending\":" + !orders.isEmpty() + "}";
			}
		case "getOrders":
			synchronized (orders) {
				sentOrders.addAll(orders);
				orders.clear();
				return "{\"orders\":" + sentOrders + "}";
			}
		case "getProcessData":
			synchronized (processData) {
				String answer = "{\"processData\":" + processData + "}";
				processData.clear();
				return answer;
			}
		case "setOrdersResult":
			synchronized (orders) {
				sentOrders.clear();
			}
			new Thread(() -> push("SUCCESS")).start();
			return "{\"result\":\"OK\"}";
		case "createUser":
		case "updateUser":
		case "setProcessDataResult":
			return "{\"result\":\"OK\"}";
		default:
			return "{\"errorCode\":404}";
		}
	}

	static void serve(Socket socket) {
		try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			String token = in.readLine();
			if (token == null || !tokens.contains(token)) {
				log("socket: unknown token " + token);
				out.println("TOKEN_NOT_FOUND");
				return;
			}
			log("socket: POS connected");
			posClients.add(out);
			String line;
			while ((line = in.readLine()) != null) {
				log("socket <- " + line);
				if (line.equals("ping")) {
					out.println("pong");
					log("socket -> pong");
				}
			}
			posClients.remove(out);
			log("socket: POS disconnected");
		} catch (IOException e) {
			log("socket: " + e);
		}
	}

	static void push(String message) {
		if (posClients.isEmpty())
			log("no POS connected for " + message);
		for (PrintWriter out : posClients) {
			out.println(message);
			log("socket -> " + message);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return query;
	}

	static String quote(String text) {
		StringBuilder json = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\')
				json.append('\\').append(c);
			else if (c < ' ')
				json.append(String.format("\\u%04x", (int) c));
			else
				json.append(c);
		}
		return json.append('"').toString();
	}

	static String sha256(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void log(String text) {
		System.out.println(java.time.LocalTime.now().withNano(0) + " " + text);
	}
}
