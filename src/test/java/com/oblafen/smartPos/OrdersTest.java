package com.oblafen.smartPos;

import static com.oblafen.smartPos.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class OrdersTest {

	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

	@BeforeAll
	static void start() throws Exception {
		startStandIn(scriptWithFailingTool());
		startProgram(config("demo123"));
		await("socket: POS connected");
	}

	/** The stand-in's script, behind a step that makes Connection throw for the order "broken". */
	static String scriptWithFailingTool() throws Exception {
		Properties data = new Properties();
		try (Reader in = Files.newBufferedReader(Path.of(BASEDIR, "stubs/backend/backend.properties"))) {
			data.load(in);
		}
		// The real newlines are turned into the two characters backslash and n, so the script
		// stays one properties line; Properties.load turns them back into newlines.
		return ("script=if (typeof order !== 'undefined' && JSON.parse(order).text == 'broken') {\n"
				+ "  Connection.connect('http://localhost:1', '', '');\n"
				+ "  Java.type('com.oblafen.smartPos.remote.Connection').server.execute('x', []);\n}\n"
				+ data.getProperty("script")).replace("\n", "\\n");
	}

	@Test
	void orderIsPrintedReportedAndConfirmed() throws Exception {
		// The count before the order; printing is checked as at least one more completed job.
		int printed = printedJobs();
		type("order 2 coffee");
		assertTrue(await("<- setOrdersResult").contains("\"message\":\"printed order"));
		await("socket -> SUCCESS");
		await("-> {\"pending\":false}");
		printedAtLeast(printed + 1);
	}

	@Test
	void ordersOlderThanFiveMinutesAreSkippedOnlyWhileIgnored() {
		// The program's static setting is set directly instead of through the tray menu.
		Main.ignoreOlderOrders = "Yes";
		type("oldorder cold soup");
		assertTrue(await("<- setOrdersResult").contains("\"result\":\"IGNORED\""));
		type("order fresh soup");
		assertTrue(await("<- setOrdersResult").contains("\"result\":\"OK\""));

		Main.ignoreOlderOrders = "No";
		type("oldorder cold soup");
		assertTrue(await("<- setOrdersResult").contains("\"result\":\"OK\""));
	}

	@Test
	void toolExceptionIsReportedAsErrorAndTheNextOrderStillRuns() throws Exception {
		type("order broken");
		assertTrue(await("<- setOrdersResult").contains("\"result\":\"ERROR\""));
		int printed = printedJobs();
		type("order after the broken one");
		assertTrue(await("<- setOrdersResult").contains("\"result\":\"OK\""));
		printedAtLeast(printed + 1);
	}

	@Test
	void processDataIsAnsweredThroughCallBack() {
		type("process alice");
		assertTrue(await("<- createUser").contains("\"username\":\"alice\""));
		assertTrue(await("<- updateUser").contains("\"userForm\":{\"name\":\"alice\"}"));
		assertTrue(await("<- setProcessDataResult").contains("\"resultMessage\":\"user alice registered\""));
	}

	@Test
	void emailNotificationSendsTheMail() throws Exception {
		// The port is set before the notification is pushed, so the send reaches GreenMail.
		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		type("EMAIL_SEND:{\"to\":\"owner@shop.example\",\"subject\":\"Daily report\",\"text\":\"12 orders\"}");
		// Waits at most 20000 ms for exactly one message.
		assertTrue(mail.waitForIncomingEmail(20000, 1));
		MimeMessage received = mail.getReceivedMessages()[0];
		assertEquals("Daily report", received.getSubject());
		assertEquals("owner@shop.example", received.getAllRecipients()[0].toString());
	}
}
