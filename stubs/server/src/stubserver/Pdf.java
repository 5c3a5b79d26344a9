// Stand-in for the app's REST server: makes its PDF answers (ID card, views report) as plain text lines with Apache PDFBox.
package stubserver;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

final class Pdf {
    /** Kept so the level holds: PDFBox warns about every substitute font it picks for the standard fonts. */
    private static final java.util.logging.Logger PDFBOX_LOG = java.util.logging.Logger.getLogger("org.apache.pdfbox");

    static {
        PDFBOX_LOG.setLevel(java.util.logging.Level.SEVERE);
    }

    private Pdf() { }

    /** An A4 document: the title in bold, then one line of text each, on as many pages as needed. */
    static byte[] lines(String title, List<String> lines) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPageContentStream cs = null;
            float y = 0;
            for (int i = -1; i < lines.size(); i++) {
                if (cs == null || y < 50) {
                    if (cs != null) cs.close();
                    PDPage page = new PDPage(PDRectangle.A4);
                    doc.addPage(page);
                    cs = new PDPageContentStream(doc, page);
                    y = page.getMediaBox().getHeight() - 50;
                }
                cs.beginText();
                cs.setFont(i < 0 ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA, i < 0 ? 16 : 11);
                cs.newLineAtOffset(50, y);
                cs.showText(plain(i < 0 ? title : lines.get(i)));
                cs.endText();
                y -= i < 0 ? 28 : 16;
            }
            cs.close();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** Keeps the characters the standard fonts can show. */
    private static String plain(String s) {
        return s == null ? "" : s.replaceAll("[^\\x20-\\x7E]", "?");
    }
}
