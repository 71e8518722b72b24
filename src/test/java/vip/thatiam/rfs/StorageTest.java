/*
 * Robolectric tests that drive the app's storage classes against a temporary folder mounted as
 * primary shared storage. The classes covered are FileRepository, DestructiveFilePlan,
 * ClipboardRepository, SearchIndexRepository, StorageBackendRegistry, ToolspaceRegistry and the
 * SharedFileProvider content provider. Each test gets a fresh mount from the @Before method, and
 * most of them look up a FileEntry through the entry helper, which lists the file's parent folder.
 * The tests check results and also check that refused operations leave files untouched.
 */
package vip.thatiam.rfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * Taken anew before each test, so every test gets the Robolectric application of its own run.
     */
    private Application app;
    /**
     * Canonical path of the freshly mounted storage folder; it is different for each test, so
     * files never leak between tests.
     */
    private File root;

    @Before
    public void mount() throws IOException {
        app = RuntimeEnvironment.getApplication();
        root = TestStorage.mountTemporary();
    }

    /**
     * Finds a file's entry by listing its parent from the start cursor "" with a page size of 256.
     * It therefore only finds files among the first 256 entries, and it fails the test with an
     * AssertionError rather than returning null.
     */
    static FileRepository.FileEntry entry(FileRepository files, File file) {
        for (FileRepository.FileEntry entry : files.listPage(file.getParentFile(), "", 256).entries())
            if (entry.name().equals(file.getName())) return entry;
        throw new AssertionError("No entry " + file);
    }

    @Test
    public void listsAFolderPageByPageWithDirectoriesFirst() throws IOException {
        FileRepository files = new FileRepository(app);
        TestStorage.write(root, "b.txt", "b");
        TestStorage.write(root, "A.txt", "a");
        new File(root, "z-folder").mkdirs();
        FileRepository.DirectoryPage first = files.listPage(root, "", 2);
        // z-folder sorts last by name yet comes first, showing that directories precede files
        // before names are compared.
        assertEquals(List.of("z-folder", "A.txt"), names(first));
        assertTrue(first.hasMore());
        // The cursor from the first page resumes exactly after A.txt, so the second page holds
        // only the one remaining file.
        FileRepository.DirectoryPage second = files.listPage(root, first.nextCursor(), 2);
        assertEquals(List.of("b.txt"), names(second));
        assertFalse(second.hasMore());
        // The parent of the mounted root lies outside shared storage, so even listing it is
        // refused.
        assertThrows(SecurityException.class, () -> files.listPage(root.getParentFile(), "", 2));
    }

    @Test
    public void copiesMovesRenamesCreatesAndDeletes() throws IOException {
        FileRepository files = new FileRepository(app);
        File source = TestStorage.write(root, "note.txt", "hello");
        File folder = files.createDirectory(root, "Folder");
        File copy = files.copyTo(entry(files, source), folder);
        assertEquals("hello", Files.readString(copy.toPath()));
        // Creating a folder whose name already exists fails instead of silently returning the
        // existing folder.
        assertThrows(IOException.class, () -> files.createDirectory(root, "Folder"));
        File renamed = files.rename(entry(files, copy), "renamed.txt");
        File moved = files.moveTo(entry(files, source), folder);
        assertEquals(new File(folder, "note.txt"), moved);
        assertEquals("hello", Files.readString(renamed.toPath()));
        // Renaming onto the name of an existing file in the same folder is refused rather than
        // overwriting it.
        assertThrows(IOException.class, () -> files.rename(entry(files, moved), "renamed.txt"));
        // Deleting the folder also removes its contents, the renamed copy and the moved note.
        assertTrue(files.delete(entry(files, folder)));
        assertFalse(folder.exists());
        assertFalse(source.exists());
    }

    @Test
    public void readsAndSavesUtf8TextWithinItsLimit() throws IOException {
        FileRepository files = new FileRepository(app);
        // The file must exist first; the atomic write then replaces its contents.
        File text = TestStorage.write(root, "text.txt", "");
        files.writeUtf8TextAtomic(text, "Grüße");
        // In UTF-8, "Grüße" is G, r and e at one byte each plus ü and ß at two each, giving 7
        // bytes. A limit of 7 passes and a limit of 6 fails.
        assertEquals("Grüße", files.readUtf8Text(text, 7));
        assertThrows(IOException.class, () -> files.readUtf8Text(text, 6));
        // A lone 0xC3 starts a two-byte sequence that never finishes, so reading fails as
        // malformed even though it is well under the limit.
        Files.write(text.toPath(), new byte[] { (byte) 0xC3 });
        assertThrows(IOException.class, () -> files.readUtf8Text(text, 10));
    }

    @Test
    public void refusesChangesWithoutAllFilesAccess() throws IOException {
        File source = TestStorage.write(root, "note.txt", "hello");
        FileRepository files = new FileRepository(app);
        // The entry is captured while access is still granted, so the later refusals come from the
        // access check and not from the lookup.
        FileRepository.FileEntry entry = entry(files, source);
        TestStorage.denyAllFilesAccess();
        assertFalse(files.hasAllFilesAccess());
        assertThrows(SecurityException.class, () -> files.copyTo(entry, root));
        assertThrows(SecurityException.class, () -> files.readUtf8Text(source, 100));
        // The refused copy left the source in place.
        assertTrue(source.exists());
    }

    @Test
    public void theProviderServesStorageFilesReadOnly() throws IOException {
        // Registers the provider under the authority that uriFor builds URIs for; without it, the
        // resolver calls would find no provider.
        Robolectric.buildContentProvider(SharedFileProvider.class).create("vip.thatiam.rfs.files");
        FileRepository files = new FileRepository(app);
        Uri uri = files.uriFor(TestStorage.write(root, "Music/song.mp3", "tune"));
        ContentResolver resolver = app.getContentResolver();
        // The type comes from the .mp3 extension, because the content "tune" is not audio.
        assertEquals("audio/mpeg", resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("song.mp3", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 4 is the byte length of "tune".
            assertEquals(4, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("tune", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Any request for a writable stream is refused, because the provider serves files
        // read-only.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        // A URI that names the folder above the mounted root, outside shared storage.
        Uri outside = new Uri.Builder().scheme("content").authority("vip.thatiam.rfs.files")
                .appendPath(root.getParent()).build();
        // Outside storage, the type lookup throws SecurityException while opening reports
        // FileNotFoundException.
        assertThrows(SecurityException.class, () -> resolver.getType(outside));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(outside));
    }

    @Test
    public void deleteExactDeletesTheCapturedTreeAndRefusesAChangedOne() throws IOException {
        new FileRepository(app);
        File tree = new File(root, "tree");
        TestStorage.write(tree, "a.txt", "a");
        TestStorage.write(tree, "sub/b.txt", "b");
        DestructiveFilePlan.Manifest changed = DestructiveFilePlan.capture(tree);
        // Adding a file after capture makes the tree differ from the manifest.
        TestStorage.write(tree, "sub/late.txt", "late");
        assertThrows(IOException.class, () -> DestructiveFilePlan.deleteExact(changed));
        // The refusal deleted nothing, not even files that the manifest did list.
        assertTrue(new File(tree, "a.txt").exists());
        // The 5 counts tree, a.txt, sub, sub/b.txt and sub/late.txt, so the folders themselves are
        // counted alongside the files.
        assertEquals(5, DestructiveFilePlan.deleteExact(DestructiveFilePlan.capture(tree)));
        assertFalse(tree.exists());
    }

    @Test
    public void theClipboardSnapshotsReportsAndClears() throws IOException {
        FileRepository files = new FileRepository(app);
        ClipboardRepository clipboard = new ClipboardRepository(files);
        File snapshot = clipboard.snapshot(entry(files, TestStorage.write(root, "note.txt", "hello")));
        // The snapshot keeps the original name after a " - " separator, with something before it.
        assertTrue(snapshot.getName().endsWith(" - note.txt"));
        assertTrue(clipboard.contains(snapshot));
        // One snapshot of 5 bytes, the length of "hello", held in the clipboard's own directory.
        assertEquals(new ClipboardRepository.Status(1, 5, clipboard.directory().getAbsolutePath()),
                clipboard.status());
        DestructiveFilePlan.Manifest manifest = DestructiveFilePlan.capture(clipboard.directory());
        // Clearing returns the number of snapshots removed, captured in a manifest exactly as
        // deleteExact expects.
        assertEquals(1, clipboard.clearExact(manifest));
        assertEquals(0, clipboard.status().snapshots());
        // Clearing the clipboard touches only the snapshot, never the file that was copied.
        assertTrue(new File(root, "note.txt").exists());
    }

    @Test
    public void searchNeedsEveryTermAndRanksTheNameFirst() throws IOException {
        TestStorage.write(root, "Read me/notes.txt", "");
        TestStorage.write(root, "readme.txt", "");
        TestStorage.write(root, "read me.txt", "");
        SearchIndexRepository index = new SearchIndexRepository();
        assertFalse(index.hasFileIndex());
        // The 4 entries are the "Read me" folder, its notes.txt, readme.txt and "read me.txt"; the
        // root itself is not counted.
        assertEquals(4, index.rebuildFiles(root).indexed());
        List<String> found = new ArrayList<>();
        // Matching ignores case, since the query "READ me" finds names spelled "Read me" and "read
        // me".
        for (SearchIndexRepository.Match match : index.searchFiles("READ me")) found.add(match.document().name());
        // readme.txt matches because both terms occur inside its name, with no space needed
        // between them. notes.txt matches only through its folder "Read me", so it ranks last,
        // after every name that matches by itself.
        assertEquals(List.of("Read me", "read me.txt", "readme.txt", "notes.txt"), found);
        // "notes" comes from the name and "read" from the parent folder, which shows that terms
        // may match in different parts of the path.
        assertEquals(1, index.searchFiles("notes read").size());
        // One unmatched term, "other", is enough to exclude a file.
        assertTrue(index.searchFiles("notes other").isEmpty());
        index.invalidateFiles();
        // After invalidation, searches return nothing until the index is rebuilt; they do not fall
        // back to the file system.
        assertTrue(index.searchFiles("readme").isEmpty());
    }

    @Test
    public void documentTreesAreRetainedWithReadAccessOnly() {
        StorageBackendRegistry registry = new StorageBackendRegistry(app);
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic");
        // A grant with write access is refused outright.
        assertThrows(SecurityException.class,
                () -> registry.retainDocumentTree(tree, Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // Read access plus the persistable flag is accepted.
        registry.retainDocumentTree(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        List<StorageBackendRegistry.Root> roots = registry.persistedDocumentTrees();
        assertEquals(1, roots.size());
        assertEquals(tree, roots.get(0).uri());
        // The retained tree is reported as read-only.
        assertFalse(roots.get(0).writable());
    }

    @Test
    public void theToolspaceSlotsAreForcedToTheFixedSlot() {
        // Seeds stored preferences with a foreign slot and a next_id counter before the registry
        // reads them.
        app.getSharedPreferences("rfs_toolspaces", Context.MODE_PRIVATE).edit()
                .putString("slots", "2\tother").putInt("next_id", 5).commit();
        ToolspaceRegistry registry = new ToolspaceRegistry(app);
        // Whatever was stored, only slot "1" bound to ROOT_KEY remains.
        assertEquals(List.of(new ToolspaceRegistry.Slot("1", ToolspaceRegistry.ROOT_KEY)), registry.all());
        // Loading also drops the stored next_id counter.
        assertFalse(app.getSharedPreferences("rfs_toolspaces", Context.MODE_PRIVATE).contains("next_id"));
    }

    /**
     * Names of a page's entries, in the order the page returned them.
     */
    private static List<String> names(FileRepository.DirectoryPage page) {
        List<String> names = new ArrayList<>();
        for (FileRepository.FileEntry entry : page.entries()) names.add(entry.name());
        return names;
    }
}
