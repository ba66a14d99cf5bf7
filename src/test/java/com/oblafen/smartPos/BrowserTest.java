/*
 * Tests Browser against a local HTTP server that answers every path with a page echoing that path.
 * The server records each request's path together with its Cookie header. The tests run in a fixed
 * order and build on one another: the first opens the window, and later ones reuse the static
 * Browser.frame and its buttons. fx runs a call on the JavaFX thread and waits for its result. The
 * Harness helpers wait for conditions and count print jobs.
 */
package com.oblafen.smartPos;

import static com.oblafen.smartPos.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.control.Button;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Browser window, its queue and its buttons, against a local page server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BrowserTest {
	/**
	 * Copy-on-write because the server's handler threads add entries while the test thread reads
	 * them.
	 */
	static final List<String> requests = new CopyOnWriteArrayList<>();
	static String base;

	@BeforeAll
	static void serve() throws Exception {
		// Port 0 takes any free port; base is then built from the port actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// Entries look like "/control sid=s3cr3t", or "/order null" when no cookie came.
			requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Cookie"));
			byte[] page = ("<html><body>" + exchange.getRequestURI().getPath() + "</body></html>").getBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
		// Stored with quotes, as authenticate keeps it; the tests expect the cookie to carry
		// s3cr3t without them.
		ApiCallsAndRelatedMethods.sessionId = "\"s3cr3t\"";
	}

	static <T> T fx(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Exception e) {
				result.completeExceptionally(e);
			}
		});
		// Blocks until the FX thread has run the call; a thrown exception comes back wrapped in an
		// ExecutionException.
		return result.get();
	}

	static List<Button> buttons() throws Exception {
		JFXPanel panel = find(Browser.frame.getContentPane(), JFXPanel.class, p -> true);
		// The scene is attached on the FX thread after the panel exists, so it has to be waited
		// for.
		until(() -> panel.getScene() != null);
		// The lookup runs on the FX thread; later tests pick buttons by index (2 print, 3 sound, 4
		// exit).
		return fx(() -> panel.getScene().getRoot().lookupAll(".button").stream().map(n -> (Button) n)
				.collect(Collectors.toList()));
	}

	static void requested(String page) {
		// Matched by prefix, so the trailing space in "/order " rules out "/order-x" and accepts
		// any cookie.
		until(() -> requests.stream().anyMatch(r -> r.startsWith(page)));
	}

	@Test
	@Order(1)
	void showOpensThePagePairWithFiveButtons() throws Exception {
		Browser browser = new Browser();
		browser.setUrl1(base + "/order");
		browser.setUrl2(base + "/control");
		browser.show();
		until(() -> Browser.frame != null && Browser.frame.isShowing());
		assertEquals(5, buttons().size());
		// The first page may come with any cookie, but the second must carry the session.
		requested("/order ");
		requested("/control sid=s3cr3t");
	}

	@Test
	@Order(2)
	void exitHidesTheWindowAndTheNextQueuedPairShows() throws Exception {
		new Browser(base + "/next-order", base + "/next-control");
		Button exit = buttons().get(4);
		fx(() -> {
			exit.fire();
			return null;
		});
		requested("/next-order ");
		until(() -> Browser.frame.isShowing());
	}

	@Test
	@Order(3)
	void printButtonPrintsThePage() throws Exception {
		// Taken as a baseline so that jobs printed before this test do not count.
		int jobs = printedJobs();
		Button print = buttons().get(2);
		fx(() -> {
			print.fire();
			return null;
		});
		printedAtLeast(jobs + 1);
	}

	@Test
	@Order(4)
	void soundRingsUntilItsButtonStopsIt() throws Exception {
		new Browser().enableSound();
		// timeline is static, so the Browser built here and the one showing share it.
		assertEquals(Animation.Status.RUNNING, Browser.timeline.getStatus());
		Button sound = buttons().get(3);
		fx(() -> {
			sound.fire();
			return null;
		});
		assertEquals(Animation.Status.STOPPED, Browser.timeline.getStatus());
	}

	@Test
	@Order(5)
	void initAndExecuteScriptOpensThePageWithTheSessionCookie() {
		// An empty script still has to open the page with the session cookie.
		new Browser().initAndExecuteScript(base + "/account", "");
		requested("/account sid=s3cr3t");
	}
}
