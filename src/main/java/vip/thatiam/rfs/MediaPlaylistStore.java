/*
 * Saved playlists, one small JSON file each in one private folder. Every create and save takes a
 * new revision; save and delete name the revision they expect, so a stale editor is refused
 * instead of overwriting newer work. Each file is written to a temporary name and moved into
 * place, so a reader sees either the old or the new playlist.
 */
package vip.thatiam.rfs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/** Stores playlists as files named by their id. */
final class MediaPlaylistStore {
    /**
     * Added to an id to name its file; list strips it again to recover the id.
     */
    private static final String SUFFIX = ".json";
    /**
     * Checked only when writing, so a longer name already in a file still loads. A null name is
     * refused, but an empty one is allowed.
     */
    private static final int MAX_NAME = 256;

    /**
     * One row of a listing; itemCount is the size of the item list that was read.
     */
    record Summary(String id, String name, int itemCount, long revision) {}
    record Issue(String file, String message) {}
    record Listing(List<Summary> playlists, List<Issue> issues) {}
    record Playlist(String id, String name, long revision, List<MediaPlaybackQueue.Item> items) {}

    /**
     * This folder need not exist: list treats its absence as empty, and write creates it on first
     * use.
     */
    private final File directory;

    MediaPlaylistStore(File directory) {
        this.directory = directory;
    }

    /**
     * Accepts the items that a playback queue can hold, in the same number and order, and throws
     * for the first one it refuses.
     */
    static List<MediaPlaybackQueue.Item> validateItems(List<MediaPlaybackQueue.Item> items)
            throws IOException {
        // Each check throws on the first problem it finds, so nothing is written when any item is
        // refused.
        if (items == null) throw new IOException("No playlist entries were given.");
        if (items.size() > MediaPlaybackService.MAX_QUEUE_ITEMS) throw new IOException(
                "A playlist holds at most " + MediaPlaybackService.MAX_QUEUE_ITEMS + " tracks.");
        for (MediaPlaybackQueue.Item item : items) {
            if (item == null || item.uri() == null || item.uri().isBlank())
                throw new IOException("A playlist entry has no document.");
            if (!MediaPlaybackService.isLocalMediaUri(item.uri()))
                throw new IOException("Only local audio documents can be listed.");
        }
        // Every element was checked as non-null above, so this unmodifiable copy cannot fail on a
        // null.
        return List.copyOf(items);
    }

    /** A missing folder is an empty listing; an unreadable file becomes an issue. */
    synchronized Listing list() throws IOException {
        List<Summary> playlists = new ArrayList<>();
        List<Issue> issues = new ArrayList<>();
        // Names starting with a dot are skipped. The temporary files that write creates start with
        // a dot and end in .tmp, so neither part of the filter admits them.
        File[] files = directory.listFiles((folder, name) -> name.endsWith(SUFFIX)
                && !name.startsWith("."));
        // listFiles gives null when the folder is missing or unreadable; that counts as no
        // playlists and no issues.
        if (files == null) return new Listing(List.of(), List.of());
        // Sorting by path makes issues come out in file-name order.
        Arrays.sort(files);
        for (File file : files) {
            try {
                // The stem is checked again by file(). For example, "Mix.json" gives id "Mix",
                // which fails the pattern and becomes the issue "Unknown playlist.".
                Playlist playlist = read(file.getName().substring(0,
                        file.getName().length() - SUFFIX.length()));
                playlists.add(new Summary(playlist.id(), playlist.name(), playlist.items().size(),
                        playlist.revision()));
            } catch (IOException error) {
                issues.add(new Issue(file.getName(), error.getMessage()));
            }
        }
        // Names compare case-insensitively and the id breaks ties, so two playlists with the same
        // name keep a fixed order.
        playlists.sort(Comparator.comparing((Summary summary) -> summary.name().toLowerCase(java.util.Locale.ROOT))
                .thenComparing(Summary::id));
        return new Listing(List.copyOf(playlists), List.copyOf(issues));
    }

    synchronized Playlist load(String id) throws IOException {
        return read(id);
    }

    synchronized Playlist create(String name, List<MediaPlaybackQueue.Item> items)
            throws IOException {
        // A random UUID string is lowercase hex and dashes, 36 characters long, so it passes the
        // pattern in file(). New playlists start at revision 1.
        return write(UUID.randomUUID().toString(), 1, name, items);
    }

    synchronized Playlist save(String id, long expectedRevision, String name,
            List<MediaPlaybackQueue.Item> items) throws IOException {
        // For example, an editor opened at revision 3 saves revision 4. A second editor still
        // holding 3 is then refused by current().
        Playlist stored = current(id, expectedRevision);
        return write(stored.id(), stored.revision() + 1, name, items);
    }

    synchronized void delete(String id, long expectedRevision) throws IOException {
        // The revision is checked before deleting, so a stale editor cannot remove a newer
        // playlist.
        current(id, expectedRevision);
        if (!file(id).delete()) throw new IOException("The playlist file could not be deleted.");
    }

    /**
     * This throws when the file is missing, damaged or at another revision. Callers rely on it
     * being checked under the same lock as their write.
     */
    private Playlist current(String id, long expectedRevision) throws IOException {
        Playlist stored = read(id);
        if (stored.revision() != expectedRevision) throw new IOException(
                "This playlist was changed elsewhere since it was opened. Reopen it and retry.");
        return stored;
    }

    private File file(String id) throws IOException {
        // Only 1 to 64 lowercase hex digits and dashes are accepted. With no '/' or '.', the name
        // always resolves directly inside directory.
        if (id == null || !id.matches("[0-9a-f-]{1,64}"))
            throw new IOException("Unknown playlist.");
        return new File(directory, id + SUFFIX);
    }

    private Playlist read(String id) throws IOException {
        File file = file(id);
        if (!file.isFile()) throw new IOException("This playlist no longer exists.");
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
            // A missing key or a wrong type raises JSONException, which is turned into a "damaged"
            // IOException below.
            JSONArray array = json.getJSONArray("items");
            List<MediaPlaybackQueue.Item> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                items.add(new MediaPlaybackQueue.Item(item.getString("uri"),
                        item.getString("name")));
            }
            // Stored items are validated again, so a file holding a non-local URI or too many
            // tracks fails here. That failure is the IOException from validateItems and is not
            // wrapped.
            return new Playlist(id, json.getString("name"), json.getLong("revision"),
                    validateItems(items));
        } catch (JSONException error) {
            throw new IOException(file.getName() + " is damaged: " + error.getMessage(), error);
        }
    }

    private Playlist write(String id, long revision, String name,
            List<MediaPlaybackQueue.Item> items) throws IOException {
        if (name == null || name.length() > MAX_NAME)
            throw new IOException("A playlist name holds at most " + MAX_NAME + " characters.");
        List<MediaPlaybackQueue.Item> valid = validateItems(items);
        File target = file(id);
        try {
            JSONArray array = new JSONArray();
            for (MediaPlaybackQueue.Item item : valid)
                array.put(new JSONObject().put("uri", item.uri()).put("name", item.name()));
            // The bytes are built before any disk change, so a JSON failure leaves the folder
            // untouched.
            byte[] bytes = new JSONObject().put("name", name).put("revision", revision)
                    .put("items", array).toString().getBytes(StandardCharsets.UTF_8);
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("The playlists folder could not be created.");
            // One temporary name per id; the lock on this store keeps two writers from sharing it.
            File temporary = new File(directory, "." + id + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(bytes);
                // Syncing before the move keeps a crash from leaving a renamed but empty file.
                out.getFD().sync();
            }
            // The rename replaces the old file in one step. If the file system cannot move
            // atomically, Files.move throws instead.
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (JSONException error) {
            throw new IOException("The playlist could not be written.", error);
        }
        // The returned playlist holds the validated copy and the revision just written.
        return new Playlist(id, name, revision, valid);
    }
}
