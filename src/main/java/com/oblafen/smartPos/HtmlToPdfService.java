/*
 * Renders an HTML string to a PDF with openhtmltopdf's PdfRendererBuilder and returns the file it
 * wrote.
 */
package com.oblafen.smartPos;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.File;
import java.io.FileOutputStream;

public class HtmlToPdfService {
    public File render(String html, String name) throws Exception {
        // The file goes in the system temp directory with a .pdf suffix; an existing file of that
        // name is overwritten.
        File out = new File(System.getProperty("java.io.tmpdir"), name + ".pdf");
        PdfRendererBuilder builder = new PdfRendererBuilder();
        builder.withHtmlContent(html, null);
        try (FileOutputStream os = new FileOutputStream(out)) {
            builder.toStream(os);
            builder.run();
        }
        return out;
    }
}
