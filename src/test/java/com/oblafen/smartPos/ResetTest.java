package com.oblafen.smartPos;

import static com.oblafen.smartPos.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.oblafen.smartPos.oblafen_switch.Settings;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

class ResetTest {

	@Test
	void failedAutomaticLoginShowsResetWhichBringsTheLoginBack() throws Exception {
		startStandIn();
		Settings.buildSettings(); // the click icon's file, as an earlier run leaves it
		startProgram(config("changed-password"));

		JFrame error = window(JFrame.class, f -> f.getTitle().equals("Error occured"));
		assertTrue(Files.readString(Path.of("config")).contains("onError=TRUE"));

		click(find(error, JButton.class, b -> b.getText().equals("Reset configuration")));
		// The confirmation is the first showing dialog that has any button.
		JDialog done = window(JDialog.class, d -> find(d, JButton.class, b -> true) != null);
		click(find(done, JButton.class, b -> true));

		window(JFrame.class, f -> f.getTitle().equals("OblaFen, SmartPOS Log in"));
		assertFalse(Files.exists(Path.of("config")));
		assertFalse(Files.exists(Path.of(Settings.FILE_NAME)));
	}
}
