/*
 * Prints receipts or pages in two ways. The first fills a Swing JEditorPane with text or HTML and
 * prints it straight to the chosen PrintService. The second fetches HTML from a URL, optionally
 * wraps it in an inline style, converts it to XHTML, renders it to a temporary PDF and prints that
 * through the PrinterJob with PDFBox. setDefaultName picks the printer for both paths by updating
 * the job and the service together. Page size is kept in two places: the attribute set, used only
 * by the editor-pane path, and the millimetre fields, used only by the PDF path; the four-number
 * setPageSize updates both. Failures in the editor-pane path are only logged, while the PDF path
 * throws IllegalStateException.
 */
package com.oblafen.smartPos;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.awt.Font;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.JEditorPane;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;

public class Printer {

	/**
	 * Page size in millimetres for the PDF path only; the defaults suit an 80 mm roll and become
	 * 226.77 by 765.35 points in printPdf.
	 */
	private double pageWidthMm  = 80;
	private double pageHeightMm = 270;
	/**
	 * Job used by printPdf; set() points it at the selected printer, and setPrinterJob replaces it
	 * with whatever printer that job already has.
	 */
	PrinterJob printerJob = PrinterJob.getPrinterJob();
	PrintService[] printServices;
	/**
	 * Printer for the editor-pane path; it starts as the system default, which is null when none
	 * is configured.
	 */
	PrintService service;
	/**
	 * Collects media attributes for print(); adding an attribute whose category is already present
	 * replaces it, so the last setPageSize call of each kind wins.
	 */
	PrintRequestAttributeSet attr_set;
	JEditorPane jEditorPane;
	{
		printServices = PrinterJob.lookupPrintServices();
		
		service = PrintServiceLookup.lookupDefaultPrintService();
		attr_set = new HashPrintRequestAttributeSet();
		jEditorPane = new JEditorPane();
	}

	public PrinterJob getPrinterJob() {
		return printerJob;
	}

	public void setPrinterJob(PrinterJob printerJob) {
		this.printerJob = printerJob;
	}

	public JEditorPane getJEditorPane() {
		return this.jEditorPane;
	}

	public void setJEditorPane(JEditorPane jEditorPane) {
		this.jEditorPane = jEditorPane;
	}

/**
	 * Selects the printer whose name matches exactly (ignoring case),
	 * then by prefix, then by substring.
	 */
    public void setDefaultName(String printerName) {

        // Queries the installed services on each call instead of using the array filled at
        // construction.
        PrintService[] services = PrinterJob.lookupPrintServices();

        System.out.println("=== AVAILABLE PRINTERS ===");
        for (PrintService ps : services) {
            System.out.println(ps.getName());
        }

        // 1) tentativa exata
        for (PrintService ps : services) {
            String name = ps.getName();
            if (name.equalsIgnoreCase(printerName)) {
                set(ps);
                return;
            }
        }

        // 2) tentativa startsWith
        for (PrintService ps : services) {
            // The prefix and substring passes are case-sensitive, unlike the first pass; "EPSON"
            // matches "EPSON TM-T20" here, but "epson" would pass neither later check.
            if (ps.getName().startsWith(printerName)) {
                set(ps);
                return;
            }
        }

        // 3) tentativa contains
        for (PrintService ps : services) {
            if (ps.getName().contains(printerName)) {
                set(ps);
                return;
            }
        }

        // Without a match the previous printer stays selected and nothing is thrown.
        System.err.println("Printer not found: " + printerName);
    }

    /**
     * Keeps printerJob and service on the same printer; if the job rejects the service, the
     * exception comes before the assignment, so service stays unchanged too.
     */
    private void set(PrintService ps) {
		try {
			printerJob.setPrintService(ps);
			service = ps;
		} catch (PrinterException e) {
			e.printStackTrace();
		}
	}
//region seters
	/*Sets the text that will go to the printer.*/
	public void setText(String htmlCode) {
		// Replaces the whole content, which is interpreted according to the pane's current content
		// type.
		jEditorPane.setText(htmlCode);

	}
	/*Loads the page at the given URL to be printed */
	public void setPage(String urlOrHtml) {
		try {
			// The pane loads the argument as a URL; load failures are only logged.
			jEditorPane.setPage(urlOrHtml);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setHtmlUrl(String urlPagina) {
		try {
			// Fetches the page through doUrlStuff and shows it as read-only HTML; unlike the
			// styled overload, it does not re-decode the characters.
			var apiCalls = new ApiCallsAndRelatedMethods();
			var html = apiCalls.doUrlStuff(urlPagina, true);
			jEditorPane.setContentType("text/html");
			jEditorPane.setText(html);
			jEditorPane.setEditable(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*Sets the text that will go to the printer.*/
	public void setHtmlUrl(String urlPagina, String style) {
		try {
			var apiCalls = new ApiCallsAndRelatedMethods();
			String html = apiCalls.doUrlStuff(urlPagina, true);

			// Correção de encoding — corrige acentos quebrados
			html = new String(html.getBytes("ISO-8859-1"), "UTF-8");

			// Envolve o conteúdo num <div> com o estilo inline, se existir
			if (style != null && !style.isEmpty()) {
				// Reduces a CSS rule to its declarations by keeping the text between the first "{"
				// and the last "}": "body { font-size: 9px; }" becomes "font-size: 9px;". A
				// leading "body" left without braces is also dropped.
				String finalStyle = style.trim();
				if (finalStyle.contains("{")) {
					int start = finalStyle.indexOf("{");
					int end = finalStyle.lastIndexOf("}");
					if (start != -1 && end != -1 && end > start) {
						finalStyle = finalStyle.substring(start + 1, end).trim();
					}
				}
				if (finalStyle.startsWith("body")) {
					finalStyle = finalStyle.replaceFirst("body", "").trim();
				}
				String inlineStart = "<div style=\"" + finalStyle + "\">";
				String inlineEnd = "</div>";

				// The check is case-insensitive like the regexes. The div opens just after the
				// first body tag, keeping that tag's attributes through $1, and closes before the
				// first closing body tag; otherwise it wraps the whole text.
				if (html.toLowerCase().contains("<body")) {
					html = html.replaceFirst("(?i)<body([^>]*)>", "<body$1>" + inlineStart);
					html = html.replaceFirst("(?i)</body>", inlineEnd + "</body>");
				} else {
					html = inlineStart + html + inlineEnd;
				}
			}

			jEditorPane.setContentType("text/html");
			jEditorPane.setText(html);
			jEditorPane.setEditable(false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}








	/**
	 * style takes Font constants such as Font.BOLD; the font is applied to the pane itself.
	 */
	public void setFont(String familyName, int style, int size) {
		Font nFont = new Font(familyName, style, size);
		jEditorPane.setFont(nFont);
	}

	public void setPageSize(String size) {
		// Only the names A1 to A6 are recognised; any other value, lowercase included, is ignored
		// silently, and a null argument throws NullPointerException.
		switch (size) {
			case "A1" -> attr_set.add(MediaSizeName.ISO_A1);
			case "A2" -> attr_set.add(MediaSizeName.ISO_A2);
			case "A3" -> attr_set.add(MediaSizeName.ISO_A3);
			case "A4" -> attr_set.add(MediaSizeName.ISO_A4);
			case "A5" -> attr_set.add(MediaSizeName.ISO_A5);
			case "A6" -> attr_set.add(MediaSizeName.ISO_A6);

		}
	}

	/**
	 * Creates a custom page size, in millimeters.
	 *
	 * @param x      x coordinate of the printable area
	 * @param y      y coordinate of the printable area
	 * @param width  width of the page
	 * @param height height of the page
	 */
	public void setPageSize(int x, int y, int width, int height) {
		// Also feeds printPdf, whose paper uses only width and height; x and y matter only to
		// print().
		this.pageWidthMm  = width;
		this.pageHeightMm = height;
		attr_set.add(new MediaPrintableArea(x, y, width, height, MediaPrintableArea.MM));
	}
//endregion setters
//region addTEXT
	/* Text added to end */
	public void addText(String text) {
		// Each call reads back and rewrites the full content, so the cost grows with the length of
		// the text.
		jEditorPane.setText(jEditorPane.getText() + text);
	}
	/*add new line*/
	public void addNewLine() {
		jEditorPane.setText(jEditorPane.getText() + "\n");
	}
	/*add tab*/
	public void addTab() {
		jEditorPane.setText(jEditorPane.getText() + "\t");
	}
//endregion addTEXT
	public void print() {
		try {
			// Prints without a dialog and non-interactively, using service and the attributes set
			// so far; a null service leaves the choice to the default printer.
			jEditorPane.print(null, null, false, service, attr_set, false);
		} catch (PrinterException e) {
			e.printStackTrace();
		}
	}

	private String toXhtml(String html) {
		// Jsoup repairs the markup into a full document, and XML syntax with XHTML escaping makes
		// the output well-formed enough for the PDF renderer to parse.
		Document doc = Jsoup.parse(html);

		doc.outputSettings()
				.syntax(Document.OutputSettings.Syntax.xml)
				.escapeMode(Entities.EscapeMode.xhtml)
				.charset("UTF-8");

		// força charset
		if (doc.head().select("meta[charset]").isEmpty()) {
			// Declares UTF-8 only when no charset meta exists, which matches the output charset
			// set above.
			doc.head().prepend("<meta charset=\"UTF-8\" />");
		}

		return doc.html();
	}
	/**
	 * Takes the page URL, an optional CSS rule or declaration list, and a file name without
	 * extension; the PDF is written to the temp directory, then printed and deleted by printPdf.
	 */
	public void printHtmlConvertingToPdf(String urlPagina, String style, String name) {

		System.out.println("Starting printHtmlConvertingToPdf" + urlPagina + " " + style);

		File pdfFile = null;

		try {

			ApiCallsAndRelatedMethods apiCalls = new ApiCallsAndRelatedMethods();
			String html = apiCalls.doUrlStuff(urlPagina, true);

			// ===== injeção de estilo =====
			if (style != null && !style.isEmpty()) {

				String finalStyle = style.trim();

				if (finalStyle.contains("{")) {
					int start = finalStyle.indexOf("{");
					int end = finalStyle.lastIndexOf("}");
					if (start != -1 && end != -1 && end > start) {
						finalStyle = finalStyle.substring(start + 1, end).trim();
					}
				}

				if (finalStyle.startsWith("body")) {
					finalStyle = finalStyle.replaceFirst("body", "").trim();
				}

				String inlineStart = "<div style=\"" + finalStyle + "\">";
				String inlineEnd = "</div>";

				if (html.toLowerCase().contains("<body")) {
					html = html.replaceFirst("(?i)<body([^>]*)>", "<body$1>" + inlineStart);
					html = html.replaceFirst("(?i)</body>", inlineEnd + "</body>");
				} else {
					html = inlineStart + html + inlineEnd;
				}
			}
			// ==== usar diretório temporário correto ====
			name =name +".pdf";
			pdfFile = new File(System.getProperty("java.io.tmpdir"), name);
			Path tmpBase = new File(System.getProperty("java.io.tmpdir")).toPath().toAbsolutePath().normalize();
			Path pdfTarget = pdfFile.toPath().toAbsolutePath().normalize();
			// Rejects any name whose normalized path leaves the temp directory; for example,
			// "../receipt" resolves beside the temp directory and fails. The resulting
			// IllegalArgumentException is wrapped by the generic catch below.
			if (!pdfTarget.startsWith(tmpBase) || pdfTarget.equals(tmpBase)) {
				throw new IllegalArgumentException("Invalid PDF file name: " + name);
			}

			// Runs after style injection, so the inserted div is repaired into the XHTML as well.
			html = toXhtml(html);

			System.out.println("TMPDIR = " + System.getProperty("java.io.tmpdir"));
			System.out.println("PDF gerado em = " + pdfFile.getAbsolutePath());

			PdfRendererBuilder builder = new PdfRendererBuilder();
			builder.withHtmlContent(html, null);

			// Registers the bundled DejaVu Sans from the classpath under that family name so CSS
			// naming it can use it; the supplier opens the resource when the renderer needs it.
			builder.useFont(
					() -> Printer.class.getResourceAsStream("/fonts/DejaVuSans.ttf"),
					"DejaVu Sans"
			);

			// Closing the stream here, before printPdf runs, means the PDF is fully written before
			// it is read back.
			try (FileOutputStream os = new FileOutputStream(pdfFile)) {
				builder.toStream(os);
				builder.run();
			}

			// imprime localmente
			printPdf(pdfFile.getAbsolutePath());

		} catch (IllegalStateException e) {
			// printPdf has printed and wrapped its own failure already
			throw e;
		} catch (Exception e) {
			// IllegalStateException from printPdf is rethrown unchanged above, so only other
			// failures are wrapped here, and only once.
			e.printStackTrace();
			// The caller (the POS script) learns that the receipt was not printed
			throw new IllegalStateException("Printing failed: " + e.getMessage(), e);
		}
	}







/**
 * Accepts an http(s) URL or a local path and prints every page at actual size on paper sized from
 * pageWidthMm and pageHeightMm.
 */
public void printPdf(String pdfPathOrUrl) {
	PDDocument document = null;
	File pdfFile = null;

	try {
		try (InputStream in = openPdfStream(pdfPathOrUrl)) {
			document = PDDocument.load(in);

			PrinterJob job = this.printerJob;

			PageFormat pageFormat = job.defaultPage();

			Paper paper = new Paper();

			// Points per millimetre; the 80 mm default width gives 226.77 points.
			double mmToPoints = 72.0 / 25.4; // 2.834645669291339

			double widthPts  = pageWidthMm  * mmToPoints;
			double heightPts = pageHeightMm * mmToPoints;

			paper.setSize(widthPts, heightPts);
			// The imageable area equals the paper, so no margin is reserved.
			paper.setImageableArea(0, 0, widthPts, heightPts);
			pageFormat.setPaper(paper);
			pageFormat.setOrientation(PageFormat.PORTRAIT);

			Book book = new Book();
			// One PDFPrintable serves every page with the same format; ACTUAL_SIZE prints without
			// scaling content to the page.
			book.append(
					new PDFPrintable(document, Scaling.ACTUAL_SIZE),
					pageFormat,
					document.getNumberOfPages()
			);

			job.setPageable(book);

			// ===== DEBUG nativo =====
			System.out.println("=== PRINT START ===");
			System.out.println("Printer service: " + job.getPrintService());
			System.out.println("Pages: " + document.getNumberOfPages());
			System.out.println("Paper width pts: " + widthPts);
			System.out.println("Paper height pts: " + heightPts);

			// ===== PRINT =====
			job.print(); // ⚠️ NÃO CHAMAR showPrintDialog

			System.out.println("=== PRINT SENT ===");

		}

	} catch (Exception e) {
		e.printStackTrace();
		throw new IllegalStateException("Printing failed: " + e.getMessage(), e);
	} finally {
		if (document != null) {
			try { document.close(); } catch (Exception ignored) {}
		}

		// Any local path is deleted after the attempt, whether printing succeeded or failed; URLs
		// are left alone.
		if (pdfPathOrUrl != null && !pdfPathOrUrl.startsWith("http")) {
			try {
				pdfFile = new File(pdfPathOrUrl);
				if (pdfFile.exists()) {
					boolean deleted = pdfFile.delete();
					System.out.println(
							deleted
									? "PDF temporário apagado: " + pdfFile.getAbsolutePath()
									: "Falha ao apagar PDF: " + pdfFile.getAbsolutePath()
					);
				}
			} catch (Exception ignored) {}
		}
	}
}



private InputStream openPdfStream(String pdfPathOrUrl) throws Exception {
	if (pdfPathOrUrl.startsWith("http://") || pdfPathOrUrl.startsWith("https://")) {
		return new URL(pdfPathOrUrl).openStream();
	} else {
		return new FileInputStream(new File(pdfPathOrUrl));
	}
}

}
