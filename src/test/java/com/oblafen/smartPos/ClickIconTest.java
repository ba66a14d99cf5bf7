package com.oblafen.smartPos;

import static com.oblafen.smartPos.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.oblafen.smartPos.oblafen_switch.ClickIcon;

import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ClickIconTest {

	@Test
	void nonAutomaticScriptWaitsForTheClickAndNoOrdersHidesTheIcon() throws Exception {
		startStandIn("script.executionType=manual");
		startProgram(config("demo123"));
		await("socket: POS connected");

		type("order tea");
		ClickIcon icon = window(ClickIcon.class, i -> true);
		Thread.sleep(500);
		assertFalse(standIn.subList(mark, standIn.size()).stream().anyMatch(l -> l.contains("<- getOrders")));

		JLabel label = find(icon, JLabel.class, l -> true);
		SwingUtilities.invokeLater(() -> label.dispatchEvent(
				new MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
		await("printed order");

		// The icon is shown again so that hiding it on ApiAction_NoOrders can be observed.
		SwingUtilities.invokeAndWait(() -> icon.setVisible(true));
		type("ApiAction_NoOrders");
		until(() -> !icon.isVisible());
	}
}
