/*
 * Builds and searches an in-memory list of the files and directories found by a breadth-first walk
 * from a storage root. rebuildFiles walks the tree and records each entry's canonical path, name
 * and lowercased search text. It then publishes a new immutable list and a BuildResult through two
 * volatile fields. searchFiles reads whichever list was last published, so a search that runs
 * during a rebuild sees the previous index. invalidateFiles resets both fields to the empty state,
 * whose builtAt of zero means no index has been built.
 */
package vip.thatiam.rfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Bounded in-memory index of the files below the shared-storage root. */
public final class SearchIndexRepository {
    /**
     * Caps the entries recorded and, counted together with the queue, the entries held during the
     * walk; reaching the cap can mark the result partial.
     */
    private static final int MAXIMUM_FILE_DOCUMENTS = 50_000;
    /**
     * Applied after sorting, so only the 250 best-ranked matches are returned.
     */
    private static final int MAXIMUM_MATCHES = 250;

    /**
     * Replaced as a whole and never mutated, so a search iterating an old list is unaffected by a
     * rebuild.
     */
    private volatile List<FileDocument> fileDocuments = List.of();
    private volatile BuildResult fileStatus = new BuildResult(0, false, 0L);

    public BuildResult fileStatus() { return fileStatus; }
    /**
     * A builtAt of zero marks the initial or invalidated state; a rebuild stores the current clock
     * time.
     */
    public boolean hasFileIndex() { return fileStatus.builtAt() != 0L; }

    public void invalidateFiles() {
        fileDocuments = List.of();
        fileStatus = new BuildResult(0, false, 0L);
    }

    public BuildResult rebuildFiles(File primaryStorage) throws IOException {
        if (primaryStorage == null || !primaryStorage.isDirectory()) {
            throw new IOException("The shared-storage root is unavailable.");
        }
        // Every visited path must equal this canonical root or sit below it.
        String root = primaryStorage.getCanonicalPath();
        ArrayDeque<File> pending = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        List<FileDocument> scanned = new ArrayList<>();
        pending.add(primaryStorage);
        boolean truncated = false;
        while (!pending.isEmpty()) {
            if (Thread.currentThread().isInterrupted()) throw new IOException("File indexing was interrupted.");
            File current = pending.removeFirst();
            // Symbolic links are skipped before canonicalizing, so they are never followed.
            if (Files.isSymbolicLink(current.toPath())) continue;
            String path;
            try { path = current.getCanonicalPath(); } catch (IOException ignored) { continue; }
            // Requires an exact match or the root plus a separator, so "/a/root2" is not taken for
            // a child of "/a/root".
            if (!path.equals(root) && !path.startsWith(root + File.separator)) continue;
            if (!path.equals(root)) {
                String name = current.getName();
                // The full path is included, so a term also matches on the name of any parent
                // directory.
                String searchable = normalize(name + ' ' + path);
                scanned.add(new FileDocument(path, name, current.isDirectory(), searchable));
                // Stops at the cap; partial is set only if entries were still queued.
                if (scanned.size() >= MAXIMUM_FILE_DOCUMENTS) { truncated = truncated || !pending.isEmpty(); break; }
            }
            // visited stops a directory reached twice under one canonical path from being listed
            // again.
            if (current.isDirectory() && visited.add(path)) {
                File[] children = current.listFiles();
                // An unlisted directory stays indexed but adds no children.
                if (children == null) continue;
                for (File child : children) {
                    if (scanned.size() + pending.size() >= MAXIMUM_FILE_DOCUMENTS) { truncated = true; break; }
                    pending.addLast(child);
                }
            }
        }
        // Both values are built before either field is written, but a reader between the two
        // writes can see the new list with the old status.
        List<FileDocument> immutable = List.copyOf(scanned);
        BuildResult result = new BuildResult(immutable.size(), truncated, System.currentTimeMillis());
        fileDocuments = immutable;
        fileStatus = result;
        return result;
    }

    /** All searched terms must match; ranking is exact > prefix > contained > any term. */
    public List<Match> searchFiles(String rawQuery) {
        List<String> terms = terms(rawQuery);
        if (terms.isEmpty()) return List.of();
        ArrayList<Match> matches = new ArrayList<>();
        for (FileDocument document : fileDocuments) {
            int rank = rank(document.searchableText(), normalize(document.name()), terms);
            if (rank >= 0) matches.add(new Match(document, rank));
        }
        // Within one rank, ties fall back to the case-insensitive name and then the path.
        matches.sort(Comparator.comparingInt(Match::rank)
            .thenComparing(match -> match.document().name(), String.CASE_INSENSITIVE_ORDER)
            .thenComparing(match -> match.document().path(), String.CASE_INSENSITIVE_ORDER));
        return matches.size() <= MAXIMUM_MATCHES ? List.copyOf(matches) : List.copyOf(matches.subList(0, MAXIMUM_MATCHES));
    }

    /**
     * Returns -1 unless every term appears in the search text; otherwise 0 to 4 by how the
     * space-joined terms meet the name. For terms [read, me] and the name "readme.txt", "read me"
     * is absent from the name but "read" is present, so the rank is 3.
     */
    public static int rank(String searchableText, String normalizedName, List<String> terms) {
        String all = normalize(searchableText);
        String name = normalize(normalizedName);
        for (String term : terms) if (!all.contains(term)) return -1;
        String phrase = String.join(" ", terms);
        if (name.equals(phrase)) return 0;
        if (name.startsWith(phrase)) return 1;
        if (name.contains(phrase)) return 2;
        for (String term : terms) if (name.contains(term)) return 3;
        return 4;
    }

    /**
     * "  Foo   BAR " lowercases and trims to "foo   bar", then splits on whitespace runs into
     * [foo, bar]. A null or blank query gives an empty list.
     */
    public static List<String> terms(String raw) {
        String normalized = normalize(raw).trim();
        if (normalized.isEmpty()) return List.of();
        ArrayList<String> result = new ArrayList<>();
        for (String term : normalized.split("\\s+")) if (!term.isEmpty()) result.add(term);
        return List.copyOf(result);
    }

    /**
     * Locale.ROOT keeps case folding the same under every device locale.
     */
    public static String normalize(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT); }

    public record FileDocument(String path, String name, boolean directory, String searchableText) {}
    public record Match(FileDocument document, int rank) {}
    public record BuildResult(int indexed, boolean partial, long builtAt) {}
}
