package com.oblafen.smartPos;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.TrayIcon;

/**
 * The tray icon. Its popup menu holds the info label (item 0) and the toggle for older orders;
 * its image tells the state of the link.
 */
public class OblaFenIcon extends TrayIcon {

	public OblaFenIcon() {
		super(image("icon.png"), "OblaFen SmartPOS");
		setImageAutoSize(true);

		PopupMenu menu = new PopupMenu();
		menu.add(new MenuItem(Main.version + "." + Main.subVersion));
		Main.ignoreOrders = new MenuItem("Not ignoring older orders.");
		Main.ignoreOrders.addActionListener(e -> {
			Main.ignoreOlderOrders = Main.ignoreOlderOrders.equals("No") ? "Yes" : "No";
			Main.establishConnection.saveProperties();
		});
		menu.add(Main.ignoreOrders);
		setPopupMenu(menu);
	}

	static Image image(String name) {
		return Toolkit.getDefaultToolkit().getImage(OblaFenIcon.class.getResource(name));
	}

	public static void setNormal() {
		Main.oblafenIcon.setImage(image("icon.png"));
	}

	public static void setNoWifi() {
		Main.oblafenIcon.setImage(image("icon_nowifi.png"));
	}

	public static void setExecutingError() {
		Main.oblafenIcon.setImage(image("icon_error.png"));
	}
}
