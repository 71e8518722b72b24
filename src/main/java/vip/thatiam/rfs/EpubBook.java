/*
 * Opens an EPUB archive from disk, checks its ZIP structure, container descriptor, package
 * manifest and spine against fixed size and shape bounds, and exposes the spine documents as
 * numbered sections. Section labels come from the navigation document, then the NCX, then a
 * numbered fallback. Opening parses only metadata; a chapter is read, entity-normalized, parsed
 * (with a legacy-HTML repair pass after a strict parse failure) and re-rendered each time a
 * section or page is requested. Rendering walks the DOM and writes a standalone HTML page with a
 * content-security policy, an element and attribute allow-list, and PNG or JPEG images inlined as
 * data URIs. Pagination weighs nodes in character-sized units, caches each chapter's page start
 * offsets on first use, and renders a page by emitting only the nodes whose weight range overlaps
 * it. The ZipFile belongs to the instance until close(), and methods touching it or the page cache
 * synchronize on the instance.
 */
package vip.thatiam.rfs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/** Bounded DOM EPUB 2/3 model for one package rendition. */
public final class EpubBook implements ReaderBook {
    /**
     * Archive shape bounds: at most 4,096 ZIP entries (directories included) and archive paths of
     * at most 1,024 characters; MAX_PATH_DEPTH caps the number of slash-separated segments both in
     * entry names and in resolved hrefs.
     */
    public static final int MAX_ENTRY_COUNT = 4_096;
    public static final int MAX_PATH_CHARACTERS = 1_024;
    public static final int MAX_PATH_DEPTH = 64;
    /**
     * Raw byte cap for every XML document parsed here (container, package, navigation, NCX and
     * chapters), checked before decoding; parseXml rejects anything larger even when a caller
     * passed a higher read bound.
     */
    public static final int MAX_XML_BYTES = 2 * 1024 * 1024;
    /**
     * Read bound for readResource; applies to any manifest item, including ones never rendered.
     */
    public static final int MAX_RESOURCE_BYTES = 16 * 1024 * 1024;
    /**
     * Chapter read bound; it also serves as the character cap in appendReadableXmlText when
     * collecting label and title text.
     */
    public static final int MAX_CHAPTER_BYTES = 2 * 1024 * 1024;
    public static final int MAX_CHAPTER_COUNT = 2_048;
    /**
     * Depth counts element nesting in the SAX preflight and every DOM level in
     * requireXmlNodeBound; the node caps separate small metadata documents (32,768) from chapters
     * (131,072).
     */
    public static final int MAX_XML_DEPTH = 128;
    public static final int MAX_XML_NODES = 32_768;
    public static final int MAX_CHAPTER_XML_NODES = 128 * 1024;
    /**
     * Labels and titles are cut to this many characters by cleanLabel after whitespace collapsing.
     */
    public static final int MAX_LABEL_CHARACTERS = 256;
    /**
     * Character cap on one rendered output string, base64 image data included; RenderState.append
     * enforces it on every write.
     */
    public static final int MAX_RENDERED_CHARACTERS = 4 * 1024 * 1024;
    public static final int MAX_PAGE_COUNT_PER_SECTION = 64 * 1024;
    /**
     * Pagination units are text characters: a page normally closes once it holds 3,200 units,
     * preferring an earlier break point only if that leaves at least 2,400. An image counts as
     * 1,200 characters, a horizontal rule as 80 and a line break as 32; the image weight also sets
     * the smallest last page kept on its own.
     */
    public static final int PAGE_MINIMUM_WEIGHT = 2_400;
    public static final int PAGE_TARGET_WEIGHT = 3_200;
    public static final int PAGE_IMAGE_WEIGHT = 1_200;
    public static final int PAGE_RULE_WEIGHT = 80;
    public static final int PAGE_LINE_BREAK_WEIGHT = 32;
    /**
     * Inline image caps apply per render call, so a page render counts only the images on that
     * page: at most 32 images, 2 MiB each, 8 MiB and 16,000,000 pixels in total.
     */
    public static final int MAX_INLINE_IMAGE_COUNT = 32;
    public static final int MAX_INLINE_IMAGE_BYTES = 2 * 1024 * 1024;
    public static final int MAX_INLINE_IMAGE_TOTAL_BYTES = 8 * 1024 * 1024;
    public static final long MAX_INLINE_RASTER_PIXELS = 16_000_000L;
    /**
     * Expansion bounds checked from central-directory sizes before any entry is read; with a ratio
     * of 200, an entry compressed to 1,000 bytes may declare at most 200,000 uncompressed bytes.
     */
    public static final long MAX_ARCHIVE_FILE_BYTES = 256L * 1024L * 1024L;
    public static final long MAX_TOTAL_UNCOMPRESSED_BYTES = 256L * 1024L * 1024L;
    public static final long MAX_ENTRY_UNCOMPRESSED_BYTES = 32L * 1024L * 1024L;
    public static final int MAX_COMPRESSION_RATIO = 200;
    /**
     * Decoded-size bounds for one image: each side at most 4,096 pixels and the product at most
     * 8,000,000.
     */
    public static final int MAX_RASTER_DIMENSION = 4_096;
    public static final long MAX_RASTER_PIXELS = 8_000_000L;

    private static final String CONTAINER_PATH = "META-INF/container.xml";
    private static final String EPUB_MIME_TYPE = "application/epub+zip";
    private static final String NCX_MIME_TYPE = "application/x-dtbncx+xml";
    private static final String OCTET_STREAM_MIME_TYPE = "application/octet-stream";
    private static final String EPUB_NAMESPACE = "http://www.idpf.org/2007/ops";
    /**
     * JAXP property names; setting them to the empty string allows no protocol for external DTD or
     * schema access.
     */
    private static final String PROPERTY_ACCESS_EXTERNAL_DTD =
            "http://javax.xml.XMLConstants/property/accessExternalDTD";
    private static final String PROPERTY_ACCESS_EXTERNAL_SCHEMA =
            "http://javax.xml.XMLConstants/property/accessExternalSchema";
    /**
     * Only this many leading bytes are searched for an XML declaration's encoding
     * pseudo-attribute.
     */
    private static final int XML_DECLARATION_SCAN_BYTES = 512;
    private static final int COPY_BUFFER_BYTES = 16 * 1024;
    /**
     * Character cap on markup produced by the legacy-HTML repair pass, checked after each appended
     * piece.
     */
    private static final int MAX_REPAIRED_HTML_CHARACTERS = 4 * 1024 * 1024;

    /**
     * Spine items must carry one of these media types; readChapterDocument checks it again before
     * parsing.
     */
    private static final Set<String> CHAPTER_MEDIA_TYPES = Set.of(
            "application/xhtml+xml", "text/html");
    /**
     * Only these two types are inlined, matching the two dimension parsers in requireSafeRaster;
     * other image types are silently skipped.
     */
    private static final Set<String> INLINE_IMAGE_MEDIA_TYPES = Set.of(
            "image/png", "image/jpeg");

    /** Elements rendered as themselves; other non-discarded elements are unwrapped. */
    private static final Set<String> RENDERED_ELEMENTS = Set.of(
            "p", "div", "section", "article", "header", "footer", "main", "aside",
            "h1", "h2", "h3", "h4", "h5", "h6", "span", "strong", "b", "em", "i", "u",
            "s", "small", "sub", "sup", "blockquote", "pre", "code", "ol", "ul", "li",
            "dl", "dt", "dd", "table", "thead", "tbody", "tfoot", "tr", "th", "td",
            "caption", "br", "hr", "figure", "figcaption", "ruby", "rt", "rp",
            "mark", "q", "cite", "abbr", "time", "kbd", "samp", "var", "address");
    /** Active, remote, embedded, form, media and external-resource roots are never rendered. */
    private static final Set<String> DISCARDED_ELEMENTS = Set.of(
            "head", "script", "style", "link", "form", "iframe", "object", "embed",
            "audio", "video", "svg", "math", "canvas", "template", "noscript",
            "input", "button", "select", "textarea", "option", "meta", "base",
            "source", "track");
    /**
     * Catalog of name=HEX; records, each pairing an HTML entity name with the hexadecimal code
     * point of its replacement; createSafeXhtmlEntities parses it once at class initialization.
     */
    private static final String SAFE_XHTML_ENTITY_DATA = "AElig=C6;Aacute=C1;Acirc=C2;Agrave=C0;Alpha=391;Aring=C5;Atilde=C3;Auml=C4;Beta=392;Ccedil=C7;Chi=3A7;Dagger=2021;Delta=394;ETH=D0;Eacute=C9;Ecirc=CA;Egrave=C8;Epsilon=395;Eta=397;Euml=CB;Gamma=393;Iacute=CD;Icirc=CE;Igrave=CC;Iota=399;Iuml=CF;Kappa=39A;Lambda=39B;Mu=39C;Ntilde=D1;Nu=39D;OElig=152;Oacute=D3;Ocirc=D4;Ograve=D2;Omega=3A9;Omicron=39F;Oslash=D8;Otilde=D5;Ouml=D6;Phi=3A6;Pi=3A0;Prime=2033;Psi=3A8;Rho=3A1;Scaron=160;Sigma=3A3;THORN=DE;Tau=3A4;Theta=398;Uacute=DA;Ucirc=DB;Ugrave=D9;Upsilon=3A5;Uuml=DC;Xi=39E;Yacute=DD;Yuml=178;Zeta=396;aacute=E1;acirc=E2;acute=B4;aelig=E6;agrave=E0;alefsym=2135;alpha=3B1;and=2227;ang=2220;aring=E5;asymp=2248;atilde=E3;auml=E4;bdquo=201E;beta=3B2;brvbar=A6;bull=2022;cap=2229;ccedil=E7;cedil=B8;cent=A2;chi=3C7;circ=2C6;clubs=2663;cong=2245;copy=A9;crarr=21B5;cup=222A;curren=A4;dArr=21D3;dagger=2020;darr=2193;deg=B0;delta=3B4;diams=2666;divide=F7;eacute=E9;ecirc=EA;egrave=E8;empty=2205;emsp=2003;ensp=2002;epsilon=3B5;equiv=2261;eta=3B7;eth=F0;euml=EB;euro=20AC;exist=2203;fnof=192;forall=2200;frac12=BD;frac14=BC;frac34=BE;frasl=2044;gamma=3B3;ge=2265;hArr=21D4;harr=2194;hearts=2665;hellip=2026;iacute=ED;icirc=EE;iexcl=A1;igrave=EC;image=2111;infin=221E;int=222B;iota=3B9;iquest=BF;isin=2208;iuml=EF;kappa=3BA;lArr=21D0;lambda=3BB;lang=2329;laquo=AB;larr=2190;lceil=2308;ldquo=201C;le=2264;lfloor=230A;lowast=2217;loz=25CA;lrm=200E;lsaquo=2039;lsquo=2018;macr=AF;mdash=2014;micro=B5;middot=B7;minus=2212;mu=3BC;nabla=2207;nbsp=A0;ndash=2013;ne=2260;ni=220B;not=AC;notin=2209;nsub=2284;ntilde=F1;nu=3BD;oacute=F3;ocirc=F4;oelig=153;ograve=F2;oline=203E;omega=3C9;omicron=3BF;oplus=2295;or=2228;ordf=AA;ordm=BA;oslash=F8;otilde=F5;otimes=2297;ouml=F6;para=B6;part=2202;permil=2030;perp=22A5;phi=3C6;pi=3C0;piv=3D6;plusmn=B1;pound=A3;prime=2032;prod=220F;prop=221D;psi=3C8;rArr=21D2;radic=221A;rang=232A;raquo=BB;rarr=2192;rceil=2309;rdquo=201D;real=211C;reg=AE;rfloor=230B;rho=3C1;rlm=200F;rsaquo=203A;rsquo=2019;sbquo=201A;scaron=161;sdot=22C5;sect=A7;shy=AD;sigma=3C3;sigmaf=3C2;sim=223C;spades=2660;sub=2282;sube=2286;sum=2211;sup=2283;sup1=B9;sup2=B2;sup3=B3;supe=2287;szlig=DF;tau=3C4;there4=2234;theta=3B8;thetasym=3D1;thinsp=2009;thorn=FE;tilde=2DC;times=D7;trade=2122;uArr=21D1;uacute=FA;uarr=2191;ucirc=FB;ugrave=F9;uml=A8;upsih=3D2;upsilon=3C5;uuml=FC;weierp=2118;xi=3BE;yacute=FD;yen=A5;yuml=FF;zeta=3B6;zwj=200D;zwnj=200C;";
    /**
     * Built at class initialization; a malformed catalog throws IllegalStateException there, so
     * the class would fail to load.
     */
    private static final Map<String, String> SAFE_XHTML_ENTITIES = createSafeXhtmlEntities();
    /**
     * These names, and numeric references, are left for the XML parser; they pass normalization
     * and repair untouched.
     */
    private static final Set<String> XML_PREDEFINED_ENTITIES =
            Set.of("amp", "lt", "gt", "apos", "quot");

    /** HTML element sets used when repairing chapter markup that fails strict XML parsing. */
    private static final Set<String> HTML_VOID_ELEMENTS = Set.of(
            "area", "base", "br", "col", "embed", "hr", "img", "input", "link",
            "meta", "param", "source", "track", "wbr");
    /**
     * The whole content of these elements, including their end tag, is masked to whitespace during
     * repair, so markup-like text inside them is never parsed.
     */
    private static final Set<String> HTML_RAW_TEXT_ELEMENTS = Set.of(
            "script", "style", "textarea", "xmp", "iframe", "noembed", "noframes");
    /**
     * Opening any of these while a p is open closes that p first, as HTML's implied end tags do;
     * for example, a div start tag emitted inside an open p yields an end tag for the p before the
     * div.
     */
    private static final Set<String> HTML_P_CLOSING_STARTS = Set.of(
            "address", "article", "aside", "blockquote", "details", "dialog", "div",
            "dl", "fieldset", "figcaption", "figure", "footer", "form", "h1", "h2",
            "h3", "h4", "h5", "h6", "header", "hgroup", "hr", "main", "menu", "nav",
            "ol", "p", "pre", "search", "section", "table", "ul");
    /**
     * A list item's implied end tag looks no further out than the innermost open list or table,
     * and a table part's no further than the innermost open table.
     */
    private static final Set<String> HTML_LIST_SCOPE = Set.of("ul", "ol", "menu", "dl", "table");
    private static final Set<String> HTML_TABLE_SCOPE = Set.of("table");
    /**
     * A heading start tag closes the nearest open heading of any level.
     */
    private static final Set<String> HTML_HEADING_ELEMENTS = Set.of(
            "h1", "h2", "h3", "h4", "h5", "h6");
    /**
     * When one of these elements ends, page indexing records a break opportunity at the current
     * offset; inline elements such as span or em never offer one.
     */
    private static final Set<String> PAGE_BREAK_ELEMENTS = Set.of(
            "p", "div", "section", "article", "header", "footer", "main", "aside",
            "h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "pre", "ol", "ul",
            "li", "dl", "dt", "dd", "table", "tr", "caption", "figure",
            "figcaption", "address");

    private final ZipFile archive;
    /**
     * Normalized archive path to its non-directory ZipEntry; every read goes through this map, so
     * only names that passed validateArchive are ever opened.
     */
    private final Map<String, ZipEntry> entries;
    /**
     * Manifest path to normalized media type; membership here is what readResource requires, and
     * renderImage looks up image types here rather than inferring them.
     */
    private final Map<String, String> mediaTypes;
    private final String title;
    private final List<Chapter> chapters;
    /**
     * First spine index for each chapter path, built in the constructor.
     */
    private final Map<String, Integer> firstChapterIndexes;
    /**
     * One slot per spine item, filled on first use by ensureChapterPageIndex and never cleared;
     * guarded by this instance's monitor.
     */
    private final ChapterPageIndex[] pageIndexes;
    private boolean closed;

    private EpubBook(
            ZipFile archive,
            Map<String, ZipEntry> entries,
            Map<String, String> mediaTypes,
            String title,
            List<Chapter> chapters) {
        this.archive = archive;
        // Map.copyOf and List.copyOf make immutable copies, so later changes to the caller's
        // collections do not reach the book.
        this.entries = Map.copyOf(entries);
        this.mediaTypes = Map.copyOf(mediaTypes);
        this.title = title;
        this.chapters = List.copyOf(chapters);
        // putIfAbsent keeps the earliest index when the spine repeats a document: for a spine of
        // a, b, a the path a maps to 0.
        Map<String, Integer> indexes = new HashMap<>();
        for (int index = 0; index < chapters.size(); index++) {
            indexes.putIfAbsent(chapters.get(index).path(), index);
        }
        this.firstChapterIndexes = Map.copyOf(indexes);
        // Section HTML and page weights are scanned once only when those pages are
        // first reached; opening otherwise remains bounded by metadata parsing.
        this.pageIndexes = new ChapterPageIndex[chapters.size()];
    }

    /**
     * Accepts either a name ending in .epub (any case) or the EPUB MIME type ignoring case and
     * surrounding whitespace; null arguments count as empty and yield false unless the other
     * matches.
     */
    public static boolean isEpub(String fileName, String storeMimeType) {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        String mime = storeMimeType == null ? "" : storeMimeType.trim();
        return name.endsWith(".epub") || EPUB_MIME_TYPE.equalsIgnoreCase(mime);
    }

    public static EpubBook open(Path path) throws IOException {
        Objects.requireNonNull(path, "path");
        if (!Files.isRegularFile(path)) {
            throw new IOException("The EPUB is not a regular file.");
        }
        long size = Files.size(path);
        // A zero-length file is rejected here as well as an oversized one, before any ZIP parsing
        // is attempted.
        if (size <= 0 || size > MAX_ARCHIVE_FILE_BYTES) {
            throw new EpubFormatException(
                    "The EPUB archive size is outside the supported bound.");
        }
        // open(File) repeats the regular-file and size checks, so either entry point enforces
        // them.
        return open(path.toFile());
    }

    public static EpubBook open(File file) throws IOException {
        Objects.requireNonNull(file, "file");
        if (!file.isFile()) {
            throw new IOException("The EPUB is not a regular file.");
        }
        long size = file.length();
        if (size <= 0 || size > MAX_ARCHIVE_FILE_BYTES) {
            throw new EpubFormatException(
                    "The EPUB archive size is outside the supported bound.");
        }
        // On success the ZipFile is kept open and handed to the returned book, which owns it until
        // close().
        ZipFile zip = new ZipFile(file);
        try {
            Map<String, ZipEntry> entries = validateArchive(zip);
            PackageData packageData = parsePackage(zip, entries);
            return new EpubBook(
                    zip, entries, packageData.mediaTypes(),
                    packageData.title(), packageData.chapters());
        } catch (IOException | RuntimeException failure) {
            // Any failure during validation or parsing closes the archive before rethrowing; a
            // close error is attached as suppressed so the original cause stays primary.
            try {
                zip.close();
            } catch (IOException closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public int sectionCount() {
        return chapters.size();
    }

    @Override
    public String sectionLabel(int index) {
        if (index < 0 || index >= chapters.size()) {
            throw new IndexOutOfBoundsException(
                    "Invalid EPUB section index: " + index);
        }
        return chapters.get(index).label();
    }

    @Override
    public String renderSection(
            int sectionIndex, String foregroundCss, String backgroundCss)
            throws IOException {
        // Same output as renderChapter, including its color checks and caps.
        return renderChapter(sectionIndex, foregroundCss, backgroundCss);
    }

    /** Indexes a chapter's reading pages lazily, on the first request for them. */
    @Override
    public synchronized int pageCount(int sectionIndex) throws IOException {
        // Synchronized because ensureChapterPageIndex may fill the shared pageIndexes cache.
        return ensureChapterPageIndex(sectionIndex).pageCount();
    }

    @Override
    public String renderPage(
            int sectionIndex, int pageIndex,
            String foregroundColorCss, String backgroundColorCss)
            throws IOException {
        // Only the page offsets are cached; the chapter is read, parsed and measured again on
        // every call, and the whole render runs under the instance monitor.
        synchronized (this) {
            requireOpen();
            ChapterPageIndex pages = ensureChapterPageIndex(sectionIndex);
            if (pageIndex < 0 || pageIndex >= pages.pageCount()) {
                throw new IndexOutOfBoundsException(
                        "Invalid EPUB reading-page index: " + pageIndex);
            }
            // Colors are checked before any output so that a rejected color never produces partial
            // markup.
            String foreground = validatedGrayColor(
                    foregroundColorCss, "foreground");
            String background = validatedGrayColor(
                    backgroundColorCss, "background");
            Chapter chapter = chapters.get(sectionIndex);
            // measureChildren assigns each node the same weight that indexPageChildren counted, so
            // the cursor reaches identical offsets and the cached page bounds line up with the
            // nodes walked here.
            Node content = chapterContent(readChapterDocument(sectionIndex));
            IdentityHashMap<Node, Integer> weights = new IdentityHashMap<>();
            measureChildren(content, weights, chapter.path(), 0);
            // pageEnd is the next page's start, or the chapter's total weight for the last page.
            int start = pages.pageStart(pageIndex);
            int end = pages.pageEnd(pageIndex);
            RenderState state = new RenderState(chapter.path());
            appendRenderedDocumentStart(
                    state, chapter.label(), foreground, background);
            // A one-element array serves as a cursor shared by the whole recursion, advanced past
            // every node visited whether or not it is emitted.
            renderPageChildren(content, state, weights, new int[] { 0 },
                    start, end, 0);
            state.append("</body></html>");
            // A final interruption check so an interrupt during the last node is still reported
            // instead of returning output.
            checkInterrupted();
            return state.output.toString();
        }
    }

    @Override
    public String formatLabel() {
        return "EPUB 2/3";
    }

    /**
     * Immutable copy made in the constructor; each Chapter carries the normalized archive path,
     * label and media type.
     */
    public List<Chapter> chapters() {
        return chapters;
    }

    /**
     * Returns the first spine occurrence of a normalized chapter path.
     * A spine item may repeat, so this is a lookup rather than a uniqueness proof.
     */
    public int chapterIndex(String path) {
        Objects.requireNonNull(path, "path");
        // An exact hit skips normalization; any other string is stripped of its fragment,
        // percent-decoded and validated, and an invalid path throws IllegalArgumentException
        // instead of yielding -1.
        String normalized = firstChapterIndexes.containsKey(path)
                ? path : directResourcePath(path);
        return firstChapterIndexes.getOrDefault(normalized, -1);
    }

    /** Returns a manifest/spine resource MIME type without reading resource bytes. */
    public String resourceMediaType(String path) {
        Objects.requireNonNull(path, "path");
        // A path absent from the manifest still gets a type from its extension, so "cover.PNG"
        // yields image/png and an unknown extension yields application/octet-stream.
        String normalized = mediaTypes.containsKey(path)
                ? path : directResourcePath(path);
        return mediaTypes.getOrDefault(normalized, inferMediaType(normalized));
    }

    /** Reads one manifest resource under the resource byte bound. */
    public synchronized Resource readResource(String path) throws IOException {
        requireOpen();
        Objects.requireNonNull(path, "path");
        // A string that is already an archive entry name is only validated; anything else is
        // treated like an href, with its fragment removed and percent escapes decoded, so
        // "text/My%20Book.xhtml#p1" resolves to "text/My Book.xhtml".
        String requested = entries.containsKey(path)
                ? validateDirectPath(path) : directResourcePath(path);
        // Archive entries outside the manifest, such as META-INF/container.xml unless listed, are
        // refused even though they exist in the ZIP.
        if (!mediaTypes.containsKey(requested)) {
            throw new IOException(
                    "The path is not an EPUB manifest resource: " + requested);
        }
        ZipEntry entry = entries.get(requested);
        if (entry == null || entry.isDirectory()) {
            throw new IOException("The EPUB resource does not exist: " + requested);
        }
        // readEntry checks the declared size, the bytes actually read and the CRC, so a returned
        // resource always matches its central-directory record.
        byte[] bytes = readEntry(archive, entry, MAX_RESOURCE_BYTES);
        return new Resource(requested, resourceMediaType(requested), bytes);
    }

    /** Resolves a resource relative to a base path and reads it. */
    public Resource readRelativeResource(String basePath, String relativePath)
            throws IOException {
        // resolveHref throws IllegalArgumentException for external, absolute or root-escaping
        // hrefs before any archive access happens.
        return readResource(resolveHref(basePath, relativePath));
    }

    /**
     * Renders the chapter at the given index as a self-contained, escaped text document.
     * Images are embedded only when their supported MIME type, byte and pixel caps pass.
     */
    public synchronized String renderChapter(
            int index, String foregroundColorCss, String backgroundColorCss)
            throws IOException {
        requireOpen();
        requireChapterIndex(index);
        String foreground = validatedGrayColor(
                foregroundColorCss, "foreground");
        String background = validatedGrayColor(
                backgroundColorCss, "background");
        Chapter chapter = chapters.get(index);
        // Nothing from a previous render is reused: the chapter is read and parsed again and a
        // fresh RenderState starts its image and output budgets at zero.
        Document document = readChapterDocument(index);
        RenderState state = new RenderState(chapter.path());
        appendRenderedDocumentStart(state, chapter.label(), foreground, background);
        // Only the body's children are emitted; the source body and html elements are replaced by
        // the wrapper written in appendRenderedDocumentStart.
        renderChildren(chapterContent(document), state, 0);
        state.append("</body></html>");
        checkInterrupted();
        return state.output.toString();
    }

    /**
     * Both callers hold the instance monitor, which guards reads and writes of pageIndexes.
     */
    private ChapterPageIndex ensureChapterPageIndex(int index)
            throws IOException {
        requireOpen();
        requireChapterIndex(index);
        ChapterPageIndex cached = pageIndexes[index];
        if (cached != null) {
            return cached;
        }
        Document document = readChapterDocument(index);
        PageIndexBuilder builder = new PageIndexBuilder();
        indexPageChildren(chapterContent(document), builder,
                chapters.get(index).path(), 0);
        ChapterPageIndex built = builder.finish();
        // Cached only after indexing completes, so an interrupted or failed indexing pass leaves
        // the slot empty and the next request starts over.
        pageIndexes[index] = built;
        return built;
    }

    private Document readChapterDocument(int index) throws IOException {
        requireChapterIndex(index);
        Chapter chapter = chapters.get(index);
        // parsePackage already limits spine items to these types; this check keeps
        // readChapterDocument from parsing anything else if called with another chapter list.
        if (!CHAPTER_MEDIA_TYPES.contains(chapter.mediaType())) {
            throw new EpubFormatException("The spine item is not an HTML document.");
        }
        ZipEntry entry = entries.get(chapter.path());
        if (entry == null) {
            throw new EpubFormatException("The EPUB chapter is missing.");
        }
        checkInterrupted();
        // parseHtmlDocument enables the repair pass, so chapter markup that is not well-formed XML
        // gets a second attempt.
        return parseHtmlDocument(readEntry(archive, entry, MAX_CHAPTER_BYTES),
                chapter.path());
    }

    private static Node chapterContent(Document document) throws IOException {
        // firstElement searches breadth-first by local name, so a body in any namespace is found;
        // a document without one is rendered from its root element.
        Element body = firstElement(document.getDocumentElement(), "body");
        return body != null ? body : document.getDocumentElement();
    }

    private static void appendRenderedDocumentStart(
            RenderState state, String title,
            String foreground, String background) throws IOException {
        state.append("<!doctype html><html><head><meta charset=\"utf-8\">");
        // The policy allows only data: images and inline styles, and blocks scripts, fetches, base
        // URLs and form submission in the rendered page.
        state.append("<meta http-equiv=\"Content-Security-Policy\" content=\"");
        state.append("default-src 'none'; img-src data:; ");
        state.append("style-src 'unsafe-inline'; base-uri 'none'; form-action 'none'\">");
        state.append("<meta http-equiv=\"X-Content-Type-Options\" ");
        state.append("content=\"nosniff\">");
        state.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">");
        state.append("<title>");
        // The title comes from the chapter label and is escaped; the colors below are inserted raw
        // because validatedGrayColor admits only '#' followed by hex digits.
        state.appendEscapedText(title);
        state.append("</title><style>");
        state.append("html,body{color:");
        state.append(foreground);
        state.append(";background:");
        state.append(background);
        state.append(";}");
        state.append("body{margin:0;padding:0.8em;font-family:sans-serif;");
        state.append("font-size:100%;line-height:1.55;overflow-wrap:anywhere;}");
        state.append("h1,h2,h3,h4,h5,h6{line-height:1.2;break-after:avoid;}");
        state.append("p,blockquote,pre,figure,table{margin:0.8em 0;}");
        state.append("img{display:block;max-width:100%;height:auto;");
        // Images are shown grayscale and scaled to the page width, in keeping with the gray-only
        // foreground and background.
        state.append("margin:0.8em auto;filter:grayscale(1);}");
        state.append("table{border-collapse:collapse;max-width:100%;}");
        state.append("th,td{border:1px solid currentColor;padding:0.25em;}");
        state.append("pre{white-space:pre-wrap;}a{text-decoration:none;");
        state.append("color:inherit;}</style></head><body>");
    }

    private void indexPageChildren(
            Node parent, PageIndexBuilder builder,
            String chapterPath, int depth) throws IOException {
        // Same depth limit as rendering, so a chapter that renders also indexes and vice versa.
        if (depth > MAX_XML_DEPTH) {
            throw new EpubFormatException("The EPUB chapter is too deeply nested.");
        }
        NodeList children = parent.getChildNodes();
        for (int index = 0; index < children.getLength(); index++) {
            checkInterrupted();
            indexPageNode(children.item(index), builder, chapterPath, depth);
        }
    }

    /** Mirrors renderNode() cost while consuming no rendering output budget. */
    private void indexPageNode(Node node, PageIndexBuilder builder,
            String chapterPath, int depth) throws IOException {
        checkInterrupted();
        short type = node.getNodeType();
        if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
            // Each character adds one unit; whitespace characters become break candidates inside
            // PageIndexBuilder.addText.
            builder.addText(node.getNodeValue());
            return;
        }
        if (type == Node.ENTITY_REFERENCE_NODE) {
            // A name outside the entity table maps to null, which addText ignores, matching the
            // zero weight measureNode gives it.
            builder.addText(SAFE_XHTML_ENTITIES.get(node.getNodeName()));
            return;
        }
        if (!(node instanceof Element element)) {
            return;
        }
        String name = localName(element).toLowerCase(Locale.ROOT);
        if (DISCARDED_ELEMENTS.contains(name)) {
            return;
        }
        if ("img".equals(name)) {
            // Weighs the image without reading or decoding its bytes;
            // unsupported or missing images are skipped as rendering does.
            if (isRenderableImageCandidate(element, chapterPath)) {
                // The image weight is added atomically, then a break opportunity is marked after
                // it so a page may end right behind the image.
                builder.addAtomic(PAGE_IMAGE_WEIGHT);
                builder.boundary();
            }
            return;
        }
        if ("br".equals(name)) {
            // A line break adds weight but offers no break opportunity.
            builder.addAtomic(PAGE_LINE_BREAK_WEIGHT);
            return;
        }
        if ("hr".equals(name)) {
            builder.addAtomic(PAGE_RULE_WEIGHT);
            builder.boundary();
            return;
        }
        // Children are counted first; the break opportunity for a block element sits at its end
        // offset, never at its start.
        indexPageChildren(element, builder, chapterPath, depth + 1);
        if (PAGE_BREAK_ELEMENTS.contains(name)) {
            builder.boundary();
        }
    }

    private boolean isRenderableImageCandidate(
            Element image, String chapterPath) {
        // Mirrors the lookups in renderImage: empty src, a malformed or external href, a
        // non-PNG/JPEG manifest type, a missing entry or a declared size over 2 MiB each give
        // weight zero; count, total-byte and pixel caps are applied only when rendering.
        String src = image.getAttribute("src").trim();
        if (src.isEmpty()) {
            return false;
        }
        String path;
        try {
            path = resolveHref(chapterPath, src);
        } catch (IllegalArgumentException malformedHref) {
            return false;
        }
        String mediaType = mediaTypes.get(path);
        ZipEntry entry = entries.get(path);
        return mediaType != null && INLINE_IMAGE_MEDIA_TYPES.contains(mediaType)
                && entry != null && entry.getSize() >= 0
                && entry.getSize() <= MAX_INLINE_IMAGE_BYTES;
    }

    /**
     * Resolves an href against the directory of basePath and returns a normalized archive path.
     * For example, base "OEBPS/text/ch1.xhtml" with href "../images/a.png#x" starts from segments
     * [OEBPS, text], pops text for "..", and appends images and a.png, yielding
     * "OEBPS/images/a.png"; the fragment is dropped. Throws IllegalArgumentException for anything
     * that is not an internal relative reference.
     */
    public static String resolveHref(String basePath, String href) {
        Objects.requireNonNull(basePath, "basePath");
        Objects.requireNonNull(href, "href");
        // An empty base resolves hrefs from the archive root; a non-empty base must itself be a
        // valid archive path once its fragment is removed.
        String base = basePath.isEmpty() ? "" : validateDirectPath(stripFragment(basePath));
        URI uri;
        try {
            uri = new URI(href);
        } catch (URISyntaxException malformed) {
            throw new IllegalArgumentException("The EPUB href is malformed.", malformed);
        }
        if (uri.isAbsolute() || uri.isOpaque()
                || uri.getRawAuthority() != null || uri.getRawQuery() != null) {
            throw new IllegalArgumentException(
                    "Only internal EPUB hrefs are supported.");
        }
        String rawPath = uri.getRawPath();
        // A fragment-only href such as "#note" names the base document itself.
        if (rawPath == null || rawPath.isEmpty()) {
            if (base.isEmpty()) {
                throw new IllegalArgumentException(
                        "The EPUB href does not name a resource.");
            }
            return base;
        }
        String rawLower = rawPath.toLowerCase(Locale.ROOT);
        // Checked on the raw form because getPath decodes escapes, which would let "a%2Fb" turn
        // into a separator after validation.
        if (rawLower.contains("%2f") || rawLower.contains("%5c")) {
            throw new IllegalArgumentException(
                    "Encoded path separators are not supported.");
        }
        // getPath has decoded percent escapes and excludes the fragment; a leading slash or a
        // backslash in the decoded path is refused.
        String path = uri.getPath();
        if (path == null || path.isEmpty() || path.startsWith("/")
                || path.indexOf('\\') >= 0) {
            throw new IllegalArgumentException(
                    "The EPUB href is not a safe relative path.");
        }
        requirePathCharacters(path);
        ArrayDeque<String> segments = new ArrayDeque<>();
        if (!base.isEmpty()) {
            int slash = base.lastIndexOf('/');
            if (slash >= 0) {
                Collections.addAll(segments,
                        base.substring(0, slash).split("/", -1));
            }
        }
        // Empty and "." segments are skipped, so "a//./b" reduces to "a/b"; ".." pops one
        // directory and throws when nothing is left to pop, so "../x" from a root-level base is
        // refused.
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                if (segments.isEmpty()) {
                    throw new IllegalArgumentException(
                            "The EPUB href escapes the archive root.");
                }
                segments.removeLast();
            } else {
                validatePathSegment(segment);
                segments.addLast(segment);
                // The depth check runs as each segment is pushed, so an over-deep href fails
                // before the path string is built.
                if (segments.size() > MAX_PATH_DEPTH) {
                    throw new IllegalArgumentException("The EPUB href is too deep.");
                }
            }
        }
        if (segments.isEmpty()) {
            throw new IllegalArgumentException(
                    "The EPUB href does not name a resource.");
        }
        String result = String.join("/", segments);
        // The joined path may exceed the length cap even when the href did not, since base
        // segments are prepended.
        requirePathCharacters(result);
        return result;
    }

    @Override
    public synchronized void close() throws IOException {
        // Idempotent: a second call does nothing, and later reads fail in requireOpen instead of
        // hitting a closed ZipFile.
        if (!closed) {
            closed = true;
            archive.close();
        }
    }

    private synchronized void requireOpen() throws IOException {
        if (closed) {
            throw new IOException("The EPUB archive is closed.");
        }
    }

    private void requireChapterIndex(int index) {
        if (index < 0 || index >= chapters.size()) {
            throw new IndexOutOfBoundsException(
                    "Invalid EPUB chapter index: " + index);
        }
    }

    /**
     * Walks the central directory once, checking every entry's name, uniqueness, declared size,
     * method, CRC and compression ratio against the bounds before any data is read, then checks
     * the mimetype entry's content. Returns the file entries keyed by normalized path; directories
     * are counted toward the limits but left out.
     */
    private static Map<String, ZipEntry> validateArchive(ZipFile zip)
            throws IOException {
        Map<String, ZipEntry> result = new HashMap<>();
        Set<String> seen = new HashSet<>();
        Enumeration<? extends ZipEntry> enumeration = zip.entries();
        int count = 0;
        long totalBytes = 0L;
        while (enumeration.hasMoreElements()) {
            checkInterrupted();
            ZipEntry entry = enumeration.nextElement();
            count++;
            if (count > MAX_ENTRY_COUNT) {
                throw new EpubFormatException(
                        "The EPUB contains too many ZIP entries.");
            }
            // Directory names lose their trailing slash before validation, so a directory "a/" and
            // a file "a" map to the same key and are caught as a duplicate below.
            String path = validateZipEntryPath(entry.getName(), entry.isDirectory());
            // The EPUB layout requires the mimetype entry to be first in the archive.
            if (count == 1 && !"mimetype".equals(path)) {
                throw new EpubFormatException(
                        "The EPUB mimetype entry is not first.");
            }
            // The check runs on normalized paths, so two raw names that normalize to the same path
            // also count as ambiguous.
            if (!seen.add(path)) {
                throw new EpubFormatException(
                        "The EPUB contains an ambiguous ZIP path: " + path);
            }
            // getSize returns -1 when the size is unknown; such entries are refused, so every
            // later size comparison has a real value.
            long declaredSize = entry.getSize();
            if (declaredSize < 0 || declaredSize > MAX_ENTRY_UNCOMPRESSED_BYTES) {
                throw new EpubFormatException(
                        "A ZIP entry size is outside the supported bound: " + path);
            }
            // Always subtract from the larger quota to avoid signed overflow.
            if (declaredSize > MAX_TOTAL_UNCOMPRESSED_BYTES - totalBytes) {
                throw new EpubFormatException(
                        "The EPUB expands beyond the supported bound.");
            }
            long compressedSize = entry.getCompressedSize();
            int method = entry.getMethod();
            if (method != ZipEntry.STORED && method != ZipEntry.DEFLATED) {
                throw new EpubFormatException(
                        "A ZIP entry uses an unsupported method: " + path);
            }
            // getCrc is -1 when unknown, which would make the CRC comparison in readEntry
            // meaningless. The ratio test multiplies in long: compressed size 1,000 allows up to
            // 200,000 declared bytes, and 200,001 is refused; a nonzero declared size with zero
            // compressed bytes is refused outright.
            if (compressedSize < 0 || entry.getCrc() < 0
                    || (declaredSize > 0 && compressedSize == 0)
                    || (compressedSize > 0 && declaredSize > compressedSize
                        * MAX_COMPRESSION_RATIO)) {
                throw new EpubFormatException(
                        "A ZIP entry has an unsafe compression ratio: " + path);
            }
            // Cannot overflow: the preceding check keeps the sum at or below
            // MAX_TOTAL_UNCOMPRESSED_BYTES.
            totalBytes += declaredSize;
            if (!entry.isDirectory()) {
                result.put(path, entry);
            }
        }
        if (count == 0 || !result.containsKey(CONTAINER_PATH)) {
            throw new EpubFormatException(
                    "The EPUB container descriptor is missing.");
        }
        ZipEntry mimeEntry = result.get("mimetype");
        // The mimetype entry must be stored uncompressed and carry no extra field, as the EPUB
        // container rules require.
        if (mimeEntry == null || mimeEntry.getMethod() != ZipEntry.STORED
                || (mimeEntry.getExtra() != null
                    && mimeEntry.getExtra().length > 0)) {
            throw new EpubFormatException(
                    "The EPUB mimetype entry is missing, compressed or extended.");
        }
        // The declared size must be at most 128 bytes, and the content must equal the MIME string
        // exactly, with no trailing newline or padding.
        byte[] bytes = readEntry(zip, mimeEntry, 128);
        if (!EPUB_MIME_TYPE.equals(new String(bytes, StandardCharsets.US_ASCII))) {
            throw new EpubFormatException("The EPUB mimetype entry is invalid.");
        }
        return result;
    }

    /**
     * Reads the container descriptor to find the package document, builds the manifest and spine
     * from it, gathers labels from the navigation document and then the NCX, and returns the
     * title, chapter list and manifest media types. Every structural problem becomes an
     * EpubFormatException, while label sources may fail silently.
     */
    private static PackageData parsePackage(ZipFile zip, Map<String, ZipEntry> entries)
            throws IOException {
        byte[] containerBytes = readRequiredEntry(
                zip, entries, CONTAINER_PATH, MAX_XML_BYTES);
        Document container = parseXml(containerBytes, CONTAINER_PATH);
        String packagePath = null;
        // elements searches all descendants by local name, so rootfile elements are found whatever
        // their namespace prefix or nesting.
        for (Element rootfile : elements(container.getDocumentElement(), "rootfile")) {
            String value = rootfile.getAttribute("full-path").trim();
            if (value.isEmpty()) {
                continue;
            }
            String candidate;
            try {
                candidate = validateDirectPath(value);
            } catch (IllegalArgumentException invalidPath) {
                throw new EpubFormatException(
                        "The EPUB package path is unsafe.", invalidPath);
            }
            // The first non-empty full-path is kept as a fallback, but the first rootfile
            // declaring the package media type replaces it and ends the search: with rootfiles
            // x.opf (no type) then y.opf (package type), y.opf wins.
            if (packagePath == null || "application/oebps-package+xml"
                    .equals(rootfile.getAttribute("media-type").trim())) {
                packagePath = candidate;
            }
            if ("application/oebps-package+xml"
                    .equals(rootfile.getAttribute("media-type").trim())) {
                break;
            }
        }
        if (packagePath == null || !entries.containsKey(packagePath)) {
            throw new EpubFormatException("The EPUB package document is missing.");
        }

        byte[] packageBytes = readRequiredEntry(
                zip, entries, packagePath, MAX_XML_BYTES);
        Document packageXml = parseXml(packageBytes, packagePath);
        Element packageElement = packageXml.getDocumentElement();
        // Both lookups are breadth-first over descendants by local name, so a prefixed
        // opf:manifest is accepted.
        Element manifestElement = firstElement(packageElement, "manifest");
        Element spineElement = firstElement(packageElement, "spine");
        if (manifestElement == null || spineElement == null) {
            throw new EpubFormatException("The EPUB package has no manifest or spine.");
        }
        // LinkedHashMap preserves document order, so the label lookups below find the first nav
        // item and the first NCX item as they appear in the manifest.
        Map<String, ManifestItem> manifest = new LinkedHashMap<>();
        Map<String, String> resourceMediaTypes = new HashMap<>();
        for (Element item : childElements(manifestElement, "item")) {
            checkInterrupted();
            // Checked before adding, so the manifest holds at most 4,096 items.
            if (manifest.size() >= MAX_ENTRY_COUNT) {
                throw new EpubFormatException("The EPUB manifest is too large.");
            }
            String id = item.getAttribute("id").trim();
            String href = item.getAttribute("href").trim();
            // Returns null for anything but a bare type/subtype, so a value with parameters such
            // as "; charset=utf-8" is treated as an invalid item here.
            String mediaType = normalizedMediaType(item.getAttribute("media-type"));
            if (id.isEmpty() || href.isEmpty() || mediaType == null) {
                throw new EpubFormatException(
                        "The EPUB manifest contains an invalid item.");
            }
            String resolved;
            try {
                // Hrefs resolve relative to the package document's directory, and the result must
                // be an existing archive entry.
                resolved = resolveHref(packagePath, href);
            } catch (IllegalArgumentException invalidPath) {
                throw new EpubFormatException(
                        "The EPUB manifest contains an unsafe href.", invalidPath);
            }
            if (!entries.containsKey(resolved)) {
                throw new EpubFormatException(
                        "A manifest resource is missing: " + resolved);
            }
            Set<String> properties = tokens(item.getAttribute("properties"));
            // A repeated ID fails the whole book, because spine references are resolved by ID and
            // would be ambiguous.
            if (manifest.putIfAbsent(id, new ManifestItem(
                    id, resolved, mediaType, properties)) != null) {
                throw new EpubFormatException("The EPUB manifest repeats an item ID.");
            }
            // Two manifest items may share a path only when they declare the same media type; the
            // first declaration is the one kept.
            String previousMediaType = resourceMediaTypes.putIfAbsent(
                    resolved, mediaType);
            if (previousMediaType != null && !previousMediaType.equals(mediaType)) {
                throw new EpubFormatException(
                        "A manifest path has conflicting MIME types.");
            }
        }

        List<ManifestItem> spine = new ArrayList<>();
        for (Element itemref : childElements(spineElement, "itemref")) {
            checkInterrupted();
            if (spine.size() >= MAX_CHAPTER_COUNT) {
                throw new EpubFormatException("The EPUB spine is too long.");
            }
            // The idref is trimmed before lookup; a missing or unknown ID fails the book.
            ManifestItem item = manifest.get(itemref.getAttribute("idref").trim());
            if (item == null) {
                throw new EpubFormatException(
                        "The EPUB spine references a missing item.");
            }
            if (!CHAPTER_MEDIA_TYPES.contains(item.mediaType())) {
                throw new EpubFormatException(
                        "The EPUB spine contains an unsupported document type: "
                                + item.mediaType());
            }
            spine.add(item);
        }
        if (spine.isEmpty()) {
            throw new EpubFormatException("The EPUB spine is empty.");
        }

        // Resolved chapter path to label; the first writer wins, so nav labels take precedence
        // over NCX labels for the same path.
        Map<String, String> labels = new LinkedHashMap<>();
        for (ManifestItem item : manifest.values()) {
            if (item.properties().contains("nav")) {
                readNavigationLabels(zip, entries, item.path(), labels);
                break;
            }
        }
        // The spine's toc attribute names the NCX item; without a usable one, the first manifest
        // item with the NCX media type is used.
        String tocId = spineElement.getAttribute("toc").trim();
        ManifestItem tocItem = tocId.isEmpty() ? null : manifest.get(tocId);
        if (tocItem == null) {
            for (ManifestItem item : manifest.values()) {
                if (NCX_MIME_TYPE.equals(item.mediaType())) {
                    tocItem = item;
                    break;
                }
            }
        }
        if (tocItem != null) {
            readNcxLabels(zip, entries, tocItem.path(), labels);
        }

        List<Chapter> chapters = new ArrayList<>(spine.size());
        for (int index = 0; index < spine.size(); index++) {
            ManifestItem item = spine.get(index);
            String label = labels.get(item.path());
            // A missing or blank label falls back to a one-based number: the first spine item
            // becomes "Chapter 1".
            if (label == null || label.isBlank()) {
                label = "Chapter " + (index + 1);
            }
            chapters.add(new Chapter(item.path(), label, item.mediaType()));
        }
        String title = packageTitle(packageElement);
        return new PackageData(title, List.copyOf(chapters), Map.copyOf(resourceMediaTypes));
    }

    /** Navigation labels improve presentation only; malformed navigation data never stops a book from opening. */
    private static void readNavigationLabels(
            ZipFile zip,
            Map<String, ZipEntry> entries,
            String navPath,
            Map<String, String> labels) throws IOException {
        try {
            // Parsed in strict mode without the HTML repair pass, so a navigation document that is
            // not well-formed XML simply contributes no labels.
            Document document = parseXml(readRequiredEntry(
                    zip, entries, navPath, MAX_XML_BYTES), navPath);
            Element toc = null;
            for (Element nav : elements(document.getDocumentElement(), "nav")) {
                // The namespaced epub:type attribute is read first, then a literal "epub:type"
                // attribute name, covering documents where the prefix is not bound to the EPUB
                // namespace.
                String declaredType = nav.getAttributeNS(EPUB_NAMESPACE, "type");
                if (declaredType.isEmpty()) {
                    declaredType = nav.getAttribute("epub:type");
                }
                if (tokens(declaredType).contains("toc")
                        || "toc".equalsIgnoreCase(nav.getAttribute("id"))) {
                    toc = nav;
                    break;
                }
            }
            if (toc == null) {
                return;
            }
            // Every anchor in the toc nav contributes, including nested entries; anchors without a
            // resolvable href are skipped inside addNavigationLabel.
            for (Element anchor : elements(toc, "a")) {
                addNavigationLabel(
                        navPath,
                        anchor.getAttribute("href"),
                        cleanLabel(readableXmlText(anchor)),
                        labels);
            }
        } catch (InterruptedIOException interrupted) {
            throw interrupted;
        } catch (IOException | IllegalArgumentException ignored) {
            // Labels are optional navigation metadata; the spine remains authoritative.
        }
    }

    private static void readNcxLabels(
            ZipFile zip,
            Map<String, ZipEntry> entries,
            String ncxPath,
            Map<String, String> labels) throws IOException {
        try {
            Document document = parseXml(readRequiredEntry(
                    zip, entries, ncxPath, MAX_XML_BYTES), ncxPath);
            // Every navPoint at any depth is visited in breadth-first order, so top-level entries
            // claim a path before nested ones.
            for (Element point : elements(document.getDocumentElement(), "navPoint")) {
                Element label = firstElement(point, "navLabel");
                Element content = firstElement(point, "content");
                if (label == null || content == null) {
                    continue;
                }
                Element text = firstElement(label, "text");
                // The label's text child is preferred; without one, all text under navLabel is
                // used.
                String labelText = cleanLabel(readableXmlText(text != null ? text : label));
                addNavigationLabel(ncxPath, content.getAttribute("src"), labelText, labels);
            }
        } catch (InterruptedIOException interrupted) {
            throw interrupted;
        } catch (IOException | IllegalArgumentException ignored) {
            // See readNavigationLabels().
        }
    }

    private static void addNavigationLabel(
            String authorityPath,
            String hrefValue,
            String labelValue,
            Map<String, String> labels) {
        // Label count is capped at four times the chapter cap (8,192), and blank labels or hrefs
        // are ignored.
        if (hrefValue == null || hrefValue.isBlank()
                || labelValue.isBlank() || labels.size() >= MAX_CHAPTER_COUNT * 4) {
            return;
        }
        try {
            // resolveHref drops fragments, so several entries pointing into one file all map to
            // that file and only the first label is kept.
            String path = resolveHref(authorityPath, hrefValue);
            labels.putIfAbsent(path, labelValue);
        } catch (IllegalArgumentException ignored) {
            // Navigation legitimately contains external links; they are not resources.
        }
    }

    private static String packageTitle(Element packageElement) throws IOException {
        Element metadata = firstElement(packageElement, "metadata");
        if (metadata != null) {
            // Matches by local name at any depth below metadata, so dc:title is found; the first
            // title with non-blank cleaned text wins.
            for (Element titleElement : elements(metadata, "title")) {
                String candidate = cleanLabel(readableXmlText(titleElement));
                if (!candidate.isBlank()) {
                    return candidate;
                }
            }
        }
        return "Untitled book";
    }

    /**
     * Builds the fixed table of HTML named entities that are expanded before XML
     * parsing; any other named entity is rejected.
     */
    private static Map<String, String> createSafeXhtmlEntities() {
        // Each record runs from the cursor to the next ';', split at the first '='; an empty name
        // or a missing '=' or ';' throws. Character.toChars turns the hex code point into one or
        // two chars, so code points above U+FFFF yield a surrogate pair.
        Map<String, String> entities = new HashMap<>();
        String source = SAFE_XHTML_ENTITY_DATA;
        int cursor = 0;
        while (cursor < source.length()) {
            int separator = source.indexOf('=', cursor);
            int end = source.indexOf(';', separator + 1);
            if (separator <= cursor || end < 0) {
                throw new IllegalStateException("Invalid built-in XHTML entity catalog.");
            }
            String name = source.substring(cursor, separator);
            int code = Integer.parseInt(source.substring(separator + 1, end), 16);
            entities.put(name, new String(Character.toChars(code)));
            cursor = end + 1;
        }
        return Map.copyOf(entities);
    }

    /**
     * Expands the safe named XHTML entities and masks a DOCTYPE without an internal
     * subset; predefined and numeric references pass through unchanged, and other
     * named entities are rejected.
     */
    private static String normalizeXmlForParsing(byte[] bytes, String path)
            throws IOException {
        // Decodes the bytes, then copies the text into a new buffer, expanding table entities and
        // masking a DOCTYPE, so the strict parser never has to resolve a named HTML entity or read
        // a DTD.
        String source = decodeXml(bytes, path);
        // A leading U+FEFF left after decoding is dropped so it does not count as content before
        // the root.
        if (!source.isEmpty() && source.charAt(0) == '\uFEFF') {
            source = source.substring(1);
        }
        StringBuilder xml = new StringBuilder(source.length());
        String doctypeRoot = null;
        boolean doctypeSeen = false;
        boolean rootSeen = false;
        int cursor = 0;
        while (cursor < source.length()) {
            // Interruption is checked once every 4,096 characters instead of on each one.
            if ((cursor & 0x0fff) == 0) {
                checkInterrupted();
            }
            // Comments, CDATA sections and processing instructions are copied verbatim so an '&'
            // inside them is not treated as an entity; an unterminated one is copied to the end
            // and left for the parser to report.
            if (source.startsWith("<!--", cursor)) {
                int end = source.indexOf("-->", cursor + 4);
                if (end < 0) {
                    xml.append(source, cursor, source.length());
                    break;
                }
                xml.append(source, cursor, end + 3);
                cursor = end + 3;
                continue;
            }
            if (source.startsWith("<![CDATA[", cursor)) {
                int end = source.indexOf("]]>", cursor + 9);
                if (end < 0) {
                    xml.append(source, cursor, source.length());
                    break;
                }
                xml.append(source, cursor, end + 3);
                cursor = end + 3;
                continue;
            }
            if (source.startsWith("<?", cursor)) {
                int end = source.indexOf("?>", cursor + 2);
                if (end < 0) {
                    xml.append(source, cursor, source.length());
                    break;
                }
                xml.append(source, cursor, end + 2);
                cursor = end + 2;
                continue;
            }
            // Only an exact-case "<!DOCTYPE" followed by whitespace is treated as a declaration;
            // other spellings are copied and left to the parser.
            if (source.startsWith("<!DOCTYPE", cursor)
                    && cursor + 9 < source.length()
                    && isXmlSpace(source.charAt(cursor + 9))) {
                if (doctypeSeen) {
                    throw new EpubFormatException(
                            "An EPUB XML document has more than one DOCTYPE: " + path);
                }
                if (rootSeen) {
                    throw new EpubFormatException("An EPUB XML DOCTYPE appears "
                            + "after the root element: " + path);
                }
                // The root name is the run of name characters after the whitespace; for "<!DOCTYPE
                // html PUBLIC ...>" it is "html".
                int index = cursor + 9;
                while (index < source.length()
                        && isXmlSpace(source.charAt(index))) {
                    index++;
                }
                int nameEnd = index;
                while (nameEnd < source.length()
                        && isXmlNameCharacter(source.charAt(nameEnd))) {
                    nameEnd++;
                }
                if (nameEnd == index) {
                    throw new EpubFormatException(
                            "An EPUB XML DOCTYPE has no root name: " + path);
                }
                doctypeRoot = source.substring(index, nameEnd);
                char quote = 0;
                boolean closed = false;
                int cursorInDoctype = nameEnd;
                // Quoted public and system identifiers are skipped, so a '>' inside quotes does
                // not end the declaration; a '[' outside quotes starts an internal subset and is
                // refused.
                while (cursorInDoctype < source.length()) {
                    char current = source.charAt(cursorInDoctype);
                    if (quote != 0) {
                        if (current == quote) {
                            quote = 0;
                        }
                    } else if (current == '\'' || current == '"') {
                        quote = current;
                    } else if (current == '[') {
                        throw new EpubFormatException(
                                "Internal EPUB DTD subsets are disabled: " + path);
                    } else if (current == '>') {
                        closed = true;
                        cursorInDoctype++;
                        break;
                    }
                    cursorInDoctype++;
                }
                // An unterminated DOCTYPE is copied unchanged so the parser reports it with its
                // true position.
                if (!closed) {
                    xml.append(source, cursor, source.length());
                    break;
                }
                // The declaration is replaced by the same number of characters, keeping line
                // breaks and tabs, so parser line and column numbers still match the source.
                appendWhitespaceMask(xml, source, cursor, cursorInDoctype);
                cursor = cursorInDoctype;
                doctypeSeen = true;
                continue;
            }
            char current = source.charAt(cursor);
            // Only the first start tag is compared, and the comparison includes any prefix, so a
            // DOCTYPE naming html before an xhtml:html root is refused.
            if (current == '<' && cursor + 1 < source.length()
                    && isXmlNameStart(source.charAt(cursor + 1))) {
                int nameEnd = cursor + 2;
                while (nameEnd < source.length()
                        && isXmlNameCharacter(source.charAt(nameEnd))) {
                    nameEnd++;
                }
                String root = source.substring(cursor + 1, nameEnd);
                if (!rootSeen && doctypeRoot != null
                        && !doctypeRoot.equals(root)) {
                    throw new EpubFormatException(
                            "The EPUB XML DOCTYPE root does not match the document root: "
                                    + path);
                }
                rootSeen = true;
            }
            if (current != '&') {
                xml.append(current);
                cursor++;
                continue;
            }
            // The ';' must appear within 64 characters after '&'; "Fish & chips" with no nearby
            // ';' keeps its bare '&', the strict parse then fails, and for chapters the repair
            // pass escapes it.
            int semicolon = boundedEntitySemicolon(source, cursor, source.length());
            // Covers both no ';' found (-1) and the empty reference "&;".
            if (semicolon <= cursor + 1) {
                xml.append(current);
                cursor++;
                continue;
            }
            String entity = source.substring(cursor + 1, semicolon);
            if (entity.charAt(0) == '#'
                    || XML_PREDEFINED_ENTITIES.contains(entity)) {
                xml.append(source, cursor, semicolon + 1);
                cursor = semicolon + 1;
                continue;
            }
            String replacement = SAFE_XHTML_ENTITIES.get(entity);
            if (replacement != null) {
                // The replacement is written as literal characters, so the parser sees no entity
                // reference for table names.
                xml.append(replacement);
                cursor = semicolon + 1;
                continue;
            }
            // An unknown name shaped like an XML entity name is refused here rather than passed
            // on, where the parser would need a DTD to resolve it.
            if (isXmlEntityName(entity)) {
                throw new EpubFormatException("Unsupported named XML entity: &"
                        + entity + "; in " + path);
            }
            xml.append(current);
            cursor++;
        }
        return xml.toString();
    }

    private static void appendWhitespaceMask(
            StringBuilder out, String source, int start, int end) {
        for (int index = start; index < end; index++) {
            char value = source.charAt(index);
            // Masking keeps CR, LF and tab and turns everything else into spaces, preserving line
            // and column positions.
            out.append(value == '\r' || value == '\n' || value == '\t' ? value : ' ');
        }
    }

    /**
     * Rewrites legacy HTML serialization as well-formed XML: closes omitted and
     * implied end tags, self-closes void elements, quotes attributes and masks
     * comments, raw-text elements and bogus declarations.
     */
    private static String repairHtml5Serialization(String source, String path)
            throws IOException {
        // Capacity is the source length plus some room for added end tags, capped at the repair
        // bound.
        StringBuilder repaired = new StringBuilder(Math.min(
                source.length() + 256, MAX_REPAIRED_HTML_CHARACTERS));
        // Stack of lowercased local names of elements opened so far; end tags are emitted by
        // popping it.
        List<String> open = new ArrayList<>();
        int cursor = 0;
        while (cursor < source.length()) {
            if ((cursor & 0x0fff) == 0) {
                checkInterrupted();
            }
            int tag = source.indexOf('<', cursor);
            if (tag < 0) {
                appendXmlCompatibleText(repaired, source, cursor, source.length(), false);
                break;
            }
            // Text before the next '<' is made XML-compatible: '&' outside valid references
            // becomes &amp;, and invalid XML characters become spaces.
            appendXmlCompatibleText(repaired, source, cursor, tag, false);
            if (source.startsWith("<!--", tag)) {
                int end = source.indexOf("-->", tag + 4);
                cursor = end < 0 ? source.length() : end + 3;
                // Comments are dropped by masking them to whitespace; an unterminated comment
                // masks everything to the end.
                appendWhitespaceMask(repaired, source, tag, cursor);
            } else if (source.startsWith("<![CDATA[", tag)) {
                int end = source.indexOf("]]>", tag + 9);
                if (end < 0) {
                    appendXmlCompatibleText(repaired, source, tag, source.length(), false);
                    break;
                }
                cursor = end + 3;
                repaired.append(source, tag, cursor);
            } else if (source.startsWith("<?", tag)) {
                int end = source.indexOf("?>", tag + 2);
                if (end < 0) {
                    appendXmlCompatibleText(repaired, source, tag, source.length(), false);
                    break;
                }
                cursor = end + 2;
                // An XML declaration is kept verbatim; any other "<?...?>" is masked.
                if (startsWithIgnoreCase(source, tag, "<?xml")) {
                    repaired.append(source, tag, cursor);
                } else {
                    // Legacy HTML bogus comments must not become XML processing
                    // instructions; they are masked to whitespace.
                    appendWhitespaceMask(repaired, source, tag, cursor);
                }
            } else if (source.startsWith("</", tag)) {
                int end = findHtmlTagEnd(source, tag + 2);
                if (end < 0) {
                    appendXmlCompatibleText(repaired, source, tag, source.length(), false);
                    cursor = source.length();
                    break;
                }
                // The end tag's name is lowercased with any prefix dropped; end tags of void
                // elements such as </br> are discarded, and an end tag matching nothing open emits
                // nothing because closeHtmlThrough finds no match.
                String name = htmlEndTagName(source, tag + 2, end - 1);
                if (name != null && !HTML_VOID_ELEMENTS.contains(name)) {
                    // Closing through the matching name also closes everything opened inside it:
                    // with open [div, p, em], "</div>" emits </em></p></div>.
                    closeHtmlThrough(open, name, repaired, path);
                }
                cursor = end;
            } else if (source.startsWith("<!", tag)) {
                int end = findHtmlTagEnd(source, tag + 2);
                cursor = end < 0 ? source.length() : end;
                // Declarations such as a DOCTYPE left after normalization, or other "<!" markup,
                // are masked up to their quote-aware closing '>'.
                appendWhitespaceMask(repaired, source, tag, cursor);
            } else if (tag + 1 >= source.length()
                    || !isXmlNameStart(source.charAt(tag + 1))) {
                // A '<' that does not start a tag name is character data.
                repaired.append("&lt;");
                cursor = tag + 1;
            } else {
                int end = findHtmlTagEnd(source, tag + 1);
                if (end < 0) {
                    appendXmlCompatibleText(repaired, source, tag, source.length(), false);
                    cursor = source.length();
                    break;
                }
                RepairedHtmlStartTag start = repairedHtmlStartTag(source, tag, end);
                if (start == null) {
                    // Keep an unparseable start tag as escaped text.
                    appendXmlCompatibleText(repaired, source, tag, end, false);
                    cursor = end;
                    requireHtmlRepairBound(repaired, path);
                    continue;
                }
                cursor = end;
                if (HTML_RAW_TEXT_ELEMENTS.contains(start.name())
                        && !start.selfClosing()) {
                    // Searches for the matching end tag by raw or local name; the start tag,
                    // content and end tag are all masked, so "<script>if (a<b) x()</script>"
                    // leaves only whitespace.
                    int rawEnd = indexOfHtmlClosingTag(
                            source, start.rawName(), start.name(), cursor);
                    cursor = rawEnd < 0 ? source.length()
                            : findHtmlTagEnd(source, rawEnd + 2);
                    if (cursor < 0) {
                        cursor = source.length();
                    }
                    appendWhitespaceMask(repaired, source, tag, cursor);
                    requireHtmlRepairBound(repaired, path);
                    continue;
                }
                // Implied end tags are closed before the new start tag is written; for example,
                // with an open p, a new p start tag first emits </p>, so "<p>One<p>Two" becomes
                // "<p>One</p><p>Two</p>".
                closeImplicitHtmlElements(open, start.name(), repaired, path);
                repaired.append(start.markup());
                if (!start.selfClosing()) {
                    // The stack depth is capped at the XML depth limit so the repaired output
                    // cannot nest deeper than the parser will accept.
                    if (open.size() >= MAX_XML_DEPTH) {
                        throw new EpubFormatException(
                                "A repaired EPUB chapter is too deeply nested: " + path);
                    }
                    open.add(start.name());
                }
            }
            requireHtmlRepairBound(repaired, path);
        }
        requireHtmlRepairBound(repaired, path);
        // Elements still open at the end are closed innermost first, each end tag checked against
        // the size cap.
        while (!open.isEmpty()) {
            String name = open.remove(open.size() - 1);
            repaired.append("</").append(name).append('>');
            requireHtmlRepairBound(repaired, path);
        }
        return repaired.toString();
    }

    /**
     * Rebuilds one start tag as well-formed XML, or returns null when no name is found. The name
     * is lowercased with any prefix dropped; attributes are lowercased, deduplicated and written
     * double-quoted. For example, <IMG SRC=pic.png alt='A "x"'> becomes <img src="pic.png" alt="A
     * &quot;x&quot;"/>.
     */
    private static RepairedHtmlStartTag repairedHtmlStartTag(
            String source, int tag, int tagEnd) throws IOException {
        int nameStart = tag + 1;
        int nameEnd = nameStart;
        // Index of the tag's closing '>', which findHtmlTagEnd placed just before tagEnd; the scan
        // stops there.
        int closePayload = tagEnd - 1;
        while (nameEnd < closePayload
                && isXmlNameCharacter(source.charAt(nameEnd))) {
            nameEnd++;
        }
        if (nameEnd == nameStart) {
            return null;
        }
        String rawName = source.substring(nameStart, nameEnd);
        String name = htmlLocalName(rawName);
        // A name whose local part is empty or does not start with a name character, such as
        // "<a:>", is not a usable tag.
        if (name.isEmpty() || !isXmlNameStart(name.charAt(0))) {
            return null;
        }
        StringBuilder markup = new StringBuilder(tagEnd - tag + 32);
        markup.append('<').append(name);
        boolean selfClosing = false;
        Set<String> attributes = new HashSet<>();
        int index = nameEnd;
        while (index < closePayload) {
            while (index < closePayload && isXmlSpace(source.charAt(index))) {
                index++;
            }
            if (index >= closePayload) {
                break;
            }
            // A '/' counts as self-closing only when nothing but whitespace follows it up to '>';
            // in <a href=x/y> the slash belongs to the value.
            if (source.charAt(index) == '/'
                    && onlyHtmlSpaceUntilEnd(source, index + 1, closePayload)) {
                selfClosing = true;
                break;
            }
            int attributeStart = index;
            while (index < closePayload && isXmlNameCharacter(source.charAt(index))) {
                index++;
            }
            // A stray character that cannot start an attribute name, such as a quote or '=', is
            // skipped one at a time.
            if (index == attributeStart) {
                index++;
                continue;
            }
            String attributeName = normalizedHtmlAttributeName(
                    source.substring(attributeStart, index));
            while (index < closePayload && isXmlSpace(source.charAt(index))) {
                index++;
            }
            // An attribute without '=' gets an empty value, so <option selected> writes
            // selected="".
            String value = "";
            if (index < closePayload && source.charAt(index) == '=') {
                index++;
                while (index < closePayload && isXmlSpace(source.charAt(index))) {
                    index++;
                }
                // A quoted value runs to the matching quote; if none appears before '>', it runs
                // to the end of the tag.
                if (index < closePayload && (source.charAt(index) == '\''
                        || source.charAt(index) == '"')) {
                    char quote = source.charAt(index++);
                    int valueStart = index;
                    while (index < closePayload && source.charAt(index) != quote) {
                        index++;
                    }
                    value = source.substring(valueStart, index);
                    if (index < closePayload) {
                        index++;
                    }
                } else {
                    // An unquoted value ends at whitespace or at a '/' that only whitespace
                    // follows.
                    int valueStart = index;
                    while (index < closePayload
                            && !isXmlSpace(source.charAt(index))
                            && source.charAt(index) != '>'
                            && !(source.charAt(index) == '/'
                                && onlyHtmlSpaceUntilEnd(source, index + 1, closePayload))) {
                        index++;
                    }
                    value = source.substring(valueStart, index);
                }
            }
            // Unsupported prefixed names and later duplicates are dropped; after lowercasing, ID
            // and id are duplicates and the first value wins.
            if (attributeName == null || !attributes.add(attributeName)) {
                continue;
            }
            markup.append(' ').append(attributeName).append("=\"");
            // The value passes through the attribute-mode escaper, which also turns '"' into
            // &quot; so the double-quoted form stays intact.
            appendXmlCompatibleText(markup, value, 0, value.length(), true);
            markup.append('"');
        }
        // Void elements are always self-closed whether or not the source wrote a slash, and so
        // never enter the open stack.
        if (!selfClosing && HTML_VOID_ELEMENTS.contains(name)) {
            selfClosing = true;
        }
        markup.append(selfClosing ? "/>" : ">");
        return new RepairedHtmlStartTag(rawName, name, markup.toString(), selfClosing);
    }

    /**
     * Lowercases and filters an attribute name: "onClick" becomes "onclick", "xml:lang" and
     * "xmlns:epub" pass, while "epub:type" has a non-namespace prefix and returns null.
     */
    private static String normalizedHtmlAttributeName(String value) {
        String name = value.toLowerCase(Locale.ROOT);
        // Keeps namespace declarations, xml: attributes and unprefixed names;
        // other prefixed attributes are dropped.
        if (name.equals("xmlns") || name.startsWith("xmlns:")
                || name.startsWith("xml:")
                || (name.indexOf(':') < 0 && !name.isEmpty()
                    && isXmlNameStart(name.charAt(0)))) {
            return name;
        }
        return null;
    }

    /**
     * Whitespace after "</" is allowed, so "</ P >" yields "p"; returns null when no name follows.
     */
    private static String htmlEndTagName(String source, int start, int payloadEnd) {
        int index = start;
        while (index < payloadEnd && isXmlSpace(source.charAt(index))) {
            index++;
        }
        int nameEnd = index;
        while (nameEnd < payloadEnd && isXmlNameCharacter(source.charAt(nameEnd))) {
            nameEnd++;
        }
        return nameEnd == index ? null : htmlLocalName(source.substring(index, nameEnd));
    }

    /**
     * Drops everything up to the last colon and lowercases, so "xhtml:P" becomes "p".
     */
    private static String htmlLocalName(String rawName) {
        int prefix = rawName.lastIndexOf(':');
        String local = prefix < 0 ? rawName : rawName.substring(prefix + 1);
        return local.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the index just past the first '>' outside single or double quotes, or -1 if the tag
     * never closes; for <a title="x>y"> the quoted '>' is skipped.
     */
    private static int findHtmlTagEnd(String source, int start) {
        char quote = 0;
        int cursor = start;
        while (cursor < source.length()) {
            char current = source.charAt(cursor);
            if (quote != 0) {
                if (current == quote) {
                    quote = 0;
                }
            } else if (current == '\'' || current == '"') {
                quote = current;
            } else if (current == '>') {
                return cursor + 1;
            }
            cursor++;
        }
        return -1;
    }

    /**
     * True when [start, end) holds only XML whitespace, including when the range is empty.
     */
    private static boolean onlyHtmlSpaceUntilEnd(
            String source, int start, int end) {
        for (int index = start; index < end; index++) {
            if (!isXmlSpace(source.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds a case-insensitive end tag for a raw-text element by its raw or its local name,
     * requiring whitespace, '>' or the end of input right after the name so "</scripts" does not
     * match "</script".
     */
    private static int indexOfHtmlClosingTag(
            String source, String rawName, String name, int start) {
        String rawNeedle = "</" + rawName;
        String localNeedle = "</" + name;
        int cursor = start;
        while (cursor < source.length() - 2) {
            if (source.charAt(cursor) == '<' && source.charAt(cursor + 1) == '/'
                    && (startsWithIgnoreCase(source, cursor, rawNeedle)
                    || startsWithIgnoreCase(source, cursor, localNeedle))) {
                // The raw name is checked first, so a prefixed raw name matches on its full
                // length.
                int needleLength = startsWithIgnoreCase(source, cursor, rawNeedle)
                        ? rawNeedle.length() : localNeedle.length();
                int after = cursor + needleLength;
                if (after >= source.length() || isXmlSpace(source.charAt(after))
                        || source.charAt(after) == '>') {
                    return cursor;
                }
            }
            cursor++;
        }
        return -1;
    }

    /**
     * A region match that also returns false instead of throwing when the prefix would run past
     * the end.
     */
    private static boolean startsWithIgnoreCase(String source, int start, String prefix) {
        return start >= 0 && start + prefix.length() <= source.length()
                && source.regionMatches(true, start, prefix, 0, prefix.length());
    }

    /**
     * Emits the end tags HTML implies before a new start tag, searching the open stack from the
     * innermost element outward. For example, with open [table, tbody, tr, td], a new tr closes td
     * and then tr through closeNearestHtmlElement, emitting </td></tr>.
     */
    private static void closeImplicitHtmlElements(
            List<String> open, String name, StringBuilder out, String path)
            throws IOException {
        if (HTML_P_CLOSING_STARTS.contains(name)) {
            closeHtmlThrough(open, "p", out, path);
        }
        if (name.equals("li")) {
            closeNearestHtmlElement(open, Set.of("li"), HTML_LIST_SCOPE, out, path);
        } else if (name.equals("dt") || name.equals("dd")) {
            closeNearestHtmlElement(open, Set.of("dt", "dd"), HTML_LIST_SCOPE, out, path);
        } else if (name.equals("rt") || name.equals("rp")) {
            closeNearestHtmlElement(open, Set.of("rt", "rp"), Set.of(), out, path);
        } else if (name.equals("option")) {
            closeHtmlThrough(open, "option", out, path);
        } else if (name.equals("optgroup")) {
            closeHtmlThrough(open, "option", out, path);
            closeHtmlThrough(open, "optgroup", out, path);
        } else if (name.equals("td") || name.equals("th")) {
            closeNearestHtmlElement(open, Set.of("td", "th"), HTML_TABLE_SCOPE, out, path);
        } else if (name.equals("tr")) {
            closeNearestHtmlElement(open, Set.of("td", "th"), HTML_TABLE_SCOPE, out, path);
            closeNearestHtmlElement(open, Set.of("tr"), HTML_TABLE_SCOPE, out, path);
        } else if (name.equals("thead") || name.equals("tbody") || name.equals("tfoot")) {
            closeNearestHtmlElement(open, Set.of("td", "th"), HTML_TABLE_SCOPE, out, path);
            closeNearestHtmlElement(open, Set.of("tr"), HTML_TABLE_SCOPE, out, path);
            closeNearestHtmlElement(
                    open, Set.of("thead", "tbody", "tfoot"), HTML_TABLE_SCOPE, out, path);
        } else if (name.equals("colgroup")) {
            closeHtmlThrough(open, "colgroup", out, path);
        } else if (HTML_HEADING_ELEMENTS.contains(name)) {
            closeNearestHtmlElement(open, HTML_HEADING_ELEMENTS, Set.of(), out, path);
        } else if (name.equals("a")) {
            closeHtmlThrough(open, "a", out, path);
        }
    }

    /**
     * Closes the innermost open element whose name is in the set, plus everything opened inside
     * it; does nothing when none is open inside the innermost open element of the scope set, so a
     * nested list's item or a nested table's cell leaves the outer one open.
     */
    private static void closeNearestHtmlElement(
            List<String> open, Set<String> names, Set<String> scope, StringBuilder out,
            String path) throws IOException {
        for (int index = open.size() - 1; index >= 0; index--) {
            if (names.contains(open.get(index))) {
                closeHtmlFrom(open, index, out, path);
                return;
            }
            if (scope.contains(open.get(index))) {
                return;
            }
        }
    }

    /**
     * Closes the innermost open element with this exact name, plus everything opened inside it;
     * does nothing when none is open.
     */
    private static void closeHtmlThrough(
            List<String> open, String name, StringBuilder out, String path)
            throws IOException {
        for (int index = open.size() - 1; index >= 0; index--) {
            if (open.get(index).equals(name)) {
                closeHtmlFrom(open, index, out, path);
                return;
            }
        }
    }

    private static void closeHtmlFrom(
            List<String> open, int index, StringBuilder out, String path)
            throws IOException {
        // Pops from the top down to and including index, emitting an end tag for each and checking
        // the size cap after each one.
        while (open.size() > index) {
            String name = open.remove(open.size() - 1);
            out.append("</").append(name).append('>');
            requireHtmlRepairBound(out, path);
        }
    }

    /**
     * Copies text with XML escaping: "a & b" becomes "a &amp; b", valid predefined and numeric
     * references such as "&lt;" are kept, and characters outside the XML character range become
     * spaces. In attribute mode '"' is also escaped. Works per code point so surrogate pairs are
     * tested together.
     */
    private static void appendXmlCompatibleText(
            StringBuilder out, String source, int start, int end, boolean forAttribute) {
        int index = start;
        while (index < end) {
            int codePoint = source.codePointAt(index);
            int width = Character.charCount(codePoint);
            if (codePoint == '&') {
                int referenceEnd = xmlReferenceEnd(source, index, end);
                if (referenceEnd > index) {
                    out.append(source, index, referenceEnd);
                    index = referenceEnd;
                    continue;
                }
                out.append("&amp;");
            } else if (codePoint == '<') {
                out.append("&lt;");
            } else if (forAttribute && codePoint == '"') {
                out.append("&quot;");
            } else if (isValidXmlCodePoint(codePoint)) {
                out.appendCodePoint(codePoint);
            } else {
                out.append(' ');
            }
            index += width;
        }
    }

    /**
     * Looks for ';' at most 64 characters after '&', so an entity name can be at most 63
     * characters; returns -1 when none is in range.
     */
    private static int boundedEntitySemicolon(String source, int start, int end) {
        int limit = Math.min(end, start + 65);
        for (int index = start + 1; index < limit; index++) {
            if (source.charAt(index) == ';') {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the index past a reference the XML parser will accept, or -1. Named references other
     * than the five predefined ones are refused because the table names were expanded earlier; a
     * numeric reference to an invalid XML character such as "&#1;" is refused, so its '&' gets
     * escaped.
     */
    private static int xmlReferenceEnd(String source, int start, int end) {
        int semicolon = boundedEntitySemicolon(source, start, end);
        if (semicolon < 0) {
            return -1;
        }
        String name = source.substring(start + 1, semicolon);
        if (XML_PREDEFINED_ENTITIES.contains(name)) {
            return semicolon + 1;
        }
        if (!name.startsWith("#")) {
            return -1;
        }
        try {
            // A leading x or X selects hexadecimal; digits that do not parse make the reference
            // plain text.
            int code = name.length() > 2 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')
                    ? Integer.parseInt(name.substring(2), 16)
                    : Integer.parseInt(name.substring(1), 10);
            return isValidXmlCodePoint(code) ? semicolon + 1 : -1;
        } catch (NumberFormatException invalid) {
            return -1;
        }
    }

    private static void requireHtmlRepairBound(StringBuilder out, String path)
            throws EpubFormatException {
        if (out.length() > MAX_REPAIRED_HTML_CHARACTERS) {
            throw new EpubFormatException(
                    "A repaired EPUB chapter is too large: " + path);
        }
    }

    /**
     * A full-name check, used to tell an unknown entity such as "&foo;" apart from text like "&
     * b;" that merely contains '&'.
     */
    private static boolean isXmlEntityName(String value) {
        if (value.isEmpty() || !isXmlNameStart(value.charAt(0))) {
            return false;
        }
        for (int index = 1; index < value.length(); index++) {
            if (!isXmlNameCharacter(value.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Name rules are approximated with Character.isLetter and isDigit plus the listed punctuation
     * and combining ranges; the colon is allowed so prefixed names scan as one token.
     */
    private static boolean isXmlNameStart(char value) {
        return value == ':' || value == '_' || Character.isLetter(value);
    }

    private static boolean isXmlNameCharacter(char value) {
        return isXmlNameStart(value) || value == '-' || value == '.'
                || Character.isDigit(value) || value == '\u00B7'
                || (value >= '\u0300' && value <= '\u036F')
                || (value >= '\u203F' && value <= '\u2040');
    }

    /** Decodes XML bytes from the byte-order mark, byte pattern or declared encoding. */
    private static String decodeXml(byte[] bytes, String path) throws IOException {
        XmlByteEncoding encoding = detectXmlEncoding(bytes, path);
        CharsetDecoder decoder = encoding.charset().newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            return decoder.decode(ByteBuffer.wrap(
                    bytes, encoding.offset(), bytes.length - encoding.offset())).toString();
        } catch (CharacterCodingException malformed) {
            throw new EpubFormatException(
                    "An EPUB XML document has invalid text encoding: " + path,
                    malformed);
        }
    }

    private static XmlByteEncoding detectXmlEncoding(byte[] bytes, String path)
            throws IOException {
        // Byte-order marks are tested first and their length is skipped through the offset. The
        // four-byte UTF-32 marks come before the two-byte UTF-16 marks because the little-endian
        // UTF-32 mark begins with the little-endian UTF-16 mark.
        if (startsWith(bytes, 0xef, 0xbb, 0xbf)) {
            return new XmlByteEncoding(StandardCharsets.UTF_8, 3);
        }
        if (startsWith(bytes, 0, 0, 0xfe, 0xff)) {
            return new XmlByteEncoding(requiredCharset("UTF-32BE", path), 4);
        }
        if (startsWith(bytes, 0xff, 0xfe, 0, 0)) {
            return new XmlByteEncoding(requiredCharset("UTF-32LE", path), 4);
        }
        if (startsWith(bytes, 0xfe, 0xff)) {
            return new XmlByteEncoding(StandardCharsets.UTF_16BE, 2);
        }
        if (startsWith(bytes, 0xff, 0xfe)) {
            return new XmlByteEncoding(StandardCharsets.UTF_16LE, 2);
        }
        // Without a mark, the byte layout of a leading '<' or "<?" identifies UTF-32 or UTF-16 and
        // nothing is skipped.
        if (startsWith(bytes, 0, 0, 0, '<')) {
            return new XmlByteEncoding(requiredCharset("UTF-32BE", path), 0);
        }
        if (startsWith(bytes, '<', 0, 0, 0)) {
            return new XmlByteEncoding(requiredCharset("UTF-32LE", path), 0);
        }
        if (startsWith(bytes, 0, '<', 0, '?')) {
            return new XmlByteEncoding(StandardCharsets.UTF_16BE, 0);
        }
        if (startsWith(bytes, '<', 0, '?', 0)) {
            return new XmlByteEncoding(StandardCharsets.UTF_16LE, 0);
        }
        // The remaining fixed layouts listed here are refused outright instead of being guessed
        // at.
        if (startsWith(bytes, 0, 0, '<', 0)
                || startsWith(bytes, 0, '<', 0, 0)
                || startsWith(bytes, 'L', 'o', 0xa7, 0x94)) {
            throw new EpubFormatException(
                    "The EPUB uses an unsupported XML byte order: " + path);
        }

        // Only ASCII-compatible input reaches here; the declared encoding is used when present,
        // otherwise UTF-8.
        String declared = declaredXmlEncoding(bytes);
        return new XmlByteEncoding(declared == null
                ? StandardCharsets.UTF_8 : requiredCharset(declared, path), 0);
    }

    /**
     * An unknown or malformed encoding name becomes an EpubFormatException so the caller sees a
     * format error.
     */
    private static Charset requiredCharset(String name, String path)
            throws IOException {
        try {
            return Charset.forName(name);
        } catch (IllegalCharsetNameException | UnsupportedCharsetException invalid) {
            throw new EpubFormatException(
                    "The EPUB declares an unsupported XML encoding "
                            + name + ": " + path, invalid);
        }
    }

    private static String declaredXmlEncoding(byte[] bytes) {
        int scanLength = Math.min(bytes.length, XML_DECLARATION_SCAN_BYTES);
        // ISO-8859-1 maps each byte to one char and never fails, so header indexes equal byte
        // offsets.
        String header = new String(bytes, 0, scanLength, StandardCharsets.ISO_8859_1);
        // The declaration must start at byte 0 exactly; leading whitespace means no declaration
        // and UTF-8.
        if (!header.startsWith("<?xml")) {
            return null;
        }
        int index = 5;
        int declarationEnd = header.indexOf("?>", index);
        if (declarationEnd < 0) {
            declarationEnd = header.length();
        }
        // Reads pseudo-attributes in order; for <?xml version="1.0" encoding="windows-1252"?> the
        // version pair is passed over and "windows-1252" is returned.
        while (index < declarationEnd) {
            while (index < declarationEnd && isXmlSpace(header.charAt(index))) {
                index++;
            }
            int nameStart = index;
            while (index < declarationEnd && isXmlNameCharacter(header.charAt(index))) {
                index++;
            }
            // A character that cannot start a name is skipped so scanning cannot stall.
            if (index == nameStart) {
                index++;
                continue;
            }
            String pseudoAttributeName = header.substring(nameStart, index);
            while (index < declarationEnd && isXmlSpace(header.charAt(index))) {
                index++;
            }
            if (index >= declarationEnd || header.charAt(index) != '=') {
                continue;
            }
            index++;
            while (index < declarationEnd && isXmlSpace(header.charAt(index))) {
                index++;
            }
            if (index >= declarationEnd || (header.charAt(index) != '\''
                    && header.charAt(index) != '"')) {
                continue;
            }
            char quote = header.charAt(index++);
            int valueStart = index;
            while (index < declarationEnd && header.charAt(index) != quote) {
                index++;
            }
            // An unterminated quote within the scanned header ends the search with no declared
            // encoding, so UTF-8 is used.
            if (index >= declarationEnd) {
                return null;
            }
            String value = header.substring(valueStart, index);
            index++;
            if ("encoding".equals(pseudoAttributeName)) {
                return value;
            }
        }
        return null;
    }

    private static boolean startsWith(byte[] bytes, int... expected) {
        if (bytes.length < expected.length) {
            return false;
        }
        for (int index = 0; index < expected.length; index++) {
            // Bytes are masked to 0..255 so they compare with the unsigned values written in the
            // patterns.
            if ((bytes[index] & 0xff) != expected[index]) {
                return false;
            }
        }
        return true;
    }

    private static Document parseXml(byte[] bytes, String path) throws IOException {
        // Metadata documents get the smaller node cap and no HTML repair.
        return parseXml(bytes, path, false, MAX_XML_NODES);
    }

    private static Document parseHtmlDocument(byte[] bytes, String path)
            throws IOException {
        // Chapters get the larger node cap and the repair retry.
        return parseXml(bytes, path, true, MAX_CHAPTER_XML_NODES);
    }

    private static Document parseXml(
            byte[] bytes, String path, boolean compatibleHtml, int maxNodes)
            throws IOException {
        // The byte cap is enforced here for every caller, even one that read the entry with a
        // larger bound.
        if (bytes.length > MAX_XML_BYTES) {
            throw new EpubFormatException("An EPUB XML document is too large: " + path);
        }
        checkInterrupted();
        String source = normalizeXmlForParsing(bytes, path);
        try {
            return parseNormalizedXml(source, path, maxNodes);
        } catch (EpubFormatException strictFailure) {
            // Only a markup error found by the parser triggers repair; bound violations, encoding
            // errors and interruptions propagate unchanged.
            if (!compatibleHtml || findSaxParseFailure(strictFailure) == null) {
                throw strictFailure;
            }
            String repaired = repairHtml5Serialization(source, path);
            // Markup the repair pass leaves identical would fail the same way, so the original
            // error is reported.
            if (repaired.equals(source)) {
                throw strictFailure;
            }
            try {
                return parseNormalizedXml(repaired, path, maxNodes);
            } catch (EpubFormatException repairedFailure) {
                // The repaired text's error is primary and the strict error is attached as
                // suppressed so both are visible.
                repairedFailure.addSuppressed(strictFailure);
                throw repairedFailure;
            }
        }
    }

    private static Document parseNormalizedXml(String source, String path,
            int maxNodes)
            throws IOException {
        // A streaming SAX pass counts nodes and depth first and aborts early, so an oversized
        // document fails before a DOM is built for it.
        preflightXml(source, path, maxNodes);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            try {
                // XInclude stays off; a factory that rejects the call is tolerated since the
                // default is already off.
                factory.setXIncludeAware(false);
            } catch (UnsupportedOperationException ignored) {
                // Some factories omit XInclude. We never enable it.
            }
            factory.setExpandEntityReferences(false);
            setOptionalDocumentFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // Disallowing DOCTYPE declarations is compatible with XHTML chapters because
            // normalizeXmlForParsing has already masked their DOCTYPE to whitespace.
            setOptionalDocumentFeature(
                    factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
            setOptionalDocumentFeature(
                    factory, "http://xml.org/sax/features/external-general-entities", false);
            setOptionalDocumentFeature(
                    factory, "http://xml.org/sax/features/external-parameter-entities", false);
            setOptionalDocumentFeature(
                    factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            try {
                factory.setAttribute(PROPERTY_ACCESS_EXTERNAL_DTD, "");
                factory.setAttribute(PROPERTY_ACCESS_EXTERNAL_SCHEMA, "");
            } catch (IllegalArgumentException ignored) {
                // Absent optional properties must not turn a safely parsed document
                // into a failure.
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Any external entity or DTD lookup throws, whether or not the optional features above
            // were accepted.
            builder.setEntityResolver((publicId, systemId) -> {
                throw new SAXException("External XML entities are disabled.");
            });
            // Warnings are treated as fatal as well as errors, so the parser's recovery mode never
            // produces a document.
            builder.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(SAXParseException warning) throws SAXException {
                    throw warning;
                }

                @Override
                public void error(SAXParseException error) throws SAXException {
                    throw error;
                }

                @Override
                public void fatalError(SAXParseException fatal) throws SAXException {
                    throw fatal;
                }
            });
            Document document = builder.parse(
                    new InputSource(new StringReader(source)));
            checkInterrupted();
            // The DOM is recounted, since the DOM builder is a separate parser from the SAX
            // preflight.
            requireXmlNodeBound(document, path, maxNodes);
            return document;
        } catch (ParserConfigurationException | SAXException failure) {
            throw invalidXmlFailure(path, failure);
        }
    }

    /**
     * Runs a SAX parse that builds nothing, with BoundedXmlHandler counting nodes, enforcing depth
     * and refusing DOCTYPEs, external entities and skipped entities. Interrupts are rethrown as
     * InterruptedIOException, bound failures keep their own message, and other errors become an
     * EpubFormatException with parser position details.
     */
    private static void preflightXml(String source, String path, int maxNodes)
            throws IOException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            setOptionalSaxFactoryFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
            setOptionalSaxFactoryFeature(
                    factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
            setOptionalSaxFactoryFeature(
                    factory, "http://xml.org/sax/features/external-general-entities", false);
            setOptionalSaxFactoryFeature(
                    factory, "http://xml.org/sax/features/external-parameter-entities", false);
            setOptionalSaxFactoryFeature(
                    factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            XMLReader reader = factory.newSAXParser().getXMLReader();
            // These two features are required: setRequiredReaderFeature reads each one back and
            // fails if the reader did not apply it.
            setRequiredReaderFeature(reader, "http://xml.org/sax/features/external-general-entities",
                    false);
            setRequiredReaderFeature(reader, "http://xml.org/sax/features/external-parameter-entities",
                    false);
            setOptionalReaderFeature(reader, XMLConstants.FEATURE_SECURE_PROCESSING, true);
            setOptionalReaderFeature(reader, "http://apache.org/xml/features/disallow-doctype-decl",
                    true);
            setOptionalReaderFeature(reader,
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // The same handler serves as content, entity, error and lexical handler so all of its
            // counters and refusals apply during one pass.
            BoundedXmlHandler handler = new BoundedXmlHandler(path, maxNodes);
            reader.setContentHandler(handler);
            reader.setEntityResolver(handler);
            reader.setErrorHandler(handler);
            try {
                // Without the lexical handler, comments would go uncounted and startDTD would
                // never be called, so a reader lacking it is refused.
                reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            } catch (SAXNotRecognizedException | SAXNotSupportedException notSupported) {
                // Without the lexical handler, DOCTYPE and comment bounds cannot be enforced.
                throw new EpubFormatException(
                        "The XML parser cannot enforce the EPUB lexical bound.",
                        notSupported);
            }
            reader.parse(new InputSource(new StringReader(source)));
            checkInterrupted();
        } catch (ParserConfigurationException | SAXException failure) {
            // An interrupt raised inside a callback arrives wrapped in SAXException; it is
            // unwrapped so callers see an interruption, not a format error.
            Throwable cause = failure.getCause();
            if (cause instanceof InterruptedIOException interrupted) {
                throw interrupted;
            }
            if (failure instanceof SAXException saxFailure
                    && saxFailure.getException() instanceof InterruptedIOException interrupted) {
                throw interrupted;
            }
            // Bound failures raised by the handler already carry a specific message, which is kept
            // as is.
            if (failure instanceof EpubSaxException boundFailure) {
                throw new EpubFormatException(boundFailure.getMessage(), boundFailure);
            }
            throw invalidXmlFailure(path, failure);
        }
    }

    private static EpubFormatException invalidXmlFailure(String path, Throwable cause) {
        SAXParseException detail = findSaxParseFailure(cause);
        if (detail == null) {
            return new EpubFormatException("Invalid or unsafe EPUB XML: " + path, cause);
        }
        StringBuilder message = new StringBuilder("Invalid EPUB markup");
        if (detail.getLineNumber() > 0) {
            message.append(" at line ").append(detail.getLineNumber());
            if (detail.getColumnNumber() > 0) {
                message.append(", column ").append(detail.getColumnNumber());
            }
        }
        message.append(" in ").append(path);
        String detailMessage = detail.getMessage();
        if (detailMessage != null && !detailMessage.isBlank()) {
            message.append(": ").append(detailMessage
                    .replace('\n', ' ').replace('\r', ' '));
        }
        return new EpubFormatException(message.toString(), cause);
    }

    /**
     * Walks at most 16 links of the cause chain, following SAXException.getException when getCause
     * is null and stopping at a self-reference; returns null when no parse exception is found.
     */
    private static SAXParseException findSaxParseFailure(Throwable failure) {
        Throwable current = failure;
        for (int depth = 0; current != null && depth < 16; depth++) {
            if (current instanceof SAXParseException parse) {
                return parse;
            }
            Throwable next = current.getCause();
            if (next == null && current instanceof SAXException saxException) {
                next = saxException.getException();
            }
            if (next == current) {
                return null;
            }
            current = next;
        }
        return null;
    }

    /**
     * Sets a DocumentBuilderFactory feature when the parser supports it, and ignores a parser that
     * does not recognize the name.
     */
    private static void setOptionalDocumentFeature(
            DocumentBuilderFactory factory, String name, boolean value) {
        try {
            factory.setFeature(name, value);
        } catch (ParserConfigurationException | IllegalArgumentException optional) {
            // Some provider/version combinations omit an optional Xerces feature.
            // External entities are separately refused by the EntityResolver.
        }
    }

    private static void setOptionalSaxFactoryFeature(
            SAXParserFactory factory, String name, boolean value) {
        try {
            factory.setFeature(name, value);
        } catch (ParserConfigurationException | SAXNotRecognizedException
                | SAXNotSupportedException optional) {
            // See setOptionalDocumentFeature.
        }
    }

    /**
     * Sets a reader feature and reads it back; an unrecognized name, an unsupported value or a
     * reader that reports a different value all fail the parse.
     */
    private static void setRequiredReaderFeature(
            XMLReader reader, String name, boolean value) throws IOException {
        try {
            reader.setFeature(name, value);
            if (reader.getFeature(name) != value) {
                throw new EpubFormatException(
                        "The XML parser did not apply a required entity control.");
            }
        } catch (SAXNotRecognizedException | SAXNotSupportedException required) {
            throw new EpubFormatException(
                    "The XML parser cannot disable external entities.", required);
        }
    }

    private static void setOptionalReaderFeature(
            XMLReader reader, String name, boolean value) {
        try {
            reader.setFeature(name, value);
        } catch (SAXNotRecognizedException | SAXNotSupportedException optional) {
            // See setOptionalDocumentFeature.
        }
    }

    /**
     * Counts DOM nodes breadth-first with the document at depth 0 and its root element at depth 1;
     * attributes are not child nodes and so are not counted here.
     */
    private static void requireXmlNodeBound(
            Node root, String path, int maxNodes) throws IOException {
        ArrayDeque<XmlNodeDepth> pending = new ArrayDeque<>();
        pending.add(new XmlNodeDepth(root, 0));
        int count = 0;
        while (!pending.isEmpty()) {
            checkInterrupted();
            XmlNodeDepth current = pending.removeFirst();
            Node node = current.node();
            count++;
            if (count > maxNodes) {
                throw new EpubFormatException(
                        "An EPUB XML document has too many nodes: " + path);
            }
            if (current.depth() > MAX_XML_DEPTH) {
                throw new EpubFormatException(
                        "An EPUB XML document is too deeply nested: " + path);
            }
            NodeList children = node.getChildNodes();
            for (int index = 0; index < children.getLength(); index++) {
                pending.addLast(new XmlNodeDepth(
                        children.item(index), current.depth() + 1));
            }
        }
    }

    /**
     * Like readEntry, but first requires a non-directory entry under the given normalized path.
     */
    private static byte[] readRequiredEntry(
            ZipFile zip, Map<String, ZipEntry> entries, String path, int maxBytes)
            throws IOException {
        ZipEntry entry = entries.get(path);
        if (entry == null || entry.isDirectory()) {
            throw new EpubFormatException("A required EPUB resource is missing: " + path);
        }
        return readEntry(zip, entry, maxBytes);
    }

    /**
     * Reads an entry fully under maxBytes. The declared size is checked before opening the stream,
     * the running total is checked on every chunk, and at the end both the byte count and the CRC
     * must equal the central-directory values, so a mismatched entry never yields data.
     */
    private static byte[] readEntry(
            ZipFile zip, ZipEntry entry, int maxBytes) throws IOException {
        long declaredSize = entry.getSize();
        if (declaredSize < 0 || declaredSize > maxBytes) {
            throw new EpubFormatException(
                    "An EPUB resource is too large: " + entry.getName());
        }
        // The first allocation is capped at 64 KiB; the buffer grows only as bytes actually
        // arrive.
        int initialCapacity = (int) Math.min(declaredSize, 64L * 1024L);
        try (InputStream input = zip.getInputStream(entry);
                ByteArrayOutputStream output =
                        new ByteArrayOutputStream(initialCapacity)) {
            byte[] buffer = new byte[COPY_BUFFER_BYTES];
            CRC32 crc = new CRC32();
            int total = 0;
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                checkInterrupted();
                if (read == 0) {
                    continue;
                }
                // Written as a subtraction so that total plus read can never overflow int.
                if (read > maxBytes - total) {
                    throw new EpubFormatException(
                            "An EPUB resource exceeds its read bound: "
                                    + entry.getName());
                }
                output.write(buffer, 0, read);
                crc.update(buffer, 0, read);
                total += read;
            }
            if (declaredSize != total) {
                throw new EpubFormatException(
                        "An EPUB resource size is inconsistent: " + entry.getName());
            }
            if (entry.getCrc() != crc.getValue()) {
                throw new EpubFormatException(
                        "An EPUB resource checksum is inconsistent: " + entry.getName());
            }
            return output.toByteArray();
        }
    }

    /**
     * Validates a raw ZIP entry name; only a directory's trailing slash is removed, so a file name
     * ending in '/' fails as an empty segment.
     */
    private static String validateZipEntryPath(String value, boolean directory)
            throws EpubFormatException {
        if (value == null || value.isEmpty()) {
            throw new EpubFormatException("The EPUB contains an empty ZIP path.");
        }
        String path = directory && value.endsWith("/")
                ? value.substring(0, value.length() - 1) : value;
        try {
            return validateDirectPath(path);
        } catch (IllegalArgumentException invalid) {
            throw new EpubFormatException(
                    "The EPUB contains an unsafe ZIP path.", invalid);
        }
    }

    /**
     * Turns an href-like string into an archive path without a base: the fragment is stripped,
     * queries and encoded separators are refused, and percent escapes are decoded before
     * validation, so "a%20b.png" yields "a b.png".
     */
    private static String directResourcePath(String value) {
        Objects.requireNonNull(value, "path");
        String withoutFragment = stripFragment(value);
        if (withoutFragment.indexOf('?') >= 0) {
            throw new IllegalArgumentException(
                    "EPUB resource queries are not supported.");
        }
        String lower = withoutFragment.toLowerCase(Locale.ROOT);
        if (lower.contains("%2f") || lower.contains("%5c")) {
            throw new IllegalArgumentException(
                    "Encoded path separators are not supported.");
        }
        return validateDirectPath(decodePercentPath(withoutFragment));
    }

    /**
     * Accepts only relative, forward-slash paths without empty, "." or ".." segments:
     * "OEBPS/ch1.xhtml" passes, while "/a", "a//b", "a/../b", "a\\b" and a drive form such as
     * "C:x" throw IllegalArgumentException.
     */
    private static String validateDirectPath(String path) {
        if (path == null || path.isEmpty() || path.startsWith("/")
                || path.startsWith("\\") || path.indexOf('\\') >= 0
                || looksLikeDrivePath(path)) {
            throw new IllegalArgumentException(
                    "The EPUB path is not archive-relative.");
        }
        requirePathCharacters(path);
        String[] segments = path.split("/", -1);
        if (segments.length > MAX_PATH_DEPTH) {
            throw new IllegalArgumentException("The EPUB path is too deep.");
        }
        for (String segment : segments) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException(
                        "The EPUB path contains an unsafe segment.");
            }
            validatePathSegment(segment);
        }
        return path;
    }

    /**
     * Also called by resolveHref for each pushed segment; refuses any ISO control character, so
     * names with embedded line breaks or NUL fail.
     */
    private static void validatePathSegment(String segment) {
        if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
            throw new IllegalArgumentException(
                    "The EPUB path contains an unsafe segment.");
        }
        for (int index = 0; index < segment.length(); index++) {
            char value = segment.charAt(index);
            if (value == 0 || Character.isISOControl(value)) {
                throw new IllegalArgumentException(
                        "The EPUB path contains a control character.");
            }
        }
    }

    private static void requirePathCharacters(String path) {
        if (path.length() > MAX_PATH_CHARACTERS) {
            throw new IllegalArgumentException("The EPUB path is too long.");
        }
    }

    private static boolean looksLikeDrivePath(String path) {
        // A letter followed by a colon at the start counts as a drive form.
        return path.length() >= 2 && Character.isLetter(path.charAt(0))
                && path.charAt(1) == ':';
    }

    private static String stripFragment(String value) {
        int fragment = value.indexOf('#');
        return fragment < 0 ? value : value.substring(0, fragment);
    }

    /** Decodes percent-escaped UTF-8 sequences in a resource path. */
    private static String decodePercentPath(String encoded) {
        StringBuilder decoded = new StringBuilder(encoded.length());
        int index = 0;
        while (index < encoded.length()) {
            if (encoded.charAt(index) != '%') {
                decoded.append(encoded.charAt(index++));
                continue;
            }
            // A run of consecutive escapes is collected into one byte array before UTF-8 decoding,
            // so a multi-byte character written as several escapes decodes as one character. A
            // truncated escape, a non-hex digit or bytes that are not valid UTF-8 throw
            // IllegalArgumentException.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while (index < encoded.length() && encoded.charAt(index) == '%') {
                if (index + 2 >= encoded.length()) {
                    throw new IllegalArgumentException(
                            "The EPUB path has invalid percent encoding.");
                }
                int high = Character.digit(encoded.charAt(index + 1), 16);
                int low = Character.digit(encoded.charAt(index + 2), 16);
                if (high < 0 || low < 0) {
                    throw new IllegalArgumentException(
                            "The EPUB path has invalid percent encoding.");
                }
                bytes.write((high << 4) | low);
                index += 3;
            }
            try {
                decoded.append(StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes.toByteArray())));
            } catch (CharacterCodingException malformed) {
                throw new IllegalArgumentException(
                        "The EPUB path is not valid UTF-8.", malformed);
            }
        }
        return decoded.toString();
    }

    /**
     * Lowercases and validates a bare media type: "Application/XHTML+XML" becomes
     * "application/xhtml+xml", while values with no subtype, two slashes, spaces or parameters
     * return null.
     */
    private static String normalizedMediaType(String value) {
        String mediaType = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        int slash = mediaType.indexOf('/');
        if (slash <= 0 || slash == mediaType.length() - 1
                || mediaType.indexOf('/', slash + 1) >= 0) {
            return null;
        }
        for (int index = 0; index < mediaType.length(); index++) {
            char character = mediaType.charAt(index);
            boolean allowed = character == '/' || (character >= 'a' && character <= 'z')
                    || (character >= '0' && character <= '9')
                    || "!#$&^_.+-".indexOf(character) >= 0;
            if (!allowed) {
                return null;
            }
        }
        return mediaType;
    }

    /**
     * Extension-based guess used only when a path is missing from the manifest; unknown extensions
     * map to application/octet-stream.
     */
    private static String inferMediaType(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".xhtml")) {
            return "application/xhtml+xml";
        }
        if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html";
        }
        if (lower.endsWith(".css")) {
            return "text/css";
        }
        if (lower.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        if (lower.endsWith(".webp")) {
            return "image/webp";
        }
        if (lower.endsWith(".avif")) {
            return "image/avif";
        }
        if (lower.endsWith(".woff2")) {
            return "font/woff2";
        }
        if (lower.endsWith(".woff")) {
            return "font/woff";
        }
        if (lower.endsWith(".ttf")) {
            return "font/ttf";
        }
        if (lower.endsWith(".otf")) {
            return "font/otf";
        }
        if (lower.endsWith(".js")) {
            return "text/javascript";
        }
        if (lower.endsWith(".xml") || lower.endsWith(".opf") || lower.endsWith(".ncx")) {
            return "application/xml";
        }
        return OCTET_STREAM_MIME_TYPE;
    }

    /**
     * Splits on whitespace into a lowercased set, so "nav  Scripted" yields nav and scripted; null
     * or blank gives an empty set.
     */
    private static Set<String> tokens(String value) {
        if (value == null || value.isBlank()) {
            return Set.of();
        }
        Set<String> result = new HashSet<>();
        for (String token : value.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!token.isEmpty()) {
                result.add(token);
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Concatenates descendant text without separators, for later cleanup by cleanLabel.
     */
    private static String readableXmlText(Node node) throws InterruptedIOException {
        StringBuilder output = new StringBuilder();
        appendReadableXmlText(node, output, 0);
        return output.toString();
    }

    /** Text extraction is bounded in depth and length. */
    private static void appendReadableXmlText(Node node, StringBuilder output, int depth)
            throws InterruptedIOException {
        checkInterrupted();
        // Stops at the depth limit or once the collected text reaches MAX_CHAPTER_BYTES
        // characters, so a huge title yields a truncated string instead of an error.
        if (depth > MAX_XML_DEPTH || output.length() >= MAX_CHAPTER_BYTES) {
            return;
        }
        short type = node.getNodeType();
        if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
            output.append(node.getNodeValue());
            return;
        }
        if (type == Node.ENTITY_REFERENCE_NODE) {
            // Only names in the entity table add text; any other reference contributes nothing.
            String replacement = SAFE_XHTML_ENTITIES.get(node.getNodeName());
            if (replacement != null) {
                output.append(replacement);
            }
            return;
        }
        NodeList children = node.getChildNodes();
        for (int index = 0; index < children.getLength(); index++) {
            appendReadableXmlText(children.item(index), output, depth + 1);
            if (output.length() >= MAX_CHAPTER_BYTES) {
                return;
            }
        }
    }

    /**
     * Collapses each whitespace run to one space, drops leading and trailing whitespace and caps
     * the result at 256 characters: "  Part\n\t One  " becomes "Part One". Null or blank input
     * gives an empty string.
     */
    private static String cleanLabel(String value) throws InterruptedIOException {
        if (value == null || value.isBlank()) {
            return "";
        }
        StringBuilder label = new StringBuilder();
        boolean pendingSpace = false;
        for (int index = 0; index < value.length(); index++) {
            if ((index & 0x03ff) == 0) {
                checkInterrupted();
            }
            char character = value.charAt(index);
            if (Character.isWhitespace(character)) {
                if (label.length() > 0) {
                    pendingSpace = true;
                }
                continue;
            }
            // A pending space is written only when another visible character follows, which drops
            // trailing whitespace.
            if (pendingSpace && label.length() < MAX_LABEL_CHARACTERS) {
                label.append(' ');
            }
            if (label.length() >= MAX_LABEL_CHARACTERS) {
                break;
            }
            label.append(character);
            pendingSpace = false;
        }
        return label.toString();
    }

    /**
     * Sums child weights in a long and fails as soon as the total passes Integer.MAX_VALUE, so a
     * parent's weight always fits the int cursor used while rendering.
     */
    private int measureChildren(
            Node parent, IdentityHashMap<Node, Integer> weights,
            String chapterPath, int depth) throws IOException {
        if (depth > MAX_XML_DEPTH) {
            throw new EpubFormatException("The EPUB chapter is too deeply nested.");
        }
        NodeList children = parent.getChildNodes();
        long total = 0L;
        for (int index = 0; index < children.getLength(); index++) {
            checkInterrupted();
            total += measureNode(children.item(index), weights, chapterPath, depth);
            if (total > Integer.MAX_VALUE) {
                throw new EpubFormatException(
                        "The EPUB reading-page index is too large.");
            }
        }
        return (int) total;
    }

    /**
     * Assigns weights exactly as indexPageNode counts them: text and table-entity lengths, fixed
     * weights for images, rules and line breaks, zero for discarded elements, and the sum of
     * children for every other element. Any difference would shift rendered pages against the
     * cached index.
     */
    private int measureNode(
            Node node, IdentityHashMap<Node, Integer> weights,
            String chapterPath, int depth) throws IOException {
        checkInterrupted();
        int weight;
        short type = node.getNodeType();
        if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
            String value = node.getNodeValue();
            weight = value == null ? 0 : value.length();
        } else if (type == Node.ENTITY_REFERENCE_NODE) {
            String replacement = SAFE_XHTML_ENTITIES.get(node.getNodeName());
            weight = replacement == null ? 0 : replacement.length();
        } else if (!(node instanceof Element element)) {
            weight = 0;
        } else {
            String name = localName(element).toLowerCase(Locale.ROOT);
            if (DISCARDED_ELEMENTS.contains(name)) {
                weight = 0;
            } else if ("img".equals(name)) {
                weight = isRenderableImageCandidate(element, chapterPath)
                        ? PAGE_IMAGE_WEIGHT : 0;
            } else if ("br".equals(name)) {
                weight = PAGE_LINE_BREAK_WEIGHT;
            } else if ("hr".equals(name)) {
                weight = PAGE_RULE_WEIGHT;
            } else {
                weight = measureChildren(element, weights, chapterPath, depth + 1);
            }
        }
        // Discarded elements are recorded with weight 0 and their descendants are never measured,
        // so renderPageNode skips the whole subtree through its zero-weight check.
        weights.put(node, weight);
        return weight;
    }

    /**
     * Same depth limit as measuring and indexing; the shared cursor carries offsets across
     * siblings.
     */
    private void renderPageChildren(
            Node parent, RenderState state,
            IdentityHashMap<Node, Integer> weights, int[] cursor,
            int start, int end, int depth) throws IOException {
        if (depth > MAX_XML_DEPTH) {
            throw new EpubFormatException("The EPUB chapter is too deeply nested.");
        }
        NodeList children = parent.getChildNodes();
        for (int index = 0; index < children.getLength(); index++) {
            checkInterrupted();
            renderPageNode(children.item(index), state, weights,
                    cursor, start, end, depth);
        }
    }

    /**
     * Emits a node only if its weight range [cursor, cursor + weight) overlaps [pageStart,
     * pageEnd). For page [3200, 6400), a text node at 3000 weighing 500 is emitted from its
     * character 200 to 500. An element that straddles a page boundary appears on both pages with
     * its tags and the part of its content in range.
     */
    private void renderPageNode(
            Node node, RenderState state,
            IdentityHashMap<Node, Integer> weights, int[] cursor,
            int pageStart, int pageEnd, int depth) throws IOException {
        checkInterrupted();
        int weight = weights.getOrDefault(node, 0);
        int nodeStart = cursor[0];
        int nodeEnd = nodeStart + weight;
        // Non-overlapping and zero-weight nodes are skipped whole, with the cursor advanced past
        // them, which also drops discarded and empty elements.
        if (nodeEnd <= pageStart || nodeStart >= pageEnd || weight <= 0) {
            cursor[0] = nodeEnd;
            return;
        }
        short type = node.getNodeType();
        if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
            String value = node.getNodeValue();
            cursor[0] = nodeEnd;
            if (value != null && !value.isEmpty()) {
                // Offsets are clamped to the text and adjusted so a surrogate pair is never split
                // across pages.
                int from = safeSubstringStart(value, Math.max(0, pageStart - nodeStart));
                int to = safeSubstringEnd(value, Math.min(value.length(), pageEnd - nodeStart));
                if (from < to) {
                    state.appendEscapedText(value.substring(from, to));
                }
            }
            return;
        }
        if (type == Node.ENTITY_REFERENCE_NODE) {
            String value = SAFE_XHTML_ENTITIES.get(node.getNodeName());
            cursor[0] = nodeEnd;
            if (value != null) {
                int from = Math.max(0, pageStart - nodeStart);
                int to = Math.min(value.length(), pageEnd - nodeStart);
                from = safeSubstringStart(value, from);
                to = safeSubstringEnd(value, to);
                if (from < to) {
                    state.appendEscapedText(value.substring(from, to));
                }
            }
            return;
        }
        if (!(node instanceof Element element)) {
            cursor[0] = nodeEnd;
            return;
        }
        String name = localName(element).toLowerCase(Locale.ROOT);
        // Images are atomic: one whose range overlaps the page is rendered whole, and the indexer
        // never places a page boundary inside one.
        if ("img".equals(name)) {
            cursor[0] = nodeEnd;
            renderImage(element, state);
            return;
        }
        if ("br".equals(name) || "hr".equals(name)) {
            // Line breaks and rules are written bare, without attributes or content.
            cursor[0] = nodeEnd;
            state.append("<");
            state.append(name);
            state.append(">");
            return;
        }
        // Links become spans, so no href reaches the output; other unknown elements are unwrapped
        // and only their children are rendered.
        if ("a".equals(name)) {
            name = "span";
        } else if (!RENDERED_ELEMENTS.contains(name)) {
            name = null;
        }
        if (name == null) {
            renderPageChildren(element, state, weights,
                    cursor, pageStart, pageEnd, depth + 1);
            return;
        }
        state.append("<");
        state.append(name);
        appendSafeSemanticAttributes(element, name, state);
        state.append(">");
        renderPageChildren(element, state, weights,
                cursor, pageStart, pageEnd, depth + 1);
        state.append("</");
        state.append(name);
        state.append(">");
    }

    /**
     * Moves a start index back by one when it falls between the halves of a surrogate pair. For a
     * string with a pair at indices 1 and 2, a requested start of 2 becomes 1, so the pair is
     * rendered whole on the page that starts there.
     */
    private static int safeSubstringStart(String value, int requested) {
        int index = Math.max(0, Math.min(value.length(), requested));
        if (index > 0 && index < value.length()
                && Character.isLowSurrogate(value.charAt(index))
                && Character.isHighSurrogate(value.charAt(index - 1))) {
            index--;
        }
        return Math.max(0, index);
    }

    /**
     * Moves an end index back by one when it falls between the halves of a surrogate pair; with
     * the pair at indices 1 and 2, a requested end of 2 becomes 1, leaving the pair to the next
     * page.
     */
    private static int safeSubstringEnd(String value, int requested) {
        int index = Math.max(0, Math.min(value.length(), requested));
        if (index > 0 && index < value.length()
                && Character.isHighSurrogate(value.charAt(index - 1))
                && Character.isLowSurrogate(value.charAt(index))) {
            index--;
        }
        return Math.max(0, index);
    }

    private void renderChildren(Node parent, RenderState state, int depth)
            throws IOException {
        // Renders the whole chapter tree without page slicing; depth is bounded the same way as in
        // page rendering.
        if (depth > MAX_XML_DEPTH) {
            throw new EpubFormatException("The EPUB chapter is too deeply nested.");
        }
        NodeList children = parent.getChildNodes();
        for (int index = 0; index < children.getLength(); index++) {
            checkInterrupted();
            renderNode(children.item(index), state, depth);
        }
    }

    private void renderNode(Node node, RenderState state, int depth)
            throws IOException {
        checkInterrupted();
        short type = node.getNodeType();
        if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
            // RenderState escapes text, so markup characters in the source text are emitted as
            // entities.
            state.appendEscapedText(node.getNodeValue());
            return;
        }
        if (type == Node.ENTITY_REFERENCE_NODE) {
            String value = SAFE_XHTML_ENTITIES.get(node.getNodeName());
            if (value != null) {
                state.appendEscapedText(value);
            }
            return;
        }
        if (!(node instanceof Element element)) {
            return;
        }
        String name = localName(element).toLowerCase(Locale.ROOT);
        // Discarded elements are dropped together with their whole subtree.
        if (DISCARDED_ELEMENTS.contains(name)) {
            return;
        }
        if ("img".equals(name)) {
            renderImage(element, state);
            return;
        }
        if ("a".equals(name)) {
            name = "span";
        } else if (!RENDERED_ELEMENTS.contains(name)) {
            name = null;
        }
        if (name == null) {
            renderChildren(element, state, depth + 1);
            return;
        }
        state.append("<");
        state.append(name);
        // The output element carries only the few attributes appendSafeSemanticAttributes admits;
        // every other source attribute is dropped.
        appendSafeSemanticAttributes(element, name, state);
        state.append(">");
        // Line breaks and rules get no end tag and their children are not rendered.
        if (!"br".equals(name) && !"hr".equals(name)) {
            renderChildren(element, state, depth + 1);
            state.append("</");
            state.append(name);
            state.append(">");
        }
    }

    private void renderImage(Element image, RenderState state) throws IOException {
        // Missing, malformed and external sources, and images whose manifest type is not PNG or
        // JPEG, are skipped silently, while an image that fails a size, count or pixel cap fails
        // the whole render.
        String src = image.getAttribute("src").trim();
        if (src.isEmpty()) {
            return;
        }
        String imagePath;
        try {
            imagePath = resolveHref(state.chapterPath, src);
        } catch (IllegalArgumentException malformedHref) {
            return;
        }
        String mediaType = mediaTypes.get(imagePath);
        ZipEntry entry = entries.get(imagePath);
        if (mediaType == null || !INLINE_IMAGE_MEDIA_TYPES.contains(mediaType)
                || entry == null) {
            return;
        }
        long imageSize = entry.getSize();
        // The declared size is checked before reading; each budget check is written as a
        // subtraction from the remaining allowance so it cannot overflow.
        if (imageSize < 0 || imageSize > MAX_INLINE_IMAGE_BYTES) {
            throw new EpubFormatException("An EPUB chapter image is too large.");
        }
        if (state.inlineImageCount >= MAX_INLINE_IMAGE_COUNT) {
            throw new EpubFormatException("An EPUB chapter contains too many images.");
        }
        if (imageSize > MAX_INLINE_IMAGE_TOTAL_BYTES - state.inlineImageBytes) {
            throw new EpubFormatException(
                    "An EPUB chapter contains too much image data.");
        }
        byte[] imageBytes = readEntry(archive, entry, MAX_INLINE_IMAGE_BYTES);
        RasterDimensions dimensions = requireSafeRaster(mediaType, imageBytes);
        // Both sides are at most 4,096 after requireSafeRaster, so the product fits easily in a
        // long.
        long pixels = dimensions.width() * dimensions.height();
        if (pixels > MAX_INLINE_RASTER_PIXELS - state.inlineRasterPixels) {
            throw new EpubFormatException(
                    "An EPUB chapter contains too many raster pixels.");
        }
        // Budgets are charged only after every check passes, so a rejected image leaves the
        // counters unchanged.
        state.inlineImageCount++;
        state.inlineImageBytes += imageBytes.length;
        state.inlineRasterPixels += pixels;
        // Base64 length is four characters per started group of three bytes: 3,000 bytes encode to
        // 4,000 characters, and 1 byte to 4. Checking before encoding avoids building a string the
        // output cap would refuse.
        long encodedCharacters = ((imageBytes.length + 2L) / 3L) * 4L;
        if (encodedCharacters > MAX_RENDERED_CHARACTERS - state.output.length()) {
            throw new EpubFormatException("The rendered EPUB chapter is too large.");
        }
        checkInterrupted();
        String encoded = Base64.getEncoder().encodeToString(imageBytes);
        checkInterrupted();
        state.append("<img src=\"data:");
        state.append(mediaType);
        state.append(";base64,");
        state.append(encoded);
        state.append("\"");
        // The alt text is cleaned to at most 256 characters and escaped; an empty result omits the
        // attribute.
        String alt = cleanLabel(image.getAttribute("alt"));
        if (!alt.isEmpty()) {
            state.append(" alt=\"");
            state.appendEscapedAttribute(alt);
            state.append("\"");
        }
        state.append(">");
    }

    /**
     * Copies a narrow set of attributes: dir only as ltr, rtl or auto; colspan and rowspan on
     * cells only as 1 through 100; and start on ordered lists only as an optional minus sign and
     * at most seven digits. The target name decides, so a link rendered as span gets only dir.
     */
    private static void appendSafeSemanticAttributes(
            Element source, String targetName, RenderState state) throws IOException {
        String direction = source.getAttribute("dir").trim().toLowerCase(Locale.ROOT);
        if (direction.equals("ltr") || direction.equals("rtl")
                || direction.equals("auto")) {
            state.append(" dir=\"");
            state.append(direction);
            state.append("\"");
        }
        if (targetName.equals("td") || targetName.equals("th")) {
            appendBoundedIntegerAttribute(source, "colspan", state);
            appendBoundedIntegerAttribute(source, "rowspan", state);
        } else if (targetName.equals("ol")) {
            String start = source.getAttribute("start").trim();
            if (start.matches("-?[0-9]{1,7}")) {
                state.append(" start=\"");
                state.append(start);
                state.append("\"");
            }
        }
    }

    private static void appendBoundedIntegerAttribute(
            Element source, String name, RenderState state) throws IOException {
        String value = source.getAttribute(name).trim();
        // The pattern admits 1 to 999 with no leading zero, and the numeric check then narrows it
        // to 1 through 100.
        if (value.matches("[1-9][0-9]{0,2}") && Integer.parseInt(value) <= 100) {
            state.append(" ");
            state.append(name);
            state.append("=\"");
            state.append(value);
            state.append("\"");
        }
    }

    /**
     * Reads dimensions from the image header and refuses non-positive sizes, sides over 4,096 and
     * pixel counts over 8,000,000. The product test divides to avoid overflow: 4096 by 2000 fails
     * because 4096 exceeds 8,000,000 / 2000 = 4000, while 4000 by 2000 passes exactly.
     */
    private static RasterDimensions requireSafeRaster(
            String mediaType, byte[] bytes) throws IOException {
        RasterDimensions dimensions = switch (mediaType) {
            case "image/png" -> pngDimensions(bytes);
            case "image/jpeg" -> jpegDimensions(bytes);
            default -> null;
        };
        if (dimensions == null
                || dimensions.width() <= 0 || dimensions.height() <= 0
                || dimensions.width() > MAX_RASTER_DIMENSION
                || dimensions.height() > MAX_RASTER_DIMENSION
                || dimensions.width() > MAX_RASTER_PIXELS / dimensions.height()) {
            throw new EpubFormatException(
                    "An EPUB image has unsafe dimensions or type.");
        }
        return dimensions;
    }

    private static RasterDimensions pngDimensions(byte[] bytes) throws IOException {
        // Requires the PNG signature followed by a 13-byte IHDR chunk, whose width and height are
        // read as unsigned big-endian integers at offsets 16 and 20.
        if (bytes.length < 33
                || bytes[0] != (byte) 0x89 || bytes[1] != 'P' || bytes[2] != 'N'
                || bytes[3] != 'G' || bytes[4] != '\r' || bytes[5] != '\n'
                || bytes[6] != 0x1a || bytes[7] != '\n'
                || unsignedIntBigEndian(bytes, 8) != 13
                || !chunkTypeEquals(bytes, 12, "IHDR")) {
            return null;
        }
        long width = unsignedIntBigEndian(bytes, 16);
        long height = unsignedIntBigEndian(bytes, 20);
        // Walks every chunk from the signature's end; each chunk spends 12 bytes on length, type
        // and CRC plus its data, and a length running past the buffer makes the image invalid.
        int offset = 8;
        while (offset <= bytes.length - 12) {
            checkInterrupted();
            long chunkLength = unsignedIntBigEndian(bytes, offset);
            if (chunkLength > Integer.MAX_VALUE
                    || chunkLength > bytes.length - offset - 12L) {
                return null;
            }
            // An acTL chunk marks an animated PNG, which fails the render instead of being
            // skipped.
            if (chunkTypeEquals(bytes, offset + 4, "acTL")) {
                throw new EpubFormatException(
                        "Animated PNG resources are not rendered.");
            }
            offset += 12 + (int) chunkLength;
        }
        return new RasterDimensions(width, height);
    }

    /** Baseline scan for dimensions only; scan lengths remain bounded by the byte cap. */
    private static RasterDimensions jpegDimensions(byte[] bytes) throws IOException {
        if (bytes.length < 4 || bytes[0] != (byte) 0xff
                || bytes[1] != (byte) 0xd8) {
            return null;
        }
        // Scans marker by marker from just after the start-of-image marker until a start-of-frame
        // segment gives the dimensions.
        int offset = 2;
        while (offset < bytes.length) {
            checkInterrupted();
            while (offset < bytes.length && bytes[offset] != (byte) 0xff) {
                if ((offset & 0x03ff) == 0) {
                    checkInterrupted();
                }
                offset++;
            }
            // Runs of 0xFF fill bytes before a marker are skipped.
            while (offset < bytes.length && bytes[offset] == (byte) 0xff) {
                offset++;
            }
            if (offset >= bytes.length) {
                return null;
            }
            int marker = bytes[offset++] & 0xff;
            // Reaching end-of-image or start-of-scan before a frame header means no dimensions are
            // available.
            if (marker == 0xd9 || marker == 0xda) {
                return null;
            }
            // These markers stand alone without a length field, so scanning continues right after
            // them.
            if (marker == 0x01 || (marker >= 0xd0 && marker <= 0xd8)) {
                continue;
            }
            if (offset > bytes.length - 2) {
                return null;
            }
            // The segment length counts its own two bytes, so adding it moves the offset past the
            // segment.
            int segmentLength = unsignedShortBigEndian(bytes, offset);
            if (segmentLength < 2 || segmentLength > bytes.length - offset) {
                return null;
            }
            if (isJpegStartOfFrame(marker)) {
                if (segmentLength < 7) {
                    return null;
                }
                // The frame header holds a precision byte, then height and width as 16-bit
                // big-endian values.
                int height = unsignedShortBigEndian(bytes, offset + 3);
                int width = unsignedShortBigEndian(bytes, offset + 5);
                return new RasterDimensions(width, height);
            }
            offset += segmentLength;
        }
        return null;
    }

    private static int unsignedShortBigEndian(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }

    private static long unsignedIntBigEndian(byte[] bytes, int offset) {
        // Built in long so a high first byte cannot produce a negative result.
        return ((long) (bytes[offset] & 0xff) << 24)
                | ((long) (bytes[offset + 1] & 0xff) << 16)
                | ((long) (bytes[offset + 2] & 0xff) << 8)
                | (bytes[offset + 3] & 0xffL);
    }

    private static boolean chunkTypeEquals(
            byte[] bytes, int offset, String expected) {
        // Returns false instead of throwing when the four-byte type would run past the buffer.
        if (offset < 0 || offset > bytes.length - expected.length()) {
            return false;
        }
        for (int index = 0; index < expected.length(); index++) {
            if (bytes[offset + index] != (byte) expected.charAt(index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts only hex grays in three- or six-digit form after trimming and lowercasing: " #AAA "
     * gives "#aaa" and "#808080" passes, while "#abc" and "#808081" throw
     * IllegalArgumentException; null throws NullPointerException naming the role.
     */
    private static String validatedGrayColor(String value, String role) {
        Objects.requireNonNull(value, role + "Css");
        String color = value.trim().toLowerCase(Locale.ROOT);
        if (!color.matches("#[0-9a-f]{3}|#[0-9a-f]{6}")) {
            throw new IllegalArgumentException(
                    "The EPUB " + role + " color must be a hexadecimal gray.");
        }
        if (color.length() == 4) {
            if (color.charAt(1) != color.charAt(2)
                    || color.charAt(1) != color.charAt(3)) {
                throw new IllegalArgumentException(
                        "The EPUB " + role + " color must be grayscale.");
            }
        } else {
            String red = color.substring(1, 3);
            if (!red.equals(color.substring(3, 5))
                    || !red.equals(color.substring(5, 7))) {
                throw new IllegalArgumentException(
                        "The EPUB " + role + " color must be grayscale.");
            }
        }
        return color;
    }

    private static void checkInterrupted() throws InterruptedIOException {
        // Uses isInterrupted, which leaves the thread's interrupt flag set for the caller.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("EPUB processing was interrupted.");
        }
    }

    /**
     * Returns the shallowest match in breadth-first order, after collecting every match in the
     * tree.
     */
    private static Element firstElement(Element parent, String localName)
            throws IOException {
        List<Element> matches = elements(parent, localName);
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * Breadth-first over the whole subtree, root included, matching by local name so any namespace
     * prefix is accepted.
     */
    private static List<Element> elements(Element root, String localName)
            throws IOException {
        List<Element> result = new ArrayList<>();
        ArrayDeque<Node> pending = new ArrayDeque<>();
        pending.add(root);
        while (!pending.isEmpty()) {
            checkInterrupted();
            Node node = pending.removeFirst();
            if (node instanceof Element element && localName.equals(localName(element))) {
                result.add(element);
            }
            NodeList children = node.getChildNodes();
            for (int index = 0; index < children.getLength(); index++) {
                pending.addLast(children.item(index));
            }
        }
        return result;
    }

    /**
     * Direct children only; used for manifest items and spine itemrefs, where nesting is not
     * expected.
     */
    private static List<Element> childElements(Element parent, String localName)
            throws IOException {
        checkInterrupted();
        List<Element> result = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int index = 0; index < children.getLength(); index++) {
            Node node = children.item(index);
            if (node instanceof Element element && localName.equals(localName(element))) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * Nodes created without namespace awareness report no local name, so the part of the tag name
     * after the first colon is used instead.
     */
    private static String localName(Element element) {
        String value = element.getLocalName();
        if (value != null) {
            return value;
        }
        String tag = element.getTagName();
        int colon = tag.indexOf(':');
        return colon < 0 ? tag : tag.substring(colon + 1);
    }

    /**
     * The start-of-frame markers in this range, leaving out the three codes there that are not
     * frame headers.
     */
    private static boolean isJpegStartOfFrame(int marker) {
        return (marker >= 0xc0 && marker <= 0xc3)
                || (marker >= 0xc5 && marker <= 0xc7)
                || (marker >= 0xc9 && marker <= 0xcb)
                || (marker >= 0xcd && marker <= 0xcf);
    }

    /**
     * The XML 1.0 character range: tab, line feed, carriage return and the listed Unicode ranges,
     * excluding surrogates and U+FFFE/U+FFFF.
     */
    private static boolean isValidXmlCodePoint(int value) {
        return value == 0x09 || value == 0x0a || value == 0x0d
                || (value >= 0x20 && value <= 0xd7ff)
                || (value >= 0xe000 && value <= 0xfffd)
                || (value >= 0x10000 && value <= 0x10ffff);
    }

    private static boolean isXmlSpace(char value) {
        return value == ' ' || value == '\t' || value == '\r' || value == '\n';
    }

    /**
     * rawName keeps the source spelling so a raw-text element's end tag can be found; name is the
     * lowercased local name used in output and on the open stack.
     */
    private record RepairedHtmlStartTag(
            String rawName, String name, String markup, boolean selfClosing) {}

    private record XmlNodeDepth(Node node, int depth) {}

    private record XmlByteEncoding(Charset charset, int offset) {}

    private record PackageData(
            String title, List<Chapter> chapters,
            Map<String, String> mediaTypes) {}

    private record ManifestItem(
            String id, String path, String mediaType, Set<String> properties) {}

    private record RasterDimensions(long width, long height) {}

    /**
     * A spine entry: normalized archive path, display label and manifest media type, all required
     * non-null.
     */
    public record Chapter(String path, String label, String mediaType) {
        public Chapter {
            Objects.requireNonNull(path, "path");
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(mediaType, "mediaType");
        }
    }

    /**
     * One manifest resource read fully under MAX_RESOURCE_BYTES; the array passed in is freshly
     * allocated by readEntry and owned by this object.
     */
    public static final class Resource {
        private final String path;
        private final String mediaType;
        private final byte[] bytes;

        private Resource(String path, String mediaType, byte[] bytes) {
            this.path = Objects.requireNonNull(path, "path");
            this.mediaType = Objects.requireNonNull(mediaType, "mediaType");
            this.bytes = Objects.requireNonNull(bytes, "bytes");
        }

        public String path() {
            return path;
        }

        public String mediaType() {
            return mediaType;
        }

        /** A defensive copy avoids exposing mutable archive contents. */
        public byte[] bytes() {
            return bytes.clone();
        }

        /**
         * Each call gives an independent stream over the held array; the stream offers no way to
         * change it.
         */
        public InputStream openStream() {
            return new ByteArrayInputStream(bytes);
        }

        public int byteCount() {
            return bytes.length;
        }
    }

    /**
     * Page start offsets in weight units, starting at 0, plus the chapter's total weight; the
     * compact constructor clones the array so the record's contents cannot be changed through the
     * caller's copy.
     */
    private record ChapterPageIndex(int[] pageStarts, int totalWeight) {
        private ChapterPageIndex {
            pageStarts = pageStarts.clone();
        }

        private int pageCount() {
            return pageStarts.length;
        }

        private int pageStart(int index) {
            return pageStarts[index];
        }

        /**
         * The last page ends at the total weight: with starts {0, 3200} and total 5000, page 1
         * spans 3200 to 5000.
         */
        private int pageEnd(int index) {
            return index + 1 < pageStarts.length
                    ? pageStarts[index + 1] : totalWeight;
        }
    }

    /**
     * Turns the indexing walk's stream of text, atomic weights and break opportunities into page
     * start offsets, closing a page near PAGE_TARGET_WEIGHT at the latest break that leaves at
     * least PAGE_MINIMUM_WEIGHT on it.
     */
    private static final class PageIndexBuilder {
        private final ArrayList<Integer> starts = new ArrayList<>();
        /**
         * cursor is the total weight seen so far, pageStart the current page's start, and
         * lastBreak the latest break candidate on this page, or -1 when there is none.
         */
        private int cursor;
        private int pageStart;
        private int lastBreak = -1;

        private PageIndexBuilder() {
            // Every index begins with a page at offset 0, so even an empty chapter has one page.
            starts.add(0);
        }

        private void addText(String value) throws IOException {
            if (value == null || value.isEmpty()) {
                return;
            }
            for (int index = 0; index < value.length(); index++) {
                if ((index & 0x0fff) == 0) {
                    checkInterrupted();
                }
                cursor++;
                // The break candidate falls just after the whitespace character, so the space
                // stays at the end of the earlier page.
                if (Character.isWhitespace(value.charAt(index))) {
                    lastBreak = cursor;
                }
                maybeBreak();
            }
        }

        /**
         * Adds an indivisible weight. When the page already holds at least 2,400 units and the
         * item would push it past 3,200, the page closes before the item: at 2,500 units an image
         * of 1,200 moves to a new page. A page that reaches 3,200 after the item closes right
         * after it.
         */
        private void addAtomic(int weight) throws IOException {
            if (weight <= 0) {
                return;
            }
            if (cursor > pageStart && cursor - pageStart >= PAGE_MINIMUM_WEIGHT
                    && cursor + weight - pageStart > PAGE_TARGET_WEIGHT) {
                addBreak(cursor);
            }
            cursor += weight;
            if (cursor - pageStart >= PAGE_TARGET_WEIGHT) {
                addBreak(cursor);
            }
        }

        /**
         * Records a break candidate at the current offset and closes the page there at once if it
         * already reaches the target; an empty page ignores the call.
         */
        private void boundary() throws IOException {
            if (cursor > pageStart) {
                lastBreak = cursor;
                if (cursor - pageStart >= PAGE_TARGET_WEIGHT) {
                    addBreak(cursor);
                }
            }
        }

        /**
         * At the target weight, breaks at the latest candidate when it leaves at least 2,400 units
         * on the page, otherwise at the current offset. With the last space ending at 2,900, a
         * page from 0 breaks at 2,900; with the last one at 2,000 it breaks at 3,200, mid-word.
         */
        private void maybeBreak() throws IOException {
            if (cursor - pageStart < PAGE_TARGET_WEIGHT) {
                return;
            }
            int boundary = lastBreak;
            int minimum = pageStart + PAGE_MINIMUM_WEIGHT;
            addBreak(boundary >= minimum ? boundary : cursor);
        }

        private void addBreak(int start) throws IOException {
            // A break at or before the current page start would create an empty page and is
            // ignored.
            if (start <= pageStart) {
                return;
            }
            starts.add(start);
            if (starts.size() > MAX_PAGE_COUNT_PER_SECTION) {
                throw new EpubFormatException(
                        "An EPUB section contains too many reading pages.");
            }
            pageStart = start;
            lastBreak = -1;
        }

        private ChapterPageIndex finish() {
            // Drop trailing empty pages, then merge a last page shorter than one
            // image weight into the previous one, keeping at least one page.
            while (starts.size() > 1 && starts.get(starts.size() - 1) >= cursor) {
                starts.remove(starts.size() - 1);
            }
            // With total weight 6,500 and starts {0, 3200, 6400}, the last page would hold only
            // 100 units, so it is merged and the result is {0, 3200}.
            if (starts.size() > 1 && cursor - starts.get(starts.size() - 1)
                    < PAGE_IMAGE_WEIGHT) {
                starts.remove(starts.size() - 1);
            }
            int[] result = new int[starts.size()];
            for (int index = 0; index < starts.size(); index++) {
                result[index] = starts.get(index);
            }
            return new ChapterPageIndex(result, cursor);
        }
    }

    /**
     * SAX handler for the preflight pass: counts nodes against the cap, tracks element depth,
     * checks for interrupts on each callback, and refuses DOCTYPEs, external entities and skipped
     * entities, throwing EpubSaxException for bound and policy failures.
     */
    private static final class BoundedXmlHandler
            extends DefaultHandler implements LexicalHandler {
        private final String path;
        private final int maxNodes;
        private int depth;
        /**
         * The count starts at 1 for the document node, matching requireXmlNodeBound's count, which
         * includes it.
         */
        private int nodeCount = 1; // The document node itself.

        private BoundedXmlHandler(String path, int maxNodes) {
            this.path = path;
            this.maxNodes = maxNodes;
        }

        @Override
        public void startElement(
                String namespace, String localName, String qName, Attributes attributes)
                throws SAXException {
            checkSaxInterrupted();
            depth++;
            if (depth > MAX_XML_DEPTH) {
                throw failure("An EPUB XML document is too deeply nested: " + path);
            }
            // An element counts as one node plus one per reported attribute.
            addNodes(1L + attributes.getLength());
        }

        @Override
        public void endElement(String namespace, String localName, String qName)
                throws SAXException {
            checkSaxInterrupted();
            depth--;
        }

        @Override
        public void characters(char[] characters, int start, int length)
                throws SAXException {
            checkSaxInterrupted();
            // Each non-empty characters callback counts as one node; a parser may split one text
            // run across several callbacks, which counts it more than once.
            if (length > 0) {
                addNodes(1L);
            }
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
            checkSaxInterrupted();
            addNodes(1L);
        }

        /** Only the external DTD subset may be skipped; any other skipped entity is rejected. */
        @Override
        public void skippedEntity(String name) throws SAXException {
            checkSaxInterrupted();
            if (!"[dtd]".equals(name)) {
                throw failure("Unsupported named XML entity after normalization: &"
                        + name + ";");
            }
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId)
                throws SAXException {
            checkSaxInterrupted();
            // Any external entity or DTD lookup fails the parse instead of loading anything.
            throw failure("External XML entities are disabled.");
        }

        @Override
        public void warning(SAXParseException warning) throws SAXException {
            // Every parser warning or error is rethrown, so the preflight never continues past a
            // problem.
            throw warning;
        }

        @Override
        public void error(SAXParseException error) throws SAXException {
            throw error;
        }

        @Override
        public void fatalError(SAXParseException fatal) throws SAXException {
            throw fatal;
        }

        @Override
        public void startDTD(
                String name, String publicId, String systemId) throws SAXException {
            checkSaxInterrupted();
            // DOCTYPEs are masked during normalization, so any that reaches the parser fails here.
            throw failure("An EPUB XML DOCTYPE survived compatibility normalization: "
                    + path);
        }

        @Override
        public void endDTD() {
            // A DOCTYPE is rejected in startDTD before this can be called.
        }

        @Override
        public void startEntity(String name) throws SAXException {
            checkSaxInterrupted();
        }

        @Override
        public void endEntity(String name) throws SAXException {
            checkSaxInterrupted();
        }

        @Override
        public void startCDATA() throws SAXException {
            checkSaxInterrupted();
        }

        @Override
        public void endCDATA() throws SAXException {
            checkSaxInterrupted();
        }

        @Override
        public void comment(char[] characters, int start, int length) throws SAXException {
            checkSaxInterrupted();
            // Comments count toward the node cap although the DOM pass may keep them as nodes too.
            addNodes(1L);
        }

        private void addNodes(long amount) throws SAXException {
            // Compared as a subtraction in long so the check cannot overflow when amount is large.
            if (amount > (long) maxNodes - nodeCount) {
                throw failure("An EPUB XML document has too many nodes: " + path);
            }
            nodeCount += (int) amount;
        }

        /**
         * Wraps the interrupt in a SAXException because callbacks can only throw SAXException;
         * preflightXml unwraps it again.
         */
        private static void checkSaxInterrupted() throws SAXException {
            try {
                checkInterrupted();
            } catch (InterruptedIOException interrupted) {
                throw new SAXException(interrupted);
            }
        }

        private static EpubSaxException failure(String message) {
            return new EpubSaxException(message);
        }
    }

    /**
     * Marks failures raised by BoundedXmlHandler so preflightXml can keep their message instead of
     * formatting them as markup errors.
     */
    private static final class EpubSaxException extends SAXException {
        @java.io.Serial
        private static final long serialVersionUID = 1L;

        private EpubSaxException(String message) {
            super(message);
        }
    }

    /**
     * Thrown for every bound, structure and markup violation; as an IOException subclass it
     * reaches callers through the same throws clauses as I/O failures.
     */
    public static final class EpubFormatException extends IOException {
        @java.io.Serial
        private static final long serialVersionUID = 1L;

        public EpubFormatException(String message) {
            super(message);
        }

        public EpubFormatException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Per-render output buffer and image budgets; a new instance is created for each renderChapter
     * or renderPage call, so budgets never carry over between calls.
     */
    private static final class RenderState {
        private final StringBuilder output = new StringBuilder(32 * 1024);
        private final String chapterPath;
        private int inlineImageCount;
        private long inlineImageBytes;
        private long inlineRasterPixels;

        private RenderState(String chapterPath) {
            this.chapterPath = chapterPath;
        }

        private void append(String value) throws IOException {
            // Checked before appending, so the buffer never grows past MAX_RENDERED_CHARACTERS and
            // an overflowing render fails instead of truncating.
            if (value.length() > MAX_RENDERED_CHARACTERS - output.length()) {
                throw new EpubFormatException("The rendered EPUB chapter is too large.");
            }
            output.append(value);
        }

        private void appendEscapedText(String value) throws IOException {
            appendEscaped(value);
        }

        private void appendEscapedAttribute(String value) throws IOException {
            appendEscaped(value);
        }

        /**
         * Escapes the five markup characters, so text is safe to place in element content or a
         * double-quoted attribute. Each character goes through append, so the output cap holds
         * mid-string, and interrupts are checked every 1,024 characters.
         */
        private void appendEscaped(String value) throws IOException {
            if (value == null || value.isEmpty()) {
                return;
            }
            for (int index = 0; index < value.length(); index++) {
                if ((index & 0x03ff) == 0) {
                    checkInterrupted();
                }
                switch (value.charAt(index)) {
                    case '&' -> append("&amp;");
                    case '<' -> append("&lt;");
                    case '>' -> append("&gt;");
                    case '"' -> append("&quot;");
                    case '\'' -> append("&#39;");
                    default -> append(String.valueOf(value.charAt(index)));
                }
            }
        }
    }
}
