package vip.thatiam.rfs;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import vip.thatiam.rfs.DestructiveFilePlan.FilesystemTransaction;
import vip.thatiam.rfs.DestructiveFilePlan.TransactionJournal;
import vip.thatiam.rfs.DestructiveFilePlan.TransactionOperation;

/** Shared-storage catalogue and atomic filesystem gateway for shelf libraries. */
public final class FileRepository {
    public static final int DIRECTORY_PAGE_SIZE = 256;

    private static final int MAXIMUM_COPY_ITEMS = 100_000;
    private static final int MAXIMUM_DESTINATION_ATTEMPTS = 10_000;
    private static final int MAXIMUM_TEMPORARY_ATTEMPTS = 32;

    private static final DestructiveFilePlan.Limits TRANSFER_MANIFEST_LIMITS =
            new DestructiveFilePlan.Limits(
                    MAXIMUM_COPY_ITEMS, 128, 16L * 1024L * 1024L);

    private static final Map<Context, FileRepository> APPLICATION_REPOSITORIES =
            new IdentityHashMap<>();

    private static final Comparator<File> DIRECTORY_ORDER = (left, right) -> {
        int diff = Boolean.compare(!left.isDirectory(), !right.isDirectory());
        if (diff != 0) return diff;
        diff = left.getName().toLowerCase(Locale.ROOT).compareTo(
                right.getName().toLowerCase(Locale.ROOT));
        if (diff != 0) return diff;
        diff = left.getName().compareTo(right.getName());
        if (diff != 0) return diff;
        return left.getAbsolutePath().compareTo(right.getAbsolutePath());
    };

    private final Context context;
    private final TransferCheckpoint transferCheckpoint;
    private TransactionJournal filesystemTransactionJournal;
    private boolean filesystemTransactionsReconciled;

    /** Returns the process-wide repository that owns shelf filesystem transactions. */
    public static synchronized FileRepository forApplication(Context sourceContext) {
        Context appContext = Objects.requireNonNull(
                        Objects.requireNonNull(sourceContext, "context").getApplicationContext(),
                        "application context");
        FileRepository repository = APPLICATION_REPOSITORIES.get(appContext);
        if (repository != null) {
            return repository;
        }
        repository = new FileRepository(appContext);
        APPLICATION_REPOSITORIES.put(appContext, repository);
        return repository;
    }

    public FileRepository(Context context) {
        this(context, (_source, _destination) -> {
        });
    }

    FileRepository(Context context, TransferCheckpoint transferCheckpoint) {
        this.context = context.getApplicationContext();
        this.transferCheckpoint = Objects.requireNonNull(transferCheckpoint);
        if (hasAllFilesAccess()) {
            attemptStartupFilesystemTransactionRecovery();
        }
    }

    private void attemptStartupFilesystemTransactionRecovery() {
        try {
            filesystemTransactionJournal();
        } catch (IOException _ignored) {
            // The next user-initiated filesystem mutation cannot begin without recovery.
        }
    }

    private synchronized TransactionJournal filesystemTransactionJournal()
            throws IOException {
        if (!hasAllFilesAccess()) {
            throw new SecurityException("Android All files access has not been granted.");
        }
        if (filesystemTransactionJournal == null) {
            File privateRoot = context.getNoBackupFilesDir();
            if (privateRoot == null) {
                throw new IOException("Android did not provide private transaction storage.");
            }
            filesystemTransactionJournal = new TransactionJournal(
                    privateRoot.toPath().resolve("rfs-filesystem-transactions"),
                    root().toPath());
        }
        if (!filesystemTransactionsReconciled) {
            try {
                filesystemTransactionJournal.reconcile();
                DestructiveFilePlan.installTransactionJournal(filesystemTransactionJournal);
                filesystemTransactionsReconciled = true;
            } catch (IOException e) {
                throw e;
            }
        }
        return filesystemTransactionJournal;
    }

    public boolean hasAllFilesAccess() {
        return Environment.isExternalStorageManager();
    }

    public File root() {
        StorageManager manager = context.getSystemService(StorageManager.class);
        File directory = manager == null
                ? null
                : manager.getPrimaryStorageVolume().getDirectory();
        if (directory == null) {
            throw new IllegalStateException(
                    "Android did not report a primary shared-storage directory.");
        }
        try {
            Path canonical = directory.getCanonicalFile()
                    .toPath().toAbsolutePath().normalize();
            requireNoSymbolicLinks(canonical, canonical, false);
            if (Files.isDirectory(canonical, LinkOption.NOFOLLOW_LINKS)) {
                return canonical.toFile();
            }
            throw new IOException("The primary shared-storage root is not a directory.");
        } catch (IOException error) {
            throw new IllegalStateException(
                    "Android reported an unsafe primary shared-storage directory.", error);
        }
    }

    /** Returns the provider URI for an existing entry that is still inside the storage root. */
    public Uri uriFor(File file) {
        final File canonical;
        try {
            canonical = requireStoragePath(file, false, StorageKind.ANY, false);
        } catch (IOException error) {
            throw new IllegalArgumentException(
                    "A content URI is limited to an existing shared-storage item.", error);
        }
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".files")
                .appendPath(canonical.getAbsolutePath())
                .build();
    }

    /** Reads one bounded, deterministically ordered page from a directory snapshot stream. */
    public DirectoryPage listPage(File directory, String cursor, int limit) {
        if (limit < 1 || limit > DIRECTORY_PAGE_SIZE) {
            throw new IllegalArgumentException(
                    "Directory page size is outside 1 through 256.");
        }
        final File directoryToList;
        try {
            directoryToList = requireStorageDirectory(directory);
        } catch (IOException e) {
            throw new IllegalArgumentException("The current path is not a safe directory.", e);
        }
        final DirectoryCursor parsedCursor = decodeDirectoryCursor(cursor);
        PriorityQueue<File> page = new PriorityQueue<>(limit + 1, DIRECTORY_ORDER.reversed());
        boolean more = false;
        try (DirectoryStream<Path> stream =
                     Files.newDirectoryStream(directoryToList.toPath())) {
            for (Path path : stream) {
                if (Files.isSymbolicLink(path)) {
                    continue;
                }
                File candidate = path.toFile();
                if (parsedCursor != null && compareToCursor(candidate, parsedCursor) <= 0) {
                    continue;
                }
                page.add(candidate);
                if (page.size() > limit) {
                    page.poll();
                    more = true;
                }
            }
        } catch (IOException error) {
            throw new IllegalStateException("The directory could not be read.", error);
        }
        List<File> ordered = new ArrayList<>(page);
        ordered.sort(DIRECTORY_ORDER);
        List<FileEntry> entries = new ArrayList<>(ordered.size());
        int id = 1;
        for (File child : ordered) {
            entries.add(new FileEntry(
                    id++,
                    child,
                    uriFor(child),
                    child.getAbsolutePath(),
                    child.getName(),
                    mimeType(child),
                    child.isDirectory() ? 0L : child.length(),
                    child.lastModified(),
                    0));
        }
        String nextCursor = more && !ordered.isEmpty()
                ? encodeDirectoryCursor(ordered.get(ordered.size() - 1))
                : "";
        return new DirectoryPage(entries, nextCursor);
    }

    /** Streams a directory in provider order without creating a retained directory ledger. */
    public int forEachEntry(File directory, DirectoryEntryVisitor visitor)
            throws IOException {
        if (visitor == null) {
            throw new IllegalArgumentException("A directory visitor is required.");
        }
        final File directoryToRead = requireStorageDirectory(directory);
        int visited = 0;
        try (DirectoryStream<Path> stream =
                     Files.newDirectoryStream(directoryToRead.toPath())) {
            for (Path path : stream) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Directory indexing was canceled.");
                }
                if (Files.isSymbolicLink(path)) {
                    continue;
                }
                if (visited == Integer.MAX_VALUE) {
                    throw new IOException("The directory contains too many indexable entries.");
                }
                File child = path.toFile();
                FileEntry entry = new FileEntry(
                        ++visited,
                        child,
                        uriFor(child),
                        child.getAbsolutePath(),
                        child.getName(),
                        mimeType(child),
                        child.isDirectory() ? 0L : child.length(),
                        child.lastModified(),
                        0);
                if (!visitor.visit(entry)) {
                    return visited;
                }
            }
        } catch (DirectoryIteratorException error) {
            IOException cause = error.getCause();
            throw cause instanceof IOException ? cause
                    : new IOException("The directory could not be indexed.", error);
        }
        return visited;
    }

    private File requireStorageDirectory(File directory) throws IOException {
        return requireStoragePath(directory, false, StorageKind.DIRECTORY, false);
    }

    /** Callback invoked once for every directory entry accepted by {@link #forEachEntry}. */
    @FunctionalInterface
    public interface DirectoryEntryVisitor {
        /** @return {@code true} to continue; {@code false} to stop promptly */
        boolean visit(FileEntry entry) throws IOException;
    }

    /** One directory page with an opaque cursor that continues after its last entry. */
    public record DirectoryPage(List<FileEntry> entries, String nextCursor) {
        public DirectoryPage {
            entries = List.copyOf(entries);
            nextCursor = nextCursor == null ? "" : nextCursor;
        }

        public boolean hasMore() {
            return !nextCursor.isEmpty();
        }
    }

    private static int compareToCursor(File file, DirectoryCursor cursor) {
        int diff = Boolean.compare(!file.isDirectory(), !cursor.directory());
        if (diff != 0) return diff;
        diff = file.getName().toLowerCase(Locale.ROOT).compareTo(cursor.foldedName());
        if (diff != 0) return diff;
        return file.getName().compareTo(cursor.name());
    }

    private static String encodeDirectoryCursor(File file) {
        String payload = (file.isDirectory() ? "1" : "0")
                + '\u0000' + file.getName().toLowerCase(Locale.ROOT)
                + '\u0000' + file.getName();
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.getBytes(StandardCharsets.UTF_8));
    }

    private static DirectoryCursor decodeDirectoryCursor(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return null;
        }
        if (encoded.length() > 2_048) {
            throw new IllegalArgumentException("The directory cursor is too long.");
        }
        try {
            String payload = new String(Base64.getUrlDecoder().decode(encoded),
                    StandardCharsets.UTF_8);
            int first = payload.indexOf('\u0000');
            int second = first < 0 ? -1 : payload.indexOf('\u0000', first + 1);
            String directoryText = first < 0 ? "" : payload.substring(0, first);
            String foldedName = second < 0 ? "" : payload.substring(first + 1, second);
            String name = second < 0 ? "" : payload.substring(second + 1);
            if ((!directoryText.equals("0") && !directoryText.equals("1"))
                    || name.isEmpty()
                    || foldedName.length() > 1_024
                    || name.length() > 1_024
                    || !foldedName.equals(name.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("The directory cursor is invalid.");
            }
            return new DirectoryCursor(directoryText.equals("1"), foldedName, name);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("The directory cursor is invalid.", error);
        }
    }

    private record DirectoryCursor(boolean directory, String foldedName, String name) {
    }

    public boolean delete(FileEntry entry) throws IOException {
        if (entry == null) {
            throw new IOException("The deletion target is absent.");
        }
        return deleteRecursively(requireStoragePath(entry.file(), false, StorageKind.ANY, true));
    }

    public File copyTo(FileEntry entry, File destinationDirectory) throws IOException {
        if (entry == null) {
            throw new IOException("The source item is unavailable.");
        }
        return copyToNamed(entry, destinationDirectory, entry.name());
    }

    public File copyToNamed(FileEntry entry, File destinationDirectory, String destinationName)
            throws IOException {
        if (entry == null) {
            throw new IOException("The source item is unavailable.");
        }
        filesystemTransactionJournal();
        final File source = requireStoragePath(entry.file(), false, StorageKind.ANY, true);
        final File destinationDir = requireStorageDirectory(destinationDirectory);
        validateDestination(source, destinationDir);
        validateDestinationName(destinationDir, destinationName);
        return copyToAvailable(source, destinationDir, destinationName);
    }

    /** Moves a directory or file to a new destination, deleting the source only after copy proof. */
    public File moveTo(FileEntry entry, File destinationDirectory) throws IOException {
        if (entry == null || entry.file() == null) {
            throw new IOException("The source item no longer exists.");
        }
        filesystemTransactionJournal();
        final File source = requireStoragePath(entry.file(), false, StorageKind.ANY, true);
        final File destinationDir = requireStorageDirectory(destinationDirectory);
        validateDestination(source, destinationDir);
        validateDestinationName(destinationDir, entry.name());
        validateCopySource(source);
        DestructiveFilePlan.ContentManifest originalContent =
                captureTransferContent(source);
        DestructiveFilePlan.Manifest originalSource =
                DestructiveFilePlan.identityManifest(originalContent);
        File destination = copyToAvailable(source, destinationDir, entry.name());
        DestructiveFilePlan.ContentManifest destinationContent =
                captureTransferContent(destination);
        return finishMove(originalSource, originalContent, destinationContent, destination);
    }

    private File finishMove(
            DestructiveFilePlan.Manifest originalSource,
            DestructiveFilePlan.ContentManifest originalContent,
            DestructiveFilePlan.ContentManifest destinationContent,
            File destination) throws IOException {
        File remainingSource = originalSource.root().toFile();
        try {
            transferCheckpoint.destinationPublished(remainingSource, destination);
            DestructiveFilePlan.requireUnchanged(originalSource);
            DestructiveFilePlan.requireContentUnchanged(originalContent);
            DestructiveFilePlan.requireContentUnchanged(destinationContent);
            DestructiveFilePlan.deleteExact(
                    originalSource, filesystemTransactionJournal());
            return destination;
        } catch (DestructiveFilePlan.PartialDeleteException error) {
            throw new MoveIncompleteException(
                    destination,
                    error.deletedItems(),
                    error.remainingItem().toFile(),
                    "The copy completed, but source deletion was partial.",
                    error);
        } catch (MoveIncompleteException error) {
            throw error;
        } catch (IOException | RuntimeException error) {
            throw new MoveIncompleteException(
                    destination,
                    0,
                    remainingSource,
                    "The copy completed, but the approved source could not be removed safely.",
                    error);
        }
    }

    public File rename(FileEntry entry, String destinationName) throws IOException {
        if (!hasAllFilesAccess()) {
            throw new SecurityException("Android All files access has not been granted.");
        }
        if (entry == null || entry.file() == null) {
            throw new IOException("The source item no longer exists.");
        }
        filesystemTransactionJournal();
        File source = requireStoragePath(entry.file(), false, StorageKind.ANY, true);
        validateCopySource(source);
        File destinationDir = requireWritableParent(source.getParentFile());
        validateDestinationName(destinationDir, destinationName);
        File destination = destinationCandidate(destinationDir, destinationName, 0);
        if (sameCanonicalPath(source, destination)) {
            return source;
        }
        DestructiveFilePlan.ContentManifest originalContent =
                captureTransferContent(source);
        DestructiveFilePlan.Manifest originalSource =
                DestructiveFilePlan.identityManifest(originalContent);
        if (source.isFile()) {
            boolean destinationCreated = false;
            try {
                // A hard link publishes at the renamed path before exposing partial bytes.
                Files.createLink(destination.toPath(), source.toPath());
                destinationCreated = true;
                if (!Files.isSameFile(source.toPath(), destination.toPath())) {
                    throw new RenameIncompleteException(
                            destination,
                            0,
                            source,
                            "Rename created a destination whose identity could not be verified.",
                            null);
                }
                DestructiveFilePlan.ContentManifest destinationContent =
                        captureTransferContent(destination);
                return finishExactRename(
                        originalSource,
                        originalContent,
                        destinationContent,
                        destination);
            } catch (FileAlreadyExistsException error) {
                throw destinationAlreadyExists(destination, error);
            } catch (RenameIncompleteException error) {
                throw error;
            } catch (UnsupportedOperationException _unsupported) {
                // Use a complete staged copy below.
            } catch (IOException error) {
                if (destinationCreated) {
                    throw new RenameIncompleteException(
                            destination,
                            0,
                            source,
                            "Rename created the destination, but its identity check failed.",
                            error);
                }
                if (pathExists(destination.toPath())) {
                    throw destinationAlreadyExists(destination, error);
                }
            }
        }
        copyToExact(source, destination);
        DestructiveFilePlan.ContentManifest destinationContent =
                captureTransferContent(destination);
        return finishExactRename(
                originalSource,
                originalContent,
                destinationContent,
                destination);
    }

    private File finishExactRename(
            DestructiveFilePlan.Manifest originalSource,
            DestructiveFilePlan.ContentManifest originalContent,
            DestructiveFilePlan.ContentManifest destinationContent,
            File destination) throws IOException {
        File remainingSource = originalSource.root().toFile();
        try {
            transferCheckpoint.destinationPublished(remainingSource, destination);
            DestructiveFilePlan.requireUnchanged(originalSource);
            DestructiveFilePlan.requireContentUnchanged(originalContent);
            DestructiveFilePlan.requireContentUnchanged(destinationContent);
            DestructiveFilePlan.deleteExact(
                    originalSource, filesystemTransactionJournal());
            return destination;
        } catch (DestructiveFilePlan.PartialDeleteException error) {
            throw new RenameIncompleteException(
                    destination,
                    error.deletedItems(),
                    error.remainingItem().toFile(),
                    "Rename created the destination, but source removal was partial.",
                    error);
        } catch (RenameIncompleteException error) {
            throw error;
        } catch (IOException | RuntimeException error) {
            throw new RenameIncompleteException(
                    destination,
                    0,
                    remainingSource,
                    "Rename created the destination, but the approved source could not"
                            + " be removed safely.",
                    error);
        }
    }

    /** Rename whose destination was published but whose source was not safely removed. */
    public static final class RenameIncompleteException extends IOException {
        private static final long serialVersionUID = 1L;
        private final File destination;
        private final int deletedSourceItems;
        private final File remainingSourceItem;

        RenameIncompleteException(
                File destination,
                int deletedSourceItems,
                File remainingSourceItem,
                String message,
                Throwable cause) {
            super(message, cause);
            this.destination = destination;
            this.deletedSourceItems = deletedSourceItems;
            this.remainingSourceItem = remainingSourceItem;
        }

        public File destination() {
            return destination;
        }

        public int deletedSourceItems() {
            return deletedSourceItems;
        }

        public File remainingSourceItem() {
            return remainingSourceItem;
        }
    }

    private IOException destinationAlreadyExists(File destination, Throwable cause) {
        IOException error = new FileAlreadyExistsException(
                destination.getPath(),
                null,
                "An item with that name already exists.");
        if (cause != null && cause != error) {
            error.initCause(cause);
        }
        return error;
    }

    /** Deletes exactly the captured tree through the filesystem transaction journal. */
    public boolean deleteTree(File target) throws IOException {
        return deleteRecursively(requireStoragePath(target, false, StorageKind.ANY, true));
    }

    public File createDirectory(File parent, String name) throws IOException {
        File parentDir = requireStorageDirectory(parent);
        validateDestinationName(parentDir, name);
        File directory = storageChild(parentDir, name);
        if (pathExists(directory.toPath())) {
            throw new IOException("An item with that name already exists.");
        }
        try {
            Files.createDirectory(directory.toPath());
        } catch (java.nio.file.FileAlreadyExistsException error) {
            throw destinationAlreadyExists(directory, error);
        }
        requireStoragePath(directory, false, StorageKind.DIRECTORY, true);
        return directory;
    }

    /**
     * Resolves a text-editor target to a regular file inside shared storage, following a
     * symbolic link only when it stays inside; a missing target is accepted only on request.
     */
    public File resolveEditableTextTarget(File target, boolean allowMissingRegularFile)
            throws IOException {
        if (!hasAllFilesAccess()) {
            throw new SecurityException("Android All files access has not been granted.");
        }
        if (target == null) {
            throw new IOException("The selected shared-storage path is unavailable.");
        }
        final Path root;
        try {
            root = root().toPath().toAbsolutePath().normalize();
        } catch (IllegalStateException error) {
            throw new IOException("Shared storage is unavailable.", error);
        }
        final Path raw = target.toPath().toAbsolutePath();
        final Path canonical = raw.normalize();
        if (!raw.equals(canonical)) {
            throw new SecurityException(
                    "Shared-storage paths must not contain traversal segments.");
        }
        if (!canonical.startsWith(root) || canonical.equals(root)) {
            throw new SecurityException("The selected path is outside the permitted"
                    + " shared-storage area.");
        }
        final Path opened;
        if (Files.exists(canonical, LinkOption.NOFOLLOW_LINKS)) {
            try {
                opened = canonical.toRealPath();
            } catch (NoSuchFileException error) {
                throw new IOException("The selected symbolic link is broken.", error);
            }
        } else if (allowMissingRegularFile) {
            Path parent = canonical.getParent();
            if (parent == null) {
                throw new IOException("The save destination has no parent directory.");
            }
            Path parentRealPath = parent.toRealPath();
            if (!parentRealPath.startsWith(root)) {
                throw new SecurityException(
                        "The save destination resolves outside the permitted"
                                + " shared-storage area.");
            }
            if (!Files.readAttributes(parentRealPath, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS).isDirectory()) {
                throw new IOException("The save destination parent is not a directory.");
            }
            opened = parentRealPath.resolve(canonical.getFileName()).normalize();
        } else {
            throw new IOException("The selected shared-storage item no longer exists.");
        }
        if (!opened.startsWith(root) || opened.equals(root)) {
            throw new SecurityException("The selected symbolic link resolves outside"
                    + " the permitted shared-storage area.");
        }
        if (Files.exists(opened, LinkOption.NOFOLLOW_LINKS)) {
            BasicFileAttributes attributes = Files.readAttributes(opened,
                    BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!attributes.isRegularFile()) {
                throw new IOException("The text editor requires a regular file target.");
            }
        } else if (!allowMissingRegularFile) {
            throw new IOException("The selected shared-storage item no longer exists.");
        }
        return opened.toFile();
    }

    /** Reads a complete, strictly decoded UTF-8 file without cropping or lossy substitution. */
    public String readUtf8Text(File target, long maximumBytes) throws IOException {
        if (maximumBytes < 0) {
            throw new IllegalArgumentException("The editor byte limit cannot be negative.");
        }
        final File approved = resolveEditableTextTarget(target, false);
        long size = Files.size(approved.toPath());
        if (size > maximumBytes) {
            throw new IOException("The file exceeds the " + maximumBytes
                    + " byte editor limit.");
        }
        StringBuilder builder = new StringBuilder((int) Math.min(size, 64L * 1024L));
        try (FileChannel channel = FileChannel.open(approved.toPath(),
                StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
             Reader reader = Channels.newReader(channel,
                     StandardCharsets.UTF_8.newDecoder(), -1)) {
            char[] buffer = new char[16 * 1024];
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                builder.append(buffer, 0, read);
                if (builder.length() > maximumBytes) {
                    throw new IOException(
                            "The decoded text exceeds the editor limit.");
                }
            }
        }
        return builder.toString();
    }

    /** Atomically publishes UTF-8 text only when the selected regular file is unchanged. */
    public void writeUtf8TextAtomic(File target, String text) throws IOException {
        writeUtf8TextAtomic(target, true, _validatedTarget -> {
        }, text);
    }

    /** Atomically publishes UTF-8 text after a fresh-target validation. */
    public void writeUtf8TextAtomic(
            File target,
            boolean allowMissingRegularFile,
            AtomicTargetValidator targetValidator,
            String text) throws IOException {
        if (targetValidator == null) {
            throw new IllegalArgumentException("Atomic target validator is required.");
        }
        boolean createdByChooser = !Files.exists(
                target.toPath().toAbsolutePath().normalize(),
                LinkOption.NOFOLLOW_LINKS);
        final File approved = resolveEditableTextTarget(target, createdByChooser);
        final Path approvedPath = approved.toPath().toAbsolutePath().normalize();
        writeAtomic(approved, allowMissingRegularFile, validatedTarget -> {
            Path rechecked = resolveEditableTextTarget(target, createdByChooser)
                    .toPath().toAbsolutePath().normalize();
            if (!approvedPath.equals(rechecked)) {
                throw new IOException(
                        "The text file link or its destination changed before the save"
                                + " completed.");
            }
            targetValidator.validate(validatedTarget);
            Path finalPath = resolveEditableTextTarget(target, createdByChooser)
                    .toPath().toAbsolutePath().normalize();
            if (!approvedPath.equals(finalPath)) {
                throw new IOException(
                        "The text file link or its destination changed during"
                                + " validation.");
            }
        }, safeOutput -> {
            Writer writer = new OutputStreamWriter(
                    safeOutput, StandardCharsets.UTF_8);
            writer.write(text);
            writer.flush();
        });
    }

    /** A caller must write only through {@code output}; the repository owns close/replace. */
    @FunctionalInterface
    public interface AtomicOutputWriter {
        void write(OutputStream output) throws IOException;
    }

    /** Writes the target atomically, creating it when it is missing. */
    public void writeAtomic(File target, AtomicOutputWriter writer) throws IOException {
        writeAtomic(target, true, _validatedTarget -> {
        }, writer);
    }

    /**
     * Streams into a private same-directory temporary, validates the target, then either
     * links/copies it to a missing target, where allowMissingRegularFile permits that, or replaces
     * the unchanged regular file.
     */
    public void writeAtomic(
            File target,
            boolean allowMissingRegularFile,
            AtomicTargetValidator targetValidator,
            AtomicOutputWriter writer) throws IOException {
        if (!hasAllFilesAccess()) {
            throw new SecurityException("Android All files access has not been granted.");
        }
        if (targetValidator == null || writer == null) {
            throw new IllegalArgumentException("Atomic writer and validator are required.");
        }
        filesystemTransactionJournal();
        File canonicalTarget = requireStoragePath(
                target, true, StorageKind.FILE, true);
        File parent = canonicalTarget.getParentFile();
        requireWritableParent(parent);
        requireDirectChild(parent, canonicalTarget);
        List<CreatedPath> temporaryRecords = new ArrayList<>();
        try {
            AtomicTemporary temporary = createAtomicTemporary(
                    parent, temporaryRecords);
            try (FileChannel channel = temporary.channel()) {
                OutputStream safeOutput = nonClosingOutput(channel);
                writer.write(safeOutput);
                safeOutput.flush();
                channel.force(true);
            }
            boolean replacingExisting = pathExists(canonicalTarget.toPath());
            DestructiveFilePlan.Identity originalTarget = replacingExisting
                    ? DestructiveFilePlan.captureIdentity(canonicalTarget.toPath())
                    : null;
            targetValidator.validate(canonicalTarget);
            if (allowMissingRegularFile || replacingExisting) {
                if (!replacingExisting) {
                    if (pathExists(canonicalTarget.toPath())) {
                        throw new IOException(
                                "The write target appeared after it was validated.");
                    }
                    publishNewAtomicTarget(temporary.file(), canonicalTarget);
                } else {
                    if (!DestructiveFilePlan.approvedIdentityAt(
                            canonicalTarget.toPath(), originalTarget, false)) {
                        throw new IOException(
                                "The write target changed while it was being validated.");
                    }
                    if (originalTarget.kind() != DestructiveFilePlan.Kind.FILE) {
                        throw new IOException(
                                "Only a regular file can be replaced atomically.");
                    }
                    replaceApprovedAtomicTarget(
                            temporary.file(), canonicalTarget, originalTarget);
                }
            } else {
                throw new java.io.FileNotFoundException(
                        "The write target is missing: " + canonicalTarget.getName());
            }
        } finally {
            rollbackCreatedPaths(
                    temporaryRecords,
                    new IOException(
                            "A private atomic-write temporary was retained."));
        }
    }

    /** Validates a fresh handle to an already chosen canonical shelf target. */
    @FunctionalInterface
    public interface AtomicTargetValidator {
        void validate(File target) throws IOException;
    }

    private void replaceApprovedAtomicTarget(
            File preparedTemporary,
            File target,
            DestructiveFilePlan.Identity originalTarget) throws IOException {
        TransactionJournal journal = filesystemTransactionJournal();
        Path targetPath = target.toPath();
        RetainedPath retained = moveApprovedToPrivateName(
                targetPath, originalTarget, ".rfs-replaced-", ".bak", journal);
        try {
            publishNewAtomicTarget(preparedTemporary, target);
        } catch (IOException | RuntimeException failure) {
            // Publication failure must not lose the approved predecessor.
            Path restored = restorePreservedPath(
                    retained.path(), targetPath, failure);
            completeRestoredTransaction(journal, retained.transaction(),
                    restored, targetPath, failure);
            throw failure;
        }
        FilesystemTransaction outcome = journal.outcomeDurable(
                retained.transaction());
        try {
            FilesystemTransaction cleanup = journal.cleanupDurable(outcome);
            DestructiveFilePlan.deleteApprovedIdentity(
                    retained.path(), originalTarget, journal);
            journal.completeAfterFilesystemMutation(cleanup);
        } catch (IOException | RuntimeException cleanupFailure) {
            throw new IOException(
                    "The write completed, but the previous file was retained at "
                            + retained.path() + ".",
                    cleanupFailure);
        }
    }

    private RetainedPath moveApprovedToPrivateName(
            Path source,
            DestructiveFilePlan.Identity originalTarget,
            String prefix,
            String suffix,
            TransactionJournal journal) throws IOException {
        Path targetParent = source.getParent();
        if (targetParent == null) {
            throw new IOException("A filesystem root cannot be replaced.");
        }
        FileAlreadyExistsException lastCollision = null;
        for (int attempt = 0; attempt < MAXIMUM_TEMPORARY_ATTEMPTS; attempt++) {
            Path privateTarget = targetParent.resolve(
                    prefix + UUID.randomUUID() + suffix);
            FilesystemTransaction transaction = journal.begin(
                    TransactionOperation.REPLACE,
                    source,
                    privateTarget,
                    originalTarget);
            try {
                Files.move(source, privateTarget);
                journal.quarantined(transaction);
                try {
                    if (!DestructiveFilePlan.approvedIdentityAt(
                            privateTarget, originalTarget, true)) {
                        IOException changed = new IOException(
                                "The write target changed before it could be retained"
                                        + " safely.");
                        Path location = restorePreservedPath(
                                privateTarget, source, changed);
                        completeRestoredTransaction(
                                journal, transaction, location, source, changed);
                        throw new IOException(changed.getMessage()
                                + " Preserved at " + location + ".", changed);
                    }
                    return new RetainedPath(privateTarget, transaction);
                } catch (IOException | RuntimeException cleanupFailure) {
                    if (pathExists(privateTarget)) {
                        Path location = restorePreservedPath(
                                privateTarget, source, cleanupFailure);
                        completeRestoredTransaction(
                                journal, transaction, location, source, cleanupFailure);
                    }
                    throw cleanupFailure;
                }
            } catch (java.nio.file.FileAlreadyExistsException collision) {
                lastCollision = collision;
                journal.complete(transaction);
            } catch (IOException | RuntimeException error) {
                // The rename may have succeeded before this exception surfaced.
                if (!pathExists(privateTarget) && pathExists(source)) {
                    journal.complete(transaction);
                }
                throw error;
            }
        }
        throw new IOException(
                "No private replacement-retention name was available.",
                lastCollision);
    }

    private void completeRestoredTransaction(
            TransactionJournal journal,
            FilesystemTransaction transaction,
            Path restoredPath,
            Path originalPath,
            Throwable original) {
        if (!restoredPath.equals(originalPath)) {
            return;
        }
        try {
            journal.completeRestored(transaction);
        } catch (IOException | RuntimeException cleanupFailure) {
            original.addSuppressed(cleanupFailure);
        }
    }

    private Path restorePreservedPath(
            Path preservedPath, Path originalPath, Throwable original) {
        try {
            return Files.move(preservedPath, originalPath);
        } catch (IOException | RuntimeException restoreFailure) {
            original.addSuppressed(restoreFailure);
            return preservedPath;
        }
    }

    private record RetainedPath(
            Path path, FilesystemTransaction transaction) {
    }

    private record AtomicTemporary(File file, FileChannel channel) {
    }

    private OutputStream nonClosingOutput(FileChannel channel) {
        OutputStream delegate = Channels.newOutputStream(channel);
        return new OutputStream() {
            @Override
            public void write(int value) throws IOException {
                delegate.write(value);
            }

            @Override
            public void write(byte[] buffer, int offset, int length)
                    throws IOException {
                delegate.write(buffer, offset, length);
            }

            @Override
            public void flush() throws IOException {
                delegate.flush();
            }

            @Override
            public void close() throws IOException {
                delegate.flush();
            }
        };
    }

    private AtomicTemporary createAtomicTemporary(
            File parent, List<CreatedPath> temporaryRecords) throws IOException {
        Path parentPath = requireStorageDirectory(parent).toPath();
        for (int attempt = 0; attempt < MAXIMUM_TEMPORARY_ATTEMPTS; attempt++) {
            Path candidate = parentPath.resolve(
                    ".rfs-atomic-" + UUID.randomUUID() + ".tmp");
            try {
                FileChannel channel = FileChannel.open(candidate,
                        StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE);
                try {
                    recordCreatedPath(candidate, false, temporaryRecords);
                    return new AtomicTemporary(candidate.toFile(), channel);
                } catch (IOException | RuntimeException error) {
                    channel.close();
                    throw error;
                }
            } catch (java.nio.file.FileAlreadyExistsException _collision) {
                // Try another private, unpredictable temporary name.
            }
        }
        throw new IOException("A private atomic-write temporary could not be reserved.");
    }

    private void publishNewAtomicTarget(File temporary, File target) throws IOException {
        IOException publicationFailure;
        try {
            // POSIX hard links preserve every byte while making publication atomic.
            Files.createLink(target.toPath(), temporary.toPath());
            return;
        } catch (java.nio.file.FileAlreadyExistsException error) {
            throw destinationAlreadyExists(target, error);
        } catch (UnsupportedOperationException error) {
            // Some filesystems do not expose hard links.
            publicationFailure = new IOException(
                    "The filesystem does not support hard links.", error);
        } catch (IOException error) {
            publicationFailure = error;
            if (pathExists(target.toPath())) {
                throw destinationAlreadyExists(target, publicationFailure);
            }
        }
        List<CreatedPath> created = new ArrayList<>();
        try {
            copyFileToNew(temporary, target, new byte[64 * 1024], created);
            verifyCreatedPaths(created);
            created.clear();
        } catch (IOException | RuntimeException copyFailure) {
            rollbackCreatedPaths(created, copyFailure);
            copyFailure.addSuppressed(publicationFailure);
            throw copyFailure;
        }
    }

    private File requireWritableParent(File parent) throws IOException {
        return requireStorageDirectory(parent);
    }

    /** Resolves a storage candidate inside shared storage, rejecting traversal and symbolic links. */
    private File requireStoragePath(File candidate, boolean allowMissing,
                                    StorageKind expectedKind,
                                    boolean rejectRoot) throws IOException {
        if (!hasAllFilesAccess()) {
            throw new SecurityException("Android All files access has not been granted.");
        }
        if (candidate == null) {
            throw new IOException("The selected shared-storage path is unavailable.");
        }
        final Path root;
        try {
            root = root().toPath().toAbsolutePath().normalize();
        } catch (IllegalStateException error) {
            throw new IOException("Shared storage is unavailable.", error);
        }
        final Path raw = candidate.toPath().toAbsolutePath();
        final Path normalized = raw.normalize();
        if (!raw.equals(normalized)) {
            throw new SecurityException(
                    "Shared-storage paths must not contain traversal segments.");
        }
        if (!normalized.startsWith(root) || (rejectRoot && normalized.equals(root))) {
            throw new SecurityException("The selected path is outside the permitted"
                    + " shared-storage area.");
        }
        requireNoSymbolicLinks(root, normalized, allowMissing);
        final BasicFileAttributes attributes;
        try {
            attributes = Files.readAttributes(normalized,
                    BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException error) {
            if (allowMissing) return normalized.toFile();
            throw new IOException("The selected shared-storage item no longer exists.", error);
        }
        if (attributes.isSymbolicLink()) {
            throw new SecurityException("Symbolic-link traversal is not allowed.");
        }
        if ((expectedKind == StorageKind.FILE && !attributes.isRegularFile())
                || (expectedKind == StorageKind.DIRECTORY && !attributes.isDirectory())
                || (expectedKind == StorageKind.ANY
                && !attributes.isRegularFile()
                && !attributes.isDirectory())) {
            throw new IOException("The selected path has an unsupported filesystem type.");
        }
        return normalized.toFile();
    }

    private static void requireNoSymbolicLinks(
            Path root,
            Path target,
            boolean allowMissingTail) throws IOException {
        if (root == null || target == null || !target.startsWith(root)) {
            throw new SecurityException("The selected path is outside shared storage.");
        }
        Path filesystemRoot = root.getRoot();
        if (filesystemRoot == null) {
            throw new IOException("The shared-storage path has no filesystem root.");
        }

        Path cursor = filesystemRoot;
        for (Path component : root) {
            cursor = cursor.resolve(component);
            requireNonLinkComponent(cursor, false);
        }
        for (Path component : root.relativize(target)) {
            cursor = cursor.resolve(component);
            requireNonLinkComponent(
                    cursor,
                    allowMissingTail && cursor.equals(target));
        }
    }

    private static void requireNonLinkComponent(Path component, boolean mayBeMissing)
            throws IOException {
        try {
            BasicFileAttributes attributes = Files.readAttributes(
                    component, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (attributes.isSymbolicLink()) {
                throw new SecurityException(
                        "Symbolic-link traversal is not allowed: " + component);
            }
        } catch (NoSuchFileException error) {
            if (!mayBeMissing) {
                throw new IOException(
                        "A shared-storage path component is unavailable: "
                                + component, error);
            }
        }
    }

    private void requireDirectChild(File parent, File child) throws IOException {
        Path parentPath = parent.toPath().toAbsolutePath().normalize();
        Path childPath = child.toPath().toAbsolutePath().normalize();
        if (childPath.getParent() == null
                || !parentPath.equals(childPath.getParent())) {
            throw new IOException("The name must identify one item inside the current directory.");
        }
    }

    private File storageChild(File parent, String name) throws IOException {
        File parentDir = requireStorageDirectory(parent);
        File child = parentDir.toPath().resolve(name).normalize().toFile();
        requireDirectChild(parentDir, child);
        return child;
    }

    private void validateDestination(File source, File destinationParent) throws IOException {
        File safeSource = requireStoragePath(source, false, StorageKind.ANY, true);
        File safeParent = requireStorageDirectory(destinationParent);
        Path sourcePath = safeSource.toPath();
        Path parentPath = safeParent.toPath();
        if (parentPath.equals(sourcePath) || parentPath.startsWith(sourcePath)) {
            throw new IOException("A directory cannot be copied or moved into itself.");
        }
    }

    private void validateDestinationName(File parent, String name) throws IOException {
        if (name == null || name.isBlank() || name.indexOf('\u0000') >= 0) {
            throw new IOException("The destination name is invalid.");
        }
        destinationCandidate(parent, name, 0);
    }

    private File destinationCandidate(File parent, String name, int suffix)
            throws IOException {
        String candidateName = name;
        int extension = name.lastIndexOf('.');
        if (suffix != 0) {
            String baseName = name;
            String extensionText = "";
            if (extension > 0) {
                baseName = name.substring(0, extension);
                extensionText = name.substring(extension);
            }
            candidateName = baseName + " (copy " + suffix + ")" + extensionText;
        }
        File safeParent = requireStorageDirectory(parent);
        return storageChild(safeParent, candidateName);
    }

    private File copyToAvailable(File source, File destinationParent, String name)
            throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("The copy was canceled before completion.");
        }
        validateCopySource(source);
        DestructiveFilePlan.ContentManifest sourceContent =
                captureTransferContent(source);
        List<CreatedPath> created = new ArrayList<>();
        try {
            if (source.isDirectory()) {
                File destination = reserveDirectoryDestination(
                        source, destinationParent, name, created);
                copyTree(source, destination, created);
                verifyCreatedPaths(created);
                verifyTransferredContent(sourceContent, destination);
                created.clear();
                return destination;
            }

            File destination = copyFileToAvailable(
                    source, destinationParent, name, created);
            verifyCreatedPaths(created);
            verifyTransferredContent(sourceContent, destination);
            created.clear();
            return destination;
        } catch (IOException | RuntimeException error) {
            rollbackCreatedPaths(created, error);
            throw error;
        }
    }

    private File copyToExact(File source, File destination) throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("The copy was canceled before completion.");
        }
        validateCopySource(source);
        DestructiveFilePlan.ContentManifest sourceContent =
                captureTransferContent(source);
        List<CreatedPath> created = new ArrayList<>();
        try {
            if (source.isDirectory()) {
                Files.createDirectory(destination.toPath());
                recordCreatedPath(destination.toPath(), true, created);
                copyTree(source, destination, created);
            } else {
                copyFileToNew(source, destination, new byte[64 * 1024], created);
            }
            verifyCreatedPaths(created);
            verifyTransferredContent(sourceContent, destination);
            created.clear();
            return destination;
        } catch (java.nio.file.FileAlreadyExistsException error) {
            rollbackCreatedPaths(created, error);
            throw destinationAlreadyExists(destination, error);
        } catch (IOException | RuntimeException error) {
            rollbackCreatedPaths(created, error);
            throw error;
        }
    }

    private void validateCopySource(File source) throws IOException {
        requireStoragePath(source, false, StorageKind.ANY, true);
    }

    private DestructiveFilePlan.ContentManifest captureTransferContent(File source)
            throws IOException {
        DestructiveFilePlan.ContentManifest manifest =
                DestructiveFilePlan.captureContent(
                        source.toPath(), TRANSFER_MANIFEST_LIMITS);
        for (DestructiveFilePlan.ContentEntry entry : manifest.entries()) {
            DestructiveFilePlan.Kind kind = entry.identity().kind();
            if (kind != DestructiveFilePlan.Kind.FILE
                    && kind != DestructiveFilePlan.Kind.DIRECTORY) {
                throw new IOException(
                        "Symbolic links and special objects cannot be transferred.");
            }
        }
        return manifest;
    }

    private void verifyTransferredContent(
            DestructiveFilePlan.ContentManifest first,
            File destination) throws IOException {
        DestructiveFilePlan.ContentManifest second =
                captureTransferContent(destination);
        if (!DestructiveFilePlan.sameContent(first, second)) {
            throw new IOException("The copied destination does not match the approved source.");
        }
        DestructiveFilePlan.requireContentUnchanged(first);
        DestructiveFilePlan.requireContentUnchanged(second);
    }

    private File reserveDirectoryDestination(
            File source,
            File destinationParent,
            String name,
            List<CreatedPath> created) throws IOException {
        for (int suffix = 0; suffix < MAXIMUM_DESTINATION_ATTEMPTS; suffix++) {
            File candidate = destinationCandidate(destinationParent, name, suffix);
            if (sameCanonicalPath(source, candidate)) {
                continue;
            }
            int beforeReservation = created.size();
            try {
                Files.createDirectory(candidate.toPath());
                recordCreatedPath(candidate.toPath(), true, created);
                return candidate;
            } catch (java.nio.file.FileAlreadyExistsException _collision) {
                // Choose the next copy name.
            } catch (IOException error) {
                if (created.size() != beforeReservation
                        || !pathExists(candidate.toPath())) {
                    throw error;
                }
                // Retry only when the name became occupied without a recorded reservation.
            }
        }
        throw new IOException("No destination name was available within the copy limit.");
    }

    private File copyFileToAvailable(
            File source,
            File destinationParent,
            String name,
            List<CreatedPath> created) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        for (int suffix = 0; suffix < MAXIMUM_DESTINATION_ATTEMPTS; suffix++) {
            File candidate = destinationCandidate(destinationParent, name, suffix);
            if (sameCanonicalPath(source, candidate)) {
                continue;
            }
            int beforeCopy = created.size();
            try {
                copyFileToNew(source, candidate, buffer, created);
                return candidate;
            } catch (java.nio.file.FileAlreadyExistsException _collision) {
                // Another process won this name before copyFileToNew could claim it.
            } catch (IOException error) {
                if (created.size() != beforeCopy
                        || !pathExists(candidate.toPath())) {
                    throw error;
                }
                // Retry only when the name became occupied without a recorded copy.
            }
        }
        throw new IOException("No destination name was available within the copy limit.");
    }

    private static boolean sameCanonicalPath(File left, File right) {
        return left.toPath().toAbsolutePath().normalize().equals(
                right.toPath().toAbsolutePath().normalize());
    }

    private static boolean pathExists(Path path) {
        return Files.exists(path, LinkOption.NOFOLLOW_LINKS);
    }

    private void copyTree(File source, File destinationRoot,
                          List<CreatedPath> created) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int copiedItems = 0;
        Set<String> activeDirectories = new HashSet<>();
        Deque<CopyItem> pending = new ArrayDeque<>();
        pending.push(new CopyItem(source, destinationRoot));
        while (!pending.isEmpty()) {
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("The copy was canceled before completion.");
            }
            copiedItems++;
            if (copiedItems > MAXIMUM_COPY_ITEMS) {
                throw new IOException("The copy exceeds the "
                        + MAXIMUM_COPY_ITEMS + " item safety limit.");
            }
            CopyItem current = pending.pop();
            File safeCurrent = requireStoragePath(current.source(), false,
                    StorageKind.ANY, true);
            File destination = current.destination();
            BasicFileAttributes attributes = Files.readAttributes(
                    safeCurrent.toPath(), BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            if (attributes.isDirectory()) {
                String canonicalDirectory = safeCurrent.toPath()
                        .toAbsolutePath().normalize().toString();
                if (!activeDirectories.add(canonicalDirectory)) {
                    throw new IOException("A directory cycle was found at "
                            + safeCurrent.getName());
                }
                if (destination.equals(destinationRoot)) {
                    requireStoragePath(destination, false, StorageKind.DIRECTORY, true);
                } else {
                    requireStoragePath(destination, true, StorageKind.DIRECTORY, true);
                    Files.createDirectory(destination.toPath());
                    recordCreatedPath(destination.toPath(), true, created);
                }
                List<File> children = new ArrayList<>();
                try (DirectoryStream<Path> stream =
                             Files.newDirectoryStream(safeCurrent.toPath())) {
                    for (Path child : stream) {
                        if (Files.isSymbolicLink(child)) {
                            // A copy must not silently expand into an unindexed alias.
                            throw new IOException("Symbolic links are not copied: "
                                    + child.getFileName());
                        }
                        children.add(child.toFile());
                    }
                }
                if (children.size() > MAXIMUM_COPY_ITEMS - copiedItems - pending.size()) {
                    throw new IOException("The copy exceeds the "
                            + MAXIMUM_COPY_ITEMS + " item safety limit.");
                }
                for (int index = children.size() - 1; index >= 0; index--) {
                    File child = children.get(index);
                    pending.push(new CopyItem(
                            child, new File(destination, child.getName())));
                }
            } else if (attributes.isRegularFile()) {
                copyFileToNew(safeCurrent, destination, buffer, created);
            } else {
                throw new IOException(
                        "The source disappeared while copying: " + safeCurrent.getName());
            }
        }
    }

    private void copyFileToNew(File source, File destination, byte[] buffer,
                                List<CreatedPath> created) throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("The copy was canceled before completion.");
        }
        File safeSource = requireStoragePath(
                source, false, StorageKind.FILE, true);
        File safeDestination = requireStoragePath(destination, true, StorageKind.FILE, true);
        try (FileChannel output = FileChannel.open(safeDestination.toPath(),
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            recordCreatedPath(safeDestination.toPath(), false, created);
            try (FileChannel input = FileChannel.open(safeSource.toPath(),
                    StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
                while (input.read(byteBuffer) >= 0) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("The copy was canceled before completion.");
                    }
                    byteBuffer.flip();
                    while (byteBuffer.hasRemaining()) output.write(byteBuffer);
                    byteBuffer.clear();
                }
            }
            output.force(true);
        }
    }

    private void recordCreatedPath(
            Path path, boolean directory, List<CreatedPath> created) throws IOException {
        try {
            BasicFileAttributes attributes = Files.readAttributes(
                    path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (directory != attributes.isDirectory()
                    || (!directory && !attributes.isRegularFile())) {
                throw new IOException(
                        "A newly created copy path changed type unexpectedly.");
            }
            created.add(new CreatedPath(
                    path,
                    DestructiveFilePlan.captureIdentity(path)));
        } catch (IOException error) {
            // Keep the path visible even when its attributes disappeared mid-flight; cleanup
            // will retain any path whose identity cannot be verified.
            if (created.isEmpty() || !created.get(created.size() - 1).path().equals(path)) {
                created.add(new CreatedPath(path, null));
            }
            throw error;
        }
    }

    private void rollbackCreatedPaths(
            List<CreatedPath> created, Throwable failure) {
        final TransactionJournal journal;
        try {
            journal = filesystemTransactionJournal();
        } catch (IOException recoveryFailure) {
            failure.addSuppressed(new IOException(
                    "Incomplete copy paths were retained because transaction recovery"
                            + " is unavailable.",
                    recoveryFailure));
            return;
        }
        for (int index = created.size() - 1; index >= 0; index--) {
            CreatedPath entry = created.get(index);
            try {
                if (entry.identity() == null
                        || !DestructiveFilePlan.stableIdentityAt(
                        entry.path(), entry.identity())) {
                    failure.addSuppressed(new IOException(
                            "An incomplete copy path was retained because its identity"
                                    + " changed: " + entry.path().getFileName()));
                    continue;
                }
                DestructiveFilePlan.deleteStableIdentity(
                        entry.path(), entry.identity(), journal);
            } catch (NoSuchFileException _alreadyGone) {
                // The path is already gone.
            } catch (
                    DestructiveFilePlan.TransactionJournalCapacityException blocked) {
                failure.addSuppressed(new IOException(
                        "Incomplete copy cleanup reached the transaction-recovery"
                                + " limit; " + (index + 1)
                                + " paths were retained.",
                        blocked));
                return;
            } catch (IOException cleanupFailure) {
                failure.addSuppressed(cleanupFailure);
            }
        }
    }

    private void verifyCreatedPaths(List<CreatedPath> created) throws IOException {
        for (CreatedPath entry : created) {
            if (entry.identity() == null
                    || !DestructiveFilePlan.stableIdentityAt(
                    entry.path(), entry.identity())) {
                throw new IOException(
                        "A copy destination changed identity before completion.");
            }
        }
    }

    private boolean deleteRecursively(File target) throws IOException {
        if (target == null) {
            throw new IOException("The deletion target is absent.");
        }
        DestructiveFilePlan.Manifest manifest =
                DestructiveFilePlan.capture(
                        target.toPath(), TRANSFER_MANIFEST_LIMITS);
        try {
            return DestructiveFilePlan.deleteExact(
                    manifest, filesystemTransactionJournal()) > 0;
        } catch (DestructiveFilePlan.PartialDeleteException e) {
            throw new PartialDeleteException(
                    e.deletedItems(),
                    e.remainingItem().toFile(),
                    "Only the approved source identities were partially deleted.",
                    e);
        }
    }

    /** Source deletion failure observed after a completed move's destination was proven. */
    public static final class MoveIncompleteException extends IOException {
        private static final long serialVersionUID = 1L;

        private final File destination;
        private final int deletedSourceItems;
        private final File remainingSourceItem;

        MoveIncompleteException(
                File destination,
                int deletedSourceItems,
                File remainingSourceItem,
                String message,
                Throwable cause) {
            super(message, cause);
            this.destination = destination;
            this.deletedSourceItems = deletedSourceItems;
            this.remainingSourceItem = remainingSourceItem;
        }

        /** The completed destination that must not be rolled back. */
        public File destination() {
            return destination;
        }

        /** Original-source items removed before the failure. */
        public int deletedSourceItems() {
            return deletedSourceItems;
        }

        /** One observed remaining original-source item. */
        public File remainingSourceItem() {
            return remainingSourceItem;
        }
    }

    /** Deletion failure that cannot be represented as an all-or-nothing result. */
    public static final class PartialDeleteException extends IOException {
        private static final long serialVersionUID = 1L;

        private final int deletedItems;
        private final File remainingItem;

        PartialDeleteException(int deletedItems, File remainingItem, String message) {
            this(deletedItems, remainingItem, message, null);
        }

        PartialDeleteException(
                int deletedItems,
                File remainingItem,
                String message,
                Throwable cause) {
            super(message, cause);
            this.deletedItems = deletedItems;
            this.remainingItem = remainingItem;
        }

        public int deletedItems() {
            return deletedItems;
        }

        public File remainingItem() {
            return remainingItem;
        }
    }

    private enum StorageKind { ANY, FILE, DIRECTORY }

    static String mimeType(File file) {
        if (file == null) {
            return "application/octet-stream";
        }
        if (file.isDirectory()) {
            return "inode/directory";
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && dot + 1 < name.length()) {
            String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
            if (extension.equals("epub")) {
                return "application/epub+zip";
            }
            if (extension.equals("txt")) {
                return "text/plain";
            }
            String mime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension);
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    public record FileEntry(
            int id,
            File file,
            Uri uri,
            String documentId,
            String name,
            String mimeType,
            long size,
            long modified,
            int flags) {
        public FileEntry {
            // Fall back to the file's own type when none or only the generic type is given.
            if (mimeType == null || mimeType.isBlank()
                    || "application/octet-stream".equalsIgnoreCase(mimeType)) {
                mimeType = FileRepository.mimeType(file);
            }
        }

        public boolean isDirectory() {
            return file.isDirectory();
        }
    }

    private record CopyItem(File source, File destination) {
    }

    private record CreatedPath(
            Path path, DestructiveFilePlan.Identity identity) {
    }

    @FunctionalInterface
    interface TransferCheckpoint {
        void destinationPublished(File source, File destination) throws IOException;
    }
}
