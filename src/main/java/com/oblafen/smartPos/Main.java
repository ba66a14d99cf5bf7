package com.oblafen.smartPos;

import com.oblafen.smartPos.data.ScriptData;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Starts the agent: the tray icon, the login (or the automatic login from config) and the
 * notification link; a failed login shows the reset dialog and, once reset, starts over.
 */
public class Main {

	public static String userName;
	public static String password;
	public static String onError = "FALSE";
	public static String ignoreOlderOrders = "No";
	public static String version = "1";
	public static String subVersion = "0";
	public static String exportMode = "automatic";
	public static String enterpriseId;
	public static String posId;
	/** Seconds to wait before printing again; 0 when no cooldown is set. */
	public static int delayInc = 0;
	public static boolean mainError = false;
	public static ScriptData scriptData;
	public static OblaFenIcon oblafenIcon;
	public static MenuItem ignoreOrders;
	public static ApiCallsAndRelatedMethods apiCalls;
	public static EstablishConnection establishConnection;

	public static void main(String[] args) throws AWTException, InterruptedException {
		oblafenIcon = new OblaFenIcon();
		SystemTray.getSystemTray().add(oblafenIcon);
		apiCalls = new ApiCallsAndRelatedMethods();

		while (true) {
			establishConnection = new EstablishConnection();
			if (establishConnection.readConfiguration())
				return;

			onError = "TRUE";
			establishConnection.saveProperties();
			EstablishConnection.showResetDialog("<html>Failed automatic authentication.<br><br> Click on reset configuration and program will run again.</html>", "Reset configuration");

			while (!mainError)
				Thread.sleep(500);
			mainError = false;
		}
	}

	public static void log(String text) {
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text);
	}

	/** The password as stored in config and sent to the server: its SHA-256 digest in hex. */
	public static String encrypt(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The running Java version as a number: 1.8, 17, ... */
	public static double getVersion() {
		return Double.parseDouble(System.getProperty("java.specification.version"));
	}
}
