/*
 * Exercises the script tools directly: Printer, HtmlToPdfService, PdfPreviewPrinter, Browser,
 * Connection and EstablishConnection.replaceKeyFunctions. They run against a local HTTP server
 * started once in serve, which answers fixed bodies per path and records each request. Printing
 * tests read the count of CUPS completed jobs before they act and then wait for it to grow. The
 * printer selection test expects printers named Kitchen_Receipts and PDF to exist.
 */
package com.oblafen.smartPos;

import static com.oblafen.smartPos.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.oblafen.smartPos.remote.Connection;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.text.html.HTMLDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.xmlrpc.XmlRpcException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The script tools against a local page server, a local XML-RPC server and CUPS. */
class ToolsTest {
	static final String PAGE = "<html><body><p>Ticket 42</p>\n<p>Soup</p></body></html>";
	static final String TMP = System.getProperty("java.io.tmpdir");
	/**
	 * Each entry is the path, the Authorization header (or null) and the body, so tests can check
	 * what was sent.
	 */
	static final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Set by serve to the server's address, including the port it was given.
	 */
	static String base;
	static byte[] pdf;

	@BeforeAll
	static void serve() throws Exception {
		// A real PDF of PAGE, served at /doc.pdf and reused as a local file in the PDF test.
		pdf = Files.readAllBytes(new HtmlToPdfService().render(PAGE, "tools-sample").toPath());
		ByteArrayOutputStream cause = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(cause)) {
			// A serialized exception, to be sent as the fault's cause in the /fault/rpc2 answer.
			out.writeObject(new IllegalStateException("disk full"));
		}
		// /rpc2 answers a plain string, /java/rpc2 answers an ex:serializable value, and
		// /fault/rpc2 answers a fault with code 4 and message "disk full".
		Map<String, byte[]> answers = Map.of("/page", PAGE.getBytes(), "/doc-page", "<p>Order 7</p>".getBytes(), "/doc.pdf", pdf,
				"/rpc2", ("<?xml version=\"1.0\"?><methodResponse><params><param><value><string>ready</string>"
						+ "</value></param></params></methodResponse>").getBytes(),
				"/java/rpc2", ("<?xml version=\"1.0\"?><methodResponse><params><param><value><ex:serializable "
						+ "xmlns:ex=\"http://ws.apache.org/xmlrpc/namespaces/extensions\">rO0=</ex:serializable>"
						+ "</value></param></params></methodResponse>").getBytes(),
				"/fault/rpc2", ("<?xml version=\"1.0\"?><methodResponse><fault><value><struct><member><name>faultCode</name>"
						+ "<value><int>4</int></value></member><member><name>faultString</name><value>disk full</value></member>"
						+ "<member><name>faultCause</name><value><base64>" + Base64.getEncoder().encodeToString(cause.toByteArray())
						+ "</base64></value></member></struct></value></fault></methodResponse>").getBytes());
		// Port 0 makes the system choose a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			requests.add(path + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + new String(body));
			// /echo returns the request body unchanged; any path not in the map gets a 404.
			byte[] answer = path.equals("/echo") ? body : answers.get(path);
			// Paths ending in "page" are served as HTML, so a page loaded from them is read as
			// HTML.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith("page") ? "text/html" : "application/octet-stream");
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
			if (answer != null)
				exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	static String text(File pdfFile) throws Exception {
		try (PDDocument document = PDDocument.load(pdfFile)) {
			return new PDFTextStripper().getText(document);
		}
	}

	@Test
	void printerPrintsTextOnNamedAndCustomPageSizes() throws Exception {
		int jobs = printedJobs();
		Printer printer = new Printer();
		printer.setText("Order 7:");
		printer.addText(" 2 coffee");
		assertTrue(printer.getJEditorPane().getText().contains("Order 7: 2 coffee"));
		printer.setPageSize("A6");
		printer.print();
		printer.setPageSize(0, 0, 80, 200);
		printer.print();
		printedAtLeast(jobs + 2);
	}

	/**
	 * Reads the text color at the first position of the given text in the printer's HTML document.
	 */
	static Color colorOf(String text, Printer printer) throws Exception {
		HTMLDocument document = (HTMLDocument) printer.getJEditorPane().getDocument();
		int at = document.getText(0, document.getLength()).indexOf(text);
		return document.getForeground(document.getCharacterElement(at).getAttributes());
	}

	@Test
	void printerLoadsHtmlFromAUrlWithAStyleAndAPage() throws Exception {
		Printer printer = new Printer();
		// The style given with the URL colors the body text red; loading again without a style
		// should return to black.
		printer.setHtmlUrl(base + "/page", "body { color: red; }");
		assertEquals(Color.RED, colorOf("Ticket 42", printer));
		printer.setHtmlUrl(base + "/page");
		assertEquals(Color.BLACK, colorOf("Ticket 42", printer));

		printer.setPage(base + "/doc-page");
		// setPage may load asynchronously, so the test waits for both the page and its text.
		until(() -> printer.getJEditorPane().getPage() != null && printer.getJEditorPane().getText().contains("Order 7"));
	}

	@Test
	void printerIsChosenByExactNameThenPrefixThenSubstring() {
		Printer printer = new Printer();
		printer.setDefaultName("kitchen_receipts");
		assertEquals("Kitchen_Receipts", printer.getPrinterJob().getPrintService().getName());
		printer.setDefaultName("PDF");
		assertEquals("PDF", printer.getPrinterJob().getPrintService().getName());
		printer.setDefaultName("Kitchen");
		assertEquals("Kitchen_Receipts", printer.getPrinterJob().getPrintService().getName());
		printer.setDefaultName("PDF");
		printer.setDefaultName("Receipts");
		assertEquals("Kitchen_Receipts", printer.getPrinterJob().getPrintService().getName());
		printer.setDefaultName("Bar");
		assertEquals("Kitchen_Receipts", printer.getPrinterJob().getPrintService().getName());
	}

	@Test
	void htmlIsConvertedToPdfPrintedAndTheFileDeleted() throws Exception {
		int jobs = printedJobs();
		new Printer().printHtmlConvertingToPdf(base + "/page", "body { font-size: 9px; }", "ticket-test");
		printedAtLeast(jobs + 1);
		// The temporary PDF named after the job is expected to be gone once printing is done.
		assertFalse(new File(TMP, "ticket-test.pdf").exists());

		// A name with "../" should be refused before any file is written or any job printed.
		assertThrows(IllegalStateException.class, () -> new Printer().printHtmlConvertingToPdf(base + "/page", null, "../escaped"));
		assertFalse(new File(new File(TMP).getParentFile(), "escaped.pdf").exists());
		assertEquals(jobs + 1, printedJobs());
	}

	@Test
	void pdfIsPrintedFromAUrlAndFromAFileThatIsThenDeleted() throws Exception {
		int jobs = printedJobs();
		// One PDF comes from a URL and one from a local path; only the local file is expected to
		// be deleted afterwards.
		new Printer().printPdf(base + "/doc.pdf");
		File file = new File(TMP, "print-me.pdf");
		Files.write(file.toPath(), pdf);
		new Printer().printPdf(file.getPath());
		printedAtLeast(jobs + 2);
		assertFalse(file.exists());
	}

	@Test
	void connectionTalksXmlRpcAndRefusesSerializedJavaObjects() throws Exception {
		Connection connection = new Connection();
		// Connecting with a user and password should make the XML-RPC request carry Basic
		// authorization, as the recorded request shows.
		connection.connect(base, "pos", "secret");
		assertEquals("ready", Connection.server.execute("pos.status", new Object[] { "POS1" }));
		String request = requests.stream().filter(r -> r.startsWith("/rpc2 ")).findFirst().get();
		assertTrue(request.contains("pos.status") && request.contains("POS1") && request.contains("Basic "), request);

		connection.connect(base + "/java", "", "");
		// A serialized Java value in a response is expected to be refused with
		// IllegalStateException instead of being read back.
		assertThrows(IllegalStateException.class, () -> Connection.server.execute("pos.status", new Object[0]));

		// a fault's serialized cause is not read back: the fault comes as its code and message
		connection.connect(base + "/fault", "", "");
		XmlRpcException fault = assertThrows(XmlRpcException.class, () -> Connection.server.execute("pos.status", new Object[0]));
		assertEquals(4, fault.code);
		assertEquals("disk full", fault.getMessage());
	}

	@Test
	void scriptPrefixQualifiesOnlyWholeToolNames() {
		String script = "var r = Region(0, 0, 9, 9); var u = new File('a').toURI().toURL(); receiptApp(r);";
		// Only the whole name Region gets the org.sikuli.script prefix, while toURL and receiptApp
		// stay as they are; endsWith allows for text that is put in front of the script.
		assertTrue(EstablishConnection.replaceKeyFunctions(script).endsWith(
				"var r = org.sikuli.script.Region(0, 0, 9, 9); var u = new File('a').toURI().toURL(); receiptApp(r);"));
	}

	@Test
	void connectionReadsPagesAndPostsData() {
		Connection connection = new Connection();
		// The page comes back with its newline removed, and a 404 gives an empty string.
		assertEquals(PAGE.replace("\n", ""), connection.doUrlStuff(base + "/page"));
		assertEquals("", connection.doUrlStuff(base + "/missing"));
		// The /echo path sends back the posted body, so the answer equals the JSON that was sent.
		assertEquals("{\"orderId\":7}", connection.createHTTPPostDataCall(base + "/echo", "{\"orderId\":7}", "application/json"));
		assertEquals("", connection.createHTTPPostDataCall(base + "/missing", "x", "text/plain"));
	}

	@Test
	void htmlToPdfServiceRendersThePage() throws Exception {
		File out = new HtmlToPdfService().render(PAGE, "render-test");
		assertTrue(text(out).contains("Ticket 42"));
	}

	@Test
	void pdfPreviewWritesThePlainTextPdf() throws Exception {
		// The old file is deleted first, so only a new preview can pass the check.
		Files.deleteIfExists(new File(TMP, "preview-test.pdf").toPath());
		// The input has a bold tag, a carriage return and line feed, and a tab; the expected "2
		// coffee" shows the tab as a space in the extracted text.
		new PdfPreviewPrinter().printHtml("<b>Order 7</b>\r\n2\tcoffee", "preview-test");
		String text = text(new File(TMP, "preview-test.pdf"));
		assertTrue(text.contains("Order 7") && text.contains("2 coffee"), text);
	}

	@Test
	void browserPreparePrintPrintsThePage() throws Exception {
		// The quotes are part of the session id value that is set here.
		ApiCallsAndRelatedMethods.sessionId = "\"s3cr3t\"";
		int jobs = printedJobs();
		// The URL is set on one Browser and the page is printed from another, so the test expects
		// that state to be shared between instances.
		new Browser().setUrl1(base + "/page");
		new Browser().preparePrint();
		printedAtLeast(jobs + 1);
	}
}
