/*
 * Writes a minimal EPUB 3 archive for reader tests. The archive holds the stored mimetype entry, a
 * container.xml pointing at OEBPS/content.opf, a package with a navigation document, and a spine
 * of one.xhtml followed by two.xhtml. Callers can swap in their own second-chapter file to test
 * how that chapter is handled.
 */
package vip.thatiam.rfs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds a small EPUB 3: a long chapter "One" of two pages and a short chapter "Two". */
final class TestEpub {
    private TestEpub() {
    }

    /**
     * Uses an ordinary, well-formed second chapter.
     */
    static File write(File file) throws IOException {
        return write(file, xhtml("Two", "<p>The second chapter.</p>"));
    }

    /** Writes the book with chapterTwo as the second chapter's whole file. */
    static File write(File file, String chapterTwo) throws IOException {
        StringBuilder longText = new StringBuilder();
        // 40 paragraphs, each holding one sentence repeated six times, make chapter one long
        // enough to fill more than a single page.
        for (int i = 0; i < 40; i++)
            longText.append("<p>").append(("Paragraph " + i + " of chapter one. ").repeat(6)).append("</p>");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // EPUB requires the mimetype entry to come first and be uncompressed. ZipOutputStream
            // accepts a STORED entry only when its size and CRC are set before putNextEntry, and
            // otherwise throws a ZipException.
            byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry entry = new ZipEntry("mimetype");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mime.length);
            CRC32 crc = new CRC32();
            crc.update(mime);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mime);
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>");
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
                    + "version=\"3.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                    + "<dc:identifier id=\"id\">test</dc:identifier><dc:title>Test Book</dc:title></metadata><manifest>"
                    + "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                    + "<item id=\"c1\" href=\"one.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c2\" href=\"two.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "</manifest><spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            put(zip, "OEBPS/nav.xhtml", xhtml("Contents", "<nav xmlns:epub=\"http://www.idpf.org/2007/ops\" "
                    + "epub:type=\"toc\"><ol><li><a href=\"one.xhtml\">One</a></li>"
                    + "<li><a href=\"two.xhtml\">Two</a></li></ol></nav>"));
            put(zip, "OEBPS/one.xhtml", xhtml("One", longText.toString()));
            // The caller's text is written verbatim without the xhtml wrapper, so a test can
            // supply malformed or unusual markup.
            put(zip, "OEBPS/two.xhtml", chapterTwo);
        }
        return file;
    }

    /**
     * Wraps a body in a minimal XHTML document with the given title.
     */
    private static String xhtml(String title, String body) {
        return "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
                + title + "</title></head><body>" + body + "</body></html>";
    }

    /**
     * Entries default to DEFLATED; the next putNextEntry, or closing the stream, ends each entry,
     * so no closeEntry call is needed.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
