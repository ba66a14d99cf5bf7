package com.oblafen.smartPos;

import static com.oblafen.smartPos.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class OrdersTest {

	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

	@BeforeAll
	static void start() throws Exception {
		startStandIn();
		startProgram(config("demo123"));
		await("socket: POS connected");
	}

	@Test
	void orderIsPrintedReportedAndConfirmed() throws Exception {
		int printed = printedJobs();
		type("order 2 coffee");
		assertTrue(await("<- setOrdersResult").contains("\"message\":\"printed order"));
		await("socket -> SUCCESS");
		await("-> {\"pending\":false}");
		printedAtLeast(printed + 1);
	}

	@Test
	void ordersOlderThanFiveMinutesAreSkippedOnlyWhileIgnored() {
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
	void processDataIsAnsweredThroughCallBack() {
		type("process alice");
		assertTrue(await("<- createUser").contains("\"username\":\"alice\""));
		assertTrue(await("<- updateUser").contains("\"userForm\":{\"name\":\"alice\"}"));
		assertTrue(await("<- setProcessDataResult").contains("\"resultMessage\":\"user alice registered\""));
	}

	@Test
	void emailNotificationSendsTheMail() throws Exception {
		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		type("EMAIL_SEND:{\"to\":\"owner@shop.example\",\"subject\":\"Daily report\",\"text\":\"12 orders\"}");
		assertTrue(mail.waitForIncomingEmail(20000, 1));
		MimeMessage received = mail.getReceivedMessages()[0];
		assertEquals("Daily report", received.getSubject());
		assertEquals("owner@shop.example", received.getAllRecipients()[0].toString());
	}
}
