package com.oblafen.smartPos;

import static com.oblafen.smartPos.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JFrame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NotificationLinkTest {

	/**
	 * This is the live notification handler of the running program, used to start pings and
	 * missing-pong handling directly.
	 */
	static Notifications notifications() {
		return Main.establishConnection.notifications;
	}

	@BeforeAll
	static void start() throws Exception {
		startStandIn();
		startProgram(config("demo123"));
	}

	@Test
	@Order(1)
	void startLogsInFromConfigAndOpensTheLinkWithItsToken() {
		await("<- getNotificationAccess");
		await("<- getTheScript");
		await("socket: POS connected"); // the stand-in accepts only a token that it handed out
		assertNull(showing(JFrame.class, f -> f.getTitle().equals("OblaFen, SmartPOS Log in")));
		assertEquals("POS1", Main.posId);
	}

	@Test
	@Order(2)
	void pingIsAnsweredWithPong() {
		long before = Notifications.lastActiveTime;
		// The mark is moved here so that only a pong answering this ping counts.
		mark = standIn.size();
		notifications().pingPong.pingPongHandler.DoPing();
		await("socket -> pong");
		until(() -> Notifications.lastActiveTime > before);

		// 1000 characters of pongs fill one read; the notification behind them comes with the next
		type("pong".repeat(250) + "ApiAction_GetOrders");
		await("<- getOrders");
	}

	@Test
	@Order(3)
	void tokenNotFoundAuthenticatesAgain() {
		// This line is forwarded raw to the program, which should call authenticate and then ask
		// for a new notification token.
		type("TOKEN_NOT_FOUND");
		await("<- authenticate");
		await("<- getNotificationAccess");
	}

	@Test
	@Order(4)
	void posScriptsNotificationReloadsTheScriptBeforeTheNextOrders() {
		type("ApiAction_GetPosScripts");
		// The notification clears the cached script, so the next order must fetch it again.
		until(() -> Main.scriptData == null);
		type("order soup");
		await("<- getTheScript");
		await("printed order");
	}

	@Test
	@Order(5)
	void reconnectsAfterTheServerRestartsAndFetchesWaitingOrders() throws Exception {
		stopStandIn();
		// The program has noticed the lost socket once its static socket is null.
		until(() -> Notifications.socket == null);
		startStandIn();
		type("order waited");
		// The order was pushed while no POS was connected, so the program can only get it by
		// fetching after it reconnects.
		await("no POS connected");

		// what PingPong does once no pong came for its interval
		assertTrue(notifications().pingPong.pingPongHandler.OnMissingPong());
		await("socket: POS connected");
		await("printed order");
	}
}
