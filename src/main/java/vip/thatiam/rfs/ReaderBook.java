/*
 * A book the reader can show: numbered sections, each paginated, rendered as standalone HTML in
 * the reader's foreground and background colours. Closing releases the book's source.
 */
package vip.thatiam.rfs;

import java.io.Closeable;
import java.io.IOException;

/** A paginated book format for the e-book reader. */
public interface ReaderBook extends Closeable {
    String title();

    int sectionCount();

    String sectionLabel(int index);

    String renderSection(int sectionIndex, String foregroundCss, String backgroundCss)
            throws IOException;

    int pageCount(int sectionIndex) throws IOException;

    String renderPage(int sectionIndex, int pageIndex, String foregroundCss, String backgroundCss)
            throws IOException;

    String formatLabel();
}
