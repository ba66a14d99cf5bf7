package com.oblafen.smartPos;

import static com.oblafen.smartPos.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginTest {

	@AfterAll
	static void stop() throws Exception {
		stopStandIn();
	}

	/**
	 * The fields are set on the event thread, and the text field search excludes JPasswordField
	 * because JPasswordField is itself a JTextField.
	 */
	private static void logIn(JFrame login, String password) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			find(login, JTextField.class, f -> !(f instanceof JPasswordField)).setText("demo");
			find(login, JPasswordField.class, f -> true).setText(password);
		});
		click(find(login, JButton.class, b -> b.getText().equals("Login")));
	}

	private static JFrame frame(String title) {
		return window(JFrame.class, f -> f.getTitle().equals(title));
	}

	@Test
	@Order(1)
	void firstRunLogsInPicksBusinessAndPosThenConnects() throws Exception {
		// The overrides give three businesses, and business 3 has a name but no posIds entry.
		startStandIn("enterprise.ids=1,2,3", "enterprise.3.name=Closed Shop"); // a business with no POS ids to give
		startProgram("serverURL=" + SERVER_URL + "\n");
		JFrame login = frame("OblaFen, SmartPOS Log in");

		logIn(login, "wrong");
		until(() -> find(login, JLabel.class, l -> l.isVisible() && l.getText().startsWith("Login failed")) != null);
		assertNotNull(find(login, JLabel.class, l -> l.getText().equals("Login failed! Error code:109")));

		logIn(login, "demo123");
		JFrame business = frame("Choose business");
		JComboBox<?> businesses = find(business, JComboBox.class, c -> true);
		// The three ids from the override make three entries.
		assertEquals(3, businesses.getItemCount());
		SwingUtilities.invokeAndWait(() -> businesses.setSelectedItem("Closed Shop"));
		click(find(business, JButton.class, b -> b.getText().equals("Select")));
		SwingUtilities.invokeAndWait(() -> {}); // the click has run
		assertTrue(business.isShowing()); // its POS ids failed: the choice is offered again

		SwingUtilities.invokeAndWait(() -> businesses.setSelectedItem("Cafe Central"));
		click(find(business, JButton.class, b -> b.getText().equals("Select")));

		JFrame pos = frame("Choose posId");
		// With the single id POS1 for business 1, that id is already selected.
		assertEquals("POS1", find(pos, JComboBox.class, c -> true).getSelectedItem());
		click(find(pos, JButton.class, b -> b.getText().equals("Select")));

		await("socket: POS connected");
		// After the POS choice, the program has written the login, business and POS into the
		// config file.
		String config = Files.readString(Path.of("config"));
		assertTrue(config.contains("posID=POS1") && config.contains("enterpriseID=1")
				&& config.contains("password=" + Main.encrypt("demo123")), config);
	}

	@Test
	@Order(2)
	void trayMenuShowsBusinessAndTogglesOlderOrders() throws Exception {
		// The tray's first item shows a number, then the business name and the POS id.
		assertEquals("1.0 Cafe Central - POS1", Main.oblafenIcon.getPopupMenu().getItem(0).getLabel());

		// The action event is dispatched straight to the tray item, since a tray menu cannot be
		// clicked from a test.
		Main.ignoreOrders.dispatchEvent(new ActionEvent(Main.ignoreOrders, ActionEvent.ACTION_PERFORMED, ""));
		until(() -> Main.ignoreOrders.getLabel().equals("Ignoring orders older than 5 minutes."));
		assertTrue(Files.readString(Path.of("config")).contains("ignoreOlderOrders=Yes"));

		// A second action switches the setting back, and config records each state.
		Main.ignoreOrders.dispatchEvent(new ActionEvent(Main.ignoreOrders, ActionEvent.ACTION_PERFORMED, ""));
		until(() -> Main.ignoreOrders.getLabel().equals("Not ignoring older orders."));
		assertTrue(Files.readString(Path.of("config")).contains("ignoreOlderOrders=No"));
	}
}
