/*
 * Renders the first page of a PDF file to an image at 300 DPI with PDFBox, closing the loaded
 * document once the image is made.
 */
package com.telsalix.search.model.render;

import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfPreview {
    private static final Logger LOGGER = LoggerFactory.getLogger(PdfPreview.class);
    private final File tmp;
    public PdfPreview(final File tmp) {
        this.tmp = tmp;
    }
    public BufferedImage render() throws Exception {
        try (PDDocument pd = PDDocument.load(tmp)) {
            PDFRenderer pr = new PDFRenderer(pd);
            // A US Letter page of 612 by 792 points becomes 2550 by 3300 pixels at this
            // resolution.
            return pr.renderImageWithDPI(0, 300.0f);
        }
    }
}
