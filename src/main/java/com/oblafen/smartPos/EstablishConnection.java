/*
 * Reads login settings from a "config" properties file and, when the username, password,
 * enterprise ID or POS ID is missing, opens three Swing windows in turn: login, business choice
 * and POS choice. The last choice goes through saveProperties, which reloads the file through
 * readProperties. That fills the fields that readConfiguration polls once a second before it
 * authenticates and starts Notifications. Shared state lives in Main's static fields and in the
 * static enterprises list built from the authentication response. A separate static path,
 * setSCRIPT, rewrites a script: it clears feature flags the script never names, downloads Pattern
 * images to local files, and adds package names to known constructor calls.
 */
package com.oblafen.smartPos;

import com.oblafen.smartPos.data.Enterprise;
import com.oblafen.smartPos.oblafen_switch.Settings;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class EstablishConnection extends JFrame {

	private static final long serialVersionUID = 1L;
	private JFrame frame;
	private JFrame businessFrame;
	private JFrame posFrame;
	/**
	 * Rebuilt by addIdsAndNames from each successful login response and searched by name in
	 * findEnterpriseByDecision; it is shared by all instances.
	 */
	private static ArrayList<Enterprise> enterprises = new ArrayList<Enterprise>();
	private JLabel status;
	public static String SCRIPT = "";

	/**
	 * Shared by every showResetDialog call, so each call adds one more label and button to the
	 * same panel and frame.
	 */
	private static JFrame errorFrame = new JFrame("Error occured");
	private static JPanel panel = new JPanel();
	
	/**
	 * Set true only when readConfiguration reaches its own authenticate call; connection uses it
	 * to choose between the reset dialog and the inline error message.
	 */
	private boolean login;

	EstablishConnectionHandler establishConnectionHandler;

	Notifications notifications;
	String enterpriseID;
	String enterpriseName;
	String posID;
	Enterprise enterprise;
	Properties prop;
	String serverURL;

	/**
	 * All flags start true; replaceKeyFunctions can only turn them off, so once a script lacks a
	 * name, that flag stays false for the rest of the process.
	 */
	public static boolean Micros = true;
	public static boolean Screen = true;
	public static boolean DesktopSpeaker = true;
	public static boolean DesktopCanvas = true;
	public static boolean DesktopScreenRegion = true;
	public static boolean DesktopKeyboard = true;
	public static boolean XmlRpc = true;
	public static boolean Connection = true;
	public static boolean CommandShell = true;
	public static boolean Printer = true;
	public static boolean Email = true;
	public static boolean Utils = true;
	public static boolean Browser = true;
	public static boolean Serial = true;
	public static boolean ChromeDriver = true;
	public static boolean Selenium = true;

	public EstablishConnection() {
		frame = new JFrame("OblaFen, SmartPOS Log in");
		businessFrame = new JFrame("Choose business");
		posFrame = new JFrame("Choose posId");
		status = new JLabel();
		login = false;
		establishConnectionHandler = null;

	}

	public void setEstablishConnectionHandler(EstablishConnectionHandler establishConnectionHandler) {
		this.establishConnectionHandler = establishConnectionHandler;
	}

	public void stopMe() {

	}

	public interface EstablishConnectionHandler {
		void OnError(Integer error);
	}

	/**
	 * A missing or unreadable config file leaves prop empty, so every field read below becomes
	 * null and readConfiguration then opens the login window.
	 */
	public void readProperties() {

		prop = new Properties();

		String fileName = "config";
		FileReader is = null;
		try {
			Main.log("Opening File:config");
			is = new FileReader(fileName);
			prop.clear();
			prop.load(is);
			is.close();

		} catch (IOException ex) {
			Main.log("Automatic login not avaliable. Proceeding with regular login.");
		}

		Main.userName = prop.getProperty("username");
		Main.password = prop.getProperty("password");
		enterpriseID = prop.getProperty("enterpriseID");
		enterpriseName = prop.getProperty("enterpriseName");
		serverURL = prop.getProperty("serverURL");
		posID = prop.getProperty("posID");
		

		// With no serverURL key, the current default is kept, so the next line writes back the
		// same value.
		if (null == serverURL) {
			serverURL = ApiCallsAndRelatedMethods.OBLAFEN;
		}

		ApiCallsAndRelatedMethods.OBLAFEN = serverURL;

		if (prop.getProperty("onError") != null)
			Main.onError = prop.getProperty("onError");
		Main.ignoreOlderOrders = prop.getProperty("ignoreOlderOrders");

		// The tray menu's first item shows version, enterprise and POS, e.g. version "2",
		// subVersion "5", enterpriseName "Shop", posID "7" gives "2.5 Shop - 7"; a missing key
		// shows as null.
		Main.oblafenIcon.getPopupMenu().getItem(0).setLabel(Main.version + "." + Main.subVersion + " "
				+ prop.getProperty("enterpriseName") + " - " + posID);

		// The default must be set before the equals call below, which would throw on null when the
		// key is absent.
		if (null == Main.ignoreOlderOrders)
			Main.ignoreOlderOrders = "No";

		if (Main.ignoreOlderOrders.equals("No"))
			 Main.ignoreOrders.setLabel("Not ignoring older orders.");
		else
			Main.ignoreOrders.setLabel("Ignoring orders older than 5 minutes.");
	}

	/**
	 * Returns true only when authentication succeeds, Notifications reports a connection and its
	 * start() returns true.
	 */
	public boolean readConfiguration() {

		login = false;
		// Logged before readProperties runs, so on a first run the values show as null.
		Main.log("Start Reading" + Main.userName + enterpriseID + posID);

		readProperties();

		if (Main.userName == null || Main.password == null || enterpriseID == null || posID == null) {

			// Show the login window
			initComponents();
		}

		Main.log("Start Reading");
		
		// Waits until the window flow ends in saveProperties, whose readProperties sets all four
		// fields; if this ran on the Swing event thread, the button handlers could never run and
		// the loop would not end.
		while(Main.userName == null || Main.password == null || enterpriseID == null || posID == null) //while username, password, enterpriseID or posID not defined keep looping
		{			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// The file is rewritten only when the major version matches and the subversion differs; a
		// different major version leaves it as it is.
		if(Main.version.equals(prop.getProperty("version")) && !Main.subVersion.equals(prop.getProperty("subVersion")))
		{
			prop.setProperty("version", Main.version);
			prop.setProperty("subVersion", Main.subVersion);
			saveProperties(enterpriseID, enterpriseName, posID);
		}

		Main.log("Trying  login...");

		login = true;
		// Main.password holds the value already passed through Main.encrypt, either just now in
		// connection or as stored in the file.
		JsonObject json = Main.apiCalls.authenticate(Main.userName, Main.password, true);

		// Both a missing response and one carrying errorCode count as a failed login.
		if (null == json || json.has("errorCode")) {

			Main.log("Login fail");

			return false;

		} else if (null != json) {

			Main.log("Login successful");

			// A POS ID of "API" switches export to manual mode.
			if (posID.equals("API"))
			{
				Main.exportMode = "manual";
			}

			notifications = new Notifications(enterpriseID, posID);

			if (!notifications.isConnected)
				return false;

			// An onError flag left as "TRUE" is reset and written to the file, so the next start
			// reads "FALSE".
			if (Main.onError.equals("TRUE")) {
				Main.onError = "FALSE";
				Main.establishConnection.saveProperties();
			}

			return notifications.start();
		}

		return false;
	}

	/**
	 * The Login button first stores the chosen server in ApiCallsAndRelatedMethods.OBLAFEN, so
	 * connection authenticates against the selected server.
	 */
	private void initComponents() {

		JTextField text = new JTextField(20);
		JPasswordField passwordField = new JPasswordField(20);

		JPanel panel = new JPanel(new GridLayout(0, 1, 0, 0));
		JPanel texts = new JPanel();
		JPanel passwords = new JPanel();
		JPanel servers = new JPanel();
		JPanel buttons = new JPanel();
		JPanel stat = new JPanel();

		positionCentered(frame);

		JLabel passwordLabel = new JLabel("Password");
		JLabel serverLabel = new JLabel("Server URL");

		texts.add(new JLabel("Username"));
		texts.add(text);

		passwordLabel.setAlignmentX(Component.CENTER_ALIGNMENT); // set alignment
		passwordLabel.setAlignmentY(Component.CENTER_ALIGNMENT); // set alignment
		passwordField.setEchoChar('*');
		passwords.add(passwordLabel);
		passwords.add(passwordField);

		servers.add(serverLabel);
		// The current server comes first, so the combo box opens with it selected.
		String[] serverURLs = { ApiCallsAndRelatedMethods.OBLAFEN, "http://pos-backend.example/MenuAPI"};

		JComboBox<String> serverCombo = new JComboBox<String>(serverURLs);
		servers.add(serverCombo);

		JButton button = new JButton("Login");
		button.setSize(50, 50);

		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				serverURL = (String)serverCombo.getSelectedItem();
				ApiCallsAndRelatedMethods.OBLAFEN = serverURL;

				connection(text, passwordField);
			}
		});

		buttons.add(button);

		// Stays hidden until connection reports a failure in it.
		status.setVisible(false);

		stat.add(status);

		panel.add(texts);
		panel.add(passwords);
		panel.add(servers);
		panel.add(buttons);
		panel.add(stat);

		frame.add(panel);
		frame.setSize(900, 300);
		// Centering uses the current size, so it is repeated after setSize; the earlier call saw a
		// zero size and placed the corner at screen centre.
		positionCentered(frame);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setResizable(false);
		frame.setVisible(true);
		frame.setAlwaysOnTop(true);
		frame.requestFocus();

	}

	/**
	 * Always returns an empty string; its results are the changes to Main's fields and to the open
	 * windows.
	 */
	private String connection(JTextField text, JPasswordField password) {

		Main.userName = text.getText();
		// The encrypted form is what Main.password holds and what saveProperties later writes to
		// the file.
		Main.password = Main.encrypt(password.getText());

		JsonObject json = Main.apiCalls.authenticate(Main.userName, Main.password, true);

		if (null == json) {
			// No answer from the server: the login window stays, saying so
			status.setText("Login failed! No answer from the server.");
			status.setVisible(true);
			return "";
		}

		try {

			// Gson's get returns null when errorCode is absent, so getAsInt throws and the catch
			// below treats the response as a successful login.
			int errorCode = json.get("errorCode").getAsInt();

			// While readConfiguration waits on this window, login is still false, so from this
			// flow errors are shown inline below instead.
			if (login && errorCode == 109) {
				showResetDialog("<html>Failed automatic authentication.<br><br> Click on reset configuration and program will run again.</html>", "Reset configuration");
				Main.log("Failed automatic authentication!");
			}

			if (!login) {
				status.setText("Login failed! Error code:" + errorCode);
				status.setVisible(true);
				text.setText("");
				password.setText("");
				Main.log("Login failed with error code " + errorCode);
			}

		} catch (Exception ex) {

			// No error code: the response holds the user's enterprises
			JsonArray enterpriseIDs = (JsonArray) json.get("enterpriseIds");
			JsonArray enterpriseNames = (JsonArray) json.get("enterpriseNames");
			// The two arrays are paired by index.
			addIdsAndNames(enterpriseIDs, enterpriseNames);
			// The login window is closed before the business window opens.
			frame.dispose();
			makeFrame();

		}

		return "";
	}

	/**
	 * Static, so it can be called without an instance; all calls share errorFrame and panel.
	 */
	public static void showResetDialog(String text, String buttonName)
	{
		JLabel messageLabel = new JLabel(text);

		messageLabel.setAlignmentX(Component.CENTER_ALIGNMENT); // set alignment

		messageLabel.setAlignmentY(Component.CENTER_ALIGNMENT); // set alignment
		messageLabel.setFont(new Font(messageLabel.getFont().getName(), Font.BOLD, 12));

		panel.add(messageLabel);

		JButton reset = new JButton(buttonName);
		reset.setSize(50, 50);

		reset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				Main.log("Open Config 2");
				File file = new File("config");
				File file2 = new File(Settings.FILE_NAME);

				// Both files must be deleted; if config cannot be deleted, && skips the second
				// delete. Only full success sets Main.mainError.
				if (file.delete() && file2.delete()) {
					JOptionPane.showMessageDialog(null, "Configuration resetted!");
					errorFrame.dispose();
					Main.mainError = true;

				} else {
					JOptionPane.showMessageDialog(null, "Configuration reset failed!!");
				}
			}
		});
		panel.add(reset);

		errorFrame.add(panel);
		errorFrame.setSize(350, 250);
		errorFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		errorFrame.setResizable(false);
		positionCentered(errorFrame);

		errorFrame.setVisible(true);
		errorFrame.setAlwaysOnTop(true);
	}
	
	/**
	 * Offers enterprise names in the order of the enterprises list; the Select button maps the
	 * name back to an Enterprise and moves on to the POS choice.
	 */
	private void makeFrame() {

		JPanel panel2 = new JPanel(new GridLayout(0, 1, 0, 0));
		JPanel combox = new JPanel();
		JPanel combox2 = new JPanel();
		JPanel combox3 = new JPanel();

		businessFrame.add(panel2);
		businessFrame.setSize(800, 300);
		businessFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		businessFrame.setResizable(false);
		positionCentered(businessFrame);

		JLabel respond = new JLabel("Which business?");
		respond.setAlignmentX(Component.CENTER_ALIGNMENT); // set alignment
		respond.setAlignmentY(Component.CENTER_ALIGNMENT); // set alignment

		String[] enterpriseNames = new String[enterprises.size()];
		for (int i = 0; i < enterprises.size(); i++) {
			enterpriseNames[i] = enterprises.get(i).getEnterpriseName();
		}

		JComboBox<String> enterpriseCombo = new JComboBox<String>(enterpriseNames);
		combox.add(respond);
		combox2.add(enterpriseCombo);

		JButton button3 = new JButton("Select");
		button3.setSize(50, 50);

		button3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				final Enterprise enterprise = EstablishConnection
						.findEnterpriseByDecision(enterpriseCombo.getSelectedItem().toString());

				// The business window is closed before the POS IDs are fetched;
				// getEnterprisePosIDs shows it again if that fetch returns null.
				businessFrame.dispose();
				getEnterprisePosIDs(enterprise);

			}
		});

		combox3.add(button3);

		panel2.add(combox);
		panel2.add(combox2);
		panel2.add(combox3);

		businessFrame.setVisible(true);
		businessFrame.setAlwaysOnTop(true);

	}

	/**
	 * Returns the first enterprise with an exactly equal name, so with duplicate names the later
	 * ones are never chosen; it also relabels the tray's first menu item. It returns null when
	 * nothing matches.
	 */
	private static Enterprise findEnterpriseByDecision(String decision) {
		for (Enterprise enterprise : enterprises) {
			if (enterprise.getEnterpriseName().equals(decision)) {
				Main.oblafenIcon.getPopupMenu().getItem(0).setLabel(enterprise.getEnterpriseName());
				return enterprise;
			}

		}
		return null;
	}

	/**
	 * Gson's toString keeps the JSON quotes, so the regex strips one leading and one trailing
	 * quote, e.g. "\"Cafe\"" becomes Cafe. Local IDs count from 1. enterpriseNames must have at
	 * least as many entries as enterpriseIDs, or get throws.
	 */
	private static void addIdsAndNames(JsonArray enterpriseIDs, JsonArray enterpriseNames) {

		enterprises.clear();
		for (int i = 0; i < enterpriseIDs.size(); i++) {
			String enterpriseID = enterpriseIDs.get(i).toString().replaceAll("^\"|\"$", "");
			String enterpriseName = enterpriseNames.get(i).toString().replaceAll("^\"|\"$", "");
			Enterprise ent = new Enterprise(Integer.toString(i + 1), enterpriseID, enterpriseName);
			enterprises.add(ent);
		}

	}

	/**
	 * A null enterprise keeps the current enterprise fields and saves only the selected POS ID.
	 */
	public void saveProperties(Enterprise enterprise, JComboBox<String> posCombo) {

		if (enterprise != null) {
			enterpriseID = enterprise.getEnterpriseID();
			enterpriseName = enterprise.getEnterpriseName();
		}

		saveProperties(enterpriseID, enterpriseName,posCombo.getSelectedItem().toString());
	}

	public void saveProperties() {
		saveProperties(enterpriseID, enterpriseName, posID);
	}

	/**
	 * Null arguments keep earlier values in prop; the keys after them are always overwritten from
	 * Main. Each of those values must be non-null, because Properties rejects null values.
	 */
	public void saveProperties(String enterpriseId, String enterpriseName, String posId) {

		if (null == prop)
			prop = new Properties();

		if (null != enterpriseId)
			prop.setProperty("enterpriseID", enterpriseId);

		if (null != enterpriseName)
			prop.setProperty("enterpriseName", enterpriseName);

		if (null != posId)
			prop.setProperty("posID", posId);

		prop.setProperty("username", Main.userName);
		prop.setProperty("password", Main.password);
		prop.setProperty("ignoreOlderOrders", Main.ignoreOlderOrders);
		prop.setProperty("version", Main.version);
		prop.setProperty("subVersion", Main.subVersion);
		prop.setProperty("onError", Main.onError);
		prop.setProperty("serverURL", serverURL);

		try {
			Main.log("Open Config 3");
			File file = new File("config");
			OutputStream os = new FileOutputStream(file);

			prop.store(os, "Enterprise Configuration");
			os.close();
			// Reloading sets the fields and the tray label from the file just written; this is
			// what ends readConfiguration's wait loop.
			readProperties();
		} catch (IOException ex) {
			Main.log("Error writing config: " + ex.getMessage());
			JOptionPane.showMessageDialog(null, "Configuration could not be saved: " + ex.getMessage());
		}
	}

	private void getEnterprisePosIDs(Enterprise enterprise) {

		// A null list means the fetch failed.
		final List<String> hosts = Main.apiCalls.getEnterprisePosIds(enterprise.getEnterpriseID());
		if (hosts == null) {
			// The business window comes back, so the choice can be made again
			businessFrame.setVisible(true);
			return;
		}

		JPanel panel2 = new JPanel(new GridLayout(0, 1, 0, 0));
		JPanel combox = new JPanel();
		JPanel combox2 = new JPanel();
		JPanel combox3 = new JPanel();

		posFrame.add(panel2);
		posFrame.setSize(800, 300);
		posFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		posFrame.setResizable(false);
		positionCentered(posFrame);

		// An empty list still opens the window with an empty combo box; the Select handler ignores
		// clicks on it.
		if (hosts.size() == 0) {
			JOptionPane.showMessageDialog(null, "Please create at least one POS in your enterprise!");
		}

		JLabel respond = new JLabel("Which posID?");
		respond.setAlignmentX(Component.CENTER_ALIGNMENT); // set alignment
		respond.setAlignmentY(Component.CENTER_ALIGNMENT); // set alignment

		String[] posIds = new String[hosts.size()];
		for (int i = 0; i < hosts.size(); i++) {
			posIds[i] = hosts.get(i);
		}

		JComboBox<String> posCombo = new JComboBox<String>(posIds);
		combox.add(respond);
		combox2.add(posCombo);

		JButton button3 = new JButton("Select");
		button3.setSize(50, 50);

		button3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// With no POS in the list there is nothing to select
				if (posCombo.getSelectedItem() == null)
					return;

				// Saving writes the config and reloads it, which completes the login flow.
				saveProperties(enterprise, posCombo);

				posFrame.dispose();

			}
		});

		combox3.add(button3);

		panel2.add(combox);
		panel2.add(combox2);
		panel2.add(combox3);

		posFrame.setVisible(true);
	}

	/**
	 * Uses the frame's current size, e.g. a 1920x1080 screen and a 900x300 frame give location
	 * (510, 390).
	 */
	public static void positionCentered(JFrame frame) {
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		frame.setLocation(dim.width / 2 - frame.getSize().width / 2, dim.height / 2 - frame.getSize().height / 2);
	}

	public static String getSCRIPT() {
		return SCRIPT;
	}
	
    /**
     * Returns 0 on success, 1 when the URL cannot be opened, and 2 when the local name is rejected
     * or writing fails.
     */
    public static Integer copy(URL url, String localFile)
    {
		System.out.print("URL:" + url + "  Local" + localFile);
    	
        InputStream is = null;
	    FileOutputStream fos= null;

	    try 
	    {
	        is = url.openStream();

	    } 
	    catch (IOException e) 
	    {
	        e.printStackTrace();
			Main.log("Invalid URL:" + url);
	        return 1;
	    }
       
        int oneChar, count = 0;

	    // Only a bare file name is accepted: for "img/a.png", getName gives "a.png", which
	    // differs, so it is rejected, as are "." and "..". Files land in the working directory.
	    if (!new File(localFile).getName().equals(localFile) || localFile.equals(".") || localFile.equals(".."))
	    {
			Main.log("Error writing file:" + localFile);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return 2;
	    }

	    try {
		        fos = new  FileOutputStream(localFile);
			} catch (FileNotFoundException e) {
			e.printStackTrace();
			Main.log("Error writing file:" + localFile);
			try {
				is.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
    	        	return 2;
			}

        try 
        {
            
	        // Copies one byte per read; count is only logged.
	        while ((oneChar=is.read()) != -1) 
	        {
	            fos.write(oneChar);
				count++;
	        }

			is.close();
			fos.close();

			System.out.println(count + " byte(s) copied");
	    }catch(Exception ex)
		{
			// A failed copy leaves no usable file: both streams are released and it counts as a write error
			Main.log("Error copying file:" + localFile);
			try {
				is.close();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return 2;
		}

		return 0;
    }

	/** Matches only where no name, dot or $ precedes, so "myApp(" or "toURL(" stay as they are. */
	private static final String WHOLE_NAME = "(?<![\\w.$])";

	/**
	 * Returns the rewritten script and, as a side effect, clears the static feature flags.
	 */
	public static String replaceKeyFunctions(String st) {
		Integer pos = 0;
		Integer ini;
		Integer end;
		Integer lastBar;
		Integer ans;
		
		// On version 1.8 or later, Java.type declarations are prepended, so the script can use
		// these names unqualified.
		if(Main.getVersion() >= 1.8)
		{
			String line1 = "var Key = Java.type('org.sikuli.script.Key');";
			String line2 = "var KeyModifier = Java.type('org.sikuli.script.KeyModifier');";
			
			String line3 = "var File = Java.type('java.io.File');" ;
			String line4 = "var FileWriter = Java.type('java.io.FileWriter');";
			String line5 = "var BufferedWriter = Java.type('java.io.BufferedWriter');";
			String line6 = "var BufferedReader = Java.type('java.io.BufferedReader');";
			String line7 = "var FileReader = Java.type('java.io.FileReader');";

			st = line1 + line2 + line3 + line4 + line5 + line6 + line7 + st; 
		}
		
		// These are plain substring checks, so a script that mentions "DesktopScreenRegion" also
		// keeps Screen and Serial... (only Screen) true.
		if(!st.contains("Micros"))
			Micros = false;

		if(!st.contains("Screen"))
			Screen = false;
		
		if(!st.contains("DesktopSpeaker"))
			DesktopSpeaker = false;

		if(!st.contains("DesktopCanvas"))
			DesktopCanvas = false;
		
		if(!st.contains("DesktopKeyboard"))
			DesktopKeyboard = false;

		if(!st.contains("DesktopScreenRegion"))
			DesktopScreenRegion = false;

		if(!st.contains("Serial"))
			Serial = false;

		if(!st.contains("XmlRpc"))
			XmlRpc = false;
		
		if(!st.contains("Connection"))
			Connection = false;

		if(!st.contains("CommandShell"))
			CommandShell = false;

		if(!st.contains("Printer"))
			Printer = false;

		if(!st.contains("Email"))
			Email = false;

		if(!st.contains("Utils"))
			Utils = false;

		if(!st.contains("Browser"))
			Browser = false;

		if(!st.contains("Serial"))
			Serial = false;

		if(!st.contains("ChromeDriver"))
			ChromeDriver = false;

		if(!st.contains("Selenium"))
			Selenium = false;

		// Up to three spaces after "Pattern(" are removed so the searches below find the URL.
		st = st.replace("Pattern( 'http://","Pattern('http://");
		st = st.replace("Pattern(  'http://","Pattern('http://");
		st = st.replace("Pattern(   'http://","Pattern('http://");

		while(st.contains("Pattern('http://"))
		{
			ini = st.indexOf("Pattern('http://") + 9;
			end = st.indexOf(")", ini);
			ans = 0;
			
			lastBar = ini;
			// Finds the last '/' before the closing parenthesis, which starts the local file name.
			while(st.indexOf("/", lastBar + 1) < end && st.indexOf("/", lastBar + 1) != -1)
			{
				lastBar = st.indexOf("/", lastBar + 1);
			}
			
			try {
					ans = copy(new URL(st.substring(ini, end - 1)), st.substring(lastBar+1, end - 1));
			} 
			catch (MalformedURLException e) 
			{
					e.printStackTrace();
			}   
			
			if(ans == 2) // error writing file lets resolve it
			{
				pos = st.indexOf(')', st.indexOf("Pattern('http://"));
				st = st.subSequence(0, pos) + ")" + st.substring(pos);
				
				pos = st.indexOf('(', st.indexOf("Pattern('http://")) + 1;
				st = st.subSequence(0, pos) + " new URL( " + st.substring(pos);
			}else
			{
				st = st.substring(0, ini) + st.substring(lastBar+1);	
			}
		}
		
		// Same rewriting for https URLs.
		while(st.contains("Pattern('https://"))
		{
			ini = st.indexOf("Pattern('https://") + 9;
			end = st.indexOf(")", ini);
			ans = 0;
			
			lastBar = ini;
			while(st.indexOf("/", lastBar + 1) < end && st.indexOf("/", lastBar + 1) != -1)
			{
				lastBar = st.indexOf("/", lastBar + 1);
			}
			
			try {
				ans = copy(new URL(st.substring(ini, end - 1)), st.substring(lastBar+1, end - 1));

			} 
			catch (MalformedURLException e) 
			{
				e.printStackTrace();
			}   
			
			if(ans == 2) // error writing file lets resolve it
			{
				pos = st.indexOf(')', st.indexOf("Pattern('https://"));
				st = st.subSequence(0, pos) + ")" + st.substring(pos);
				
				pos = st.indexOf('(', st.indexOf("Pattern('https://")) + 1;
				st = st.subSequence(0, pos) + " new URL( " + st.substring(pos);
			}
			else
			{
				st = st.substring(0, ini) + st.substring(lastBar+1);
			}
		}

 
		// Existing qualifiers are stripped first so the next line does not double them; e.g. "new
		// URL(x)" and "java.net.URL(x)" both end as "new java.net.URL(x)", while "toURL(" is left
		// as it is.
		st = st.replace("java.net.URL(","URL(");
		st = st.replaceAll(WHOLE_NAME + "URL\\(","java.net.URL(");
		
		st = st.replace("org.sikuli.script.Pattern(","Pattern(");
		st = st.replaceAll(WHOLE_NAME + "Pattern\\(","org.sikuli.script.Pattern(");
		
		st = st.replace("org.sikuli.script.Region(","Region(");	
		st = st.replaceAll(WHOLE_NAME + "Region\\(","org.sikuli.script.Region(");

		st = st.replace("org.sikuli.script.App(","App(");	
		st = st.replaceAll(WHOLE_NAME + "App\\(","org.sikuli.script.App(");

		st = st.replace("org.sikuli.api.ColorImageTarget(","ColorImageTarget(");	
		st = st.replaceAll(WHOLE_NAME + "ColorImageTarget\\(","org.sikuli.api.ColorImageTarget(");
		
		st = st.replace("org.sikuli.script.Match(","Match(");	
		st = st.replaceAll(WHOLE_NAME + "Match\\(","org.sikuli.script.Match(");
				
		st = st.replace("org.sikuli.script.Location(","Location(");	
		st = st.replaceAll(WHOLE_NAME + "Location\\(","org.sikuli.script.Location(");
		
		return st;
	}

	/**
	 * Stores the rewritten script and resets the feature flags as a side effect.
	 */
	public static void setSCRIPT(String script) {

		SCRIPT = replaceKeyFunctions(script);
	}
}
