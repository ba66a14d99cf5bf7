package com.oblafen.smartPos;

import java.awt.Desktop;
import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class PdfPreviewPrinter {

    public void printHtml(String html, String name) {
        // Any failure, including a missing desktop, is only printed.
        // The document is closed on every path, a failed line included
        try (PDDocument doc = new PDDocument()) {
        	File out = new File(System.getProperty("java.io.tmpdir"),name+ ".pdf");
        	
            PDPage page = new PDPage();
            doc.addPage(page);
            PDPageContentStream cs = new PDPageContentStream(doc, page);

            cs.beginText();
            // Use normal font
            cs.setFont(PDType1Font.HELVETICA, 9);
            cs.setLeading(11f);
            // The text starts 40pt from the left and 750pt up, near the top of a default page.
            // Only one page is made, so long text runs off the bottom.
            cs.newLineAtOffset(40, 750);

            // Strip HTML tags
            String plain = html.replaceAll("<[^>]+>", "");
            // Any line ending splits lines, and a tab prints as a space: the font has no glyph for
            // either. Standard Type1 fonts accept only their encoding; another unsupported
            // character makes showText throw and aborts the preview.
            for (String line : plain.split("\\R")) {
                cs.showText(line.replace('\t', ' '));
                cs.newLine();
            }

            cs.endText();
            cs.close();

            doc.save(out);
            doc.close();

            Desktop.getDesktop().open(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
