package com.oblafen.smartPos;

import com.oblafen.smartPos.oblafen_switch.ClickIcon;
import com.oblafen.smartPos.data.HostData;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * The Class Notifications. Create the connection with the socket and wait for
 * new notifications. When receiving a new notification the Engine initiates.
 */
public class Notifications {
	/**
	 * The Enum Notification.
	 */
	public enum Notification {
		/**
		 * Tokens that may arrive from the socket. processNotifications matches on string prefixes,
		 * not on this enum, and also handles prefixes that are not listed here.
		 */
		ApiAction_GetOrders, ApiAction_NoOrders, ApiAction_GetPosScripts,pong,errorMessage,SUCCESS
	}
	static int ct=0;
	/** The token. */
	private static String token;
	/** The socket. */
	public static Socket socket;

	/** The enterprise id. */
	private String enterpriseId;
	
	/** The pos ID. */
	private  String posID;
	/** The buf in. */
	private static BufferedReader bufIn;
	/** The socket that bufIn reads from. */
	private static Socket bufInSocket;
	
	public static BufferedWriter bufOut;
	/** The ping pong. */
	public PingPong pingPong;
	/**
	 * Refreshed whenever a notification is processed, a socket opens or a missing pong is handled.
	 */
	public static long lastActiveTime = System.currentTimeMillis();
	boolean error = false;
	public ProcessOrders processOrders;
	private ClickIcon clickIcon;
	private static String host;
	private static Integer port;
	boolean blocking = false;
	boolean isConnected;

	/**
	 * Read by start() after each notification; false ends the receive loop once the current wait
	 * returns.
	 */
	private static boolean keepRunning = true;

	/**
	 * Checks if is keep running.
	 *
	 * @return true, if is keep running
	 */
	public static boolean isKeepRunning() {
		return keepRunning;
	}

	/**
	 * Sets the keep running.
	 *
	 * @param keepRunning
	 *            the new keep running
	 */
	public static void setKeepRunning(boolean keepRunning) {
		// Be sure this dont abort the connection
		Notifications.keepRunning = keepRunning;
		// On stop, one more ping is sent so the server sees activity while the loop winds down. It
		// is skipped silently when no socket is open.
		if (!Notifications.keepRunning) {
			try {
				Main.log("keep doing PINGs");
				sendToSocket("ping");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores the socket host, port and token of the notification server.
	 *
	 * @param hostData
	 *            the notification access data
	 * @param enterpriseId
	 *            the enterprise id
	 * @param posId
	 *            the pos ID
	 */
	public void setValues(HostData hostData, String enterpriseId, String posId) {

		String tempHost = hostData.getHost().replaceAll("^\"|\"$", "");
		tempHost = tempHost.replace("http://", "");
		tempHost = tempHost.replace("/", "");
		host = tempHost;
		// Throws NumberFormatException if the port, after removing quotes, is not an integer.
		port = Integer.parseInt(hostData.getPort().replaceAll("^\"|\"$", ""));
		token = hostData.getToken().replaceAll("^\"|\"$", "");
		this.enterpriseId = enterpriseId.replaceAll("^\"|\"$", "");
		this.posID = posId;
		Main.enterpriseId = this.enterpriseId;
		Main.posId = this.posID;
	}

	public boolean getNotificationsAccess(String enterpriseId, String posId) {
		HostData host = null;

		// The "API" POS requests access with an empty POS id. Every other value is sent as given.
		if (posId.equals("API")) {
			host = Main.apiCalls.getNotificationAccess(enterpriseId, "");
		}

		else {
			host = Main.apiCalls.getNotificationAccess(enterpriseId, posId);
		}

		if (host != null) {
			setValues(host, enterpriseId, posId);
			return true;
		}
		return false;
	}

	/**
	 * Runs access lookup and script load in the constructor. When access fails, processOrders
	 * stays null, and a later openSockets failure would then hit a null reference.
	 */
	public Notifications(String enterpriseId, String posId) {

		if (getNotificationsAccess(enterpriseId, posId)) {
			isConnected = true;
			Main.scriptData = Main.apiCalls.getTheScript(this.getEnterpriseId(), this.getPosID());
			if (Main.scriptData != null) {

				Main.log("Script loaded, execution type: " + Main.scriptData.getExecutionType());
				EstablishConnection.setSCRIPT(Main.scriptData.getScript());
			}
			processOrders = new ProcessOrders(this.getEnterpriseId(), this.getPosID());
			processOrders.setProcessOrderHandler(new ProcessOrders.ProcessOrdersHandler() {

				@Override
				public void OnError(Integer errorCode) {
					isConnected = false;

				}
			});

		} else {
			Main.log("Error getingNotificationAccess  " + this.getEnterpriseId() + " " + this.getPosID());
			isConnected = false;
		}

	}

	public boolean restoreToken() {
		JsonObject json = Main.apiCalls.authenticate(Main.userName, Main.password, false);

		if (json == null || json.has("errorCode")) {

			Main.log("Restore token: False");
			return false;
		} else {
			// Re-authentication alone is not enough; the notification host, port and token are
			// reloaded too, because setValues overwrites the shared static fields.
			if (getNotificationsAccess(this.getEnterpriseId(), this.getPosID())) {
				Main.log("Restore token: True");
				return true;
			} else {
				Main.log("Restore token: False");
				return false;
			}
		}
	}

	public boolean restoreSockets() {
		// Close first and wait one second before reconnecting, so the old stream has ended before
		// a new socket replaces the static one.
		closeSockets();

		try {
			Thread.sleep(1000);

		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (restoreToken() && openSockets()) {
			OblaFenIcon.setNormal();
			// A GetPosScripts notification can clear the script; it is reloaded here so later
			// order runs have one.
			if (Main.scriptData == null) {

				if (refreshScript()) {
					return true;
				} else {
					OblaFenIcon.setNoWifi();
					Main.log("Restore sockets: ScriptData Error");
					return false;
				}
			} else {
				return true;
			}
		} else {
			Main.log("Restore sockets: False");
			return false;
		}

	}

	public boolean start() {
		clickIcon = new ClickIcon();

		Main.log("Start Function");
		// Retries once a minute with no limit. Each failed attempt also polls orders through
		// openSockets.
		while (!openSockets()) {
			try {

				Thread.sleep(60000);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		pingPong = new PingPong();
		pingPong.setPingPongHandler(new PingPong.PingPongHandler() {

			@Override
			public boolean OnMissingPong() {

				Main.log("Error: OnMissingPong()");
				OblaFenIcon.setNoWifi();
				// Orders that arrived while the link was down are fetched right after
				// reconnecting.
				boolean ans = restoreSockets();
				if (ans) {
					getAndExecuteOrders();
				}
				lastActiveTime = System.currentTimeMillis();
				return ans;
			}

			@Override
			public void OnInterfaceError() {
				Main.delayInc = 10; // 10 segundos cooldown para volver a imprimir
				Main.log("Error: OnInterfaceError()");
				OblaFenIcon.setNoWifi();
				restoreSockets();
			}

			@Override
			public void DoPing() {

				try {
					sendToSocket("ping");
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		});
		pingPong.start(); // Start the ping pong.

		// The body runs at least once even if keepRunning is already false.
		do {
			String answer = waitNotification();
			if (answer.length() > 0) {
				processNotifications(answer);
			}
		} while (Notifications.isKeepRunning());
		return true;

	}

	/**
	 * Send to socket.
	 *
	 * @param msg
	 *            the msg
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static void sendToSocket(String msg) throws IOException {
		Main.log("Try to send to Socket:"+msg);
		// Writes are silently dropped while no socket is open. bufOut is assumed non-null whenever
		// the socket is open.
		if (socket != null && ! socket.isClosed()) {
			Main.log("Send to Socket:"+msg);
			bufOut.write(msg);
			bufOut.newLine();
			bufOut.flush();
		}
	}

	static long ct1=0;
	/**
	 * Waits for a notification
	 * @return the notification (e.g. "SUCCESS").
	 * 
	 */
	private String waitNotification() {

		Main.log("Wait Notifications...P0");
		// Busy-waits with one-second sleeps until another thread (the ping-pong recovery) opens a
		// socket.
		while (socket == null || socket.isClosed()) {
			Main.log("Wait Notifications...Waiting socket to be valid...");
			try {

				Thread.sleep(1000);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Main.log("Wait Notifications...P1");
		try {
			// One reader per socket, so characters it buffered beyond one read come with the next.
			if (bufIn == null || bufInSocket != socket) {
				bufInSocket = socket;
				bufIn = new BufferedReader(new InputStreamReader(socket
						.getInputStream()));
			}
		} catch (IOException e1) {
			Main.log("Wait Notifications...Exit 1 :"+e1.getLocalizedMessage());
			try {
				Thread.sleep(10000);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return "";	
		} 
		Main.log("Wait Notifications...P2");
		CharArrayWriter caw = new CharArrayWriter();
		char[] response = new char[1000];
		int ans=0;
			
		try {
			 // A single read of at most 1000 chars. A message may be split across reads, or
			 // several may arrive together; processNotifications handles the second case by
			 // consuming prefixes.
			 ans = bufIn.read(response, 0, response.length);
			// End of stream: the socket is closed and the pseudo-notification "RESTORE" is
			// returned. It is consumed as a no-op, leaving recovery to the missing-pong path.
			if (ans == -1) {
				closeSockets();
				OblaFenIcon.setExecutingError();
				Main.log("Wait Notifications...Exit -1");
				return "RESTORE";
			}
			
		} catch (IOException e) {
			Main.log("Wait Notifications...Exit 2 "+e.getLocalizedMessage());
			try {
				Thread.sleep(10000);

			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			return "";	
		}
		
		// Scans the whole buffer instead of the first ans chars. Unused slots are '\0' and get
		// skipped, so only fresh data is kept.
		for (char c : response) {
			if (c != '\0')
				caw.append(c);
		}
		Main.log("Wait Notifications...Exit 3");
		// Newlines are removed, so concatenated tokens such as "pong\npong" become "pongpong" and
		// are split by prefix matching.
		return caw.toString().replace("\n", "");
	}

	static int ctCloseSockets=0;
	/**
	 * Closes the TCP sockets.
	 * 
	 */
	public synchronized void closeSockets() {
		Main.log("Closing Sockets Function");
		// The method is synchronized, so one close runs at a time and the counter stays exact.
		while (ctCloseSockets>0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		ctCloseSockets++;
		Main.log("Try to close Sockets ");
		try {
			if (socket != null) {
				try {
					Main.log("shutdownInput" );
					socket.shutdownInput();
					Main.log("shutdownOutput" );
					socket.shutdownOutput();
				} catch (IOException e) {
					// An already shut or reset connection is still closed below
					Main.log(e.getMessage());
				}
			
				Main.log("socket close" );
				socket.close();
				Main.log("bufOut close" );
			}
			if (bufOut != null) {
				bufOut.close();
				
			}
			Main.log("closed" );
			socket = null;
			bufOut = null;
		} catch (Exception e) {
			Main.log( e.getMessage());
		}
		ctCloseSockets--;
	}

	/**
	 * Opens the TCP sockets.
	 * @return validation of the open sockets process.
	 */
	public boolean openSockets() {
		Main.log("Opening Sockets Function");

		try {
			socket = new Socket(host, port);
			bufOut = new BufferedWriter(new OutputStreamWriter(socket
					.getOutputStream()));
		} catch (IOException e1) {
			Main.log("Some error occured while trying to connect to the socket server");

			// If the connection does NOT succeed, just perform a localizator
			// call
			closeSockets();

			// With no socket, orders are still pulled once by polling.
			processOrders.getAndExecuteOrders(true);
			return false;
		}


		try {
			// The first line sent on a new connection authenticates it with the token.
			sendToSocket(token);
		} catch (IOException e) {
			Main.log("Error sending data to the socket!");

			// Close the connection that took no token, just perform a localizator call
			closeSockets();
			processOrders.getAndExecuteOrders(true);
			return false;
		}

		Main.log("Sockets Opened Ok");
		lastActiveTime = System.currentTimeMillis();		
		return true;
	}
	
	public boolean refreshScript() {
		
		Main.scriptData = Main.apiCalls.getTheScript(this.enterpriseId, posID);
		if (Main.scriptData == null) {
			
			Main.log("Error Reading Script");
			return false;
		}
		else {
			EstablishConnection.setSCRIPT(Main.scriptData.getScript());
			Main.log("Script refreshed, execution type: " + Main.scriptData.getExecutionType());
			return true;
		}
	}

	/**
	 * Gets the and execute orders. For non automatic scripts it waits until
	 * the click icon is hidden.
	 */
	public void getAndExecuteOrders() {

		if (Main.scriptData == null) {
			refreshScript();
		}
		
		if (Main.scriptData != null) {
			// Any execution type other than "automatic" waits until the user dismisses the click
			// icon before running. The icon is shown on this thread and hidden elsewhere.
			if (! Main.scriptData.getExecutionType().equals("automatic")) {
				clickIcon.setVisible(true);
				while (clickIcon.isVisible())
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Pings are paused so a slow order run is not taken for a missing pong.
				pingPong.setActive(false); // pause ping pong while the orders are processed
				processOrders.getAndExecuteOrders(false);	
				pingPong.setActive(true);
			}
			else {
				pingPong.setActive(false); // pause ping pong while the orders are processed
				processOrders.getAndExecuteOrders(false);	
				pingPong.setActive(true);
			}
		}
		else {
			Main.log("ERROR EXECUTING ORDER... MISSING SCRIPT");
		}

	}
	
	public void getAndProcessData() {
		if (Main.scriptData == null) {
			refreshScript();
		}

		if (Main.scriptData != null) {
			if (! Main.scriptData.getExecutionType().equals("automatic")) {
				clickIcon.setVisible(true);
				while (clickIcon.isVisible())
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				pingPong.setActive(false); // pause ping pong while the data is processed
				processOrders.getAndProcessData(false);	
				pingPong.setActive(true);
			}
			else { 
				pingPong.setActive(false); // pause ping pong while the data is processed
				processOrders.getAndProcessData(false);	
				pingPong.setActive(true);
			}
		}
		else {
			Main.log("ERROR EXECUTING ORDER... MISSING SCRIPT");
		}

	}
	/**
	 * Proccess the notification data.
	 *
	 * @param not
	 *            the notification.
	 */	
	public void processNotifications(String not){
		String notification = not;
		// Each branch removes the prefix it matched and loops on the rest. An unknown prefix drops
		// the whole remainder.
		do {
			Main.log("Notification:" + notification);
			lastActiveTime = System.currentTimeMillis();
			
			if (notification.startsWith("ApiAction_GetProcessData")) {
				notification=notification.substring("ApiAction_GetProcessData".length());
				getAndProcessData();		
			}
			else if (notification.startsWith("ApiAction_GetOrders")) {
				notification=notification.substring("ApiAction_GetOrders".length());
				getAndExecuteOrders();
			
			} else if (notification.startsWith("ApiAction_NoOrders")) {
				notification=notification.substring("ApiAction_NoOrders".length());
				clickIcon.setVisible(false);
			}
			else if (notification.startsWith("ApiAction_GetPosScripts")) {
				notification=notification.substring("ApiAction_GetPosScripts".length());
				Main.scriptData = null;
			}
			else if (notification.startsWith("pong")) {
				notification=notification.substring("pong".length());
				pingPong.pongReceived();
				
			}
			else if (notification.startsWith("SUCCESS")) { // customer confirmation of orders successfully printed
				notification=notification.substring("SUCCESS".length());
				OblaFenIcon.setNormal();
				// Si es un POS, loop mientras haya datos por descargar..
				if (!posID.equals("API")) {
					// A regular POS keeps fetching while the server reports more export data
					// pending.
					while (Main.apiCalls.getExportStatus(enterpriseId, posID)) {
						getAndExecuteOrders();
					}
				}
				else {
					// Reinyecto ordenes pendientes para QUE EL APIC PUEDA PROCESAR
					getAndExecuteOrders();
				}
			}
			else if (notification.startsWith("EMAIL")) {
				notification=notification.substring("EMAIL".length());
				Email email = new Email();
				// Skips six further characters after "EMAIL" and sends the entire rest, so nothing
				// after it is parsed. Throws if fewer than six remain.
				email.send(notification.substring(6));
			}
			else if (notification.startsWith("RESTORE")) {
				notification=notification.substring("RESTORE".length());
				
			}
			else if (notification.startsWith("TOKEN_NOT_FOUND")) {
				notification=notification.substring("TOKEN_NOT_FOUND".length());
				restoreToken();
			}
			else {
				Main.log("Unexpected response!");
				notification = "";
			}
		}
		while (notification.length() > 0);
	}
	
	 

	/**
	 * Gets the enterprise id.
	 *
	 * @return the enterprise id
	 */
	public String getEnterpriseId() {
		return enterpriseId;
	}

	/**
	 * Sets the enterprise id.
	 *
	 * @param enterpriseId
	 *            the new enterprise id
	 */
	public void setEnterpriseId(String enterpriseId) {
		this.enterpriseId = enterpriseId;
	}

	/**
	 * Gets the pos id.
	 *
	 * @return the pos id
	 */
	public  String getPosID() {
		return posID;
	}

	/**
	 * Sets the pos id.
	 *
	 * @param posID
	 *            the new pos id
	 */
	public  void setPosID(String posID) {
		this.posID = posID;
	}
}
